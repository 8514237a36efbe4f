/*
 * Shows a fixed list of four training-plan rows, each with an exercise count read from the
 * fragment arguments. onCreateView builds the ListViewItem rows in a set order and hands them to
 * MyCustomAdapter. The adapter's getView picks the background image and colours by row position,
 * so the row order and the switch cases have to stay aligned. Rows whose count is zero are
 * reported as disabled. Tapping a row's colour strip expands its specification text and collapses
 * the other rows, so at most one item has opened set.
 */
package com.belvidex.village.trainningplan;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.belvidex.village.R;

import java.util.ArrayList;
import java.util.List;

/**
 *  VirtualGymPlanosListViewActivity class is responsible to show a list with the four training plans
 *  and their exercises quantities.
 *
 */
public class VirtualGymPlanosListViewActivity extends Fragment {

    private ListView listViewPlans;
    private MyCustomAdapter mAdapter;
    private boolean noAction = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final View v = inflater.inflate(R.layout.list_plans_listview, container, false);

        // Call method to find the list view
        importarAssets(v);

        // Variables to store the data from bundle
        int numberExeTF = 0;
        // Every count stays 0 when there are no arguments, and getInt also returns 0 for any
        // missing key.
        int numberExeCF = 0;
        int numberExeM = 0;
        int numberExeA = 0;

        // Get the data from bundle
        Bundle b = getArguments();
        if (b != null) {
            numberExeTF = b.getInt("numberExeTreinoFuncional");
            numberExeCF = b.getInt("numberExeCardioFitness");
            numberExeM = b.getInt("numberExeMusculacao");
            numberExeA = b.getInt("numberExeAlongamento");
        }

        // Create and fill the list
        List<ListViewItem> items = new ArrayList<>();

        // The order of these adds fixes each row's position, which getView maps to its artwork
        // through the switch. Each count is stored as a String and parsed back to an int in
        // isEnabled.
        items.add(new ListViewItem(getString(R.string.planos_list_view_1), getString(R.string.planos_list_view_2), String.valueOf(numberExeTF)));
        items.add(new ListViewItem(getString(R.string.planos_list_view_3), getString(R.string.planos_list_view_4), String.valueOf(numberExeCF)));
        items.add(new ListViewItem(getString(R.string.planos_list_view_5), getString(R.string.planos_list_view_6), String.valueOf(numberExeM)));
        items.add(new ListViewItem(getString(R.string.planos_list_view_7), getString(R.string.planos_list_view_8), String.valueOf(numberExeA)));


        mAdapter = new MyCustomAdapter(items);
        listViewPlans.setAdapter(mAdapter);

        return v;
    }

    /**
     *  Method utilized to import from layout presentation to a object in the java code
     * @param v View Layout from VirtualGymPlanosListViewActivity class
     */
    public void importarAssets(View v) {
        listViewPlans = (ListView) v.findViewById(R.id.listExercisesListView);
        // A divider height of 0 removes the separator gap between rows.
        listViewPlans.setDividerHeight(0);
    }

    /**
     *  ListViewItem class responsible to store the data to use in the list
     */
    public class ListViewItem {
        public String plan;
        public String specification;
        public String numberExercises;
        /**
         * Whether the row shows its specification text. Every row starts collapsed.
         */
        public boolean opened = false;

        public ListViewItem(String plan, String specification, String numberExercises) {
            this.plan = plan;
            this.specification = specification;
            this.numberExercises = numberExercises;
        }
    }

    /**
     *  MyCustomAdapter class responsible to show the training plan items in the list
     */
    private class MyCustomAdapter extends BaseAdapter {

        // list view items
        List<ListViewItem> items;

        LayoutInflater inflater;

        // constructor
        public MyCustomAdapter(List<ListViewItem> items) {
            this.items = items;
            // Uses getContext, so the adapter has to be built while the fragment is attached, as
            // it is inside onCreateView.
            this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public String getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes ListView ask isEnabled about each row.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // A row is disabled when its count is zero. For example, "0" gives a disabled row and
            // "3" an enabled one. The string always parses because it came from String.valueOf on
            // an int.
            return Integer.parseInt((items.get(position)).numberExercises) != 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final ListViewItem item = items.get(position);

            // inflate the item layout from item_list_training_plan.xml
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_list_training_plan, parent, false);
            }

            // find the views of the item
            ImageView imageViewBack = convertView.findViewById(R.id.itemImageViewBackPlans);
            ImageView imageViewBackOverlay = convertView.findViewById(R.id.itemImageViewBackPlansOverlay);
            RelativeLayout relativeLayoutColor = convertView.findViewById(R.id.relativeLayoutColor);
            TextView itemTextViewPlan = convertView.findViewById(R.id.itemTextViewPlan);
            TextView itemTextViewSpecification = convertView.findViewById(R.id.itemTextViewSpecification);
            TextView itemTextViewNumberExercises = convertView.findViewById(R.id.itemTextViewNumberExercises);

            // Positions 0 to 2 each get their own image and colours; any position from 3 up falls
            // to the default branch.
            switch (position) {
                case 0: {
                    imageViewBack.setImageResource(R.drawable.tf_bg);
                    imageViewBackOverlay.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.func_train_color_overlay, null));
                    relativeLayoutColor.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.func_train_color, null));
                    break;
                }
                case 1: {
                    imageViewBack.setImageResource(R.drawable.cardio_bg);
                    imageViewBackOverlay.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.cardio_color_overlay, null));
                    relativeLayoutColor.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.cardio_color, null));
                    break;
                }
                case 2: {
                    imageViewBack.setImageResource(R.drawable.musc_bg);
                    imageViewBackOverlay.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.musc_color_overlay, null));
                    relativeLayoutColor.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.musc_color, null));
                    break;
                }
                default: {
                    imageViewBack.setImageResource(R.drawable.along_bg);
                    imageViewBackOverlay.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.along_color_overlay, null));
                    relativeLayoutColor.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.along_color, null));
                    break;
                }
            }

            // Visibility is set on every bind because a recycled row keeps the state of the row it
            // last showed.
            if (item.opened) {
                itemTextViewSpecification.setVisibility(View.VISIBLE);
            } else {
                itemTextViewSpecification.setVisibility(View.GONE);
            }

            relativeLayoutColor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toggled value is taken before every row is cleared and applied
                    // afterwards. Tapping the open row therefore closes it, and tapping a closed
                    // row opens it alone: with row 1 open, a tap on row 2 clears both and then
                    // opens row 2. Inside the loop, item names each list entry; after the loop it
                    // is again the tapped row.
                    Boolean opened = !item.opened;
                    for(ListViewItem item : items){ item.opened = false; }
                    item.opened = opened;
                    notifyDataSetChanged();
                }
            });

            itemTextViewPlan.setText(item.plan);
            itemTextViewSpecification.setText(item.specification);
            itemTextViewNumberExercises.setText(item.numberExercises);

            // return view to show the items at list view
            return convertView;
        }
    }
}
