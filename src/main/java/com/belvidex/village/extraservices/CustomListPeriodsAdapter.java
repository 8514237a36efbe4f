/*
 * Shows PtPeriod rows in an Android list and keeps a private copy of every period, so the visible
 * list can be rebuilt by the two filter methods. The visible list is the same list object passed
 * to the constructor, so filtering clears and refills the caller's list too. Each filter ends with
 * notifyDataSetChanged so the view redraws. getView reuses row views through ViewHolder, rewrites
 * the stored dates for display, and picks a coloured state from the active flag and today's date.
 */
package com.belvidex.village.extraservices;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.belvidex.village.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CustomListPeriodsAdapter extends BaseAdapter {

    private final Context context;
    private List<PtPeriod> items;
    /**
     * Copy taken once at construction and read by every filter call, so periods added to the
     * caller's list later are dropped at the next filter.
     */
    private List<PtPeriod> allItems;
    /**
     * dateFormat reads the stored yyyy-MM-dd form and dateFormat2 writes the dd-MM-yyyy display
     * form.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd-MM-yyyy");

    public CustomListPeriodsAdapter(Context context, List<PtPeriod> items) {
        super();

        this.context = context;
        this.items = items;
        allItems = new ArrayList<>();
        allItems.addAll(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public PtPeriod getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        PtPeriod item = items.get(position);

        ViewHolder holder;

        // A null convertView means no row is being reused, so a new row is inflated and its holder
        // is stored in the tag; otherwise the saved holder is reused without new findViewById
        // lookups.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.item_list_periods, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        boolean periodExpired = false;
        boolean periodStartFuture = false;

        try {

            String dataIni = dateFormat2.format(dateFormat.parse(item.dataInicial));
            String dataFin = dateFormat2.format(dateFormat.parse(item.dataFinal));
            holder.textViewPeriodDates.setText(dataIni);
            holder.textViewPeriodDatesEnd.setText(dataFin);

            // Stored dates parse to midnight, so a period that ends today counts as expired for
            // all of today. A period counts as future only when it starts on a later day.
            periodExpired = dateFormat.parse(item.dataFinal).before(new Date());
            periodStartFuture = dateFormat.parse(item.dataInicial).after(new Date());

        } catch (ParseException e) {
            // If either date fails to parse, both raw strings are shown and both flags stay false,
            // so the row is labelled only inactive or active.
            holder.textViewPeriodDates.setText(item.dataInicial);
            holder.textViewPeriodDatesEnd.setText(item.dataFinal);
        }

        // Counts below ten get a leading zero, so 7 shows as "07" and 12 stays "12".
        holder.textViewVagas.setText(item.totalReservations < 10 ? "0" + item.totalReservations : "" + item.totalReservations);
        holder.textViewVagasTotal.setText(item.totalSessions < 10 ? "0" + item.totalSessions : "" + item.totalSessions);

        // Inactive wins over expired, and expired wins over future; only a period that is active,
        // not expired and already started is shown green.
        if (item.active == 0) {
            holder.viewStateColor.setBackgroundColor(context.getResources().getColor(R.color.extra_services_red));
            holder.textViewState.setText(context.getString(R.string.inativated));
        } else if (periodExpired) {
            holder.viewStateColor.setBackgroundColor(context.getResources().getColor(R.color.extra_services_grey));
            holder.textViewState.setText(R.string.expired_period_label);
        } else if(periodStartFuture){
            holder.viewStateColor.setBackgroundColor(context.getResources().getColor(R.color.extra_services_blue));
            holder.textViewState.setText(R.string.future_period_label);
        } else {
            holder.viewStateColor.setBackgroundColor(context.getResources().getColor(R.color.extra_services_green));
            holder.textViewState.setText(context.getString(R.string.active));
        }

        // For any period type other than 1, the count is replaced by numTotalPagamentos and the
        // arrow is hidden; INVISIBLE keeps the arrow's space in the layout.
        if (item.fk_idTipoPeriodoReserva != 1){
            holder.textViewVagas.setText(String.valueOf(item.numTotalPagamentos));
            holder.imageViewArrow.setVisibility(View.INVISIBLE);

        } else {
            // Set explicitly because a reused row may have been hidden for an earlier item.
            holder.imageViewArrow.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * With both flags false the list ends empty; an active value other than 0 or 1 appears only
     * when both flags are true.
     */
    public void filter(Boolean showActive, Boolean showInactive) {
        items.clear();
        if (showActive && showInactive) {
            items.addAll(allItems);
        } else {
            for (PtPeriod pt : allItems) {
                if (showActive && pt.active == 1) {
                    items.add(pt);
                }
                if (showInactive && pt.active == 0) {
                    items.add(pt);
                }
            }
        }
        notifyDataSetChanged();
    }

    // Keeps the periods whose months cover the searched month; unparsable periods are always kept.
    public void filter(Boolean showActive, Boolean showInactive, Integer monthSearch, Integer yearSearch) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        items.clear();

        for (PtPeriod pt : allItems) {
            if (showActive && pt.active == 1) {
                Calendar beginCalendar = Calendar.getInstance();
                Calendar finishCalendar = Calendar.getInstance();
                Calendar currentCalendar = Calendar.getInstance();
                // set(year, month, day) keeps the time of day from getInstance. monthSearch is
                // 1-based, hence the minus one.
                currentCalendar.set(yearSearch, monthSearch-1, 1);
                try {
                    beginCalendar.setTime(simpleDateFormat.parse(pt.dataInicial));
                    // The window runs from the first of the start month at midnight up to, but not
                    // including, the first of the month after the end month.
                    beginCalendar.set(Calendar.DAY_OF_MONTH, 1);
                    finishCalendar.setTime(simpleDateFormat.parse(pt.dataFinal));
                    // Example: a period from mid-March to mid-May gives March 1 to June 1, so
                    // searches for March, April and May fall inside and June does not. December
                    // plus one rolls over to January because Calendar is lenient by default.
                    finishCalendar.set(Calendar.MONTH, finishCalendar.get(Calendar.MONTH)+1);
                    finishCalendar.set(Calendar.DAY_OF_MONTH, 1);


                    if(currentCalendar.after(beginCalendar) && currentCalendar.before(finishCalendar)){
                        items.add(pt);
                    }
                } catch (ParseException e) {
                    items.add(pt);
                }
            }
            if (showInactive && pt.active == 0) {
                Calendar beginCalendar = Calendar.getInstance();
                Calendar finishCalendar = Calendar.getInstance();
                Calendar currentCalendar = Calendar.getInstance();
                // Inactive periods are tested against day 2 of the searched month; the window is
                // otherwise the same.
                currentCalendar.set(yearSearch, monthSearch-1, 2);
                try {
                    beginCalendar.setTime(simpleDateFormat.parse(pt.dataInicial));
                    beginCalendar.set(Calendar.DAY_OF_MONTH, 1);
                    finishCalendar.setTime(simpleDateFormat.parse(pt.dataFinal));
                    finishCalendar.set(Calendar.MONTH, finishCalendar.get(Calendar.MONTH)+1);
                    finishCalendar.set(Calendar.DAY_OF_MONTH, 1);

                    if(currentCalendar.after(beginCalendar) && currentCalendar.before(finishCalendar)){
                        items.add(pt);
                    }
                } catch (ParseException e) {
                    items.add(pt);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Child views are looked up once per inflated row; the card gets a transparent background and
     * zero elevation.
     */
    public static class ViewHolder {
        private CardView cardView;
        private TextView textViewPeriodDates;
        private TextView textViewPeriodDatesEnd;
        private TextView textViewState;
        private TextView textViewVagas;
        private TextView textViewVagasTotal;
        private View viewStateColor;
        private ImageView imageViewArrow;

        ViewHolder(View view) {
            cardView = (CardView) view.findViewById(R.id.cardView);
            cardView.setCardBackgroundColor(Color.TRANSPARENT);
            cardView.setCardElevation(0);
            textViewPeriodDates = (TextView) view.findViewById(R.id.textViewPeriodDates);
            textViewPeriodDatesEnd = (TextView) view.findViewById(R.id.textViewPeriodDatesEnd);
            textViewState = (TextView) view.findViewById(R.id.textViewState);
            textViewVagas = (TextView) view.findViewById(R.id.textViewVagas);
            textViewVagasTotal = (TextView) view.findViewById(R.id.textViewVagasTotal);
            viewStateColor = view.findViewById(R.id.viewStateColor);
            imageViewArrow = (ImageView) view.findViewById(R.id.imageViewArrow);
        }
    }
}
