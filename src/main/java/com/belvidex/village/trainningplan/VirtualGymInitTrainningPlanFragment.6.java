package com.belvidex.village.trainningplan;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.belvidex.village.R;
import com.belvidex.village.library.Alongamentos;
import com.belvidex.village.library.CardioFitness;
import com.belvidex.village.library.EvolucaosPlanoTreino;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.ListaPlanoTreino;
import com.belvidex.village.library.Musculacao;
import com.belvidex.village.library.SubPlanoTreino;
import com.belvidex.village.library.TreinoFuncional;
import com.belvidex.village.library.tokenObserver.TokenObserver;
import com.belvidex.village.navigationdrawer.CustomGoBackClass;
import com.belvidex.village.navigationdrawer.MainActivity;
import com.belvidex.village.navigationdrawer.TitleAction;
import com.squareup.picasso.Picasso;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment that shows the client's training plan as a list of exercises and opens an exercise's
 * details. It is a TokenObserver, a TitleAction and a CustomGoBackClass, so MainActivity can
 * notify it, set its title and route back navigation through it.
 */
public class VirtualGymInitTrainningPlanFragment extends Fragment implements TokenObserver, TitleAction, CustomGoBackClass {

    // Reference to the MainActivity
    MainActivity mainActivity;
    // Training plan identifier
    private Character plano;
    /**
     * Must be set before a CustomAdapter is built, because the adapter constructor reads its
     * evolutions straight away.
     */
    ListaPlanoTreino planoTreino;
    // Training plan comments
    String observacoes;
    // Registration date
    Date data_registo;

    /**
     * Opens VirtualGymExerciseDetailsFragment for the exercise at pos, passing along the plan
     * identifier, comments and registration date. pos is unboxed for putInt and plano for putChar,
     * so a null in either throws a NullPointerException before any fragment change happens.
     * observacoes and data_registo may be null; they are stored as null.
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

        // The new screen's title comes from a string resource through MainActivity, so it follows
        // the app's locale.
        mainActivity.changeFragment(mainActivity.getSafeString(R.string.exercicse_details_label_2), false, virtualGymExerciseDetailsFragment);
    }


    /**
     * RecyclerView adapter over the plan's sub-plans. It also tracks which row is expanded and
     * which views and TextWatchers belong to that row. It is an inner class because it reads
     * mainActivity and planoTreino from the fragment.
     */
    class CustomAdapter extends RecyclerView.Adapter<ViewHolder> {

        // Holder of the expanded item
        ViewHolder holderExpanded;
        /**
         * The inflater is taken from mainActivity when the adapter is created, so mainActivity
         * must already be set at that point, or LayoutInflater.from fails.
         */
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
        /**
         * The list is kept by reference, not copied. Changes made to it elsewhere show up here,
         * and the adapter must be notified of them.
         */
        List<SubPlanoTreino> items;
        // Evolutions of the client's training plan
        HashMap<Integer, ArrayList<EvolucaosPlanoTreino>> evo;
        /**
         * Keeps the layout manager and the item list, and reads the plan's evolutions once.
         * planoTreino must be non-null here.
         */
        public CustomAdapter(LinearLayoutManager linearLayoutManager, List<SubPlanoTreino> items) {
            this.linearLayoutManager = linearLayoutManager;
            this.items = items;
            // Evolutions are keyed by Integer. They are fetched only at construction, so if
            // getEvolucoesPlanoTreino later returns a different map, this adapter will not see it.
            evo = planoTreino.getEvolucoesPlanoTreino();
        }

        /**
         * The second parameter is the view type, not an adapter position, despite its name. Every
         * row uses the same layout.
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            // attachToRoot must be false: RecyclerView attaches item views itself and throws if
            // the view already has a parent.
            View rootView = LayoutInflater.from(mainActivity).inflate(R.layout.init_trainning_plan_item, parent, false);
            ViewHolder viewHolder = new ViewHolder(rootView);

            return viewHolder;
        }

        /**
         * Loads the exercise image and colours the three vertical labels according to the
         * sub-plan's type, then marks finished exercises.
         */
        private void setImageResource(ViewHolder viewHolder, SubPlanoTreino subPlanoTreino) {
            String urlImage;
            // The type is chosen by simple class name, ignoring case. A subclass or any other
            // class matches no branch. Then neither the image nor the labels are set, and a
            // recycled holder keeps whatever the previous row left there.
            if (subPlanoTreino.getClass().getSimpleName().equalsIgnoreCase("TreinoFuncional")) { // Functional training
                // The image URL is the folder for this exercise type plus the exercise id and
                // ".png". For example, id 42 gives ".../treinoFuncional/42.png".
                urlImage = "https://cdn.gym-media.example/media/exercises/treinoFuncional/" + ((TreinoFuncional) subPlanoTreino).getIdExercicio() + ".png";
                // The same type-specific drawable is shown while loading and on failure. The image
                // is resized to 50dp square, converted to pixels for the device density, so every
                // row's image has the same size.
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
            // This check must stay after the type branches. The finished colour overwrites the
            // type colour, and moving it earlier would let the type colour win. getFinalizado is
            // unboxed if it returns Boolean, so null would throw.
            if (subPlanoTreino.getFinalizado()) {
                viewHolder.viewVerticalLabel.setBackgroundResource(R.drawable.finished_vertical_label);
                viewHolder.viewVerticalLabel2.setBackgroundResource(R.drawable.finished_vertical_label);
                viewHolder.viewVerticalLabel3.setBackgroundResource(R.drawable.finished_vertical_label);
            }

        }

    }

    /**
     * Holds the views of one row of R.layout.init_trainning_plan_item. Each one is looked up once
     * here, so binding does not need to call findViewById again.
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
         * Indicator shown next to the configurations scroll view.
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
         * All lookups run against this row's root view. If the layout has no view with a given id,
         * that field stays null, and any use of it while binding throws. The casts fail with
         * ClassCastException if a layout view's type differs from the field's type.
         */
        public ViewHolder(View v) {
            super(v);
            vi = v;
            imageViewExerciseVideo = (ImageView)v.findViewById(R.id.imageViewExerciseVideo);
            viewTopSeparator = (View)v.findViewById(R.id.viewTopSeparator);
            viewBottomSeparator = (View)v.findViewById(R.id.viewBottomSeparator);
            scrollViewSeries = (HorizontalScrollView)v.findViewById(R.id.scrollViewSeries);

            // The three label views always receive the same background from setImageResource, so
            // they change colour together.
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
            // The blur views are kept as plain Views, so any view type in the layout works.
            viewBlur = v.findViewById(R.id.viewBlur);
            viewBlur2 = v.findViewById(R.id.viewBlur2);

            /* SubLayout of group Classes */
            relativeLayouGroupClasses = (RelativeLayout)v.findViewById(R.id.relativeLayouGroupClasses);
            imageViewGC = (ImageView)v.findViewById(R.id.imageViewGC);
            textViewNameOfGC = (TextView)v.findViewById(R.id.textViewNameOfGC);
            textViewDayWeek = (TextView)v.findViewById(R.id.textViewDayWeek);

        }
    }

}
