/*
 * Loads one client training plan from the server, builds the exercise list for the chosen plan
 * letter and lets the user start that plan, record per-series values, finish exercises and finish
 * the plan. getTrainingPlanInformationById feeds parseTrainPlan, which fills the header, open-plan
 * maps and the shared ListaPlanoTreino singleton, then setLayout and setDynamicLayout build a
 * fresh CustomAdapter over the selected letter. Saving series and finishing exercises update local
 * state first and post afterwards; a failed post rolls that state back. A response whose status is
 * outside 2xx stores a request code in requestToReload, along with that request's arguments, and
 * onTokenChange replays the request once a new token exists. A Timer ticks the elapsed duration of
 * an open plan, and TimerStatusReceiver relays countdowns from CountdownTimerService into the row
 * that started them.
 */
package com.belvidex.village.trainningplan;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.belvidex.LayoutRes.DoubleClick;
import com.belvidex.LayoutRes.DoubleClickListener;
import com.belvidex.village.R;
import com.belvidex.village.VirtualGymNotesFragment;
import com.belvidex.village.library.Alongamentos;
import com.belvidex.village.library.AulasGrupo;
import com.belvidex.village.library.CardioFitness;
import com.belvidex.village.library.Constants;
import com.belvidex.village.library.CountdownTimerService;
import com.belvidex.village.library.EvolucaosPlanoTreino;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.ListaPlanoTreino;
import com.belvidex.village.library.MenuTitles;
import com.belvidex.village.library.Musculacao;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.library.SubPlanoTreino;
import com.belvidex.village.library.TrainingPlanInfo;
import com.belvidex.village.library.TreinoFuncional;
import com.belvidex.village.library.ovgSurveysUtilities.OVGSurveyDialog;
import com.belvidex.village.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.village.library.tokenObserver.Subject;
import com.belvidex.village.library.tokenObserver.TokenObserver;
import com.belvidex.village.login.LoginUtilities;
import com.belvidex.village.navigationdrawer.CustomGoBackClass;
import com.belvidex.village.navigationdrawer.MainActivity;
import com.belvidex.village.navigationdrawer.MainBottomMenuFragment;
import com.belvidex.village.navigationdrawer.TitleAction;
import com.belvidex.village.notifications.VirtualGymSendNewNotificationFragment;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for one training plan. It loads the plan's exercises, lets the user pick a plan letter
 * and start it, and shows the duration and finalize controls for plans already opened today. It
 * implements TokenObserver so a request rejected with a non-2xx status can be repeated once a new
 * access token is generated.
 *
 * Fragment that shows the client's training plan as a list of exercises and opens an exercise's
 * details. It is a TokenObserver, a TitleAction and a CustomGoBackClass, so MainActivity can
 * notify it, set its title and route back navigation through it.
 *
 * Fragment that lists the sub-plans of a training plan. Rows are bound differently for group
 * classes, for plans not in openPlans, and for open exercise plans.
 *
 * Fragment that shows a training plan as an expandable list of exercises. It also acts as a token
 * observer so that a request rejected by the server can be replayed once a new access token has
 * been generated.
 */
public class VirtualGymInitTrainningPlanFragment extends Fragment implements TokenObserver,TitleAction,CustomGoBackClass {

    /**
     * Shown only while the selected plan letter is not in openPlans; a tap posts
     * startTrainningPlan for that letter.
     */
    Button buttonInitPlan;
    ImageView imageView,imageViewFinalize,imageViewObs,imageViewSeeOptions,imageViewArrowDate;
    TextView textViewDatesFin,textViewDatesIni,textViewDuration,textViewDurationLabel,textViewFinalize,textViewObs,textViewPlanType,textViewPlanObjective;
    LinearLayout linearLayoutDuration,linearLayoutFinalize,linearLayoutObs;
    RecyclerView listViewExercises;
    CustomAdapter adapter;
    RelativeLayout linearLayoutApply;
    private LayoutUtilities.CustomProgressDialog customProgres;
    LayoutUtilities.CustomDialog dialog;
    /**
     * Plan letters reported by the server under getNumberTrainingPlans. They fill the plan picker,
     * and getUnsavedRegs walks them. They stay null until the first successful parse.
     */
    ArrayList<Character> getNumberTrainingPlans;
    SharedPreferences prefs;
    /**
     * Parses server timestamps that carry a time of day, such as currDateTime and data_registo.
     * preencherDadosPlanoTreino declares its own date-only format of the same name.
     */
    SimpleDateFormat simpleDateFormatDataBase;
    // 1-getTrainingPlanInformationById
    // 2-startTrainingPlanRequest
    // 3-finishTrainingPlan
    // 4-finishCurrentSerie
    // 5-finishExercise
    private Integer requestToReload=null;
    /**
     * Arguments kept for replaying finishTrainingPlan, request code 3. onTokenChange passes them
     * back and then nulls them.
     */
    LayoutUtilities.CustomFinishExerciseDialog dialogToReload;
    /**
     * insertUnFinishedExercisesToReload and startCurrentPlanToReload belong to request code 3, and
     * onlyEditedToReload to code 4. A non-null first value is what lets onTokenChange replay code
     * 3.
     */
    Boolean insertUnFinishedExercisesToReload,startCurrentPlanToReload,onlyEditedToReload;
    /**
     * TrainingPlanInfo handed back to finishTrainingPlan on replay; null means no full reload
     * after finishing.
     */
    TrainingPlanInfo infoToReload;
    /**
     * Payload of a rejected addEvolutionBySeries post, request code 4. Being non-null is the
     * condition for that replay.
     */
    JSONObject jsonInputToReload;
    /**
     * serieToReload belongs to code 4; typeToReload, positionToReload and stateToReload belong to
     * finishExercise, code 5. A non-null typeToReload gates the code 5 replay.
     */
    Integer serieToReload,typeToReload,positionToReload,stateToReload;
    /**
     * Records that were being cleared in delete mode when the code 4 request was rejected, or null
     * for a normal save.
     */
    ArrayList<SubPlanoTreino.Record> arrayListToReload;
    /**
     * Exercise of the pending code 4 or code 5 request. Both codes use this one field, so only the
     * latest rejected request keeps its item.
     */
    SubPlanoTreino itemToReload;
    /**
     * Plan type id read from the fragment arguments and sent as a query parameter; 0 when the
     * argument is missing.
     */
    int fk_idTipoPlanoTreino =0;
    /**
     * Starts as the argument value and is overwritten by the id_planoTreino in the server answer.
     * It is compared with ListaPlanoTreino.idPlanoTreino to decide whether the exercise list is
     * rebuilt.
     */
    int id_planoTreino =0;
    TrainingPlanInfo info;
    // Reference to the MainActivity
    MainActivity mainActivity;
    ListaPlanoTreino planoTreino;
    /**
     * Scheme number shown in the header and the options sheet. It stays "1" unless the response
     * carries numEsquema.
     */
    String numEsquema="1",observacoes;
    // Training plan identifier
    private Character plano;
    /**
     * When non-null, setDynamicLayout scrolls the rebuilt list to this index and then resets it to
     * null, so the scroll happens once.
     */
    Integer positionToScroll = null;
    /**
     * History id of the open session for the selected plan letter, or 0 if none was ever found. A
     * record whose fk equals this value belongs to the current session; that is how saved series,
     * registered cells and the remove-all button are decided.
     */
    int fk_idClientesHistoricoTreinosAtividadesGrupo = 0;
    String Objectivo ="",inicio="",fim="",numFuncionario="",Professor = "";
    /**
     * Text from the response key hasPlanInitiatedMessage; stays empty when the key is absent.
     */
    public String hasPlanInitiatedMessage = "";
    /**
     * While false, each duration tick reschedules the next; once true the chain stops after the
     * current tick.
     */
    Boolean finishTimer = false;
    Timer timer;
    /**
     * Server clock from the last response. It is paired with currDateTimeRealtime so elapsed time
     * can be derived from the monotonic clock instead of the device wall clock.
     */
    Date currDateTime;
    long currDateTimeRealtime;
    /**
     * Elapsed milliseconds since the selected plan started. null forces setDuration to recompute
     * it from the server anchor; otherwise each tick adds 1000.
     */
    Long diffOriginal;
    /**
     * Letters of plans with a session open today. Membership decides whether rows are editable and
     * whether the duration, finalize and start controls show.
     */
    public ArrayList<Character> openPlans;
    /**
     * Start time of each open plan, keyed by letter; setDuration counts from it.
     */
    public HashMap<Character,Date> relOpenPlanDate;
    /**
     * History id of each open plan, keyed by letter; changePlan copies it into
     * fk_idClientesHistoricoTreinosAtividadesGrupo.
     */
    public HashMap<Character,Integer> relOpenPlanIdHist;
    // Registration date
    Date data_registo = null;
    private Subject mAccessTokenUtilities;
    /**
     * Row whose play button last started CountdownTimerService; receiver updates and stopService
     * write into it.
     */
    ViewHolder currentTimerHolder;
    /**
     * Full rest and duration lengths, in seconds, of the last started countdowns. stopService
     * restores the labels to them after a reset, and the receiver falls back to them when a
     * broadcast value is not a number.
     */
    Integer currentTimerIntervalo=null,currentTimerDuracao=null;
    /**
     * isStopped means the countdown must restart from its full length; isPaused means the current
     * one is halted but may resume. startService clears both.
     */
    Boolean isStopped = true,isPaused = false;
    /**
     * Exercise of the running countdown. A different item on the next start resets the countdown
     * length.
     */
    SubPlanoTreino currentTimerItem;
    /**
     * Registered with LocalBroadcastManager only after a plan loads successfully, and unregistered
     * in onDestroyView.
     */
    private TimerStatusReceiver receiver;

    @Override
    public void onTokenChange(Integer idTokenObserver) {

        // An id of 1 means a fresh token is available and the pending request is replayed. Any
        // other id logs the user out.
        if(idTokenObserver==1) {
            if(requestToReload!=null) {
                if (requestToReload == 1) {
                    getTrainingPlanInformationById();
                }
                if (requestToReload == 2) {
                    startTrainingPlanRequest();
                }
                // Codes 1 and 2 re-read the fragment fields. Codes 3 to 5 need the saved arguments
                // and run only when those were stored.
                if (requestToReload == 3) {
                    if (insertUnFinishedExercisesToReload != null) {
                        finishTrainingPlan(insertUnFinishedExercisesToReload, dialogToReload, startCurrentPlanToReload, infoToReload);
                        insertUnFinishedExercisesToReload = null;
                        dialogToReload = null;
                        startCurrentPlanToReload = null;
                        infoToReload = null;
                    }
                }
                if (requestToReload == 4) {
                    if (jsonInputToReload != null) {
                        // itemToReload is not cleared here, because code 5 uses the same field.
                        finishCurrentSerie(jsonInputToReload, serieToReload, arrayListToReload, itemToReload, onlyEditedToReload);

                        jsonInputToReload = null;
                        arrayListToReload = null;
                        serieToReload = null;
                        onlyEditedToReload = null;
                    }
                }
                if (requestToReload == 5) {
                    if (typeToReload != null) {

                        // Code 5 calls the adapter's finishExercise. If the adapter has not been
                        // built, the saved arguments stay and nothing is sent.
                        if (adapter != null) {
                            adapter.finishExercise(typeToReload, itemToReload, positionToReload, stateToReload);
                            typeToReload = null;
                            itemToReload = null;
                            positionToReload = null;
                            stateToReload = null;
                        }
                    }
                }
            }
        // Cleared right after the replay call. Requests are asynchronous, so a replay rejected
        // again sets a new code later in its own handler.
        requestToReload = null;
        }else{
            mainActivity.logout();
        }

    }

    /**
     * Binds the header views and creates the progress dialog, the "com.virtualgym" preferences
     * (mode 0 is private) and the timestamp format. It must run before any request, because each
     * request reads prefs and customProgres.
     */
    public void importarAssets(View view) {
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        prefs = mainActivity.getSharedPreferences("com.virtualgym", 0);
        simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        listViewExercises = (RecyclerView) view.findViewById(R.id.listViewExercises);
        linearLayoutDuration = (LinearLayout) view.findViewById(R.id.linearLayoutDuration);
        textViewDuration = (TextView) view.findViewById(R.id.textViewDuration);
        textViewDurationLabel = (TextView) view.findViewById(R.id.textViewDurationLabel);
        linearLayoutFinalize = (LinearLayout) view.findViewById(R.id.linearLayoutFinalize);
        imageViewFinalize = (ImageView) view.findViewById(R.id.imageViewFinalize);
        textViewFinalize = (TextView) view.findViewById(R.id.textViewFinalize);
        linearLayoutObs = (LinearLayout) view.findViewById(R.id.linearLayoutObs);
        imageViewObs = (ImageView) view.findViewById(R.id.imageViewObs);
        textViewObs = (TextView) view.findViewById(R.id.textViewObs);
        textViewPlanType = (TextView) view.findViewById(R.id.textViewPlanType);
        textViewPlanObjective = (TextView) view.findViewById(R.id.textViewPlanObjective);
        textViewDatesIni = (TextView) view.findViewById(R.id.textViewDatesIni);
        textViewDatesFin = (TextView) view.findViewById(R.id.textViewDatesFin);
        imageView = (ImageView) view.findViewById(R.id.imageView);
        imageViewSeeOptions = (ImageView) view.findViewById(R.id.imageViewSeeOptions);
        linearLayoutApply = (RelativeLayout) view.findViewById(R.id.linearLayoutApply);
        buttonInitPlan = (Button) view.findViewById(R.id.buttonInitPlan);
        imageViewArrowDate = (ImageView) view.findViewById(R.id.imageViewArrowDate);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        // Order matters: views and prefs first, then the arguments, and only then the plan request
        // that uses both.
        View view = inflater.inflate(R.layout.init_trainning_plan, group, false);
        mainActivity = (MainActivity) getActivity();
        openPlans = new ArrayList<>();
        receiver = new TimerStatusReceiver();
        importarAssets(view);
        if (getArguments() != null) {
            fk_idTipoPlanoTreino = getArguments().getInt("fk_idTipoPlanoTreino", 0);
            id_planoTreino = getArguments().getInt("id_planoTreino", 0);
            observacoes = getArguments().getString("observacoes", "");
            // trainingPlanInfo is required: the lido check below reads it without a null test.
            info = (TrainingPlanInfo) getArguments().getSerializable("trainingPlanInfo");
        }
        getTrainingPlanInformationById();
        // An unread plan is marked read on the server, then the local flag is set so a rebuild of
        // this view does not send it again.
        if (!info.lido) {
            VirtualGymSeePlanFragment.setTrainingPlanMessageAsReaded(mainActivity,
                    Integer.parseInt(prefs.getString("numSocio", "0")), id_planoTreino);
            // decrement the unread plans badge in the bottom menu
            try {
                // Lowers the unread badge by one. Any failure, such as a missing menu fragment or
                // a non-numeric count, is swallowed and the badge stays unchanged.
                MainBottomMenuFragment.mainBottomMenuFragment.numUnreadedPlans = String.valueOf(Integer.parseInt(MainBottomMenuFragment.mainBottomMenuFragment.numUnreadedPlans) - 1);
                MainBottomMenuFragment.mainBottomMenuFragment.updateNumberPlan();
            } catch (Exception e) {}
            info.lido = true;
        }
        // A blank note hides the notes button. Otherwise a tap opens the note text in a dialog.
        if (observacoes.trim().equals("")) {
            linearLayoutObs.setVisibility(View.GONE);
        } else {
            View.OnClickListener o = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new LayoutUtilities.CustomDialog(mainActivity, "", observacoes, R.layout.custom_dialog_obs_plan)
                            .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                }
            };
            linearLayoutObs.setVisibility(View.VISIBLE);
            linearLayoutObs.setOnClickListener(o);
        }
        return view;
    }

    /**
     * Collects exercises from every plan letter that have at least one record edited but not
     * saved, each exercise once.
     */
    private ArrayList<SubPlanoTreino> getUnsavedRegs() {
        ArrayList<SubPlanoTreino> list = new ArrayList<>();
        // Before the first successful parse no letters exist, so the result is empty and leaving
        // needs no prompt.
        if (getNumberTrainingPlans != null) {
            for (Character character : getNumberTrainingPlans) {
                for (SubPlanoTreino treino : planoTreino.receberListaExercicios(character)) {
                    for (SubPlanoTreino.Record record : treino.getLastRecord()) {
                        // The same exercise can hold several edited records; the contains check
                        // adds it only once.
                        if (record.editedAndNotSaved && !list.contains(treino)) {
                            list.add(treino);
                        }
                    }
                }
            }
        }
        return list;
    }

    private void closeFragment() {
        mainActivity.closeCurrentFragment(null, null);
    }

    @Override
    public void onDestroyView() {
        // Unregistered here because registration happens in the load callback, not in
        // onCreateView.
        LocalBroadcastManager.getInstance(mainActivity).unregisterReceiver(receiver);
        super.onDestroyView();
    }

    /**
     * With no unsaved edits the screen closes at once. Otherwise a Yes/No dialog asks first; Yes
     * saves every edited exercise and then closes, and No closes without saving.
     */
    @Override
    public void goBackOperation() {
        ArrayList<SubPlanoTreino> unSavedRegs = getUnsavedRegs();
        if (unSavedRegs.size() == 0) {
            closeFragment();
        } else {
            ArrayList<String> list = new ArrayList<>();
            ArrayList<Integer> list1 = new ArrayList<>();
            ArrayList<View.OnClickListener> list2 = new ArrayList<>();
            LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(mainActivity, "",
                    mainActivity.getSafeString(R.string.leave_train_plan));
            list.add(mainActivity.getSafeString(R.string.yes));
            list1.add(R.drawable.solid_button_background_black);
            list2.add(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // save the edited series before leaving
                    for (SubPlanoTreino treino : unSavedRegs) {
                        // Maps the concrete exercise class to the type code the server expects: 1
                        // functional, 2 cardio, 3 strength, 4 stretching, and 0 for anything else.
                        int i = treino.getClass().getSimpleName().equalsIgnoreCase("TreinoFuncional") ? 1
                                : treino.getClass().getSimpleName().equalsIgnoreCase("CardioFitness") ? 2
                                : treino.getClass().getSimpleName().equalsIgnoreCase("Musculacao") ? 3
                                : treino.getClass().getSimpleName().equalsIgnoreCase("Alongamentos") ? 4 : 0;
                        // Passes onlyEdited=true with no holder or evolutions, so only records
                        // flagged editedAndNotSaved are sent and the list refreshes by position.
                        // Each post finishes asynchronously, after the fragment is already
                        // closing.
                        finishCurrentSerie(null, treino, i, null, true, null);
                    }
                    closeFragment();
                    dialog.hideDialog();
                }
            });
            list.add(mainActivity.getSafeString(R.string.no));
            list1.add(R.drawable.solid_button_background_red);
            list2.add(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeFragment();
                    dialog.hideDialog();
                }
            });
            // The three lists run in parallel by index: label, background and click handler of
            // each button.
            dialog._construct(mainActivity, "", mainActivity.getSafeString(R.string.leave_train_plan), null, null,
                    mainActivity.getSafeString(R.string.settings_fragment_4), null, 0, list, list1, list2);
            dialog.showDialog();
        }
    }

    /**
     * Wires the header controls once a plan is parsed, and again after a plan starts. It ends by
     * rebuilding the list for the current letter and setting the start button.
     */
    private void setLayout() {
        imageViewArrowDate.setVisibility(View.VISIBLE);
        imageViewSeeOptions.setVisibility(View.VISIBLE);
        imageViewSeeOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutUtilities.CustomBottomDialog dialog = new LayoutUtilities.CustomBottomDialog(mainActivity);
                List<String> list = new ArrayList<>();
                // First option of the sheet shows the scheme number and opens the training data
                // screen; the second opens the per-type exercise counts.
                list.add(String.format(mainActivity.getSafeString(R.string.scheme_number_data), numEsquema));
                list.add(mainActivity.getSafeString(R.string.exercise_numer_data_label));
                List<Integer> list1 = new ArrayList<>();
                list1.add(R.drawable.dados);
                list1.add(R.drawable.plan_types_icon);
                List<View.OnClickListener> list2 = new ArrayList<>();
                list2.add(new View.OnClickListener() {
                    @Override
                    public void onClick(View view1) {
                        VirtualGymTrainingDataActivity activity = new VirtualGymTrainingDataActivity();
                        mainActivity.changeFragment(mainActivity.getSafeString(R.string.train_data_label), false, activity);
                        dialog.dismissDialog();
                    }
                });
                list2.add(new View.OnClickListener() {
                    @Override
                    public void onClick(View view1) {
                        Fragment fragment = new VirtualGymPlanosListViewActivity();
                        // Counts of each exercise class in the current plan letter, passed as
                        // separate ints in the bundle.
                        int numberTreinoFuncional = planoTreino.receberExerciciosPorTipo("TreinoFuncional", plano);
                        int numberCardioFitness = planoTreino.receberExerciciosPorTipo("CardioFitness", plano);
                        int numberMusculacao = planoTreino.receberExerciciosPorTipo("Musculacao", plano);
                        int numberAlongamentos = planoTreino.receberExerciciosPorTipo("Alongamentos", plano);
                        Bundle bundle = new Bundle();
                        bundle.putInt("numberExeTreinoFuncional", numberTreinoFuncional);
                        bundle.putInt("numberExeCardioFitness", numberCardioFitness);
                        bundle.putInt("numberExeMusculacao", numberMusculacao);
                        bundle.putInt("numberExeAlongamento", numberAlongamentos);
                        fragment.setArguments(bundle);
                        mainActivity.changeFragment(mainActivity.getSafeString(R.string.exercise_numer_data_label), false, fragment);
                        dialog.dismissDialog();
                    }
                });
                dialog.setUPDialog(list, list1, list2);
                dialog.showDialog();
            }
        });
        // Resolves the header image by resource name at runtime; getIdentifier returns 0 if no
        // drawable of that name exists.
        int identifier = mainActivity.getResources().getIdentifier("tp1", "drawable", mainActivity.getPackageName());
        imageView.setImageResource(identifier);
        View.OnClickListener o = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The header finalize control never asks to start another plan and passes no info,
                // so a successful finish opens the resume screen.
                finalizeTrainingPlanRequest(false, null, null);
            }
        };
        linearLayoutFinalize.setOnClickListener(o);
        // Tapping the plan label turns its arrow up and lists every plan letter. Picking one
        // switches plan and rebuilds the list; dismissing the sheet turns the arrow back down.
        textViewPlanType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutUtilities.setRightDrawable(mainActivity, textViewPlanType, R.drawable.seta_branco_up,
                        LayoutUtilities.dp2px(mainActivity, 10));
                LayoutUtilities.CustomBottomDialog dialog = new LayoutUtilities.CustomBottomDialog(mainActivity);
                List<String> list = new ArrayList<>();
                List<Integer> list1 = new ArrayList<>();
                List<View.OnClickListener> list2 = new ArrayList<>();
                for (Character c : getNumberTrainingPlans) {
                    list.add(String.format(mainActivity.getSafeString(R.string.plano_format), c));
                    list1.add(R.drawable.transparent);
                    list2.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View view1) {
                            // changePlan must run before setDynamicLayout, because the rebuild
                            // reads plano and openPlans to decide what to show.
                            changePlan(c);
                            setDynamicLayout();
                            LayoutUtilities.setRightDrawable(mainActivity, textViewPlanType, R.drawable.seta_branco_down,
                                    LayoutUtilities.dp2px(mainActivity, 10));
                            dialog.dismissDialog();
                        }
                    });
                }
                // Covers dismissals that do not pick a letter, such as a tap outside, so the arrow
                // still turns back down.
                dialog.setOnDismissListner(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface di) {
                        if (di != null) {
                            di.dismiss();
                        }
                        LayoutUtilities.setRightDrawable(mainActivity, textViewPlanType, R.drawable.seta_branco_down,
                                LayoutUtilities.dp2px(mainActivity, 10));
                    }
                });
                dialog.setUPDialog(list, list1, list2);
                dialog.showDialog();
            }
        });
        setDynamicLayout();
        buttonInitPlan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startTrainingPlanRequest();
            }
        });
    }

    /**
     * Switches the selected letter and restarts the duration display. For an open plan the session
     * id comes from relOpenPlanIdHist; for a closed one
     * fk_idClientesHistoricoTreinosAtividadesGrupo keeps its previous value. relOpenPlanIdHist
     * must already exist, which parseTrainPlan ensures.
     */
    private void changePlan(Character plano){
        this.plano = plano;
        if(relOpenPlanIdHist.containsKey(this.plano)){
            if(relOpenPlanIdHist.get(this.plano) != null){
                fk_idClientesHistoricoTreinosAtividadesGrupo = relOpenPlanIdHist.get(this.plano);
            }
        }
        // clear=true cancels the old timer and recomputes elapsed time from the new letter's start
        // date.
        setDuration(true);
    }

    /**
     * Builds a new adapter on every call. The expanded row, the shared recycled series and value
     * views, and the watcher map therefore start empty for each plan switch.
     */
    private void setDynamicLayout(){
        LinearLayoutManager llm = new LinearLayoutManager(mainActivity, RecyclerView.VERTICAL, false);
        adapter = new CustomAdapter(llm, planoTreino.receberListaExercicios(plano));
        listViewExercises.setAdapter(adapter);
        listViewExercises.setLayoutManager(llm);
        if(positionToScroll != null)
            llm.scrollToPositionWithOffset(positionToScroll, 10000);
        positionToScroll = null;
        textViewPlanType.setText(String.format(mainActivity.getSafeString(R.string.plano_format), plano));
        LayoutUtilities.setRightDrawable(mainActivity,
                textViewPlanType,
                R.drawable.seta_branco_down,
                LayoutUtilities.dp2px(mainActivity, 10));

        // An open plan shows duration, finalize and, if a note exists, the notes button. A closed
        // plan shows only the start button.
        linearLayoutDuration.setVisibility(openPlans.contains(plano) ? View.VISIBLE : View.GONE);
        linearLayoutFinalize.setVisibility(openPlans.contains(plano) ? View.VISIBLE : View.GONE);
        linearLayoutObs.setVisibility(openPlans.contains(plano) && !observacoes.equals("") ? View.VISIBLE : View.GONE);
        buttonInitPlan.setVisibility(openPlans.contains(plano) ? View.GONE : View.VISIBLE);
    }

    //informaçao tipo treino sobre ele
    private void getTrainingPlanInformationById(){

        //custom progress
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

        // Uses the shared plan singleton; parseTrainPlan replaces it when the plan id changes.
        planoTreino = ListaPlanoTreino.getSingletonInstance();

        RequestParams params = new RequestParams();
        params.put("numSocio", prefs.getString("numSocio",""));
        params.put("fk_idTipoPlanoTreino", fk_idTipoPlanoTreino);
        params.put("id_planoTreino", id_planoTreino);
        params.put("version", 6);

        SharedPreferences sharedPrefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        // Every request copies the saved access token into RestClient just before sending; without
        // a stored token the literal fallback text is sent.
        RestClient.currentToken = sharedPrefs.getString("accessToken", "accessToken");

        RestClient.get("api.php?method=getTrainingPlanInformationById", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String data = "";
                try {
                    data = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jObject = new JSONObject(data);
                    // The body carries its own status field; a value outside 200..299 means the
                    // token must be renewed. The request is queued as code 1 and the handler
                    // returns, leaving the progress dialog to the token utility.
                    if (jObject.has("status")) {
                        if (jObject.getInt("status") < 200 ||
                                jObject.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymInitTrainningPlanFragment.this);
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                            return;
                        }
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }

                try {
                    JSONObject jObject = new JSONObject(data);

                    // Only a flag of 1 counts as success; any other value shows the server's title
                    // and message, or a generic no-communication dialog if either is missing.
                    if(Integer.valueOf(jObject.getInt("successGetTrainingPlanInformationById")) == 1){
                        //id_planoTreino
                        id_planoTreino = jObject.getInt("id_planoTreino");

                        //numEsquema
                        if(jObject.has("numEsquema")){
                            numEsquema = jObject.getString("numEsquema");
                        }

                        //parse exercises and create plan
                        if(!parseTrainPlan(data)){
                            // New Dialog
                            new LayoutUtilities.CustomDialog(mainActivity,
                                    mainActivity.getSafeString(R.string.no_comunication),
                                    mainActivity.getSafeString(R.string.no_comunication_message))
                                    .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                                    .showDialog()
                            ;

                        }

                        // REGISTER THE RECEIVER AFTER HAVE THE PLAN ALREADY LOAD
                        LocalBroadcastManager.getInstance(mainActivity).registerReceiver(receiver,
                                new IntentFilter("time_info"));

                        // The progress dialog is hidden 200 ms later, giving the rebuilt list time
                        // to lay out beneath it.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                customProgres.hideProgress();
                            }
                        }, 200);
                    } else {
                        if(jObject.has("title") && jObject.has("message")){
                            // New Dialog
                            new LayoutUtilities.CustomDialog(mainActivity,
                                    jObject.getString("title"),
                                    jObject.getString("message"))
                                    .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                                    .showDialog()
                            ;
                        }else {
                            // New Dialog
                            new LayoutUtilities.CustomDialog(mainActivity,
                                    mainActivity.getSafeString(R.string.no_comunication),
                                    mainActivity.getSafeString(R.string.no_comunication_message))
                                    .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                                    .showDialog()
                            ;
                        }
                        customProgres.hideProgress();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // New Dialog
                    new LayoutUtilities.CustomDialog(mainActivity,
                            mainActivity.getSafeString(R.string.no_comunication),
                            mainActivity.getSafeString(R.string.no_comunication_message))
                            .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                            .showDialog()
                    ;
                    customProgres.hideProgress();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                // New Dialog
                new LayoutUtilities.CustomDialog(mainActivity,
                        mainActivity.getSafeString(R.string.no_comunication),
                        mainActivity.getSafeString(R.string.no_comunication_message))
                        .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                        .showDialog()
                ;
                customProgres.hideProgress();
            }
        });
    }

    /**
     * Pairs a server time with the current elapsedRealtime, so later durations add monotonic time
     * to the server clock instead of trusting the device clock. It also clears diffOriginal to
     * force a recompute. A time that fails to parse leaves the old anchor in place.
     */
    private void changeDateTime(String dateTime){
        try {
            currDateTime = simpleDateFormatDataBase.parse(dateTime);
            currDateTimeRealtime = SystemClock.elapsedRealtime();
            diffOriginal = null;
        } catch (ParseException e) {
            e.printStackTrace();
        }}



    /**
     * Opens a session for the selected letter. On success the letter becomes open with its history
     * id and start date, and the screen switches to the open-plan layout with a running duration.
     */
    public void startTrainingPlanRequest(){
        //custom progress
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

        JSONObject params = new JSONObject();
        try {
            params.put("numSocio", prefs.getString("numSocio", "0"));
            params.put("id_planoTreino", id_planoTreino);
            params.put("plano", String.valueOf(plano));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity entity = new StringEntity(params.toString(), "UTF-8");
        SharedPreferences sharedPrefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        RestClient.currentToken = sharedPrefs.getString("accessToken", "accessToken");

        // The body is posted as JSON text; the same token-renewal path stores code 2, and the
        // replay re-reads plano and id_planoTreino.
        RestClient.postJson(mainActivity, Constants.BASE_URL, "api.php?method=startTrainningPlan", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String data = "";
                try {
                    data = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    try {
                        JSONObject jObject = new JSONObject(data);
                        if (jObject.has("status")) {
                            if (jObject.getInt("status") < 200 ||
                                    jObject.getInt("status") > 299) {
                                mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                mAccessTokenUtilities.registerObserver(VirtualGymInitTrainningPlanFragment.this);
                                requestToReload = 2;
                                ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                                return;
                            }
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                    }

                    JSONObject jObject = new JSONObject(data);
                    // The flag comes as text and is parsed; a missing key or non-numeric value
                    // jumps to the generic error dialog.
                    Integer success = Integer.parseInt(jObject.getString("successStartTrainningPlan"));
                    if(success == 1){
                        // The response's server time becomes the new duration anchor before the
                        // start date is stored.
                        changeDateTime(jObject.getString("currDateTime"));

                        // ADD PLAN TO ARRAY
                        openPlans.add(plano);
                        // ADD ID HISTORIC TO MAP
                        relOpenPlanIdHist.put(plano,jObject.getInt("fk_idClientesHistoricoTreinosAtividadesGrupo"));
                        // A data_registo that fails to parse throws ParseException. The outer
                        // catch then shows the error dialog, although the letter has already been
                        // added to openPlans and the history map.
                        relOpenPlanDate.put(plano,simpleDateFormatDataBase.parse(jObject.getString("data_registo")));

                        customProgres.hideProgress();
                        // Both maps must be filled first, because changePlan reads the history id
                        // and setDuration reads the start date. setLayout then rebuilds the list
                        // as editable and hides the start button.
                        changePlan(plano);
                        setLayout();
                        setDuration(true);
                    }else{
                        customProgres.hideProgress();
                        //error while trying to start plan -> please try again
                        new LayoutUtilities.CustomDialog(mainActivity,
                                "",
                                mainActivity.getSafeString(R.string.error_starting_train_data_toast_message))
                                .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                                .showDialog()
                        ;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    customProgres.hideProgress();
                    // New Dialog
                    new LayoutUtilities.CustomDialog(mainActivity,
                            mainActivity.getSafeString(R.string.no_comunication),
                            mainActivity.getSafeString(R.string.no_comunication_message))
                            .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                            .showDialog()
                    ;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                customProgres.hideProgress();
                // New Dialog
                new LayoutUtilities.CustomDialog(mainActivity,
                        mainActivity.getSafeString(R.string.no_comunication),
                        mainActivity.getSafeString(R.string.no_comunication_message))
                        .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                        .showDialog()
                ;
            }
        });
    }

    /**
     * Fills the header dates and stores the plan details in preferences. It returns false only
     * when an exception escapes, and parseTrainPlan then aborts. A response without
     * getDataTrainingPlan leaves the array empty and still returns true.
     */
    public boolean preencherDadosPlanoTreino(String planos_cliente) {
        JSONArray playersJsonArray = new JSONArray();
        JSONObject dataJsonObj;

        String massaGorda="";
        // Local date-only formats: server dates are yyyy-MM-dd and the labels show dd-MM-yyyy.
        // This local variable shadows the timestamp field inside this method.
        SimpleDateFormat simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat simpleDateFormatVideo = new SimpleDateFormat("dd-MM-yyyy");
        try {


            if (new JSONObject(planos_cliente).has("getDataTrainingPlan"))
                playersJsonArray = new JSONObject(planos_cliente).getJSONArray("getDataTrainingPlan");

            // Every entry rewrites the same header labels and preference keys, so with several
            // entries the last one wins.
            for (int i = 0; i < playersJsonArray.length(); i++) {
                dataJsonObj = playersJsonArray.getJSONObject(i);
                Objectivo = dataJsonObj.getString("Objectivo");
                // The objective label is filled through a format string with numEsquema; Objectivo
                // itself is kept in its field and written to preferences.
                textViewPlanObjective.setText(String.format(mainActivity.getSafeString(R.string.edit_train_plan_4), numEsquema));

                inicio = dataJsonObj.getString("inicio");
                try {
                    // A date that does not parse as yyyy-MM-dd is shown exactly as received.
                    textViewDatesIni.setText(simpleDateFormatVideo.format(simpleDateFormatDataBase.parse(inicio)));

                }catch (Exception e){
                    textViewDatesIni.setText(inicio);
                }

                fim = dataJsonObj.getString("fim");
                try {
                    textViewDatesFin.setText(simpleDateFormatVideo.format(simpleDateFormatDataBase.parse(fim)));

                }catch (Exception e){
                    textViewDatesFin.setText(fim);
                }
                // Teacher name and staff number are optional, and they keep their previous values
                // when absent; they fill the message screen opened from a row.
                if (dataJsonObj.has("Professor")) Professor = dataJsonObj.getString("Professor");
                if (dataJsonObj.has("numFuncionario")) numFuncionario = dataJsonObj.getString("numFuncionario");
                // org.json returns a JSON null as the text "null", which is shown as ---.
                if(dataJsonObj.getString("massa_gorda")==null||dataJsonObj.getString("massa_gorda").equalsIgnoreCase("null")){
                    massaGorda= "---";
                }else {
                    massaGorda= dataJsonObj.getString("massa_gorda");
                }

                // Starts from a lead-in text and appends one phrase for each flag equal to 1,
                // ending with a period. For example, cifose=1 and every other flag 0 gives the
                // lead-in, pathologies_2 and ".". A missing or non-numeric flag replaces the whole
                // text with the no-pathologies string.
                String patologias = "";
                try{
                    patologias = mainActivity.getSafeString(R.string.pathologies_1);

                    if (Integer.parseInt(dataJsonObj.getString("cifose")) == 1)
                        patologias += mainActivity.getSafeString(R.string.pathologies_2);
                    if (Integer.parseInt(dataJsonObj.getString("hiperlordose")) == 1)
                        patologias += mainActivity.getSafeString(R.string.pathologies_3);
                    if (Integer.parseInt(dataJsonObj.getString("escleose")) == 1)
                        patologias += mainActivity.getSafeString(R.string.pathologies_4);
                    if (Integer.parseInt(dataJsonObj.getString("costa_plana")) == 1)
                        patologias += mainActivity.getSafeString(R.string.pathologies_5);
                    if (Integer.parseInt(dataJsonObj.getString("genorecurvado")) == 1)
                        patologias += mainActivity.getSafeString(R.string.pathologies_6);
                    if (Integer.parseInt(dataJsonObj.getString("genoflexo")) == 1)
                        patologias += mainActivity.getSafeString(R.string.pathologies_7);
                    if (Integer.parseInt(dataJsonObj.getString("genovalgo")) == 1)
                        patologias += mainActivity.getSafeString(R.string.pathologies_8);
                    if (Integer.parseInt(dataJsonObj.getString("genovaro")) == 1)
                        patologias += mainActivity.getSafeString(R.string.pathologies_9);
                    if (Integer.parseInt(dataJsonObj.getString("pe_plano")) == 1)
                        patologias += mainActivity.getSafeString(R.string.pathologies_10);
                    if (Integer.parseInt(dataJsonObj.getString("pe_cavo")) == 1)
                        patologias += mainActivity.getSafeString(R.string.pathologies_11);
                    if (Integer.parseInt(dataJsonObj.getString("pe_supinado")) == 1)
                        patologias += mainActivity.getSafeString(R.string.pathologies_12);
                    if (Integer.parseInt(dataJsonObj.getString("pe_pronado")) == 1)
                        patologias +=mainActivity.getSafeString(R.string.pathologies_13);
                    if (Integer.parseInt(dataJsonObj.getString("pe_abduto")) == 1)
                        patologias += mainActivity.getSafeString(R.string.pathologies_14);
                    if (Integer.parseInt(dataJsonObj.getString("pe_convergente")) == 1)
                        patologias += mainActivity.getSafeString(R.string.pathologies_15);
                    patologias += ".";
                }catch (Exception e){
                    if (mainActivity != null) patologias=mainActivity.getSafeString(R.string.no_pathologies);
                }


                // Each value is written with a leading space and, for height, weight and
                // frequency, with a unit suffix. apply() saves asynchronously. Any key missing
                // from the entry throws, and the method returns false.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("programaTreino", String.format(mainActivity.getSafeString(R.string.training_plan_7),dataJsonObj.getString("Objectivo")));
                editor.putString("emailProf", dataJsonObj.getString("email"));
                editor.putString("metodoTreino", " " + dataJsonObj.getString("metodoTreino"));
                editor.putString("modoAplicacao", " " + dataJsonObj.getString("modoAplicacao"));
                editor.putString("tipoTrabalhoMuscular", " " + dataJsonObj.getString("tipoTrabalhoMuscular"));
                editor.putString("intensidade", " " + dataJsonObj.getString("intensidade"));
                editor.putString("altura", " " + dataJsonObj.getString("altura") + "cm");
                editor.putString("peso", " " + dataJsonObj.getString("peso") + "Kg");
                editor.putString("massa_gorda",massaGorda);
                editor.putString("frequenciaTreino", " " + dataJsonObj.getString("frequencia") + "x p/ semana");
                editor.putString("observacoesTreino", " " + dataJsonObj.getString("observacoes"));
                editor.putString("professor", " " + dataJsonObj.getString("Professor"));
                // The plan type preference is always written as the same fixed label, whatever the
                // response holds.
                editor.putString("tipoPlanoTreino", "MUSCULAÇÃO");
                editor.putString("inicioPlano", dataJsonObj.getString("inicio"));
                editor.putString("fimPlano", dataJsonObj.getString("fim"));
                editor.putString("patologias", patologias);
                editor.apply();

            }

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();

        }
        return false;
    }

    /**
     * Turns the full response into screen state in a fixed order: header, server time, open plans,
     * selected letter, plan letters, exercises, evolution types, and finally the layout. Any
     * exception after the header step returns false, and the screen keeps whatever it had already
     * set.
     */
    public boolean parseTrainPlan(String planos_cliente){

        JSONObject obj;

        if(!preencherDadosPlanoTreino(planos_cliente))
            return false;
        try {

            obj = new JSONObject(planos_cliente);
            // currDateTime is required; without it the parse fails before the open plans are read.
            changeDateTime(obj.getString("currDateTime"));
            if(new JSONObject(planos_cliente).has("hasPlanInitiatedMessage")){
                hasPlanInitiatedMessage = new JSONObject(planos_cliente).getString("hasPlanInitiatedMessage");
            }
            JSONArray jsonArrayOpenPlans = obj.getJSONArray("getOpenPlans");

            // Both maps are created lazily and cleared on every parse, so a reload replaces the
            // open-plan state instead of merging with it.
            openPlans.clear();
            if(relOpenPlanDate==null){
                relOpenPlanDate=new HashMap<>();
            }
            relOpenPlanDate.clear();
            if(relOpenPlanIdHist==null){
                relOpenPlanIdHist=new HashMap<>();
            }
            relOpenPlanIdHist.clear();
            for (int i = 0; i < jsonArrayOpenPlans.length(); i++) {
                JSONObject nomePlanos = jsonArrayOpenPlans.getJSONObject(i);
                // Only the first character of nome is the plan letter, and every map is keyed by
                // it.
                openPlans.add(nomePlanos.getString("nome").charAt(0));
                relOpenPlanIdHist.put(nomePlanos.getString("nome").charAt(0),nomePlanos.getInt("idClientesHistoricoTreinosAtividadesGrupo"));
                try {
                    relOpenPlanDate.put(nomePlanos.getString("nome").charAt(0),simpleDateFormatDataBase.parse(nomePlanos.getString("data_registo")));
                } catch (ParseException e) {
                    // A start date that does not parse falls back to the device's current time, so
                    // the duration of that plan starts near zero.
                    relOpenPlanDate.put(nomePlanos.getString("nome").charAt(0),new Date());
                }
            }
            // The most recently listed open plan is selected. Only when no plan was ever selected
            // is defaultPlan used, so a reload without open plans keeps the letter chosen before.
            if(openPlans.size()>0)
                changePlan(openPlans.get(openPlans.size()-1));

            if(plano==null)
                changePlan(obj.getString("defaultPlan").charAt(0));

            if(getNumberTrainingPlans == null)
                getNumberTrainingPlans = new ArrayList<Character>();
            else
                getNumberTrainingPlans.clear();

            JSONArray jsonArray = obj.getJSONArray("getNumberTrainingPlans");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject nomePlanos = jsonArray.getJSONObject(i);

                getNumberTrainingPlans.add(nomePlanos.getString("plano").charAt(0));

            }

            // Stores the default video link in a static field of VirtualGymSeePlanFragment, read
            // from there by other screens.
            VirtualGymSeePlanFragment.defaultVideoLink=(new JSONObject(planos_cliente)).getString("defaultVideoLink");
            JSONArray planos = (new JSONObject(planos_cliente)).getJSONArray("planExercises");

            // The exercise list is rebuilt only when the plan id changed
            if(planoTreino.idPlanoTreino==null || !planoTreino.idPlanoTreino.equals(id_planoTreino)){
                // Dropping and recreating the singleton gives an empty list for the new id. When
                // the id is unchanged the old list stays, so records edited locally survive a
                // reload of the same plan.
                planoTreino.removeSingletonInstance();
                planoTreino = ListaPlanoTreino.getSingletonInstance();
                planoTreino.idPlanoTreino = id_planoTreino ;
                for (int i = 0; i < planos.length(); i++) {
                    JSONObject jsonObject = planos.getJSONObject(i);
                    SubPlanoTreino exercicio = null;
                    // typePlan arrives as text; a value that is not a number throws and fails the
                    // whole parse.
                    switch (Integer.parseInt(jsonObject.getString("typePlan"))) {
                      /*
                      1 - Treino Funcional
                      2 - Cardio Fitness
                      3 - Musculação
                      4 - Alongamentos
                      5 - Aulas Grupo
                     */
                        case 1:
                            exercicio = new TreinoFuncional(
                                    jsonObject.getString("plano").charAt(0),
                                    jsonObject.getString("nome"),
                                    jsonObject.getString("sequencia"),
                                    jsonObject.getString("series"),
                                    jsonObject.getString("carga"),
                                    jsonObject.getString("repeticoes"),
                                    jsonObject.getString("intervalo"),
                                    "",
                                    jsonObject.getString("especificacao"),
                                    jsonObject.getString("id"),
                                    jsonObject.getInt("idGruposMusculares"),
                                    jsonObject.getString("descricao"),
                                    jsonObject.getString("tempo"),
                                    jsonObject.getString("observacoes"),
                                    jsonObject.getString("regCarga"),
                                    jsonObject.getString("regRepeticoes"));
                            // The machine number is kept separately for display; group classes
                            // never set it.
                            exercicio.numeroMaqNew = jsonObject.getString("numeroMaq");
                            break;
                        case 2:
                            exercicio = new CardioFitness(
                                    jsonObject.getString("plano").charAt(0),
                                    jsonObject.getString("nome"),
                                    jsonObject.getString("sequencia"),
                                    jsonObject.getString("tempo"),
                                    jsonObject.getString("velocidade"),
                                    jsonObject.getString("inclinacaoNivel"),
                                    jsonObject.getString("FCT"),
                                    "",
                                    jsonObject.getString("especificacao"),
                                    jsonObject.getString("id"),
                                    jsonObject.getString("observacoes"),
                                    jsonObject.getString("regDistancia"),
                                    jsonObject.getString("regCalorias"),
                                    jsonObject.getString("regFC"));
                            exercicio.numeroMaqNew = jsonObject.getString("numeroMaq");
                            break;
                        case 3:
                            exercicio = new Musculacao(
                                    jsonObject.getString("plano").charAt(0),
                                    jsonObject.getString("nome"),
                                    jsonObject.getString("sequencia"),
                                    jsonObject.getString("series"),
                                    jsonObject.getString("carga"),
                                    jsonObject.getString("repeticoes"),
                                    jsonObject.getString("intervalo"),
                                    "",
                                    jsonObject.getString("especificacao"),
                                    jsonObject.getString("id"),
                                    jsonObject.getInt("idGruposMusculares"),
                                    jsonObject.getString("descricao"),
                                    jsonObject.getString("id_along"),
                                    jsonObject.getString("numeroMaq"),
                                    jsonObject.getString("observacoes"),
                                    jsonObject.getString("regCarga"),
                                    jsonObject.getString("regCargaRM"));
                            exercicio.numeroMaqNew = jsonObject.getString("numeroMaq");
                            break;
                        case 4:
                            exercicio = new Alongamentos(
                                    jsonObject.getString("plano").charAt(0),
                                    jsonObject.getString("nome"),
                                    jsonObject.getString("sequencia"),
                                    jsonObject.getString("series"),
                                    jsonObject.getString("tempo"),
                                    "",
                                    jsonObject.getString("especificacao"),
                                    jsonObject.getString("id"),
                                    jsonObject.getInt("idGruposMusculares"),
                                    jsonObject.getString("descricao"),
                                    jsonObject.getString("observacoes"));
                            exercicio.numeroMaqNew = jsonObject.getString("numeroMaq");
                            break;
                        case 5:
                            exercicio = new AulasGrupo(
                                    jsonObject.getString("plano").charAt(0),
                                    jsonObject.getString("nome"),
                                    jsonObject.getString("sequencia"),
                                    jsonObject.getString("dia_semana"),
                                    jsonObject.getString("hora"),
                                    jsonObject.getString("duracao"),
                                    jsonObject.getString("gasto_calorico"),
                                    jsonObject.getString("localAtividade"),
                                    jsonObject.getString("nickname"),
                                    jsonObject.getString("numFuncionario"),
                                    jsonObject.getString("nome_imagem"),
                                    jsonObject.getString("descricao_breve"),
                                    jsonObject.getString("code"),
                                    jsonObject.getString("lotacaoTotal"),
                                    jsonObject.getString("especificacao"),
                                    jsonObject.getString("id"),
                                    jsonObject.getString("observacoes"));
                            break;
                        default:
                            // Unknown types are skipped, but their lastRecords array is still read
                            // below, so a missing key there fails the whole parse.
                            exercicio = null;
                            break;
                    }
                    if(exercicio!=null)
                        planoTreino.insereExercicio(exercicio);
                    JSONArray lastRecordsJsonArray = jsonObject.getJSONArray("lastRecords");
                    SubPlanoTreino.Record record;
                    if(exercicio!=null){
                        for (int j = 0; j < lastRecordsJsonArray.length(); j++) {
                            JSONObject record1 = (JSONObject) lastRecordsJsonArray.get(j);
                            // A serie given as the text "null" becomes series 1.
                            record = new SubPlanoTreino.Record(record1.getInt("id"), record1.getInt("fk_idRelacaoEvolucaoGruposTreino"),
                                    record1.getString("registo"),
                                    record1.getInt("idEvolucoesTreino"),
                                    record1.getString("descricao"), record1.getString("iconName"),
                                    record1.getString("abreviaturaDescricao"),
                                    (!record1.getString("serie").equals("null")) ?record1.getInt("serie"):1,
                                    record1.getInt("fk_idClientesHistoricoTreinosAtividadesGrupo"));
                            exercicio.addLastRecord(record);
                        }
                        exercicio.setVideo(jsonObject.getString("hasVideo"));
                        // Only the text "1" counts as finished.
                        exercicio.setFinalizado(jsonObject.getString("finalizado").equals("1"));
                        exercicio.setId_planoExercicio(Integer.parseInt(jsonObject.getString("id_planoExercicio")));
                        // Muscle groups are optional per exercise.
                        if(jsonObject.has("grupos")){
                            JSONArray jsonArrayGruposMusculares = jsonObject.getJSONArray("grupos");
                            for (int k = 0; k < jsonArrayGruposMusculares.length(); k++) {
                                JSONObject obj1 = jsonArrayGruposMusculares.getJSONObject(k);
                                exercicio.grupoMusculares.add(new SubPlanoTreino.GrupoMuscular(obj1.getInt("idGruposMusculares"), obj1.getString("descricao"), obj1.getString("tag")));
                            }
                        }
                    }
                }
            }

            // Evolution types are grouped by idGruposPlanoTreino, the same 1 to 4 type code the
            // adapter uses to find a row's editable values. For example, two entries with id 3
            // become one list of two under key 3.
            JSONArray jsonArrayEvolutions = (new JSONObject(planos_cliente)).getJSONArray("evolutionsTypes");
            HashMap<Integer,ArrayList<EvolucaosPlanoTreino>> evolucaosPlanoTreinoLink = new HashMap<>();
            for (int i = 0; i < jsonArrayEvolutions.length(); i++) {
                JSONObject jsonObjectEvolutions = jsonArrayEvolutions.getJSONObject(i);
                Integer idGruposPlanoTreino = jsonObjectEvolutions.getInt("idGruposPlanoTreino");
                EvolucaosPlanoTreino evolucaosPlanoTreino = new EvolucaosPlanoTreino(jsonObjectEvolutions.getInt("idRelacaoEvolucaoGruposTreino"),
                        idGruposPlanoTreino,
                        jsonObjectEvolutions.getString("descricaoGrupoTreino"),
                        jsonObjectEvolutions.getString("chartIndex"),
                        jsonObjectEvolutions.getInt("idEvolucoesTreino"),
                        jsonObjectEvolutions.getString("descricao"),
                        jsonObjectEvolutions.getString("iconName"),
                        jsonObjectEvolutions.getString("abreviaturaDescricao"),
                        jsonObjectEvolutions.getString("tipoResposta"),
                        jsonObjectEvolutions.getString("regex"));
                if(evolucaosPlanoTreinoLink.containsKey(idGruposPlanoTreino)){
                    evolucaosPlanoTreinoLink.get(idGruposPlanoTreino).add(evolucaosPlanoTreino);
                }else {
                    evolucaosPlanoTreinoLink.put(idGruposPlanoTreino, new ArrayList<EvolucaosPlanoTreino>());
                    evolucaosPlanoTreinoLink.get(idGruposPlanoTreino).add(evolucaosPlanoTreino);
                }
            }
            planoTreino.setEvolucoesPlanoTreino(evolucaosPlanoTreinoLink);
            // The layout is built last, once plano, the letters and the exercise list all exist.
            setLayout();
            return true;
        }catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void setDuration(Boolean clear){
        // The start time comes from relOpenPlanDate for the selected letter. With no start date at
        // all, nothing is shown or scheduled.
        if(relOpenPlanDate.containsKey(plano)){
            data_registo = relOpenPlanDate.get(plano);
        }
        if(data_registo==null){
            return;
        }
        // clear=true cancels any running chain before a new Timer is created, so only one chain of
        // ticks updates the label.
        if(clear){
            if (timer != null){
                timer.cancel();
            }
            timer = null;
        }
        if(timer==null){
            timer = new Timer();
        }
        // diffOriginal is recomputed from currDateTime plus the time since it arrived only on the
        // first call or on clear; later ticks reuse the running value so the display keeps
        // counting from where it was.
        if(diffOriginal==null || clear) {
            // Elapsed = server time + ms since that time arrived − plan start. For example, a
            // server time 60000 ms after the start, received 5000 ms ago, gives 65000 ms, shown as
            // 00:01:05.
            diffOriginal = (currDateTime.getTime() + (SystemClock.elapsedRealtime() - currDateTimeRealtime) - data_registo.getTime());
        }
        long diff = diffOriginal;

        // Splits milliseconds into whole hours, minutes and seconds. 3723000 ms gives 1 h, 2 min
        // and 3 s, shown as 01:02:03; hours above 99 simply print more digits.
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
            // The label must change on the UI thread, and the ticks arrive on the Timer's
            // background thread.
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textViewDuration.setText(duration.toString());
                }
            });
            // Captures the timer this tick belongs to. If changePlan has since replaced the timer,
            // the old tick finds a mismatch and stops, so two chains never overlap.
            final Timer scheduledTimer = timer;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (scheduledTimer != timer) {
                                return;
                            }
                            if (diffOriginal != null) {
                                // Each tick adds one second to the running value;
                                // setDuration(false) then reuses it instead of recomputing, and
                                // schedules the next one-shot tick.
                                diffOriginal+=1000;
                            }
                            if(!finishTimer) {
                                // Once the fragment is detached, getActivity() is null and the
                                // chain ends.
                                if (getActivity() != null) {
                                    setDuration(false);
                                }
                            }
                        }
                    });
                }
            }, 1000);

        }catch (Exception e){
        }
    }


    /**
     * Checks whether any exercise of the current letter is unfinished. If so it shows a dialog
     * listing them: the negative button finishes without adding them, the positive one adds them.
     * With everything finished the plan is finished directly. corMensagem, when given, is placed
     * above the standard message.
     */
    public void finalizeTrainingPlanRequest(final Boolean startCurrentPlan, String corMensagem, final TrainingPlanInfo info){
        Boolean unFinishedExercsies = false;
        for(SubPlanoTreino subPlanoTreino : planoTreino.receberListaExercicios(plano)){
            if(!subPlanoTreino.getFinalizado()){
                unFinishedExercsies=true;
                break;
            }
        }
        if(unFinishedExercsies){
            String message =  mainActivity.getSafeString(R.string.finish_train_message);
            if(corMensagem!=null){
                message = corMensagem+"\n\n"+ mainActivity.getSafeString(R.string.finish_train_message);
            }

            LayoutInflater inflaterDialog = LayoutInflater.from(mainActivity);
            final LayoutUtilities.CustomFinishExerciseDialog dialog = new LayoutUtilities.CustomFinishExerciseDialog(mainActivity, inflaterDialog, planoTreino.receberListaExercicios(plano),planoTreino.getEvolucoesPlanoTreino(), mainActivity.getSafeString(R.string.finish_train_title), message);
            dialog.setButtonNegative(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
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


    /**
     * Posts the end of the session for the selected letter. When insertUnfinishedExercises is true
     * it also sends the exercises flagged finishExerciseAutomatic and their non-empty records. On
     * success it either reloads the plan screens, starts the same letter again, or opens the
     * resume screen.
     */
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
                    // Only exercises whose finishExerciseAutomatic flag is set are included.
                    if (subPlanoTreinoAux.finishExerciseAutomatic) {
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
                            // Empty and "-" values are not real registrations, and records of an
                            // unknown type (0) are left out too.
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
                jsonParams.put("listOfExercises",listOfExercisesJSON);
            }

            StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");


            // A local preferences object shadows the field here; both point to the same
            // "com.virtualgym" file.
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
                                // A rejected token stores every argument for code 3 and returns
                                // before the dialog is hidden, so the replay can still close the
                                // same dialog.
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
                        int success = Integer.parseInt(jsonObject.getString("successFinishTrainingPlanOfClient"));
                        if (success==1) {

                            OVGSurveyDialog.getSingletonInstance(mainActivity).checkForSurveys(2);


                            customProgres.hideProgress();
                            // With an info object the last-open plan is remembered and all screens
                            // reload. Without one, startCurrentPlan decides between starting the
                            // letter again and showing its resume.
                            if(info!=null){
                                LoginUtilities.lastOpenPlan = info;
                                mainActivity.closeAllFragmentsAndReload(MenuTitles.title_Plano_Treino,MenuTitles.title_Plano_Treino);
                            }else{
                                if (startCurrentPlan) {
                                    startTrainingPlanRequest();
                                } else {
                                    VirtualGymTrainningPlanResumeFragment.fromFinalize=true;
                                    Fragment resumeFragment = new VirtualGymTrainningPlanResumeFragment();
                                    Bundle args = new Bundle();
                                    // The resume screen gets the ended session's history id and
                                    // letter.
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
                    // The finish dialog closes after success or error, but not on the
                    // token-renewal path, which returned earlier.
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

    /**
     * Configures CountdownTimerService through static fields and restarts it. A non-zero intervals
     * runs a rest countdown; otherwise timeDuration runs a duration countdown. The service is
     * stopped first, with canceledOnStart set, so the fields can be changed before it starts
     * again.
     */
    public void startService(final SubPlanoTreino subPlanoTreinoAux, ViewHolder holder, final Integer intervals, final Integer timeDuration, final int idGrupoTreino){
        CountdownTimerService.canceledOnStart = true;

        final Intent i = new Intent(mainActivity, CountdownTimerService.class);
        mainActivity.stopService(i);
        if(intervals!=0){
            final ViewHolder holderFinal = holder;
            holderFinal.imageViewPlay.setImageResource(R.drawable.pause);
            // The length is reset only after a full stop or when another exercise starts. Resuming
            // a paused countdown on the same item keeps the seconds already held in
            // CountdownTimerService.seconds.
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


        currentTimerItem = subPlanoTreinoAux;




        // From here the timer counts as running; the holder becomes the target of the receiver's
        // updates.
        isStopped = false;
        isPaused = false;
        currentTimerHolder = holder;
        // Only the non-zero length is remembered, so a rest start does not erase the last duration
        // length, and the other way round.
        if(intervals!=0){
            currentTimerIntervalo = intervals;
        }
        if(timeDuration!=0) {
            currentTimerDuracao = timeDuration;
        }
        final Intent iStart = new Intent(mainActivity, CountdownTimerService.class);
        mainActivity.startService(iStart);
    }

    /**
     * Shows play icons and marks the countdown paused. After a reset (isStopped) both labels go
     * back to their full lengths. Stopping the service is wrapped, and any error is ignored.
     */
    public void stopService(){
        if(currentTimerHolder!=null) {
            currentTimerHolder.imageViewPlay.setImageResource(R.drawable.play_210);
            currentTimerHolder.imageViewPlayDuration.setImageResource(R.drawable.play_210);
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

        try {
            final Intent i = new Intent(mainActivity, CountdownTimerService.class);
            mainActivity.stopService(i);
        }catch (Exception e){
        }
    }

    /**
     * The header title action opens plan selection. Unsaved edits trigger the same Yes/No prompt
     * as leaving the screen: Yes saves them first, No leaves without saving.
     */
    @Override
    public void performTitleAction() {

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

                        // Same save path as in goBackOperation: only edited records, refreshed by
                        // position because no holder is given.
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
        // The title is underlined with the plan type's description, or with the current title text
        // if there is none. The message badge shows when the stored unread count is not "0".
        if (info!=null){
            if(info.descricaoTipoPlano!=null)
                titleView.setText(Html.fromHtml("<u>"+info.descricaoTipoPlano+"</u>"));
            else
                titleView.setText(Html.fromHtml("<u>"+titleView.getText().toString()+"</u>"));

            LayoutUtilities.setLeftDrawable(mainActivity, titleView, R.drawable.historico_110, LayoutUtilities.dp2px(mainActivity, 15));
            viewMsgCount.setVisibility(prefs.getString("numUnreadedPlans", "0").equals("0") ? View.GONE : View.VISIBLE);

        }
    }

    private String removeLeadingZeros(String input) {
        // Strips leading zeros but always leaves at least one character: "007" becomes "7" and
        // "00" becomes "0".
        return input.replaceFirst("^0+(?!$)", "");
    }

    /**
     * Posts a prepared addEvolutionBySeries body; the caller has already applied the change
     * locally. A flag other than 1, an unreadable body or a network failure undoes that change
     * through revertFailedSerie. A status outside 2xx queues the request as code 4.
     */
    private void finishCurrentSerie(final JSONObject jsonInput, final Integer serie, final ArrayList<SubPlanoTreino.Record> arrayListToReset, final SubPlanoTreino item, final Boolean onlyEdited) {

        // jsonInput must be non-null: it is serialized here without a check.
        StringEntity entity = new StringEntity(jsonInput.toString(),"UTF-8");

        SharedPreferences prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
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
                    if (jsonObject.has("status") && (jsonObject.getInt("status")<200 || jsonObject.getInt("status")>299))
                    {
                        reloadRequest = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if(reloadRequest)
                {
                    // All arguments are kept so the replay can rebuild the same rollback if the
                    // retried post fails.
                    mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                    mAccessTokenUtilities.registerObserver(VirtualGymInitTrainningPlanFragment.this);
                    requestToReload = 4;
                    jsonInputToReload = jsonInput;
                    itemToReload = item;
                    arrayListToReload = arrayListToReset;
                    serieToReload = serie;
                    onlyEditedToReload = onlyEdited;
                    ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                }
                else
                {
                    try {
                        JSONObject response = new JSONObject(responseString);
                        Integer result = Integer.parseInt(response.getString("successAddEvolutionBySeries"));
                        if (result != 1)
                        {
                            revertFailedSerie(jsonInput, serie, arrayListToReset, item, onlyEdited);
                        }
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                        revertFailedSerie(jsonInput, serie, arrayListToReset, item, onlyEdited);
                    }
                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                revertFailedSerie(jsonInput, serie, arrayListToReset, item, onlyEdited);
            }
        });

    }

    /**
     * Marks the records listed in a failed save as edited again, then reverts the local update.
     */
    private void revertFailedSerie(JSONObject jsonInput, Integer serie, ArrayList<SubPlanoTreino.Record> arrayListToReset, SubPlanoTreino item, Boolean onlyEdited) {
        if (arrayListToReset == null) {
            // Only in save mode: each sent entry is matched to a record by series and relation id,
            // and that record is flagged edited again. This lets the onlyEdited test in
            // finishCurrentSerieNotSucessProcess match it, since the save had cleared the flag.
            // For example, a sent serie 2 with relation 7 re-flags the record with serie 2 and
            // relation 7.
            JSONArray sent = jsonInput.optJSONArray("listOfEvolution");
            for (int i = 0; sent != null && i < sent.length(); i++) {
                JSONObject entry = sent.optJSONObject(i);
                for (SubPlanoTreino.Record record : item.getLastRecord()) {
                    if (entry != null && entry.optInt("serie") == record.serie && entry.optInt("fk_idRelacaoEvolucaoGruposTreino") == record.idRelacaoEvolucaoGruposTreino) {
                        record.editedAndNotSaved = true;
                    }
                }
            }
        }
        // The undo then runs with the same mode, series and item as the failed request.
        finishCurrentSerieNotSucessProcess(serie, arrayListToReset, item, onlyEdited);
    }

    /**
     * Builds the addEvolutionBySeries body and applies the result locally before posting. When
     * arrayListToReset is null it saves qualifying records; otherwise it sends an empty value for
     * each listed record, which clears them. With nothing to send it warns and returns without a
     * request.
     */
    private void finishCurrentSerie(ViewHolder holder, final SubPlanoTreino item, int type, final ArrayList<SubPlanoTreino.Record> arrayListToReset, final Boolean onlyEdited, final ArrayList<EvolucaosPlanoTreino> evolutions) {
        JSONObject jsonObject = new JSONObject();
        int serieFinished = 0;
        // Starts true and turns false when any saved record already belonged to this session. That
        // marks a re-save of a series done earlier, and the series does not advance; for example,
        // a first save of series 2 moves currentSerie to 3, while a later edit of series 2 leaves
        // it at 2.
        boolean haveAtLeastOnloadedRegsBeforeChange = true;
        try {
            jsonObject.put("fk_idClientesHistoricoTreinosAtividadesGrupo", fk_idClientesHistoricoTreinosAtividadesGrupo);
            JSONArray listOfEvolutionBySeries = new JSONArray();
            if(arrayListToReset == null) {
                for (SubPlanoTreino.Record record : item.getLastRecord()) {
                    // A record qualifies when it has a value other than "" or "-" and is selected.
                    // It must also either be in the current series without onlyEdited, or be
                    // edited-and-unsaved with onlyEdited. The same condition is repeated in the
                    // success handler; the failure handler matches the finished series instead.
                    if((record.serie.equals(item.currentSerie) && !record.registo.equals("") && !record.registo.equals("-") && record.selectedToRegist && !onlyEdited) || (!record.registo.equals("") && !record.registo.equals("-") && record.selectedToRegist && onlyEdited && record.editedAndNotSaved)) {
                        JSONObject jsonObjectAux = new JSONObject();
                        record.registo = removeLeadingZeros(record.registo);
                        jsonObjectAux.put("registo",   record.registo);
                        jsonObjectAux.put("idExercicio", item.getIdExercicio());
                        jsonObjectAux.put("fk_idRelacaoEvolucaoGruposTreino", record.idRelacaoEvolucaoGruposTreino);
                        jsonObjectAux.put("fk_numSocio", prefs.getString("numSocio", "0"));
                        jsonObjectAux.put("serie", record.serie);
                        jsonObjectAux.put("type", type);


                        // serieFinished ends as the series of the last matching record; the
                        // success and undo steps use it.
                        serieFinished = record.serie;
                        listOfEvolutionBySeries.put(jsonObjectAux);
                        if(record.fk_idClientesHistoricoTreinosAtividadesGrupo.equals(fk_idClientesHistoricoTreinosAtividadesGrupo)) {
                            haveAtLeastOnloadedRegsBeforeChange = false;
                        }
                        // The record is tagged to the session and marked saved at once; an undo
                        // resets both if the post fails.
                        record.fk_idClientesHistoricoTreinosAtividadesGrupo = fk_idClientesHistoricoTreinosAtividadesGrupo;
                        record.editedAndNotSaved = false;
                    }
                }
            } else {
                // Delete mode: each record is sent with an empty value, its value is kept in
                // registoSaved so an undo can restore it, and it is detached from the session (fk
                // 0).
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
                    record.registoSaved = record.registo;
                    record.fk_idClientesHistoricoTreinosAtividadesGrupo = 0;
                    record.editedAndNotSaved = false;
                }
            }

            ArrayList<Integer> descricaoEvolutions = new ArrayList<>();

            if(listOfEvolutionBySeries.length() != 0) {
                jsonObject.put("listOfEvolution", listOfEvolutionBySeries);
            } else {
                // With nothing to send, the warning lists each evolution description once, keyed
                // by idEvolucoesTreino and joined by ";".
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
        // The local success step runs before the post, so the row updates at once; the async post
        // then confirms it or undoes it.
        finishCurrentSerieSucessProcess(holder, serieFinished, haveAtLeastOnloadedRegsBeforeChange, arrayListToReset, item, type, onlyEdited, evolutions);

        finishCurrentSerie(jsonObject, serieFinished, arrayListToReset, item, onlyEdited);


    }



    /**
     * Applies a save or delete to the item before the server answers. A save marks the series
     * finished and advances currentSerie when reset is true, capped at the series count: with 3
     * series and current 3 it becomes 4 and then 3 again. A delete takes the series off
     * finishSeries once no session records with a value remain in the current series.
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

        // Without a holder, evolutions or adapter the row is refreshed by position; otherwise the
        // bound row is redrawn directly through checkColapse.
        if(adapter == null || holder == null || evolutions == null) {
            int position = getPositionOfItem(item);
            refreshList(position);
        } else {
            adapter.checkColapse(holder, item, evolutions);
        }
    }

    /**
     * -1 means the item was not found, so the whole list is redrawn.
     */
    private void refreshList(int position) {
        if(adapter != null) {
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
            // A null adapter throws, which is caught and reported as -1.
            position = adapter.items.indexOf(item);
        }catch(Exception ignored) {

        }
        return position;
    }

    /**
     * Undoes the local change after a failed save or delete and tells the user. A failed save
     * reopens the series and marks its records unsaved again; a failed delete restores each value
     * from registoSaved, tags it to the session again and relists the series as finished. The row
     * is then refreshed by position.
     */
    private void finishCurrentSerieNotSucessProcess(Integer serie, final ArrayList<SubPlanoTreino.Record> arrayListToReset, final SubPlanoTreino item, Boolean onlyEdited) {
        if(arrayListToReset == null) {
            final LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(mainActivity, "Falha ao registar", "Não foi possivel efetuar o(s) registo(s) do exercicio:\n" + item.getNome() + ".\n\nPor favor, tente novamente.").setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
            dialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Closing the dialog scrolls the list to the exercise that failed.
                        listViewExercises.scrollToPosition(adapter.items.indexOf(item));
                    } catch (Exception e) {

                    }
                    dialog.hideDialog();
                }
            });
            dialog.showDialog();
            item.finishSeries.remove(serie);

            for(SubPlanoTreino.Record record: item.getLastRecord()) {
                // The onlyEdited clause matches only because revertFailedSerie re-flagged the sent
                // records just before this runs.
                if((record.serie.equals(serie) && !record.registo.equals("") && !record.registo.equals("-") && record.selectedToRegist && !onlyEdited) || (!record.registo.equals("") && !record.registo.equals("-") && record.selectedToRegist && onlyEdited && record.editedAndNotSaved)) {
                    record.fk_idClientesHistoricoTreinosAtividadesGrupo = 0;
                    record.editedAndNotSaved = true;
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

    /**
     * Opens the exercise details screen with the letter, notes, start date and the row's index
     * within the current letter's list.
     */
    private void openDetails(Integer pos) {
        Fragment virtualGymExerciseDetailsFragment = new VirtualGymExerciseDetailsFragment();

        // Creating a bundle to receive arguments
        Bundle arguments = new Bundle();

        // Send the plan identifier to the VirtualGymExerciseDetailsFragment
        arguments.putChar("plano", plano);

        // Send plan comments to the VirtualGymExerciseDetailsFragment
        arguments.putString("observacoes", observacoes);

        // Sending the plan's registration date to the VirtualGymExerciseDetailsFragment
        arguments.putSerializable("data_registo", data_registo);

        // Send the plan's date of registration to the VirtualGymExerciseDetailsFragment
        arguments.putSerializable("data_registo", data_registo);

        // Send the Item of the Exercise
        arguments.putInt("position", pos);

        //Putting Bundle to the child Fragment
        virtualGymExerciseDetailsFragment.setArguments(arguments);

        mainActivity.changeFragment(mainActivity.getSafeString(R.string.exercicse_details_label_2), false, virtualGymExerciseDetailsFragment);
    }

    /**
     * Binds one row per exercise of the selected letter. Only one row is expanded at a time, which
     * lets every row share the same recycled series views and value cells: each rebuild detaches
     * them from their previous parent first.
     */
    class CustomAdapter extends RecyclerView.Adapter<ViewHolder> {

        // Holder of the expanded item
        ViewHolder holderExpanded;
        LayoutInflater inflater = LayoutInflater.from(mainActivity);
        // Reference to the subplan that is expanded
        SubPlanoTreino itemExpanded;
        // ArrayList with the series item Views
        ArrayList<View> seriesViewRecicler = new ArrayList<>();
        // ArrayList with the View values to edit
        ArrayList<View> valuesViewRecicler = new ArrayList<>();
        // Map of each View to its TextWatcher
        HashMap<View, TextWatcher> allTextWatcher = new HashMap<>();
        // Save a View that when it is clicked we avoid expanding
        View finishSeriesViewRecicler;

        // LinearLayoutManager of the list
        LinearLayoutManager linearLayoutManager;
        List<SubPlanoTreino> items;
        // Evolutions of the client's training plan
        HashMap<Integer, ArrayList<EvolucaosPlanoTreino>> evo;
        /**
         * Evolution types are read from the singleton once, when the adapter is created.
         */
        public CustomAdapter(LinearLayoutManager linearLayoutManager, List<SubPlanoTreino> items) {
            this.linearLayoutManager = linearLayoutManager;
            this.items = items;
            evo = planoTreino.getEvolucoesPlanoTreino();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            View rootView = LayoutInflater.from(mainActivity).inflate(R.layout.init_trainning_plan_item, parent, false);
            ViewHolder viewHolder = new ViewHolder(rootView);

            return viewHolder;
        }

        /**
         * Loads the exercise image from the media server, using the exercise id as the file name
         * and resizing it to 50 dp, with a per-type placeholder. The three side bars are coloured
         * by type, and finished exercises override that colour.
         */
        private void setImageResource(ViewHolder viewHolder, SubPlanoTreino subPlanoTreino) {
            String urlImage;
            if (subPlanoTreino.getClass().getSimpleName().equalsIgnoreCase("TreinoFuncional")) { // Functional training
                urlImage = "https://cdn.gym-media.example/media/exercises/treinoFuncional/" + ((TreinoFuncional) subPlanoTreino).getIdExercicio() + ".png";
                Picasso.get().load(urlImage).error(R.drawable.sem_imagem_func).placeholder(R.drawable.sem_imagem_func).resize(LayoutUtilities.dp2px(mainActivity, 50), LayoutUtilities.dp2px(mainActivity, 50)).into(viewHolder.imageViewExercise);
                viewHolder.viewVerticalLabel.setBackgroundResource(R.drawable.func_vertical_label);
                viewHolder.viewVerticalLabel2.setBackgroundResource(R.drawable.func_vertical_label);
                viewHolder.viewVerticalLabel3.setBackgroundResource(R.drawable.func_vertical_label);
            } else if (subPlanoTreino.getClass().getSimpleName().equalsIgnoreCase("CardioFitness")) { // Fitness Cardio
                urlImage = "https://cdn.gym-media.example/media/exercises/cardioFitness/" + ((CardioFitness) subPlanoTreino).getIdExercicio() + ".png";
                Picasso.get().load(urlImage).error(R.drawable.sem_imagem_cardio).placeholder(R.drawable.sem_imagem_cardio).resize(LayoutUtilities.dp2px(mainActivity, 50), LayoutUtilities.dp2px(mainActivity, 50)).into(viewHolder.imageViewExercise);
                viewHolder.viewVerticalLabel.setBackgroundResource(R.drawable.cardio_vertical_label);
                viewHolder.viewVerticalLabel2.setBackgroundResource(R.drawable.cardio_vertical_label);
                viewHolder.viewVerticalLabel3.setBackgroundResource(R.drawable.cardio_vertical_label);
            } else if (subPlanoTreino.getClass().getSimpleName().equalsIgnoreCase("Musculacao")) { // Musculation
                urlImage = "https://cdn.gym-media.example/media/exercises/musculacao/" + ((Musculacao) subPlanoTreino).getIdExercicio() + ".png";
                Picasso.get().load(urlImage).error(R.drawable.sem_imagem_musc).placeholder(R.drawable.sem_imagem_musc).resize(LayoutUtilities.dp2px(mainActivity, 50), LayoutUtilities.dp2px(mainActivity, 50)).into(viewHolder.imageViewExercise);
                viewHolder.viewVerticalLabel.setBackgroundResource(R.drawable.musc_vertical_label);
                viewHolder.viewVerticalLabel2.setBackgroundResource(R.drawable.musc_vertical_label);
                viewHolder.viewVerticalLabel3.setBackgroundResource(R.drawable.musc_vertical_label);
            } else if (subPlanoTreino.getClass().getSimpleName().equalsIgnoreCase("Alongamentos")) { // Stretches
                urlImage = "https://cdn.gym-media.example/media/exercises/alongamentos/" + ((Alongamentos) subPlanoTreino).getIdExercicio() + ".png";
                Picasso.get().load(urlImage).error(R.drawable.sem_imagem_along).placeholder(R.drawable.sem_imagem_along).resize(LayoutUtilities.dp2px(mainActivity, 50), LayoutUtilities.dp2px(mainActivity, 50)).into(viewHolder.imageViewExercise);
                viewHolder.viewVerticalLabel.setBackgroundResource(R.drawable.along_vertical_label);
                viewHolder.viewVerticalLabel2.setBackgroundResource(R.drawable.along_vertical_label);
                viewHolder.viewVerticalLabel3.setBackgroundResource(R.drawable.along_vertical_label);
            }
            if (subPlanoTreino.getFinalizado()) {
                viewHolder.viewVerticalLabel.setBackgroundResource(R.drawable.finished_vertical_label);
                viewHolder.viewVerticalLabel2.setBackgroundResource(R.drawable.finished_vertical_label);
                viewHolder.viewVerticalLabel3.setBackgroundResource(R.drawable.finished_vertical_label);
            }

        }

        /**
         * Exactly one of the three side bars is shown: bar 1 for an unfinished collapsed row, bar
         * 2 for any expanded row, bar 3 for a finished collapsed row.
         */
        private void setVerticalLabel(ViewHolder holder, SubPlanoTreino treino) {
            boolean isFinished = treino.getFinalizado();
            if (!isFinished && holder.relativeLayoutExpanded.getVisibility() == View.GONE) {
                holder.viewVerticalLabel.setVisibility(View.VISIBLE);
                holder.viewVerticalLabel2.setVisibility(View.GONE);
                holder.viewVerticalLabel3.setVisibility(View.GONE);
            } else if (holder.relativeLayoutExpanded.getVisibility() == View.VISIBLE) {
                holder.viewVerticalLabel.setVisibility(View.GONE);
                holder.viewVerticalLabel2.setVisibility(View.VISIBLE);
                holder.viewVerticalLabel3.setVisibility(View.GONE);
            } else if (treino.getFinalizado()) {
                holder.viewVerticalLabel.setVisibility(View.GONE);
                holder.viewVerticalLabel2.setVisibility(View.GONE);
                holder.viewVerticalLabel3.setVisibility(View.VISIBLE);
            } else {
                holder.viewVerticalLabel.setVisibility(View.GONE);
                holder.viewVerticalLabel2.setVisibility(View.GONE);
                holder.viewVerticalLabel3.setVisibility(View.GONE);
            }

        }

        private void checkIfHasVideo(ViewHolder holder, final SubPlanoTreino subPlanoTreino) {
            int hasVideo = View.GONE;
            // The video icon shows only when the value is "1"; "null" and every other value hide
            // it.
            if (!subPlanoTreino.getVideo().equals("null")) {
                String hasVideoStr = subPlanoTreino.getVideo();
                hasVideo = hasVideoStr.equals("1") ? View.VISIBLE : View.GONE;
            }
            holder.imageViewExerciseVideo.setVisibility(hasVideo);
        }

        private void checkIfHasNumber(ViewHolder holder, final SubPlanoTreino item) {
            //numero maquina
            if (!item.numeroMaqNew.equals("0")) {
                holder.textViewNumMaq.setVisibility(View.VISIBLE);
                holder.viewVerticalSeparator4.setVisibility(View.VISIBLE);
                holder.textViewNumMaq.setText(Html.fromHtml("<u>" + item.numeroMaqNew + "</u>"));
                holder.textViewNumMaq.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LayoutUtilities.CustomDialog c1 = new LayoutUtilities.CustomDialog(mainActivity, "", "Número de máquina:<br/><br/><font color='#D42042'><u>" + item.numeroMaqNew + "</u></font>",
                                null, null, mainActivity.getSafeString(R.string.settings_fragment_4), null);
                        c1.showDialog();
                    }
                });
            } else {
                holder.textViewNumMaq.setVisibility(View.GONE);
                holder.viewVerticalSeparator4.setVisibility(View.GONE);
                holder.textViewNumMaq.setOnClickListener(null);
            }
        }

        /**
         * Group classes get their own layout and stop early. Rows of a closed plan are blurred and
         * stop before any editing is set up. Open rows get prescriptions, timers, series and value
         * cells, in that order.
         */
        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {

            final SubPlanoTreino treino = items.get(position);
            Integer defaultSeries = 1;

            // Only the first row shows the top separator.
            if (position == 0) holder.viewTopSeparator.setVisibility(View.VISIBLE);
            else if (position == items.size() - 1) holder.viewTopSeparator.setVisibility(View.GONE);
            else holder.viewTopSeparator.setVisibility(View.GONE);

            if (treino.getClass().getSimpleName().equalsIgnoreCase("AulasGrupo")) {
                holder.relativeLayouGroupClasses.setVisibility(View.VISIBLE);
                holder.relativeLayoutMain.setVisibility(View.GONE);

                AulasGrupo obj = (AulasGrupo) treino;
                holder.textViewNameOfGC.setText(treino.getNome());

                try {
                    Calendar now = Calendar.getInstance();
                    // dia − 5, wrapped by +7 when negative, becomes the Calendar day of the week;
                    // dia 6 gives 1 and dia 2 gives 4. That day is then printed as a full weekday
                    // name in the default locale. A non-numeric day leaves the label unchanged.
                    Integer dia = Integer.parseInt(obj.getdiaSemana());
                    Integer dayOfWeek = dia - 5;
                    if (dayOfWeek < 0) dayOfWeek += 7;
                    now.set(Calendar.DAY_OF_WEEK, dayOfWeek);
                    SimpleDateFormat simpleDateformat = new SimpleDateFormat("EEEE"); // the day of the week spelled out completely
                    String dayOfTheWeek = simpleDateformat.format(now.getTime());

                    holder.textViewDayWeek.setText(dayOfTheWeek);
                } catch (Exception ignored) {

                }
                holder.relativeLayouGroupClasses.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LayoutUtilities.CustomDialog cd = new LayoutUtilities.CustomDialog(getActivity(), getString(R.string.aulas_grupo_train_plan_title),
                                getString(R.string.aulas_grupo_train_plan_message),
                                getString(R.string.Compreendi_label), null, null, null);
                        cd.showDialog();
                    }
                });

                // In a closed plan a tap explains that the plan is closed, and the blur overlay
                // covers the class.
                if (!openPlans.contains(plano)) {
                    View.OnClickListener l = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String title = String.format(mainActivity.getSafeString(R.string.plan_closed_title), plano);
                            String message = mainActivity.getSafeString(R.string.plan_closed_message);
                            LayoutUtilities.CustomDialog c = new LayoutUtilities.CustomDialog(mainActivity, title, message,
                                    mainActivity.getSafeString(R.string.Compreendi_label), null,
                                    null, null);
                            c.showDialog();
                        }
                    };
                    holder.vi.setOnClickListener(l);
                    holder.viewBlur2.setVisibility(View.VISIBLE);
                }

                return;
            }

            holder.relativeLayouGroupClasses.setVisibility(View.GONE);
            holder.relativeLayoutMain.setVisibility(View.VISIBLE);
            holder.gridViewPresc.removeAllViews();
            holder.textViewNameOfExercice.setText(treino.getNome());
            setImageResource(holder, treino);
            checkIfHasNumber(holder, treino);

            Integer groupId;

            // A closed plan shows the row blurred with bar 2, and a tap explains why. The method
            // returns before timers, series and listeners are set.
            if (!openPlans.contains(plano)) {
                View.OnClickListener l = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String title = String.format(mainActivity.getSafeString(R.string.plan_closed_title), plano);
                        String message = mainActivity.getSafeString(R.string.plan_closed_message);
                        LayoutUtilities.CustomDialog c = new LayoutUtilities.CustomDialog(mainActivity, title, message,
                                mainActivity.getSafeString(R.string.Compreendi_label), null,
                                null, null);
                        c.showDialog();
                    }
                };
                holder.vi.setOnClickListener(l);
                holder.viewBlur.setVisibility(View.VISIBLE);
                int notExistObs = treino.getObservacoes().equals("") ? View.GONE : View.VISIBLE;
                holder.relativeLayoutObs.setVisibility(notExistObs);
                holder.viewVerticalLabel.setVisibility(View.GONE);
                holder.viewVerticalLabel2.setVisibility(View.VISIBLE);
                holder.viewVerticalLabel3.setVisibility(View.GONE);

                return;
            }

            holder.viewBlur.setVisibility(View.GONE);
            // The row-level close-plan handler is removed; createButtonsListeners installs the
            // expand toggle later.
            holder.vi.setOnClickListener(null);
            checkIfHasVideo(holder, treino);

            buildPrescriptions(holder, treino); // add to grid view presc

            // Series default to 1 and are then replaced by the parsed prescription when it is a
            // number.
            treino.series = defaultSeries;
            treino.originalSeries = defaultSeries;

            int interval = 0;
            int duration = 0;
            if (treino.getClass().getSimpleName().equalsIgnoreCase("TreinoFuncional")) {
                TreinoFuncional obj = (TreinoFuncional) treino;
                groupId = 1;

                try {
                    interval = Integer.parseInt(obj.getIntervalo());
                } catch (Exception ignored) {

                }

                try {
                    duration = Integer.parseInt(obj.getTempo());
                } catch (Exception ignored) {

                }

                try {
                    treino.series = Integer.parseInt(obj.getSeries());
                    treino.originalSeries = treino.series;
                } catch (Exception ignored) {

                }
            } else if (treino.getClass().getSimpleName().equalsIgnoreCase("CardioFitness")) {
                CardioFitness obj = (CardioFitness) treino;
                groupId = 2;
                //a prescricao eh feita por velocidade e tempo

                try {
                    // Cardio time is prescribed in minutes and the timer needs seconds: "10"
                    // becomes 600.
                    duration = Integer.parseInt(obj.getTempo()) * 60;  // duration in seconds
                } catch (Exception ignored) {

                }

            } else if (treino.getClass().getSimpleName().equalsIgnoreCase("Musculacao")) {
                Musculacao obj = (Musculacao) treino;
                groupId = 3;

                try {
                    interval = Integer.parseInt(obj.getIntervalo());
                } catch (Exception ignored) {

                }

                try {
                    treino.series = Integer.parseInt(obj.getSeries());
                    treino.originalSeries = treino.series;
                } catch (Exception ignored) {

                }
            } else if (treino.getClass().getSimpleName().equalsIgnoreCase("Alongamentos")) {
                Alongamentos obj = (Alongamentos) treino;
                groupId = 4;

                try {
                    duration = Integer.parseInt(obj.getTempo());
                } catch (Exception ignored) {

                }

                try {
                    treino.series = Integer.parseInt(obj.getSeries());
                    treino.originalSeries = treino.series;
                } catch (Exception ignored) {

                }
            } else {
                groupId = 0;
            }

            toogleTimerView(treino, holder, interval, duration, groupId);

            // Raises the series count to the series of the last record in list order that belongs
            // to this session, so series saved beyond the prescription stay visible.
            if (treino.getLastRecord() != null) {
                // last series recorded for the current session
                int series = 0;
                for (SubPlanoTreino.Record record : treino.getLastRecord()) {
                    if (record.fk_idClientesHistoricoTreinosAtividadesGrupo
                           .equals(fk_idClientesHistoricoTreinosAtividadesGrupo))
                        series = record.serie;
                }
                if (series > treino.series) treino.series = series;
            }

            // Series are clamped to 1..10: 0 becomes 1 and 12 becomes 10.
            if (treino.series == 0) treino.series = 1;
            else if (treino.series > 10) treino.series = 10;

            if (treino.originalSeries == 0) treino.originalSeries = 1;
            else if (treino.originalSeries > 10) treino.originalSeries = 10;

            // Series added with the plus button (newSeries) survive rebinds, which would otherwise
            // reset the count to the prescription.
            if (treino.newSeries > treino.series) treino.series = treino.newSeries;

            // series through records
            ArrayList<EvolucaosPlanoTreino> evolucaosPlanoTreinoArrayList = evo.get(groupId);
            if (evolucaosPlanoTreinoArrayList == null) {
                holder.textViewSeriesLabel.setVisibility(View.GONE);
                holder.linearLayoutSeries.setVisibility(View.GONE);
                holder.imageViewAddSerie.setVisibility(View.GONE);
                holder.gridLayout.setVisibility(View.GONE);
                holder.imageViewRemoveSeries.setVisibility(View.GONE);
                holder.removeAllRegists.setVisibility(View.GONE);
            } else {
                holder.textViewSeriesLabel.setVisibility(View.VISIBLE);
                holder.linearLayoutSeries.setVisibility(View.VISIBLE);
                // The add button disappears at 10 series, matching the clamp above.
                int removeSerie = treino.series < 10 ? View.VISIBLE : View.GONE;
                holder.imageViewAddSerie.setVisibility(removeSerie);
                holder.gridLayout.setVisibility(View.VISIBLE);
                holder.imageViewRemoveSeries.setVisibility(View.VISIBLE);
                holder.removeAllRegists.setVisibility(View.VISIBLE);
            }

            //from records to grid
            if (evolucaosPlanoTreinoArrayList == null || treino.getLastRecord() == null) {

            } else {
                // Each series with a session record is marked finished and becomes currentSerie,
                // but only the first time. Series already in finishSeries are skipped, so a
                // user-selected currentSerie is not overwritten on rebind.
                for (int i = 0; i < treino.series; i++) {
                    int currentSerie = i + 1;
                    for (SubPlanoTreino.Record record : treino.getLastRecord()) {
                        if (record.serie.equals(currentSerie) &&
                                record.fk_idClientesHistoricoTreinosAtividadesGrupo
                                        .equals(fk_idClientesHistoricoTreinosAtividadesGrupo)
                                && !treino.finishSeries.contains(currentSerie)) {
                            if (!treino.finishSeries.contains(currentSerie)) {
                                treino.finishSeries.add(currentSerie);
                            }
                            treino.currentSerie = currentSerie;
                        }
                    }
                }
            }

            //buttons maximize & finalize
            createButtonsListeners(holder, treino, groupId, position, evolucaosPlanoTreinoArrayList);

            //se ja finalizado, mete botoes relevantes invisiveis e layout relevante visivel
            checkIfFinalized(holder, treino, position);

            //se ja tiver uma serie registada = currentSerie, mostrar tudo caso contrario colapsar
            checkColapse(holder, treino, evolucaosPlanoTreinoArrayList);

            // Resetting to -1 makes the next reorganizeGrid measure the scroll hint again.
            treino.changedSeries = -1;

        }

        /**
         * Fills the prescription grid with label, value and icon cells. The three lists are built
         * in parallel per exercise type.
         */
        private void buildPrescriptions(ViewHolder holder, SubPlanoTreino treino) {
            ArrayList<String> lstTitulos = new ArrayList<>();
            ArrayList<String> lstValores = new ArrayList<>();
            ArrayList<Integer> lstImg = new ArrayList<>();

            if (treino.getClass().getSimpleName().equalsIgnoreCase("TreinoFuncional")) {
                TreinoFuncional obj = (TreinoFuncional) treino;
                lstTitulos.add(mainActivity.getSafeString(R.string.s_ries2));
                lstValores.add(obj.getSeries());
                lstImg.add(R.drawable.series);

                lstTitulos.add(mainActivity.getSafeString(R.string.repeti_es));
                lstValores.add(obj.getRepeticoes());
                lstImg.add(R.drawable.reps);

                lstTitulos.add(mainActivity.getSafeString(R.string.carga));
                lstValores.add(obj.getCarga());
                lstImg.add(R.drawable.peso);

                lstTitulos.add(mainActivity.getSafeString(R.string.rest_label));
                lstValores.add(obj.getIntervalo());
                lstImg.add(R.drawable.tempo);

                lstTitulos.add(mainActivity.getSafeString(R.string.tempo));
                lstValores.add(obj.getTempo());
                lstImg.add(R.drawable.tempo);
            } else if (treino.getClass().getSimpleName().equalsIgnoreCase("CardioFitness")) {
                CardioFitness obj = (CardioFitness) treino;
                //velocidade
                lstTitulos.add(mainActivity.getSafeString(R.string.velocidade));
                lstValores.add(obj.getVelocidade());
                lstImg.add(R.drawable.velocidade);
                //Tempo
                lstTitulos.add(mainActivity.getSafeString(R.string.tempo));
                lstValores.add(obj.getTempo());
                lstImg.add(R.drawable.tempo);
                //inclinacao
                lstTitulos.add(mainActivity.getSafeString(R.string.inclina_o));
                lstValores.add(obj.getInclinacaoNivel());
                lstImg.add(R.drawable.inclinacao);

                //fct
                lstTitulos.add(mainActivity.getSafeString(R.string.fct_Extended));
                lstValores.add(obj.getFCT());
                lstImg.add(R.drawable.bpm);
            } else if (treino.getClass().getSimpleName().equalsIgnoreCase("Musculacao")) {
                Musculacao obj = (Musculacao) treino;

                //series rep carga intervalo
                lstTitulos.add(mainActivity.getSafeString(R.string.s_ries2));
                lstValores.add(obj.getSeries());
                lstImg.add(R.drawable.series);

                lstTitulos.add(mainActivity.getSafeString(R.string.repeti_es));
                lstValores.add(obj.getRepeticoes());
                lstImg.add(R.drawable.reps);

                lstTitulos.add(mainActivity.getSafeString(R.string.carga));
                lstValores.add(obj.getCarga());
                lstImg.add(R.drawable.peso);

                lstTitulos.add(mainActivity.getSafeString(R.string.rest_label));
                lstValores.add(obj.getIntervalo());
                lstImg.add(R.drawable.tempo);
            } else if (treino.getClass().getSimpleName().equalsIgnoreCase("Alongamentos")) {
                Alongamentos obj = (Alongamentos) treino;

                //series tempo
                lstTitulos.add(mainActivity.getSafeString(R.string.s_ries2));
                lstValores.add(obj.getSeries());
                lstImg.add(R.drawable.series);

                lstTitulos.add(mainActivity.getSafeString(R.string.tempo));
                lstValores.add(obj.getTempo());
                lstImg.add(R.drawable.tempo);
            }

            DisplayMetrics displaymetrics = new DisplayMetrics();
            mainActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            // Each cell gets half of the screen width minus 145 dp. At 1080 px and density 3 that
            // is (1080 − 435) / 2 = 322 px, and the grid is at least 644 px wide.
            Integer itemWidth = (displaymetrics.widthPixels - LayoutUtilities.dp2px(mainActivity, 145)) / 2;
            holder.gridViewPresc.setMinimumWidth(2 * itemWidth);

            holder.gridViewPresc.removeAllViews();
            for (int i = 0; i < lstImg.size(); i++) {
                String titulo = lstTitulos.get(i);
                String valor = lstValores.get(i);
                Integer img = lstImg.get(i);

                View gridViewItem = inflater.inflate(R.layout.init_trainning_plan_presc, null);
                ImageView imageView = ((ImageView) gridViewItem.findViewById(R.id.imageView));
                TextView labelTextView = ((TextView) gridViewItem.findViewById(R.id.textView1));
                TextView valorTextView = ((TextView) gridViewItem.findViewById(R.id.textView2));
                imageView.setImageResource(img);
                labelTextView.setText(String.format("%s:", titulo));
                valorTextView.setText(valor);

                RelativeLayout lin = gridViewItem.findViewById(R.id.linearLayout);
                lin.setMinimumWidth(itemWidth);

                holder.gridViewPresc.addView(gridViewItem);
            }

            // Cell positions depend on whether the row is expanded, so they are set after all
            // cells are added.
            reorganizeGrid(holder, treino);
        }

        /**
         * Sets every tap handler of a row: the options sheet, series save, image, finish toggle,
         * adding a series and expand or collapse.
         */
        private void createButtonsListeners(final ViewHolder holder, final SubPlanoTreino item, final Integer idGruposPlanoTreino, final Integer position, final ArrayList<EvolucaosPlanoTreino> evolucaosPlanoTreinoArrayList) {

            holder.imageViewMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LayoutUtilities.CustomBottomDialog dialog = new LayoutUtilities.CustomBottomDialog(mainActivity);
                    boolean hasEvolutionsToShow = false, hasNoteToShow = false;

                    planoTreino.getEvolucoesPlanoTreino();
                    if (evolucaosPlanoTreinoArrayList != null)
                        hasEvolutionsToShow = true;

                    // Labels, icons and handlers are added under the same conditions and in the
                    // same order, so each index lines up across the three lists.
                    List<String> labels = new ArrayList<>();
                    if (!item.getObservacoes().equals("")) {
                        hasNoteToShow = true;
                        labels.add(mainActivity.getSafeString(R.string.init_train_more_info_label_1));
                    }
                    labels.add(mainActivity.getSafeString(R.string.init_train_more_info_label_2));
                    labels.add(mainActivity.getSafeString(R.string.init_train_more_info_label_3));
                    if (hasEvolutionsToShow) {
                        labels.add(mainActivity.getSafeString(R.string.init_train_more_info_label_4));
                        labels.add(mainActivity.getSafeString(R.string.init_train_more_info_label_5));
                    }
                    labels.add(mainActivity.getSafeString(R.string.init_train_more_info_label_6));
                    labels.add(mainActivity.getSafeString(R.string.init_train_more_info_label_7));

                    List<Integer> resources = new ArrayList<>();
                    if (hasNoteToShow)
                        resources.add(R.drawable.obs_bel);
                    resources.add(R.drawable.execucao);
                    resources.add(R.drawable.notas);
                    if (hasEvolutionsToShow) {
                        resources.add(R.drawable.tabela);
                        resources.add(R.drawable.grafico);
                    }
                    resources.add(R.drawable.comentar);
                    resources.add(R.drawable.legenda);

                    List<View.OnClickListener> listeners = new ArrayList<>();
                    if (hasNoteToShow) {
                        listeners.add(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new LayoutUtilities.CustomExerciseDialog(mainActivity, item).showDialog();
                                dialog.dismissDialog();
                            }
                        });
                    }
                    listeners.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens details for the row position, which is the index in the
                            // current letter's list.
                            openDetails(position);
                            dialog.dismissDialog();
                        }
                    });
                    listeners.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Fragment frag = new VirtualGymNotesFragment();
                            Bundle bundleScreen = new Bundle();
                            // The exercise id is parsed as an int for the notes screen; a
                            // non-numeric id throws on tap.
                            bundleScreen.putInt("idMaq", Integer.parseInt(item.getIdExercicio()));
                            bundleScreen.putInt("type", idGruposPlanoTreino);
                            bundleScreen.putString("name", item.getNome());
                            frag.setArguments(bundleScreen);
                            mainActivity.changeFragment(mainActivity.getSafeString(R.string.exe_notes_title_label), false, frag);
                            dialog.dismissDialog();
                        }
                    });
                    if (hasEvolutionsToShow) {
                        listeners.add(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Fragment frag = new VirtualGymExerciseEvolutionHistory();
                                Bundle bundleClient = new Bundle();
                                bundleClient.putString("openTab", mainActivity.getSafeString(R.string.init_train_more_info_label_4));
                                bundleClient.putString("nome", item.getNome());
                                bundleClient.putInt("type", idGruposPlanoTreino);
                                bundleClient.putInt("id", Integer.parseInt(item.getIdExercicio()));
                                bundleClient.putInt("fk_idPlanoTreino", id_planoTreino);
                                frag.setArguments(bundleClient);
                                mainActivity.changeFragment(mainActivity.getSafeString(R.string.reg_title_aux), false, frag);
                                dialog.dismissDialog();
                            }
                        });
                        listeners.add(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Fragment frag = new VirtualGymExerciseEvolutionHistory();
                                Bundle bundleClient = new Bundle();
                                bundleClient.putString("openTab", mainActivity.getSafeString(R.string.init_train_more_info_label_5));
                                bundleClient.putString("nome", item.getNome());
                                bundleClient.putInt("type", idGruposPlanoTreino);
                                bundleClient.putInt("id", Integer.parseInt(item.getIdExercicio()));
                                bundleClient.putInt("fk_idPlanoTreino", id_planoTreino);
                                frag.setArguments(bundleClient);
                                mainActivity.changeFragment(mainActivity.getSafeString(R.string.reg_title), false, frag);
                                dialog.dismissDialog();
                            }
                        });
                    }
                    listeners.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Fragment frag = new VirtualGymSendNewNotificationFragment();
                            Bundle bundleClient = new Bundle();
                            bundleClient.putString("clientManager", Professor);
                            bundleClient.putString("clientManagerNum", numFuncionario);
                            bundleClient.putString("assunto", item.getNome());
                            bundleClient.putBoolean("changeDest", false);
                            frag.setArguments(bundleClient);
                            mainActivity.changeFragment(mainActivity.getSafeString(R.string.new_message_title), false, frag);
                            dialog.dismissDialog();
                        }
                    });
                    listeners.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new LayoutUtilities.CustomExerciseDialog(mainActivity, true, item).showDialog();
                            dialog.dismissDialog();
                        }
                    });

                    dialog.setUPDialog(labels, resources, listeners);
                    dialog.showDialog();
                }
            });

            holder.buttonSaveSeries.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saving is allowed only when the current series has a selected record not yet
                    // tagged to this session.
                    if (checkIfCanSaveCurrentSerie(item)) {
                        finishCurrentSerie(holder, item, idGruposPlanoTreino, null, false, evolucaosPlanoTreinoArrayList);
                    }
                }
            });

            holder.imageViewExercise.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDetails(position);
                }
            });
            View.OnClickListener finExerciseListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // One button toggles: it finishes an unfinished exercise (state 1) and reopens
                    // a finished one.
                    if (!item.getFinalizado())
                        finishExercise(idGruposPlanoTreino, item, position, 1);
                    else
                        unFinalise(idGruposPlanoTreino, item, position);
                }
            };
            holder.buttonFinExercise.setOnClickListener(finExerciseListener);
            holder.imageViewAddSerie.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Adds a series and makes it current. newSeries keeps the raised count across
                    // rebinds.
                    item.series++;
                    item.newSeries = item.series;
                    item.currentSerie = item.newSeries;
                    checkColapse(holder, item, evolucaosPlanoTreinoArrayList);
                }
            });
            View.OnClickListener dExercicioListener = new DoubleClick(new DoubleClickListener() {
                @Override
                public void onSingleClick(View view) {
                    // Expanding a row first collapses the row expanded before, so only one row is
                    // open at a time. Collapsing touches only this row.
                    boolean selected = !item.isColapsed();

                    if (!selected) {
                        if (holderExpanded != null) {
                            if (itemExpanded != null) {
                                itemExpanded.setColapsed(true);
                                checkColapse(holderExpanded, itemExpanded, null);
                                holderExpanded = null;
                                itemExpanded = null;
                            }
                        }
                    }
                    item.setColapsed(selected);
                    checkColapse(holder, item, evolucaosPlanoTreinoArrayList);
                }

                @Override
                public void onDoubleClick(View view) {
                    new LayoutUtilities.CustomExerciseDialog(mainActivity, true, item).showDialog();
                }
            });
            try {
                // The first child may be missing, in which case only the whole-row handler below
                // toggles the row.
                holder.linearLayoutConfigs.getChildAt(0).setOnClickListener(dExercicioListener);
            } catch (Exception exception) {
            }
            holder.vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean selected = !item.isColapsed();

                    if (!selected) {
                        if (holderExpanded != null) {
                            if (itemExpanded != null) {
                                itemExpanded.setColapsed(true);
                                checkColapse(holderExpanded, itemExpanded, null);
                                holderExpanded = null;
                                itemExpanded = null;
                            }
                        }
                    }
                    item.setColapsed(selected);
                    checkColapse(holder, item, evolucaosPlanoTreinoArrayList);
                }
            });
        }

        /**
         * True when any record of currentSerie is selected and its session id differs from the
         * current one, meaning it is not saved in this session. The Integer and int operands
         * compare as numbers.
         */
        public Boolean checkIfCanSaveCurrentSerie(SubPlanoTreino treino) {
            boolean result = false;

            for (SubPlanoTreino.Record record : treino.getLastRecord()) {
                if (record.serie.equals(treino.currentSerie)
                        && record.fk_idClientesHistoricoTreinosAtividadesGrupo != fk_idClientesHistoricoTreinosAtividadesGrupo
                        && record.selectedToRegist != null
                        && record.selectedToRegist) {

                    result = true;
                    break;
                }
            }
            return result;
        }

        private void checkIfFinalized(ViewHolder holder, SubPlanoTreino item, Integer itemType) {
            if (item.getFinalizado()) {
                holder.imageViewExerciseFinalized.setVisibility(View.VISIBLE);
                holder.buttonFinExercise.setBackgroundResource(R.drawable.custom_buttom_background_17);
                holder.buttonFinExercise.setText(R.string.pt_pre_reserves_3);
            } else {
                holder.imageViewExerciseFinalized.setVisibility(View.GONE);
                holder.buttonFinExercise.setBackgroundResource(R.drawable.custom_buttom_background_11);
                holder.buttonFinExercise.setText(R.string.finalizar);
            }
        }

        /**
         * Collapsed rows hide the editor and show the notes strip if notes exist. Expanded rows
         * rebuild the series and value cells when evolutions are given, and become the tracked
         * expanded row. Both end by re-laying the grid and the side bar.
         */
        public void checkColapse(ViewHolder holder, SubPlanoTreino item, ArrayList<EvolucaosPlanoTreino> evolucaosPlanoTreinoArrayList) {
            if (item.isColapsed()) {
                holder.relativeLayoutExpanded.setVisibility(View.GONE);
                holder.imageViewMore.setVisibility(View.GONE);
                holder.imageViewObs.setVisibility(View.GONE);
                if (item.getObservacoes().equals("")) {
                    holder.relativeLayoutObs.setVisibility(View.GONE);
                } else {
                    holder.relativeLayoutObs.setVisibility(View.VISIBLE);
                    holder.relativeLayoutObs.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new LayoutUtilities.CustomExerciseDialog(mainActivity, item).showDialog();
                        }
                    });
                }
                // The notes icon is right-aligned only while collapsed; the expanded branch
                // removes the rule.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.imageViewObs.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                holder.imageViewObs.setLayoutParams(params);

            } else {
                // Called with null evolutions, an expanded row keeps its old cells and hides the
                // save button.
                if (evolucaosPlanoTreinoArrayList != null) {
                    changeSerie(holder, item.series, item, evolucaosPlanoTreinoArrayList);
                    holder.buttonSaveSeries.setVisibility(View.VISIBLE);
                } else
                    holder.buttonSaveSeries.setVisibility(View.GONE);

                holder.relativeLayoutExpanded.setVisibility(View.VISIBLE);
                holder.imageViewMore.setVisibility(View.VISIBLE);
                holder.relativeLayoutObs.setVisibility(View.GONE);
                if (item.getObservacoes().equals("")) {
                    holder.imageViewObs.setVisibility(View.GONE);
                } else {
                    holder.imageViewObs.setVisibility(View.VISIBLE);
                    holder.imageViewObs.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new LayoutUtilities.CustomExerciseDialog(mainActivity, item).showDialog();
                        }
                    });
                }
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.imageViewObs.getLayoutParams();
                params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                holder.imageViewObs.setLayoutParams(params);

                holderExpanded = holder;
                itemExpanded = item;
            }

            reorganizeGrid(holder, item);
            setVerticalLabel(holder, item);

        }

        /**
         * A finished collapsed row hides its prescriptions. Otherwise the grid gets one column
         * when collapsed and two when expanded: five cells expanded land at (0,0), (0,1), (1,0),
         * (1,1) and (2,0).
         */
        private void reorganizeGrid(ViewHolder holder, SubPlanoTreino item) {
            boolean finalized = item.getFinalizado();

            if (finalized && item.isColapsed()) {
                holder.gridViewPresc.setVisibility(View.GONE);
                holder.imageViewHasScroll.setVisibility(View.GONE);
            } else {
                holder.gridViewPresc.setVisibility(View.VISIBLE);
                holder.imageViewHasScroll.setVisibility(View.VISIBLE);

                // After a bind (-1) the scroll hint is measured once on the next layout pass.
                // After a series tap, the visibility saved in changedSeries is reused without
                // measuring.
                if (item.changedSeries == -1) {
                    ViewTreeObserver vto1 = holder.linearLayoutConfigs.getViewTreeObserver();
                    vto1.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        public void onGlobalLayout() {
                            holder.linearLayoutConfigs.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            // The scroll hint is shown only when the content is wider than its container
                            LinearLayout linearLayout = ((LinearLayout) holder.linearLayoutConfigs.getChildAt(0));
                            // Content width plus padding is compared with the scroll view width:
                            // content 600 plus padding 20 in a 500-wide view needs scrolling.
                            int value = linearLayout.getWidth() + holder.linearLayoutConfigs.getPaddingLeft() + holder.linearLayoutConfigs.getPaddingRight(), parent = holder.linearLayoutConfigs.getWidth();

                            boolean hasToScroll = (parent < value);

                            if (hasToScroll) {
                                holder.imageViewHasScroll.setVisibility(View.VISIBLE);

                                // Scroll-change listeners exist only from API 23 on; on older
                                // devices the hint stays visible after scrolling.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    holder.linearLayoutConfigs.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                                        @Override
                                        public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                                            LinearLayout linearLayout = ((LinearLayout) holder.linearLayoutConfigs.getChildAt(0));
                                            int maxScroll = linearLayout.getWidth() + holder.linearLayoutConfigs.getPaddingLeft() + holder.linearLayoutConfigs.getPaddingRight() - holder.linearLayoutConfigs.getWidth();

                                            // The hint hides when scrolled to the right end, which
                                            // is content width plus padding minus view width.
                                            if (holder.linearLayoutConfigs.getScrollX() == maxScroll) {
                                                holder.imageViewHasScroll.setVisibility(View.GONE);
                                            } else {
                                                holder.imageViewHasScroll.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    });
                                }
                            } else {
                                holder.imageViewHasScroll.setVisibility(View.GONE);
                            }
                        }
                    });
                } else {
                    try {
                        holder.imageViewHasScroll.setVisibility(item.changedSeries);
                    } catch (Exception e) {
                    }
                }

                int maxColumns = 1;
                if (!item.isColapsed())
                    maxColumns = 2;
                int col = 0, row = 0;

                for (int i = 0; i < holder.gridViewPresc.getChildCount(); i++) {
                    GridLayout.LayoutParams layoutParams = (GridLayout.LayoutParams) holder.gridViewPresc.getChildAt(i).getLayoutParams();
                    layoutParams.columnSpec = GridLayout.spec(col);
                    layoutParams.rowSpec = GridLayout.spec(row);
                    col++;
                    if (col == maxColumns) {
                        row++;
                        col = 0;
                    }
                }
                holder.gridViewPresc.requestLayout();
            }
        }

        /**
         * Shows the rest and duration timer controls for the non-zero lengths and connects their
         * play and reset buttons to the shared countdown. Both lengths are in seconds, and 0 hides
         * that control.
         */
        private void toogleTimerView(final SubPlanoTreino item, final ViewHolder holder, final int intervalo, final int duracao, final int idGrupo){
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

            if(intervalo == 0 && duracao == 0){
                holder.imageViewPlay.setOnClickListener(null);
            }else{
                if (intervalo != 0) {
                    holder.textViewTime.setText(LayoutUtilities.convertSecondsToMinSecLabel(intervalo));
                    holder.imageViewPlay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A running duration countdown is reset before rest is used, since the
                            // service runs one countdown at a time.
                            if (!isStopped) {
                                if (CountdownTimerService.label != null && CountdownTimerService.label.equals( mainActivity.getSafeString(R.string.dura_o))) {
                                    isStopped = true;
                                    stopService();
                                }
                            }
                            // A running rest countdown pauses; otherwise one starts, or resumes
                            // when paused on the same item. currentTimerIntervalo is shared across
                            // rows, so it only shows that some rest countdown was started earlier.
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
                            // Reset marks the countdown stopped, so stopService restores the full
                            // label and the next play starts from the full length.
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
                            if (!isStopped) {
                                if (CountdownTimerService.label != null && CountdownTimerService.label.equals( mainActivity.getSafeString(R.string.descanso))) {
                                    isStopped = true;
                                    stopService();
                                }
                            }
                            if (!isPaused && currentTimerDuracao != null) {
                                isPaused = true;
                                stopService();
                            } else startService(item, holder, 0, duracao, idGrupo);

                            // The duration reset handler is attached only after the first play tap
                            // on that row.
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

        private void colapseAll(){
            colapseAll(true);
        }
        private void colapseAll(boolean refresh) {
            for (SubPlanoTreino treino : items) {
                treino.setColapsed(true);
            }
            // Collapsing with refresh redraws the whole list.
            if(refresh) refreshList(-1);
        }

        /**
         * Reopens a finished exercise locally and posts the change. The response is not inspected,
         * so the row stays reopened whatever the server answers.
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
         * Marks the exercise finished locally, then posts it. A rejected token queues code 5; any
         * other failure undoes the local change with a dialog.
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
                        if(responseBodyObject.has("status") && !(responseBodyObject.getInt("status") >= 200 && responseBodyObject.getInt("status") <= 299)){
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymInitTrainningPlanFragment.this);
                            requestToReload = 5;
                            typeToReload = type;
                            itemToReload = item;
                            positionToReload = position;
                            stateToReload = state;
                            ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    try {
                        JSONObject responseObject = new JSONObject(responseBodyString);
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
         * Collapses every row, marks the item finished and expands the next row, so the user moves
         * straight on to the next exercise.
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
            if (position + 1 < items.size()) {
                SubPlanoTreino nextItem = items.get(position + 1);
                if(nextItem != null) nextItem.setColapsed(false);
            }
            refreshList(position);
        }
        /**
         * Reverts a failed finish: the exercise is marked unfinished and a dialog offers to scroll
         * back to it.
         */
        private void finishExerciseNotSucessProcess(SubPlanoTreino item, int position) {
            final LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(mainActivity, "Falha ao registar", "N\u00e3o foi possivel finalizar o exercicio:\n" + item.getNome() + ".\n\nPor favor, tente novamente.");
            dialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);

            final int finalPositionLog = position;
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
         * Rebuilds the series strip and value cells for item.currentSerie and scrolls to it, 37 dp
         * per series. At density 2, series 3 scrolls 148 px. It then decides whether the
         * remove-series and remove-all buttons appear.
         */
        private void changeSerie(final ViewHolder holder, int newSerie, final SubPlanoTreino item, final ArrayList<EvolucaosPlanoTreino> evolucaosPlanoTreinoArrayList) {
            setSeries(holder, newSerie, item, evolucaosPlanoTreinoArrayList);

            setValueTypes(holder, evolucaosPlanoTreinoArrayList, inflater, item);

            holder.scrollViewSeries.scrollTo(LayoutUtilities.dp2px(mainActivity, 37)* (item.currentSerie-1), 0);

            // The current series' session records with a value; a non-empty list enables
            // remove-all.
            final ArrayList<SubPlanoTreino.Record> arrayList = new ArrayList<SubPlanoTreino.Record>();

            for(SubPlanoTreino.Record record : item.getLastRecord()){
                if(record.serie.equals(item.currentSerie) && record.fk_idClientesHistoricoTreinosAtividadesGrupo.equals(fk_idClientesHistoricoTreinosAtividadesGrupo) && !record.registo.equals("") && !record.registo.equals("-")){
                    arrayList.add(record);
                }
            }

            // A series can be removed only if it was added beyond the prescription, holds no saved
            // values and is the last one: with 3 prescribed and 4 shown, an empty series 4 can be
            // removed.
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
                                // Keeps every record except those of the current series, then
                                // steps the count and currentSerie back by one. Nothing is sent to
                                // the server.
                                ArrayList<SubPlanoTreino.Record> listToClear = new ArrayList<SubPlanoTreino.Record>();
                                listToClear.addAll(item.getLastRecord());
                                item.getLastRecord().clear();
                                for(SubPlanoTreino.Record record: listToClear){
                                    if(!record.serie.equals(item.currentSerie)) item.addLastRecord(record);

                                }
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

            // Same 1 to 4 class-to-type mapping as elsewhere, with 0 for unknown classes.
            final int finalIdGruposPlanoTreino = (item.getClass().getSimpleName().equalsIgnoreCase("TreinoFuncional") ? 1
                    : (item.getClass().getSimpleName().equalsIgnoreCase("CardioFitness") ? 2
                    : (item.getClass().getSimpleName().equalsIgnoreCase("Musculacao") ? 3
                    : (item.getClass().getSimpleName().equalsIgnoreCase("Alongamentos") ? 4
                    : 0))));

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
                                // Remove-all reuses the delete mode of finishCurrentSerie with the
                                // session records of the current series.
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
                holder.removeAllRegists.setOnClickListener(null);
            }

        }

        /**
         * Places one clickable number per series, capped at 10, reusing shared views. The current
         * series uses a separate layout. A one-shot layout listener scrolls to the current series
         * once sizes are known.
         */
        private void setSeries(final ViewHolder holder, int series, final SubPlanoTreino item, final ArrayList<EvolucaosPlanoTreino> evolucaosPlanoTreinoArrayList) {
            // Recycled views still sit in the previous row's strip and must be detached before
            // they can be added here.
            for (View vResidue : seriesViewRecicler) {
                try {
                    ((LinearLayout) vResidue.getParent()).removeView(vResidue);
                } catch (Exception ignored) {
                }
            }
            try {
                ((LinearLayout) finishSeriesViewRecicler.getParent()).removeView(finishSeriesViewRecicler);
            } catch (Exception ignored) {
            }

            holder.linearLayoutSeries.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    holder.linearLayoutSeries.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    holder.scrollViewSeries.scrollTo(LayoutUtilities.dp2px(mainActivity,37) * (item.currentSerie - 1), 0);
                }
            });

            if (series > 10) series = 10;
            for (int i = 0; i < series; i++) {
                View vSerie = null;
                final int serie = i+1;
                if (serie != item.currentSerie) {
                    try {
                        vSerie = seriesViewRecicler.get(i);
                    } catch (Exception e) {
                        vSerie = inflater.inflate(R.layout.init_trainning_plan_item_series_2,null);
                        seriesViewRecicler.add(vSerie);
                    }
                } else {
                    vSerie = finishSeriesViewRecicler;
                    if (vSerie == null) {
                        vSerie = inflater.inflate(R.layout.init_trainning_plan_item_series,null);
                        finishSeriesViewRecicler = vSerie;
                    }
                }

                ((TextView)vSerie.findViewById(R.id.textViewSerieNumber)).setText(serie + "");
                holder.linearLayoutSeries.addView(vSerie);
                vSerie.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        item.currentSerie = serie;
                        // The scroll hint's current visibility is kept so reorganizeGrid can skip
                        // measuring on this rebuild.
                        item.changedSeries = holder.imageViewHasScroll.getVisibility();
                        checkColapse(holder, item,evolucaosPlanoTreinoArrayList);
                    }
                });
            }
        }

        /**
         * Builds one input cell per evolution type for the current series, reusing shared cell
         * views by index. Each cell is bound to the record of that type and series, which is
         * created when missing, so every type has a record for every series shown.
         */
        private void setValueTypes(final ViewHolder holder, final ArrayList<EvolucaosPlanoTreino> evolucaosPlanoTreinoArrayList, LayoutInflater inflater, final SubPlanoTreino item){
            for (View vResidue : valuesViewRecicler) {
                try {
                    ((GridLayout) vResidue.getParent()).removeView(vResidue);
                } catch (Exception ignored) {
                }
            }

            if (evolucaosPlanoTreinoArrayList != null) {
                holder.gridLayout.setColumnCount(2);
                int i = 0;
                for (final EvolucaosPlanoTreino evolucaosPlanoTreino : evolucaosPlanoTreinoArrayList) {
                    View v = null;
                    try {
                        v = valuesViewRecicler.get(i);
                    } catch (Exception e) {
                        v = inflater.inflate(R.layout.init_trainning_plan_item_evo, null);
                        valuesViewRecicler.add(v);
                    }
                    i++;

                    final TextView textViewAbr = (TextView) v.findViewById(R.id.textViewAbr);
                    final TextView textViewAbr2 = (TextView) v.findViewById(R.id.textViewAbr2);
                    final RelativeLayout relativeLayout = (RelativeLayout) v.findViewById(R.id.relativeLayout);
                    final EditText editTextEvo = (EditText) v.findViewById(R.id.editTextEvo);
                    final ImageView imageViewRemoveValue = (ImageView) v.findViewById(R.id.imageViewRemoveValue);
                    final ImageView buttonRegist = (ImageView) v.findViewById(R.id.buttonRegist);
                    final TextView textViewRegistLabel = (TextView) v.findViewById(R.id.textViewRegistLabel);

                    v.setOnClickListener(new DoubleClick(new DoubleClickListener() {

                        @Override
                        public void onSingleClick(View v) {
                            editTextEvo.requestFocus();
                            ((InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editTextEvo, InputMethodManager.SHOW_IMPLICIT);
                        }

                        @Override
                        public void onDoubleClick(View v) {
                            new LayoutUtilities.CustomExerciseDialog(mainActivity,true, item).showDialog();
                        }
                    }));

                    try {
                        // The old watcher is removed before the text is cleared, so clearing the
                        // reused cell does not mark another record as edited.
                        editTextEvo.removeTextChangedListener(allTextWatcher.get(v));
                    } catch (Exception ignored) {
                    }

                    editTextEvo.setText("");
                    editTextEvo.setImeOptions(EditorInfo.IME_ACTION_DONE);

                    SubPlanoTreino.Record record = getRegistValueForSerie(item,evolucaosPlanoTreino);
                    Boolean registAlreadyDone = false;

                    if (record != null){
                        // The hint shows the last value, or the value kept before an edit; unsaved
                        // typing is restored into the text itself.
                        editTextEvo.setHint(record.registo);
                        if (record.registoSaved != null && !record.registoSaved.equals("")){
                            editTextEvo.setHint(record.registoSaved);
                        }
                        if (record.editedAndNotSaved){
                            editTextEvo.setText(record.registo);
                        }

                        // The record found belongs to another series, so a new record is made for
                        // the current series. It carries the old value, saved value and selection,
                        // and has id 0 and session 0.
                        if (!item.currentSerie.equals(record.serie)){
                            ArrayList<SubPlanoTreino.Record> records = item.getLastRecord();
                            String registoSaved = record.registoSaved;
                            Boolean selectedToRegist = record.selectedToRegist;
                            record = new SubPlanoTreino.Record(0, evolucaosPlanoTreino.idRelacaoEvolucaoGruposTreino, record.registo, evolucaosPlanoTreino.idEvolucoesTreino, evolucaosPlanoTreino.descricaoEvolucao, evolucaosPlanoTreino.iconName, evolucaosPlanoTreino.abreviatura, item.currentSerie, 0);
                            record.registoSaved = registoSaved;
                            record.selectedToRegist = selectedToRegist;
                            records.add(record);
                        }

                    }else{
                        editTextEvo.setHint("");
                        ArrayList<SubPlanoTreino.Record> records = item.getLastRecord();
                        record = new SubPlanoTreino.Record(0, evolucaosPlanoTreino.idRelacaoEvolucaoGruposTreino, "", evolucaosPlanoTreino.idEvolucoesTreino, evolucaosPlanoTreino.descricaoEvolucao, evolucaosPlanoTreino.iconName, evolucaosPlanoTreino.abreviatura, item.currentSerie, 0);
                        records.add(record);
                    }

                    // Selection starts false for empty values and true for real ones. A value
                    // saved in this session for a finished series locks the cell as registered.
                    if (record.registo.equals("") || record.registo.equals("-")){
                        if (record.selectedToRegist == null) {
                            record.selectedToRegist = false;
                        }
                    }else {
                        if (item.finishSeries.contains(record.serie) && record.fk_idClientesHistoricoTreinosAtividadesGrupo.equals(fk_idClientesHistoricoTreinosAtividadesGrupo)) {
                            if (record.selectedToRegist == null) {
                                record.selectedToRegist = true;
                            }
                            registAlreadyDone = true;
                        }else {
                            if (record.selectedToRegist == null) {
                                record.selectedToRegist = true;
                            }
                        }
                    }

                    setButtonSaveSeriesBackGroundColor(item,holder);

                    buttonRegist.setImageResource(record.selectedToRegist?R.drawable.evo_regist_selected:R.drawable.evo_regist_not_selected);

                    final SubPlanoTreino.Record finalValue = record;
                    // Toggling selection on restores the kept value and opens the keyboard.
                    // Toggling it off keeps the value in registoSaved and clears the field.
                    View.OnClickListener onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finalValue.selectedToRegist = !finalValue.selectedToRegist;
                            setButtonSaveSeriesBackGroundColor(item,holder);
                            buttonRegist.setImageResource(finalValue.selectedToRegist?R.drawable.evo_regist_selected:R.drawable.evo_regist_not_selected);
                            if (finalValue.selectedToRegist){
                                if (finalValue.registoSaved != null){
                                    finalValue.registo = finalValue.registoSaved;
                                }
                                editTextEvo.requestFocus();
                                ((InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editTextEvo, InputMethodManager.SHOW_IMPLICIT);
                            }else{
                                finalValue.registoSaved = finalValue.registo;
                                finalValue.registo = "";
                                editTextEvo.setText("");
                            }
                        }
                    };

                    int tipo = 0;
                    if (item.getClass().getSimpleName().equalsIgnoreCase("TreinoFuncional")){
                        tipo = 1;
                    }else if(item.getClass().getSimpleName().equalsIgnoreCase("CardioFitness")){
                        tipo = 2;
                    }else if(item.getClass().getSimpleName().equalsIgnoreCase("Musculacao")){
                        tipo = 3;
                    }else if(item.getClass().getSimpleName().equalsIgnoreCase("Alongamentos")){
                        tipo = 4;
                    }
                    // A registered cell is read-only and grey; its remove button deletes that
                    // single record through the delete mode after confirmation.
                    if (registAlreadyDone) {
                        imageViewRemoveValue.setVisibility(View.VISIBLE);
                        buttonRegist.setVisibility(View.GONE);
                        textViewRegistLabel.setText(R.string.exe_registed);
                        buttonRegist.setOnClickListener(null);
                        textViewRegistLabel.setOnClickListener(null);
                        editTextEvo.setText(record.registo);
                        editTextEvo.setEnabled(false);

                        final SubPlanoTreino.Record deleteRecord = record;
                        final int finalTipo = tipo;
                        imageViewRemoveValue.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View view) {

                                final ArrayList<String> labels = new ArrayList<>();
                                final ArrayList<Integer> colorRes = new ArrayList<>();
                                final ArrayList<View.OnClickListener> actions = new ArrayList<>();
                                final LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(mainActivity, "", "");
                                labels.add(mainActivity.getSafeString(R.string.delete_plan_label));
                                colorRes.add(R.drawable.solid_button_background_black);
                                actions.add(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ArrayList<SubPlanoTreino.Record> records = new ArrayList<>();
                                        records.add(deleteRecord);
                                        finishCurrentSerie(holder, item, finalTipo, records, false, evolucaosPlanoTreinoArrayList);
                                        dialog.hideDialog();
                                    }
                                });
                                labels.add(mainActivity.getSafeString(R.string.cancel));
                                colorRes.add(R.drawable.solid_button_background_red);
                                actions.add(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.hideDialog();
                                    }
                                });
                                dialog._construct(mainActivity, mainActivity.getSafeString(R.string.warning), mainActivity.getSafeString(R.string.delete_regist_confirmation), null, null, null, null, 0, labels, colorRes, actions);
                                dialog.showDialog();

                            }
                        });
                        relativeLayout.setBackgroundColor(Color.parseColor("#EBEBEB"));
                        editTextEvo.setBackgroundColor(Color.parseColor("#EBEBEB"));
                    }else {
                        imageViewRemoveValue.setVisibility(View.GONE);
                        buttonRegist.setVisibility(View.VISIBLE);
                        textViewRegistLabel.setText(R.string.registar);
                        buttonRegist.setOnClickListener(onClickListener);
                        textViewRegistLabel.setOnClickListener(onClickListener);
                        editTextEvo.setEnabled(true);
                        relativeLayout.setBackgroundColor(Color.parseColor("#f5f5f5"));
                        editTextEvo.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    }

                    // The tag lets the shared watcher find the record currently bound to this
                    // reused cell.
                    editTextEvo.setTag(record);
                    final EditText editTextFinal = editTextEvo;
                    TextWatcher textWatcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            // The first edit keeps the previous value in registoSaved. A real
                            // value selects the record, while an empty or "-" text puts back the
                            // kept value. For example, with "40" saved, typing "45" stores 45 and
                            // clearing the field brings back 40. Every change flags the record
                            // unsaved.
                            SubPlanoTreino.Record value = (SubPlanoTreino.Record)editTextFinal.getTag();
                            if (value.registoSaved == null){
                                value.registoSaved = value.registo;
                            }
                            value.registo = editable.toString();

                            if (!value.registo.equals("") && !value.registo.equals("-")) {
                                buttonRegist.setImageResource(R.drawable.evo_regist_selected);
                                value.selectedToRegist = true;
                                setButtonSaveSeriesBackGroundColor(item,holder);
                            }else{
                                value.registo = value.registoSaved;
                            }
                            value.editedAndNotSaved = true;
                        }
                    };

                    editTextFinal.addTextChangedListener(textWatcher);
                    allTextWatcher.put(v, textWatcher);
                    final ViewGroup.LayoutParams params = relativeLayout.getLayoutParams();
                    Display display = mainActivity.getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    // Each cell is half of the screen width minus 65 dp: at 1080 px and density 3
                    // that is (1080 − 195) / 2 = 442 px.
                    params.width = (size.x - LayoutUtilities.dp2px(mainActivity,65)) / 2;
                    relativeLayout.setLayoutParams(params);

                    // Builds the abbreviation expected by default: for two words, the first letter
                    // of the first word plus the first two letters of the second; otherwise the
                    // first three letters. A shorter word is taken whole.
                    String g [] = evolucaosPlanoTreino.descricaoEvolucao.replace("(","").replace(")","").split(" ");
                    String abr;
                    // For example, "Peso Total" gives "PTo" and "Repeticoes" gives "Rep"; the
                    // stored abbreviation is shown in brackets only when it differs from this and
                    // is not empty.
                    if (g.length == 2){
                        abr = g[0].substring(0,Math.min(1, g[0].length()));
                        abr += "" +  g[1].substring(0,Math.min(2, g[1].length()));
                    }else{
                        abr = g[0].substring(0,Math.min(3, g[0].length()));
                    }

                    // Descriptions longer than 10 characters show their first 10 followed by
                    // "...".
                    if (evolucaosPlanoTreino.descricaoEvolucao.length() > 10){
                        textViewAbr.setText(evolucaosPlanoTreino.descricaoEvolucao.substring(0,10) + "...");
                    }else {
                        textViewAbr.setText(evolucaosPlanoTreino.descricaoEvolucao);
                    }
                    if (abr.equals(evolucaosPlanoTreino.abreviatura) || evolucaosPlanoTreino.abreviatura.equals("")){
                        textViewAbr2.setText("");
                    }else{
                        textViewAbr2.setText("(" + evolucaosPlanoTreino.abreviatura + ")");
                    }

                    holder.gridLayout.addView(v);
                }
            }
        }

        // Record of this evolution type for the current serie, or else the last one found for that type.
        private SubPlanoTreino.Record getRegistValueForSerie(SubPlanoTreino treino, EvolucaosPlanoTreino evolucaosPlanoTreino) {
            SubPlanoTreino.Record record = null;
            // Keeps the last record of that type seen in list order, and stops early at the first
            // one in the current series.
            for (SubPlanoTreino.Record value : treino.getLastRecord()) {
                if (value.idEvolucoesTreino.equals(evolucaosPlanoTreino.idEvolucoesTreino)) {
                    record = value;
                }
                if (value.idEvolucoesTreino.equals(evolucaosPlanoTreino.idEvolucoesTreino) && treino.currentSerie.equals(value.serie)) {
                    break;
                }
            }
            return record;
        }

        private void setButtonSaveSeriesBackGroundColor(SubPlanoTreino treino, ViewHolder holder) {
            // The save button looks active exactly when checkIfCanSaveCurrentSerie would allow a
            // save.
            holder.buttonSaveSeries.setBackgroundResource(checkIfCanSaveCurrentSerie(treino) ? R.drawable.custom_buttom_background_2 : R.drawable.custom_buttom_background_15);
        }
    }

    /**
     * Holds every view of one row; exercise rows and the group-class sublayout share the same item
     * layout, and onBindViewHolder shows only one of them.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        // Holds the main menu and the expanded children menu
        View vi;
        // Button to open the exercise video
        ImageView imageViewExerciseVideo;

        // View of the top separator of the main layout
        View viewTopSeparator;
        // View of the bottom separator of the main layout
        View viewBottomSeparator;

        // Holds the series in the HorizontalScroolView
        HorizontalScrollView scrollViewSeries;

        // The vertical line color every time that changes the serie deppending on what exercise its is
        LinearLayout viewVerticalLabel;
        // The vertical line color every time that changes the serie deppending on what exercise its is
        LinearLayout viewVerticalLabel2;
        // The vertical line color every time that changes the serie deppending on what exercise its is
        LinearLayout viewVerticalLabel3;

        // Image of the exercise
        ImageView imageViewExercise;
        // Obs Button
        ImageView imageViewObs;
        // More Image Button
        ImageView imageViewMore;
        // ADD Series Button
        ImageView imageViewAddSerie;
        // ADD Image to say that exercise is Finalize
        ImageView imageViewExerciseFinalized;
        // Name of the exercise
        TextView textViewNameOfExercice;

        // Main layout of the collapsed menu
        RelativeLayout relativeLayoutMain;
        // Main layout of the composite menu
        RelativeLayout relativeLayoutExpanded;
        // Layout that contains only the series of the exercise
        LinearLayout linearLayoutSeries;
        // Grid-type layout, holds the configuration values of the Exercise
        GridLayout gridLayout;
        // Button clicked to save the values of the series
        Button buttonSaveSeries;
        // Button to finish the exercise
        Button buttonFinExercise;
        // Label that indicates the number of series that the exercise has
        TextView textViewSeriesLabel;

        // Scroll view holding the exercise configurations
        HorizontalScrollView linearLayoutConfigs;
        /**
         * Arrow hinting that the prescriptions scroll further right; reorganizeGrid shows it only
         * when they overflow.
         */
        ImageView imageViewHasScroll;

        // The relative layout that with the timer is tracking
        RelativeLayout relativeLayoutTime;
        // Play timer button indicating when it is running
        ImageView imageViewPlay;
        // The value of the time
        TextView textViewTime;
        // Text that indicates Time to make
        TextView textViewTimeLabel;
        // Image of the indicated time button to reset the timer
        ImageView imageViewTimeResert;

        // The relative layout that indicates the duration exercise
        RelativeLayout relativeLayoutDuration;
        // Play timer button indicating that it is running
        ImageView imageViewPlayDuration;
        // The value of the time that indicates the duration
        TextView textViewDuration;
        // Text that indicates the text Duration
        TextView textViewDurationLabel;
        // Image of the indicated time button to reset the timer
        ImageView imageViewDurationResert;

        //Button to resetAllRegists
        ImageView removeAllRegists;
        // Button to remove series
        ImageView imageViewRemoveSeries;

        // Layout with the values of the series
        LinearLayout linearLayoutTimes;

        // Holds the number of machine that the client assigned the exercise
        TextView textViewNumMaq;
        // Separator that divides the exercise of the index of the exercise in relation to the others
        View viewVerticalSeparator4;
        // Holds the layout with the table
        GridLayout gridViewPresc;
        // Holds the OBS
        RelativeLayout relativeLayoutObs;
        // Blur view over the scrollable content
        View viewBlur;
        // View to indicate where the right has more to scroll
        View viewBlur2;

        // SubLayout for groupFitness
        RelativeLayout relativeLayouGroupClasses;
        // Image from GrouoClasses
        ImageView imageViewGC;
        // Name of the Group Class
        TextView textViewNameOfGC;
        // Day of the week
        TextView textViewDayWeek;

        /**
         * vi is the row root; its click handler is either the closed-plan notice or the expand
         * toggle.
         */
        public ViewHolder(View v) {
            super(v);
            vi = v;
            imageViewExerciseVideo = (ImageView)v.findViewById(R.id.imageViewExerciseVideo);
            viewTopSeparator = (View)v.findViewById(R.id.viewTopSeparator);
            viewBottomSeparator = (View)v.findViewById(R.id.viewBottomSeparator);
            scrollViewSeries = (HorizontalScrollView)v.findViewById(R.id.scrollViewSeries);

            viewVerticalLabel = (LinearLayout)v.findViewById(R.id.viewVerticalLabel);
            viewVerticalLabel2 = (LinearLayout)v.findViewById(R.id.viewVerticalLabel2);
            viewVerticalLabel3 = (LinearLayout)v.findViewById(R.id.viewVerticalLabel3);
            imageViewExercise = (ImageView)v.findViewById(R.id.imageViewExercise);
            imageViewObs = (ImageView)v.findViewById(R.id.imageViewObs);
            imageViewMore = (ImageView)v.findViewById(R.id.imageViewMore);
            imageViewAddSerie = (ImageView)v.findViewById(R.id.imageViewAddSerie);
            imageViewExerciseFinalized = (ImageView)v.findViewById(R.id.imageViewExerciseFinalized);
            textViewNameOfExercice = (TextView)v.findViewById(R.id.textViewNameOfExercice);
            relativeLayoutMain = (RelativeLayout)v.findViewById(R.id.relativeLayoutMain);
            relativeLayoutExpanded = (RelativeLayout)v.findViewById(R.id.relativeLayoutExpanded);
            linearLayoutSeries = (LinearLayout)v.findViewById(R.id.linearLayoutSeries);
            gridLayout = (GridLayout)v.findViewById(R.id.gridLayout);
            buttonSaveSeries = (Button)v.findViewById(R.id.buttonSaveSeries);
            buttonFinExercise = (Button)v.findViewById(R.id.buttonFinExercise);
            textViewSeriesLabel = (TextView)v.findViewById(R.id.textViewSeriesLabel);

            linearLayoutConfigs = (HorizontalScrollView)v.findViewById(R.id.linearLayoutConfigs);
            imageViewHasScroll = (ImageView)v.findViewById(R.id.imageViewHasScroll);

            relativeLayoutTime = (RelativeLayout)v.findViewById(R.id.relativeLayoutTime);
            imageViewPlay = (ImageView)v.findViewById(R.id.imageViewPlay);
            textViewTime = (TextView)v.findViewById(R.id.textViewTime);
            textViewTimeLabel = (TextView)v.findViewById(R.id.textViewTimeLabel);
            imageViewTimeResert = (ImageView)v.findViewById(R.id.imageViewTimeResert);

            relativeLayoutDuration = (RelativeLayout)v.findViewById(R.id.relativeLayoutDuration);
            imageViewPlayDuration = (ImageView)v.findViewById(R.id.imageViewPlayDuration);
            textViewDuration = (TextView)v.findViewById(R.id.textViewDuration);
            textViewDurationLabel = (TextView)v.findViewById(R.id.textViewDurationLabel);
            imageViewDurationResert = (ImageView)v.findViewById(R.id.imageViewDurationResert);

            removeAllRegists = (ImageView)v.findViewById(R.id.removeAllRegists);
            imageViewRemoveSeries = (ImageView)v.findViewById(R.id.imageViewRemoveSeries);

            linearLayoutTimes = (LinearLayout)v.findViewById(R.id.linearLayoutTimes);

            textViewNumMaq = (TextView)v.findViewById(R.id.textViewNumMaq);
            viewVerticalSeparator4 = (View)v.findViewById(R.id.viewVerticalSeparator4);
            gridViewPresc = (GridLayout)v.findViewById(R.id.gridViewPresc);
            relativeLayoutObs = (RelativeLayout)v.findViewById(R.id.relativeLayoutObs);
            viewBlur = v.findViewById(R.id.viewBlur);
            viewBlur2 = v.findViewById(R.id.viewBlur2);

            /* SubLayout of group Classes */
            relativeLayouGroupClasses = (RelativeLayout)v.findViewById(R.id.relativeLayouGroupClasses);
            imageViewGC = (ImageView)v.findViewById(R.id.imageViewGC);
            textViewNameOfGC = (TextView)v.findViewById(R.id.textViewNameOfGC);
            textViewDayWeek = (TextView)v.findViewById(R.id.textViewDayWeek);

        }
    }

    /**
     * Relays CountdownTimerService broadcasts to the row that started the countdown. "STOPPED"
     * resets it; any other VALUE is the remaining seconds, written to the rest or duration label
     * according to the service's current label.
     */
    private class TimerStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored until some countdown has been started from this fragment.
            if (currentTimerHolder != null || currentTimerIntervalo != null || currentTimerDuracao != null || currentTimerItem != null) {
                if(intent != null) {
                    if (intent.getAction().equals("time_info")){
                        if (intent.hasExtra("VALUE")){
                            if (intent.getStringExtra("VALUE").equals("STOPPED")) {
                                isStopped = true;
                                stopService();
                            }else{
                                try {
                                    if (CountdownTimerService.label.equals(mainActivity.getSafeString(R.string.descanso))) {
                                        currentTimerHolder.imageViewPlay.setImageResource(R.drawable.pause_210);
                                        try {
                                            // A VALUE that is not a number shows the full rest
                                            // length instead.
                                            currentTimerHolder.textViewTime.setText(LayoutUtilities.convertSecondsToMinSecLabel(Integer.valueOf(intent.getStringExtra("VALUE"))));
                                        } catch (Exception ignored) {
                                            if (currentTimerIntervalo != null) {
                                                currentTimerHolder.textViewTime.setText(LayoutUtilities.convertSecondsToMinSecLabel(currentTimerIntervalo));
                                            }
                                        }

                                    }
                                    if (CountdownTimerService.label.equals(mainActivity.getSafeString(R.string.dura_o))) {
                                        currentTimerHolder.imageViewPlayDuration.setImageResource(R.drawable.pause_210);
                                        try {
                                            currentTimerHolder.textViewDuration.setText(LayoutUtilities.convertSecondsToMinSecLabel(Integer.valueOf(intent.getStringExtra("VALUE"))));
                                        } catch (Exception ignored) {
                                            if (currentTimerDuracao != null) {
                                                currentTimerHolder.textViewDuration.setText(LayoutUtilities.convertSecondsToMinSecLabel(currentTimerDuracao));
                                            }
                                        }
                                    }
                                }catch (Exception ignored){

                                }
                            }
                        }

                    }
                }

            }
        }
    }

}
