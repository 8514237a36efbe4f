/*
 * Full-screen list of one Filter's items, received as the filter argument, where the user changes
 * which items are selected. Edits are staged in each item's selectedTemporary and copied into
 * selected only by apply, which then closes the fragment through
 * MainActivity.closeCurrentFragment. Filter type 3 acts as a single choice: the select-all row and
 * the apply bar are hidden, and tapping a row selects only that row and applies 200 ms later. For
 * reserve-gym filters, each row also lets the user set the predefined gym kept in shared
 * preferences.
 */
package com.belvidex.village.filters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvidex.village.R;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.navigationdrawer.MainActivity;

import java.util.ArrayList;

public class VirtualGymFiltersSeeAllFragment extends Fragment {

    MainActivity mainActivity;
    private SharedPreferences prefs;
    private TextView textViewFilterName, textView;
    private Button buttonApply;
    private RecyclerView recyclerView;
    private RelativeLayout linearLayoutSelectAll;
    private CheckBox checkBox;
    private Filter filter;
    /**
     * Read from the arguments; when true, apply passes an empty FilterArrayList to
     * closeCurrentFragment, and otherwise null.
     */
    private Boolean selectOnClick;
    private View viewShadow;
    private LinearLayout linearLayoutApply;
    CustomAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.filter_see_all_layout, container, false);

        mainActivity = (MainActivity) getActivity();
        // Must run first, because setButtons, setLayout and the adapter read the views and prefs
        // it assigns.
        importarAssets(rootView);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            filter = (Filter) bundle.getSerializable("filter");
            selectOnClick = bundle.getBoolean("selectOnClick");
        }

        // Type 3 lists, which hide the select-all row, get 20 dp of top padding instead.
        if (filter.filterType == 3) {
            recyclerView.setPadding(0, LayoutUtilities.dp2px(mainActivity, 20), 0, 0);
        }

        // setButtons runs before setLayout creates the adapter; the select-all listener reads
        // adapter only when clicked, by which time it is set.
        setButtons();
        setLayout();

        return rootView;
    }

    /**
     * Commits the staged choice of every item at once. Leaving without apply keeps the old
     * selected values, since setLayout resets the staging on the next open.
     */
    private void apply() {
        for (FilterItem item : filter.filterItems) {
            item.selected = item.selectedTemporary;
        }
        mainActivity.closeCurrentFragment("{}", selectOnClick ? new FilterArrayList(new ArrayList<>()) : null);
    }


    private void setButtons() {
        // Type 3 applies on tap, so the apply bar and its shadow are hidden.
        if (filter.filterType == 3) {
            viewShadow.setVisibility(View.GONE);
            linearLayoutApply.setVisibility(View.GONE);
        } else {
            viewShadow.setVisibility(View.VISIBLE);
            linearLayoutApply.setVisibility(View.VISIBLE);
        }
        buttonApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                apply();
            }
        });
        // The select-all box starts checked only when every item is selected. With 4 items and 3
        // selected, 3 != 4 leaves it unchecked; an empty list gives 0 == 0 and checks it.
        int selectedCount = 0;
        for (FilterItem item : filter.filterItems) {
            if (item.selected) {
                selectedCount++;
            }
        }
        checkBox.setChecked(selectedCount == filter.filterItems.size());
        // Toggles the box and copies its new state into every item's staged flag, then redraws all
        // rows; applied values change only in apply. The row and its label share this listener.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBox.setChecked(!checkBox.isChecked());
                for (FilterItem item : filter.filterItems) {
                    item.selectedTemporary = checkBox.isChecked();
                }
                adapter.notifyDataSetChanged();
            }
        };
        linearLayoutSelectAll.setOnClickListener(onClickListener);
        textView.setOnClickListener(onClickListener);
    }

    private void setLayout() {
        textViewFilterName.setText(filter.descricao);
        // Discards staged edits left from an earlier visit, so the rows start from the applied
        // selection.
        for (FilterItem item : filter.filterItems) {
            item.selectedTemporary = item.selected;
        }
        if (filter.filterType == 3) {
            linearLayoutSelectAll.setVisibility(View.GONE);
        }
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mainActivity, LinearLayoutManager.VERTICAL, false);
        adapter = new CustomAdapter(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(linearLayoutManager);
    }


    /**
     * Binds filter.filterItems to rows, choosing the row layout by filter type. fromSelect starts
     * false and becomes true after the first row tap in a type 3 list; from then on, rebound rows
     * show their checkboxes.
     */
    class CustomAdapter extends RecyclerView.Adapter<ViewHolderFilters> {

        LinearLayoutManager linearLayoutManager;
        Typeface semi_bold, reg;
        boolean fromSelect = false;

        public CustomAdapter(LinearLayoutManager linearLayoutManager) {
            this.linearLayoutManager = linearLayoutManager;
            semi_bold = ResourcesCompat.getFont(mainActivity, R.font.inter_semi_bold);
            reg = ResourcesCompat.getFont(mainActivity, R.font.inter_regular);
        }

        @Override
        public ViewHolderFilters onCreateViewHolder(ViewGroup container, int viewType) {
            View v = LayoutInflater.from(mainActivity).inflate(filter.filterType == 3 ? R.layout.filter_see_all_layout_item_2 : R.layout.filter_see_all_layout_item, container, false);
            return new ViewHolderFilters(v);
        }

        @Override
        public void onBindViewHolder(ViewHolderFilters holder, int position) {
            FilterItem item = filter.filterItems.get(position);
            holder.textView.setText(item.desc);
            // In type 3 only the staged choice is drawn semi-bold; other types always use the
            // regular font.
            holder.textView.setTypeface(filter.filterType == 3 && item.selectedTemporary ? semi_bold : reg);
            holder.checkBox.setChecked(item.selectedTemporary);
            if (filter.filterType == 3 && !fromSelect) {
                holder.checkBox.setVisibility(View.GONE);
            } else {
                holder.checkBox.setVisibility(View.VISIBLE);
            }
            if (filter.isReservesGymFilter) {
                holder.imageViewPredefined.setVisibility(View.VISIBLE);
                // Compares the item id with the id stored under preDefinedGymForReserves; when
                // nothing is stored, the default 0 matches only an item whose id is 0.
                boolean isPredefined = item.id.equals(prefs.getInt("preDefinedGymForReserves", 0));
                holder.imageViewPredefined.setImageResource(isPredefined ? R.drawable.refeicao_principal : R.drawable.fav_grey);
                holder.textViewPredefined.setVisibility(isPredefined ? View.VISIBLE : View.GONE);
                // Tapping the icon asks for confirmation. Confirming stores this item's id as the
                // predefined gym and also toggles the row through clickRow; cancel only closes the
                // dialog.
                holder.imageViewPredefined.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LayoutUtilities.CustomDialog cd = new LayoutUtilities.CustomDialog(
                                mainActivity,
                                "",
                                ""
                        );
                        ArrayList<String> lstButtonsTexts = new ArrayList<>();
                        ArrayList<Integer> resIds = new ArrayList<>();
                        ArrayList<View.OnClickListener> lstOnClickListener = new ArrayList<>();
                        lstButtonsTexts.add(mainActivity.getSafeString(R.string.change_predef_club_confirm));
                        resIds.add(R.drawable.solid_button_background_black);
                        lstOnClickListener.add(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                prefs.edit().putInt("preDefinedGymForReserves", item.id).apply();
                                clickRow(item, holder);
                                cd.hideDialog();
                            }
                        });
                        lstButtonsTexts.add(mainActivity.getSafeString(R.string.cancel));
                        resIds.add(R.drawable.solid_button_background_red);
                        lstOnClickListener.add(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                cd.hideDialog();
                            }
                        });
                        // The three lists are matched by index: confirm comes first with the black
                        // background, cancel second with the red one.
                        cd._construct(
                                mainActivity,
                                mainActivity.getSafeString(R.string.change_predef_club_title),
                                String.format(
                                        mainActivity.getSafeString(R.string.change_predef_club_message),
                                        item.desc
                                ),
                                null, null, null, null, 0,
                                lstButtonsTexts, resIds, lstOnClickListener
                        );
                        cd.showDialog();
                    }
                });
                // The text is indented 65 dp when the icon is shown and 38 dp otherwise.
                holder.textView.setPadding(LayoutUtilities.dp2px(mainActivity, 65), 0, 0, 0);
            } else {
                holder.textViewPredefined.setVisibility(View.GONE);
                holder.imageViewPredefined.setVisibility(View.GONE);
                holder.textView.setPadding(LayoutUtilities.dp2px(mainActivity, 38), 0, 0, 0);
            }
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickRow(item, holder);
                }
            };
            holder.vi.setOnClickListener(onClickListener);
            holder.textView.setOnClickListener(onClickListener);
            // Only the last row gets 30 dp of bottom padding. The else branch resets it because a
            // recycled holder may still carry padding from an earlier last-row binding.
            if (position == getItemCount() - 1) {
                holder.vi.setPadding(
                        LayoutUtilities.dp2px(mainActivity, 30),
                        0,
                        LayoutUtilities.dp2px(mainActivity, 30),
                        LayoutUtilities.dp2px(mainActivity, 30)
                );
            } else {
                holder.vi.setPadding(
                        LayoutUtilities.dp2px(mainActivity, 30),
                        0,
                        LayoutUtilities.dp2px(mainActivity, 30),
                        0
                );
            }
        }

        @Override
        public int getItemCount() {
            return filter.filterItems.size();
        }

        /**
         * For type 3, every staged flag is cleared before the tapped item is flipped, so the
         * tapped item always ends true and is the only one. For example, with A true and B false,
         * tapping B clears both and then sets B true. Other types only flip the tapped item.
         */
        private void clickRow(FilterItem item, ViewHolderFilters holder) {
            if (filter.filterType == 3) {
                for (FilterItem filterItem : filter.filterItems) {
                    filterItem.selectedTemporary = false;
                }
            }
            item.selectedTemporary = !item.selectedTemporary;
            holder.checkBox.setChecked(item.selectedTemporary);
            // Rebinds every row so the cleared items and the now-visible checkboxes show, then
            // applies and closes 200 ms later through a Handler on the current thread's looper.
            if (filter.filterType == 3) {
                fromSelect = true;
                notifyDataSetChanged();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        apply();
                    }
                }, 200);
            }
        }
    }


    /**
     * Holds one row's views; both row layouts are searched with the same ids.
     */
    class ViewHolderFilters extends RecyclerView.ViewHolder {

        View vi;
        CheckBox checkBox;
        TextView textView, textViewPredefined;
        ImageView imageViewPredefined;

        public ViewHolderFilters(View itemView) {
            super(itemView);
            vi = itemView;
            checkBox = itemView.findViewById(R.id.checkBox);
            textView = itemView.findViewById(R.id.textView);
            textViewPredefined = itemView.findViewById(R.id.textViewPredefined);
            imageViewPredefined = itemView.findViewById(R.id.imageViewPredefined);
        }
    }

    /**
     * Loads the com.virtualgym preferences, the same file the messaging service edits, then binds
     * the layout's views.
     */
    public void importarAssets(View rootView) {

        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        testeNecessitaComplexao(rootView);
    }


    /**
     * Assigns every view field that onCreateView, setButtons and setLayout use from the inflated
     * layout.
     */
    private void testeNecessitaComplexao(View rootView) {

        textViewFilterName = (TextView) rootView.findViewById(R.id.textViewFilterName);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        buttonApply = (Button) rootView.findViewById(R.id.buttonApply);
        linearLayoutSelectAll = rootView.findViewById(R.id.linearLayoutSelectAll);
        checkBox = rootView.findViewById(R.id.checkBox);
        textView = rootView.findViewById(R.id.textView);
        viewShadow = rootView.findViewById(R.id.viewShadow);
        linearLayoutApply = rootView.findViewById(R.id.linearLayoutApply);
    }

}
