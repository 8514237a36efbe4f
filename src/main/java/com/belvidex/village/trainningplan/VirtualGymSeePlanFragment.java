/*
 * Shows one training plan to a member and lets them pick which lettered sub-plan to start.
 * onCreateView binds the views, reads the arguments and sends the plan request. A good reply is
 * parsed in a fixed order: preencherExerciciosPlanoTreino fills the shared ListaPlanoTreino
 * singleton, preencherDadosPlanoTreino writes training data to preferences, and getTrainingPlans
 * sets the plano, planos and openPlans fields. Only after all three succeed does initPlan build
 * the screen. changePlan switches the exercise list and circle markers between letters in response
 * to taps, swipes and the arrows, startPlan hands the chosen letter to MainActivity, and the inner
 * Adapter draws each exercise or group-class row.
 */
package com.belvidex.village.trainningplan;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.LayoutRes.ExpandableHeightListView;
import com.belvidex.LayoutRes.OnSwipeTouchListener;
import com.belvidex.village.R;
import com.belvidex.village.library.Alongamentos;
import com.belvidex.village.library.AulasGrupo;
import com.belvidex.village.library.CardioFitness;
import com.belvidex.village.library.Constants;
import com.belvidex.village.library.EvolucaosPlanoTreino;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.ListaPlanoTreino;
import com.belvidex.village.library.MenuTitles;
import com.belvidex.village.library.Musculacao;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.library.SubPlanoTreino;
import com.belvidex.village.library.TrainingPlanInfo;
import com.belvidex.village.library.TreinoFuncional;
import com.belvidex.village.library.tokenObserver.Subject;
import com.belvidex.village.library.tokenObserver.TokenObserver;
import com.belvidex.village.login.LoginUtilities;
import com.belvidex.village.login.VirtualGymMainLoginActivity;
import com.belvidex.village.navigationdrawer.MainActivity;
import com.belvidex.village.navigationdrawer.MainBottomMenuFragment;
import com.belvidex.village.navigationdrawer.TitleAction;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so token refresh results arrive in onTokenChange, and TitleAction so
 * MainActivity can ask this fragment to draw the action bar title and handle taps on it.
 */
public class VirtualGymSeePlanFragment extends Fragment implements TokenObserver, TitleAction {

    /**
     * Inflated in onCreateView, passed to importarAssets for view binding and returned as the
     * fragment's view.
     */
    View rootView;
    /**
     * Shared progress overlay from getInstance. It is shown when the plan request starts and
     * hidden on every reply path, including replies that arrive after the fragment has been
     * detached.
     */
    private LayoutUtilities.CustomProgressDialog customProgres;

    ScrollView scrollView;
    ImageView imageView;
    ImageView imageView2;
    ImageView imageViewNextPlan;
    ImageView imageViewPrevPlan;
    TextView textViewPlanObjective;
    TextView textViewDatesIni;
    TextView textViewDatesFin;
    TextView textViewDesc;

    ImageView imageViewPlanA;
    ImageView imageViewPlanB;
    ImageView imageViewPlanC;
    ImageView imageViewPlanD;
    ImageView imageViewPlanE;
    ImageView imageViewPlanF;
    ImageView imageViewSeeOptions;
    TextView textViewTypePlanDesc;

    TextView textViewSeeMore;
    TextView textViewSeeLess;
    ImageView imageViewShowHistory;

    /**
     * Bottom bar holding the start button and its shadow view. changePlan makes both visible, and
     * shouldHaveShadow reads the bar's visibility.
     */
    Button buttonApply2;
    LinearLayout linearLayoutApply2;
    View viewShadow2;

    /**
     * Letter of the sub-plan on screen. getTrainingPlans seeds it from defaultPlan or 'A',
     * planoToOpen can replace it in initPlan, and changePlan updates it. The letter 'Z' holds
     * group classes in the singleton and also stands for an unmatched tap in the circle listener.
     */
    private char plano;
    /**
     * Position of plano inside the listPlans list built by initPlan. The swipe and arrow handlers
     * step it and wrap it at both ends, and setNavButtons reads it to decide which arrows to show.
     */
    private int planoIndex;
    /**
     * Each server plan letter, prefixed with the training_plan_list_exercicses_label string and
     * followed by ';'. initPlan tests this text with contains to decide which circles appear, and
     * getTrainingPlans also saves it under listOfPlans.
     */
    private StringBuilder planos;
    private ArrayList<String> openAndFinalizedPlans;

    ExpandableHeightListView listViewExercises;
    ExpandableHeightListView listViewClasses;
    TextView textViewTypeNameGroupClasses;

    private Subject mAccessTokenUtilities;
    /**
     * Set back to null whenever onTokenChange receives a success result.
     */
    private Integer requestToReload = null;

    /**
     * The last custom dialog created here. The notification prompt in onCreateView and the
     * confirmation in startPlan both store their dialog in this field so that their buttons can
     * close it.
     */
    LayoutUtilities.CustomDialog dialog;

    /**
     * Both ids come from the arguments and are sent with the plan request. A successful reply
     * overwrites id_planoTreino with the server's id.
     */
    int fk_idTipoPlanoTreino = 0;
    int id_planoTreino= 0;

    /**
     * Letter requested by the caller. When it is set, initPlan selects that letter instead of the
     * server default and then calls startPlan straight away.
     */
    String planoToOpen = null;

    /**
     * Letters from getOpenPlans. startPlan skips its confirmation for a letter in this list, and
     * changePlan uses it to choose the start button label.
     */
    ArrayList<String> openPlans;
    int numEsquemaInt = 0;

    /**
     * Dates arrive as year-month-day and are shown as day-month-year. initPlan parses with the
     * first format and prints with the second.
     */
    SimpleDateFormat simpleDateFormatDataBase;
    SimpleDateFormat simpleDateFormatDisplay;
    SharedPreferences prefs;
    /**
     * Plan metadata passed in the arguments under trainingPlanInfo. initPlan, changePlan,
     * startPlan and the title code all read it, but only performTitleUpdate and the history button
     * check it for null.
     */
    TrainingPlanInfo info;
    /**
     * Shared exercise store. getTrainingPlanInformationById clears the singleton and reads it back
     * into this field before each request, so parsing and display both work on the instance
     * obtained after the reset.
     */
    ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
    /**
     * Confirmation text from the reply. While it is empty, startPlan starts any letter without
     * asking.
     */
    String hasPlanInitiatedMessage = "";

    /**
     * Overwritten from defaultVideoLink by preencherExerciciosPlanoTreino on every successful
     * reply. Because the field is static, the latest value is kept across fragment instances.
     */
    public static String defaultVideoLink = "";

    /**
     * Returns true only while the start bar is not VISIBLE. Once changePlan has shown the bar,
     * which brings its own shadow view, this returns false.
     */
    public Boolean shouldHaveShadow()
    {
        return !(linearLayoutApply2.getVisibility() == View.VISIBLE);
    }

    /**
     * Creates the shared helpers and binds every view used later. onCreateView calls it before
     * reading arguments or sending the request, because the request, the parsers and the title
     * code all need prefs and the bound views.
     */
    public void importarAssets(View view) {
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        prefs = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd");
        simpleDateFormatDisplay = new SimpleDateFormat("dd-MM-yyyy");

        listViewExercises = (ExpandableHeightListView)view.findViewById(R.id.listViewExercises);
        listViewExercises.setExpanded(true);

        listViewClasses = (ExpandableHeightListView)view.findViewById(R.id.listViewClasses);
        listViewClasses.setExpanded(true);

        imageView = (ImageView)view.findViewById(R.id.imageView);
        textViewPlanObjective = (TextView)view.findViewById(R.id.textViewPlanObjective);
        textViewDatesIni = (TextView)view.findViewById(R.id.textViewDatesIni);
        textViewDatesFin = (TextView)view.findViewById(R.id.textViewDatesFin);
        textViewDesc = (TextView)view.findViewById(R.id.textViewDesc);
        textViewSeeMore = (TextView)view.findViewById(R.id.textViewSeeMore);
        textViewSeeLess = (TextView)view.findViewById(R.id.textViewSeeLess);
        textViewTypeNameGroupClasses = (TextView)view.findViewById(R.id.textViewTypeNameGroupClasses);

        imageViewPlanA = (ImageView)view.findViewById(R.id.imageViewPlanA);
        imageViewPlanB = (ImageView)view.findViewById(R.id.imageViewPlanB);
        imageViewPlanC = (ImageView)view.findViewById(R.id.imageViewPlanC);
        imageViewPlanD = (ImageView)view.findViewById(R.id.imageViewPlanD);
        imageViewPlanE = (ImageView)view.findViewById(R.id.imageViewPlanE);
        imageViewPlanF = (ImageView)view.findViewById(R.id.imageViewPlanF);

        imageViewSeeOptions = (ImageView)view.findViewById(R.id.imageViewSeeOptions);

        buttonApply2 = (Button)view.findViewById(R.id.buttonApply2);
        linearLayoutApply2 = (LinearLayout)view.findViewById(R.id.linearLayoutApply2);
        viewShadow2 = (View)view.findViewById(R.id.viewShadow2);

        scrollView = (ScrollView) view.findViewById(R.id.scrollView);

        imageView2 = (ImageView)view.findViewById(R.id.imageView2);
        imageViewNextPlan = (ImageView)view.findViewById(R.id.imageViewNextPlan);
        imageViewPrevPlan = (ImageView)view.findViewById(R.id.imageViewPrevPlan);
        textViewTypePlanDesc = (TextView)view.findViewById(R.id.textViewTypePlanDesc);

        imageViewShowHistory = (ImageView)view.findViewById(R.id.imageViewShowHistory);

        // Tells the bottom menu to switch its main background off while this screen is shown. The
        // static mainBottomMenuFragment is dereferenced without a check, so it must already exist.
        MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
    }

    /**
     * Tells the server that the plan's message was read. When the reply carries totalUnread, it
     * pushes that count into the bottom menu badge and redraws the action bar. The method is
     * static and relies only on the given activity. A JSON build error, a failed request or a
     * reply that cannot be parsed is dropped without any message to the user.
     */
    public static void setTrainingPlanMessageAsReaded(final Activity activity, Integer numSocio, Integer idPlanoTreino)
    {
        JSONObject jsonGetTrainingPlansParams = new JSONObject();
        try
        {
            jsonGetTrainingPlansParams.put("fk_numSocio", numSocio);
            jsonGetTrainingPlansParams.put("fk_idPlanoTreino", idPlanoTreino);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return;
        }

        StringEntity jsonEntityGetTrainingPlans = new StringEntity(jsonGetTrainingPlansParams.toString(), "UTF-8");
        // RestClient keeps the token in a static field shared by all requests, so the token is
        // read from preferences on every call. The literal 'accessToken' is only the fallback when
        // nothing is stored.
        RestClient.currentToken = activity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken","accessToken");
        RestClient.postJson(activity, Constants.BASE_URL, "api.php?method=setTrainingPlanMessageAsReaded", jsonEntityGetTrainingPlans, new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
            {
                String response = "";
                try
                {
                    response = new String(responseBody, "UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }

                try
                {
                    JSONObject jsonObject = new JSONObject(response);
                    // The flag arrives as a string and is parsed. Any value other than 1 ends
                    // handling here. A missing key or a non-numeric value ends it as well, through
                    // the catch below.
                    if (Integer.parseInt(jsonObject.getString("successSetTrainingPlanMessageAsReaded")) == 1)
                    {
                        if(jsonObject.has("totalUnread")) {
                            // The badge is updated only when the bottom menu fragment exists. The
                            // cast to MainActivity assumes the caller passed that activity.
                            if (MainBottomMenuFragment.mainBottomMenuFragment != null) {
                                MainBottomMenuFragment.mainBottomMenuFragment.numUnreadedPlans = jsonObject.getString("totalUnread");
                                MainBottomMenuFragment.mainBottomMenuFragment.updateNumberPlan();
                                ((MainActivity) activity).restoreActionBar(null);
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {}
        });
    }

    /**
     * Builds the screen in three steps: bind views, read arguments, start the request. The read
     * receipt is sent with the id taken from the arguments, because the server's own id only
     * replaces it later, in the reply handler.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.see_trainning_plan, container, false);

        importarAssets(rootView);
        if(getArguments() != null)
        {
            fk_idTipoPlanoTreino = getArguments().getInt("fk_idTipoPlanoTreino", 0);
            id_planoTreino = getArguments().getInt("id_planoTreino", 0);
            // planoToOpen stays null unless the key is present. If the key is present but holds a
            // null value, getString returns the default 'A'.
            if(getArguments().containsKey("planoToOpen"))
                planoToOpen = getArguments().getString("planoToOpen", "A");

            info = (TrainingPlanInfo)getArguments().getSerializable("trainingPlanInfo");
        }

        getTrainingPlanInformationById();
        // numSocio is stored as a string and parsed here. With nothing stored, the member number
        // sent is 0.
        setTrainingPlanMessageAsReaded(getActivity(), Integer.parseInt(prefs.getString("numSocio", "0")), id_planoTreino);
        // A plan notification left pending from login is shown once, as a two-button dialog. Both
        // buttons clear planToNotify so that the notification does not reappear on the next
        // screen.
        if(LoginUtilities.planToNotify != null && !LoginUtilities.planToNotify.message.equals(""))
        {
            ArrayList<String> buttonLabels = new ArrayList<>();
            buttonLabels.add(getString(R.string.iniciar_treino));
            buttonLabels.add(getString(R.string.cancel));

            ArrayList<Integer> buttonRessources = new ArrayList<>();
            buttonRessources.add(R.drawable.solid_button_background_black);
            buttonRessources.add(R.drawable.solid_button_background_red);

            ArrayList<View.OnClickListener> listeners = new ArrayList<>();
            listeners.add(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The notified plan is copied into lastOpenPlan before the fragments are
                    // closed and reloaded under the plan title.
                    LoginUtilities.lastOpenPlan = LoginUtilities.planToNotify;
                    ((MainActivity) getActivity()).closeAllFragmentsAndReload(MenuTitles.title_Plano_Treino, MenuTitles.title_Plano_Treino);
                    LoginUtilities.planToNotify = null;

                    if (dialog != null)
                        dialog.hideDialog();
                }
            });

            listeners.add(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialog != null)
                        dialog.hideDialog();

                    LoginUtilities.planToNotify = null;
                }
            });

            // Labels, backgrounds and listeners are matched by position: index 0 is start and
            // index 1 is cancel.
            dialog = new LayoutUtilities.CustomDialog(getActivity(), getString(R.string.warning), LoginUtilities.planToNotify.message, buttonLabels, buttonRessources, listeners);
            dialog.showDialog();
        }

        return rootView;
    }

    /**
     * Sends the plan request. On a good reply it runs the three parsers in order, each only if the
     * previous one returned true, and then initPlan. Every failure path shows the generic
     * no_comunication dialog unless the server supplied its own title and message, and every path
     * hides the progress overlay.
     */
    private void getTrainingPlanInformationById() {
        customProgres.showProgress(getContext(), getString(R.string.wait_progress_dialog_message), true);
        // Clearing the singleton and reading it back means preencherExerciciosPlanoTreino inserts
        // into the fresh instance, which the rest of the screen reads through this field.
        // Exercises from an earlier plan do not leak into this one.
        planoTreino.removeSingletonInstance();
        planoTreino = ListaPlanoTreino.getSingletonInstance();

        RequestParams rp = new RequestParams();
        rp.put("numSocio",prefs.getString("numSocio",""));
        rp.put("fk_idTipoPlanoTreino",fk_idTipoPlanoTreino);
        rp.put("id_planoTreino", id_planoTreino);
        // version 3 is sent as an ordinary request parameter, alongside the member number and both
        // ids.
        rp.put("version", 3);

        RestClient.currentToken = getContext().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken","accessToken");
        RestClient.get("api.php?method=getTrainingPlanInformationById", rp, new AsyncHttpResponseHandler()
        {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
            {
                // After the user has left, the fragment is detached and getString and getActivity
                // fail, so a late reply only hides the progress.
                if(!isAdded())
                {
                    customProgres.hideProgress();
                    return;
                }

                String response = "";
                try
                {
                    response = new String(responseBody, "UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }

                try
                {
                    JSONObject jsonResposta = new JSONObject(response);
                    // If the success key is missing, getInt throws JSONException and control lands
                    // in the catch below, which shows the generic dialog.
                    Integer successOrFail = Integer.valueOf(jsonResposta.getInt("successGetTrainingPlanInformationById"));

                    if(successOrFail == 1)
                    {
                        // The server's plan id replaces the one taken from the arguments.
                        id_planoTreino = jsonResposta.getInt("id_planoTreino");
                        numEsquemaInt = jsonResposta.getInt("numEsquema");

                        // Each parser writes different state: exercises and evolution types go
                        // into the singleton, training data into preferences, and plan letters
                        // into fields. A false result skips the remaining parsers and leads to the
                        // generic dialog.
                        boolean success = preencherExerciciosPlanoTreino(response);

                        if(success)
                            success = preencherDadosPlanoTreino(response);

                        if(success)
                            success = getTrainingPlans(response);

                        if(!success)
                        {
                            new LayoutUtilities.CustomDialog(getActivity(), getString(R.string.no_comunication), getString(R.string.no_comunication_message)).setNegativeLabel(getString(R.string.settings_fragment_4), null).showDialog();
                        }

                        // initPlan reads plano, planos and openPlans, so it runs only when every
                        // parser succeeded. Otherwise the error dialog is all that is shown.
                        if(success)
                            initPlan();

                        customProgres.hideProgress();
                    }
                    else
                    {
                        // The server may explain a refusal with its own title and message, but
                        // they are used only when both keys are present.
                        if (jsonResposta.has("title") && jsonResposta.has("message"))
                            new LayoutUtilities.CustomDialog(getActivity(), jsonResposta.getString("title"), jsonResposta.getString("message")).setNegativeLabel(getString(R.string.settings_fragment_4), null).showDialog();
                        else
                            new LayoutUtilities.CustomDialog(getActivity(), getString(R.string.no_comunication), getString(R.string.no_comunication_message)).setNegativeLabel(getString(R.string.settings_fragment_4), null).showDialog();

                        customProgres.hideProgress();
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    new LayoutUtilities.CustomDialog(getActivity(), getString(R.string.no_comunication), getString(R.string.no_comunication_message)).setNegativeLabel(getString(R.string.settings_fragment_4), null).showDialog();
                    customProgres.hideProgress();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failed request that ends after the fragment has gone only hides the overlay.
                // Otherwise the status code and body are ignored and the generic dialog is shown.
                if(!isAdded())
                {
                    customProgres.hideProgress();
                    return;
                }
                new LayoutUtilities.CustomDialog(getActivity(), getString(R.string.no_comunication), getString(R.string.no_comunication_message)).setNegativeLabel(getString(R.string.settings_fragment_4), null).showDialog();
                customProgres.hideProgress();
                return;
            }
        });
    }


    /**
     * Fills the screen from info and the parsed reply. It works out which letters exist and wires
     * taps, swipes and the two arrows to changePlan. It also sets up the options sheet, the
     * group-class list, the start button and the history button. It runs only after all three
     * parsers have succeeded.
     */
    private void initPlan()
    {
        try
        {
            // A value that parses as year-month-day is shown as day-month-year. Any failure,
            // including a null value, leaves the raw value on screen.
            textViewDatesIni.setText(simpleDateFormatDisplay.format(simpleDateFormatDataBase.parse(info.inicio)));
        }
        catch (Exception e)
        {
            textViewDatesIni.setText(info.inicio);
        }

        try
        {
            textViewDatesFin.setText(simpleDateFormatDisplay.format(simpleDateFormatDataBase.parse(info.fim)));
        }
        catch (Exception e)
        {
            textViewDatesFin.setText(info.fim);
        }

        RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) listViewExercises.getLayoutParams();
        // A description made only of spaces and line breaks counts as empty. The exercise list is
        // re-anchored so it sits under the image when the description is hidden and under the
        // see-more link when the description is shown.
        if(info.observacoes.toString().replace(" ","").replace("\n","").equals(""))
        {
            textViewDesc.setVisibility(View.GONE);
            relativeLayoutParams.removeRule(RelativeLayout.BELOW);
            relativeLayoutParams.addRule(RelativeLayout.BELOW, R.id.imageView);
        }
        else
        {
            textViewDesc.setVisibility(View.VISIBLE);
            textViewDesc.setText(info.observacoes);
            relativeLayoutParams.removeRule(RelativeLayout.BELOW);
            relativeLayoutParams.addRule(RelativeLayout.BELOW, R.id.textViewSeeMore);
        }
        listViewExercises.setLayoutParams(relativeLayoutParams);

        // The line count is only known after layout, so the check runs in a one-shot global layout
        // listener that removes itself first. With more than four lines, the text is clamped to
        // four and see-more is offered. Otherwise the limit is lifted and see-more is made
        // INVISIBLE, which keeps its space.
        textViewDesc.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                textViewDesc.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                if(textViewDesc.getLineCount() > 4)
                {
                    textViewDesc.setMaxLines(4);
                    textViewSeeMore.setVisibility(View.VISIBLE);
                }
                else
                {
                    textViewDesc.setMaxLines(9999);
                    textViewSeeMore.setVisibility(View.INVISIBLE);
                }

                // The text is set again through setTextViewTextAndCheckIfHTML after measuring. The
                // line count above was therefore taken on the plain text set earlier.
                LayoutUtilities.setTextViewTextAndCheckIfHTML(textViewDesc, info.observacoes);
            }
        });

        // Expanding shows see-less where see-more was. Collapsing reverses this and restores the
        // four-line clamp.
        textViewSeeMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textViewDesc.setMaxLines(9999);
                textViewSeeMore.setVisibility(View.INVISIBLE);
                textViewSeeLess.setVisibility(View.VISIBLE);
            }
        });

        textViewSeeLess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textViewDesc.setMaxLines(4);
                textViewSeeLess.setVisibility(View.GONE);
                textViewSeeMore.setVisibility(View.VISIBLE);
            }
        });

        // imgResource is optional. Without it, the layout's own image stays in place.
        if(info.imgResource != null)
            imageView.setImageResource(info.imgResource);

        // The initially selected plan is drawn before the circles are shown, so the list is filled
        // on first display. A letter asked for in planoToOpen replaces the server's default one.
        if(planoToOpen != null)
            plano = planoToOpen.charAt(0);
        changePlan(plano, getCirclePlanView(plano));

        String planosText = planos.toString();

        View.OnClickListener planosOnClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // 'Z' is the fallback for a view that matches none of the six circles. Once a list
                // is shown, changePlan returns early for it and only calls the scroll.
                char newPlan = 'Z';

                if(view.getId() == imageViewPlanA.getId())
                    newPlan = 'A';
                else if(view.getId() == imageViewPlanB.getId())
                    newPlan = 'B';
                else if(view.getId() == imageViewPlanC.getId())
                    newPlan = 'C';
                else if(view.getId() == imageViewPlanD.getId())
                    newPlan = 'D';
                else if(view.getId() == imageViewPlanE.getId())
                    newPlan = 'E';
                else if(view.getId() == imageViewPlanF.getId())
                    newPlan = 'F';

                changePlan(newPlan, view);
            }
        };

        // listPlans holds the available letters in A to F order, and the swipe and arrow handlers
        // step through it. Example: with label L and server letters A and C, planos is "LA;LC;",
        // so only circles A and C become visible and listPlans is [A, C].
        final ArrayList<String> listPlans = new ArrayList<>();

        if(planosText.contains(getString(R.string.training_plan_list_exercicses_label) + "A"))
        {
            imageViewPlanA.setVisibility(View.VISIBLE);
            imageViewPlanA.setOnClickListener(planosOnClickListener);
            listPlans.add("A");
        }

        if(planosText.contains(getString(R.string.training_plan_list_exercicses_label) + "B"))
        {
            imageViewPlanB.setVisibility(View.VISIBLE);
            imageViewPlanB.setOnClickListener(planosOnClickListener);
            listPlans.add("B");
        }

        if(planosText.contains(getString(R.string.training_plan_list_exercicses_label) + "C"))
        {
            imageViewPlanC.setVisibility(View.VISIBLE);
            imageViewPlanC.setOnClickListener(planosOnClickListener);
            listPlans.add("C");
        }

        if(planosText.contains(getString(R.string.training_plan_list_exercicses_label) + "D"))
        {
            imageViewPlanD.setVisibility(View.VISIBLE);
            imageViewPlanD.setOnClickListener(planosOnClickListener);
            listPlans.add("D");
        }

        if(planosText.contains(getString(R.string.training_plan_list_exercicses_label) + "E"))
        {
            imageViewPlanE.setVisibility(View.VISIBLE);
            imageViewPlanE.setOnClickListener(planosOnClickListener);
            listPlans.add("E");
        }

        if(planosText.contains(getString(R.string.training_plan_list_exercicses_label) + "F"))
        {
            imageViewPlanF.setVisibility(View.VISIBLE);
            imageViewPlanF.setOnClickListener(planosOnClickListener);
            listPlans.add("F");
        }

        // With one letter or none there is nothing to choose between, so all six circles are
        // hidden, including any made visible just above.
        if(listPlans.size() == 1 || listPlans.size() == 0)
        {
            imageViewPlanA.setVisibility(View.GONE);
            imageViewPlanB.setVisibility(View.GONE);
            imageViewPlanC.setVisibility(View.GONE);
            imageViewPlanD.setVisibility(View.GONE);
            imageViewPlanE.setVisibility(View.GONE);
            imageViewPlanF.setVisibility(View.GONE);
        }

        // Finds the position of the starting letter. If plano is not among the available letters,
        // planoIndex keeps its previous value, which is 0 on the first load.
        int index = 0;
        for(String p : listPlans)
        {
            if(p.equals(String.valueOf(plano)))
            {
                planoIndex = index;
                break;
            }

            index++;
        }

        // A right swipe steps back and a left swipe steps forward, and both wrap at the ends.
        // Example: with [A, B, C] at index 0, a right swipe gives -1, which wraps to 2 and shows
        // C. Each step also refreshes the arrows.
        OnSwipeTouchListener onSwipeTouchListener = new OnSwipeTouchListener(getActivity())
        {
            @Override
            public void onSwipeRight() {
                planoIndex--;
                if(planoIndex < 0)
                    planoIndex = listPlans.size() - 1;

                char newPlan = listPlans.get(planoIndex).charAt(0);
                changePlan(newPlan, getCirclePlanView(newPlan));
                setNavButtons(listPlans);
            }

            @Override
            public void onSwipeLeft() {
                planoIndex++;
                if (planoIndex > listPlans.size() - 1)
                    planoIndex = 0;

                char newPlan = listPlans.get(planoIndex).charAt(0);
                changePlan(newPlan, getCirclePlanView(newPlan));
                setNavButtons(listPlans);
            }
        };

        // Sets the arrows for the starting index before any touch handler can run.
        setNavButtons(listPlans);

        // The same handler is attached to every header view, so a swipe anywhere on the plan
        // header changes the letter.
        imageView.setOnTouchListener(onSwipeTouchListener);
        imageView2.setOnTouchListener(onSwipeTouchListener);
        textViewDesc.setOnTouchListener(onSwipeTouchListener);
        textViewPlanObjective.setOnTouchListener(onSwipeTouchListener);
        textViewDatesIni.setOnTouchListener(onSwipeTouchListener);
        textViewDatesFin.setOnTouchListener(onSwipeTouchListener);

        // The previous arrow handles swipes the same way as the header and treats a tap as a step
        // back.
        OnSwipeTouchListener onSwipeTouchListenerButtonNextPrev = new OnSwipeTouchListener(getActivity())
        {
            @Override
            public void onSwipeRight() {
                planoIndex--;
                if(planoIndex < 0)
                    planoIndex = listPlans.size() - 1;

                char newPlan = listPlans.get(planoIndex).charAt(0);
                changePlan(newPlan, getCirclePlanView(newPlan));
                setNavButtons(listPlans);
            }

            @Override
            public void onSwipeLeft() {
                planoIndex++;
                if (planoIndex > listPlans.size() - 1)
                    planoIndex = 0;

                char newPlan = listPlans.get(planoIndex).charAt(0);
                changePlan(newPlan, getCirclePlanView(newPlan));
                setNavButtons(listPlans);
            }

            @Override
            public void onClick() {
                planoIndex--;
                if(planoIndex < 0)
                    planoIndex = listPlans.size() - 1;

                char newPlan = listPlans.get(planoIndex).charAt(0);
                changePlan(newPlan, getCirclePlanView(newPlan));
                setNavButtons(listPlans);
            }
        };

        imageViewPrevPlan.setOnTouchListener(onSwipeTouchListenerButtonNextPrev);

        // The variable is reused for the next arrow, whose tap steps forward. The previous arrow
        // keeps the earlier instance.
        onSwipeTouchListenerButtonNextPrev = new OnSwipeTouchListener(getActivity())
        {
            @Override
            public void onSwipeRight() {
                planoIndex--;
                if(planoIndex < 0)
                    planoIndex = listPlans.size() - 1;

                char newPlan = listPlans.get(planoIndex).charAt(0);
                changePlan(newPlan, getCirclePlanView(newPlan));
                setNavButtons(listPlans);
            }

            @Override
            public void onSwipeLeft() {
                planoIndex++;
                if (planoIndex > listPlans.size() - 1)
                    planoIndex = 0;

                char newPlan = listPlans.get(planoIndex).charAt(0);
                changePlan(newPlan, getCirclePlanView(newPlan));
                setNavButtons(listPlans);
            }

            @Override
            public void onClick() {
                planoIndex++;
                if (planoIndex > listPlans.size() - 1)
                    planoIndex = 0;

                char newPlan = listPlans.get(planoIndex).charAt(0);
                changePlan(newPlan, getCirclePlanView(newPlan));
                setNavButtons(listPlans);
            }
        };

        imageViewNextPlan.setOnTouchListener(onSwipeTouchListenerButtonNextPrev);

        // Opens a bottom sheet with two entries, matched by position to their icons and listeners:
        // the training data screen and a screen of exercise counts.
        imageViewSeeOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                final LayoutUtilities.CustomBottomDialog bottomDialog = new LayoutUtilities.CustomBottomDialog(getActivity());
                List<String> labels = new ArrayList<>();
                labels.add(getString(R.string.train_data_label));
                labels.add(getString(R.string.exercise_numer_data_label));

                List<Integer> icons = new ArrayList<>();
                icons.add(R.drawable.dados);
                icons.add(R.drawable.plan_types_icon);

                List<View.OnClickListener> listeners = new ArrayList<>();
                listeners.add(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        VirtualGymTrainingDataActivity trainingDataActivity = new VirtualGymTrainingDataActivity();
                        ((MainActivity) getActivity()).changeFragment(getString(R.string.train_data_label), false, trainingDataActivity);
                        bottomDialog.dismissDialog();
                    }
                });
                listeners.add(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Fragment planosLista = new VirtualGymPlanosListViewActivity();

                        // Counts are taken for the letter on screen at the moment of the tap, one
                        // per exercise type name, and passed on as arguments.
                        int nTF = planoTreino.receberExerciciosPorTipo("TreinoFuncional", plano);
                        int nCF = planoTreino.receberExerciciosPorTipo("CardioFitness", plano);
                        int nM = planoTreino.receberExerciciosPorTipo("Musculacao", plano);
                        int nA = planoTreino.receberExerciciosPorTipo("Alongamentos", plano);

                        Bundle bundle = new Bundle();
                        bundle.putInt("numberExeTreinoFuncional", nTF);
                        bundle.putInt("numberExeCardioFitness", nCF);
                        bundle.putInt("numberExeMusculacao", nM);
                        bundle.putInt("numberExeAlongamento", nA);
                        planosLista.setArguments(bundle);

                        ((MainActivity) getActivity()).changeFragment(getString(R.string.exercise_numer_data_label), false, planosLista);
                        bottomDialog.dismissDialog();
                    }
                });

                bottomDialog.setUPDialog(labels, icons, listeners);
                bottomDialog.showDialog();
            }
        });

        // preencherExerciciosPlanoTreino stores group classes under the letter 'Z', so this list
        // is the same for every letter. When there are none, both the list and its heading are
        // hidden.
        ArrayList<SubPlanoTreino> list = planoTreino.receberListaExercicios('Z');
        if(list.size() != 0)
        {
            Adapter adapter = new Adapter(getContext(), list);
            listViewClasses.setAdapter(adapter);
        }
        else
        {
            listViewClasses.setVisibility(View.GONE);
            textViewTypeNameGroupClasses.setVisibility(View.GONE);
        }

        // The start button always goes through startPlan, so the confirmation rule there applies
        // to taps as well.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPlan();
            }
        };

        buttonApply2.setOnClickListener(onClickListener);

        // Opening with planoToOpen starts that letter's plan with no user tap.
        if(planoToOpen != null)
            startPlan();

        // History needs info for the plan type id and the title, so the tap does nothing when the
        // arguments carried no info.
        imageViewShowHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(info != null) {
                    Fragment fragment = new VirtualGymSeeAllTrainningPlanFragment();

                    Bundle bundle = new Bundle();
                    bundle.putInt("idTipoPlanoTreino", info.idTipoPlanoTreino);
                    fragment.setArguments(bundle);

                    ((MainActivity) getActivity()).changeFragment(info.descricaoTipoPlano, false, fragment);
                }
            }
        });
    }

    /**
     * Shows an arrow only where a neighbour exists. Previous is hidden at index 0, next is hidden
     * at the last index, and both are hidden with fewer than two letters. Swipes still wrap past
     * the ends. Example: [A, B, C] at index 2 shows only the previous arrow.
     */
    private void setNavButtons(ArrayList<String> listPlans) {
        if(listPlans.size() == 1 || listPlans.size() == 0)
        {
            imageViewNextPlan.setVisibility(View.GONE);
            imageViewPrevPlan.setVisibility(View.GONE);
        }
        else
        {
            imageViewPrevPlan.setVisibility(planoIndex == 0 ? View.GONE : View.VISIBLE);
            imageViewNextPlan.setVisibility(planoIndex == listPlans.size() - 1 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * A letter that is not already open needs confirmation when the server sent
     * hasPlanInitiatedMessage. Otherwise the plan is set on MainActivity at once and the fragments
     * are reloaded with the plan_format title for that letter. The confirmed path passes exactly
     * the same values as the direct one.
     */
    private void startPlan() {
        if(!openPlans.contains(String.valueOf(plano)) && !hasPlanInitiatedMessage.equals(""))
        {
            ArrayList<String> buttonLabels = new ArrayList<>();
            buttonLabels.add(getString(R.string.iniciar_treino));
            buttonLabels.add(getString(R.string.cancel));

            ArrayList<Integer> buttonRessources = new ArrayList<>();
            buttonRessources.add(R.drawable.solid_button_background_black);
            buttonRessources.add(R.drawable.solid_button_background_red);

            ArrayList<View.OnClickListener> listeners = new ArrayList<>();
            listeners.add(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    mainActivity.setTrainningPlan(info.idTipoPlanoTreino, info.id_planoTreino, String.valueOf(plano), info.observacoes, null, null);
                    mainActivity.closeAllFragmentsAndReload(MenuTitles.title_Plano_Treino, String.format(getString(R.string.plano_format), plano));
                    if (dialog != null)
                        dialog.hideDialog();
                }
            });

            listeners.add(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialog != null)
                        dialog.hideDialog();
                }
            });

            dialog = new LayoutUtilities.CustomDialog(getActivity(), getString(R.string.warning), hasPlanInitiatedMessage, buttonLabels, buttonRessources, listeners);
            dialog.showDialog();
        }
        else
        {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.setTrainningPlan(info.idTipoPlanoTreino, info.id_planoTreino, String.valueOf(plano), info.observacoes, null, null);
            mainActivity.closeAllFragmentsAndReload(MenuTitles.title_Plano_Treino, String.format(getString(R.string.plano_format), plano));
        }
    }

    /**
     * Maps a letter from A to F to its circle view. Any other letter, including 'Z', gives null.
     */
    private View getCirclePlanView(char plano)
    {
        return (plano == 'A' ? imageViewPlanA : (plano == 'B' ? imageViewPlanB : (plano == 'C' ? imageViewPlanC : (plano == 'D' ? imageViewPlanD : (plano == 'E' ? imageViewPlanE : (plano == 'F' ? imageViewPlanF : null))))));
    }

    /**
     * English locales get a suffix chosen by the last digit, except that 11, 12 and 13 are checked
     * on the last two digits. For example, 21 gives 21st, 112 gives 112th and 3 gives 3rd. Any
     * other or unset locale gets the º sign, as in 3º.
     */
    public static String ordinal(int i) {
        if(VirtualGymMainLoginActivity.myLocale != null && VirtualGymMainLoginActivity.myLocale.getLanguage().equals("en"))
        {
            String[] sufixes = new String[] { "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th" };
            switch (i % 100) {
                case 11:
                case 12:
                case 13:
                    return i + "th";
                default:
                    return i + sufixes[i % 10];

            }
        }
        else
            return  i + "º";
    }

    /**
     * Switches the screen to newPlan: header text, objective line, a fresh adapter over that
     * letter's exercises, the circle markers and the start bar. A repeat of the current letter, or
     * 'Z', returns early once a list exists. Because the adapter is still null then, the first
     * call from initPlan always runs even when the letter is unchanged.
     */
    private void changePlan(char newPlan, View view)
    {
        try
        {
            if((newPlan == plano || newPlan == 'Z') && listViewExercises.getAdapter() != null)
            {
                scrollView.smoothScrollBy(0,0);
                return;
            }

            plano = newPlan;

            textViewTypePlanDesc.setText(String.format(getString(R.string.plano_format), plano));
            // Plan type 4 shows only the objective. Other types prefix it with the ordinal of
            // numEsquema through edit_train_plan_4, for example 2nd in English.
            if (info.idTipoPlanoTreino == 4)
                textViewPlanObjective.setText(info.objectivo);
            else
                textViewPlanObjective.setText(String.format(getString(R.string.edit_train_plan_4), ordinal(info.numEsquema)) + " - " + info.objectivo);

            Adapter adapter = new Adapter(getContext(), planoTreino.receberListaExercicios(plano));
            listViewExercises.setAdapter(adapter);

            // All circles are first made small and then the chosen view is drawn large, so only
            // that one stays marked.
            imageViewPlanA.setImageResource(R.drawable.white_circle_small);
            imageViewPlanB.setImageResource(R.drawable.white_circle_small);
            imageViewPlanC.setImageResource(R.drawable.white_circle_small);
            imageViewPlanD.setImageResource(R.drawable.white_circle_small);
            imageViewPlanE.setImageResource(R.drawable.white_circle_small);
            imageViewPlanF.setImageResource(R.drawable.white_circle_small);
            ((ImageView) view).setImageResource(R.drawable.white_circle);

            linearLayoutApply2.setVisibility(View.VISIBLE);
            viewShadow2.setVisibility(View.VISIBLE);

            // The label depends on whether the letter is already open, which is the same test
            // startPlan makes.
            buttonApply2.setText(openPlans.contains(String.valueOf(plano)) ? R.string.iniciar_plano_alimentar_2 : R.string.iniciar_plano_alimentar);

            scrollView.smoothScrollBy(0,0);
        }
        catch (Exception e){}
    }

    /**
     * Acts only when info is present. The title is underlined with HTML tags, using the plan type
     * description or, when there is none, the current title text, and a right arrow is added. The
     * bell is shown unless numUnreadedPlans in preferences is "0" or missing.
     */
    @Override
    public void performTitleUpdate(TextView actionBarTitle, View notificationBell)
    {
        if(info != null)
        {
            if(info.descricaoTipoPlano != null)
                actionBarTitle.setText(Html.fromHtml("<u>" + info.descricaoTipoPlano + "</u>"));
            else
                actionBarTitle.setText(Html.fromHtml("<u>" + actionBarTitle.getText().toString() + "</u>"));

            LayoutUtilities.setRightDrawable(getContext(), actionBarTitle, R.drawable.icon_arrow_right, LayoutUtilities.dp2px(getContext(), 15));

            notificationBell.setVisibility(prefs.getString("numUnreadedPlans", "0").equals("0") ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * A tap on the title opens the plan chooser under the history title.
     */
    @Override
    public void performTitleAction()
    {
        Fragment fragment = new VirtualGymChooseTrainnigPlanFragment();
        ((MainActivity) getActivity()).changeFragment(getString(R.string.title_Historico), false, fragment);
    }

    /**
     * Row adapter shared by the exercise list and the group-class list. Rows are typed by the
     * item's simple class name, compared case-insensitively, and each type fills the same row
     * layout in its own way.
     */
    public class Adapter extends BaseAdapter
    {
        Context context;
        List<SubPlanoTreino> items;

        public Adapter(Context context, List<SubPlanoTreino> items)
        {
            this.items = items;
            this.context=context;
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public SubPlanoTreino getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            final ViewHolder holder;

            // rowItem is read before the recycling branch because both branches hand it to the
            // holder.
            final SubPlanoTreino rowItem = getItem(position);

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.see_trainning_plan_item, parent, false);
                holder = new ViewHolder(convertView, rowItem);
                convertView.setTag(holder);
            } else {
                // recycle the already inflated view
                holder = (ViewHolder) convertView.getTag();
                holder.setItem(rowItem);
            }

            // The video badge is shown only when the value is "1".
            holder.imageViewExerciseVideo.setVisibility((!rowItem.getVideo().equals("null") && rowItem.getVideo().equals("1")) ? View.VISIBLE : View.GONE);
            // Every row, and the first child inside its horizontal scroller, opens the same
            // plan_closed dialog naming the letter currently on screen.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String dialogTitle = String.format(getString(R.string.plan_closed_title), plano);
                    String dialogMessage = getString(R.string.plan_closed_message);

                    new LayoutUtilities.CustomDialog(getActivity(), dialogTitle, dialogMessage, getString(R.string.Compreendi_label), null, null, null).showDialog();
                }
            };

            convertView.setOnClickListener(onClickListener);
            holder.linearLayoutConfigs.getChildAt(0).setOnClickListener(onClickListener);

            // Each exercise type shows the main block, hides the group-class block and sets all
            // four parameter views itself. A recycled row may still carry the visibility left by
            // another type.
            if(rowItem.getClass().getSimpleName().equalsIgnoreCase("TreinoFuncional"))
            {
                holder.relativeLayoutMain.setVisibility(View.VISIBLE);
                holder.relativeLayouGroupClasses.setVisibility(View.GONE);
                final TreinoFuncional item = (TreinoFuncional)rowItem;

                holder.textViewParam1.setVisibility(View.VISIBLE);
                holder.textViewParam2.setVisibility(View.VISIBLE);
                holder.textViewParam3.setVisibility(View.VISIBLE);
                holder.textViewParam4.setVisibility(View.VISIBLE);

                // Series, repetitions, load and interval fill the four slots, each with its own
                // icon drawn at 10dp.
                LayoutUtilities.setTextWithMaxSize(holder.textViewParam1, item.getSeries());
                LayoutUtilities.setTextWithMaxSize(holder.textViewParam2, item.getRepeticoes());
                LayoutUtilities.setTextWithMaxSize(holder.textViewParam3, item.getCarga());
                LayoutUtilities.setTextWithMaxSize(holder.textViewParam4, item.getIntervalo());

                LayoutUtilities.setLeftDrawable(getContext(), holder.textViewParam1, R.drawable.series, LayoutUtilities.dp2px(getContext(), 10));
                LayoutUtilities.setLeftDrawable(getContext(), holder.textViewParam2, R.drawable.reps, LayoutUtilities.dp2px(getContext(), 10));
                LayoutUtilities.setLeftDrawable(getContext(), holder.textViewParam3, R.drawable.peso, LayoutUtilities.dp2px(getContext(), 10));
                LayoutUtilities.setLeftDrawable(getContext(), holder.textViewParam4, R.drawable.intervalo_210, LayoutUtilities.dp2px(getContext(), 10));

                // The image is fetched by exercise id from a folder per type, with memory cache
                // reads and writes both turned off. A per-type default image is shown while
                // loading and on error.
                String imageUrl = "https://cdn.example/app/images/club/exercises/treinoFuncional/" + item.getIdExercicio() + ".png";
                Picasso.get().load(imageUrl).error(R.drawable.no_funcional).placeholder(R.drawable.no_funcional).memoryPolicy(MemoryPolicy.NO_CACHE).memoryPolicy(MemoryPolicy.NO_STORE).into(holder.imageViewExercise);

                holder.textViewNameOfExercice.setText(rowItem.getNome());
                holder.viewVerticalLabel.setBackgroundResource(R.drawable.func_vertical_label);
            }
            else if(rowItem.getClass().getSimpleName().equalsIgnoreCase("CardioFitness"))
            {
                holder.relativeLayoutMain.setVisibility(View.VISIBLE);
                holder.relativeLayouGroupClasses.setVisibility(View.GONE);
                CardioFitness item = (CardioFitness)rowItem;
                holder.textViewParam1.setVisibility(View.VISIBLE);
                holder.textViewParam2.setVisibility(View.VISIBLE);
                holder.textViewParam3.setVisibility(View.VISIBLE);
                holder.textViewParam4.setVisibility(View.VISIBLE);

                // Cardio rows use the four slots for speed, time, incline or level, and FCT.
                LayoutUtilities.setTextWithMaxSize(holder.textViewParam1, item.getVelocidade());
                LayoutUtilities.setTextWithMaxSize(holder.textViewParam2, item.getTempo());
                LayoutUtilities.setTextWithMaxSize(holder.textViewParam3, item.getInclinacaoNivel());
                LayoutUtilities.setTextWithMaxSize(holder.textViewParam4, item.getFCT());

                LayoutUtilities.setLeftDrawable(getContext(), holder.textViewParam1, R.drawable.velocidade, LayoutUtilities.dp2px(getContext(), 10));
                LayoutUtilities.setLeftDrawable(getContext(), holder.textViewParam2, R.drawable.tempo, LayoutUtilities.dp2px(getContext(), 10));
                LayoutUtilities.setLeftDrawable(getContext(), holder.textViewParam3, R.drawable.inclinacao, LayoutUtilities.dp2px(getContext(), 10));
                LayoutUtilities.setLeftDrawable(getContext(), holder.textViewParam4, R.drawable.bpm, LayoutUtilities.dp2px(getContext(), 10));

                String imageUrl = "https://cdn.example/app/images/club/exercises/cardioFitness/" + item.getIdExercicio() + ".png";
                Picasso.get().load(imageUrl).error(R.drawable.no_cardio).placeholder(R.drawable.no_cardio).memoryPolicy(MemoryPolicy.NO_CACHE).memoryPolicy(MemoryPolicy.NO_STORE).into(holder.imageViewExercise);

                holder.textViewNameOfExercice.setText(rowItem.getNome());
                holder.viewVerticalLabel.setBackgroundResource(R.drawable.cardio_vertical_label);
            }
            else if(rowItem.getClass().getSimpleName().equalsIgnoreCase("Musculacao"))
            {
                holder.relativeLayoutMain.setVisibility(View.VISIBLE);
                holder.relativeLayouGroupClasses.setVisibility(View.GONE);
                Musculacao item = (Musculacao)rowItem;
                holder.textViewParam1.setVisibility(View.VISIBLE);
                holder.textViewParam2.setVisibility(View.VISIBLE);
                holder.textViewParam3.setVisibility(View.VISIBLE);
                holder.textViewParam4.setVisibility(View.VISIBLE);

                LayoutUtilities.setTextWithMaxSize(holder.textViewParam1, item.getSeries());
                LayoutUtilities.setTextWithMaxSize(holder.textViewParam2, item.getRepeticoes());
                LayoutUtilities.setTextWithMaxSize(holder.textViewParam3, item.getCarga());
                LayoutUtilities.setTextWithMaxSize(holder.textViewParam4, item.getIntervalo());

                LayoutUtilities.setLeftDrawable(getContext(), holder.textViewParam1, R.drawable.series, LayoutUtilities.dp2px(getContext(), 10));
                LayoutUtilities.setLeftDrawable(getContext(), holder.textViewParam2, R.drawable.reps, LayoutUtilities.dp2px(getContext(), 10));
                LayoutUtilities.setLeftDrawable(getContext(), holder.textViewParam3, R.drawable.peso, LayoutUtilities.dp2px(getContext(), 10));
                LayoutUtilities.setLeftDrawable(getContext(), holder.textViewParam4, R.drawable.intervalo_210, LayoutUtilities.dp2px(getContext(), 10));

                String imageUrl = "https://cdn.example/app/images/club/exercises/musculacao/" + item.getIdExercicio() + ".png";
                Picasso.get().load(imageUrl).error(R.drawable.no_musculacao).placeholder(R.drawable.no_musculacao).memoryPolicy(MemoryPolicy.NO_CACHE).memoryPolicy(MemoryPolicy.NO_STORE).into(holder.imageViewExercise);

                holder.textViewNameOfExercice.setText(rowItem.getNome());
                holder.viewVerticalLabel.setBackgroundResource(R.drawable.musc_vertical_label);
            }
            else if(rowItem.getClass().getSimpleName().equalsIgnoreCase("Alongamentos"))
            {
                holder.relativeLayoutMain.setVisibility(View.VISIBLE);
                holder.relativeLayouGroupClasses.setVisibility(View.GONE);
                Alongamentos item = (Alongamentos)rowItem;
                // Stretching rows use only the first two slots, and the last two are hidden.
                holder.textViewParam1.setVisibility(View.VISIBLE);
                holder.textViewParam2.setVisibility(View.VISIBLE);
                holder.textViewParam3.setVisibility(View.GONE);
                holder.textViewParam4.setVisibility(View.GONE);

                LayoutUtilities.setTextWithMaxSize(holder.textViewParam1, item.getSeries());
                LayoutUtilities.setTextWithMaxSize(holder.textViewParam2, item.getTempo());

                LayoutUtilities.setLeftDrawable(getContext(), holder.textViewParam1, R.drawable.series, LayoutUtilities.dp2px(getContext(), 10));
                LayoutUtilities.setLeftDrawable(getContext(), holder.textViewParam2, R.drawable.tempo, LayoutUtilities.dp2px(getContext(), 10));

                String imageUrl = "https://cdn.example/app/images/club/exercises/alongamentos/" + item.getIdExercicio() + ".png";
                Picasso.get().load(imageUrl).error(R.drawable.no_alongamento).placeholder(R.drawable.no_alongamento).memoryPolicy(MemoryPolicy.NO_CACHE).memoryPolicy(MemoryPolicy.NO_STORE).into(holder.imageViewExercise);

                holder.textViewNameOfExercice.setText(rowItem.getNome());
                holder.viewVerticalLabel.setBackgroundResource(R.drawable.along_vertical_label);
            }
            else if(rowItem.getClass().getSimpleName().equalsIgnoreCase("AulasGrupo"))
            {
                holder.relativeLayoutMain.setVisibility(View.GONE);
                holder.relativeLayouGroupClasses.setVisibility(View.VISIBLE);
                AulasGrupo item = (AulasGrupo)rowItem;
                holder.textViewNameOfGC.setText(rowItem.getNome());

                try
                {
                    java.util.Calendar calendar = java.util.Calendar.getInstance();
                    // The day number is shifted by 5 and wrapped into 0 to 6 before being set as
                    // Calendar.DAY_OF_WEEK. Example: "6" gives 1, Calendar.SUNDAY, and "2" gives
                    // -3, which wraps to 4, Calendar.WEDNESDAY. A non-numeric value leaves the day
                    // text as it was.
                    int dayOfWeek = Integer.parseInt(item.getdiaSemana()) - 5;
                    if(dayOfWeek < 0)
                        dayOfWeek += 7;

                    calendar.set(java.util.Calendar.DAY_OF_WEEK, dayOfWeek);
                    // EEEE gives the full weekday name in the default locale.
                    holder.textViewDayWeek.setText(new SimpleDateFormat("EEEE").format(calendar.getTime()));
                }
                catch(Exception e){}

                // Group-class rows open an informational dialog instead of the plan_closed one.
                holder.relativeLayouGroupClasses.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new LayoutUtilities.CustomDialog(getActivity(), getString(R.string.aulas_grupo_train_plan_title), getString(R.string.aulas_grupo_train_plan_message), getString(R.string.Compreendi_label), null, null, null).showDialog();
                    }});
            }
            else
            {
                // An unknown type hides the four parameter views and leaves the rest of the row
                // untouched.
                holder.textViewParam1.setVisibility(View.GONE);
                holder.textViewParam2.setVisibility(View.GONE);
                holder.textViewParam3.setVisibility(View.GONE);
                holder.textViewParam4.setVisibility(View.GONE);
            }

            // Rows with observations show the note icon and place the coloured label below it.
            // Rows without observations hide the icon and align the label with the exercise name.
            // Both rules are set on every bind, because layout params stay with a recycled row.
            RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) holder.viewVerticalLabel.getLayoutParams();
            if(rowItem.getObservacoes().equals(""))
            {
                holder.imageViewObs.setVisibility(View.GONE);
                relativeLayoutParams.removeRule(RelativeLayout.BELOW);
                relativeLayoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.textViewNameOfExercice);
            }
            else
            {
                holder.imageViewObs.setVisibility(View.VISIBLE);
                relativeLayoutParams.addRule(RelativeLayout.BELOW, R.id.imageViewObs);
                relativeLayoutParams.removeRule(RelativeLayout.ALIGN_TOP);
            }
            holder.viewVerticalLabel.setLayoutParams(relativeLayoutParams);

            // Overflow of the parameter strip is only known after layout, so a one-shot listener
            // compares the scroller's width with its child's width plus padding, and shows the
            // scroll hint when the child does not fit. Example: width 300, child 320 and padding 8
            // and 8 give 300 < 336, so the hint shows.
            holder.linearLayoutConfigs.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    holder.linearLayoutConfigs.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    int childWidth = ((LinearLayout)holder.linearLayoutConfigs.getChildAt(0)).getWidth();
                    Boolean hasScroll = holder.linearLayoutConfigs.getWidth() < childWidth + holder.linearLayoutConfigs.getPaddingLeft() + holder.linearLayoutConfigs.getPaddingRight();

                    if(hasScroll)
                    {
                        holder.imageViewHasScroll.setVisibility(View.VISIBLE);

                        // Scroll callbacks on a plain View need API 23, so on older devices the
                        // hint stays visible once shown.
                        if (Build.VERSION.SDK_INT >= 23)
                        {
                            holder.linearLayoutConfigs.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                                @Override
                                public void onScrollChange(View view, int x, int y, int oldX, int oldY) {
                                    int childWidth = ((LinearLayout)holder.linearLayoutConfigs.getChildAt(0)).getWidth();
                                    // maxScroll is the full overflow, and the hint hides only at
                                    // the right edge. With the numbers above, 336 - 300 = 36, so
                                    // the hint hides at scrollX 36 and comes back on any other
                                    // position.
                                    int maxScroll = childWidth + holder.linearLayoutConfigs.getPaddingLeft() + holder.linearLayoutConfigs.getPaddingRight() - holder.linearLayoutConfigs.getWidth();
                                    if(holder.linearLayoutConfigs.getScrollX() == maxScroll)
                                        holder.imageViewHasScroll.setVisibility(View.GONE);
                                    else
                                        holder.imageViewHasScroll.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }
                    else
                    {
                        holder.imageViewHasScroll.setVisibility(View.GONE);
                    }
                }
            });

            return convertView;
        }

        /**
         * Caches a row's views once per inflated row. The constructor also makes the card
         * transparent with no elevation, and item follows the row through setItem when the row is
         * recycled.
         */
        class ViewHolder
        {
            View viewVerticalLabel;
            RelativeLayout imageViewObs;
            TextView textViewParam1;
            TextView textViewParam2;
            TextView textViewParam3;
            TextView textViewParam4;
            ImageView imageViewExercise;
            ImageView imageViewExerciseVideo;
            TextView textViewNameOfExercice;
            RelativeLayout relativeLayoutMain;
            HorizontalScrollView linearLayoutConfigs;
            CardView cardView;
            RelativeLayout relativeLayouGroupClasses;
            ImageView imageViewGC;
            TextView textViewNameOfGC;
            TextView textViewDayWeek;
            ImageView imageViewHasScroll;
            private SubPlanoTreino item;

            ViewHolder(View v, SubPlanoTreino item)
            {
                this.item = item;
                imageViewExerciseVideo = (ImageView)v.findViewById(R.id.imageViewExerciseVideo);
                viewVerticalLabel = (View)v.findViewById(R.id.viewVerticalLabel);
                imageViewExercise = (ImageView)v.findViewById(R.id.imageViewExercise);
                imageViewObs = (RelativeLayout)v.findViewById(R.id.imageViewObs);
                textViewNameOfExercice = (TextView)v.findViewById(R.id.textViewNameOfExercice);
                textViewParam1 = (TextView)v.findViewById(R.id.textViewParam1);
                textViewParam2 = (TextView)v.findViewById(R.id.textViewParam2);
                textViewParam3 = (TextView)v.findViewById(R.id.textViewParam3);
                textViewParam4 = (TextView)v.findViewById(R.id.textViewParam4);
                relativeLayoutMain = (RelativeLayout)v.findViewById(R.id.relativeLayoutMain);
                linearLayoutConfigs = (HorizontalScrollView)v.findViewById(R.id.linearLayoutConfigs);
                cardView = (CardView)v.findViewById(R.id.cardView);
                imageViewHasScroll = (ImageView)v.findViewById(R.id.imageViewHasScroll);
                cardView.setCardBackgroundColor(Color.TRANSPARENT);
                cardView.setCardElevation(0);

                relativeLayouGroupClasses = (RelativeLayout)v.findViewById(R.id.relativeLayouGroupClasses);
                imageViewGC = (ImageView)v.findViewById(R.id.imageViewGC);
                textViewNameOfGC = (TextView)v.findViewById(R.id.textViewNameOfGC);
                textViewDayWeek = (TextView)v.findViewById(R.id.textViewDayWeek);
            }

            public SubPlanoTreino getItem() {
                return item;
            }

            public void setItem(SubPlanoTreino item) {
                this.item = item;
            }
        }
    }

    /**
     * Parses the exercise part of the reply into the singleton. defaultVideoLink, planExercises
     * and evolutionsTypes are required, and a missing one makes the method return false.
     * hasPlanInitiatedMessage is optional. Exercises inserted before a failure stay in the
     * singleton.
     */
    public boolean preencherExerciciosPlanoTreino(String response)
    {
        try {
            defaultVideoLink = new JSONObject(response).getString("defaultVideoLink");

            if(new JSONObject(response).has("hasPlanInitiatedMessage"))
                hasPlanInitiatedMessage = new JSONObject(response).getString("hasPlanInitiatedMessage");

            JSONArray trainingPlanArray = new JSONObject(response).getJSONArray("planExercises");

            for (int j = 0; j < trainingPlanArray.length(); j++)
            {
                JSONObject typeObject = trainingPlanArray.getJSONObject(j);

                SubPlanoTreino ex = null;

                // typePlan values 1 to 4 build the four exercise types, using the letter from
                // plano. Value 5 builds a group class under the fixed letter 'Z', which initPlan
                // reads as the class list. Any other value inserts nothing.
                switch (Integer.parseInt(typeObject.getString("typePlan")))
                {
                    case 1:
                        ex = new TreinoFuncional(typeObject.getString("plano").charAt(0),
                                typeObject.getString("nome"),
                                typeObject.getString("sequencia"),
                                typeObject.getString("series"),
                                typeObject.getString("carga"),
                                typeObject.getString("repeticoes"),
                                typeObject.getString("intervalo"),
                                "",
                                typeObject.getString("especificacao"),
                                typeObject.getString("id"),
                                typeObject.getInt("idGruposMusculares"),
                                typeObject.getString("descricao"),
                                typeObject.getString("tempo"),
                                typeObject.getString("observacoes"),
                                typeObject.getString("regCarga"),
                                typeObject.getString("regRepeticoes"));
                        planoTreino.insereExercicio(ex);
                        break;
                    case 2:
                        ex = new CardioFitness(typeObject.getString("plano").charAt(0),
                                typeObject.getString("nome"),
                                typeObject.getString("sequencia"),
                                typeObject.getString("tempo"),
                                typeObject.getString("velocidade"),
                                typeObject.getString("inclinacaoNivel"),
                                typeObject.getString("FCT"),
                                "",
                                typeObject.getString("especificacao"),
                                typeObject.getString("id"),
                                typeObject.getString("observacoes"),
                                typeObject.getString("regDistancia"),
                                typeObject.getString("regCalorias"),
                                typeObject.getString("regFC"));
                        planoTreino.insereExercicio(ex);
                        break;
                    case 3:
                        ex = new Musculacao(typeObject.getString("plano").charAt(0),
                                typeObject.getString("nome"),
                                typeObject.getString("sequencia"),
                                typeObject.getString("series"),
                                typeObject.getString("carga"),
                                typeObject.getString("repeticoes"),
                                typeObject.getString("intervalo"),
                                "",
                                typeObject.getString("especificacao"),
                                typeObject.getString("id"),
                                typeObject.getInt("idGruposMusculares"),
                                typeObject.getString("descricao"),
                                typeObject.getString("id_along"),
                                typeObject.getString("numeroMaq"),
                                typeObject.getString("observacoes"),
                                typeObject.getString("regCarga"),
                                typeObject.getString("regCargaRM"));
                        planoTreino.insereExercicio(ex);
                        break;
                    case 4:
                        ex = new Alongamentos(typeObject.getString("plano").charAt(0),
                                typeObject.getString("nome"),
                                typeObject.getString("sequencia"),
                                typeObject.getString("series"),
                                typeObject.getString("tempo"),
                                "",
                                typeObject.getString("especificacao"),
                                typeObject.getString("id"),
                                typeObject.getInt("idGruposMusculares"),
                                typeObject.getString("descricao"),
                                typeObject.getString("observacoes"));
                        planoTreino.insereExercicio(ex);
                        break;
                    case 5:
                        ex = new AulasGrupo('Z',
                                typeObject.getString("nome"),
                                typeObject.getString("sequencia"),
                                typeObject.getString("dia_semana"),
                                typeObject.getString("hora"),
                                typeObject.getString("duracao"),
                                typeObject.getString("gasto_calorico"),
                                typeObject.getString("localAtividade"),
                                typeObject.getString("nickname"),
                                typeObject.getString("numFuncionario"),
                                typeObject.getString("nome_imagem"),
                                typeObject.getString("descricao_breve"),
                                typeObject.getString("code"),
                                typeObject.getString("lotacaoTotal"),
                                typeObject.getString("especificacao"),
                                typeObject.getString("id"),
                                typeObject.getString("observacoes"));
                        planoTreino.insereExercicio(ex);
                }

                try
                {
                    // lastRecords is read before the null check, so even an entry of unknown type
                    // must carry it, or the whole parse returns false.
                    JSONArray historicInfo = typeObject.getJSONArray("lastRecords");

                    if(ex != null)
                    {
                        for(int i = 0; i < historicInfo.length(); i++)
                        {

                            JSONObject h = (JSONObject) historicInfo.get(i);
                            // A serie of "null" counts as 1.
                            SubPlanoTreino.Record lr = new SubPlanoTreino.Record(h.getInt("id"), h.getInt("fk_idRelacaoEvolucaoGruposTreino"), h.getString("registo"), h.getInt("idEvolucoesTreino"), h.getString("descricao"), h.getString("iconName"), h.getString("abreviaturaDescricao"), !h.getString("serie").equals("null") ? h.getInt("serie") : 1, h.getInt("fk_idClientesHistoricoTreinosAtividadesGrupo"));
                            ex.addLastRecord(lr);
                        }

                        ex.setVideo(typeObject.getString("hasVideo"));
                        // finalizado is true only for the string "1".
                        ex.setFinalizado(typeObject.getString("finalizado").equals("1"));
                        ex.setId_planoExercicio(Integer.parseInt(typeObject.getString("id_planoExercicio")));

                        // grupos is optional, and each of its entries adds a muscle group to the
                        // exercise.
                        if(typeObject.has("grupos")) {
                            JSONArray groupsInfo = typeObject.getJSONArray("grupos");
                            for (int i = 0; i < groupsInfo.length(); i++) {
                                JSONObject groupInfo = groupsInfo.getJSONObject(i);
                                ex.grupoMusculares.add(new SubPlanoTreino.GrupoMuscular(groupInfo.getInt("idGruposMusculares"), groupInfo.getString("descricao"), groupInfo.getString("tag")));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
            }

            // Evolution types are grouped by idGruposPlanoTreino and kept in reply order. Example:
            // entries with ids 7, 7 and 9 give {7: [first, second], 9: [third]}.
            JSONArray evolucoes = new JSONObject(response).getJSONArray("evolutionsTypes");
            HashMap<Integer, ArrayList<EvolucaosPlanoTreino>> hash = new HashMap<>();

            for(int i = 0; i < evolucoes.length(); i++)
            {
                JSONObject evolObj = evolucoes.getJSONObject(i);
                Integer idGruposPlanoTreino = evolObj.getInt("idGruposPlanoTreino");

                EvolucaosPlanoTreino tp = new EvolucaosPlanoTreino(evolObj.getInt("idRelacaoEvolucaoGruposTreino"),
                        idGruposPlanoTreino,
                        evolObj.getString("descricaoGrupoTreino"),
                        evolObj.getString("chartIndex"),
                        evolObj.getInt("idEvolucoesTreino"),
                        evolObj.getString("descricao"),
                        evolObj.getString("iconName"),
                        evolObj.getString("abreviaturaDescricao"),
                        evolObj.getString("tipoResposta"),
                        evolObj.getString("regex"));

                if(hash.containsKey(idGruposPlanoTreino))
                {
                    hash.get(idGruposPlanoTreino).add(tp);
                }
                else
                {
                    hash.put(idGruposPlanoTreino, new ArrayList<EvolucaosPlanoTreino>());
                    hash.get(idGruposPlanoTreino).add(tp);
                }
            }

            planoTreino.setEvolucoesPlanoTreino(hash);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Copies the member's training data from getDataTrainingPlan into preferences. The array is
     * optional: without it nothing is written and the result is true. Every entry writes the same
     * keys, so with several entries the last one wins. Any exception returns false.
     */
    public boolean preencherDadosPlanoTreino(String response)
    {
        try
        {
            JSONArray trainingPlanArray = new JSONArray();

            if (new JSONObject(response).has("getDataTrainingPlan"))
                trainingPlanArray = new JSONObject(response).getJSONArray("getDataTrainingPlan");

            for (int j = 0; j < trainingPlanArray.length(); j++)
            {
                JSONObject typeObject = trainingPlanArray.getJSONObject(j);

                String massaGorda;

                // A massa_gorda holding the text "null", in any case, becomes "---".
                if (typeObject.getString("massa_gorda") == null || typeObject.getString("massa_gorda").equalsIgnoreCase("null"))
                    massaGorda = "---";
                else
                    massaGorda = typeObject.getString("massa_gorda");

                // The pathology sentence starts with pathologies_1, adds one phrase for each flag
                // equal to 1 and ends with a full stop. A missing or non-numeric flag throws. The
                // whole text is then replaced by no_pathologies while an activity is attached;
                // otherwise the partial text is kept.
                String patologias = "";
                try
                {
                    patologias += getString(R.string.pathologies_1);

                    if (Integer.parseInt(typeObject.getString("cifose")) == 1)
                        patologias += getString(R.string.pathologies_2);

                    if (Integer.parseInt(typeObject.getString("hiperlordose")) == 1)
                        patologias += getString(R.string.pathologies_3);

                    if (Integer.parseInt(typeObject.getString("escleose")) == 1)
                        patologias += getString(R.string.pathologies_4);

                    if (Integer.parseInt(typeObject.getString("costa_plana")) == 1)
                        patologias += getString(R.string.pathologies_5);

                    if (Integer.parseInt(typeObject.getString("genorecurvado")) == 1)
                        patologias += getString(R.string.pathologies_6);

                    if (Integer.parseInt(typeObject.getString("genoflexo")) == 1)
                        patologias += getString(R.string.pathologies_7);

                    if (Integer.parseInt(typeObject.getString("genovalgo")) == 1)
                        patologias += getString(R.string.pathologies_8);

                    if (Integer.parseInt(typeObject.getString("genovaro")) == 1)
                        patologias += getString(R.string.pathologies_9);

                    if (Integer.parseInt(typeObject.getString("pe_plano")) == 1)
                        patologias += getString(R.string.pathologies_10);

                    if (Integer.parseInt(typeObject.getString("pe_cavo")) == 1)
                        patologias += getString(R.string.pathologies_11);

                    if (Integer.parseInt(typeObject.getString("pe_supinado")) == 1)
                        patologias += getString(R.string.pathologies_12);

                    if (Integer.parseInt(typeObject.getString("pe_pronado")) == 1)
                        patologias += getString(R.string.pathologies_13);

                    if (Integer.parseInt(typeObject.getString("pe_abduto")) == 1)
                        patologias += getString(R.string.pathologies_14);

                    if (Integer.parseInt(typeObject.getString("pe_convergente")) == 1)
                        patologias += getString(R.string.pathologies_15);

                    patologias += ".";
                }
                catch (Exception e)
                {
                    if(getActivity() != null)
                        patologias = getActivity().getString(R.string.no_pathologies);
                }

                SharedPreferences.Editor editor = prefs.edit();
                // Most values get a leading space, and height, weight and frequency get their unit
                // text. tipoPlanoTreino is always the same fixed label, and apply writes the
                // preferences asynchronously.
                editor.putString("programaTreino", String.format(getString(R.string.training_plan_7),typeObject.getString("Objectivo")));
                editor.putString("emailProf", typeObject.getString("email"));
                editor.putString("metodoTreino", " " + typeObject.getString("metodoTreino"));
                editor.putString("modoAplicacao", " " + typeObject.getString("modoAplicacao"));
                editor.putString("tipoTrabalhoMuscular", " " + typeObject.getString("tipoTrabalhoMuscular"));
                editor.putString("intensidade", " " + typeObject.getString("intensidade"));
                editor.putString("altura", " " + typeObject.getString("altura") + "cm");
                editor.putString("peso", " " + typeObject.getString("peso") + "Kg");
                editor.putString("massa_gorda", massaGorda);
                editor.putString("frequenciaTreino", " " + typeObject.getString("frequencia") + "x p/ semana");
                editor.putString("observacoesTreino", " " + typeObject.getString("observacoes"));
                editor.putString("professor", " " + typeObject.getString("Professor"));
                editor.putString("tipoPlanoTreino", "MUSCULAÇÃO");
                editor.putString("inicioPlano",  typeObject.getString("inicio"));
                editor.putString("fimPlano", typeObject.getString("fim"));
                editor.putString("patologias", patologias);
                editor.apply();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Reads the plan letters and sets planos, openPlans, openAndFinalizedPlans and plano.
     * getNumberTrainingPlans and getOpenPlans are required. If getOpenPlans is missing, the method
     * returns false after the preference writes above it have already been made.
     */
    public boolean getTrainingPlans(String response)
    {
        StringBuilder planoLetters = new StringBuilder();

        try
        {
            JSONArray getNumberTrainingPlans = new JSONObject(response).getJSONArray("getNumberTrainingPlans");

            planos = new StringBuilder();
            for (int j = 0; j < getNumberTrainingPlans.length(); j++)
            {
                JSONObject planoObject = getNumberTrainingPlans.getJSONObject(j);
                planos.append(getString(R.string.training_plan_list_exercicses_label) + planoObject.getString("plano"));
                planos.append(";");
                planoLetters.append(planoObject.getString("plano") + ";");
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("listOfPlans", planos.toString());
            editor.apply();

            // Once per calendar day, the stored LastTrainingPlan moves to the letter after it,
            // wrapping to the first. Example: with letters A;B;C, a stored C becomes A and a
            // stored B becomes C. With no stored LastTrainingPlan, planoTreinoMenu is set to A
            // instead.
            String dateStringNow = (String) DateFormat.format("dd-MM-yyyy", new Date().getTime());
            String lastTrainingPlanDate = prefs.getString("LastTrainingPlanDate", "");
            // On the first run there is no stored date, so today is saved and used. The rotation
            // below then runs only if LastTrainingPlan is also missing.
            if (lastTrainingPlanDate.length() == 0) {
                editor.putString("LastTrainingPlanDate", dateStringNow);
                editor.commit();
                lastTrainingPlanDate = dateStringNow;
            }

            if (!lastTrainingPlanDate.equalsIgnoreCase(dateStringNow) || !prefs.contains("LastTrainingPlan"))
            {
                editor.putString("LastTrainingPlanDate", dateStringNow);
                String lastTrainingPlan = prefs.getString("LastTrainingPlan", "");
                if (lastTrainingPlan.length() == 0)
                {
                    editor.putString("planoTreinoMenu", "A");
                    editor.commit();
                }
                else
                {
                    // A stored letter that is not among the current letters is left unchanged.
                    String[] pTemp = planoLetters.toString().split(";");
                    for (int i = 0; i < pTemp.length; i++)
                    {
                        if (pTemp[i].equalsIgnoreCase(lastTrainingPlan))
                        {
                            if (i == pTemp.length - 1)
                                editor.putString("LastTrainingPlan", pTemp[0]);
                            else
                                editor.putString("LastTrainingPlan", pTemp[i + 1]);
                        }
                    }
                }

                editor.commit();
            }

            JSONArray openPlansArray = new JSONObject(response).getJSONArray("getOpenPlans");

            openPlans = new ArrayList<>();
            for(int i = 0; i < openPlansArray.length(); i++)
                openPlans.add(openPlansArray.getJSONObject(i).getString("nome"));

            if(new JSONObject(response).has("getOpenAndFinalizedPlans"))
            {
                JSONArray openAndFinalizedPlansArray = new JSONObject(response).getJSONArray("getOpenAndFinalizedPlans");

                openAndFinalizedPlans = new ArrayList<>();
                for (int i = 0; i < openAndFinalizedPlansArray.length(); i++)
                    openAndFinalizedPlans.add(openAndFinalizedPlansArray.getJSONObject(i).getString("nome"));
            }

            // defaultPlan picks the letter shown first. A missing key or the text "null" falls
            // back to 'A'.
            if(new JSONObject(response).has("defaultPlan") && !new JSONObject(response).getString("defaultPlan").equals("null"))
            {
                plano = new JSONObject(response).getString("defaultPlan").charAt(0);
            }
            else
            {
                plano = 'A';
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * A result of 1 clears requestToReload, and any other result logs out through MainActivity.
     */
    @Override
    public void onTokenChange(Integer result)
    {
        if(result == 1)
        {
            if(requestToReload != null)
            {
                switch (requestToReload)
                {

                }
            }

            requestToReload = null;
        }
        else
        {
            ((MainActivity)getActivity()).logout();
        }
    }
}
