/*
 * Adapts a list of session payment items for a list view, styling each row by state and showing
 * its formatted dates, professor, origin and payment transfer text. A snapshot of the items is
 * kept in allItems. filter clears the list passed to the constructor in place and refills it from
 * that snapshot according to the chosen states. Rows that are not reserved offer a confirm action,
 * which calls back into the owning activity. showDateTimePicker collects a date and time within
 * the period and hands it to the activity to insert a reservation.
 */
package com.belvidex.village.extraservices;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.cardview.widget.CardView;

import com.belvidex.village.R;
import com.belvidex.village.library.LayoutUtilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class CustomListPaymentsAdapter extends BaseAdapter {
    private final Context context;
    private List<PtPayment> items;
    /**
     * Raw dates from the items are parsed with the first pattern, and dateFormat2 re-formats them
     * for display.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd-MM-yyyy HH:mm");
    /**
     * Seeds the picker's initial values and holds the last confirmed date and time. It is set only
     * when the picker dialog is confirmed.
     */
    Date date;
    /**
     * When true, reserved rows get black state text with no check icon, and the transaction line
     * shows the reservation option rather than where the payment came from.
     */
    Boolean sessoesSoltas;
    Date dataInitialDate;
    VirtualGymPeriodDetailsActivity virtualGymPeriodDetailsActivity;
    /**
     * expired hides the confirm action and removes its click listener. future only hides it.
     */
    Boolean expired;
    Boolean future;

    public CustomListPaymentsAdapter(Context context, List<PtPayment> items, Boolean sessoesSoltas, Date dataInitialDate,
                                     VirtualGymPeriodDetailsActivity virtualGymPeriodDetailsActivity, Boolean expired, Boolean future) {

        this.context = context;
        this.items = items;
        this.sessoesSoltas = sessoesSoltas;
        this.dataInitialDate = dataInitialDate;
        this.virtualGymPeriodDetailsActivity = virtualGymPeriodDetailsActivity;
        this.expired = expired;
        this.future = future;

        // The snapshot is taken once, so items added to the list later are not reachable through
        // filter.
        allItems = new ArrayList<>();
        allItems.addAll(items);
    }

    private List<PtPayment> allItems;

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public PtPayment getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions in the current filtered list, so they change whenever filter runs.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final PtPayment item = (PtPayment) getItem(position);
        ViewHolder holder;
        if (view == null) {
            // A view is inflated only when there is none to recycle. Every branch below must
            // therefore reset whatever an earlier row may have set.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_payments, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // The spacer appears only under the last row.
        holder.viewSpacer.setVisibility(items.size() - 1 == position ? View.VISIBLE : View.GONE);

        LayoutUtilities.setRightDrawable(virtualGymPeriodDetailsActivity.getContext(), holder.textViewConfirmSession, R.drawable.direita_verde, LayoutUtilities.dp2px(virtualGymPeriodDetailsActivity.getContext(), 10));


        // A reserved item's estado is rewritten in place to the display label. The origin and
        // confirm logic further down compares against that label.
        if (item.estado.equals(context.getString(R.string.reserved)) || item.estado.equals(context.getString(R.string.reserved_on_label))) {
            //RESERVADA
            item.estado = virtualGymPeriodDetailsActivity.getString(R.string.reserved_on_label);
            holder.viewStateColor.setBackgroundColor(context.getResources().getColor(R.color.extra_services_grey));
            holder.textViewDuration.setBackgroundResource(R.drawable.custom_buttom_background_8);
            holder.textViewDuration.setTextColor(Color.parseColor("#ffffff"));
            // With sessoesSoltas, the state text is black and the check icon stays hidden.
            // Otherwise the text is green and the icon is shown.
            holder.textViewState.setTextColor(Color.parseColor(sessoesSoltas ? "#000000" : "#00C873"));
            holder.imageViewConfirmed.setVisibility(sessoesSoltas ? View.GONE : View.VISIBLE);
        } else if (item.estado.equals(context.getString(R.string.inativated))) {
            //INATIVADA
            holder.viewStateColor.setBackgroundColor(context.getResources().getColor(R.color.extra_services_red));
            holder.textViewDuration.setBackgroundResource(R.drawable.custom_buttom_background_3);
            holder.textViewDuration.setTextColor(Color.parseColor("#f0f0f0"));
            holder.textViewState.setTextColor(Color.parseColor("#000000"));
            holder.imageViewConfirmed.setVisibility(View.GONE);
        } else {
            //NÃO RESERVADA
            holder.viewStateColor.setBackgroundColor(context.getResources().getColor(R.color.extra_services_green));
            holder.textViewDuration.setBackgroundResource(R.drawable.custom_buttom_background_3);
            holder.textViewDuration.setTextColor(Color.parseColor("#f0f0f0"));
            holder.textViewState.setTextColor(Color.parseColor("#000000"));
            holder.imageViewConfirmed.setVisibility(View.GONE);
        }


        // Collects the state and date text. It is shown only as the fallback state text if setting
        // the formatted values below throws.
        StringBuilder textForEmail = new StringBuilder().append(item.estado).append(" ");

        if (item.duracao != null) {
            holder.textViewDuration.setVisibility(View.VISIBLE);
            // A duration of 45, for example, is shown as "45'".
            holder.textViewDuration.setText(item.duracao + "'");
        } else {
            holder.textViewDuration.setText("");
            holder.textViewDuration.setVisibility(View.INVISIBLE);
        }

        String profImageURL = "";

        if (item.idProfSessao > 0) {
            profImageURL = "https://cdn.example/images/users/employees/" + item.idProfSessao + ".jpg";
        }

        String dateSearched = null;

        // When dataInativacao is null, the date and professor views are cleared so a reused view
        // does not keep its previous contents.
        if (item.dataInativacao != null) {
            // A literal "null" string is treated like a missing inactivation date, so the session
            // date is tried instead.
            if (!item.dataInativacao.equals("null")) {
                holder.textViewDate.setVisibility(View.VISIBLE);
                holder.linearLayoutProfessor.setVisibility(View.INVISIBLE);
                holder.textViewOrigin.setVisibility(View.INVISIBLE);
                textForEmail.append(context.getString(R.string.list_payments_a)).append("\n");

                try {
                    // The date is re-formatted from yyyy-MM-dd HH:mm to dd-MM-yyyy HH:mm. If
                    // parsing fails, the raw string is shown unchanged.
                    dateSearched = dateFormat2.format(dateFormat.parse(item.dataInativacao));
                    holder.textViewDate.setText(context.getString(R.string.inativation_date_label) + " " + dateSearched);

                    textForEmail.append(dateSearched);
                } catch (ParseException e) {
                    holder.textViewDate.setText(context.getString(R.string.inativation_date_label) + " " + item.dataInativacao);
                    textForEmail.append(item.dataInativacao);
                }

            } else {

                // A row with a session date shows the professor and origin views, which are hidden
                // in the other branches.
                if (!item.dataSessao.equals("null")) {
                    holder.linearLayoutProfessor.setVisibility(View.VISIBLE);
                    holder.textViewOrigin.setVisibility(View.VISIBLE);
                    textForEmail.append(context.getString(R.string.list_payments_a)).append("\n");
                    holder.textViewProfessorLabel.setText(context.getString(R.string.label_professor));
                    holder.textViewProfessor.setText(item.profSessao);

                    try {
                        dateSearched = dateFormat2.format(dateFormat.parse(item.dataSessao));
                        holder.textViewDate.setText(context.getString(R.string.session_date_label) + " " + dateSearched);
                        textForEmail.append(dateSearched);
                    } catch (ParseException e) {
                        holder.textViewDate.setText(context.getString(R.string.session_date_label) + " " + item.dataSessao);
                        textForEmail.append(item.dataSessao);
                    }

                } else {
                    holder.linearLayoutProfessor.setVisibility(View.INVISIBLE);
                    holder.textViewOrigin.setVisibility(View.INVISIBLE);
                    holder.textViewDate.setText("");
                    holder.textViewProfessor.setText("");
                    holder.textViewProfessorLabel.setText("");
                }

            }
        } else {
            holder.linearLayoutProfessor.setVisibility(View.INVISIBLE);
            holder.textViewOrigin.setVisibility(View.INVISIBLE);
            holder.textViewDate.setText("");
            holder.textViewProfessor.setText("");
            holder.textViewProfessorLabel.setText("");
        }

        // A professor id of 0 replaces the professor name with this text in every branch and
        // clears the label.
        if (item.idProfSessao == 0) {
            holder.textViewProfessor.setText(R.string.pt_info_1);
            holder.textViewProfessorLabel.setText("");
        }

        // dateSearched is null when neither date parsed, and then the date view shows empty. If
        // either call throws, the catch hides the date and shows the collected text as the state.
        try {
            holder.textViewDate.setVisibility(View.VISIBLE);
            holder.textViewState.setText(item.estado); // FORMATADOS
            holder.textViewDate.setText(dateSearched); // FORMATADOS

        } catch (Exception e) {
            holder.textViewDate.setVisibility(View.GONE);
            holder.textViewState.setText(textForEmail.toString()); // ORIGINAIS
        }

        // The transaction line is anchored below the origin for reserved rows and below the state
        // otherwise. The old rule is removed first so that a recycled view does not keep the
        // previous anchor.
        RelativeLayout.LayoutParams paramsTransaction = (RelativeLayout.LayoutParams) holder.textViewTransation.getLayoutParams();
        if (item.estado.equals(context.getString(R.string.reserved_on_label))) {
            // An assigning employee number of 0 means the reservation came from the kiosk. Any
            // other value means it was made manually.
            if (item.numFuncionarioAtribuidorSessao == 0) {
                holder.textViewOrigin.setText(R.string.origin_quiosque_label);
            } else {
                holder.textViewOrigin.setText(R.string.origin_manual_label);
            }

            paramsTransaction.removeRule(RelativeLayout.BELOW);
            paramsTransaction.addRule(RelativeLayout.BELOW, R.id.textViewOrigin);

            holder.textViewConfirmSession.setVisibility(View.GONE);
            // The listener is cleared so that a recycled view from an unreserved row does not keep
            // that row's confirm action.
            holder.textViewConfirmSession.setOnClickListener(null);
        } else {
            holder.textViewOrigin.setText("");
            paramsTransaction.removeRule(RelativeLayout.BELOW);
            paramsTransaction.addRule(RelativeLayout.BELOW, R.id.textViewState);


            // The action is visible only when the period is neither expired nor future. A listener
            // is attached whenever the period is not expired.
            holder.textViewConfirmSession.setVisibility((expired || future) ? View.GONE : View.VISIBLE);
            holder.textViewConfirmSession.setOnClickListener(expired ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    virtualGymPeriodDetailsActivity.goToConfirmSession(item);
                }
            });
        }

        holder.textViewTransation.setLayoutParams(paramsTransaction);

        // Standalone sessions show the reservation option description or a no-payment text.
        // Otherwise previousPeriod takes priority over sentTo, and if both are absent the payment
        // is shown as staying in its original period.
        if (sessoesSoltas) {
            if (item.descricaoOpcaoReserva != null) {
                holder.textViewTransation.setText(item.descricaoOpcaoReserva);
            } else {
                holder.textViewTransation.setText(R.string.no_payment_label);
            }
        } else {

            if (item.previousPeriod != null) {
                holder.textViewTransation.setText(context.getString(R.string.payment_received_from_label) + " " + item.previousPeriod);
            } else if (item.sentTo != null) {
                holder.textViewTransation.setText(context.getString(R.string.payment_sent_to_label) + " " + item.sentTo);
            } else {
                holder.textViewTransation.setText(R.string.payment_in_original_period);
            }
        }

        return view;
    }

    /**
     * Looks up the row's child views once per inflated view, so recycled rows skip findViewById.
     * The card is made transparent and flat so that only its contents show.
     */
    public static class ViewHolder {

        private View view;
        private TextView textViewState;
        private TextView textViewDuration;
        private TextView textViewDate;
        private TextView textViewOrigin;
        private TextView textViewTransation;
        private TextView textViewProfessor;
        private TextView textViewProfessorLabel;
        private View viewStateColor;
        private LinearLayout linearLayoutProfessor;
        private CardView cardView;
        private TextView textViewConfirmSession;
        private ImageView imageViewConfirmed;
        private View viewSpacer;

        ViewHolder(View view) {
            this.textViewState = (TextView) view.findViewById(R.id.textViewState);
            this.textViewDuration = (TextView) view.findViewById(R.id.textViewDuration);
            this.textViewDate = (TextView) view.findViewById(R.id.textViewDate);
            this.textViewOrigin = (TextView) view.findViewById(R.id.textViewOrigin);
            this.textViewTransation = (TextView) view.findViewById(R.id.textViewTransation);
            this.textViewProfessor = (TextView) view.findViewById(R.id.textViewProfessor);
            this.textViewProfessorLabel = (TextView) view.findViewById(R.id.textViewProfessorLabel);
            this.viewStateColor = view.findViewById(R.id.viewStateColor);
            this.linearLayoutProfessor = (LinearLayout) view.findViewById(R.id.linearLayoutProfessor);
            this.cardView = (CardView) view.findViewById(R.id.cardView);
            this.textViewConfirmSession = (TextView) view.findViewById(R.id.textViewConfirmSession);
            this.imageViewConfirmed = (ImageView) view.findViewById(R.id.imageViewConfirmed);
            this.viewSpacer = view.findViewById(R.id.viewSpacer);
            this.view = view;


            cardView.setCardBackgroundColor(Color.TRANSPARENT);
            cardView.setCardElevation(0);
        }
    }

    /**
     * Opens a dialog whose two buttons switch between the date picker and the time picker. Both
     * pickers start from date. Confirming stores the result and asks the activity to insert a
     * reservation for this item's duration and payment id.
     */
    public void showDateTimePicker(final PtPayment item) {
        final View dialogView = View.inflate(context, R.layout.date_time_picker, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        Button buttonDate = (Button) dialogView.findViewById(R.id.buttonDate);
        Button buttonHour = (Button) dialogView.findViewById(R.id.buttonHour);
        final DatePicker date_picker = (DatePicker) dialogView.findViewById(R.id.date_picker);
        final TimePicker time_picker = (TimePicker) dialogView.findViewById(R.id.time_picker);

        buttonDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                date_picker.setVisibility(View.VISIBLE);
                time_picker.setVisibility(View.GONE);
            }
        });

        buttonHour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                date_picker.setVisibility(View.GONE);
                time_picker.setVisibility(View.VISIBLE);
            }
        });

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        date_picker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);

        time_picker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        time_picker.setCurrentMinute(calendar.get(Calendar.MINUTE));

        // Selectable days run from the period's initial date up to today.
        date_picker.setMaxDate(new Date().getTime());
        date_picker.setMinDate(dataInitialDate.getTime());

        dialogView.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The calendar starts at midnight of the picked day with seconds at zero.
                // DatePicker's zero-based month matches GregorianCalendar's, so month 0 is
                // January.
                Calendar calendar = new GregorianCalendar(date_picker.getYear(),
                        date_picker.getMonth(),
                        date_picker.getDayOfMonth());
                // getHour and getMinute exist only from API 23. Older devices use the deprecated
                // getters, which return the same values.
                if (Build.VERSION.SDK_INT < 23) {
                    calendar.set(Calendar.HOUR_OF_DAY, time_picker.getCurrentHour());
                    calendar.set(Calendar.MINUTE, time_picker.getCurrentMinute());
                } else {
                    calendar.set(Calendar.HOUR_OF_DAY, time_picker.getHour());
                    calendar.set(Calendar.MINUTE, time_picker.getMinute());
                }

                // Storing the result makes the next dialog start from the time just chosen.
                date = calendar.getTime();

                virtualGymPeriodDetailsActivity.insertReservationOfPt(item.duracao, item.idPagamentoSessoes, date);
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(dialogView);
        alertDialog.show();
    }

    /**
     * If all three flags are true or all are false, every snapshot item is shown. Otherwise each
     * item is kept when its estado matches the string of a selected flag, in snapshot order. For
     * example, reservado true with the other two false keeps only reserved rows.
     */
    public void filter(Boolean reservado, Boolean naoReservado, Boolean inativado) {

        items.clear();
        if (reservado && naoReservado && inativado || (!reservado && !naoReservado && !inativado)) {
            items.addAll(allItems);
        } else {
            for (PtPayment ptPayment : allItems) {
                // A reserved item matches by its raw text or by the label getView relabels it with.
                if (reservado && (ptPayment.estado.equals(context.getString(R.string.reserved)) || ptPayment.estado.equals(context.getString(R.string.reserved_on_label))))
                    items.add(ptPayment);

                if (naoReservado && ptPayment.estado.equals(context.getString(R.string.not_reserved)))
                    items.add(ptPayment);

                if (inativado && ptPayment.estado.equals(context.getString(R.string.inativated)))
                    items.add(ptPayment);
            }
        }

        // Makes the list view re-query getCount and getView for the refilled list.
        notifyDataSetChanged();
    }

    /**
     * Builds a 25 by 25 pixel oval filled with the given colour.
     */
    private static ShapeDrawable drawCircle(int color) {
        ShapeDrawable shape = new ShapeDrawable(new OvalShape());
        shape.setIntrinsicHeight(25);
        shape.setIntrinsicWidth(25);
        shape.getPaint().setColor(color);
        shape.getPaint().setColor(color);
        return shape;
    }
}
