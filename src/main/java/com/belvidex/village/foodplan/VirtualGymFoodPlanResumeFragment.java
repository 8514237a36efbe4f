/*
 * Fetches the summary of one food-plan history entry for the signed-in member and renders it as
 * cards, one per meal and option, each listing its food rows with quantities. onCreateView
 * inflates the layout, then importarAssets binds the views and preferences, the history id is read
 * from the arguments, and getFoodPlanHistoryResume issues an asynchronous GET. On success the
 * response handler stores the plan texts and allRegs in fields, and only then calls setLayout,
 * which reads those fields to build the screen. If allRegs is empty the food plan menu is reloaded
 * instead of showing a summary.
 */
package com.belvidex.village.foodplan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.village.R;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.MenuTitles;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.navigationdrawer.MainActivity;
import com.belvidex.village.navigationdrawer.MainBottomMenuFragment;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymFoodPlanResumeFragment extends Fragment {

    public VirtualGymFoodPlanResumeFragment() {
    }

    //General
    MainActivity mainActivity;
    private LayoutUtilities.CustomProgressDialog customProgres;

    /**
     * Stays 0 when the fragment has no arguments or the key is absent, and is sent to the server
     * as is.
     */
    int idHistoricoPlanoAlimentar = 0;
    //Layout
    TextView textViewScheme;
    TextView textViewPlan;
    TextView textViewTime;
    TextView textViewDate;
    Button buttonApply;
    LinearLayout linearLayoutNotFinishExercises;
    LinearLayout linearLayoutApply;
    ImageView imageViewLegend;
    ImageView imageViewTime;
    ImageView imageViewDate;
    View viewShadow;


    //SharedPreferences
    SharedPreferences prefs;
    SimpleDateFormat simpleDateFormatDataBase;
    SimpleDateFormat simpleDateFormatDisplay;


    //Asset
    String descricaoPlano = "";
    String descricaoTipoPlano = "";
    String dateRegisto = "";
    String dataRegisto = "";
    String dataFinalizacao = "";

    //JSONArray
    JSONArray allRegs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.trainning_plan_resume, container,
                false);

        // Must run before importarAssets, which opens preferences through mainActivity; the cast
        // fails if the host is not a MainActivity.
        mainActivity = (MainActivity) getActivity();
        //Import assets
        importarAssets(rootView);


        if (getArguments() != null) {
            idHistoricoPlanoAlimentar = getArguments().getInt("idHistoricoPlanoAlimentar", 0);
        }
        //Change linearLayout background
        if (MainBottomMenuFragment.mainBottomMenuFragment != null)
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);

        // The request completes after rootView is returned, so every view filled by setLayout
        // starts out with its layout defaults.
        getFoodPlanHistoryResume();
        return rootView;
    }


    /**
     * Binds every view and opens the preference file holding numSocio and accessToken; later
     * methods assume these fields are non-null.
     */
    public void importarAssets(View rootView) {
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        //Layout
        textViewScheme = (TextView) rootView.findViewById(R.id.textViewScheme);
        textViewPlan = (TextView) rootView.findViewById(R.id.textViewPlan);
        textViewTime = (TextView) rootView.findViewById(R.id.textViewTime);
        textViewDate = (TextView) rootView.findViewById(R.id.textViewDate);

        linearLayoutNotFinishExercises = (LinearLayout) rootView.findViewById(R.id.linearLayoutNotFinishExercises);

        buttonApply = (Button) rootView.findViewById(R.id.buttonApply);
        imageViewLegend = (ImageView) rootView.findViewById(R.id.imageViewLegend);
        viewShadow = (View) rootView.findViewById(R.id.viewShadow);
        linearLayoutApply = (LinearLayout) rootView.findViewById(R.id.linearLayoutApply);
        imageViewTime = (ImageView) rootView.findViewById(R.id.imageViewTime);
        imageViewDate = (ImageView) rootView.findViewById(R.id.imageViewDate);

        simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleDateFormatDisplay = new SimpleDateFormat("dd-MM-yyyy");
    }


    /**
     * Shows a progress dialog, sends numSocio and idHistoricoPlanoAlimentar, and on every outcome
     * (success, error flag, parse error, HTTP failure) hides that progress dialog.
     */
    private void getFoodPlanHistoryResume() {
        //Show progress dialog
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        //RequestParams
        RequestParams rp = new RequestParams();
        //Get SharedPreferences Values
        rp.put("numSocio", prefs.getString("numSocio", ""));
        // A missing numSocio preference is sent as an empty string.
        rp.put("idHistoricoPlanoAlimentar", idHistoricoPlanoAlimentar);


        // The token is written to a static field on RestClient before the call, falling back to
        // the literal "accessToken" when none is stored.
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiNutritionMonthlyPlan.php?method=getFoodPlanHistoryResume", rp, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String resultado = "";
                try {
                    // On an encoding exception resultado stays empty, the JSONObject constructor
                    // then throws, and the generic no-communication dialog is shown.
                    resultado = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsnobject = new JSONObject(resultado);
                    // Only a flag of exactly 1 counts as success; a missing flag throws
                    // JSONException and takes the generic error path.
                    if (Integer.valueOf(jsnobject.getInt("successGetFoodPlanHistoryResume")) == 1) {

                        // planInfo is read before the emptiness check, so a response lacking it
                        // fails with a JSONException even when allRegs is empty.
                        JSONObject arquivo = jsnobject.getJSONObject("planInfo");


                        // Kept in a field because setLayout iterates it after this handler has
                        // stored it.
                        allRegs = jsnobject.getJSONArray("allRegs");
                        // The plan fields are only overwritten when rows exist; otherwise the
                        // fragment stack is reloaded on the food plan menu.
                        if (allRegs.length() > 0) {

                            descricaoPlano = arquivo.getString("descricaoPlano");
                            descricaoTipoPlano = arquivo.getString("descricaoTipoPlano");
                            dateRegisto = arquivo.getString("dateRegisto");
                            dataRegisto = arquivo.getString("dataRegisto");
                            dataFinalizacao = arquivo.getString("dataFinalizacao");


                            //Set layout components
                            setLayout();
                        } else {
                            mainActivity.closeAllFragmentsAndReload(MenuTitles.title_Plano_Alimentar, MenuTitles.title_Plano_Alimentar);
                        }

                        //Dismiss progress
                        customProgres.hideProgress();

                    } else {

                        // A server-supplied title and message are shown only when both keys are
                        // present; otherwise the fixed no-communication texts are used.
                        if (jsnobject.has("title") && jsnobject.has("message")) {
                            new LayoutUtilities.CustomDialog(mainActivity, jsnobject.getString("title"), jsnobject.getString("message"))
                                    .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                        } else {
                            new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message))
                                    .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                        }


                        //Dismiss progress
                        customProgres.hideProgress();

                    }


                } catch (JSONException je) {
                    je.printStackTrace();

                    new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message))
                            .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();


                    //Dismiss progress
                    customProgres.hideProgress();

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Network or HTTP errors show the same generic dialog as a malformed response.
                new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message))
                        .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();

                //Dismiss progress
                customProgres.hideProgress();
            }

        });

    }

    /**
     * Builds the screen from descricaoPlano, descricaoTipoPlano, dateRegisto and allRegs, so it
     * must only be called after the success handler has set them.
     */
    private void setLayout() {


        buttonApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Applying simply reloads the food plan menu, closing this summary.
                mainActivity.closeAllFragmentsAndReload(MenuTitles.title_Plano_Alimentar, MenuTitles.title_Plano_Alimentar);
            }
        });

        LayoutInflater inflater = LayoutInflater.from(mainActivity);
        textViewScheme.setText(descricaoPlano);
        textViewPlan.setText(descricaoTipoPlano);
        // The plan type is kept out of view here but still shown as the activity title below.
        textViewPlan.setVisibility(View.INVISIBLE);

        mainActivity.changeTitle(descricaoTipoPlano);

        // Set time and date
        imageViewTime.setImageResource(R.drawable.calendar_menu);
        // The time row shows the registration date with a calendar icon, while the separate date
        // row is hidden.
        textViewTime.setText(dateRegisto);

        imageViewDate.setVisibility(View.INVISIBLE);
        textViewDate.setVisibility(View.INVISIBLE);


        imageViewLegend.setVisibility(View.VISIBLE);
        // abvListed holds each original unit text already added to the legend, so unidadesAux gets
        // at most one entry per distinct abvRegisto.
        final ArrayList<String> abvListed = new ArrayList<>();
        final ArrayList<VirtualGymInitFoodPlanStep2.Unidade> unidadesAux = new ArrayList<>();

        linearLayoutNotFinishExercises.removeAllViews();
        View viewNonFinishExercise = null;
        LinearLayout linearLayout = null;
        ArrayList<String> arrayComparation = new ArrayList<>();
        for (int i = 0; i < allRegs.length(); i++) {

            try {
                JSONObject js = allRegs.getJSONObject(i);

                // Start a new meal/option group when this combination has not been shown yet
                if (!arrayComparation.contains(js.getString("descricaoRefeicao") + "##" + js.getString("descricaoOpcao")) || viewNonFinishExercise == null) {


                    // Before opening a new card the previous one is attached; the first iteration
                    // has none yet, since viewNonFinishExercise starts null.
                    if (viewNonFinishExercise != null) {
                        linearLayoutNotFinishExercises.addView(viewNonFinishExercise);
                    }

                    // A new key is only checked against all earlier keys, so rows must arrive with
                    // each meal/option pair contiguous; a pair reappearing later is appended to
                    // whichever card is currently open.
                    viewNonFinishExercise = inflater.inflate(R.layout.non_finish_exercise_resume, null);
                    TextView textViewTitle = (TextView) viewNonFinishExercise.findViewById(R.id.textViewTitle);
                    TextView textViewSubTitle = (TextView) viewNonFinishExercise.findViewById(R.id.textViewSubTitle);
                    linearLayout = (LinearLayout) viewNonFinishExercise.findViewById(R.id.linearLayout);
                    CheckBox checkBox = (CheckBox) viewNonFinishExercise.findViewById(R.id.checkBox);
                    // The checkbox from the shared card layout is not used on this summary.
                    checkBox.setVisibility(View.GONE);

                    textViewTitle.setText(js.getString("descricaoRefeicao"));

                    textViewSubTitle.setVisibility(View.VISIBLE);
                    textViewSubTitle.setText(js.getString("descricaoOpcao"));

                    linearLayout.removeAllViews();
                    // The "##" separator keeps meal and option distinct in the key, e.g.
                    // "Lunch##Option 1".
                    arrayComparation.add(js.getString("descricaoRefeicao") + "##" + js.getString("descricaoOpcao"));

                }


                View viewNonFinishItemExercise = inflater.inflate(R.layout.non_finish_exercise_resume_item_food_plan, null);
                TextView textViewExercise = (TextView) viewNonFinishItemExercise.findViewById(R.id.textView);
                textViewExercise.setText(js.getString("descricao"));

                TextView textViewQuantity = (TextView) viewNonFinishItemExercise.findViewById(R.id.textView2);
                textViewQuantity.setVisibility(View.VISIBLE);
                String text2 = js.getString("abvRegisto");

                // Shorten long unit names and collect them for the legend dialog
                String[] words = text2.split(" ");
                // Units of six characters or fewer are shown unchanged and never reach the legend.
                if (text2.length() > 6) {
                    if (words.length >= 2) {
                        // Takes up to three letters of the first word and fills the remaining
                        // six-letter budget from the last word; for "large cup" this gives "lar" +
                        // ". " + "cup" + ".", i.e. "lar. cup.".
                        text2 = words[0].substring(0, Math.min(words[0].length(), 3)) + ". " + words[words.length - 1].substring(0, Math.min(words[words.length - 1].length(), 6 - Math.min(words[0].length(), 3))) + ".";
                        if (!abvListed.contains(js.getString("abvRegisto"))) {
                            // Records the shortened text together with the original abvRegisto so
                            // the legend can explain the abbreviation.
                            unidadesAux.add(new VirtualGymInitFoodPlanStep2.Unidade(0, 1, 0, js.getString("abvRegisto"), text2, ""));
                            abvListed.add(js.getString("abvRegisto"));
                        }


                    } else {
                        // A single long word is cut to six letters, e.g. "unidades" becomes
                        // "unidad.".
                        text2 = text2.substring(0, Math.min(text2.length(), 6)) + ".";
                        if (!abvListed.contains(js.getString("abvRegisto"))) {
                            unidadesAux.add(new VirtualGymInitFoodPlanStep2.Unidade(0, 1, 0, js.getString("abvRegisto"), text2, ""));
                            abvListed.add(js.getString("abvRegisto"));
                        }
                    }
                }


                // Quantity and unit are joined with a space, e.g. "2 lar. cup.".
                textViewQuantity.setText(String.format("%s %s", js.getString("registo"), text2));

                linearLayout.addView(viewNonFinishItemExercise);

                // The loop only attaches a card when a new one starts, so the last open card is
                // attached here on the final row.
                if (i == allRegs.length() - 1) {

                    linearLayoutNotFinishExercises.addView(viewNonFinishExercise);
                }

            } catch (JSONException e) {
                // A malformed row is skipped; if it is the last row, the final card is never
                // attached.
                e.printStackTrace();
            }

        }

        // The legend lists only units that were shortened, and is empty when no unit exceeded six
        // characters.
        imageViewLegend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new LayoutUtilities.CustomDialogToListStringItems(mainActivity,
                        mainActivity.getSafeString(R.string.unidades_medida), unidadesAux, null, null).showDialog();
            }
        });


    }


}
