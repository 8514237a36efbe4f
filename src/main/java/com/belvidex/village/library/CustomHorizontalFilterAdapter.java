/*
 * Shows TipoFiltros items as a horizontal row of tappable labels, with one active item tracked by
 * its filter id. Binding draws the active label in bold on a background and all others plain.
 * Tapping another label makes it active, redraws all rows and reports the item through
 * FilterInterface. If the tapped label sits at an edge of the visible range, the click also
 * scrolls the shared LinearLayoutManager.
 */
package com.belvidex.village.library;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvidex.village.R;

import java.util.ArrayList;

public class CustomHorizontalFilterAdapter extends RecyclerView.Adapter<CustomHorizontalFilterAdapter.ViewHolderFilters> {
    LinearLayoutManager linearLayoutManager;
    ArrayList<TipoFiltros> filterItems;
    FilterInterface filterInterface;
    int activeID;

    public CustomHorizontalFilterAdapter(LinearLayoutManager linearLayoutManager, ArrayList<TipoFiltros> filterItems,FilterInterface filterInterface) {
        this.linearLayoutManager=linearLayoutManager;
        this.filterItems=filterItems;
        this.filterInterface=filterInterface;
        // The first item starts as active, so the list must hold at least one element or get(0)
        // throws.
        activeID=filterItems.get(0).idTiposFiltro;
    }

    @NonNull
    @Override
    public ViewHolderFilters onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.multimedia_horizontal_filter_item, viewGroup, false);
        return new ViewHolderFilters(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolderFilters holder, int position) {
        TipoFiltros item=filterItems.get(position);
        holder.textViewDesc.setText(item.descricao);

        if(item.idTiposFiltro==activeID){
            holder.textViewDesc.setBackgroundResource(R.drawable.active_category_background);
            holder.textViewDesc.setTypeface(null, Typeface.BOLD);
        }else{
            holder.textViewDesc.setBackgroundResource(R.color.transparent_event);
            holder.textViewDesc.setTypeface(null, Typeface.NORMAL);
        }

        // The size is in raw pixels, so the text looks smaller on denser screens.
        holder.textViewDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45);

        holder.vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the active label does nothing, so the listener is not called again for
                // the same filter.
                if (activeID!=item.idTiposFiltro){
                    activeID=item.idTiposFiltro;
                    notifyDataSetChanged();
                    filterInterface.onFilterClick(item);
                    // A label that is the first visible one is scrolled fully into view. One that
                    // is the last visible is moved to the start with a 1-pixel offset, bringing
                    // the labels after it into view.
                    if (linearLayoutManager.findFirstVisibleItemPosition()==position){
                        linearLayoutManager.scrollToPosition(position);
                    }
                    else if (linearLayoutManager.findLastVisibleItemPosition()==position)
                        linearLayoutManager.scrollToPositionWithOffset(position, 1);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return filterItems.size();
    }

    class ViewHolderFilters extends RecyclerView.ViewHolder {
        View vi;
        TextView textViewDesc;
        public ViewHolderFilters(@NonNull View v) {
            super(v);
            vi=v;
            textViewDesc=v.findViewById(R.id.textViewDesc);
        }
    }

    public interface FilterInterface{
        void onFilterClick(TipoFiltros filtros);
    }
}
