package com.belvidex.village.trainningplan;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.village.R;
import com.belvidex.village.library.Constants;
import com.belvidex.village.library.CountdownTimerService;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.ListaPlanoTreino;
import com.belvidex.village.library.MenuTitles;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.library.SubPlanoTreino;
import com.belvidex.village.library.TrainingPlanInfo;
import com.belvidex.village.library.ovgSurveysUtilities.OVGSurveyDialog;
import com.belvidex.village.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.village.library.tokenObserver.Subject;
import com.belvidex.village.library.tokenObserver.TokenObserver;
import com.belvidex.village.login.LoginUtilities;
import com.belvidex.village.navigationdrawer.CustomGoBackClass;
import com.belvidex.village.navigationdrawer.MainActivity;
import com.belvidex.village.navigationdrawer.TitleAction;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymInitTrainningPlanFragment extends Fragment implements TokenObserver,TitleAction,CustomGoBackClass {

    MainActivity mainActivity;
    private LayoutUtilities.CustomProgressDialog customProgres;
    SharedPreferences prefs;
    private Subject mAccessTokenUtilities;
    private Character plano;
    private Integer requestToReload = null;
    ListaPlanoTreino planoTreino;
    Date currDateTime;
    int id_planoTreino;
    int fk_idClientesHistoricoTreinosAtividadesGrupo;


    Boolean finishTimer;
    public HashMap<Character, Date> relOpenPlanDate;
    Date data_registo;
    TextView textViewDuration;
    Timer timer;
    Long diffOriginal;
    Boolean insertUnFinishedExercisesToReload;
    LayoutUtilities.CustomFinishExerciseDialog dialogToReload;
    Boolean startCurrentPlanToReload;
    TrainingPlanInfo infoToReload;

    LayoutUtilities.CustomDialog dialog;

    private void setDuration(Boolean clear){
        // The start date comes from the per-plan map when present; otherwise the last data_registo
        // is kept. With no date at all nothing is shown and no timer starts.
        if(relOpenPlanDate.containsKey(plano)){
            data_registo = relOpenPlanDate.get(plano);
        }
        if(data_registo==null){
            return;
        }
        // Clearing cancels the previous Timer so two self-rescheduling chains never run at once
        // and double the tick rate.
        if(clear){
            if (timer != null){
                timer.cancel();
            }
            timer = null;
        }
        if(timer==null){
            timer = new Timer();
        }
        // diffOriginal is recomputed from currDateTime only on the first call or on clear; later
        // ticks reuse the running value so the display keeps counting from where it was.
        if(diffOriginal==null || clear) {
            diffOriginal = (currDateTime.getTime() - data_registo.getTime());
        }
        long diff = diffOriginal;

        // Splits milliseconds into h:m:s, e.g. 3,725,000 ms gives 1 h, 2 min, 5 s, shown as
        // "01:02:05". Hours are not wrapped, so 100 h or more shows three digits.
        int hours = (int) (diff / (60 * 60 * 1000));
        diff -= hours * 60 * 60 * 1000;
        int minutes = (int) (diff / (60 * 1000));
        diff -= minutes * 60 * 1000;
        int seconds = (int) (diff / (1000));
        final StringBuilder duration = new StringBuilder();
        if(hours<10){
            duration.append("0");
            duration.append(hours);
        }else{
            duration.append(hours);
        }
        duration.append(":");
        if(minutes<10){
            duration.append("0");
            duration.append(minutes);
        }else{
            duration.append(minutes);
        }
        duration.append(":");
        if(seconds<10){
            duration.append("0");
            duration.append(seconds);
        }else{
            duration.append(seconds);
        }
        try {
            // The TimerTask runs on a background thread, so the text must be posted to the UI
            // thread.
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textViewDuration.setText(duration.toString());
                }
            });
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The elapsed time is advanced by one second per tick instead of being re-read
                    // from the clock, so drift from late timer runs accumulates in the shown
                    // value.
                    diffOriginal+=1000;
                    // The tick reschedules itself through setDuration(false) only while
                    // finishTimer is false and the fragment is still attached; clearing either
                    // stops the chain after the current tick.
                    if(!finishTimer) {
                        if (getActivity() != null) {
                            setDuration(false);
                        }
                    }
                }
            }, 1000);

        }catch (Exception e){
        }
    }


    /**
     * Finishing with every exercise already done skips the dialog and sends the request without
     * inserting any records.
     */
    public void finalizeTrainingPlanRequest(final Boolean startCurrentPlan, String corMensagem, final TrainingPlanInfo info){
        Boolean unFinishedExercsies = false;
        // The loop stops at the first unfinished exercise; one is enough to ask the user.
        for(SubPlanoTreino subPlanoTreino : planoTreino.receberListaExercicios(plano)){
            if(!subPlanoTreino.getFinalizado()){
                unFinishedExercsies=true;
                break;
            }
        }
        if(unFinishedExercsies){
            String message =  mainActivity.getSafeString(R.string.finish_train_message);
            // A non-null corMensagem is put before the standard finish message, separated by a
            // blank line.
            if(corMensagem!=null){
                message = corMensagem+"\n\n"+ mainActivity.getSafeString(R.string.finish_train_message);
            }

            LayoutInflater inflaterDialog = LayoutInflater.from(mainActivity);
            final LayoutUtilities.CustomFinishExerciseDialog dialog = new LayoutUtilities.CustomFinishExerciseDialog(mainActivity, inflaterDialog, planoTreino.receberListaExercicios(plano),planoTreino.getEvolucoesPlanoTreino(), mainActivity.getSafeString(R.string.finish_train_title), message);
            dialog.setButtonNegative(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Negative finishes the plan without inserting records for unfinished
                    // exercises; positive inserts them.
                    finishTrainingPlan(false, dialog, startCurrentPlan,null);
                }
            });
            dialog.setButtonPositive(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishTrainingPlan(true, dialog, startCurrentPlan,null);
                }
            });
            dialog.showDialog();
        }else{
            finishTrainingPlan(false, null, startCurrentPlan,null);
        }
    }


    private void finishTrainingPlan(final Boolean insertUnfinishedExercises, final LayoutUtilities.CustomFinishExerciseDialog dialog, final Boolean startCurrentPlan, final TrainingPlanInfo info) {
        /* ---------- Prepare Request ----------  */
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("fk_idClientesHistoricoTreinosAtividadesGrupo",fk_idClientesHistoricoTreinosAtividadesGrupo);
            jsonParams.put("fk_numSocio",prefs.getString("numSocio", "0"));
            jsonParams.put("id_planoTreino",id_planoTreino);
            jsonParams.put("plano",String.valueOf(plano));

            if(insertUnfinishedExercises) {
                JSONArray listOfEvolutionJSON = new JSONArray();
                JSONArray listOfExercisesJSON = new JSONArray();
                for (SubPlanoTreino subPlanoTreinoAux : planoTreino.receberListaExercicios(plano)) {
                    if (subPlanoTreinoAux.finishExerciseAutomatic) {
                        // Type stays 0 for any class name not listed; such exercises are still
                        // sent in listOfExercises but none of their records go into
                        // listOfEvolution.
                        int type = 0; //1- Funcional, 2 - Cardio Fitness, 3 - Musculação, 4 - Alongamentos
                        if (subPlanoTreinoAux.getClass().getSimpleName().equalsIgnoreCase("TreinoFuncional")) {
                            type = 1;
                        } else if (subPlanoTreinoAux.getClass().getSimpleName().equalsIgnoreCase("CardioFitness")) {
                            type = 2;
                        } else if (subPlanoTreinoAux.getClass().getSimpleName().equalsIgnoreCase("Musculacao")) {
                            type = 3;
                        } else if (subPlanoTreinoAux.getClass().getSimpleName().equalsIgnoreCase("Alongamentos")) {
                            type = 4;
                        }

                        // add exercise
                        JSONObject tempJSON = new JSONObject();
                        tempJSON.put("type",type);
                        tempJSON.put("sequencia",subPlanoTreinoAux.getSequencia());
                        tempJSON.put("id_maqExercicio",subPlanoTreinoAux.getIdExercicio());
                        tempJSON.put("fk_idClientesHistoricoTreinosAtividadesGrupo",fk_idClientesHistoricoTreinosAtividadesGrupo);
                        listOfExercisesJSON.put(tempJSON);

                        for (SubPlanoTreino.Record recordAux : subPlanoTreinoAux.getLastRecord()) {
                            // Empty and "-" registos are skipped, so only records with an entered
                            // value are sent as evolution.
                            if(!recordAux.registo.equals("") && !recordAux.registo.equals("-") && type!=0){
                                JSONObject tempJSON2 = new JSONObject();
                                tempJSON2.put("registo", recordAux.registo);
                                tempJSON2.put("idExercicio", subPlanoTreinoAux.getIdExercicio());
                                tempJSON2.put("fk_idRelacaoEvolucaoGruposTreino", recordAux.idRelacaoEvolucaoGruposTreino);
                                tempJSON2.put("fk_numSocio", prefs.getString("numSocio", "0"));
                                tempJSON2.put("serie", recordAux.serie);
                                tempJSON2.put("type", type);
                                listOfEvolutionJSON.put(tempJSON2);
                            }
                        }
                    }
                }
                jsonParams.put("listOfEvolution",listOfEvolutionJSON);
                // Both arrays are sent only when the user chose to insert unfinished exercises;
                // otherwise the request carries just the four identifying fields.
                jsonParams.put("listOfExercises",listOfExercisesJSON);
            }

            StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");


            // This local prefs hides the field used above for numSocio; the token is read from the
            // "com.virtualgym" preferences just before each call.
            SharedPreferences prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
            RestClient.currentToken = prefs.getString("accessToken", "accessToken");
            RestClient.postJson(mainActivity, Constants.BASE_URL, "api.php?method=finishTrainingPlanOfClientNew", entity, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String stringResponse = "";
                    try {
                        stringResponse = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    try {
                            JSONObject responseObject = new JSONObject(stringResponse);
                            if(responseObject.has("status")){
                                // A status field outside 200–299 is treated as an expired token:
                                // the arguments are stored in the *ToReload fields, this fragment
                                // registers as a token observer, and a new token is requested with
                                // requestToReload = 3 so the finish call can be repeated
                                // afterwards.
                                if(responseObject.getInt("status")<200 || responseObject.getInt("status")>299){
                                    mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                    mAccessTokenUtilities.registerObserver(VirtualGymInitTrainningPlanFragment.this);
                                    requestToReload = 3;
                                    insertUnFinishedExercisesToReload = insertUnfinishedExercises;
                                    dialogToReload = dialog;
                                    startCurrentPlanToReload = startCurrentPlan;
                                    infoToReload = info;
                                    ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity,mainActivity,customProgres);
                                    return;
                                }
                            }
                        }catch (JSONException e) {
                            e.printStackTrace();
                        }
                    try {
                        JSONObject jsonObject = new JSONObject(stringResponse);
                        // Only the value 1 counts as success; a missing key or a non-numeric value
                        // is caught below and shows the generic communication error.
                        int success = Integer.parseInt(jsonObject.getString("successFinishTrainingPlanOfClient"));
                        if (success==1) {

                            // Survey check runs only after a successful finish.
                            OVGSurveyDialog.getSingletonInstance(mainActivity).checkForSurveys(2);


                            customProgres.hideProgress();
                            // A non-null info means another plan is to be opened: it is stored as
                            // the last open plan and the plan screen reloads, so startCurrentPlan
                            // is ignored.
                            if(info!=null){
                                LoginUtilities.lastOpenPlan = info;
                                mainActivity.closeAllFragmentsAndReload(MenuTitles.title_Plano_Treino,MenuTitles.title_Plano_Treino);
                            }else{
                                if (startCurrentPlan) {
                                    startTrainingPlanRequest();
                                } else {
                                    // The resume screen is told it was opened from finishing, and
                                    // the auto-open fields are cleared so the finished plan is not
                                    // reopened on its own.
                                    VirtualGymTrainningPlanResumeFragment.fromFinalize=true;
                                    Fragment resumeFragment = new VirtualGymTrainningPlanResumeFragment();
                                    Bundle args = new Bundle();
                                    args.putInt("idClientesHistoricoTreinosAtividadesGrupo", fk_idClientesHistoricoTreinosAtividadesGrupo);
                                    args.putChar("plano",plano);
                                    resumeFragment.setArguments(args);

                                    mainActivity.changeFragment(String.format(mainActivity.getSafeString(R.string.plano_format_resume_2), String.valueOf(plano)), false, resumeFragment);
                                    /**
                                     * Reset if need to auto open plan!
                                     */
                                    LoginUtilities.fk_idTipoPlanoTreinoToOpen = null;
                                    LoginUtilities.fk_idPlanoTreinoToOpen = null;
                                    LoginUtilities.planoOpen = null;
                                    LoginUtilities.observacoesToOpen = null;
                                    LoginUtilities.planoTreinodata_registoToOpen = null;
                                }

                            }
                        } else {
                            customProgres.hideProgress();
                            LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(mainActivity,mainActivity.getSafeString(R.string.no_comunication), jsonObject.has("message")?jsonObject.getString("message"):mainActivity.getSafeString(R.string.no_comunication_message));
                            dialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4),null);
                            dialog.showDialog();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        customProgres.hideProgress();
                        LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(mainActivity,mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                        dialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4),null);
                        dialog.showDialog();
                    }
                    // The finish dialog is closed after every response, including errors; the
                    // token-retry path returns earlier and leaves it open for the repeated call.
                    if(dialog!=null){
                        dialog.hideDialog();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    customProgres.hideProgress();
                    LayoutUtilities.CustomDialog errorDialog = new LayoutUtilities.CustomDialog(mainActivity,mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                    errorDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4),null);
                    errorDialog.showDialog();
                    if(dialog!=null){
                        dialog.hideDialog();
                    }
                }
            });
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void startService(final SubPlanoTreino subPlanoTreinoAux, ViewHolder holder, final Integer intervals, final Integer timeDuration, final int idGrupoTreino){
        // The running countdown is stopped before new values are set, so the service restarts with
        // the new exercise's label and seconds.
        CountdownTimerService.canceledOnStart = true;

        final Intent i = new Intent(mainActivity, CountdownTimerService.class);
        mainActivity.stopService(i);
        // Rest interval takes priority: when intervals is non-zero the duration branch is not
        // used. When both are 0 the service still restarts with the previous label and seconds.
        if(intervals!=0){
            final ViewHolder holderFinal = holder;
            holderFinal.imageViewPlay.setImageResource(R.drawable.pause);
            // Seconds are reset only when the timer was stopped or a different exercise is picked;
            // resuming the same exercise after a pause keeps the remaining seconds.
            if(isStopped || currentTimerItem!=subPlanoTreinoAux) {
                 CountdownTimerService.seconds = intervals;
            }
            CountdownTimerService.label =mainActivity.getSafeString(R.string.descanso);
        }else if(timeDuration!=0){
            holder.imageViewPlayDuration.setImageResource(R.drawable.pause);
            if(isStopped || currentTimerItem!=subPlanoTreinoAux) {
                CountdownTimerService.seconds = timeDuration;
            }
            CountdownTimerService.label = mainActivity.getSafeString(R.string.dura_o);
        }


        CountdownTimerService.nomeExercicio = subPlanoTreinoAux.getNome();
        CountdownTimerService.idExercicio = subPlanoTreinoAux.getIdExercicio();
        CountdownTimerService.idGrupo = String.valueOf(idGrupoTreino);


        // Recorded as the current item so the next call can tell a resume from a switch.
        currentTimerItem = subPlanoTreinoAux;




        isStopped = false;
        isPaused = false;
        currentTimerHolder = holder;
        // Only non-zero values overwrite the stored interval and duration, so stopService can
        // restore the last real values.
        if(intervals!=0){
            currentTimerIntervalo = intervals;
        }
        if(timeDuration!=0) {
            currentTimerDuracao = timeDuration;
        }
        final Intent iStart = new Intent(mainActivity, CountdownTimerService.class);
        mainActivity.startService(iStart);
    }

    ViewHolder currentTimerHolder;
    SubPlanoTreino currentTimerItem;
    Integer currentTimerIntervalo;
    Integer currentTimerDuracao;
    Boolean isPaused, isStopped;

    public void stopService(){
        if(currentTimerHolder!=null) {
            currentTimerHolder.imageViewPlay.setImageResource(R.drawable.play_210);
            currentTimerHolder.imageViewPlayDuration.setImageResource(R.drawable.play_210);
            // Any stop marks the timer paused; the full interval and duration labels are restored
            // only when isStopped is already set.
            isPaused = true;
            if(isStopped){
                if(currentTimerIntervalo!=null) {
                    currentTimerHolder.textViewTime.setText(LayoutUtilities.convertSecondsToMinSecLabel(currentTimerIntervalo));
                }
                if(currentTimerDuracao!=null) {
                    currentTimerHolder.textViewDuration.setText(LayoutUtilities.convertSecondsToMinSecLabel(currentTimerDuracao));
                }
            }
        }

        // stopService is called even with no active holder so the countdown service ends in all
        // cases.
        try {
            final Intent i = new Intent(mainActivity, CountdownTimerService.class);
            mainActivity.stopService(i);
        }catch (Exception e){
        }
    }
}
