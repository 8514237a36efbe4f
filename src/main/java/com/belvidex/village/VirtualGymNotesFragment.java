/*
 * Shows a client's notes for one target and lets the user pin, edit, add and delete them, keeping
 * the list in step with a JSON API. onCreateView reads the target from the arguments. getData then
 * uses the exercise endpoints in api.php when idMaq and type are both nonzero, or else the
 * endpoints in apiNutritionMonthlyPlan.php when fk_idAlimentos or fk_idReceitasPlanos is nonzero.
 * A successful load fills listItems and calls setLayout, which rebuilds the adapter and wires the
 * buttons. Pin taps reorder the list locally before posting, and deletes post the marked ids and
 * then reload. The fragment's delete flag and each Item's delete flag drive a selection mode that
 * changes both the toolbar and every row.
 */
package com.belvidex.village;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.village.library.Constants;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.LayoutUtilities.CustomDialog;
import com.belvidex.village.library.LayoutUtilities.CustomProgressDialog;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.library.tokenObserver.Subject;
import com.belvidex.village.library.tokenObserver.TokenObserver;
import com.belvidex.village.navigationdrawer.MainActivity;
import com.belvidex.village.navigationdrawer.MainBottomMenuFragment;
import com.belvidex.village.navigationdrawer.Updatable;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver to receive token callbacks and Updatable so that update() can re-fetch
 * the notes.
 */
public class VirtualGymNotesFragment extends Fragment implements
		TokenObserver, Updatable {

	private Subject mAccessTokenUtilities;

	/**
	 * Read and reset to null in onTokenChange.
	 */
	private Integer requestToReload = null;

	/**
	 * Built in setLayout and reattached to imageViewAdd whenever selection mode is left;
	 * toogleDeleteButton detaches it while selection mode is on.
	 */
	View.OnClickListener listenerAdd;

	View viewShadow;
	RecyclerView listViewNotes;
	CustomAdapter adapter;
	ImageView imageViewAdd, imageViewDelete;
	TextView textViewExercise, textViewCancelDelete, textViewSelectAll;

	SharedPreferences prefs;
	SimpleDateFormat simpleDateFormatDataBase;

	MainActivity mainActivity;

	/**
	 * These identify the notes' target as read from the arguments, with zero meaning absent. Which
	 * of them are nonzero chooses the exercise or nutrition endpoints in getData, delete and the
	 * pin icon handler.
	 */
	int idMaq = 0, type = 0, fk_idAlimentos = 0, fk_idReceitasPlanos = 0;

	/**
	 * Shown in textViewExercise and forwarded unchanged to the add and edit screens.
	 */
	String name = "";

	LinearLayout linearLayoutApply;
	Button buttonApply;

	/**
	 * Replaced by a fresh list at the start of each load and again by updateArrayOffLine.
	 * CustomAdapter keeps the list it was given, so setAdapter must run after each replacement for
	 * the rows to show the new list.
	 */
	ArrayList<Item> listItems = new ArrayList<Item>();

	/**
	 * delete is true while selection mode is on. deleteAll is the value the select-all control
	 * will write into every Item next, and toogleDeleteButton resets it to true on entering
	 * selection mode.
	 */
	boolean delete = false, deleteAll = true;
	private CustomProgressDialog customProgres;

	public VirtualGymNotesFragment() {

	}

	/**
	 * mainActivity must be set before importarAssets, which reads shared preferences through it.
	 * importarAssets must run before the arguments are read, because it finds textViewExercise.
	 * Without arguments every id stays at zero, and getData then loads nothing.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View fragmentView = inflater.inflate(R.layout.exercise_notes_layout,
				container, false);

		mainActivity = (MainActivity) getActivity();

		importarAssets(fragmentView);

		if (getArguments() != null) {
			idMaq = getArguments().getInt("idMaq", 0);
			type = getArguments().getInt("type", 0);
			fk_idAlimentos = getArguments().getInt("fk_idAlimentos", 0);
			fk_idReceitasPlanos = getArguments().getInt("fk_idReceitasPlanos",
					0);
			name = getArguments().getString("name", "");
			textViewExercise.setText(name);
		}

		getData();

		return fragmentView;
	}

	/**
	 * Looks up the views of exercise_notes_layout and opens the com.virtualgym preferences, which
	 * supply numSocio and accessToken for the requests.
	 */
	public void importarAssets(View fragmentView) {
		customProgres = CustomProgressDialog.getInstance();

		prefs = mainActivity.getSharedPreferences("com.virtualgym",
				Context.MODE_PRIVATE);
		simpleDateFormatDataBase = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");

		listViewNotes = fragmentView.findViewById(R.id.listViewNotes);
		imageViewAdd = fragmentView.findViewById(R.id.imageViewAdd);
		imageViewDelete = fragmentView.findViewById(R.id.imageViewDelete);

		linearLayoutApply = fragmentView.findViewById(R.id.linearLayoutApply);
		viewShadow = fragmentView.findViewById(R.id.viewShadow);
		buttonApply = fragmentView.findViewById(R.id.buttonApply);

		textViewExercise = fragmentView.findViewById(R.id.textViewExercise);
		textViewCancelDelete = fragmentView
				.findViewById(R.id.textViewCancelDelete);
		textViewSelectAll = fragmentView.findViewById(R.id.textViewSelectAll);
	}

	/**
	 * The exercise branch wins when idMaq and type are both nonzero, even if a nutrition id is
	 * also set. With all four at zero no request is sent, setLayout never runs, and the buttons
	 * stay without listeners.
	 */
	private void getData() {

		if (idMaq != 0 && type != 0)
			getAllNotesOfExercises();
		else if (fk_idAlimentos != 0 || fk_idReceitasPlanos != 0)
			getAllNotesOfNutritionItemByClient();
	}

	/**
	 * Posts numSocio, type and id to getAllNotesOfExerciseByClient while a progress dialog shows.
	 * Every outcome path hides the dialog, and only a success flag of 1 rebuilds the list through
	 * setLayout.
	 */
	private void getAllNotesOfExercises() {

		customProgres.showProgress(mainActivity,
				mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

		// listItems is replaced before the request, so parsed rows go into a fresh list instead of
		// being appended to the previous load.
		listItems = new ArrayList<VirtualGymNotesFragment.Item>();

		JSONObject jsonObj = new JSONObject();

		try {
			// A missing numSocio is sent as the string "0".
			jsonObj.put("numSocio", prefs.getString("numSocio", "0"));
			jsonObj.put("type", type);
			jsonObj.put("id", idMaq);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		final StringEntity entity = new StringEntity(jsonObj.toString(),
				"UTF-8");

		// The stored token is copied into the static RestClient.currentToken right before each
		// post; its fallback is the literal text accessToken.
		RestClient.currentToken = mainActivity.getSharedPreferences(
				"com.virtualgym", Context.MODE_PRIVATE).getString(
				"accessToken", "accessToken");

		RestClient.postJson(mainActivity, Constants.BASE_URL,
				"api.php?method=getAllNotesOfExerciseByClient",
				entity, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  byte[] response) {
						String responseString = "";

						// If decoding fails, responseString stays empty, fails to parse below, and
						// lands in the catch that shows the communication error dialog.
						try {
							responseString = new String(response, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						try {
							JSONObject jsonObject = new JSONObject(
									responseString);

							// The flag arrives as a string and is parsed, so a missing or
							// non-numeric flag throws into the catch below.
							if (Integer.parseInt(jsonObject
									.getString("successGetAllNotesOfExerciseByClient")) == 1) {
								JSONArray jsonArray = new JSONArray();

								// A success response without the array key leaves an empty array,
								// which still rebuilds the layout, with no rows.
								if (jsonObject
										.has("getAllNotesOfExerciseByClient"))
									jsonArray = jsonObject
											.getJSONArray("getAllNotesOfExerciseByClient");

								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject object = jsonArray
											.getJSONObject(i);
									// dataRegisto keeps only the text before its first space, so a
									// date followed by a time keeps just the date part. pinned is
									// true only for the value 1.
									Item item = new Item(
											object.getInt("idRelacaoMaquinaClienteNotas"),
											object.getString("nota"),
											object.getString("dataRegisto")
													.split(" ")[0],
											object.getInt("pinned") == 1 ? true
													: false);
									listItems.add(item);
								}

								setLayout();
								customProgres.hideProgress();
							} else {
								customProgres.hideProgress();
								// For a flag other than 1, the server's own title and message are
								// shown.
								new CustomDialog(mainActivity, jsonObject.getString("title"), jsonObject.getString("message")).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
							}
						} catch (Exception e) {
							e.printStackTrace();
							customProgres.hideProgress();
							new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication),
									mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
										  byte[] errorResponse, Throwable e) {
						customProgres.hideProgress();
						new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication),
								mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
					}
				});

	}

	/**
	 * Follows the same flow as getAllNotesOfExercises, except that fk_idAlimentos and
	 * fk_idReceitasPlanos are each sent only when nonzero, and rows take their id from
	 * idRelacaoNutricaoClienteNotas.
	 */
	private void getAllNotesOfNutritionItemByClient() {


		customProgres.showProgress(mainActivity,
				mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

		listItems = new ArrayList<VirtualGymNotesFragment.Item>();

		JSONObject jsonObj = new JSONObject();

		try {
			jsonObj.put("numSocio", prefs.getString("numSocio", "0"));
			if (fk_idAlimentos != 0)
				jsonObj.put("fk_idAlimentos", fk_idAlimentos);
			if (fk_idReceitasPlanos != 0)
				jsonObj.put("fk_idReceitasPlanos", fk_idReceitasPlanos);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		final StringEntity entity = new StringEntity(jsonObj.toString(),
				"UTF-8");

		RestClient.currentToken = mainActivity.getSharedPreferences(
				"com.virtualgym", Context.MODE_PRIVATE).getString(
				"accessToken", "accessToken");

		RestClient.postJson(mainActivity, Constants.BASE_URL,
				"apiNutritionMonthlyPlan.php?method=getAllNotesOfNutritionItemByClient",
				entity, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  byte[] response) {
						String responseString = "";

						try {
							responseString = new String(response, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						try {
							JSONObject jsonObject = new JSONObject(
									responseString);

							if (Integer.parseInt(jsonObject
									.getString("successGetAllNotesOfNutritionItemByClient")) == 1) {
								JSONArray jsonArray = new JSONArray();

								if (jsonObject
										.has("getAllNotesOfNutritionItemByClient"))
									jsonArray = jsonObject
											.getJSONArray("getAllNotesOfNutritionItemByClient");

								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject object = jsonArray
											.getJSONObject(i);
									Item item = new Item(
											object.getInt("idRelacaoNutricaoClienteNotas"),
											object.getString("nota"),
											object.getString("dataRegisto")
													.split(" ")[0],
											object.getInt("pinned") == 1 ? true
													: false);
									listItems.add(item);
								}

								setLayout();
								customProgres.hideProgress();
							} else {
								customProgres.hideProgress();
								new CustomDialog(mainActivity, jsonObject.getString("title"), jsonObject.getString("message")).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
							}
						} catch (Exception e) {
							e.printStackTrace();
							customProgres.hideProgress();
							new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication),
									mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
										  byte[] errorResponse, Throwable e) {
						customProgres.hideProgress();
						new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication),
								mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
					}
				});

	}

	/**
	 * Runs after every successful load and every local pin change, so it recreates the adapter and
	 * replaces every click listener each time instead of adding more. It also sets the bottom menu
	 * background through the static MainBottomMenuFragment instance, the same call
	 * toogleDeleteButton makes when leaving selection mode.
	 */
	private void setLayout() {
		setAdapter();

		// The add screen receives the same five context arguments this fragment received, so a new
		// note goes to the same target.
		listenerAdd = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment fragment = new VirtualGymAddNoteFragment();
				Bundle bundle = new Bundle();
				bundle.putInt("idMaq", idMaq);
				bundle.putInt("type", type);
				bundle.putString("name", name);
				bundle.putInt("fk_idAlimentos", fk_idAlimentos);
				bundle.putInt("fk_idReceitasPlanos", fk_idReceitasPlanos);
				fragment.setArguments(bundle);

				mainActivity.changeFragment(
						mainActivity.getSafeString(R.string.add_note_title_label),
						false, fragment);
			}
		};

		imageViewAdd.setOnClickListener(listenerAdd);

		imageViewDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toogleDeleteButton(!delete);
				adapter.notifyDataSetChanged();
			}
		});

		textViewCancelDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Marks are cleared before leaving, so re-entering selection mode starts with
				// nothing marked. This control is visible only while delete is true, so !delete
				// here always means leaving.
				for (Item item : listItems) {
					item.delete = false;
				}
				toogleDeleteButton(!delete);
				adapter.notifyDataSetChanged();
			}
		});

		textViewSelectAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Trace: on entering selection mode deleteAll is true, so the first tap sets the
				// label to remove_selected, marks every item and flips deleteAll to false. A
				// second tap sets selecionar_tudo, clears every mark and flips deleteAll back to
				// true.
				textViewSelectAll.setText(!deleteAll ? R.string.selecionar_tudo
						: R.string.remove_selected);
				for (Item item : listItems) {
					item.delete = deleteAll;
				}
				deleteAll = !deleteAll;
				changeDeleteButtonColor();
				setAdapter();
			}
		});

		MainBottomMenuFragment.mainBottomMenuFragment
				.changeLinearLayoutMainBackground(true);

		// Deletion needs confirmation. The first dialog button runs delete() for every marked
		// item, and the second only closes the dialog.
		buttonApply.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ArrayList<String> buttonsLabels = new ArrayList<String>();
				ArrayList<Integer> buttonsColors = new ArrayList<Integer>();
				ArrayList<View.OnClickListener> buttonsListeners = new ArrayList<View.OnClickListener>();

				final CustomDialog dialog = new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.delete_note_title),
						mainActivity.getSafeString(R.string.delete_note_message));

				buttonsLabels.add(mainActivity.getSafeString(R.string.delete_plan_label));
				buttonsColors.add(R.drawable.solid_button_background_black);
				buttonsListeners.add(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						delete();
						dialog.hideDialog();
					}
				});

				buttonsLabels.add(mainActivity.getSafeString(R.string.cancel));
				buttonsColors.add(R.drawable.solid_button_background_red);
				buttonsListeners.add(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.hideDialog();
					}
				});

				dialog._construct(mainActivity, mainActivity.getSafeString(R.string.delete_note_title),
						mainActivity.getSafeString(R.string.delete_note_message), null, null,
						null, null, 0, buttonsLabels, buttonsColors,
						buttonsListeners);
				dialog.showDialog();
			}
		});

	}

	/**
	 * Enables the apply button and gives it the active background only when at least one item is
	 * marked; the loop stops at the first mark it finds.
	 */
	private void changeDeleteButtonColor() {
		boolean canDelete = false;
		for (Item item : listItems) {
			if (item.delete) {
				canDelete = true;
				break;
			}
		}

		buttonApply.setEnabled(canDelete);
		buttonApply
				.setBackgroundResource(canDelete ? R.drawable.custom_buttom_background_2
						: R.drawable.custom_buttom_background_15);
	}

	/**
	 * Uses the same branch rule as getData, so deletes go to the endpoint family the list was
	 * loaded from.
	 */
	private void delete() {

		if (idMaq != 0 && type != 0)
			deleteExerciseNote();
		else if (fk_idAlimentos != 0 || fk_idReceitasPlanos != 0)
			deleteNutritionNote();
	}

	/**
	 * Entering selection mode shows the apply bar, the cancel and select-all controls and the
	 * shadow, hides and disarms the add and delete icons, and resets deleteAll. Leaving reverses
	 * each of these and reattaches listenerAdd. Both paths end by rebuilding the adapter, so every
	 * row rebinds with or without its checkbox, and then by syncing the apply button with the
	 * current marks.
	 */
	private void toogleDeleteButton(Boolean i) {

		delete = i;

		if (delete) {

			linearLayoutApply.setVisibility(View.VISIBLE);

			textViewCancelDelete.setVisibility(View.VISIBLE);
			textViewSelectAll.setVisibility(View.VISIBLE);

			viewShadow.setVisibility(View.VISIBLE);

			MainBottomMenuFragment.mainBottomMenuFragment
					.changeLinearLayoutMainBackground(false);

			// The listener is removed as well as the icon hidden, so the add screen cannot open
			// while items are being selected.
			imageViewAdd.setOnClickListener(null);
			imageViewAdd.setImageResource(R.drawable.mais_desabilitado);

			imageViewDelete.setVisibility(View.GONE);
			imageViewAdd.setVisibility(View.GONE);

			deleteAll = true;

		} else {
			linearLayoutApply.setVisibility(View.GONE);

			textViewCancelDelete.setVisibility(View.GONE);
			textViewSelectAll.setVisibility(View.GONE);

			viewShadow.setVisibility(View.GONE);

			MainBottomMenuFragment.mainBottomMenuFragment
					.changeLinearLayoutMainBackground(true);

			imageViewAdd.setOnClickListener(listenerAdd);
			imageViewAdd.setImageResource(R.drawable.add);

			imageViewDelete.setVisibility(View.VISIBLE);
			imageViewAdd.setVisibility(View.VISIBLE);
		}

		setAdapter();
		changeDeleteButtonColor();
	}

	/**
	 * Joins the ids of marked items with commas; for example, marked ids 12 and 15 give "12,15".
	 * That string is sent under each of fk_idAlimentos and fk_idReceitasPlanos that is nonzero,
	 * together with operation delete.
	 */
	private void deleteNutritionNote() {

		customProgres.showProgress(mainActivity,
				mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

		JSONObject jsonObject = new JSONObject();

		try {
			ArrayList<String> _list = new ArrayList<String>();
			for (Item item : listItems) {
				if (item.delete)
					_list.add(String.valueOf(item.id));
			}
			String ids = TextUtils.join(",", _list);

			if (fk_idAlimentos != 0)
				jsonObject.put("fk_idAlimentos",
						ids);
			if (fk_idReceitasPlanos != 0)
				jsonObject.put("fk_idReceitasPlanos",
						ids);

			jsonObject.put("operation", "delete");

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		final StringEntity entity = new StringEntity(jsonObject.toString(),
				"UTF-8");

		RestClient.currentToken = mainActivity.getSharedPreferences(
				"com.virtualgym", Context.MODE_PRIVATE).getString(
				"accessToken", "accessToken");

		RestClient.postJson(mainActivity, Constants.BASE_URL,
				"apiNutritionMonthlyPlan.php?method=executeNoteOperationToNutritionItemByClient",
				entity, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  byte[] response) {
						String responseStr = "";

						try {
							responseStr = new String(response, "UTF-8");
							JSONObject response_object = new JSONObject(
									responseStr);

							// On success the list is re-fetched and selection mode is left.
							// toogleDeleteButton runs at once, before the reload returns, so it
							// shows the freshly emptied listItems until setLayout fills it.
							if (Integer.parseInt(response_object
									.getString("successExecuteNoteOperationToNutritionItemByClient")) == 1) {
								customProgres.hideProgress();
								getData();
								toogleDeleteButton(false);
							} else {
								customProgres.hideProgress();
								new CustomDialog(mainActivity, response_object.getString("title"), response_object.getString("message")).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
							}
						} catch (Exception e) {
							e.printStackTrace();
							customProgres.hideProgress();
							new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication),
									mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
										  byte[] errorResponse, Throwable e) {
						customProgres.hideProgress();
						new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication),
								mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
					}
				});

	}

	/**
	 * Builds the same comma-joined id string as deleteNutritionNote, but sends it under the single
	 * key id to executeNoteOperationToExerciseByClient.
	 */
	private void deleteExerciseNote() {

		customProgres.showProgress(mainActivity,
				mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

		JSONObject jsonObject = new JSONObject();

		try {
			ArrayList<String> _list = new ArrayList<String>();
			for (Item item : listItems) {
				if (item.delete)
					_list.add(String.valueOf(item.id));
			}
			String ids = TextUtils.join(",", _list);

			jsonObject.put("id", ids);
			jsonObject.put("operation", "delete");

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		final StringEntity entity = new StringEntity(jsonObject.toString(),
				"UTF-8");

		RestClient.currentToken = mainActivity.getSharedPreferences(
				"com.virtualgym", Context.MODE_PRIVATE).getString(
				"accessToken", "accessToken");

		RestClient.postJson(mainActivity, Constants.BASE_URL,
				"api.php?method=executeNoteOperationToExerciseByClient",
				entity, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  byte[] response) {
						String responseStr = "";

						try {
							responseStr = new String(response, "UTF-8");
							JSONObject response_object = new JSONObject(
									responseStr);

							if (Integer.parseInt(response_object
									.getString("successExecuteNoteOperationToExerciseByClient")) == 1) {
								customProgres.hideProgress();
								getData();
								toogleDeleteButton(false);
							} else {
								customProgres.hideProgress();
								new CustomDialog(mainActivity, response_object.getString("title"), response_object.getString("message")).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
							}
						} catch (Exception e) {
							e.printStackTrace();
							customProgres.hideProgress();
							new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication),
									mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
										  byte[] errorResponse, Throwable e) {
						customProgres.hideProgress();
						new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication),
								mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
					}
				});

	}

	/**
	 * Creates a new adapter and layout manager on every call. This also gives the adapter an empty
	 * dates list, so section headings are placed afresh.
	 */
	private void setAdapter() {
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mainActivity, LinearLayoutManager.VERTICAL, false);
		adapter = new CustomAdapter(linearLayoutManager, listItems);
		listViewNotes.setAdapter(adapter);
		listViewNotes.setLayoutManager(linearLayoutManager);
	}

	/**
	 * Called through Updatable; it re-fetches using the current arguments.
	 */
	@Override
	public void update() {
		getData();
	}


	/**
	 * The change is applied locally first: updateArrayOffLine flips item.pinned and redraws before
	 * the request, and the request sends the new state as 1 or 0. On success nothing more happens
	 * on screen. A flag other than 1, a parse error or a failed request shows a dialog and calls
	 * getData, which replaces the local order with the server's list.
	 */
	private void updateNutritionPinned(final Item item) {

		updateArrayOffLine(item);

		JSONObject jsonObj = new JSONObject();

		try {
			jsonObj.put("id", item.id);
			jsonObj.put("pinned", item.pinned ? 1 : 0);
			jsonObj.put("operation", "updatePin");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		final StringEntity entity = new StringEntity(jsonObj.toString(),
				"UTF-8");

		RestClient.currentToken = mainActivity.getSharedPreferences(
				"com.virtualgym", Context.MODE_PRIVATE).getString(
				"accessToken", "accessToken");

		RestClient.postJson(mainActivity, Constants.BASE_URL,
				"apiNutritionMonthlyPlan.php?method=executeNoteOperationToNutritionItemByClient",
				entity, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  byte[] response) {
						String responseString = "";

						try {
							responseString = new String(response, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						try {
							JSONObject jsonObject = new JSONObject(
									responseString);

							if (Integer.parseInt(jsonObject
									.getString("successExecuteNoteOperationToNutritionItemByClient")) != 1) {
								new CustomDialog(mainActivity, jsonObject.getString("title"), jsonObject.getString("message")).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
								getData();
							}
						} catch (Exception e) {
							e.printStackTrace();
							new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication),
									mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
							getData();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
										  byte[] errorResponse, Throwable e) {

						new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication),
								mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
						getData();
					}
				});
	}

	/**
	 * Follows the same local-first flow as updateNutritionPinned, but posts to
	 * executeNoteOperationToExerciseByClient in api.php.
	 */
	private void updateExercisePinned(final Item item) {

		updateArrayOffLine(item);

		JSONObject jsonObj = new JSONObject();

		try {
			jsonObj.put("id", item.id);
			jsonObj.put("pinned", item.pinned ? 1 : 0);
			jsonObj.put("operation", "updatePin");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		final StringEntity entity = new StringEntity(jsonObj.toString(),
				"UTF-8");

		RestClient.currentToken = mainActivity.getSharedPreferences(
				"com.virtualgym", Context.MODE_PRIVATE).getString(
				"accessToken", "accessToken");

		RestClient.postJson(mainActivity, Constants.BASE_URL,
				"api.php?method=executeNoteOperationToExerciseByClient",
				entity, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  byte[] response) {
						String responseString = "";

						try {
							responseString = new String(response, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						try {
							JSONObject jsonObject = new JSONObject(
									responseString);

							if (Integer.parseInt(jsonObject
									.getString("successExecuteNoteOperationToExerciseByClient")) != 1) {
								new CustomDialog(mainActivity, jsonObject.getString("title"), jsonObject.getString("message")).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
								getData();
							}
						} catch (Exception e) {
							e.printStackTrace();

							new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication),
									mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
							getData();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
										  byte[] errorResponse, Throwable e) {

						new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication),
								mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
						getData();
					}
				});
	}

	/**
	 * Flips the pin, then rebuilds listItems as all pinned items followed by all unpinned ones,
	 * each group keeping its previous order. Example: [A unpinned, B pinned, C unpinned] with A
	 * tapped becomes [A, B, C], because A and B are now both pinned and keep their relative order.
	 * setLayout then shows the new list.
	 */
	private void updateArrayOffLine(Item item) {

		item.pinned = !item.pinned;
		ArrayList<Item> temp = new ArrayList<Item>();

		for (Item item2 : listItems) {
			if (item2.pinned)
				temp.add(item2);
		}

		for (Item item2 : listItems) {
			if (!item2.pinned)
				temp.add(item2);
		}

		listItems = new ArrayList<Item>();
		listItems.addAll(temp);
		setLayout();
	}

	/**
	 * A callback value of 1 clears requestToReload; any other value logs the user out through
	 * mainActivity.
	 */
	@Override
	public void onTokenChange(Integer idThread) {
		if (idThread == 1) {
			if (requestToReload != null) {
				switch (requestToReload) {
					default:
						break;
				}
			}
			requestToReload = null;
		} else {
			mainActivity.logout();
		}
	}

	/**
	 * Caches the child views of one exercise_notes_layout_row, so binding does not repeat the
	 * lookups.
	 */
	class ViewHolder extends RecyclerView.ViewHolder {
		View rowView;
		ImageView imageView;
		TextView textView, textViewDate, textViewSeeMore, textViewLabel;
		CheckBox checkBoxDelete;
		LinearLayout linearLayoutDelete, linearLayoutDeleteSingle, linearLayoutEdit;
		RelativeLayout expandedContent;

		public ViewHolder(View rowView) {
			super(rowView);
			this.rowView = rowView;

			imageView = this.rowView.findViewById(R.id.imageView);
			textView = this.rowView.findViewById(R.id.textView);
			textViewDate = this.rowView.findViewById(R.id.textViewDate);

			checkBoxDelete = this.rowView.findViewById(R.id.checkBoxDelete);
			linearLayoutDelete = this.rowView.findViewById(R.id.linearLayoutDelete);
			textViewSeeMore = this.rowView.findViewById(R.id.textViewSeeMore);
			expandedContent = this.rowView.findViewById(R.id.expandedContent);
			linearLayoutDeleteSingle = this.rowView.findViewById(R.id.linearLayoutDeleteSingle);
			linearLayoutEdit = this.rowView.findViewById(R.id.linearLayoutEdit);
			textViewLabel = this.rowView.findViewById(R.id.textViewLabel);
		}
	}


	/**
	 * Binds Items to rows and reads the fragment's delete flag, so it must be rebuilt or notified
	 * whenever selection mode changes. dates records which section headings this adapter instance
	 * has already placed.
	 */
	class CustomAdapter extends RecyclerView.Adapter<ViewHolder> {
		LinearLayoutManager linearLayoutManager;
		List<Item> items;
		ArrayList<String> dates = new ArrayList<>();

		public CustomAdapter(LinearLayoutManager linearLayoutManager, List<Item> items) {
			this.linearLayoutManager = linearLayoutManager;
			this.items = items;
			dates = new ArrayList<String>();
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(mainActivity).inflate(R.layout.exercise_notes_layout_row, parent, false);
			ViewHolder viewHolder = new ViewHolder(itemView);
			return viewHolder;
		}

		/**
		 * Every listener is set again on each bind because holders are recycled across items; each
		 * listener captures the item for this position.
		 */
		@Override
		public void onBindViewHolder(final ViewHolder holder, int position) {
			final Item item = items.get(position);

			// In selection mode rows are forced closed, and the row click below does nothing.
			if (delete) {
				holder.expandedContent.setVisibility(View.GONE);
			}

			holder.rowView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!delete)
						holder.expandedContent.setVisibility(holder.expandedContent.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
				}
			});

			holder.linearLayoutDeleteSingle.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ArrayList<String> buttonsLabels = new ArrayList<String>();
					ArrayList<Integer> buttonsColors = new ArrayList<Integer>();
					ArrayList<View.OnClickListener> buttonsListeners = new ArrayList<View.OnClickListener>();

					// Confirming clears every mark and marks only this item before calling
					// delete(), so exactly one id is sent whatever was marked before.
					final CustomDialog dialog = new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.delete_note_title),
							mainActivity.getSafeString(R.string.delete_note_message));

					buttonsLabels.add(mainActivity.getSafeString(R.string.delete_plan_label));
					buttonsColors.add(R.drawable.solid_button_background_black);
					buttonsListeners.add(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							for (Item item : items) {
								item.delete = false;
							}

							item.delete = true;
							delete();
							dialog.hideDialog();
						}
					});

					buttonsLabels.add(mainActivity.getSafeString(R.string.cancel));
					buttonsColors.add(R.drawable.solid_button_background_red);
					buttonsListeners.add(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.hideDialog();
						}
					});

					dialog._construct(mainActivity, mainActivity.getSafeString(R.string.delete_note_title),
							mainActivity.getSafeString(R.string.delete_note_message), null, null,
							null, null, 0, buttonsLabels, buttonsColors,
							buttonsListeners);
					dialog.showDialog();
				}
			});

			holder.linearLayoutEdit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Fragment fragment = new VirtualGymAddNoteFragment();
					Bundle bundle = new Bundle();
					bundle.putInt("idMaq", idMaq);
					bundle.putInt("type", type);
					bundle.putString("name", name);
					bundle.putInt("fk_idAlimentos", fk_idAlimentos);
					bundle.putInt("fk_idReceitasPlanos", fk_idReceitasPlanos);

					// The edit screen receives the same context arguments as the add screen, plus
					// this note's id under idRelacaoMaquinaClienteNotas and its text, for both
					// kinds of target.
					bundle.putInt("idRelacaoMaquinaClienteNotas", item.id);
					bundle.putString("note", item.note);

					fragment.setArguments(bundle);

					mainActivity.changeFragment(
							mainActivity.getSafeString(R.string.add_note_title_label),
							false, fragment);
				}
			});

			// The cap from a previous bind is lifted first, so the layout pass below measures the
			// full height of this note.
			holder.textView.setMaxHeight(Integer.MAX_VALUE);
			// After the first layout, text taller than 47 dp is capped at 47 dp and the see-more
			// control is shown. Shorter text gets the same cap, but the control is made invisible
			// and keeps its space. The listener removes itself so it runs once per bind, and
			// exceptions are swallowed.
			holder.textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					try {
						if (holder.textView.getHeight() > LayoutUtilities.dp2px(mainActivity, 47)) {
							holder.textView.setMaxHeight(LayoutUtilities.dp2px(mainActivity, 47));
							holder.textViewSeeMore.setVisibility(View.VISIBLE);
						} else {
							holder.textView.setMaxHeight(LayoutUtilities.dp2px(mainActivity, 47));
							holder.textViewSeeMore.setVisibility(View.INVISIBLE);
						}

						holder.textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}catch (Exception e){

					}
				}
			});

			holder.textView.setText(item.note);

			holder.textViewSeeMore.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// See-more opens a dialog with the note's date as its title and the full note
					// text as its body.
					new CustomDialog(mainActivity, item.date, item.note, R.layout.custom_dialog_12).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
				}
			});

			if (delete)
				holder.checkBoxDelete.setVisibility(View.VISIBLE);
			else
				holder.checkBoxDelete.setVisibility(View.GONE);

			// Headings: the first pinned row this adapter binds shows marcados, and the first
			// unpinned row shows other_notes. Because updateArrayOffLine puts pinned items first,
			// on a fresh adapter these headings mark the start of each group.
			if (item.pinned) {
				if (!dates.contains(mainActivity.getSafeString(R.string.marcados))) {
					holder.textViewLabel.setVisibility(View.VISIBLE);
					holder.textViewLabel.setText(R.string.marcados);
					dates.add(mainActivity.getSafeString(R.string.marcados));
				} else {
					holder.textViewLabel.setVisibility(View.GONE);
				}
			} else {
				if (!dates.contains(mainActivity.getSafeString(R.string.other_notes))) {
					holder.textViewLabel.setVisibility(View.VISIBLE);
					holder.textViewLabel.setText(R.string.other_notes);
					dates.add(mainActivity.getSafeString(R.string.other_notes));
				} else {
					holder.textViewLabel.setVisibility(View.GONE);
				}
			}

			holder.textViewDate.setText(item.date);

			if (item.pinned)
				holder.imageView.setImageResource(R.drawable.afixado);
			else
				holder.imageView.setImageResource(R.drawable.afixar);

			// The old listener is removed before setChecked, so restoring this item's mark on a
			// recycled holder does not write it into the previous item.
			holder.checkBoxDelete.setOnCheckedChangeListener(null);
			holder.checkBoxDelete.setChecked(item.delete);
			holder.checkBoxDelete
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
													 boolean isChecked) {
							item.delete = isChecked;
							changeDeleteButtonColor();
						}
					});

			// The pin icon uses the same branch rule as getData to choose the endpoint.
			holder.imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (idMaq != 0 && type != 0)
						updateExercisePinned(item);
					else if (fk_idAlimentos != 0 || fk_idReceitasPlanos != 0)
						updateNutritionPinned(item);
				}
			});

		}

		@Override
		public int getItemCount() {
			return items.size();
		}

	}

	/**
	 * One note row. id is the server id used for pin, edit and delete; date is the registration
	 * date without its time; delete is the selection mark.
	 */
	class Item {
		public Item(int id, String note, String date, Boolean pinned) {
			super();
			this.id = id;
			this.note = note;
			this.date = date;
			this.pinned = pinned;
		}

		int id;
		String note;
		String date;
		Boolean pinned;
		Boolean addDate = false;
		Boolean delete = false;
	}
}
