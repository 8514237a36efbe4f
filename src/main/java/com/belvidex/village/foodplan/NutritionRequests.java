/*
 * Sends a client's meal-plan actions to the nutrition monthly-plan API as JSON POST bodies and
 * turns each reply into dialogs or a callback. Each request method builds a JSONObject of
 * foreign-key fields, shows the shared progress dialog and posts to its own method of
 * apiNutritionMonthlyPlan.php through RestClient.postJson. Replies are decoded as UTF-8 JSON and
 * checked for a per-method success flag equal to 1. On success the caller's successAction runs
 * either at once or when the user closes a server-supplied message dialog. Any other flag shows
 * the server's title and message, while parse errors and HTTP failures show the generic
 * no-communication dialog.
 */
package com.belvidex.village.foodplan;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.village.R;
import com.belvidex.village.library.Constants;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NutritionRequests {
    /**
     * Fetched lazily from CustomProgressDialog.getInstance and then reused by every request
     * method; each method checks for null first, so any of them may be the first call.
     */
    private static LayoutUtilities.CustomProgressDialog customProgres;


    /**
     * Runs only after the server reports a success flag of 1, never on HTTP failure or on another
     * flag value.
     */
    public interface NutritionRequestsActions{
        void successAction();
    }


    /**
     * Starts one meal option for a plan history entry, or finalizes it when fromFinalizeButton is
     * true. The same endpoint serves both cases, and the two bodies differ only by the finalize=1
     * key.
     */
    public static void startMealOptionByClient(Activity activity, int idOpcoesRefeicoes, int idHistoricoPlanoAlimentar, boolean fromFinalizeButton, NutritionRequestsActions actions){

        if(customProgres==null)
            customProgres = LayoutUtilities.CustomProgressDialog.getInstance();

        JSONObject paramsUser = new JSONObject();
        try {
            paramsUser.put("fk_idOpcoesRefeicoes", idOpcoesRefeicoes);
            paramsUser.put("fk_idHistoricoPlanoAlimentar", idHistoricoPlanoAlimentar);
            if(fromFinalizeButton)
                paramsUser.put("finalize", 1);
        } catch (JSONException e) {
            // A failed put leaves the keys added so far in place, and the request is still sent
            // with them.
            e.printStackTrace();
        }

        // The body is serialized here, so later changes to paramsUser would not reach the request.
        StringEntity stringEntity2 = new StringEntity(paramsUser.toString(),"UTF-8");

        // Shown before the post so that it covers the whole round trip; each handler below hides
        // it again.
        customProgres.showProgress(activity, activity.getString(R.string.wait_progress_dialog_message), true);
        RestClient.postJson(activity, Constants.BASE_URL, "apiNutritionMonthlyPlan.php?method=startOrFinishMealOptionByClient", stringEntity2, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // called when response HTTP status is "200 OK"

                Integer resultOfRequest=0;

                String result="";
                try {
                    result = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // The flag is read as a string and then parsed, so a missing key or a
                    // non-numeric value throws and lands in the generic no-communication branch
                    // instead of the server-message branch.
                    resultOfRequest = Integer.parseInt(jsonObject.getString("successStartOrFinishMealOptionByClient"));

                    if(resultOfRequest==1){

                        // A non-empty message must be acknowledged first, so successAction moves
                        // to the dialog button and the caller's follow-up runs only after the user
                        // taps it; with no message or an empty one it runs at once.
                        if(jsonObject.has("message") && !jsonObject.getString("message").equals("")){

                            LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(activity,
                                    jsonObject.getString("title"),
                                    jsonObject.getString("message")).setNegativeLabel(activity.getString(R.string.settings_fragment_4), null);

                            // Binding the same label again, now with a listener, makes the button
                            // run successAction and then hide the dialog; customDialog is never
                            // reassigned, which lets the anonymous listener capture it.
                            customDialog.setNegativeLabel(activity.getString(R.string.settings_fragment_4),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            actions.successAction();
                                            customDialog.hideDialog();

                                        }
                                    });

                            customDialog.showDialog();
                        }
                        else{
                            actions.successAction();
                        }

                    }
                    else{
                        // A flag other than 1 shows the server's own title and message; if either
                        // key is missing, getString throws and the catch shows the generic dialog
                        // instead.
                        LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(activity,
                                jsonObject.getString("title"),
                                jsonObject.getString("message")).setNegativeLabel(activity.getString(R.string.settings_fragment_4), null);
                        customDialog.showDialog();
                    }

                } catch (final Exception e) {

                    // Catches every exception thrown by the parsing above, including a
                    // JSONException or a NumberFormatException, so a malformed reply ends in the
                    // generic dialog.
                    String title=activity.getString(R.string.no_comunication);
                    String message=activity.getString(R.string.no_comunication_message);

                    LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(activity, title, message).setNegativeLabel(activity.getString(R.string.settings_fragment_4), null);
                    customDialog.showDialog();
                }

                // The no-argument Handler binds to the looper of the thread running this callback,
                // and the hide is posted 500 ms later after any branch above, including the catch.
                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        customProgres.hideProgress();
                    }
                },500);

            }

    // Hides the progress at once rather than after a delay, then shows the generic dialog;
    // successAction is not called.
    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
        // called when response HTTP status is "4XX" (eg. 401, 403, 404)

        customProgres.hideProgress();
        String title=activity.getString(R.string.no_comunication);
        String message=activity.getString(R.string.no_comunication_message);

        LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(activity, title, message).setNegativeLabel(activity.getString(R.string.settings_fragment_4), null);
        customDialog.showDialog();

    }

});


}


    /**
     * Sends finalizeFoodPlan for a plan history entry. With finalizePlan false the body holds only
     * idHistoricoPlanoAlimentar; with it true, food records and finalize entries for the
     * auto-finishing options in items are sent in the same request.
     */
    public static void finalizeFoodPlan(Activity activity, int idHistoricoPlanoAlimentar, NutritionRequestsActions actions, boolean finalizePlan, ArrayList<Meal> items){

        if(customProgres==null)
            customProgres = LayoutUtilities.CustomProgressDialog.getInstance();

        JSONObject paramsUser = new JSONObject();
        try {
            paramsUser.put("idHistoricoPlanoAlimentar", idHistoricoPlanoAlimentar);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(finalizePlan) {

            JSONArray arrayItems = new JSONArray();
            JSONArray arrayFinishOptions = new JSONArray();

            //Adiciona as opcoes a finalizar automaticamente
            for (Meal meal : items) {

                // Only the first option per meal with finishExerciseAutomatic set is used, because
                // the break at the end of that branch leaves this loop. Example: options A (flag
                // off), B (flag on, two items) and C (flag on) give two itemsToFinalize entries
                // and one optionToFinalize entry, all for B; C is skipped.
                for (int i = 0; i < meal.mealOptions.size(); i++) {
                    MealOption opcao = meal.mealOptions.get(i);

                    if (opcao.finishExerciseAutomatic) {
                        //Finalizar todos os alimentos na opcao selecionada
                        for (MealOptionItem j : opcao.mealOptionItems) {

                            // One record per item, in the shape addMealRegistByClient sends for a
                            // single item: plan history id, option id and the item's quantidade as
                            // registo.
                            JSONObject jObj = new JSONObject();
                            try {
                                jObj.put("fk_idHistoricoPlanoAlimentar", idHistoricoPlanoAlimentar);
                                jObj.put("fk_idOpcoesRefeicoes", opcao.id);
                                jObj.put("registo", j.quantidade);

                                // Types 1, 3 and 4 carry a food id plus a dosage or unit, and type
                                // 4 adds its own id as the recipe with idExtra as the food. Type 2
                                // carries only a recipe id, and any other type keeps only the
                                // three common keys.
                                if (j.type == 1 || j.type == 4 || j.type == 3) {
                                    if (j.type == 4) {
                                        jObj.put("fk_idReceitasPlanos", j.id);
                                        jObj.put("fk_idAlimentos", j.idExtra);
                                    } else {
                                        // A non-zero idExtraSub is sent as the food and the item's
                                        // own id as fk_idAlimentosSubstituto; zero sends the id
                                        // alone as the food.
                                        if (j.idExtraSub != 0) {
                                            jObj.put("fk_idAlimentos", j.idExtraSub);
                                            jObj.put("fk_idAlimentosSubstituto", j.id);
                                        } else {
                                            jObj.put("fk_idAlimentos", j.id);
                                        }
                                    }

                                    // First match wins: choosenDosage 0 sends idUnidades, any
                                    // other chosen value is the dosage id, then a non-zero
                                    // idDosagemAlimentos, else idUnidades. The null test must come
                                    // first, because comparing a null boxed value with 0 would
                                    // throw. Example: choosenDosage null and idDosagemAlimentos 7
                                    // give fk_idDosagemAlimentos 7.
                                    if (j.choosenDosage != null && j.choosenDosage == 0) {
                                        jObj.put("fk_idUnidades", j.idUnidades);
                                    } else if (j.choosenDosage != null) {
                                        jObj.put("fk_idDosagemAlimentos", j.choosenDosage);
                                    } else if (j.idDosagemAlimentos != 0) {
                                        jObj.put("fk_idDosagemAlimentos", j.idDosagemAlimentos);
                                    } else {
                                        jObj.put("fk_idUnidades", j.idUnidades);
                                    }
                                } else if (j.type == 2) {
                                    jObj.put("fk_idReceitasPlanos", j.id);
                                }

                                // The record is added only if every put succeeded; a JSONException
                                // drops this item, but the loop goes on to the next one.
                                arrayItems.put(jObj);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }




                        // After the option's items, one finalize entry with the same fields
                        // startMealOptionByClient sends with its finalize flag.
                        JSONObject jObj2 = new JSONObject();
                        try {
                            jObj2.put("fk_idOpcoesRefeicoes", opcao.id);
                            jObj2.put("fk_idHistoricoPlanoAlimentar", idHistoricoPlanoAlimentar);
                            jObj2.put("finalize", 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        arrayFinishOptions.put(jObj2);

                        break;
                    }

                }
            }


            // Both arrays are attached even when empty, so the keys are present whenever
            // finalizePlan is true.
            try {
                paramsUser.put("itemsToFinalize", arrayItems);
                paramsUser.put("optionToFinalize", arrayFinishOptions);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        StringEntity stringEntity2 = new StringEntity(paramsUser.toString(),"UTF-8");
        customProgres.showProgress(activity, activity.getString(R.string.wait_progress_dialog_message), true);
        RestClient.postJson(activity, Constants.BASE_URL, "apiNutritionMonthlyPlan.php?method=finalizeFoodPlan", stringEntity2, new AsyncHttpResponseHandler() {

            // Here the progress is hidden at once at the start of the success handler, before any
            // dialog or callback, rather than through a delayed post.
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // called when response HTTP status is "200 OK"

                customProgres.hideProgress();

                Integer resultOfRequest=0;
                String result="";
                try {
                    result = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    resultOfRequest = Integer.parseInt(jsonObject.getString("successFinalizeFoodPlan"));

                    if(resultOfRequest==1){

                        if(jsonObject.has("message") && !jsonObject.getString("message").equals("")){

                            LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(activity,
                                    jsonObject.getString("title"),
                                    jsonObject.getString("message")).setNegativeLabel(activity.getString(R.string.settings_fragment_4), null);

                            customDialog.setNegativeLabel(activity.getString(R.string.settings_fragment_4),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            actions.successAction();
                                            customDialog.hideDialog();

                                        }
                                    });

                            customDialog.showDialog();

                        }
                        else{
                            actions.successAction();
                        }

                    }
                    else{
                        LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(activity,
                                jsonObject.getString("title"),
                                jsonObject.getString("message")).setNegativeLabel(activity.getString(R.string.settings_fragment_4), null);
                        customDialog.showDialog();
                    }

                } catch (final Exception e) {

                    String title=activity.getString(R.string.no_comunication);
                    String message=activity.getString(R.string.no_comunication_message);

                    LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(activity, title, message).setNegativeLabel(activity.getString(R.string.settings_fragment_4), null);
                    customDialog.showDialog();
                }



            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // called when response HTTP status is "4XX" (eg. 401, 403, 404)

                customProgres.hideProgress();
                String title=activity.getString(R.string.no_comunication);
                String message=activity.getString(R.string.no_comunication_message);

                LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(activity, title, message).setNegativeLabel(activity.getString(R.string.settings_fragment_4), null);
                customDialog.showDialog();


            }

        });
    }


    /**
     * Records one item for a meal option, sending registo as given plus the food, recipe and
     * dosage keys taken from item, in the same way finalizeFoodPlan does for each item.
     */
    public static void addMealRegistByClient(Activity activity, MealOptionItem item, Integer idHistoricoPlanoAlimentar, Integer idOpcoesRefeicoes, String registo, NutritionRequestsActions actions){

        if(customProgres==null)
            customProgres = LayoutUtilities.CustomProgressDialog.getInstance();

        JSONObject paramsUser = new JSONObject();
        try {
            paramsUser.put("fk_idHistoricoPlanoAlimentar", idHistoricoPlanoAlimentar);
            paramsUser.put("fk_idOpcoesRefeicoes",idOpcoesRefeicoes);
            paramsUser.put("registo", registo);

            if(item.type==1 || item.type==4 || item.type==3){

                if(item.type==4){
                    paramsUser.put("fk_idReceitasPlanos", item.id);
                    paramsUser.put("fk_idAlimentos", item.idExtra);
                }
                else{


                    // The substitute pair is sent only when idExtraSub is non-zero and differs
                    // from id. Example: id 12 and idExtraSub 12 send fk_idAlimentos 12 with no
                    // substitute key.
                    if(item.idExtraSub!=0 && item.idExtraSub!=item.id) {
                        paramsUser.put("fk_idAlimentos", item.idExtraSub);
                        paramsUser.put("fk_idAlimentosSubstituto", item.id);
                    }else
                        paramsUser.put("fk_idAlimentos", item.id);

                }

                // Same first-match order as in finalizeFoodPlan: 0 means units, another chosen
                // value is the dosage id, then the stored dosage, then units.
                if(item.choosenDosage!=null && item.choosenDosage==0)
                    paramsUser.put("fk_idUnidades", item.idUnidades);
                else if(item.choosenDosage!=null)
                    paramsUser.put("fk_idDosagemAlimentos", item.choosenDosage);
                else if(item.idDosagemAlimentos!=0)
                    paramsUser.put("fk_idDosagemAlimentos", item.idDosagemAlimentos);
                else
                    paramsUser.put("fk_idUnidades", item.idUnidades);

            }
            else if(item.type==2){

                paramsUser.put("fk_idReceitasPlanos",item.id);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity stringEntity = new StringEntity(paramsUser.toString(),"UTF-8");

        customProgres.showProgress(activity, activity.getString(R.string.wait_progress_dialog_message), true);
        RestClient.postJson(activity, Constants.BASE_URL, "apiNutritionMonthlyPlan.php?method=addMealRegistByClient", stringEntity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // called when response HTTP status is "200 OK"

                Integer resultOfRequest=0;

                String result="";
                try {
                    result = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    resultOfRequest = Integer.parseInt(jsonObject.getString("successAddMealRegistByClient"));

                    if(resultOfRequest==1){

                        // There is no has("message") test here, so a reply without message throws
                        // and shows the generic dialog even when the flag is 1.
                        if(!jsonObject.getString("message").equals("")){

                            LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(activity,
                                    jsonObject.getString("title"),
                                    jsonObject.getString("message")).setNegativeLabel(activity.getString(R.string.settings_fragment_4),null);

                            customDialog.setNegativeLabel(activity.getString(R.string.settings_fragment_4),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            actions.successAction();
                                            customDialog.hideDialog();

                                        }
                                    });

                            customDialog.showDialog();
                            // In this method the dialog branches hide the progress themselves, at
                            // once rather than after a delay.
                            customProgres.hideProgress();
                        }
                        else {
                            actions.successAction();
                        }

                    }
                    else{
                        LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(activity,
                                jsonObject.getString("title"),
                                jsonObject.getString("message")).setNegativeLabel(activity.getString(R.string.settings_fragment_4), null);
                        customDialog.showDialog();
                        customProgres.hideProgress();
                    }

                } catch (final Exception e) {

                    String title=activity.getString(R.string.no_comunication);
                    String message=activity.getString(R.string.no_comunication_message);

                    LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(activity, title, message).setNegativeLabel(activity.getString(R.string.settings_fragment_4), null);
                    customDialog.showDialog();
                    customProgres.hideProgress();
                }



            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // called when response HTTP status is "4XX" (eg. 401, 403, 404)

                customProgres.hideProgress();
                String title=activity.getString(R.string.no_comunication);
                String message=activity.getString(R.string.no_comunication_message);

                LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(activity, title, message).setNegativeLabel(activity.getString(R.string.settings_fragment_4), null);
                customDialog.showDialog();


            }

        });

    }

}
