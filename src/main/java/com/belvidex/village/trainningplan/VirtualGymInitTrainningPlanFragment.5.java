package com.belvidex.village.trainningplan;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.village.R;
import com.belvidex.village.library.Constants;
import com.belvidex.village.library.EvolucaosPlanoTreino;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.library.SubPlanoTreino;
import com.belvidex.village.library.TrainingPlanInfo;
import com.belvidex.village.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.village.library.tokenObserver.Subject;
import com.belvidex.village.library.tokenObserver.TokenObserver;
import com.belvidex.village.navigationdrawer.CustomGoBackClass;
import com.belvidex.village.navigationdrawer.MainActivity;
import com.belvidex.village.navigationdrawer.TitleAction;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymInitTrainningPlanFragment extends Fragment implements TokenObserver, TitleAction, CustomGoBackClass {

    TrainingPlanInfo info;
    RecyclerView listViewExercises;
    MainActivity mainActivity;
    CustomAdapter adapter;

    SharedPreferences prefs;
    int fk_idClientesHistoricoTreinosAtividadesGrupo;

    private LayoutUtilities.CustomProgressDialog customProgres;
    private Subject mAccessTokenUtilities;
    private Integer requestToReload = null;

    JSONObject jsonInputToReload;
    ArrayList<SubPlanoTreino.Record> arrayListToReload;
    Integer serieToReload;
    Boolean onlyEditedToReload;
    LayoutUtilities.CustomDialog dialog;

    @Override
    public void performTitleAction() {

        // When leaving, any unsaved records are first offered for saving. With none, the screen
        // goes straight to the history list.
        final ArrayList<SubPlanoTreino> unSavedRegs = getUnsavedRegs();

        if(unSavedRegs.size() == 0) {
            VirtualGymChooseTrainnigPlanFragment fragment = new VirtualGymChooseTrainnigPlanFragment();
            mainActivity.changeFragment(mainActivity.getSafeString(R.string.title_Historico), false, fragment);
        } else {

            final ArrayList<String> buttonsTextsLocal = new ArrayList<String>();
            final ArrayList<Integer> buttonBackgroundsLocal = new ArrayList<Integer>();
            final ArrayList<View.OnClickListener> onClickListenersLocal = new ArrayList<View.OnClickListener>();



            final LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(mainActivity, "", mainActivity.getSafeString(R.string.leave_train_plan));
            buttonsTextsLocal.add(mainActivity.getSafeString(R.string.yes));
            buttonBackgroundsLocal.add(R.drawable.solid_button_background_black);
            onClickListenersLocal.add(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (SubPlanoTreino subPlanoTreino : unSavedRegs) {
                        // The series type code comes from the runtime class name: TreinoFuncional
                        // is 1, CardioFitness is 2, Musculacao is 3 and Alongamentos is 4. Any
                        // other class sends 0.
                        int type = 0;

                        if(subPlanoTreino.getClass().getSimpleName().equalsIgnoreCase("TreinoFuncional")) {
                            type = 1;
                        } else if(subPlanoTreino.getClass().getSimpleName().equalsIgnoreCase("CardioFitness")) {
                            type = 2;
                        } else if(subPlanoTreino.getClass().getSimpleName().equalsIgnoreCase("Musculacao")) {
                            type = 3;
                        } else if(subPlanoTreino.getClass().getSimpleName().equalsIgnoreCase("Alongamentos")) {
                            type = 4;
                        }

                        // Saves only the edited-and-unsaved records. Navigation happens right
                        // after, without waiting for the replies.
                        finishCurrentSerie(null, subPlanoTreino, type, null, true, null);
                    }

                    VirtualGymChooseTrainnigPlanFragment fragment = new VirtualGymChooseTrainnigPlanFragment();
                    mainActivity.changeFragment(mainActivity.getSafeString(R.string.title_Historico), false, fragment);

                    dialog.hideDialog();
                }
            });
            buttonsTextsLocal.add(mainActivity.getSafeString(R.string.no));
            buttonBackgroundsLocal.add(R.drawable.solid_button_background_red);
            onClickListenersLocal.add(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VirtualGymChooseTrainnigPlanFragment fragment = new VirtualGymChooseTrainnigPlanFragment();
                    mainActivity.changeFragment(mainActivity.getSafeString(R.string.title_Historico), false, fragment);

                    dialog.hideDialog();
                }
            });
            dialog._construct(mainActivity, "", mainActivity.getSafeString(R.string.leave_train_plan), null, null, mainActivity.getSafeString(R.string.settings_fragment_4), null, 0, buttonsTextsLocal, buttonBackgroundsLocal, onClickListenersLocal);
            dialog.showDialog();
        }

    }

    @Override
    public void performTitleUpdate(TextView titleView, View viewMsgCount) {
        if (info!=null){
            if(info.descricaoTipoPlano!=null)
                titleView.setText(Html.fromHtml("<u>"+info.descricaoTipoPlano+"</u>"));
            else
                titleView.setText(Html.fromHtml("<u>"+titleView.getText().toString()+"</u>"));

            LayoutUtilities.setLeftDrawable(mainActivity, titleView, R.drawable.historico_110, LayoutUtilities.dp2px(mainActivity, 15));
            // The unread badge is hidden when the stored count is "0", and also when it is
            // missing, since the default is "0".
            viewMsgCount.setVisibility(prefs.getString("numUnreadedPlans", "0").equals("0") ? View.GONE : View.VISIBLE);

        }
    }

    private String removeLeadingZeros(String input) {
        // Strips leading zeros but keeps a lone zero: "007" becomes "7", "000" becomes "0", and
        // "0" stays "0" because the lookahead refuses to consume the whole string.
        return input.replaceFirst("^0+(?!$)", "");
    }

    /**
     * Sends the built payload to addEvolutionBySeries. The UI has already been updated as if the
     * call succeeded, so every failure path must undo it through
     * finishCurrentSerieNotSucessProcess.
     */
    private void finishCurrentSerie(final JSONObject jsonInput, final Integer serie, final ArrayList<SubPlanoTreino.Record> arrayListToReset, final SubPlanoTreino item, final Boolean onlyEdited) {

        StringEntity entity = new StringEntity(jsonInput.toString(),"UTF-8");

        SharedPreferences prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        // The stored access token is read fresh on every call so that a token renewed after a
        // retry is the one sent.
        RestClient.currentToken = prefs.getString("accessToken","accessToken");
        RestClient.postJson(this.mainActivity,Constants.BASE_URL,"api.php?method=addEvolutionBySeries", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String responseString = null;
                try {
                    responseString = new String(bytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    responseString = "";
                }
                // a status outside 2xx means the access token has to be renewed and the request repeated
                boolean reloadRequest = false;
                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    // A missing "status" key counts as a normal reply. Any status below 200 or
                    // above 299 triggers token renewal instead of parsing the result.
                    if (jsonObject.has("status") && (jsonObject.getInt("status")<200 || jsonObject.getInt("status")>299))
                    {
                        reloadRequest = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if(reloadRequest)
                {
                    mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                    mAccessTokenUtilities.registerObserver(VirtualGymInitTrainningPlanFragment.this);
                    // Stores the whole request so it can be sent again once the token observer is
                    // notified. The value 4 marks which pending request is to be repeated.
                    requestToReload = 4;
                    jsonInputToReload = jsonInput;
                    arrayListToReload = arrayListToReset;
                    serieToReload = serie;
                    onlyEditedToReload = onlyEdited;
                    ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                }
                else
                {
                    try {
                        JSONObject response = new JSONObject(responseString);
                        // Any value other than 1 is a failure. A missing key or a non-numeric
                        // value throws and is treated the same way by the catch below.
                        Integer result = Integer.parseInt(response.getString("successAddEvolutionBySeries"));
                        if (result != 1)
                        {
                            finishCurrentSerieNotSucessProcess(serie, arrayListToReset, item, onlyEdited);
                        }
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                        finishCurrentSerieNotSucessProcess(serie, arrayListToReset, item, onlyEdited);
                    }
                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                finishCurrentSerieNotSucessProcess(serie, arrayListToReset, item, onlyEdited);
            }
        });

    }

    /**
     * Builds and sends one save or reset request for an exercise. When arrayListToReset is null,
     * the records of the current series (or only the edited ones when onlyEdited is set) are
     * saved. Otherwise every listed record is sent with an empty registo, which clears it.
     */
    private void finishCurrentSerie(ViewHolder holder, final SubPlanoTreino item, int type, final ArrayList<SubPlanoTreino.Record> arrayListToReset, final Boolean onlyEdited, final ArrayList<EvolucaosPlanoTreino> evolutions) {
        JSONObject jsonObject = new JSONObject();
        int serieFinished = 0;
        // Stays true only when none of the sent records already belonged to this session's group
        // id. Its value decides below whether the current series advances.
        boolean haveAtLeastOnloadedRegsBeforeChange = true;
        try {
            jsonObject.put("fk_idClientesHistoricoTreinosAtividadesGrupo", fk_idClientesHistoricoTreinosAtividadesGrupo);
            JSONArray listOfEvolutionBySeries = new JSONArray();
            if(arrayListToReset == null) {
                for (SubPlanoTreino.Record record : item.getLastRecord()) {
                    // A record qualifies when it has a value other than "" or "-" and is selected.
                    // It must also either be in the current series without onlyEdited, or be
                    // edited-and-unsaved with onlyEdited. The same condition is repeated in the
                    // success and failure handlers and must stay identical there.
                    if((record.serie.equals(item.currentSerie) && !record.registo.equals("") && !record.registo.equals("-") && record.selectedToRegist && !onlyEdited) || (!record.registo.equals("") && !record.registo.equals("-") && record.selectedToRegist && onlyEdited && record.editedAndNotSaved)) {
                        JSONObject jsonObjectAux = new JSONObject();
                        // The trimmed value is written back to the record, so what is shown
                        // matches what is sent.
                        record.registo = removeLeadingZeros(record.registo);
                        jsonObjectAux.put("registo",   record.registo);
                        jsonObjectAux.put("idExercicio", item.getIdExercicio());
                        jsonObjectAux.put("fk_idRelacaoEvolucaoGruposTreino", record.idRelacaoEvolucaoGruposTreino);
                        jsonObjectAux.put("fk_numSocio", prefs.getString("numSocio", "0"));
                        jsonObjectAux.put("serie", record.serie);
                        jsonObjectAux.put("type", type);


                        // With several records, the last one sent decides which series number is
                        // reported as finished.
                        serieFinished = record.serie;
                        listOfEvolutionBySeries.put(jsonObjectAux);
                        if(record.fk_idClientesHistoricoTreinosAtividadesGrupo.equals(fk_idClientesHistoricoTreinosAtividadesGrupo)) {
                            haveAtLeastOnloadedRegsBeforeChange = false;
                        }
                        // Claims the record for this session before the reply arrives. The failure
                        // handler resets the id to 0 if the save fails.
                        record.fk_idClientesHistoricoTreinosAtividadesGrupo = fk_idClientesHistoricoTreinosAtividadesGrupo;
                        record.editedAndNotSaved = false;
                    }
                }
            } else {
                for(SubPlanoTreino.Record record: arrayListToReset) {
                    JSONObject jsonObjectAux = new JSONObject();
                    jsonObjectAux.put("registo",   "");
                    jsonObjectAux.put("idExercicio", item.getIdExercicio());
                    jsonObjectAux.put("fk_idRelacaoEvolucaoGruposTreino", record.idRelacaoEvolucaoGruposTreino);
                    jsonObjectAux.put("fk_numSocio", prefs.getString("numSocio", "0"));
                    jsonObjectAux.put("serie", record.serie);
                    jsonObjectAux.put("type", type);

                    serieFinished = record.serie;
                    listOfEvolutionBySeries.put(jsonObjectAux);
                    // registoSaved is overwritten with the current value before the reset is sent.
                    // That lets the failure path restore it if the server rejects the delete.
                    record.registoSaved = record.registo;
                    record.fk_idClientesHistoricoTreinosAtividadesGrupo = 0;
                    record.editedAndNotSaved = false;
                }
            }

            ArrayList<String> descricaoEvolutions = new ArrayList<>();

            // If nothing qualified, no request is made. The user instead sees the descriptions of
            // the distinct evolutions, each listed once by idEvolucoesTreino and joined with ";".
            if(listOfEvolutionBySeries.length() != 0) {
                jsonObject.put("listOfEvolution", listOfEvolutionBySeries);
            } else {
                String descricao = "";
                for(SubPlanoTreino.Record record: item.getLastRecord()) {
                    if(!descricaoEvolutions.contains(record.idEvolucoesTreino)) {
                        if(descricao.equals("")) {
                            descricao = record.descricao;
                        } else {
                            descricao += ";" + record.descricao;
                        }
                        descricaoEvolutions.add(record.idEvolucoesTreino);
                    }
                }

                LayoutUtilities.CustomDialog dialog2 = new LayoutUtilities.CustomDialog(mainActivity, "", String.format(mainActivity.getSafeString(R.string.no_regs_added_warning_msg), descricao));
                dialog2.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();

                return;
            }



        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The optimistic UI update runs before the network call. If a JSONException occurs above,
        // a partially built payload is still sent.
        finishCurrentSerieSucessProcess(holder, serieFinished, haveAtLeastOnloadedRegsBeforeChange, arrayListToReset, item, type, onlyEdited, evolutions);

        finishCurrentSerie(jsonObject, serieFinished, arrayListToReset, item, onlyEdited);


    }



    /**
     * Applies the expected outcome locally. After a save, the series is marked finished and, when
     * no record was already saved in this session, currentSerie advances but is capped at
     * item.series. After a reset, the series is unmarked only when none of its records with a
     * value remain tied to this session.
     */
    private void finishCurrentSerieSucessProcess(ViewHolder holder, Integer serie, Boolean reset, final ArrayList<SubPlanoTreino.Record> arrayListToReset, SubPlanoTreino item, Integer type, Boolean onlyEdited, ArrayList<EvolucaosPlanoTreino> evolutions) {
        if(arrayListToReset == null) {

            if(!item.finishSeries.contains(serie))
                item.finishSeries.add(serie);

            for (SubPlanoTreino.Record record : item.getLastRecord()) {
                if ((record.serie.equals(item.currentSerie) && !record.registo.equals("") && !record.registo.equals("-") && record.selectedToRegist && !onlyEdited) || (!record.registo.equals("") && !record.registo.equals("-") && record.selectedToRegist && onlyEdited && record.editedAndNotSaved)) {
                    record.fk_idClientesHistoricoTreinosAtividadesGrupo = fk_idClientesHistoricoTreinosAtividadesGrupo;
                }
            }

            if(reset) {
                item.currentSerie += 1;

                // For example, with series = 3 and currentSerie at 3, the increment gives 4, which
                // is clamped back to 3.
                if(item.currentSerie > item.series) {
                    item.currentSerie = item.series;
                }
            }
        } else {
            Integer regs = 0;
            for(SubPlanoTreino.Record record: item.getLastRecord()) {
                if(record.serie.equals(item.currentSerie) && !record.registo.equals("") && !record.registo.equals("-") && record.fk_idClientesHistoricoTreinosAtividadesGrupo.equals(fk_idClientesHistoricoTreinosAtividadesGrupo))
                    regs ++;
            }
            if(regs == 0) {
                item.finishSeries.remove(serie);
            }
        }

        // Without a holder, an adapter or evolutions, the row is redrawn by position instead of
        // collapsing it in place.
        if(adapter == null || holder == null || evolutions == null) {
            int position = getPositionOfItem(item);
            refreshList(position);
        } else {
            adapter.checkColapse(holder, item, evolutions);
        }
    }

    private void refreshList(int position) {
        if(adapter != null) {
            // An item not found in the adapter, or any error finding it, gives -1, and then the
            // whole list is refreshed.
            if(position == -1) {
                adapter.notifyDataSetChanged();
            } else {
                adapter.notifyItemChanged(position);
            }
        }
    }


    private int getPositionOfItem(SubPlanoTreino item) {
        int position = -1;

        try {
            position = adapter.items.indexOf(item);
        }catch(Exception ignored) {

        }
        return position;
    }

    /**
     * Reverts the optimistic update and tells the user. For a failed save, the series is unmarked
     * and the qualifying records are released by setting their group id back to 0. For a failed
     * reset, the saved values are restored and the series is marked finished again.
     */
    private void finishCurrentSerieNotSucessProcess(Integer serie, final ArrayList<SubPlanoTreino.Record> arrayListToReset, final SubPlanoTreino item, Boolean onlyEdited) {
        if(arrayListToReset == null) {
            final LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(mainActivity, "Falha ao registar", "Não foi possivel efetuar o(s) registo(s) do exercicio:\n" + item.getNome() + ".\n\nPor favor, tente novamente.").setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
            dialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Scrolls to the failed exercise. Lookup or scroll errors are ignored so
                        // the dialog can still close.
                        listViewExercises.scrollToPosition(adapter.items.indexOf(item));
                    } catch (Exception e) {

                    }
                    dialog.hideDialog();
                }
            });
            dialog.showDialog();
            item.finishSeries.remove(serie);

            for(SubPlanoTreino.Record record: item.getLastRecord()) {
                if((record.serie.equals(item.currentSerie) && !record.registo.equals("") && !record.registo.equals("-") && record.selectedToRegist && !onlyEdited) || (!record.registo.equals("") && !record.registo.equals("-") && record.selectedToRegist && onlyEdited && record.editedAndNotSaved)) {
                    record.fk_idClientesHistoricoTreinosAtividadesGrupo = 0;
                }
            }
        } else {
            final LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(mainActivity, "Falha ao registar", "Não foi possivel apagar o(s) registo(s) do exercicio:\n" + item.getNome() + ".\n\nPor favor, tente novamente.").setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
            dialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        listViewExercises.scrollToPosition(adapter.items.indexOf(item));
                    } catch (Exception e) {

                    }
                    dialog.hideDialog();
                }
            });
            dialog.showDialog();
            for(SubPlanoTreino.Record record: arrayListToReset) {
                record.registo = record.registoSaved;
                record.fk_idClientesHistoricoTreinosAtividadesGrupo = fk_idClientesHistoricoTreinosAtividadesGrupo;
            }
            if(!item.finishSeries.contains(serie))
                item.finishSeries.add(serie);
        }
        int position = getPositionOfItem(item);
        refreshList(position);
    }

}
