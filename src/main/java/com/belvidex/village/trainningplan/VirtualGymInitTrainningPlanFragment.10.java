package com.belvidex.village.trainningplan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.belvidex.LayoutRes.DoubleClick;
import com.belvidex.LayoutRes.DoubleClickListener;
import com.belvidex.village.R;
import com.belvidex.village.library.CountdownTimerService;
import com.belvidex.village.library.EvolucaosPlanoTreino;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.SubPlanoTreino;
import com.belvidex.village.library.tokenObserver.TokenObserver;
import com.belvidex.village.navigationdrawer.CustomGoBackClass;
import com.belvidex.village.navigationdrawer.MainActivity;
import com.belvidex.village.navigationdrawer.TitleAction;
import java.util.ArrayList;
import java.util.HashMap;

public class VirtualGymInitTrainningPlanFragment extends Fragment implements TokenObserver, TitleAction, CustomGoBackClass {
    MainActivity mainActivity;

    TextView textViewDuration;

    int fk_idClientesHistoricoTreinosAtividadesGrupo;

    Integer currentTimerIntervalo, currentTimerDuracao;

    SubPlanoTreino currentTimerItem;
    ViewHolder currentTimerHolder;

    private class TimerStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Updates only while some timer target is set. Each field is checked on its own, so
            // currentTimerHolder may still be null here; that null is caught by the outer catch.
            if (currentTimerHolder != null || currentTimerIntervalo != null || currentTimerDuracao != null || currentTimerItem != null) {
                if(intent != null) {
                    if (intent.getAction().equals("time_info")){
                        if (intent.hasExtra("VALUE")){
                            // "STOPPED" ends the run. Any other value is taken as the remaining
                            // seconds for whichever timer the service label names.
                            if (intent.getStringExtra("VALUE").equals("STOPPED")) {
                                isStopped = true;
                                stopService();
                            }else{
                                try {
                                    if (CountdownTimerService.label.equals(mainActivity.getSafeString(R.string.descanso))) {
                                        currentTimerHolder.imageViewPlay.setImageResource(R.drawable.pause_210);
                                        try {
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

    LayoutUtilities.CustomDialog dialog;

    Boolean isStopped;

    class CustomAdapter extends RecyclerView.Adapter<ViewHolder> {
        View finishSeriesViewRecicler;
        LayoutInflater inflater = LayoutInflater.from(mainActivity);
        ArrayList<View> seriesViewRecicler = new ArrayList<>();
        ArrayList<View> valuesViewRecicler = new ArrayList<>();
        HashMap<View, TextWatcher> allTextWatcher = new HashMap<>();

        private void setSeries(final ViewHolder holder, int series, final SubPlanoTreino item, final ArrayList<EvolucaosPlanoTreino> evolucaosPlanoTreinoArrayList) {
            // Rows from the previous bind may still be attached to another holder's layout. They
            // are detached first so that addView below does not throw for a view that already has
            // a parent. Views without a parent make the cast or removeView fail, and that is
            // ignored.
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
                    // Removed at once so the scroll happens only once per bind and not on every
                    // later layout.
                    holder.linearLayoutSeries.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Runs once after the next layout pass, when the series row has its width, and
                    // scrolls so the current serie is first in view. With a 37 dp step per serie
                    // and currentSerie 3, the offset is 74 dp in pixels.
                    holder.scrollViewSeries.scrollTo(LayoutUtilities.dp2px(mainActivity,37) * (item.currentSerie - 1), 0);
                }
            });

            // At most 10 serie buttons are shown, whatever the requested count.
            if (series > 10) series = 10;
            for (int i = 0; i < series; i++) {
                View vSerie = null;
                final int serie = i+1;
                // The current serie gets its own single highlighted layout,
                // finishSeriesViewRecicler. The other series reuse pooled views by index and
                // inflate a new one only when the pool is short.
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
                        // The visibility of the scroll hint is stored on the item before the
                        // collapse check, so it can restore that state after the rebind.
                        item.changedSeries = holder.imageViewHasScroll.getVisibility();
                        checkColapse(holder, item,evolucaosPlanoTreinoArrayList);
                    }
                });
            }
        }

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

                    // Watchers stack on a reused EditText. The one added on the previous bind must
                    // come off before setText("") below, or that clear would run it and overwrite
                    // the old record.
                    try {
                        editTextEvo.removeTextChangedListener(allTextWatcher.get(v));
                    } catch (Exception ignored) {
                    }

                    editTextEvo.setText("");
                    editTextEvo.setImeOptions(EditorInfo.IME_ACTION_DONE);

                    SubPlanoTreino.Record record = getRegistValueForSerie(item,evolucaosPlanoTreino);
                    Boolean registAlreadyDone = false;

                    if (record != null){
                        editTextEvo.setHint(record.registo);
                        if (record.registoSaved != null && !record.registoSaved.equals("")){
                            editTextEvo.setHint(record.registoSaved);
                        }
                        if (record.editedAndNotSaved){
                            editTextEvo.setText(record.registo);
                        }

                        // The record found belongs to another serie, so a new record for the
                        // current serie is appended to the last-record list. It carries over the
                        // typed value, the saved value and the selection flag, so the field starts
                        // prefilled from the previous serie.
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

                    // An empty value or "-" means nothing was entered. Such a record starts
                    // unselected, while any real value starts selected; a choice the user already
                    // made (non-null) is kept either way.
                    if (record.registo.equals("") || record.registo.equals("-")){
                        if (record.selectedToRegist == null) {
                            record.selectedToRegist = false;
                        }
                    }else {
                        // A value counts as already registered only when its serie is in
                        // finishSeries and it belongs to the same history group as this screen.
                        // Otherwise it stays editable, though still preselected for registering.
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
                    View.OnClickListener onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // selectedToRegist is never null here, because the block above always
                            // assigns it before this listener can run.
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
                                // Deselecting moves the value to registoSaved and blanks registo;
                                // selecting again restores it from there. setText("") fires the
                                // watcher, which sees an empty value and puts registoSaved back
                                // into registo, so registo is not left blank.
                                finalValue.registoSaved = finalValue.registo;
                                finalValue.registo = "";
                                editTextEvo.setText("");
                            }
                        }
                    };

                    int tipo = 0;
                    // The type code comes from the runtime class's simple name, so renaming those
                    // subclasses silently changes it to 0.
                    if (item.getClass().getSimpleName().equalsIgnoreCase("TreinoFuncional")){
                        tipo = 1;
                    }else if(item.getClass().getSimpleName().equalsIgnoreCase("CardioFitness")){
                        tipo = 2;
                    }else if(item.getClass().getSimpleName().equalsIgnoreCase("Musculacao")){
                        tipo = 3;
                    }else if(item.getClass().getSimpleName().equalsIgnoreCase("Alongamentos")){
                        tipo = 4;
                    }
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
                                        // Deleting passes only this record with false to
                                        // finishCurrentSerie, from the confirm dialog.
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
                            // The record is read from the tag rather than captured, because
                            // recycled views get a new tag on every bind while this watcher may
                            // outlive the bind that created it.
                            SubPlanoTreino.Record value = (SubPlanoTreino.Record)editTextFinal.getTag();
                            // The first edit keeps the previous value in registoSaved, so clearing
                            // the field (empty or "-") falls back to it instead of storing the
                            // blank text.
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
                            // Set even when the text is cleared, so the next bind puts registo
                            // back into the field instead of only showing it as a hint.
                            value.editedAndNotSaved = true;
                        }
                    };

                    editTextFinal.addTextChangedListener(textWatcher);
                    allTextWatcher.put(v, textWatcher);
                    final ViewGroup.LayoutParams params = relativeLayout.getLayoutParams();
                    Display display = mainActivity.getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    // Each value cell takes half of the screen width minus a 65 dp margin, to fit
                    // the two-column grid. On a 1080 px screen at 3x density that is (1080 - 195)
                    // / 2 = 442 px.
                    params.width = (size.x - LayoutUtilities.dp2px(mainActivity,65)) / 2;
                    relativeLayout.setLayoutParams(params);

                    // Builds the abbreviation expected by default: for two words, the first letter
                    // of the first word plus the first two letters of the second; otherwise the
                    // first three letters. substring throws if a word is shorter than that.
                    String g [] = evolucaosPlanoTreino.descricaoEvolucao.replace("(","").replace(")","").split(" ");
                    String abr;
                    if (g.length == 2){
                        abr = g[0].substring(0,1);
                        abr += "" +  g[1].substring(0,2);
                    }else{
                        abr = g[0].substring(0,3);
                    }

                    // Descriptions longer than 10 characters are cut to 10 followed by "...".
                    if (evolucaosPlanoTreino.descricaoEvolucao.length() > 10){
                        textViewAbr.setText(evolucaosPlanoTreino.descricaoEvolucao.substring(0,10) + "...");
                    }else {
                        textViewAbr.setText(evolucaosPlanoTreino.descricaoEvolucao);
                    }
                    // The abbreviation is shown in parentheses only when it adds something beyond
                    // the default one and is not empty.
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
            for (SubPlanoTreino.Record value : treino.getLastRecord()) {
                if (value.idEvolucoesTreino.equals(evolucaosPlanoTreino.idEvolucoesTreino)) {
                    record = value;
                }
                // Keeps scanning past earlier matches so the last record of this evolution type
                // wins, but stops at the first one whose serie equals the current serie. With
                // records for series 1, 2 and 3 and currentSerie 2, the result is the serie-2
                // record; with currentSerie 5 it is the serie-3 one.
                if (value.idEvolucoesTreino.equals(evolucaosPlanoTreino.idEvolucoesTreino) && treino.currentSerie.equals(value.serie)) {
                    break;
                }
            }
            return record;
        }

        private void setButtonSaveSeriesBackGroundColor(SubPlanoTreino treino, ViewHolder holder) {
            // The save button's background shows whether the current serie can be saved, and is
            // refreshed whenever a selection changes.
            holder.buttonSaveSeries.setBackgroundResource(checkIfCanSaveCurrentSerie(treino) ? R.drawable.custom_buttom_background_2 : R.drawable.custom_buttom_background_15);
        }

    }

}
