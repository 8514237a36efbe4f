/*
 * Lets the user edit a training plan's objective, start and end dates and notes, then hands the
 * edited values back to MainActivity as a JSON string. onCreateView binds the views and reads
 * starting values from the arguments bundle, then getData fetches the objective list from the
 * server. Only after that reply parses does setLayout fill the views, attach listeners and build
 * the adapter, so all of them see filled objetivos and objetivosIds lists. The listeners write
 * edits straight into the shared fields objective, fk_idObjectivo, start, end and obs, and the
 * apply button serialises those fields. A reply status outside 200–299 starts a token refresh; its
 * outcome arrives in onTokenChange, which either repeats getData or sends the user to the login
 * screen.
 */
package com.belvidex.village.trainningplan;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.village.R;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.ListaPlanoTreino;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.village.library.tokenObserver.Subject;
import com.belvidex.village.library.tokenObserver.TokenObserver;
import com.belvidex.village.login.VirtualGymMainLoginActivity;
import com.belvidex.village.navigationdrawer.MainActivity;
import com.belvidex.village.navigationdrawer.MainBottomMenuFragment;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymEditGeneralInformationFragment extends Fragment implements TokenObserver {

    /**
     * objetivos and objetivosIds are parallel lists: index i of each holds the description and the
     * id of the same server objective. The adapter relies on this when it maps a tapped position
     * to an id.
     */
    ArrayList<String> objetivos;
    ArrayList<Integer> objetivosIds;

    /**
     * Values of the plan being edited. They are seeded from the arguments bundle, overwritten by
     * the listeners and serialised as they stand by the apply button. A key missing from the
     * bundle leaves its field null, or 0 for fk_idObjectivo.
     */
    String objective;
    int fk_idObjectivo;
    String start;
    String end;
    String obs;

    private LayoutUtilities.CustomProgressDialog customProgres;
    private SharedPreferences prefs;
    private TextView textViewNumEsquema;
    int numEsquema;

    private RecyclerView listViewObjectives;

    private TextView textViewDateIni;
    private RelativeLayout relativeLayoutDateStart;
    private TextView textViewDateFim;
    private RelativeLayout relativeLayoutDateEnd;
    private EditText editTextObs;
    private Button buttonApply;

    MainActivity mainActivity;

    /**
     * Set to 1 just before a token refresh so that onTokenChange knows the objectives request has
     * to be repeated. It is cleared after any successful refresh.
     */
    private Integer requestToReload = null;
    private Subject mAccessTokenUtilities;

    /**
     * dateFormat reads the yyyy-MM-dd form held in start and end, and dateFormat2 writes the
     * dd/MM/yyyy form shown on screen.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Binds the view fields. It must run before getData and setLayout, which both use these
     * fields, and after mainActivity is set, because the preferences lookup goes through it.
     */
    public void importarAssets(View v) {
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        textViewNumEsquema = (TextView) v.findViewById(R.id.textViewNumEsquema);
        listViewObjectives = (RecyclerView) v.findViewById(R.id.listViewObjectives);
        relativeLayoutDateStart = (RelativeLayout) v.findViewById(R.id.relativeLayoutDateStart);
        relativeLayoutDateEnd = (RelativeLayout) v.findViewById(R.id.relativeLayoutDateEnd);
        textViewDateIni = (TextView) v.findViewById(R.id.textViewDateIni);
        textViewDateFim = (TextView) v.findViewById(R.id.textViewDateFim);
        editTextObs = (EditText) v.findViewById(R.id.editTextObs);
        buttonApply = (Button) v.findViewById(R.id.buttonApply);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.edit_general_info_tp, container, false);

        // Must be assigned before importarAssets, which reads preferences through mainActivity.
        mainActivity = (MainActivity) getActivity();
        importarAssets(view);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // getInt returns 0 when "numEsquema" is absent.
            numEsquema = bundle.getInt("numEsquema");
            if (bundle.containsKey("objective")) { objective = bundle.getString("objective"); }
            if (bundle.containsKey("fk_idObjectivo")) { fk_idObjectivo = bundle.getInt("fk_idObjectivo"); }
            if (bundle.containsKey("start")) { start = bundle.getString("start"); }
            if (bundle.containsKey("end")) { end = bundle.getString("end"); }
            if (bundle.containsKey("obs")) { obs = bundle.getString("obs"); }
        }

        // The views are not filled here; that happens in setLayout once the network reply arrives.
        getData();
        return view;
    }

    private void getData() {
        // Both lists are recreated on every call, so a repeat after a token refresh starts from
        // empty lists instead of appending duplicates.
        objetivos = new ArrayList<>();
        objetivosIds = new ArrayList<>();
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.edit_train_plan_10), true);

        RequestParams rp = new RequestParams();

        // Copies the stored token into the shared RestClient field before the request. When no
        // token is stored, the default string given here is used.
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("api.php?method=getDatabaseDataByClient", rp, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] response) {
                // Hide Progress Dialog
                customProgres.hideProgress();
                // If decoding throws, s stays empty, and the JSON parse below fails into its error
                // dialog.
                String s = "";
                try {
                    s = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject object = new JSONObject(s);
                    // A reply without "status" counts as success and goes straight to parsing. A
                    // status outside 200–299 starts the token refresh and leaves this handler
                    // without parsing the body.
                    if (object.has("status")) {
                        if(object.getInt("status") >= 200 && object.getInt("status") <= 299) {

                        } else {
                            // call TokenObserver
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymEditGeneralInformationFragment.this);
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    // A parse failure here is only logged; the block below parses the body again
                    // and reports its own errors.
                    e.printStackTrace();
                }

                // Fills the parallel lists from the "Objectives" array, keeping them aligned index
                // by index. A missing key or a malformed element jumps to the error dialog, and
                // setLayout is then never called, so the views stay unfilled and without
                // listeners.
                try {
                    JSONObject object = new JSONObject(s);
                    JSONArray objectivesArray = object.getJSONArray("Objectives");
                    for (int i = 0; i < objectivesArray.length(); i++) {
                        objetivos.add(objectivesArray.getJSONObject(i).getString("descricao"));
                        objetivosIds.add(objectivesArray.getJSONObject(i).getInt("idObjetivo"));
                    }

                    // setLayout builds the adapter over objetivos, so it has to run after the loop
                    // has filled the list.
                    setLayout();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Show communication error dialog
                    new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication))
                            .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                            .showDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] errorResponse, Throwable e) {
                // Hide Progress Dialog
                customProgres.hideProgress();
                // On a network or HTTP failure the same communication dialog is shown and no retry
                // is made.
                new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication))
                        .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                        .showDialog();
            }
        });
    }

    /**
     * Fills the views from the current field values and wires every listener and the adapter. It
     * runs once for each successful getData.
     */
    private void setLayout() {
        textViewNumEsquema.setText(String.format(mainActivity.getSafeString(R.string.edit_train_plan_4), numEsquema));
        // Converts the stored yyyy-MM-dd value to dd/MM/yyyy for display. A value that fails to
        // parse is logged and leaves the text view as it was.
        if (start != null) {
            try {
                Date date = dateFormat.parse(start);
                textViewDateIni.setText(dateFormat2.format(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (end != null) {
            try {
                Date date = dateFormat.parse(end);
                textViewDateFim.setText(dateFormat2.format(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (obs != null) {
            editTextObs.setText(obs);
        }

        relativeLayoutDateStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Calendar cal = Calendar.getInstance();
                int day = cal.get(Calendar.DAY_OF_MONTH);
                int month = cal.get(Calendar.MONTH);
                int year = cal.get(Calendar.YEAR);

                // Opens the picker on the stored start date if there is one, otherwise on today.
                // The string is split on "-" into year, month and day. The month is reduced by 1
                // because DatePickerDialog counts months from 0, so a month part of "03" opens the
                // picker on month index 2.
                if (start != null && !start.equals("")){
                    day = Integer.parseInt(start.split("-")[2]);
                    month = Integer.parseInt(start.split("-")[1]) - 1;
                    year = Integer.parseInt(start.split("-")[0]);
                }

                DatePickerDialog datePickerDialog = new DatePickerDialog(mainActivity, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // monthOfYear + 1 turns the 0-based month back into a calendar month, and
                        // the parts are not zero-padded. For example, month index 2 and day 5 are
                        // stored as month 3 and day 5 without leading zeros. The split in the
                        // click handler still reads this form.
                        start = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                        textViewDateIni.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
                    }
                }, year, month, day);
                datePickerDialog.show();
            }
        });

        relativeLayoutDateEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Calendar cal = Calendar.getInstance();
                int day = cal.get(Calendar.DAY_OF_MONTH);
                int month = cal.get(Calendar.MONTH);
                int year = cal.get(Calendar.YEAR);

                // Same handling as the start date, but it reads and writes the end field.
                if (end != null && !end.equals("")){
                    day = Integer.parseInt(end.split("-")[2]);
                    month = Integer.parseInt(end.split("-")[1]) - 1;
                    year = Integer.parseInt(end.split("-")[0]);
                }

                DatePickerDialog datePickerDialog = new DatePickerDialog(mainActivity, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                        // Uses the same unpadded year-month-day form as start, so the click
                        // handler above can split it again.
                        end = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                        textViewDateFim.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
                    }
                }, year, month, day);
                datePickerDialog.show();
            }
        });

        editTextObs.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps obs in step with every edit, so the apply button reads the field and never
                // the EditText.
                obs = s.toString();
            }
        });

        MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        buttonApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Build result JSON
                JSONObject objJSON = new JSONObject();

                // Android's JSONObject.put removes the key when the value is null, so any of the
                // string fields still null is left out of the result. fk_idObjectivo is an int and
                // is always written, as 0 when never set.
                try {
                    objJSON.put("objective", objective);
                    objJSON.put("fk_idObjectivo", fk_idObjectivo);
                    objJSON.put("start", start);
                    objJSON.put("end", end);
                    objJSON.put("obs", obs);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Close Fragment and Send JSON
                mainActivity.closeCurrentFragment(objJSON.toString(), null);
            }
        });

        // The adapter holds the same objetivos list object that getData filled, not a copy made
        // here.
        LinearLayoutManager layoutManager = new LinearLayoutManager(mainActivity, LinearLayoutManager.HORIZONTAL, false);
        CustomHorizontalAdapter customHorizontalAdapter = new CustomHorizontalAdapter(layoutManager, objetivos);
        listViewObjectives.setAdapter(customHorizontalAdapter);
        listViewObjectives.setLayoutManager(layoutManager);
    }

    @Override
    public void onTokenChange(Integer tokenResult) {
        // A result of 1 means the refresh succeeded, and getData is repeated only if this fragment
        // asked for it. Any other result clears the training-plan singleton and the saved
        // password, finishes MainActivity and opens the login activity.
        if (tokenResult == 1) {
            if (requestToReload != null && requestToReload == 1) {
                getData();
            }
            requestToReload = null;
        } else {
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
            mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).edit().remove("password").apply();

            Intent modalidadesEscolha = new Intent(mainActivity, VirtualGymMainLoginActivity.class);
            modalidadesEscolha.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mainActivity.finish();
            startActivity(modalidadesEscolha);
        }
    }

    /**
     * Shows the objective descriptions as horizontal cards. The selection is not stored in the
     * adapter; each bind compares the card's text with the fragment's objective field.
     */
    class CustomHorizontalAdapter extends RecyclerView.Adapter<ViewHolderFilters> {
        LinearLayoutManager linearLayoutManager;
        List<String> items;

        public CustomHorizontalAdapter(LinearLayoutManager linearLayoutManager, List<String> objetivos) {
            this.linearLayoutManager = linearLayoutManager;
            this.items = objetivos;
        }

        @NonNull
        @Override
        public ViewHolderFilters onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mainActivity).inflate(R.layout.edit_general_info_tp_objctive, parent, false);
            return new ViewHolderFilters(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolderFilters holder, final int position) {
            final String item = items.get(position);
            holder.textViewObjective.setText(item);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.cardViewMain.getLayoutParams();
            // The first card gets a 20dp left margin and the last card a 20dp right margin; all
            // inner gaps are 5dp. With a single item, position 0 takes the first branch, so its
            // right margin is 5dp.
            if (position == 0) {
                params.setMargins(LayoutUtilities.dp2px(mainActivity, 20), 0, LayoutUtilities.dp2px(mainActivity, 5), 0);
            } else if (position == items.size() - 1) {
                params.setMargins(LayoutUtilities.dp2px(mainActivity, 5), 0, LayoutUtilities.dp2px(mainActivity, 20), 0);
            } else {
                params.setMargins(LayoutUtilities.dp2px(mainActivity, 5), 0, LayoutUtilities.dp2px(mainActivity, 5), 0);
            }
            holder.cardViewMain.setLayoutParams(params);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores the tapped description and, by the same position, its id from the
                    // parallel list. It then rebinds every card so that only cards matching the
                    // new objective are highlighted.
                    objective = item;
                    fk_idObjectivo = objetivosIds.get(position);
                    notifyDataSetChanged();
                }
            });

            // Selection is matched by text, so an objective passed in the bundle is highlighted
            // only if it equals a server description exactly. Two identical descriptions would
            // both be highlighted.
            if (item.equals(objective)) {
                holder.relativeLayoutMainContent.setBackgroundResource(R.drawable.backgroud_plan_4);
                holder.textViewObjective.setTextColor(Color.WHITE);
            } else {
                holder.relativeLayoutMainContent.setBackgroundResource(R.drawable.backgroud_plan_5);
                holder.textViewObjective.setTextColor(Color.BLACK);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Holds the card's views so that onBindViewHolder can reach them without looking them up
     * again. Its itemView field refers to the same view that was passed to the base class.
     */
    class ViewHolderFilters extends RecyclerView.ViewHolder {

        TextView textViewObjective;
        CardView cardViewMain;
        RelativeLayout relativeLayoutMainContent;
        View itemView;

        public ViewHolderFilters(View itemView) {
            super(itemView);

            this.itemView = itemView;
            textViewObjective = itemView.findViewById(R.id.textViewObjective);
            cardViewMain = this.itemView.findViewById(R.id.cardViewMain);
            relativeLayoutMainContent = this.itemView.findViewById(R.id.relativeLayoutMainContent);
        }
    }
}
