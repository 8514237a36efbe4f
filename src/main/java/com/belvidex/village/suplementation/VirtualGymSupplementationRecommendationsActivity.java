/*
 * Lists the recommended supplement names from the static list filled by
 * VirtualGymSupplementationNewActivity, and copies a tapped name to the clipboard before
 * confirming it with a dialog. onCreateView finds the ListView and then attaches the adapter, an
 * order that addAdapterToList depends on because it uses that field. CustomAdapter reuses rows
 * through a ViewHolder kept in each row's tag and hides the divider on the last row.
 */
package com.belvidex.village.suplementation;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belvidex.village.R;
import com.belvidex.village.library.LayoutUtilities;

import java.util.List;

public class VirtualGymSupplementationRecommendationsActivity extends Fragment {
    private ListView listViewRecomendations;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.list_supplementation_recomendations, container, false);

        // Must come before addAdapterToList, which uses the ListView field set here.
        importAssets(view);

        addAdapterToList();

        return view;
    }

    public void addAdapterToList() {
        // The adapter keeps a reference to the list object held at this moment; if the other
        // fragment later replaces the static list, this adapter still shows the old one.
        CustomAdapter adapter = new CustomAdapter(getContext(), VirtualGymSupplementationNewActivity.recomendations);
        listViewRecomendations.setAdapter(adapter);
    }


    public void importAssets(View view) {
        listViewRecomendations = (ListView) view.findViewById(R.id.listViewRecomendations);
    }


    public class CustomAdapter extends BaseAdapter {

        private LayoutInflater layoutinflater;
        private List<String> listItem;

        public CustomAdapter(Context context, List<String> reminderPlanDays) {
            this.listItem = reminderPlanDays;
            layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }


        @Override
        public int getCount() {
            return listItem.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            final String item = listItem.get(position);

            // A row is inflated only when there is no recycled view, and its holder is stored in
            // the tag so later binds skip the view lookups.
            if (convertView == null) {
                convertView = layoutinflater.inflate(R.layout.list_item_supplementation_recomendations, parent, false);

                holder = new ViewHolder();

                holder.textViewValue = (TextView) convertView.findViewById(R.id.textViewValue);
                holder.divider = (View) convertView.findViewById(R.id.view1);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.textViewValue.setText(item);

            // Every row but the last shows a divider; with three names, rows 0 and 1 show it and
            // row 2 hides it. Both branches are needed because a recycled row keeps its previous
            // visibility.
            if (position != listItem.size() - 1)
                holder.divider.setVisibility(View.VISIBLE);
            else
                holder.divider.setVisibility(View.GONE);

            // The listener is set again on each bind so it captures this row's name rather than
            // the name the recycled view showed before.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    // The clip carries only the supplement name, under a label taken from a string
                    // resource.
                    ClipData clip = ClipData.newPlainText(getString(R.string.supplementation_2), item);
                    clipboard.setPrimaryClip(clip);

                    LayoutUtilities.CustomDialog dialog2 = new LayoutUtilities.CustomDialog(getActivity(), getString(R.string.sup_copied_title), getString(R.string.sup_copied),
                            getString(R.string.Compreendi_label), null, null, null);
                    dialog2.showDialog();

                }
            });


            return convertView;
        }


        class ViewHolder {

            TextView textViewValue;
            View divider;

        }

    }

}
