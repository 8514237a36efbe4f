package com.belvidex.village.trainningplan;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import com.belvidex.village.R;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.ListaPlanoTreino;
import com.belvidex.village.library.SubPlanoTreino;
import com.belvidex.village.library.TrainingPlanInfo;
import com.belvidex.village.library.tokenObserver.Subject;
import com.belvidex.village.library.tokenObserver.TokenObserver;
import com.belvidex.village.navigationdrawer.CustomGoBackClass;
import com.belvidex.village.navigationdrawer.MainActivity;
import com.belvidex.village.navigationdrawer.MainBottomMenuFragment;
import com.belvidex.village.navigationdrawer.TitleAction;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import org.json.JSONObject;

public class VirtualGymInitTrainningPlanFragment extends Fragment implements TokenObserver,TitleAction,CustomGoBackClass {

    Button buttonInitPlan;
    ImageView imageView,imageViewFinalize,imageViewObs,imageViewSeeOptions,imageViewArrowDate;
    TextView textViewDatesFin,textViewDatesIni,textViewDuration,textViewDurationLabel,textViewFinalize,textViewObs,textViewPlanType,textViewPlanObjective;
    LinearLayout linearLayoutDuration,linearLayoutFinalize,linearLayoutObs;
    RecyclerView listViewExercises;
    CustomAdapter adapter;
    RelativeLayout linearLayoutApply;
    private LayoutUtilities.CustomProgressDialog customProgres;
    LayoutUtilities.CustomDialog dialog;
    ArrayList<Character> getNumberTrainingPlans;
    SharedPreferences prefs;
    SimpleDateFormat simpleDateFormatDataBase;
    // 1-getTrainingPlanInformationById
    // 2-startTrainingPlanRequest
    // 3-finishTrainingPlan
    // 4-finishCurrentSerie
    // 5-finishExercise
    private Integer requestToReload=null;
    LayoutUtilities.CustomFinishExerciseDialog dialogToReload;
    Boolean insertUnFinishedExercisesToReload,startCurrentPlanToReload,onlyEditedToReload;
    TrainingPlanInfo infoToReload;
    JSONObject jsonInputToReload;
    Integer serieToReload,typeToReload,positionToReload,stateToReload;
    ArrayList<SubPlanoTreino.Record> arrayListToReload;
    SubPlanoTreino itemToReload;
    int fk_idTipoPlanoTreino =0;
    int id_planoTreino =0;
    TrainingPlanInfo info;
    MainActivity mainActivity;
    ListaPlanoTreino planoTreino;
    String numEsquema="1",observacoes;
    private Character plano;
    Integer positionToScroll = null;
    int fk_idClientesHistoricoTreinosAtividadesGrupo = 0;
    String Objectivo ="",inicio="",fim="",numFuncionario="",Professor = "";
    public String hasPlanInitiatedMessage = "";
    Boolean finishTimer = false;
    Timer timer;
    Date currDateTime;
    Long diffOriginal;
    public ArrayList<Character> openPlans;
    public HashMap<Character,Date> relOpenPlanDate;
    public HashMap<Character,Integer> relOpenPlanIdHist;
    Date data_registo = null;
    private Subject mAccessTokenUtilities;
    ViewHolder currentTimerHolder;
    Integer currentTimerIntervalo=null,currentTimerDuracao=null;
    Boolean isStopped = true,isPaused = false;
    SubPlanoTreino currentTimerItem;
    private TimerStatusReceiver receiver;

    @Override
    public void onTokenChange(Integer idTokenObserver) {

        // Observer id 1 replays the request that was parked in requestToReload; any other id ends
        // the session through logout instead of retrying.
        if(idTokenObserver==1) {
            if(requestToReload!=null) {
                if (requestToReload == 1) {
                    getTrainingPlanInformationById();
                }
                if (requestToReload == 2) {
                    startTrainingPlanRequest();
                }
                if (requestToReload == 3) {
                    // A null first argument means nothing is parked for request 3, which prevents
                    // a second replay from calling finishTrainingPlan with cleared arguments.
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
                        finishCurrentSerie(jsonInputToReload, serieToReload, arrayListToReload, itemToReload, onlyEditedToReload);

                        jsonInputToReload = null;
                        arrayListToReload = null;
                        serieToReload = null;
                        onlyEditedToReload = null;
                    }
                }
                if (requestToReload == 5) {
                    // The parked arguments are cleared only when the adapter exists; without an
                    // adapter they stay set, yet requestToReload is still reset below, so they are
                    // never replayed.
                    if (typeToReload != null) {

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
        // Cleared only on the id-1 path, so each parked request is replayed at most once per token
        // change; a later failure must park itself again.
        requestToReload = null;
        }else{
            mainActivity.logout();
        }

    }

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
        View view = inflater.inflate(R.layout.init_trainning_plan, group, false);
        mainActivity = (MainActivity) getActivity();
        openPlans = new ArrayList<>();
        receiver = new TimerStatusReceiver();
        importarAssets(view);
        if (getArguments() != null) {
            fk_idTipoPlanoTreino = getArguments().getInt("fk_idTipoPlanoTreino", 0);
            id_planoTreino = getArguments().getInt("id_planoTreino", 0);
            observacoes = getArguments().getString("observacoes", "");
            info = (TrainingPlanInfo) getArguments().getSerializable("trainingPlanInfo");
        }
        getTrainingPlanInformationById();
        // Runs after getTrainingPlanInformationById and reads info, so a missing
        // "trainingPlanInfo" argument fails here with a NullPointerException.
        if (!info.lido) {
            VirtualGymSeePlanFragment.setTrainingPlanMessageAsReaded(mainActivity,
                    Integer.parseInt(prefs.getString("numSocio", "0")), id_planoTreino);
            // decrement the unread plans badge in the bottom menu
            try {
                // The badge count is stored as text; a value that does not parse as an integer is
                // swallowed by the empty catch and the badge stays as it was. No lower bound is
                // applied, so "0" becomes "-1".
                MainBottomMenuFragment.mainBottomMenuFragment.numUnreadedPlans = String.valueOf(Integer.parseInt(MainBottomMenuFragment.mainBottomMenuFragment.numUnreadedPlans) - 1);
                MainBottomMenuFragment.mainBottomMenuFragment.updateNumberPlan();
            } catch (Exception e) {}
            // Marked on the local object so the same plan is not reported as read twice while this
            // instance lives.
            info.lido = true;
        }
        // observacoes comes from the arguments with an empty default, but without arguments it
        // stays null and trim fails here.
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
     * saved. An exercise appears once for each such record, so the same item can be listed more
     * than once.
     */
    private ArrayList<SubPlanoTreino> getUnsavedRegs() {
        ArrayList<SubPlanoTreino> list = new ArrayList<>();
        // Null until the plan letters have been loaded, which yields an empty list so that leaving
        // needs no confirmation.
        if (getNumberTrainingPlans != null) {
            for (Character character : getNumberTrainingPlans) {
                for (SubPlanoTreino treino : planoTreino.receberListaExercicios(character)) {
                    for (SubPlanoTreino.Record record : treino.getLastRecord()) {
                        if (record.editedAndNotSaved) {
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
        // Paired with a registration of receiver outside this method; unregistering a receiver
        // that was never registered has no effect in LocalBroadcastManager.
        LocalBroadcastManager.getInstance(mainActivity).unregisterReceiver(receiver);
        super.onDestroyView();
    }

    @Override
    public void goBackOperation() {
        ArrayList<SubPlanoTreino> unSavedRegs = getUnsavedRegs();
        // With nothing left unsaved the fragment closes at once and no prompt is shown.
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
                        // Maps the runtime class name to the exercise type code passed to
                        // finishCurrentSerie: TreinoFuncional is 1, CardioFitness 2, Musculacao 3,
                        // Alongamentos 4. Any other class gives 0. Renaming one of these classes
                        // silently turns its code into 0.
                        int i = treino.getClass().getSimpleName().equalsIgnoreCase("TreinoFuncional") ? 1
                                : treino.getClass().getSimpleName().equalsIgnoreCase("CardioFitness") ? 2
                                : treino.getClass().getSimpleName().equalsIgnoreCase("Musculacao") ? 3
                                : treino.getClass().getSimpleName().equalsIgnoreCase("Alongamentos") ? 4 : 0;
                        // The fifth argument is true, marking the save as an edit-only flush
                        // rather than the end of a series.
                        finishCurrentSerie(null, treino, i, null, true, null);
                    }
                    // Closes right after issuing the saves, without waiting for them to finish.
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
            // Builds the dialog with the Yes and No buttons from the three parallel lists; each
            // index must line up across the label, background and listener lists.
            dialog._construct(mainActivity, "", mainActivity.getSafeString(R.string.leave_train_plan), null, null,
                    mainActivity.getSafeString(R.string.settings_fragment_4), null, 0, list, list1, list2);
            dialog.showDialog();
        }
    }

    private void setLayout() {
        imageViewArrowDate.setVisibility(View.VISIBLE);
        imageViewSeeOptions.setVisibility(View.VISIBLE);
        imageViewSeeOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutUtilities.CustomBottomDialog dialog = new LayoutUtilities.CustomBottomDialog(mainActivity);
                List<String> list = new ArrayList<>();
                // numEsquema defaults to "1" until a plan sets it; it fills the placeholder in the
                // scheme label.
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
                        // The counts are taken for the currently selected plan letter, so they
                        // change after changePlan.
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
        // The drawable is looked up by name at runtime; if "tp1" is not found, getIdentifier
        // returns 0 and no image is set.
        int identifier = mainActivity.getResources().getIdentifier("tp1", "drawable", mainActivity.getPackageName());
        imageView.setImageResource(identifier);
        View.OnClickListener o = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens finalisation with no pending dialog and no plan info, so the plan is
                // finalised without starting another one.
                finalizeTrainingPlanRequest(false, null, null);
            }
        };
        linearLayoutFinalize.setOnClickListener(o);
        textViewPlanType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutUtilities.setRightDrawable(mainActivity, textViewPlanType, R.drawable.seta_branco_up,
                        LayoutUtilities.dp2px(mainActivity, 10));
                LayoutUtilities.CustomBottomDialog dialog = new LayoutUtilities.CustomBottomDialog(mainActivity);
                List<String> list = new ArrayList<>();
                List<Integer> list1 = new ArrayList<>();
                List<View.OnClickListener> list2 = new ArrayList<>();
                // Builds one entry per plan letter; this click handler assumes the plan letters
                // are already loaded, since getNumberTrainingPlans being null would throw here.
                for (Character c : getNumberTrainingPlans) {
                    list.add(String.format(mainActivity.getSafeString(R.string.plano_format), c));
                    list1.add(R.drawable.transparent);
                    list2.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View view1) {
                            // The lambda captures the loop variable c, so each entry switches to
                            // its own letter.
                            changePlan(c);
                            setDynamicLayout();
                            LayoutUtilities.setRightDrawable(mainActivity, textViewPlanType, R.drawable.seta_branco_down,
                                    LayoutUtilities.dp2px(mainActivity, 10));
                            dialog.dismissDialog();
                        }
                    });
                }
                // Restores the down arrow however the sheet closes, including a back press or an
                // outside tap. A selected plan resets it as well.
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
        // Draws the plan-specific views before the start button is wired up, so the first render
        // does not depend on any click.
        setDynamicLayout();
        buttonInitPlan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startTrainingPlanRequest();
            }
        });
    }

}
