/*
 * Shows one exercise of a training plan at a time, with up to four tabs: image, video, text
 * specification and worked muscles. onCreateView binds the views through importarAssets and reads
 * the plan letter and starting index from the arguments. setLayout then derives the exercise's
 * media addresses and rebuilds the tab list, and changeTab renders whichever tab currentTab points
 * at. Swipes cycle tabs and the previous/next controls cycle exercises, both wrapping at the ends.
 * tabTag carries the user's last chosen tab across exercise changes, and addedViews tracks muscle
 * overlays that changeTab removes from the root layout before each render.
 */
package com.belvidex.village.trainningplan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belvidex.LayoutRes.OnSwipeTouchListener;
import com.belvidex.village.MediaFullScreen;
import com.belvidex.village.R;
import com.belvidex.village.library.Alongamentos;
import com.belvidex.village.library.Constants;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.ListaPlanoTreino;
import com.belvidex.village.library.Musculacao;
import com.belvidex.village.library.SubPlanoTreino;
import com.belvidex.village.library.TreinoFuncional;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * The inflated root must be a RelativeLayout, since changeTab and both overlay builders cast the
 * stored view to one to add and remove children.
 */
public class VirtualGymExerciseDetailsFragment extends Fragment {

    LayoutInflater inflater;
    private ImageView imageViewImagem, imageViewVideo, imageViewText, imageViewGM, nextButton, previousButton, imageViewInfoType, imageViewGP1, imageViewGP2, imageView2, imageView3, imageViewExpandView;
    private TextView textViewTabTitle, textViewGP, textViewName, textViewSpecs, textViewGP1, textViewGP2;
    TextView textViewPreviousButton, textViewNextButton;
    private SharedPreferences prefs;
    private ImageView imageView;
    /**
     * Index into exercises of the exercise shown; setLayout clamps it to the last index and the
     * navigation buttons wrap it from one end to the other.
     */
    int position = 0;
    /**
     * Index into allTabs; it can fall out of range after the tab list shrinks, which changeTab
     * clamps before reading it.
     */
    int currentTab = 0;
    /**
     * Labels of the tabs present for the current exercise, in display order; the image tab is
     * always first and the others are appended only when their content exists.
     */
    ArrayList<String> allTabs = new ArrayList<>();

    View view;
    private LinearLayout linearLayoutGM1;
    private LinearLayout linearLayoutGM2;
    ScrollView scrollView;

    ArrayList<SubPlanoTreino> exercises;
    SubPlanoTreino exe;
    /**
     * Plan letter passed to receberListaExercicios; it defaults to 'A' when the arguments lack the
     * key and stays at the char default when there are no arguments at all.
     */
    char plano;
    ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();

    OnSwipeTouchListener listener;

    /**
     * Set by the navigation buttons so the next changeTab does not overwrite tabTag with a tab
     * that clamping picked rather than the user; changeTab resets it after reading it.
     */
    boolean fromChangeExercise = false;
    /**
     * Agonist muscle id used to look up local muscle drawables; cardio exercises leave it
     * unchanged, and their muscle tab is hidden regardless.
     */
    Integer idMusculo = 0;
    String musculo = "";
    String tag = "";
    String url = "";
    /**
     * Set to a value from 1 to 4 by the exercise class branch in setLayout; only the value 2 is
     * read, to hide the muscle tab.
     */
    int idGruposPlanoTreino;
    /**
     * Drawable shown while the exercise image loads and when it fails to load.
     */
    int noExerciseId = 0;
    /**
     * Overlay layouts added to the root by the muscle-view builders; changeTab removes each one
     * and empties the list before drawing a tab.
     */
    ArrayList<LinearLayout> addedViews = new ArrayList<>();
    /**
     * Label of the tab the user last chose; setLayout moves currentTab to the same tab in the next
     * exercise when that exercise has it.
     */
    String tabTag = "";


    /**
     * Both are built in setLayout, the first from the shared link template and the second from the
     * exercise id.
     */
    String webViewDirectLink, videoAux;
    /**
     * Caches every view the fragment touches from the inflated layout, plus the session
     * preferences and an inflater; onCreateView must call it before any listener or setLayout
     * runs, since they dereference these fields.
     */
    public void importarAssets(View view) {

        this.view = view;
        prefs = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        textViewTabTitle = view.findViewById(R.id.textViewTabTitle);
        textViewGP = view.findViewById(R.id.textViewGP);
        textViewName = view.findViewById(R.id.textViewName);
        textViewSpecs = view.findViewById(R.id.textViewSpecs);
        imageViewImagem = view.findViewById(R.id.imageViewImagem);
        imageViewVideo = view.findViewById(R.id.imageViewVideo);
        imageViewText = view.findViewById(R.id.imageViewText);
        imageViewGM = view.findViewById(R.id.imageViewGM);
        this.imageView = view.findViewById(R.id.imageView);

        imageViewExpandView = view.findViewById(R.id.imageViewExpandView);

        linearLayoutGM1 = view.findViewById(R.id.linearLayoutGM1);
        linearLayoutGM2 = view.findViewById(R.id.linearLayoutGM2);
        textViewGP1 = view.findViewById(R.id.textViewGP1);
        textViewGP2 = view.findViewById(R.id.textViewGP2);
        imageViewGP1 = view.findViewById(R.id.imageViewGP1);
        imageViewGP2 = view.findViewById(R.id.imageViewGP2);
        previousButton = view.findViewById(R.id.previousButton);
        nextButton = view.findViewById(R.id.nextButton);
        imageViewInfoType = view.findViewById(R.id.imageViewInfoType);

        scrollView = view.findViewById(R.id.scrollView);

        imageView2 = view.findViewById(R.id.imageView2);
        imageView3 = view.findViewById(R.id.imageView3);

        textViewPreviousButton = view.findViewById(R.id.textViewPreviousButton);
        textViewNextButton = view.findViewById(R.id.textViewNextButton);

        inflater = LayoutInflater.from(getContext());
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.exercise_details_fragment, container, false);

        importarAssets(view);

        // Missing keys fall back to plan 'A' and the first exercise.
        Bundle bundle = getArguments();
        if (bundle != null) {
            this.plano = bundle.containsKey("plano") ? bundle.getChar("plano") : 'A';
            this.position = bundle.containsKey("position") ? bundle.getInt("position") : 0;
        }

        // The list comes from the shared plan singleton, so position always indexes into that
        // list.
        exercises = planoTreino.receberListaExercicios(this.plano);

        // Swipes move between tabs, not exercises; with three tabs, a right swipe from tab 0 wraps
        // to tab 2 and a left swipe from tab 2 wraps to tab 0.
        listener = new OnSwipeTouchListener(getActivity()) {
            public void onSwipeRight() {
                currentTab--;
                if(currentTab < 0)
                    currentTab = allTabs.size() - 1;
                changeTab();
            }
            public void onSwipeLeft() {
                currentTab++;
                if(currentTab > allTabs.size() - 1)
                    currentTab = 0;
                changeTab();
            }

        };
        // The same listener sits on the scroll view, the image views and the root so a swipe
        // registers wherever it starts; changeTab reattaches it to imageView after the video tab
        // removes it.
        scrollView.setOnTouchListener(listener);
        imageViewGP1.setOnTouchListener(listener);
        imageViewGP2.setOnTouchListener(listener);
        imageView.setOnTouchListener(listener);
        view.setOnTouchListener(listener);

        // Draws the first exercise before the buttons are wired; it needs the exercise list and
        // the views bound above.
        setLayout();

        // Previous and next each have an icon and a text control with identical handlers; with
        // five exercises, previous from index 0 goes to 4 and next from 4 goes to 0.
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fromChangeExercise=true;
                position--;
                if(position < 0) position = exercises.size() - 1;
                setLayout();
            }
        });
        textViewPreviousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fromChangeExercise=true;
                position--;
                if(position < 0) position = exercises.size() - 1;
                setLayout();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fromChangeExercise=true;
                position++;
                if(position > exercises.size() - 1) position = 0;
                setLayout();
            }
        });
        textViewNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fromChangeExercise=true;
                position++;
                if(position > exercises.size() - 1) position = 0;
                setLayout();
            }
        });

        return view;
    }


    /**
     * Derives per-exercise data from the runtime class of the current exercise, rebuilds allTabs
     * with a click handler for each tab's indicator, and finally renders through changeTab.
     */
    private void setLayout() {
        // Clamps a stale index after the list shrinks; with an empty list this yields -1, which
        // the next check turns into an early return that leaves the screen as it was.
        if(position > exercises.size() - 1) position = exercises.size() - 1;

        if(position == -1) return;

        exe = exercises.get(position);

        // The branch is chosen by the simple class name, ignoring case; an exercise of any other
        // class keeps the url, tag and ids of the exercise shown before it.
        if(exe.getClass().getSimpleName().equalsIgnoreCase("TreinoFuncional")){
            //FUNCIONAL

            idGruposPlanoTreino = 1;
            musculo = getString(R.string.tf);
            url = "https://cdn.fitness-media.example/media/images/club/exercises/treinoFuncional/" + exe.getIdExercicio() + ".png";
            noExerciseId = R.drawable.no_funcional;
            tag = "func";

            // The category label set above is replaced by the agonist muscle name, so only cardio
            // keeps the category label in textViewGP.
            musculo = ((TreinoFuncional) exe).getMusculoAgonista();
            idMusculo = ((TreinoFuncional) exe).idMusculoAgonista;

        }else if(exe.getClass().getSimpleName().equalsIgnoreCase("CardioFitness")){
            //CARDIO

            idGruposPlanoTreino = 2;
            musculo = getString(R.string.cardio);
            url = "https://cdn.fitness-media.example/media/images/club/exercises/cardioFitness/" + exe.getIdExercicio() + ".png";
            noExerciseId = R.drawable.no_cardio;
            tag = "cardio";

        }else if(exe.getClass().getSimpleName().equalsIgnoreCase("Musculacao")){
            //MUSCULACAO

            idGruposPlanoTreino = 3;
            musculo = getString(R.string.musc);
            url = "https://cdn.fitness-media.example/media/images/club/exercises/musculacao/" + exe.getIdExercicio() + ".png";
            noExerciseId = R.drawable.no_musculacao;
            tag = "musc";

            musculo = ((Musculacao) exe).getMusculoAgonista();
            idMusculo = ((Musculacao) exe).idMusculoAgonista;
        }else if(exe.getClass().getSimpleName().equalsIgnoreCase("Alongamentos")){
            //Alongamento

            idGruposPlanoTreino = 4;
            musculo = getString(R.string.along);
            url = "https://cdn.fitness-media.example/media/images/club/exercises/alongamentos/" + exe.getIdExercicio() + ".png";
            noExerciseId = R.drawable.no_alongamento;
            tag = "along";

            musculo = ((Alongamentos) exe).getMusculoAgonista();
            idMusculo = ((Alongamentos) exe).idMusculoAgonista;
        }

        // Fills the placeholders of the shared video link template with the type tag, exercise id
        // and session values; preferences that are absent become empty strings.
        webViewDirectLink = VirtualGymSeePlanFragment.defaultVideoLink;
        webViewDirectLink = webViewDirectLink.replace("#tag#", tag);
        webViewDirectLink = webViewDirectLink.replace("#nome#", exe.getIdExercicio());
        webViewDirectLink = webViewDirectLink.replace("#numSocio#", prefs.getString("numSocio", ""));
        webViewDirectLink = webViewDirectLink.replace("#typeOS#", "6");
        webViewDirectLink = webViewDirectLink.replace("#token#", prefs.getString("accessToken", ""));

        videoAux = Constants.BASE_URL + "Media/ContentThumb/"+ tag + "_" + exe.getIdExercicio() + ".jpg";

        // Rebuilt on every exercise change; each tab's index is captured in a final local so its
        // indicator's click handler selects the right entry even when earlier optional tabs are
        // absent.
        allTabs.clear();
        allTabs.add(getString(R.string.exe_details_1));
        final int tab = allTabs.size() - 1;
        // If the user last chose the image tab, the new exercise opens on it.
        if(tabTag.equals(getString(R.string.exe_details_1))) currentTab = tab;
        imageViewImagem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentTab = tab;
                changeTab();
            }
        });

        boolean muscoloWasFound = false;

        // Looks up local front and back drawables for the agonist muscle; getIdentifier returns 0
        // for a missing name. The first pass tries the plain id name, later passes try the name
        // with the _1 suffix, and the search stops at the first drawable found; for idMusculo 7 it
        // checks ag_anterior_7 and ag_posterior_7 first, then ag_anterior_7_1 and
        // ag_posterior_7_1.
        for(int i = 0; i < 4; i++) {

            try {

                int resIDA, resIDP;
                if (i == 0) {
                    resIDA = getContext().getResources().getIdentifier("ag_anterior_" + idMusculo, "drawable", getContext().getPackageName());
                    resIDP = getContext().getResources().getIdentifier("ag_posterior_" + idMusculo, "drawable", getContext().getPackageName());
                } else {
                    resIDA = getContext().getResources().getIdentifier("ag_anterior_" + idMusculo + "_1", "drawable", getContext().getPackageName());
                    resIDP = getContext().getResources().getIdentifier("ag_posterior_" + idMusculo + "_1", "drawable", getContext().getPackageName());
                }

                if (resIDA != 0 || resIDP != 0) {
                    muscoloWasFound = true;
                    break;
                }
            } catch (Exception e){
                // a failed lookup stops the search with no muscle found
                break;
            }

        }

        // The video tab is added only when the video flag is the string "1".
        if(!exe.getVideo().equals("null") && exe.getVideo().equals("1")){
            allTabs.add(getString(R.string.exe_details_2));
            imageViewVideo.setVisibility(View.VISIBLE);

            final int tab2 = allTabs.size() - 1;
            if(tabTag.equals(getString(R.string.exe_details_2))) currentTab = tab2;
            imageViewVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    currentTab = tab2;
                    changeTab();
                }
            });
        }else {
            imageViewVideo.setVisibility(View.GONE);
        }

        // The text tab appears only for a non-empty specification.
        if(!exe.getEspecificacao().equals("")) {
            allTabs.add(getString(R.string.exe_details_3));
            imageViewText.setVisibility(View.VISIBLE);

            final int tab3 = allTabs.size() - 1;
            if(tabTag.equals(getString(R.string.exe_details_3))) currentTab = tab3;
            imageViewText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    currentTab = tab3;
                    changeTab();
                }
            });
        }else {
            imageViewText.setVisibility(View.GONE);
        }

        // Cardio exercises and muscles without a local drawable get no muscle tab; with a video,
        // no specification and a muscle found, allTabs holds image at 0, video at 1 and muscle at
        // 2.
        if(idGruposPlanoTreino == 2 || !muscoloWasFound) {
            imageViewGM.setVisibility(View.GONE);
        }else{
            allTabs.add(getString(R.string.exe_details_4));
            imageViewGM.setVisibility(View.VISIBLE);

            final int tab4 = allTabs.size() - 1;
            if(tabTag.equals(getString(R.string.exe_details_4))) currentTab = tab4;
            imageViewGM.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    currentTab = tab4;
                    changeTab();
                }
            });
        }

        // If tabTag matched none of the new tabs, currentTab keeps its old number here and
        // changeTab clamps it.
        changeTab();
    }

    /**
     * Renders allTabs at currentTab: removes old overlays, resets every indicator to unselected
     * and hides all content, then shows only the selected tab's content, so no tab has to undo
     * what another one showed.
     */
    private void changeTab() {

        // Overlays from a previous muscle tab are stacked on the root and would otherwise stay
        // visible over other tabs.
        for(LinearLayout layout : addedViews){
            ((RelativeLayout) view).removeView(layout);
        }
        addedViews.clear();

        // Clamp example: on tab index 3 of four, moving to an exercise with two tabs gives
        // currentTab 1, its last tab.
        if(currentTab >= allTabs.size()) currentTab = allTabs.size() - 1;

        final String strTab = allTabs.get(currentTab);

        textViewTabTitle.setText(strTab);

        imageViewImagem.setImageResource(R.drawable.bar_unselected);
        imageViewVideo.setImageResource(R.drawable.bar_unselected);
        imageViewText.setImageResource(R.drawable.bar_unselected);
        imageViewGM.setImageResource(R.drawable.bar_unselected);

        imageView.setVisibility(View.GONE);
        imageViewExpandView.setVisibility(View.GONE);
        imageView.setOnClickListener(null);
        textViewSpecs.setVisibility(View.GONE);
        linearLayoutGM1.setVisibility(View.GONE);
        linearLayoutGM2.setVisibility(View.GONE);

        // Only a tab reached by swipe or indicator tap updates tabTag; after an exercise change
        // the remembered tab is kept even if clamping showed another one, so a later exercise that
        // has it opens on it again.
        if(!fromChangeExercise) tabTag = strTab;
        fromChangeExercise = false;

        // The video tab clears this listener so taps open the player, so every render restores it
        // first.
        imageView.setOnTouchListener(listener);
        imageView2.setVisibility(View.GONE);
        imageView3.setVisibility(View.GONE);

        //Imagem

        RelativeLayout.LayoutParams layoutParams = ((RelativeLayout.LayoutParams) imageView.getLayoutParams());
        // Default 37dp side margins for the image; the video tab overrides them to 0, and the
        // params are applied at the end of the method.
        layoutParams.leftMargin = LayoutUtilities.dp2px(getContext(), 37);
        layoutParams.rightMargin = LayoutUtilities.dp2px(getContext(), 37);

        if(strTab.equals(getString(R.string.exe_details_1))){

            imageViewImagem.setImageResource(R.drawable.bar_selected);
            imageView.setVisibility(View.VISIBLE);
            imageViewExpandView.setVisibility(View.VISIBLE);

            // Shows the placeholder during loading and on error; the two memory policies together
            // make Picasso neither read this image from nor store it in its memory cache, so each
            // render loads it anew past that cache.
            Picasso.get().load(url).error(noExerciseId).placeholder(noExerciseId).memoryPolicy(MemoryPolicy.NO_CACHE).memoryPolicy(MemoryPolicy.NO_STORE).into(imageView);

            imageViewExpandView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens an enlarged view of the same image with the same fallback drawable.
                    new LayoutUtilities.CustomExpandImageDialog(getActivity(), url, noExerciseId).showDialog();
                }
            });

            imageViewInfoType.setImageResource(R.drawable.imagem_preto);

        } else if(strTab.equals(getString(R.string.exe_details_2))) {

            // The video preview spans the full width.
            layoutParams.leftMargin = LayoutUtilities.dp2px(getContext(), 0);
            layoutParams.rightMargin = LayoutUtilities.dp2px(getContext(), 0);

            imageViewVideo.setImageResource(R.drawable.bar_selected);
            imageView.setVisibility(View.VISIBLE);
            imageView2.setVisibility(View.VISIBLE);
            imageView3.setVisibility(View.VISIBLE);
            // The video tab shows the exercise image, not a separate thumbnail, with the two extra
            // views made visible above.
            Picasso.get().load(url).error(noExerciseId).placeholder(noExerciseId).memoryPolicy(MemoryPolicy.NO_CACHE).memoryPolicy(MemoryPolicy.NO_STORE).into(imageView);

            imageView.setOnTouchListener(null);

            // The image and both overlay views open the same full-screen player as a video.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The full-screen screen receives the filled link template and the video type;
                    // the two handlers below do the same.
                    Intent intent = new Intent(getContext(), MediaFullScreen.class);
                    intent.putExtra("webViewDirectLink", webViewDirectLink);
                    intent.putExtra("webViewDirectLinkType", MediaFullScreen.TYPE_VIDEO);
                    getActivity().startActivity(intent);
                }
            });
            imageView2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), MediaFullScreen.class);
                    intent.putExtra("webViewDirectLink", webViewDirectLink);
                    intent.putExtra("webViewDirectLinkType", MediaFullScreen.TYPE_VIDEO);
                    getActivity().startActivity(intent);
                }
            });
            imageView3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), MediaFullScreen.class);
                    intent.putExtra("webViewDirectLink", webViewDirectLink);
                    intent.putExtra("webViewDirectLinkType", MediaFullScreen.TYPE_VIDEO);
                    getActivity().startActivity(intent);
                }
            });

            imageViewInfoType.setImageResource(R.drawable.video_preto);
        } else if(strTab.equals(getString(R.string.exe_details_3))) {

            textViewSpecs.setVisibility(View.VISIBLE);
            imageViewText.setImageResource(R.drawable.bar_selected);
            textViewSpecs.setText(exe.getEspecificacao());

            imageViewInfoType.setImageResource(R.drawable.texto_preto);
        } else if(strTab.equals(getString(R.string.exe_details_4))) {

            // Both texts are cleared first because the loops below append to them.
            textViewGP1.setText("");
            textViewGP2.setText("");

            imageViewGM.setImageResource(R.drawable.bar_selected);
            linearLayoutGM1.setVisibility(View.VISIBLE);
            linearLayoutGM2.setVisibility(View.VISIBLE);

            imageViewInfoType.setImageResource(R.drawable.musc_preto);

            LayoutUtilities.setLeftDrawable(getActivity(), textViewGP1, R.drawable.blackball, 20);

            // Base front and back figures; each muscle overlay added below is stacked over the
            // area of linearLayoutGM2.
            Picasso.get().load("https://cdn.fitness-media.example/media/genericInfo/exercises/base_anterior.png").memoryPolicy(MemoryPolicy.NO_CACHE).memoryPolicy(MemoryPolicy.NO_STORE).into(imageViewGP1);
            Picasso.get().load("https://cdn.fitness-media.example/media/genericInfo/exercises/base_posterior.png").memoryPolicy(MemoryPolicy.NO_CACHE).memoryPolicy(MemoryPolicy.NO_STORE).into(imageViewGP2);

            // Agonist descriptions are joined with "; ", so two agonists A and B give "A; B", and
            // each one gets its own overlay.
            for(SubPlanoTreino.GrupoMuscular gm : exe.grupoMusculares){
                if(gm.tag.equals("agonist")) {
                    textViewGP1.setText(textViewGP1.getText().toString().equals("") ? gm.descricao : textViewGP1.getText().toString() + "; " + gm.descricao);
                    getAGMuscleView(gm.idGruposMusculares);
                }
            }

            // The synergist line stays hidden unless at least one synergist exists.
            textViewGP2.setVisibility(View.GONE);

            for(SubPlanoTreino.GrupoMuscular gm : exe.grupoMusculares){
                if(gm.tag.equals("synergist")) {
                    textViewGP2.setVisibility(View.VISIBLE);
                    textViewGP2.setText(textViewGP2.getText().toString().equals("") ? gm.descricao : textViewGP2.getText().toString() + "; " + gm.descricao);
                    LayoutUtilities.setLeftDrawable(getActivity(), textViewGP2, R.drawable.blackball_2, 20);
                    getSGMuscleView(gm.idGruposMusculares);
                }
            }

        }

        //Nome
        textViewName.setText(exe.getNome());

        //GP
        textViewGP.setText(musculo);

        // Reassigning the params applies the margin changes made above.
        imageView.setLayoutParams(layoutParams);

    }

    /**
     * Adds an overlay for one synergist muscle group: a horizontal layout pinned by align rules to
     * the bounds of linearLayoutGM2, split into two equal halves for the front and back images of
     * that id. The overlay is recorded in addedViews so the next changeTab removes it; any
     * exception is swallowed and simply leaves the overlay out.
     */
    private void getSGMuscleView(int id){
        try {
            String imgA = "https://cdn.fitness-media.example/media/genericInfo/exercises/sinergistas/" + "anterior/" + id + ".png";
            String imgP = "https://cdn.fitness-media.example/media/genericInfo/exercises/sinergistas/" + "posterior/" + id + ".png";
            LinearLayout layout = new LinearLayout(getContext());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.linearLayoutGM2);
            params.addRule(RelativeLayout.ALIGN_TOP, R.id.linearLayoutGM2);
            params.addRule(RelativeLayout.ALIGN_START, R.id.linearLayoutGM2);
            params.addRule(RelativeLayout.ALIGN_END, R.id.linearLayoutGM2);
            layout.setLayoutParams(params);
            layout.setOrientation(LinearLayout.HORIZONTAL);

            // Width 0 with weight 1 on both children gives each half the same width; one params
            // object serves both.
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(0, RelativeLayout.LayoutParams.MATCH_PARENT);
            params1.weight = 1;

            ImageView imageView1 = new ImageView(getContext());
            imageView1.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView1.setLayoutParams(params1);

            ImageView imageView2 = new ImageView(getContext());
            imageView2.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView2.setLayoutParams(params1);

            Picasso.get().load(imgA).memoryPolicy(MemoryPolicy.NO_CACHE).memoryPolicy(MemoryPolicy.NO_STORE).into(imageView1);
            Picasso.get().load(imgP).memoryPolicy(MemoryPolicy.NO_CACHE).memoryPolicy(MemoryPolicy.NO_STORE).into(imageView2);

            layout.addView(imageView1);
            layout.addView(imageView2);

            // Added after the base layouts, so it is drawn above them.
            addedViews.add(layout);
            ((RelativeLayout) view).addView(layout);

        }catch (Exception e){}
    }
    /**
     * Builds the same two-half overlay as getSGMuscleView but with the agonist image set for the
     * id, and, like it, aligned to linearLayoutGM2 and tracked in addedViews.
     */
    private void getAGMuscleView(int id){
        try {
            String imgA = "https://cdn.fitness-media.example/media/genericInfo/exercises/agonistas/" + "anterior/" + id + ".png";
            String imgP = "https://cdn.fitness-media.example/media/genericInfo/exercises/agonistas/" + "posterior/" + id + ".png";

            LinearLayout layout = new LinearLayout(getContext());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.linearLayoutGM2);
            params.addRule(RelativeLayout.ALIGN_TOP, R.id.linearLayoutGM2);
            params.addRule(RelativeLayout.ALIGN_START, R.id.linearLayoutGM2);
            params.addRule(RelativeLayout.ALIGN_END, R.id.linearLayoutGM2);
            layout.setLayoutParams(params);
            layout.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(0, RelativeLayout.LayoutParams.MATCH_PARENT);
            params1.weight = 1;

            ImageView imageView1 = new ImageView(getContext());
            imageView1.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView1.setLayoutParams(params1);
            Picasso.get().load(imgA).memoryPolicy(MemoryPolicy.NO_CACHE).memoryPolicy(MemoryPolicy.NO_STORE).into(imageView1);

            ImageView imageView2 = new ImageView(getContext());
            imageView2.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView2.setLayoutParams(params1);
            Picasso.get().load(imgP).memoryPolicy(MemoryPolicy.NO_CACHE).memoryPolicy(MemoryPolicy.NO_STORE).into(imageView2);

            layout.addView(imageView1);
            layout.addView(imageView2);

            addedViews.add(layout);
            ((RelativeLayout) view).addView(layout);

        }catch (Exception e){}
    }
}
