package com.belvidex.village.trainningplan;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.belvidex.village.R;
import com.belvidex.village.library.Alongamentos;
import com.belvidex.village.library.AulasGrupo;
import com.belvidex.village.library.CardioFitness;
import com.belvidex.village.library.EvolucaosPlanoTreino;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.Musculacao;
import com.belvidex.village.library.SubPlanoTreino;
import com.belvidex.village.library.TreinoFuncional;
import com.belvidex.village.library.tokenObserver.TokenObserver;
import com.belvidex.village.navigationdrawer.CustomGoBackClass;
import com.belvidex.village.navigationdrawer.MainActivity;
import com.belvidex.village.navigationdrawer.TitleAction;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment that lists the sub-plans of a training plan. Rows are bound differently for group
 * classes, for plans not in openPlans, and for open exercise plans.
 */
public class VirtualGymInitTrainningPlanFragment extends Fragment implements TokenObserver, TitleAction, CustomGoBackClass {

    ImageView imageView;
    MainActivity mainActivity;
    /**
     * Holds the plan letters that are open. plano is checked against this list on every bind.
     */
    public ArrayList<Character> openPlans;
    private Character plano;
    int fk_idClientesHistoricoTreinosAtividadesGrupo;

    class CustomAdapter extends RecyclerView.Adapter<ViewHolder> {
        /**
         * The inflater is taken from mainActivity when the adapter is created, so mainActivity
         * must be set before that.
         */
        LayoutInflater inflater = LayoutInflater.from(mainActivity);
        List<SubPlanoTreino> items;
        HashMap<Integer, ArrayList<EvolucaosPlanoTreino>> evo;

        /**
         * A collapsed unfinished row gets the first label. An expanded row gets the second,
         * whether finished or not. A collapsed finished row gets the third.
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
            // A video icon is shown only when the value is exactly "1". The text "null" and any
            // other value hide it.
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
                // The listener is removed so a recycled row does not keep another item's dialog.
                holder.textViewNumMaq.setOnClickListener(null);
            }
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {

            final SubPlanoTreino treino = items.get(position);
            Integer defaultSeries = 1;

            // Only the first row shows the top separator. The other two branches do the same
            // thing.
            if (position == 0) holder.viewTopSeparator.setVisibility(View.VISIBLE);
            else if (position == items.size() - 1) holder.viewTopSeparator.setVisibility(View.GONE);
            else holder.viewTopSeparator.setVisibility(View.GONE);

            // Types are told apart by their simple class name, ignoring case. A subclass with a
            // different name falls through to the generic branch.
            if (treino.getClass().getSimpleName().equalsIgnoreCase("AulasGrupo")) {
                holder.relativeLayouGroupClasses.setVisibility(View.VISIBLE);
                holder.relativeLayoutMain.setVisibility(View.GONE);

                AulasGrupo obj = (AulasGrupo) treino;
                holder.textViewNameOfGC.setText(treino.getNome());

                // If parsing or formatting fails, the exception is swallowed, so textViewDayWeek
                // keeps whatever a recycled holder showed before.
                try {
                    Calendar now = Calendar.getInstance();
                    Integer dia = Integer.parseInt(obj.getdiaSemana());
                    // This maps the stored day number onto a Calendar day, wrapping below zero.
                    // For example, dia 6 gives 1, and dia 3 gives 3 - 5 + 7 = 5.
                    Integer dayOfWeek = dia - 5;
                    if (dayOfWeek < 0) dayOfWeek += 7;
                    now.set(Calendar.DAY_OF_WEEK, dayOfWeek);
                    // No locale is passed, so the day name comes out in the device's default
                    // locale.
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

                // For a plan letter not in openPlans, a tap anywhere on the row opens the
                // closed-plan dialog, and the row is shown blurred.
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

                // Group-class rows stop here, so no timer, series or prescription setup runs for
                // them.
                return;
            }

            holder.relativeLayouGroupClasses.setVisibility(View.GONE);
            holder.relativeLayoutMain.setVisibility(View.VISIBLE);
            holder.gridViewPresc.removeAllViews();
            holder.textViewNameOfExercice.setText(treino.getNome());
            setImageResource(holder, treino);
            checkIfHasNumber(holder, treino);

            Integer groupId;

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
                // The observations block is shown only when the text is non-empty.
                int notExistObs = treino.getObservacoes().equals("") ? View.GONE : View.VISIBLE;
                holder.relativeLayoutObs.setVisibility(notExistObs);
                holder.viewVerticalLabel.setVisibility(View.GONE);
                holder.viewVerticalLabel2.setVisibility(View.VISIBLE);
                holder.viewVerticalLabel3.setVisibility(View.GONE);

                // Closed exercise rows return before the video, prescriptions, timer and series
                // are set. They show only the name, image, machine number and observations.
                return;
            }

            holder.viewBlur.setVisibility(View.GONE);
            // This clears a closed-plan listener that a recycled holder may still carry.
            holder.vi.setOnClickListener(null);
            checkIfHasVideo(holder, treino);

            buildPrescriptions(holder, treino); // add to grid view presc

            // Every exercise starts at 1 series. A type whose series is missing or unparsable
            // keeps that value, and CardioFitness never overrides it.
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
                    // Tempo is read as minutes and converted here to seconds. For example, "3"
                    // becomes 180.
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
                // Types not listed get groupId 0. Both the timer and the evo lookup below are
                // keyed by this value.
                groupId = 0;
            }

            toogleTimerView(treino, holder, interval, duration, groupId);

            // This takes the series number recorded for the current session's history id. When
            // several records match, the last one in the list wins, not the largest. It can only
            // raise treino.series.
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

            // This clamps series to 1..10, so 0 becomes 1 and 12 becomes 10. Negative values are
            // not changed.
            if (treino.series == 0) treino.series = 1;
            else if (treino.series > 10) treino.series = 10;

            if (treino.originalSeries == 0) treino.originalSeries = 1;
            else if (treino.originalSeries > 10) treino.originalSeries = 10;

            // newSeries is applied after the clamp, so it is not limited to 10.
            if (treino.newSeries > treino.series) treino.series = treino.newSeries;

            // series through records
            ArrayList<EvolucaosPlanoTreino> evolucaosPlanoTreinoArrayList = evo.get(groupId);
            // With no evolution list for this group, every series control is hidden, and the
            // record-to-grid step below is skipped.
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
                // The add-series button disappears once 10 series are shown.
                int removeSerie = treino.series < 10 ? View.VISIBLE : View.GONE;
                holder.imageViewAddSerie.setVisibility(removeSerie);
                holder.gridLayout.setVisibility(View.VISIBLE);
                holder.imageViewRemoveSeries.setVisibility(View.VISIBLE);
                holder.removeAllRegists.setVisibility(View.VISIBLE);
            }

            //from records to grid
            if (evolucaosPlanoTreinoArrayList == null || treino.getLastRecord() == null) {

            } else {
                // Each series from 1 to treino.series that has a record in this session is marked
                // finished once. currentSerie ends at the highest such series number.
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

            // changedSeries is reset after each bind, so a change is acted on only for the bind
            // that follows it.
            treino.changedSeries = -1;

        }

        /**
         * Fills the prescription grid from three parallel lists: title, value and icon. They are
         * always appended together, so index i in each list belongs to the same cell.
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
            // Each cell takes half of the screen width left after 145dp. For example, 1080px at
            // density 3 gives (1080 - 435) / 2 = 322px.
            Integer itemWidth = (displaymetrics.widthPixels - LayoutUtilities.dp2px(mainActivity, 145)) / 2;
            holder.gridViewPresc.setMinimumWidth(2 * itemWidth);

            // The grid is cleared again here, so calling this twice never duplicates cells.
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

            // This runs only after every cell has been added, so it sees the full set.
            reorganizeGrid(holder, treino);
        }

    }

}
