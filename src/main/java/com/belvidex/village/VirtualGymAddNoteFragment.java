/*
 * Lets the user write a new note, or edit an existing one, about either an exercise or a nutrition
 * item (food, recipe or supplement), and posts it as JSON to the server. onCreateView sets
 * mainActivity first and binds the views, then copies the fragment arguments into fields;
 * setLayout then uses those fields to pick the hint and prefill the text. A text watcher re-runs
 * changeListeners after every edit, so Clean and Apply only respond while the box holds text.
 * Apply sends the exercise request when idMaq and type are both non-zero, otherwise the nutrition
 * request when a food or recipe id is set. On a success flag of 1 the fragment closes with
 * "update"; any other outcome shows a dialog.
 */
package com.belvidex.village;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.village.library.Constants;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.library.tokenObserver.Subject;
import com.belvidex.village.library.tokenObserver.TokenObserver;
import com.belvidex.village.navigationdrawer.MainActivity;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymAddNoteFragment extends Fragment implements TokenObserver {
	private LayoutUtilities.CustomProgressDialog customProgres;
	SharedPreferences prefs; 
	MainActivity mainActivity;
	RecyclerView listViewNotes;
	TextView textViewExercise, textViewClean, textViewApply;
	EditText editText;
	SimpleDateFormat simpleDateFormatDataBase;
	private Subject mAccessTokenUtilities;	
    /**
     * Cleared to null after each successful token refresh in onTokenChange.
     */
    private Integer requestToReload = null;
    /**
     * Zero means "not supplied": these keep 0 when an argument is absent, and setLayout and the
     * Apply handler branch on comparisons with 0.
     */
    int idMaq = 0, type = 0, fk_idAlimentos = 0, fk_idReceitasPlanos = 0, idRelacaoMaquinaClienteNotas = 0;
    String name = "", note = "";
	@Override
	public View onCreateView(LayoutInflater inflacao, ViewGroup containerPrincipal, Bundle savedInstanceState) {
		View view = inflacao.inflate(R.layout.add_exercise_notes_layout, containerPrincipal, false);
		// Must be assigned before importarAssets, which reads the shared preferences through
		// mainActivity; the cast throws ClassCastException if the host activity is not a
		// MainActivity.
		mainActivity = (MainActivity)getActivity();
		importarAssets(view);
		// Without arguments every id stays 0, so no hint is set and Apply matches neither request
		// branch and does nothing.
		if (getArguments() != null) {
            idMaq  = getArguments().getInt("idMaq", 0);
            type  = getArguments().getInt("type", 0);
            name  = getArguments().getString("name", "");
            note  = getArguments().getString("note", "");
            fk_idAlimentos  = getArguments().getInt("fk_idAlimentos", 0);
            fk_idReceitasPlanos  = getArguments().getInt("fk_idReceitasPlanos", 0);
            idRelacaoMaquinaClienteNotas  = getArguments().getInt("idRelacaoMaquinaClienteNotas", 0);
        }
		// Runs only after the arguments are read, because the hint, the prefilled text and the
		// title all come from those fields.
		setLayout();
        return view;
	}
	@Override
	public void onTokenChange(Integer tokenStatus) {
        if (tokenStatus == 1) {
            if (requestToReload != null) {
                switch (requestToReload) {
                    default:
                        break;
                }
            }
            requestToReload = null;
        } else {
            //LOGOUT
            mainActivity.logout();
        }
		
	}
	public void importarAssets(View view){
		customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
		prefs  = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
		simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		listViewNotes = (RecyclerView)view.findViewById(R.id.listViewNotes);
		textViewExercise = (TextView)view.findViewById(R.id.textViewExercise);
		textViewClean = (TextView)view.findViewById(R.id.textViewClean);
		textViewApply = (TextView)view.findViewById(R.id.textViewApply);
		editText = (EditText)view.findViewById(R.id.editText);
	}
	private void setLayout(){
		// Exercise mode takes priority: for example idMaq=5, type=2 gets the exercise hint even
		// when fk_idAlimentos is also set.
		if(idMaq != 0 && type != 0){
			editText.setHint(R.string.escreva_aqui_a_nova_nota_ao_exerc_cio);
		}else{
			if(fk_idAlimentos != 0 || fk_idReceitasPlanos != 0){
				// Type 1 or 4 gives the food hint, type 2 gives the recipe hint, and any other
				// type (for example 3 or 0) falls through to the supplement hint.
				editText.setHint(type == 1 || type == 4  ? mainActivity.getSafeString(R.string.escreva_aqui_a_nova_nota_ao_alimento2) : type == 2  ? mainActivity.getSafeString(R.string.escreva_aqui_a_nova_nota_ao_receita) : mainActivity.getSafeString(R.string.escreva_aqui_a_nova_nota_ao_suplemento));
			}
		}
		// A non-empty note means an existing note is being edited. It is set before the watcher
		// below is attached, so the watcher does not fire for it.
		if(!note.equals("")){
			editText.setText(note);
		}
		
		textViewExercise.setText(name);
		// Called directly because the watcher is not yet attached. This way a prefilled note
		// starts with Clean and Apply enabled.
		changeListeners();
		editText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Re-evaluated after every edit, so deleting the last character disables both
				// buttons again.
				changeListeners();
				
			}
		});
		
	}
	/**
	 * With an empty box, both actions are shown in the disabled colour and their listeners are
	 * removed, so taps do nothing. Otherwise fresh listeners replace the previous ones on every
	 * call.
	 */
	private void changeListeners(){
		if(editText.getText().length() == 0){
			textViewClean.setTextColor(Color.parseColor("#D2D2D2"));
			textViewApply.setTextColor(Color.parseColor("#D2D2D2"));
			textViewClean.setOnClickListener(null);
			textViewApply.setOnClickListener(null);
			
		}else{
			textViewClean.setTextColor(Color.parseColor("#6E6E6E"));
			textViewApply.setTextColor(Color.parseColor("#6E6E6E"));
			
			textViewClean.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Emptying the text fires the watcher, which in turn disables Clean and Apply.
					editText.setText("");
				}
			});
			textViewApply.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Uses the same priority as setLayout, so the request sent always matches the
					// hint that was shown.
					if(idMaq != 0 && type != 0){
						addExerciseNote();
					}else{
						if(fk_idAlimentos != 0 || fk_idReceitasPlanos != 0){
							addNutritionNote();
						}
					}
				}
			});
		}
	}
	/**
	 * Builds the nutrition note body and posts it with the shared success/failure handling. Each
	 * food or recipe id is included only when it is non-zero, so both keys are sent when both are
	 * set.
	 */
	private void addNutritionNote() {
    	customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
    	JSONObject nutritionNote = new JSONObject();
		try {
			// The member number falls back to the string "0" when it is not stored in preferences.
			nutritionNote.put("numSocio", prefs.getString("numSocio", "0"));
			
			if(fk_idAlimentos != 0){
				nutritionNote.put("fk_idAlimentos", fk_idAlimentos);
			}
			if(fk_idReceitasPlanos != 0){
				nutritionNote.put("fk_idReceitasPlanos", fk_idReceitasPlanos);
			}
			
			nutritionNote.put("nota", editText.getText().toString());
			// Only a non-zero relation id adds operation=update together with that id; otherwise
			// neither key is sent.
			if(idRelacaoMaquinaClienteNotas != 0){
				nutritionNote.put("operation", "update");
				nutritionNote.put("idRelacaoMaquinaClienteNotas", idRelacaoMaquinaClienteNotas);
			}
			
		} catch (JSONException e2) {
			// The exception is only logged, and whatever was put into the object before it is
			// still sent.
			e2.printStackTrace();
		}
    	StringEntity entity = new StringEntity(nutritionNote.toString(),"UTF-8");
    	// The token is read fresh from preferences into RestClient's static field just before each
    	// request. If none is stored, the literal "accessToken" is used.
    	RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiNutritionMonthlyPlan.php?method=executeNoteOperationToNutritionItemByClient", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            	// If decoding fails, this stays empty; parsing it then throws, and the catch below
            	// shows the no-communication dialog.
            	String registrationResult = "";
            	try {
        			registrationResult = new String(responseBody, "UTF-8");
        		} catch (UnsupportedEncodingException e) {
        			e.printStackTrace();
        		}
            	try {
            		JSONObject registrationJSON = new JSONObject(registrationResult);
                	// The flag is read as a string and then parsed. A missing key or a non-integer
                	// value lands in the catch, while any integer other than 1 shows the server's
                	// own title and message.
                	if (Integer.parseInt(registrationJSON.getString("successExecuteNoteOperationToNutritionItemByClient")) == 1) {
                		mainActivity.closeCurrentFragment("update", null);
                		customProgres.hideProgress();
                	}else{
                		customProgres.hideProgress();
                		new LayoutUtilities.CustomDialog(mainActivity, registrationJSON.getString("title"), registrationJSON.getString(
                                "message")).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                	}
            	}catch (Exception e){
            		e.printStackTrace();
            		customProgres.hideProgress();
            		new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity
                            .getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
            	}
            	
            	
            }

            // AsyncHttpResponseHandler routes network errors and non-2xx statuses here; the user
            // gets the same no-communication dialog as for an unreadable reply.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

            	customProgres.hideProgress();
            	new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity
                        .getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
            }
        });
    }
	/**
	 * Follows the same flow as addNutritionNote, but always sends type and idMaq (as "id"), and
	 * uses its own endpoint and success key.
	 */
	private void addExerciseNote() {
    	customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
    	JSONObject exerciseNote = new JSONObject();
		try {
			exerciseNote.put("numSocio", prefs.getString("numSocio", "0"));
			exerciseNote.put("type", type);
			exerciseNote.put("id", idMaq);
			exerciseNote.put("nota", editText.getText().toString());
			if(idRelacaoMaquinaClienteNotas != 0){
				exerciseNote.put("operation", "update");
				exerciseNote.put("idRelacaoMaquinaClienteNotas", idRelacaoMaquinaClienteNotas);
			}
			
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
    	StringEntity entity = new StringEntity(exerciseNote.toString(),"UTF-8");
    	RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, Constants.BASE_URL, "api.php?method=executeNoteOperationToExerciseByClient", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            	String registrationResult = "";
            	try {
        			registrationResult = new String(responseBody, "UTF-8");
        		} catch (UnsupportedEncodingException e) {
        			e.printStackTrace();
        		}
            	try {
            		JSONObject registrationJSON = new JSONObject(registrationResult);
                	if (Integer.parseInt(registrationJSON.getString("successExecuteNoteOperationToExerciseByClient")) == 1) {
                		mainActivity.closeCurrentFragment("update", null);
                		customProgres.hideProgress();
                	}else{
                		customProgres.hideProgress();
                		new LayoutUtilities.CustomDialog(mainActivity, registrationJSON.getString("title"), registrationJSON.getString(
                                "message")).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                	}
            	}catch (Exception e){
            		e.printStackTrace();
            		customProgres.hideProgress();
            		new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity
                            .getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
            	}
            	
            	
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

            	customProgres.hideProgress();
            	new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity
                        .getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
            }
        });
    }
}
