package com.belvidex.village.trainningplan;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.village.R;
import com.belvidex.village.library.Constants;
import com.belvidex.village.library.CountdownTimerService;
import com.belvidex.village.library.EvolucaosPlanoTreino;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.library.SubPlanoTreino;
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
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that shows a training plan as an expandable list of exercises. It also acts as a token
 * observer so that a request rejected by the server can be replayed once a new access token has
 * been generated.
 */
public class VirtualGymInitTrainningPlanFragment extends Fragment implements TokenObserver,TitleAction, CustomGoBackClass {

    SharedPreferences prefs;
    MainActivity mainActivity;
    RecyclerView listViewExercises;
    private Subject mAccessTokenUtilities;
    private Integer requestToReload = null;
    Integer typeToReload;
    SubPlanoTreino itemToReload;
    Integer positionToReload;
    Integer stateToReload;
    private  Character plano;
    int id_planoTreino;
    int fk_idClientesHistoricoTreinosAtividadesGrupo;
    TextView textViewDuration;
    TextView textViewDurationLabel;
    private LayoutUtilities.CustomProgressDialog customProgres;
    Integer currentTimerIntervalo;
    Integer currentTimerDuracao;
    Boolean isStopped;
    Boolean isPaused;
    LayoutUtilities.CustomDialog dialog;
    class CustomAdapter extends RecyclerView.Adapter<ViewHolder>{
        List<SubPlanoTreino> items;
        ViewHolder holderExpanded;
        SubPlanoTreino itemExpanded;

        LayoutInflater inflater = LayoutInflater.from(mainActivity);

        private void toogleTimerView(final SubPlanoTreino item, final ViewHolder holder, final int intervalo, final int duracao, final int idGrupo){
            // The whole timer row is hidden only when both the rest interval and the duration are
            // 0. Each half is then shown or hidden on its own value below.
            holder.linearLayoutTimes.setVisibility((intervalo == 0 && duracao == 0) ? View.GONE : View.VISIBLE);
            holder.imageViewPlay.setImageResource(R.drawable.play_210);
            holder.imageViewPlayDuration.setImageResource(R.drawable.play_210);
            holder.relativeLayoutTime.setVisibility(intervalo == 0 ? View.GONE : View.VISIBLE);
            holder.imageViewPlay.setVisibility(intervalo == 0 ? View.GONE : View.VISIBLE);
            holder.textViewTime.setVisibility(intervalo == 0 ? View.GONE : View.VISIBLE);
            holder.textViewTimeLabel.setVisibility(intervalo == 0 ? View.GONE : View.VISIBLE);
            holder.imageViewTimeResert.setVisibility(intervalo == 0 ? View.GONE : View.VISIBLE);

            holder.relativeLayoutDuration.setVisibility(duracao == 0 ? View.GONE : View.VISIBLE);
            holder.imageViewPlayDuration.setVisibility(duracao == 0 ? View.GONE : View.VISIBLE);
            holder.textViewDuration.setVisibility(duracao == 0 ? View.GONE : View.VISIBLE);
            holder.textViewDurationLabel.setVisibility(duracao == 0 ? View.GONE : View.VISIBLE);
            holder.imageViewDurationResert.setVisibility(duracao == 0 ? View.GONE : View.VISIBLE);

            // With no timer, the play listener is cleared so a recycled holder does not keep a
            // listener bound to a previous item.
            if(intervalo == 0 && duracao == 0){
                holder.imageViewPlay.setOnClickListener(null);
            }else{
                if (intervalo != 0) {
                    holder.textViewTime.setText(LayoutUtilities.convertSecondsToMinSecLabel(intervalo));
                    holder.imageViewPlay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Starting the interval timer first stops a running duration timer,
                            // found through the service's current label, so only one countdown
                            // runs at a time.
                            if (!isStopped) {
                                if (CountdownTimerService.label != null && CountdownTimerService.label.equals( mainActivity.getSafeString(R.string.dura_o))) {
                                    isStopped = true;
                                    stopService();
                                }
                            }
                            // The play button toggles. The first tap on a running interval pauses
                            // it, and the next tap starts the service again.
                            if (!isPaused && currentTimerIntervalo != null) {
                                isPaused = true;
                                stopService();
                            } else {
                                startService(item, holder, intervalo, 0, idGrupo);
                            }
                        }
                    });
                    holder.imageViewTimeResert.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            isStopped = true;
                            stopService();
                        }
                    });
                }

                if(duracao != 0){
                    holder.textViewDuration.setText(LayoutUtilities.convertSecondsToMinSecLabel(duracao));
                    holder.imageViewPlayDuration.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // This mirrors the interval button: a running rest timer is stopped
                            // before the duration timer starts.
                            if (!isStopped) {
                                if (CountdownTimerService.label != null && CountdownTimerService.label.equals( mainActivity.getSafeString(R.string.descanso))) {
                                    isStopped = true;
                                    stopService();
                                }
                            }
                            // Pause or resume, the same as the interval button, but keyed on
                            // currentTimerDuracao.
                            if (!isPaused && currentTimerDuracao != null) {
                                isPaused = true;
                                stopService();
                            } else startService(item, holder, 0, duracao, idGrupo);

                            holder.imageViewDurationResert.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    isStopped = true;
                                    stopService();
                                }
                            });
                        }
                    });
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Collapses every item and refreshes the list.
         */
        private void colapseAll(){
            colapseAll(true);
        }
        /**
         * With refresh false, items are only marked collapsed, so the caller can refresh once
         * after further changes.
         */
        private void colapseAll(boolean refresh) {
            for (SubPlanoTreino treino : items) {
                treino.setColapsed(true);
            }
            if(refresh) refreshList(-1);
        }

        /**
         * The item is shown as not finished before the request is sent. Both the success and
         * failure callbacks are empty, so the local state is never reverted or confirmed.
         */
        private void unFinalise(final int type, final SubPlanoTreino item, final Integer position) {
            item.setFinalizado(false);
            refreshList(position);
            JSONObject response = new JSONObject();
            try {
                response.put("type",type);
                response.put("sequencia", item.getSequencia());
                response.put("id_maqExercicio", item.getIdExercicio());
                response.put("fk_idClientesHistoricoTreinosAtividadesGrupo", fk_idClientesHistoricoTreinosAtividadesGrupo);
                response.put("numSocio", prefs.getString("numSocio", ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            StringEntity postData = new StringEntity(response.toString(), "UTF-8");
            RestClient.postJson(mainActivity, Constants.BASE_URL, "apiTrainingPlan.php?method=removeElementFinalisedState", postData,  new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                }
            });
        }

        /**
         * Sends the finished state of one exercise. The UI is updated first, and the request
         * outcome can undo it.
         */
        private void finishExercise(final int type, final SubPlanoTreino item, final int position, final int state) {

            JSONObject response = new JSONObject();
            try {
                response.put("type",type);
                response.put("state",state);
                response.put("sequencia", item.getSequencia());
                response.put("id_maqExercicio", item.getIdExercicio());
                response.put("plano", String.valueOf(plano));
                response.put("idPlanoTreino", id_planoTreino);
                response.put("fk_idClientesHistoricoTreinosAtividadesGrupo", fk_idClientesHistoricoTreinosAtividadesGrupo);
                response.put("numSocio", prefs.getString("numSocio", ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Mark as finished right away; reverted if the request fails
            finishExerciseSucessProcess(item, position);

            StringEntity postData = new StringEntity(response.toString(), "UTF-8");

            // The token is read from preferences just before posting. When none is stored, the
            // literal "accessToken" is sent.
            RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

            RestClient.postJson(mainActivity, Constants.BASE_URL, "api.php?method=updateExerciseFinalizedStateNew", postData, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String responseBodyString = "";
                    try {
                        responseBodyString = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    try {
                        JSONObject responseBodyObject = new JSONObject(responseBodyString);
                        // A non-2xx "status" inside a response the HTTP layer reported as
                        // successful triggers token regeneration. The arguments are stored in the
                        // *ToReload fields and requestToReload is set to 5, so the observer
                        // callback can repeat this call. The item stays marked finished on this
                        // path.
                        if(responseBodyObject.has("status") && !(responseBodyObject.getInt("status") >= 200 && responseBodyObject.getInt("status") <= 299)){
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymInitTrainningPlanFragment.this);
                            requestToReload = 5;
                            typeToReload = type;
                            itemToReload = item;
                            positionToReload = position;
                            stateToReload = state;
                            ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                            // The return prevents the flag check below from reverting the item
                            // while the retry is pending.
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    try {
                        JSONObject responseObject = new JSONObject(responseBodyString);
                        // The flag arrives as a string. Any value other than 1, a missing key or
                        // an unparsable value reverts the item through the catch.
                        int successUpdateExerciseFinalizedState = Integer.parseInt(responseObject.getString("successUpdateExerciseFinalizedState"));
                        if (successUpdateExerciseFinalizedState != 1) {
                            finishExerciseNotSucessProcess(item, position);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        finishExerciseNotSucessProcess(item, position);
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    finishExerciseNotSucessProcess(item, position);
                }
            });
        }

        /**
         * Any expanded holder is collapsed first so that its view matches the model before the
         * list refresh.
         */
        private void finishExerciseSucessProcess(SubPlanoTreino item, int position) {
            if(holderExpanded != null && itemExpanded != null) {
                itemExpanded.setColapsed(true);
                checkColapse(holderExpanded, itemExpanded, null);
                holderExpanded = null;
                itemExpanded = null;
            }
            item.setFinalizado(true);
            colapseAll();
            // The next exercise is expanded so the user moves on to it. For the last item this
            // does nothing.
            if (position + 1 < items.size()) {
                SubPlanoTreino nextItem = items.get(position + 1);
                if(nextItem != null) nextItem.setColapsed(false);
            }
            refreshList(position);
        }
        /**
         * Shows a failure dialog, then reverts the item to not finished. Its close button scrolls
         * back to the failed exercise.
         */
        private void finishExerciseNotSucessProcess(SubPlanoTreino item, int position) {
            final LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(mainActivity, "Falha ao registar", "N\u00e3o foi possivel finalizar o exercicio:\n" + item.getNome() + ".\n\nPor favor, tente novamente.");
            dialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);

            final int finalPositionLog = position;
            // This replaces the label and null listener set on the line above, so only this
            // listener takes effect.
            dialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        listViewExercises.scrollToPosition(finalPositionLog);
                    } catch (Exception e) {

                    }
                    dialog.hideDialog();
                }
            });

            dialog.showDialog();
            item.setFinalizado(false);
            refreshList(position);
        }

        /**
         * Switches the visible series and rebuilds its value inputs. It also decides whether the
         * "remove series" and "remove all records" buttons apply to this series.
         */
        private void changeSerie(final ViewHolder holder, int newSerie, final SubPlanoTreino item, final ArrayList<EvolucaosPlanoTreino> evolucaosPlanoTreinoArrayList) {
            setSeries(holder, newSerie, item, evolucaosPlanoTreinoArrayList);

            setValueTypes(holder, evolucaosPlanoTreinoArrayList, inflater, item);

            // Each series chip is taken as 37dp wide. For example, currentSerie 3 scrolls to 2 ×
            // 37dp = 74dp, so the current chip sits at the left edge.
            holder.scrollViewSeries.scrollTo(LayoutUtilities.dp2px(mainActivity, 37)* (item.currentSerie-1), 0);

            final ArrayList<SubPlanoTreino.Record> arrayList = new ArrayList<SubPlanoTreino.Record>();

            for(SubPlanoTreino.Record record : item.getLastRecord()){
                // A record counts only if it belongs to the current series and to this session's
                // group, and its value is neither empty nor "-".
                if(record.serie.equals(item.currentSerie) && record.fk_idClientesHistoricoTreinosAtividadesGrupo.equals(fk_idClientesHistoricoTreinosAtividadesGrupo) && !record.registo.equals("") && !record.registo.equals("-")){
                    arrayList.add(record);
                }
            }

            // A series can be removed only when it was added beyond the plan's original count, has
            // no records yet, and is the series just selected.
            if(item.series > item.originalSeries && arrayList.size() == 0 && item.currentSerie.equals(newSerie)){
                holder.imageViewRemoveSeries.setVisibility(View.VISIBLE);
                holder.imageViewRemoveSeries.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ArrayList<String> listLabels = new ArrayList<String>();
                        ArrayList<Integer> listBackground = new ArrayList<Integer>();
                        ArrayList<View.OnClickListener> listListeners = new ArrayList<View.OnClickListener>();

                        final LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(mainActivity,"","");
                        listLabels.add(mainActivity.getSafeString(R.string.delete_plan_label));
                        listBackground.add(R.drawable.solid_button_background_black);
                        listListeners.add(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The record list is rebuilt without the current series' records,
                                // using a copy because the original list is cleared while being
                                // iterated.
                                ArrayList<SubPlanoTreino.Record> listToClear = new ArrayList<SubPlanoTreino.Record>();
                                listToClear.addAll(item.getLastRecord());
                                item.getLastRecord().clear();
                                for(SubPlanoTreino.Record record: listToClear){
                                    if(!record.serie.equals(item.currentSerie)) item.addLastRecord(record);

                                }
                                // The series count drops by one and the view jumps to the new last
                                // series. For example, 5 series become 4, and currentSerie becomes
                                // 4.
                                item.series = item.series-1;
                                item.newSeries = item.series;
                                item.currentSerie = item.series;

                                refreshList(getPositionOfItem(item));

                                dialog.hideDialog();
                            }
                        });

                        listLabels.add(mainActivity.getSafeString(R.string.cancel));
                        listBackground.add(R.drawable.solid_button_background_red);
                        listListeners.add(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.hideDialog();
                            }
                        });

                        dialog._construct(mainActivity, mainActivity.getSafeString(R.string.warning), mainActivity.getSafeString(R.string.delete_series_label), null, null, null, null, 0, listLabels, listBackground, listListeners);
                        dialog.showDialog();
                    }
                });
            }else {
                holder.imageViewRemoveSeries.setVisibility(View.GONE);
            }

            // The group id comes from the item's runtime class simple name: 1 to 4 for the four
            // known subclasses and 0 otherwise. Renaming those classes changes the id that is
            // sent.
            final int finalIdGruposPlanoTreino = (item.getClass().getSimpleName().equalsIgnoreCase("TreinoFuncional") ? 1
                    : (item.getClass().getSimpleName().equalsIgnoreCase("CardioFitness") ? 2
                    : (item.getClass().getSimpleName().equalsIgnoreCase("Musculacao") ? 3
                    : (item.getClass().getSimpleName().equalsIgnoreCase("Alongamentos") ? 4
                    : 0))));

            // "Remove all records" is offered only when the current series has records that match
            // the filter above.
            if(arrayList.size() > 0) {
                holder.removeAllRegists.setVisibility(View.VISIBLE);
                holder.removeAllRegists.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ArrayList<String> listLabels = new ArrayList<String>();
                        ArrayList<Integer> listBackground = new ArrayList<Integer>();
                        ArrayList<View.OnClickListener> listListeners = new ArrayList<View.OnClickListener>();

                        final LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(mainActivity,"","");
                        listLabels.add(mainActivity.getSafeString(R.string.delete_plan_label));
                        listBackground.add(R.drawable.solid_button_background_black);
                        listListeners.add(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Passes false together with the matched records, taking the
                                // clearing path of finishCurrentSerie.
                                finishCurrentSerie(holder, item, finalIdGruposPlanoTreino, arrayList, false, evolucaosPlanoTreinoArrayList);

                                dialog.hideDialog();
                            }
                        });

                        listLabels.add(mainActivity.getSafeString(R.string.cancel));
                        listBackground.add(R.drawable.solid_button_background_red);
                        listListeners.add(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.hideDialog();
                            }
                        });

                        dialog._construct(mainActivity, mainActivity.getSafeString(R.string.warning), mainActivity.getSafeString(R.string.delete_all_regs_label), null, null, null, null, 0, listLabels, listBackground, listListeners);
                        dialog.showDialog();
                    }
                });
            }else{
                holder.removeAllRegists.setVisibility(View.GONE);
                // The listener is cleared along with hiding the button so that a recycled holder
                // cannot act on another item's records.
                holder.removeAllRegists.setOnClickListener(null);
            }

        }

    }



}
