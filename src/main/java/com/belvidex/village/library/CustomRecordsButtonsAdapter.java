/*
 * Feeds a list view with one row per EvolucaosPlanoTreino, showing an icon chosen from the item's
 * iconName and, only on the active row, a red icon background and the visible description. One
 * active index is shared by all rows. Tapping a row moves that index to the row, redraws the list
 * and passes the item, the records map and the two labels to the OnClickHandler callback. The
 * callback also runs once for the first row the list draws, so the labels are filled before any
 * tap.
 */
package com.belvidex.village.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvidex.village.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CustomRecordsButtonsAdapter extends BaseAdapter
{

    /**
     * Index of the row drawn as selected. It starts at 0 and is changed by the first getView call
     * and by each tap.
     */
    private int ativePos;

    private final TextView label1;
    private final TextView label2;

    /**
     * True until getView has run once; it guards the one-time selection and label fill.
     */
    private boolean first;

    private Context context;
    private List<EvolucaosPlanoTreino> listItem;
    private LayoutInflater layoutinflater;
    private final HashMap<String, ArrayList<String>> allEvolutionsRecords;

    /**
     * In this shorter form, label1, label2 and the records map stay null and are handed to the
     * callback as null.
     */
    public CustomRecordsButtonsAdapter(Context c, List<EvolucaosPlanoTreino> listItem, OnClickHandler onClickHandler)
    {
        this.ativePos = 0;
        this.first = true;

        this.context = c;
        this.layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listItem = listItem;

        this.onClickHandler = onClickHandler;
        this.label1 = null;
        this.label2 = null;

        this.allEvolutionsRecords = null;
    }

    /**
     * Takes the two labels and the records map that every callback call receives along with the
     * tapped item.
     */
    public CustomRecordsButtonsAdapter(Context c, List<EvolucaosPlanoTreino> listItem, OnClickHandler onClickHandler, TextView label1, TextView label2, HashMap<String, ArrayList<String>> allEvolutionsRecords)
    {
        this.ativePos = 0;
        this.first = true;

        this.context = c;
        this.layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listItem = listItem;

        this.onClickHandler = onClickHandler;
        this.label1 = label1;
        this.label2 =  label2;

        this.allEvolutionsRecords = allEvolutionsRecords;
    }

    @Override
    public int getCount()
    {
        return listItem.size();
    }

    /**
     * Returns the position itself, not the list element; a caller that needs the item must index
     * listItem.
     */
    @Override
    public Object getItem(int i)
    {
        return i;
    }

    @Override
    public long getItemId(int i)
    {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewgroup)
    {
        final EvolucaosPlanoTreino item = listItem.get(position);
        ViewHolder holder;
        // Rows are recycled. A new view is inflated, and its child views are cached in a
        // ViewHolder tag, only when no old view is offered.
        if (view == null)
        {
            holder = new ViewHolder();
            view = layoutinflater.inflate(R.layout.list_item_button_records, viewgroup, false);
            holder.textViewValue = (TextView) view.findViewById(R.id.textViewValue);
            holder.imageViewIcon = (ImageView) view.findViewById(R.id.imageViewIcon);
            view.setTag(holder);
        }else
        {
            holder = (ViewHolder) view.getTag();
        }

        // Maps the iconName string to the drawable with the same name, and any other name gets
        // icon_default. equals is called on iconName, so it must not be null.
        if (item.iconName.equals("icon_distancia"))
            holder.imageViewIcon.setImageResource(R.drawable.icon_distancia);
        else if (item.iconName.equals("food_plan_icon"))
            holder.imageViewIcon.setImageResource(R.drawable.food_plan_icon);
        else if (item.iconName.equals("icon_freq_card"))
            holder.imageViewIcon.setImageResource(R.drawable.icon_freq_card);
        else if (item.iconName.equals("icon_reps_tf"))
            holder.imageViewIcon.setImageResource(R.drawable.icon_reps_tf);
        else if (item.iconName.equals("icon_carga_rm"))
            holder.imageViewIcon.setImageResource(R.drawable.icon_carga_rm);
        else if (item.iconName.equals("icon_carga"))
            holder.imageViewIcon.setImageResource(R.drawable.icon_carga);
        else
            holder.imageViewIcon.setImageResource(R.drawable.icon_default);

        holder.textViewValue.setText(item.descricaoEvolucao);

        // Both branches are needed because a recycled view may still carry the active styling from
        // another position.
        if (position == ativePos)
        {
            holder.imageViewIcon.setBackgroundResource(R.drawable.shape_red);
            holder.textViewValue.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.imageViewIcon.setBackgroundResource(R.drawable.shape_without_solid);
            holder.textViewValue.setVisibility(View.GONE);
        }

        // Runs only on the first getView call, whatever position that call is for. It makes that
        // row active and fills the labels without waiting for a tap.
        if (first)
        {
            this.ativePos = position;
            notifyDataSetChanged();

            onClickHandler.preencherLabels(item, allEvolutionsRecords, label1, label2);

            first = false;
        }

        // A new listener is set on every bind, so a reused view reports the position and item it
        // currently shows, not those of its earlier row.
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ativePos = position;
                notifyDataSetChanged();

                onClickHandler.preencherLabels(item, allEvolutionsRecords, label1, label2);

            }
        });

        return view;
    }

    static class ViewHolder
    {
        TextView textViewValue;
        ImageView imageViewIcon;
    }

    private OnClickHandler onClickHandler;

    public interface OnClickHandler
    {
        void preencherLabels(EvolucaosPlanoTreino value, HashMap<String, ArrayList<String>> allEvolutionsRecords, TextView label1, TextView label2);
    }

}
