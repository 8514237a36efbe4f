package com.belvidex.village.trainningplan;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.belvidex.LayoutRes.DoubleClick;
import com.belvidex.LayoutRes.DoubleClickListener;
import com.belvidex.village.R;
import com.belvidex.village.VirtualGymNotesFragment;
import com.belvidex.village.library.EvolucaosPlanoTreino;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.ListaPlanoTreino;
import com.belvidex.village.library.SubPlanoTreino;
import com.belvidex.village.library.tokenObserver.TokenObserver;
import com.belvidex.village.navigationdrawer.CustomGoBackClass;
import com.belvidex.village.navigationdrawer.MainActivity;
import com.belvidex.village.navigationdrawer.TitleAction;
import com.belvidex.village.notifications.VirtualGymSendNewNotificationFragment;
import java.util.ArrayList;
import java.util.List;

public class VirtualGymInitTrainningPlanFragment extends Fragment implements TokenObserver, TitleAction, CustomGoBackClass {

    MainActivity mainActivity;
    CustomAdapter adapter;
    ImageView imageViewObs;
    int fk_idClientesHistoricoTreinosAtividadesGrupo, id_planoTreino;
    ListaPlanoTreino  planoTreino;
    String numFuncionario, Professor;
    LayoutUtilities.CustomDialog dialog;

    class CustomAdapter extends RecyclerView.Adapter<ViewHolder> {
        ViewHolder holderExpanded;
        SubPlanoTreino itemExpanded;


        private void createButtonsListeners(final ViewHolder holder, final SubPlanoTreino item, final Integer idGruposPlanoTreino, final Integer position, final ArrayList<EvolucaosPlanoTreino> evolucaosPlanoTreinoArrayList) {

            holder.imageViewMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LayoutUtilities.CustomBottomDialog dialog = new LayoutUtilities.CustomBottomDialog(mainActivity);
                    boolean hasEvolutionsToShow = false, hasNoteToShow = false;

                    // The returned value is not used; whether evolution entries appear depends
                    // only on evolucaosPlanoTreinoArrayList being non-null.
                    planoTreino.getEvolucoesPlanoTreino();
                    if (evolucaosPlanoTreinoArrayList != null)
                        hasEvolutionsToShow = true;

                    List<String> labels = new ArrayList<>();
                    // An empty observations string means there is no note, so the note label, its
                    // icon and its listener are all left out together.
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

                    // Icons follow the label order exactly, so a row shows the matching icon only
                    // while both lists change in step.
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

                    // Listeners must be added in the same order and under the same conditions as
                    // labels and resources, since setUPDialog pairs the three lists by position;
                    // the note entry exists only when the observations text is non-empty, and the
                    // two evolution entries only when the evolution list is non-null.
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
                            openDetails(position);
                            dialog.dismissDialog();
                        }
                    });
                    listeners.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Fragment frag = new VirtualGymNotesFragment();
                            Bundle bundleScreen = new Bundle();
                            // Integer.parseInt throws NumberFormatException when the exercise id
                            // is not a plain integer, and the screen is then not opened.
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
                                // The label text is passed as "openTab", so the opened history
                                // screen must compare against the same string resource to select
                                // its tab.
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
                    // A serie is saved only when a matching record exists for the current serie;
                    // with no such record the click does nothing.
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
                    // The same button toggles: an unfinished exercise is finished with the value
                    // 1, and a finished one is reopened.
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
                    // Adding a serie also makes it the new serie count and moves the current serie
                    // to it, so with 3 series a tap leaves series, newSeries and currentSerie all
                    // at 4.
                    item.series++;
                    item.newSeries = item.series;
                    item.currentSerie = item.newSeries;
                    checkColapse(holder, item, evolucaosPlanoTreinoArrayList);
                }
            });
            View.OnClickListener dExercicioListener = new DoubleClick(new DoubleClickListener() {
                @Override
                public void onSingleClick(View view) {
                    // selected is true when the item is about to collapse, so the block below runs
                    // only when this item is being expanded.
                    boolean selected = !item.isColapsed();

                    // Only one row stays expanded: the previously expanded row is collapsed and
                    // redrawn before this one opens, and its evolution list is passed as null,
                    // which hides its save button.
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
            // The first child of linearLayoutConfigs may be absent, and any exception here is
            // ignored, leaving that row without the single and double click handling.
            try {
                holder.linearLayoutConfigs.getChildAt(0).setOnClickListener(dExercicioListener);
            } catch (Exception exception) {
            }
            // Tapping the whole row follows the same rule as the single click above and keeps at
            // most one row expanded.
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
         * Returns true at the first record that matches the current serie, has a different
         * fk_idClientesHistoricoTreinosAtividadesGrupo from this fragment's value, and has
         * selectedToRegist set to true; a null selectedToRegist counts as not selected, and an
         * empty record list gives false.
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
         * The item's collapsed flag decides every visibility set here; callers change the flag
         * first and then call this method to redraw the row.
         */
        public void checkColapse(ViewHolder holder, SubPlanoTreino item, ArrayList<EvolucaosPlanoTreino> evolucaosPlanoTreinoArrayList) {
            if (item.isColapsed()) {
                holder.relativeLayoutExpanded.setVisibility(View.GONE);
                holder.imageViewMore.setVisibility(View.GONE);
                holder.imageViewObs.setVisibility(View.GONE);
                // In the collapsed state the observations show as a tappable strip, and only when
                // the observations text is non-empty.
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
                // The observations icon is right-aligned while collapsed and loses that rule when
                // expanded, so both branches must set the rule to keep recycled rows consistent.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.imageViewObs.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                holder.imageViewObs.setLayoutParams(params);

            } else {
                // Without an evolution list the serie controls are not filled and the save button
                // stays hidden, which is the state used when a row is collapsed by another row
                // opening.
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

                // Remembers the row that was expanded last so the next expansion can collapse it;
                // the reference is held even after the holder is recycled.
                holderExpanded = holder;
                itemExpanded = item;
            }

            reorganizeGrid(holder, item);
            setVerticalLabel(holder, item);

        }

        /**
         * A row that is both finished and collapsed hides its prescription grid entirely;
         * otherwise the grid is laid out again with one column when collapsed and two when
         * expanded.
         */
        private void reorganizeGrid(ViewHolder holder, SubPlanoTreino item) {
            boolean finalized = item.getFinalizado();

            if (finalized && item.isColapsed()) {
                holder.gridViewPresc.setVisibility(View.GONE);
                holder.imageViewHasScroll.setVisibility(View.GONE);
            } else {
                holder.gridViewPresc.setVisibility(View.VISIBLE);
                holder.imageViewHasScroll.setVisibility(View.VISIBLE);

                // A changedSeries value of -1 means the scroll hint is worked out after layout;
                // any other value is used directly as a View visibility constant.
                if (item.changedSeries == -1) {
                    ViewTreeObserver vto1 = holder.linearLayoutConfigs.getViewTreeObserver();
                    vto1.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        public void onGlobalLayout() {
                            // The listener removes itself on its first call, so the measurement
                            // happens once per registration and does not repeat on each layout
                            // pass.
                            holder.linearLayoutConfigs.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            // The scroll hint is shown only when the content is wider than its container
                            LinearLayout linearLayout = ((LinearLayout) holder.linearLayoutConfigs.getChildAt(0));
                            // The content width includes the container's padding, so with a 300 px
                            // child, 16 px padding on each side and a 320 px container, 332
                            // exceeds 320 and the hint is shown.
                            int value = linearLayout.getWidth() + holder.linearLayoutConfigs.getPaddingLeft() + holder.linearLayoutConfigs.getPaddingRight(), parent = holder.linearLayoutConfigs.getWidth();

                            boolean hasToScroll = (parent < value);

                            if (hasToScroll) {
                                holder.imageViewHasScroll.setVisibility(View.VISIBLE);

                                // OnScrollChangeListener exists only from API 23, so on older
                                // devices the hint stays visible after scrolling.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    holder.linearLayoutConfigs.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                                        @Override
                                        public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                                            LinearLayout linearLayout = ((LinearLayout) holder.linearLayoutConfigs.getChildAt(0));
                                            int maxScroll = linearLayout.getWidth() + holder.linearLayoutConfigs.getPaddingLeft() + holder.linearLayoutConfigs.getPaddingRight() - holder.linearLayoutConfigs.getWidth();

                                            // The hint hides only when the scroll position is
                                            // exactly at the end, for example 12 px in the case
                                            // above, and shows again as soon as the content
                                            // scrolls back.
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
                        // Any exception is ignored and the hint keeps its previous visibility.
                        holder.imageViewHasScroll.setVisibility(item.changedSeries);
                    } catch (Exception e) {
                    }
                }

                int maxColumns = 1;
                if (!item.isColapsed())
                    maxColumns = 2;
                int col = 0, row = 0;

                // Children are placed row by row: in two columns, five children take cells (0,0)
                // (0,1) (1,0) (1,1) (2,0), and in one column each child gets its own row.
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
                // Changing the layout params alone does not move the children, so a new layout
                // pass is requested.
                holder.gridViewPresc.requestLayout();
            }
        }
    }
}
