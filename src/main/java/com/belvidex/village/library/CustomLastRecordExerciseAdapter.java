/*
 * Adapts a list of SubPlanoTreino.Record for an AdapterView, one row per record. Each row shows
 * the value with its unit abbreviation and an icon chosen from the record's iconName. Tapping a
 * row shows its descricao in a short toast. Rows reuse inflated views through a ViewHolder kept in
 * the view tag.
 */
package com.belvidex.village.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvidex.village.R;

import java.util.List;

public class CustomLastRecordExerciseAdapter extends BaseAdapter {

    private List<SubPlanoTreino.Record> listItem;
    private Context context;
    private LayoutInflater layoutinflater;

    CustomLastRecordExerciseAdapter(Context context, List<SubPlanoTreino.Record> listItem){
        this.context =context;
        layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listItem = listItem;
    }


    @Override
    public int getCount() {
        return listItem.size();
    }

    @Override
    public Object getItem(int pos) {
        // Returns the position, not the record, so callers of getItem must index listItem
        // themselves.
        return pos;
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        SubPlanoTreino.Record item  = listItem.get(position);
        ViewHolder holder;
        // A recycled view already carries its ViewHolder in the tag, so findViewById runs only
        // when a row is first inflated.
        if (view == null) {

            holder = new ViewHolder();
            view = layoutinflater.inflate(R.layout.list_item_record_value, parent , false);

            holder.textViewValue = view.findViewById(R.id.textViewValue);
            holder.imageViewIcon = view.findViewById(R.id.imageViewIcon);

            view.setTag(holder);
        }
        else{
            holder = (ViewHolder)view.getTag();
        }

        holder.textViewValue.setText(item.registo + " " + item.abreviatura);
        // equals is called on iconName, so a record with a null iconName throws. Any name outside
        // the six listed, such as "icon_tempo", gets icon_default.
        if (item.iconName.equals("icon_distancia")) {
            holder.imageViewIcon.setImageResource(R.drawable.icon_distancia);
        }else if (item.iconName.equals("food_plan_icon")) {
            holder.imageViewIcon.setImageResource(R.drawable.food_plan_icon);
        } else if (item.iconName.equals("icon_freq_card")) {
            holder.imageViewIcon.setImageResource(R.drawable.icon_freq_card);
        }else if (item.iconName.equals("icon_reps_tf")) {
            holder.imageViewIcon.setImageResource(R.drawable.icon_reps_tf);
        }else if (item.iconName.equals("icon_carga_rm")) {
            holder.imageViewIcon.setImageResource(R.drawable.icon_carga_rm);
        }else if (item.iconName.equals("icon_carga")) {
            holder.imageViewIcon.setImageResource(R.drawable.icon_carga);
        }else {
            holder.imageViewIcon.setImageResource(R.drawable.icon_default);
        }

        // A new listener replaces the old one on each bind, so a recycled view shows the toast for
        // its current record.
        view.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                Toast.makeText(context,item.descricao,Toast.LENGTH_SHORT).show();
            }
        });

        return view;
    }

    static class ViewHolder {
        TextView textViewValue;
        ImageView imageViewIcon;
    }

}
