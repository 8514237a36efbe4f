/*
 * Shows a list of group classes as cards and lets the member act on each one. The adapter holds a
 * map of lists keyed by "0", "1" and so on, and displays one of them in items. The constructor and
 * updateAdapter pick list "0"; filter picks a list by index and keeps only the items that pass the
 * favourite, section and time filters. onBindViewHolder fills a card from a ClassesItem and then
 * calls setListeners, which wires its buttons either to the owning activity or to this adapter's
 * own POST requests (reserv, subrescribeClasse, desmarcarPreReserva). When a response carries a
 * status outside 200–299, the request is saved in the ...ToReload fields, a new token is
 * requested, and onTokenChange either replays the request or logs out.
 */
package com.belvidex.village.onlinereservations;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.village.R;
import com.belvidex.village.filters.Filter;
import com.belvidex.village.filters.FilterItem;
import com.belvidex.village.library.Constants;
import com.belvidex.village.library.ConstantsNew;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.village.library.tokenObserver.Subject;
import com.belvidex.village.library.tokenObserver.TokenObserver;
import com.belvidex.village.navigationdrawer.MainActivity;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Consts;
import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomRecyclerViewAdapter extends RecyclerView.Adapter<CustomRecyclerViewAdapter.ViewHolder> implements TokenObserver {
    /////////////////////////////////
    // TOKENS
    ////////////////////////////////
    private Subject mAccessTokenUtilities;
    /**
     * These three strings and itemToReload hold the arguments of a desmarcarPreReserva call that
     * failed on its token, so onTokenChange can repeat it; they stay null whenever the pending
     * request is a reserv call.
     */
    private String data_atividadeToReload = null;
    private String numSocioToReload = null;
    private String idfuncionariosAtividadesGrupoToReload = null;
    /**
     * Shared by two replay paths: reserv sets only this field, while desmarcarPreReserva sets it
     * together with the three strings above, and onTokenChange uses that difference to choose
     * which call to repeat.
     */
    private VirtualGymListClassesActivity.ClassesItem itemToReload = null;
    /**
     * Pending item of a subrescribeClasse call that got a non-2xx status; onTokenChange repeats
     * the call only when neither of the other replay paths is set.
     */
    private VirtualGymListClassesActivity.ClassesItem subscribeItemToReload = null;

    /**
     * Fixed width in dp that setDynamicPaddingWidthFixedWidth applies to the waiting-list button
     * text in onBindViewHolder.
     */
    int buttonDp = 170;

    /**
     * Index of the list currently shown, turned into the map key with "" + position, so 2 reads
     * the list stored under "2".
     */
    int position;
    LayoutInflater inflater;
    /**
     * The list that getItemCount and onBindViewHolder read; filter and updateAdapter replace it
     * with a new list instead of changing it in place.
     */
    public ArrayList<VirtualGymListClassesActivity.ClassesItem> items;
    Context context;
    String idGinasio;
    VirtualGymListClassesActivity virtualGymListClassesActivity;
    /**
     * Each of these four markers stores the id_funcionariosAtividadesGrupo of the item that
     * claimed a section header. An empty string means the header is still free; once it is set,
     * only the item with that id shows the header again when it is rebound. filter and
     * updateAdapter set them back to "" so the headers are handed out again.
     */
    public String reservedLabelAdded = "";
    public String moreReservedLabelAdded = "";
    public String recomendedLabelAdded = "";
    public String otherClassesLabelAdded = "";
    /**
     * Button texts supplied by the caller: onBindViewHolder shows enterWaitingList or
     * leaveWaitingList on the waiting-list button, and both are also passed to the details screen.
     */
    private String enterWaitingList = "";
    private String leaveWaitingList = "";
    private String waitingListIn = "";
    private String waitingListOut = "";
    LinearLayoutManager linearLayoutManager;
    LayoutUtilities.CustomProgressDialog customProgres;

    /**
     * Every class list that can be shown, keyed by its index as a string; filter reads from it and
     * never writes to it.
     */
    private LinkedHashMap<String, ArrayList<VirtualGymListClassesActivity.ClassesItem>> arraylist;


    /**
     * Parses full timestamps: the current time held by the activity with ":00" appended, and each
     * class's data_atividade joined to its hora.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");
    /**
     * The four formats used in this class: registration time shown as day/month/year "-"
     * hour:minute, the full timestamp form, a time of day with seconds as stored in hora, and the
     * hour:minute form used for display.
     */
    SimpleDateFormat DATE_FORMAT_final_reserva, DATE_FORMAT_completo,
            DATE_FORMAT_HOUR_MINUTS_completo, DATE_FORMAT_HOUR_MINUTS;

    /**
     * Starts on the list stored under key "0", the same as updateAdapter; the activity passed in
     * becomes the Context for inflating views, preferences, strings and the casts to MainActivity.
     */
    public CustomRecyclerViewAdapter(LinearLayoutManager linearLayoutManager, Activity activity,
                                     LinkedHashMap<String, ArrayList<VirtualGymListClassesActivity.ClassesItem>> arraylist,
                                     String idGinasio, VirtualGymListClassesActivity virtualGymListClassesActivity, String enterWaitingList, String leaveWaitingList,
                                     String waitingListIn, String waitingListOut) {
        this.linearLayoutManager = linearLayoutManager;
        // One progress dialog object, taken from getInstance, is shown before each request here
        // and hidden in that request's callbacks.
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        items = new ArrayList<>();
        position = 0;
        items = arraylist.get("" + position);
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        context = activity;
        this.idGinasio = idGinasio;
        this.virtualGymListClassesActivity = virtualGymListClassesActivity;
        this.enterWaitingList = enterWaitingList;
        this.leaveWaitingList = leaveWaitingList;
        this.waitingListIn = waitingListIn;
        this.waitingListOut = waitingListOut;
        this.arraylist = arraylist;
        DATE_FORMAT_final_reserva = new SimpleDateFormat("dd/MM/yyyy '-' HH:mm");
        DATE_FORMAT_completo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        DATE_FORMAT_HOUR_MINUTS_completo = new SimpleDateFormat("HH:mm:ss");
        DATE_FORMAT_HOUR_MINUTS = new SimpleDateFormat("HH:mm");
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each card inflates the same item layout; the ViewHolder looks up all of its subviews
        // once, so onBindViewHolder only sets their values.
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_class_new, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int positionHolder) {
        // Sets every visible property on every bind, because a recycled holder still shows what
        // the previous item set.
        VirtualGymListClassesActivity.ClassesItem item = items.get(positionHolder);
        Date dateFrom, dateLocalTime;
        dateLocalTime = null;
        dateFrom = null;
        try {
            // currDateTime carries no seconds, so ":00" is added to match the seconds pattern. If
            // parsing fails, dateLocalTime stays null and showLabel stays true.
            dateLocalTime = dateFormat
                    .parse(VirtualGymListClassesActivity.currDateTime + ":00");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        boolean showLabel = true;
        if (dateLocalTime != null) {
            try {
                // showLabel turns false only for a class that started before now; it only affects
                // the "next classes" header below.
                dateFrom = dateFormat.parse(item.data_atividade + " " + item.hora);
                int comparison = dateFrom.compareTo(dateLocalTime);
                if (comparison < 0) {
                    showLabel = false;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Sections
        if ((item.newOrder == -1 && reservedLabelAdded.equals("")) || item.id_funcionariosAtividadesGrupo.equals(reservedLabelAdded)) {
            reservedLabelAdded = item.id_funcionariosAtividadesGrupo;
            holder.textViewMainLabel.setVisibility(View.VISIBLE);
            holder.textViewMainLabel.setText(R.string.reserved_label);
        } else if ((item.newOrder == 0 && moreReservedLabelAdded.equals("")) || item.id_funcionariosAtividadesGrupo.equals(moreReservedLabelAdded)) {
            moreReservedLabelAdded = item.id_funcionariosAtividadesGrupo;
            holder.textViewMainLabel.setVisibility(View.VISIBLE);
            holder.textViewMainLabel.setText(R.string.most_reserved_label);
        } else if ((item.newOrder == 1 && recomendedLabelAdded.equals("")) || item.id_funcionariosAtividadesGrupo.equals(recomendedLabelAdded)) {
            recomendedLabelAdded = item.id_funcionariosAtividadesGrupo;
            holder.textViewMainLabel.setVisibility(View.VISIBLE);
            holder.textViewMainLabel.setText(R.string.recomended_reserved_label);
        } else if (((item.newOrder > 1000 && otherClassesLabelAdded.equals("")) || item.id_funcionariosAtividadesGrupo.equals(otherClassesLabelAdded)) && showLabel) {
            otherClassesLabelAdded = item.id_funcionariosAtividadesGrupo;
            holder.textViewMainLabel.setVisibility(View.VISIBLE);
            holder.textViewMainLabel.setText(R.string.next_reserved_label);
        } else {
            // Hidden instead of left alone, so a recycled holder that showed a header for an
            // earlier item does not keep it.
            holder.textViewMainLabel.setVisibility(View.GONE);
        }

        // NOME ATIVIDADE
        holder.textViewName.setText(item.nomeAtividade);

        // LOCALA ATIVIDADE
        holder.textViewLocal.setText(item.localAtividade);

        // DURATION
        holder.textViewDuration.setText(item.duracao + " min.");

        // HORA DA ATIVIDADE
        try {
            // End time is start plus duracao minutes. Example: hora "18:30:00" and duracao "45"
            // display as "18:30 - 19:15 | 45'". If hora fails to parse, the previous text of the
            // recycled view is kept.
            Date dateClassStart = DATE_FORMAT_HOUR_MINUTS_completo.parse(item.hora);
            Calendar gC = Calendar.getInstance();
            gC.setTime(dateClassStart);
            gC.add(Calendar.MINUTE, Integer.parseInt(item.duracao));
            Date dateClassEnd = gC.getTime();
            holder.textViewHour.setText(DATE_FORMAT_HOUR_MINUTS.format(dateClassStart) + " - " + DATE_FORMAT_HOUR_MINUTS.format(dateClassEnd) + " | " + item.duracao + "'");
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // IMAGE
        String imageURL = "https://cdn.fitness-host.example/images/club/group_classes/mobile/" + item.nome_imagem + ".jpg";
        // Class picture built from nome_imagem; Picasso loads it off the main thread, resizes it
        // to 350×100 pixels, and uses the userhome drawable if loading fails.
        Picasso.get()
                .load(imageURL)
                .error(R.drawable.userhome)
                .resize(350, 100)
                .into(holder.imageViewClass);

        // PROFESSOR IMAGE
        String imageURLProf = "https://cdn.fitness-host.example/images/club/users/employees/" + item.numFuncionario + ".jpg";
        // Instructor photo keyed by numFuncionario, sized by a dimension resource, with the same
        // fallback drawable on error.
        Picasso.get()
                .load(imageURLProf)
                .resizeDimen(R.dimen.group_class_func_image, R.dimen.group_class_func_image)
                .error(R.drawable.userhome)
                .into(holder.imageViewProf);

        // RESPONSAVEL
        holder.textViewProf.setText(item.professorResponsavel);

        // ONLINE
        if (Integer.parseInt(item.lotacaoTotalPreReservas) == 0) {
            holder.linearLayoutOnline.setVisibility(View.VISIBLE);
            holder.textViewOnline1.setVisibility(View.VISIBLE);
            holder.textViewOnline2.setVisibility(View.VISIBLE);
            holder.textViewOnline.setVisibility(View.VISIBLE);
            holder.textViewOnline1.setText(item.totalPreReservas);
            holder.textViewOnline2.setText(item.lotacaoTotalPreReservas);
        } else {
            holder.linearLayoutOnline.setVisibility(View.VISIBLE);
            holder.textViewOnline1.setVisibility(View.VISIBLE);
            holder.textViewOnline2.setVisibility(View.VISIBLE);
            holder.textViewOnline.setVisibility(View.VISIBLE);
            holder.textViewOnline1.setText(item.totalPreReservas);
            holder.textViewOnline2.setText(item.lotacaoTotalPreReservas);
        }
        // With an empty totalPreReservas the count and its separator are hidden, leaving only the
        // capacity part of the counter.
        holder.textViewOnline1.setVisibility(item.totalPreReservas.equals("") ? View.GONE : View.VISIBLE);
        holder.textViewOnline1Sep.setVisibility(item.totalPreReservas.equals("") ? View.GONE : View.VISIBLE);

        // RES
        if (Integer.parseInt(item.lotacaoTotalPreReservas) == 0) {
            holder.textViewTipoPres.setVisibility(View.GONE);
            holder.linearLayoutRes.setVisibility(View.VISIBLE);
            holder.textViewRes1.setVisibility(View.VISIBLE);
            holder.textViewRes2.setVisibility(View.VISIBLE);
            holder.textViewRes.setVisibility(View.VISIBLE);
            holder.textViewRes1.setText(item.totalReservas);
            holder.textViewRes2.setText(item.lotacaoTotal);
        } else {
            if (!virtualGymListClassesActivity.hasLiveClasses) {
                holder.textViewTipoPres.setVisibility(View.GONE);
            } else {
                holder.textViewTipoPres.setVisibility(View.VISIBLE);
            }
            holder.linearLayoutRes.setVisibility(View.VISIBLE);
            holder.textViewRes1.setVisibility(View.VISIBLE);
            holder.textViewRes2.setVisibility(View.VISIBLE);
            holder.textViewRes.setVisibility(View.VISIBLE);
            holder.textViewRes1.setText(item.totalReservas);
            holder.textViewRes2.setText(item.lotacaoTotal);
        }
        // As for the pre-reservation counter, an empty totalReservas hides the count and its
        // separator.
        holder.textViewRes1.setVisibility(item.totalReservas.equals("") ? View.GONE : View.VISIBLE);
        holder.textViewRes1Sep.setVisibility(item.totalReservas.equals("") ? View.GONE : View.VISIBLE);

        // LIVE
        if (Integer.parseInt(item.lotacaoTotalOnline) == 0 || item.liveLinks.size() == 0) {
            holder.textViewTipoOnline.setVisibility(View.GONE);
            holder.linearLayoutLive.setVisibility(View.GONE);
            holder.textViewLive1.setVisibility(View.INVISIBLE);
            holder.textViewLive2.setVisibility(View.INVISIBLE);
            holder.textViewLive.setVisibility(View.INVISIBLE);
        } else {
            holder.textViewTipoOnline.setVisibility(View.VISIBLE);
            holder.linearLayoutLive.setVisibility(View.VISIBLE);
            holder.textViewLive1.setVisibility(View.VISIBLE);
            holder.textViewLive2.setVisibility(View.VISIBLE);
            holder.textViewLive.setVisibility(View.VISIBLE);
            holder.textViewLive1.setText(item.totalReservasOnline);
            holder.textViewLive2.setText(item.lotacaoTotalOnline);
        }

        // When both tags are visible they switch to the compact backgrounds and short texts, the
        // on-site one cut to the first three characters of the presencial string, with a separator
        // between them; otherwise the full texts and backgrounds are restored for recycled views.
        if (holder.textViewTipoPres.getVisibility() == View.VISIBLE && holder.textViewTipoOnline.getVisibility() == View.VISIBLE) {
            holder.textViewTipoOnline.setBackgroundResource(R.drawable.media_image_type_background_red_2);
            holder.textViewTipoPres.setBackgroundResource(R.drawable.media_video_type_background_black_2);
            holder.textViewTipoOnline.setText("Onl");
            holder.textViewTipoPres.setText(context.getString(R.string.presencial).substring(0, 3));
            holder.viewTagSeparator.setVisibility(View.VISIBLE);
        } else {
            holder.textViewTipoOnline.setBackgroundResource(R.drawable.media_image_type_background_red);
            holder.textViewTipoPres.setBackgroundResource(R.drawable.media_video_type_background_black);
            holder.textViewTipoOnline.setText("Online");
            holder.textViewTipoPres.setText(R.string.presencial);
            holder.viewTagSeparator.setVisibility(View.GONE);
        }

        // FAVORITE
        if (item.favoritos.equals("1")) {
            holder.imageViewFavs.setImageResource(R.drawable.favorito_branco);
        } else {
            holder.imageViewFavs.setImageResource(R.drawable.fav_grey);
        }

        // Toggles the flag on the shared item object itself, so a later bind or filter sees the
        // change at once, then asks the activity to add or remove the favourite; the icon changes
        // without waiting for that call.
        holder.imageViewFavs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.favoritos.equals("1")) {
                    holder.imageViewFavs.setImageResource(R.drawable.fav_grey);
                    item.favoritos = "0";
                    virtualGymListClassesActivity.removeFromFav(item);
                } else {
                    holder.imageViewFavs.setImageResource(R.drawable.favorito_branco);
                    item.favoritos = "1";
                    virtualGymListClassesActivity.add2Fav(item);
                }
            }
        });

        // ESTADO E MARCAR RESERVA

        int viewStateColorValue = ContextCompat.getColor(context, R.color.gp_green);
        // Booking controls exist only for classes that take pre-reservations; each of the four
        // controls starts hidden so that only the branch that applies turns its own control back
        // on.
        if (Integer.parseInt(item.lotacaoTotalPreReservas) > 0) {
            holder.linearLayoutPreReserves.setVisibility(View.GONE);
            holder.linearLayoutRemoveReserve.setVisibility(View.GONE);
            holder.linearLayoutWaitingList.setVisibility(View.GONE);
            holder.imageViewSeeMessage.setVisibility(View.GONE);

            // dataRegistoReserva holds the text "null", not a Java null, when the member has no
            // reservation; any other value is a registration timestamp, and the card then shows
            // the blue stripe and the remove button.
            if (!(item.dataRegistoReserva.equals("null"))) {
                // JA ESTA RESERVADO
                holder.linearLayoutRemoveReserve.setVisibility(View.VISIBLE);
                viewStateColorValue = ContextCompat.getColor(context, R.color.gp_blue);
                holder.viewStateColor.setBackgroundColor(viewStateColorValue);
                // modoPreReserva chooses between two wordings (list_pt_reservations_9 when it is
                // 0, list_pt_reservations_10 otherwise); the same choice is repeated for the
                // dialog title and in the remove dialog.
                if (ConstantsNew.modoPreReserva == 0) {
                    holder.textViewRemoveReserve.setText(context.getString(R.string.remove_label) + context.getString(R.string.list_pt_reservations_9));
                } else {
                    holder.textViewRemoveReserve.setText(context.getString(R.string.remove_label) + context.getString(R.string.list_pt_reservations_10));
                }

                try {
                    // If the timestamp does not parse, the info icon keeps whatever listener it
                    // had from an earlier bind.
                    Date dataToShow = DATE_FORMAT_completo.parse(item.dataRegistoReserva);
                    String finalDateFinal = DATE_FORMAT_final_reserva.format(dataToShow);
                    final String finalMensagem;
                    // When fk_idReservasAtividadeGrupo is 0 the message adds the booking window,
                    // starting from the smaller of the two start values and ending at
                    // fimPreReserva. Example: inicioPreReserva "2" and inicioReserva "5" give 2 >=
                    // 5 false, so the window runs from 2; with "6" and "5" it runs from 5.
                    if (item.fk_idReservasAtividadeGrupo == 0) {
                        if (!(Integer.parseInt(item.inicioPreReserva) >= Integer.parseInt(item.inicioReserva))) {
                            finalMensagem = context.getString(R.string.label_registed_at) + finalDateFinal + ".\n" +
                                    context.getString(R.string.label_classes_1) + " " + item.inicioPreReserva + " " + context.getString(R.string.label_a) +
                                    " " + item.fimPreReserva + " " + context.getString(R.string.label_classes_2);
                        } else {
                            finalMensagem = context.getString(R.string.label_registed_at) + " " + finalDateFinal + ".\n" +
                                    context.getString(R.string.label_classes_1) + " " + item.inicioReserva + " " + context.getString(R.string.label_a) +
                                    " " + item.fimPreReserva + " " + context.getString(R.string.label_classes_2);
                        }
                    } else {
                        finalMensagem = context.getString(R.string.label_registed_at) + " " + finalDateFinal;
                    }

                    // The message is built once during the bind, and the click only shows it in a
                    // dialog with a single close button.
                    holder.imageViewReserveMessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String preReserve;
                            if (ConstantsNew.modoPreReserva == 0) {
                                preReserve = context.getString(R.string.list_pt_reservations_9);
                            } else {
                                preReserve = context.getString(R.string.list_pt_reservations_10);
                            }
                            LayoutUtilities.CustomDialog createPreReserveAlert = new LayoutUtilities.CustomDialog(virtualGymListClassesActivity.mainActivity,
                                    String.format(context.getString(R.string.reserv_added_label), preReserve), finalMensagem)
                                    .setNegativeLabel(virtualGymListClassesActivity.mainActivity.getSafeString(R.string.settings_fragment_4), null);
                            createPreReserveAlert.showDialog();
                        }
                    });
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            } else {
                // PODE MARCAR RESERVA
                if (item.canPreReservateGroupClassNow) {
                    holder.linearLayoutPreReserves.setVisibility(View.VISIBLE);
                    viewStateColorValue = ContextCompat.getColor(context, R.color.gp_green);
                    holder.viewStateColor.setBackgroundColor(viewStateColorValue);
                    if (ConstantsNew.modoPreReserva == 0) {
                        holder.textViewButtonReserve.setText(context.getString(R.string.list_pt_reservations_3));
                    } else {
                        holder.textViewButtonReserve.setText(context.getString(R.string.list_pt_reservations_8));
                    }
                } else {
                    // NAO PODE MARCAR RESERVA
                    holder.imageViewSeeMessage.setVisibility(item.canPreReservateGroupClassNowMessage.equals("") ? View.INVISIBLE : View.VISIBLE);
                    viewStateColorValue = Color.parseColor("#d2d2d2");
                    holder.viewStateColor.setBackgroundColor(viewStateColorValue);
                    holder.imageViewSeeMessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LayoutUtilities.CustomDialog reserveNaoPermitir = new LayoutUtilities.CustomDialog(virtualGymListClassesActivity.mainActivity, context.getString(R.string.group_classes_map_label), item.canPreReservateGroupClassNowMessage)
                                    .setNegativeLabel(virtualGymListClassesActivity.mainActivity.getSafeString(R.string.settings_fragment_4), null);
                            reserveNaoPermitir.showDialog();
                        }
                    });
                }
                // Hidden first so a recycled card only shows the waiting-list button when the
                // checks below turn it back on.
                holder.linearLayoutWaitingList.setVisibility(View.GONE);
                if (item.dataRegistoReserva.equals("null")) {
                    // When the item asks for a waiting-list button, the info icon is rebound to an
                    // untitled dialog with the same message, and the stripe turns gp_grey.
                    // idPreReservasListaEspera 0 means the member is not on the list, so the enter
                    // text and icon are shown; any other value shows leave.
                    if (item.showWaitingListButton == true) {
                        holder.imageViewSeeMessage.setVisibility(item.canPreReservateGroupClassNowMessage.equals("") ? View.INVISIBLE : View.VISIBLE);
                        holder.imageViewSeeMessage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                LayoutUtilities.CustomDialog reserveNaoPermitir = new LayoutUtilities.CustomDialog(virtualGymListClassesActivity.mainActivity, "", item.canPreReservateGroupClassNowMessage)
                                        .setNegativeLabel(virtualGymListClassesActivity.mainActivity.getSafeString(R.string.settings_fragment_4), null);
                                reserveNaoPermitir.showDialog();
                            }
                        });
                        holder.linearLayoutWaitingList.setVisibility(View.VISIBLE);
                        holder.viewStateColor.setBackgroundColor(ContextCompat.getColor(context, R.color.gp_grey));
                        // TEXT
                        if (item.idPreReservasListaEspera == 0) {
                            holder.textViewWaitingList.setText(enterWaitingList);
                            LayoutUtilities.setLeftDrawable(context, holder.textViewWaitingList, R.drawable.icon_in_wait_list, LayoutUtilities.dp2px(context, 15));
                        } else {
                            holder.textViewWaitingList.setText(leaveWaitingList);
                            LayoutUtilities.setLeftDrawable(context, holder.textViewWaitingList, R.drawable.icon_out_wait_list, LayoutUtilities.dp2px(context, 15));
                        }
                    }
                    // Applied whether or not the waiting-list button is shown, so its width stays
                    // fixed on every bind.
                    LayoutUtilities.setDynamicPaddingWidthFixedWidth(context, holder.textViewWaitingList, buttonDp);

                }

                // bloqueio de pre-reservas mobile
                Date currentTime;
                SimpleDateFormat format, format2;
                format = new SimpleDateFormat("yyyy-MM-dd");
                format2 = new SimpleDateFormat(
                        "dd-MM-yyyy");
                currentTime = new Date();
                String formattedDate = format.format(currentTime);
                Date dateInicio;

                if (!(item.dataBloqueioPreReservasMobile.equals("null")) && !(item.dataBloqueioPreReservasMobile.equals("")) && item.dataRegistoReserva.equals("null")) {
                    try {
                        dateInicio = format.parse(item.dataBloqueioPreReservasMobile);
                        // The lock date is shown in the dialog as day-month-year, using
                        // custom_list_view_classes_adapter_8 as the format string.
                        final String finalDateFinal = format2.format(dateInicio);
                        if (currentTime.before(dateInicio) && holder.linearLayoutPreReserves.getVisibility() == View.VISIBLE) {
                            holder.linearLayoutPreReserves.setVisibility(View.GONE);
                            holder.imageViewSeeMessage.setVisibility(View.VISIBLE);
                            holder.imageViewSeeMessage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    LayoutUtilities.CustomDialog createPreReserveAlert = new LayoutUtilities.CustomDialog(virtualGymListClassesActivity.mainActivity, "", String.format(context.getString(R.string.custom_list_view_classes_adapter_8), finalDateFinal))
                                            .setNegativeLabel(virtualGymListClassesActivity.mainActivity.getSafeString(R.string.settings_fragment_4), null);
                                    createPreReserveAlert.showDialog();
                                }
                            });
                        }

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // No pre-reservation capacity: every booking control is hidden and the stripe stays at
            // its default green.
            holder.linearLayoutPreReserves.setVisibility(View.GONE);
            holder.linearLayoutRemoveReserve.setVisibility(View.GONE);
            holder.linearLayoutWaitingList.setVisibility(View.GONE);
            holder.imageViewSeeMessage.setVisibility(View.GONE);
        }

        // Runs after all state has been set, so listeners are replaced on every bind and never act
        // on the item a recycled holder showed before.
        setListeners(holder, item, viewStateColorValue);

        // Only the last card gets 30 pixels of bottom padding; every other card sets it back to
        // zero, since recycled holders move between positions.
        if (positionHolder == items.size() - 1) {
            // last child
            holder.vi.setPadding(0, 0, 0, 30);
        } else {
            holder.vi.setPadding(0, 0, 0, 0);
        }

        // The top padding of the button row is 15dp when all three counters are shown and 22dp
        // otherwise. In the shown code the pre-reservation and reservation rows are always
        // VISIBLE, so in practice this depends on the live row.
        if (holder.linearLayoutOnline.getVisibility() == View.VISIBLE && holder.linearLayoutRes.getVisibility() == View.VISIBLE && holder.linearLayoutLive.getVisibility() == View.VISIBLE) {
            holder.linearLayoutReserveButtons.setPadding(LayoutUtilities.dp2px(context, 8), LayoutUtilities.dp2px(context, 15), LayoutUtilities.dp2px(context, 8), LayoutUtilities.dp2px(context, 10));
        } else {
            holder.linearLayoutReserveButtons.setPadding(LayoutUtilities.dp2px(context, 8), LayoutUtilities.dp2px(context, 22), LayoutUtilities.dp2px(context, 8), LayoutUtilities.dp2px(context, 10));
        }
    }

    /**
     * Builds the click handlers for one card; each bind replaces them, because the captured item
     * and holder must match what the card now shows.
     */
    private void setListeners(final ViewHolder holder, final VirtualGymListClassesActivity.ClassesItem item, int viewStateColor) {
        View.OnClickListener buttonReserveClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Live entry: reserv books the live seat first, and only a success flag of 1 opens
                // the links.
                reserv(item);
            }
        };
        View.OnClickListener buttonPreReserveClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled before the call so repeated taps do not send repeated requests; the
                // button itself is passed to makePreReserve.
                holder.relativeLayoutButtonReserve.setEnabled(false);
                virtualGymListClassesActivity.makePreReserve(item, holder.relativeLayoutButtonReserve);
            }
        };

        View.OnClickListener buttonWaitingListClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same test as the button text in onBindViewHolder: 0 joins the waiting list, any
                // other id leaves it.
                if (item.idPreReservasListaEspera == 0) {
                    virtualGymListClassesActivity.addToWaitingList(item);
                } else {
                    virtualGymListClassesActivity.removeFromWaitingList(item);
                }
            }
        };

        // Asks for confirmation before removing a reservation. The title and the lowercased noun
        // follow modoPreReserva, and the class time is cut to hour:minute. Example: "09:00:00"
        // becomes "09:00"; if parsing fails, the raw hora is used as is.
        View.OnClickListener buttonRemoveReserve = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final LayoutUtilities.CustomDialog dialog;
                final String cancel = virtualGymListClassesActivity.getString(R.string.remove_label);
                String remove;
                String reservaPreReserva;
                String hora = item.hora;
                if (ConstantsNew.modoPreReserva == 0) {
                    remove = context.getString(R.string.remove_label) + context.getString(R.string.list_pt_reservations_9);
                    reservaPreReserva = context.getString(R.string.list_pt_reservations_9);
                } else {
                    remove = context.getString(R.string.remove_label) + context.getString(R.string.list_pt_reservations_10);
                    reservaPreReserva = context.getString(R.string.list_pt_reservations_10);
                }
                try {
                    Date dateClassStart = DATE_FORMAT_HOUR_MINUTS_completo.parse(item.hora);
                    hora = DATE_FORMAT_HOUR_MINUTS.format(dateClassStart);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                String message = String.format(context.getString(R.string.remove_reserve_label), reservaPreReserva.toLowerCase(), item.nomeAtividade, hora);
                dialog = new LayoutUtilities.CustomDialog(virtualGymListClassesActivity.mainActivity, remove, message);
                ArrayList<String> labels = new ArrayList<>();
                ArrayList<Integer> backgrounds = new ArrayList<>();
                ArrayList<View.OnClickListener> listeners = new ArrayList<>();
                // The three lists are read side by side by index: entry 0 is the confirm button,
                // labelled remove_label, with a black background; entry 1 is the cancel button
                // with a red background.
                labels.add(cancel);
                backgrounds.add(R.drawable.solid_button_background_black);
                listeners.add(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // numSocio comes from the "com.virtualgym" preferences and is "" when
                        // missing; the dialog closes right after the request starts, while the
                        // progress dialog stays up until the response.
                        SharedPreferences sharedPreferences = context.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
                        desmarcarPreReserva(item.data_atividade, sharedPreferences.getString("numSocio", ""), item.id_funcionariosAtividadesGrupo, item);
                        dialog.hideDialog();
                    }
                });

                labels.add(virtualGymListClassesActivity.getString(R.string.cancel));
                backgrounds.add(R.drawable.solid_button_background_red);
                listeners.add(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.hideDialog();
                    }
                });
                // _construct receives the labels, backgrounds and listeners after the earlier
                // constructor call, so the dialog shows these two buttons.
                dialog._construct(virtualGymListClassesActivity.mainActivity, remove, message, null, null, null, null, 0,
                        labels, backgrounds, listeners);
                dialog.showDialog();
            }
        };
        try {
            // Any exception, such as NumberFormatException when lotacaoTotalOnline is not an
            // integer, hides the live button and clears its listener, just as when no capacity or
            // links exist.
            if(Integer.parseInt(item.lotacaoTotalOnline) == 0 || item.liveLinks.size() == 0){
                holder.linearLayoutLiveReserves.setVisibility(View.GONE);
                holder.relativeLayoutLiveReserves.setOnClickListener(null);
            }else{
                holder.linearLayoutLiveReserves.setVisibility(View.VISIBLE);
                holder.relativeLayoutLiveReserves.setOnClickListener(buttonReserveClick);
            }
        }catch (Exception e){
            holder.linearLayoutLiveReserves.setVisibility(View.GONE);
            holder.relativeLayoutLiveReserves.setOnClickListener(null);
        }
        holder.relativeLayoutWaitingList.setOnClickListener(buttonWaitingListClick);
        holder.relativeLayoutButtonReserve.setOnClickListener(buttonPreReserveClick);
        holder.relativeLayoutRemoveReserve.setOnClickListener(buttonRemoveReserve);
        // Tapping anywhere else on the card opens the details fragment with the item as the
        // "item2" parcelable plus the two waiting-list texts; context must be a MainActivity for
        // the cast to succeed.
        holder.vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = new VirtualGroupClassesDetailsFragment();
                Bundle args = new Bundle();
                args.putParcelable("item2", item);
                args.putString("enterWaitingList", enterWaitingList);
                args.putString("leaveWaitingList", leaveWaitingList);
                fragment.setArguments(args);
                ((MainActivity) context).changeFragment(context.getString(R.string.group_classes_details_label), false, fragment);
            }
        });
        // showAutoReserveButton 1 shows the underlined "in" label and entry icon, 2 shows the
        // "out" label and exit icon; any other value hides the row and clears its listener.
        // subrescribeClasse reads the same value to choose subscribe or unsubscribe.
        if(item.showAutoReserveButton == 1 || item.showAutoReserveButton == 2){
            holder.linearLayoutAutoReserve.setVisibility(View.VISIBLE);
            if(item.showAutoReserveButton == 1){
                holder.textViewAutoReserve.setText(Html.fromHtml("<u>"+item.autoReserveButtonInLabel+"</u>"));
                LayoutUtilities.setLeftDrawable(context, holder.textViewAutoReserve, R.drawable.turma_entrar, LayoutUtilities.dp2px(context, 15));
            }else
             if(item.showAutoReserveButton == 2) {
                holder.textViewAutoReserve.setText(Html.fromHtml("<u>"+item.autoReserveButtonOutLabel+"</u>"));
                LayoutUtilities.setLeftDrawable(context, holder.textViewAutoReserve, R.drawable.turma_sair, LayoutUtilities.dp2px(context, 15));
            }

            holder.relativeLayoutAutoReserve.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    subrescribeClasse(item);
                }
            });
        }else{
            holder.relativeLayoutAutoReserve.setOnClickListener(null);
            holder.linearLayoutAutoReserve.setVisibility(View.GONE);
        }

    }

    /**
     * Caches every subview of one inflated card so that binding does not look them up again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * vi is the card's root view, used for padding and the tap that opens details. The two
         * separators and the stripe are plain Views because only their visibility and background
         * are set.
         */
        View vi, viewStateColor, viewTagSeparator, textViewRes1Sep, textViewOnline1Sep;
        TextView textViewMainLabel, textViewName, textViewLocal, textViewDuration, textViewHour, textViewProf, textViewOnline1, textViewOnline2, textViewOnline,
                textViewRes1, textViewRes2, textViewRes, textViewTipoPres, textViewTipoOnline, textViewLive1, textViewLive2, textViewLive, textViewButtonReserve,
                textViewRemoveReserve, textViewWaitingList, textViewWaitingLiveReserves, textViewAutoReserve;
        ImageView imageViewClass, imageViewProf, imageViewFavs, imageViewReserveMessage, imageViewSeeMessage;
        LinearLayout linearLayoutOnline, linearLayoutRes, linearLayoutLive, linearLayoutPreReserves,
                linearLayoutRemoveReserve, linearLayoutWaitingList, linearLayoutLiveReserves, linearLayoutAutoReserve,
                linearLayoutReserveButtons;
        RelativeLayout relativeLayoutButtonReserve, relativeLayoutRemoveReserve, relativeLayoutWaitingList, relativeLayoutLiveReserves,relativeLayoutAutoReserve;

        public ViewHolder(View v) {
            super(v);
            this.vi = v;
            textViewMainLabel = (TextView) vi.findViewById(R.id.textViewMainLabel);
            viewStateColor = (View) this.vi.findViewById(R.id.viewStateColor);
            viewTagSeparator = (View) this.vi.findViewById(R.id.viewTagSeparator);
            textViewRes1Sep = (View) this.vi.findViewById(R.id.textViewRes1Sep);
            textViewOnline1Sep = (View) this.vi.findViewById(R.id.textViewOnline1Sep);
            textViewName = (TextView) this.vi.findViewById(R.id.textViewName);
            textViewLocal = (TextView) this.vi.findViewById(R.id.textViewLocal);
            textViewDuration = (TextView) this.vi.findViewById(R.id.textViewDuration);
            textViewHour = (TextView) this.vi.findViewById(R.id.textViewHour);
            textViewProf = (TextView) this.vi.findViewById(R.id.textViewProf);
            textViewOnline1 = (TextView) this.vi.findViewById(R.id.textViewOnline1);
            textViewOnline2 = (TextView) this.vi.findViewById(R.id.textViewOnline2);
            textViewOnline = (TextView) this.vi.findViewById(R.id.textViewOnline);
            textViewRes1 = (TextView) this.vi.findViewById(R.id.textViewRes1);
            textViewRes2 = (TextView) this.vi.findViewById(R.id.textViewRes2);
            textViewRes = (TextView) this.vi.findViewById(R.id.textViewRes);
            textViewTipoPres = (TextView) this.vi.findViewById(R.id.textViewTipoPres);
            textViewTipoOnline = (TextView) this.vi.findViewById(R.id.textViewTipoOnline);
            textViewLive1 = (TextView) this.vi.findViewById(R.id.textViewLive1);
            textViewLive2 = (TextView) this.vi.findViewById(R.id.textViewLive2);
            textViewLive = (TextView) this.vi.findViewById(R.id.textViewLive);
            textViewButtonReserve = (TextView) this.vi.findViewById(R.id.textViewButtonReserve);
            textViewRemoveReserve = (TextView) this.vi.findViewById(R.id.textViewRemoveReserve);
            textViewWaitingList = (TextView) this.vi.findViewById(R.id.textViewWaitingList);
            textViewWaitingLiveReserves = (TextView) this.vi.findViewById(R.id.textViewWaitingLiveReserves);
            textViewAutoReserve = (TextView) this.vi.findViewById(R.id.textViewAutoReserve);
            imageViewClass = (ImageView) this.vi.findViewById(R.id.imageViewClass);
            imageViewProf = (ImageView) this.vi.findViewById(R.id.imageViewProf);
            imageViewFavs = (ImageView) this.vi.findViewById(R.id.imageViewFavs);
            imageViewReserveMessage = (ImageView) this.vi.findViewById(R.id.imageViewReserveMessage);
            imageViewSeeMessage = (ImageView) this.vi.findViewById(R.id.imageViewSeeMessage);

            linearLayoutOnline = (LinearLayout) this.vi.findViewById(R.id.linearLayoutOnline);
            linearLayoutRes = (LinearLayout) this.vi.findViewById(R.id.linearLayoutRes);
            linearLayoutLive = (LinearLayout) this.vi.findViewById(R.id.linearLayoutLive);
            linearLayoutPreReserves = (LinearLayout) this.vi.findViewById(R.id.linearLayoutPreReserves);
            linearLayoutRemoveReserve = (LinearLayout) this.vi.findViewById(R.id.linearLayoutRemoveReserve);
            linearLayoutWaitingList = (LinearLayout) this.vi.findViewById(R.id.linearLayoutWaitingList);
            linearLayoutLiveReserves = (LinearLayout) this.vi.findViewById(R.id.linearLayoutLiveReserves);
            linearLayoutAutoReserve = (LinearLayout) this.vi.findViewById(R.id.linearLayoutAutoReserve);
            linearLayoutReserveButtons = (LinearLayout) this.vi.findViewById(R.id.linearLayoutReserveButtons);

            relativeLayoutButtonReserve = (RelativeLayout) this.vi.findViewById(R.id.relativeLayoutButtonReserve);
            relativeLayoutRemoveReserve = (RelativeLayout) this.vi.findViewById(R.id.relativeLayoutRemoveReserve);
            relativeLayoutWaitingList = (RelativeLayout) this.vi.findViewById(R.id.relativeLayoutWaitingList);
            relativeLayoutLiveReserves = (RelativeLayout) this.vi.findViewById(R.id.relativeLayoutLiveReserves);
            relativeLayoutAutoReserve = (RelativeLayout) this.vi.findViewById(R.id.relativeLayoutAutoReserve);

        }
    }

    // Filter Class
    public void filter(int positionTypeIndex, ArrayList<Filter> filters) {

        // Filter id 1 holds favourite (item 1) and regular (item 2), id 3 holds the sections,
        // where each item id is compared with id_AtividadesGrupo, and id 4 holds in progress (1),
        // to happen (2) and ended (3). The first pass counts the selected sections, because with
        // none selected every section is allowed.
        ArrayList<Integer> secoesFiltradas = new ArrayList<Integer>();
        int mustFilterBySecoes = 0;
        for(Filter filter : filters){
            if(filter.id==3){
                for(FilterItem filterItem : filter.filterItems){
                    if(filterItem.selected){
                        mustFilterBySecoes ++;
                    }
                }
            }
        }

        // Defaults used when a filter or item is missing: everything shown except ended classes.
        boolean showOnlyFavorites = true;
        boolean showOnlyRegular = true;
        boolean showInProgress = true;
        boolean showToHappen = true;
        boolean showEnded = false;
        for(Filter filter : filters){
            if(filter.id==1){
                for(FilterItem filterItem : filter.filterItems){
                    if(filterItem.id==1){
                        showOnlyFavorites = filterItem.selected;
                    }
                    if(filterItem.id==2){
                        showOnlyRegular = filterItem.selected;
                    }
                }
            }

            if(filter.id==3){
                for(FilterItem filterItem : filter.filterItems){
                    // Example: sections 4, 5 and 6 with only 5 selected give [5]; with none
                    // selected, mustFilterBySecoes is 0 and all three are added.
                    if(filterItem.selected || mustFilterBySecoes == 0){
                        secoesFiltradas.add(filterItem.id);
                    }
                }
            }

            if(filter.id==4){
                for(FilterItem filterItem : filter.filterItems){
                    if(filterItem.id==1){
                        showInProgress = filterItem.selected;
                    }
                    if(filterItem.id==2){
                        showToHappen = filterItem.selected;
                    }
                    if(filterItem.id==3){
                        showEnded = filterItem.selected;
                    }
                }
            }
        }

        // Turning off both favourite and regular would hide every item, so that pair is read as
        // both on.
        if(!showOnlyFavorites && !showOnlyRegular){
            showOnlyFavorites = true;
            showOnlyRegular = true;
        }



        // Current time is parsed the same way as in onBindViewHolder; null means time state cannot
        // be judged for any item.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        Date dateFrom, dateLocalTime;
        dateLocalTime = null;
        try {
            dateLocalTime = dateFormat
                    .parse(VirtualGymListClassesActivity.currDateTime + ":00");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Builds a fresh list instead of clearing the old one, so the source lists in arraylist
        // are never changed.
        items = new ArrayList<VirtualGymListClassesActivity.ClassesItem>();
        position = positionTypeIndex;
        ArrayList<VirtualGymListClassesActivity.ClassesItem> filteredModelList = arraylist.get("" + position);
        int size = filteredModelList.size();
        for (int i = 0; i < size; i++) {
            VirtualGymListClassesActivity.ClassesItem item = filteredModelList.get(i);
            boolean inProgress = false, toHappen = false, ended = false;
            // State from start and end time. Example: now 10:00, class at 09:30 lasting 45 minutes
            // ends at 10:15, which is not before now, and its start is not after now, so it is in
            // progress. A class ending 09:59 would count as ended.
            if (dateLocalTime != null) {
                try {
                    dateFrom = dateFormat.parse(item.data_atividade + " "
                            + item.hora);
                    Calendar startTime = Calendar.getInstance();
                    startTime.setTime(dateFrom);
                    Calendar endTime = Calendar.getInstance();
                    endTime.setTime(dateFrom);
                    endTime.add(Calendar.MINUTE, Integer.parseInt(item.duracao));

                    if (endTime.getTime().before(dateLocalTime)) {
                        ended = true;
                        toHappen = false;
                    } else {
                        if (startTime.getTime().after(dateLocalTime)) {
                            inProgress = false;
                            toHappen = true;
                        } else {
                            inProgress = true;
                            toHappen = false;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    toHappen = true;
                    ended = true;
                }
            } else {
                toHappen = true;
                ended = true;
            }

            // favoritos must be "1" or "0" to pass; any other value drops the item. The section
            // test and the time test must both pass as well.
            if(((item.favoritos.equals("1") && showOnlyFavorites) || (item.favoritos.equals("0") && showOnlyRegular)) && secoesFiltradas.contains(item.id_AtividadesGrupo)){

                if( (inProgress && showInProgress)
                        || (toHappen && showToHappen)
                        || (ended && showEnded) ){
                    items.add(item);
                }

            }
        }
        // Header markers are cleared before the refresh so that headers are handed out again from
        // the new list.
        position = positionTypeIndex;
        reservedLabelAdded = "";
        moreReservedLabelAdded = "";
        recomendedLabelAdded = "";
        otherClassesLabelAdded = "";
        notifyDataSetChanged();
    }

    /**
     * One link opens straight away through an ACTION_VIEW intent; with several, a dialog lists
     * liveDescs, and the chosen index is read from liveLinks, so the two lists must match in order
     * and length. No links does nothing. If no app can open a link, a toast is shown instead of
     * crashing.
     */
    public void openLive(final VirtualGymListClassesActivity.ClassesItem item) {

        if (item.liveLinks.size() == 1) {
            Uri uri = Uri.parse(item.liveLinks.get(0));
            try {
                Intent rateIntent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(rateIntent);
            } catch (Exception e) {
                Toast.makeText(context,
                        context.getString(R.string.list_pt_reservations_5), Toast.LENGTH_LONG).show();
            }
        } else if (item.liveLinks.size() != 0) {
            CharSequence items[] = new CharSequence[item.liveDescs.size()];
            for (int i = 0; i < item.liveDescs.size(); i++) {
                items[i] = item.liveDescs.get(i);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Plataformas Disponíveis");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int selected) {
                    Uri uri = Uri.parse(item.liveLinks.get(selected));
                    try {
                        Intent rateIntent = new Intent(Intent.ACTION_VIEW, uri);
                        context.startActivity(rateIntent);
                    } catch (Exception e) {
                        Toast.makeText(context,
                                context.getString(R.string.list_pt_reservations_5), Toast.LENGTH_LONG).show();
                    }
                }
            });
            builder.show();
        }

    }

    /**
     * Swaps in a new map, shows list "0" and clears the header markers. It does not call
     * notifyDataSetChanged itself, so the caller has to refresh the list.
     */
    public void updateAdapter(Activity activity,
                              LinkedHashMap<String, ArrayList<VirtualGymListClassesActivity.ClassesItem>> arraylist,
                              String idGinasio) {
        reservedLabelAdded = "";
        moreReservedLabelAdded = "";
        recomendedLabelAdded = "";
        otherClassesLabelAdded = "";
        items = new ArrayList<VirtualGymListClassesActivity.ClassesItem>();
        position = 0;
        items = arraylist.get("" + position);
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        context = activity;
        this.idGinasio = idGinasio;
        this.arraylist = arraylist;
    }


    // Subscreve classe automaticamente
    private void subrescribeClasse(final VirtualGymListClassesActivity.ClassesItem item) {
        // mode comes from showAutoReserveButton, and any value other than 1 or 2 returns before
        // the progress dialog or any request. The body carries fk_numSocio from preferences and
        // the item's fk_idPerfil.
        final JSONObject params = new JSONObject();
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        try {
            if (item.showAutoReserveButton == 1) {
                params.put("mode", "subscribe");
            } else if (item.showAutoReserveButton == 2) {
                params.put("mode", "unsubscribe");
            } else {
                return;
            }
            params.put("fk_numSocio", sharedPreferences.getString("numSocio", ""));
            params.put("fk_idPerfil", item.fk_idPerfil);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        customProgres.showProgress((Context) context, context.getString(R.string.wait_progress_dialog_message), true);
        StringEntity entity = new StringEntity(params.toString(), "UTF-8");
        // The token is read from preferences into RestClient's static field before every post;
        // when it is missing, the literal default "accessToken" is sent.
        RestClient.currentToken = context.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson((Context)context, Constants.BASE_URL, "apiGroupClasses.php?method=subscribeOrUnsubscribeGroupClass",
                entity, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] responseBody) {
                        customProgres.hideProgress();
                        String json = "";
                        try {
                            json = new String(responseBody, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        try {
                            JSONObject jsonObj = new JSONObject(json);
                            // The status checked is a field in the JSON body, not the HTTP code. A
                            // value outside 200–299 saves the item, registers this adapter with
                            // the token utility and requests a new token; return skips the success
                            // handling, so nothing more happens until onTokenChange.
                            if (jsonObj.has("status")) {
                                if (jsonObj.getInt("status") < 200 || jsonObj.getInt("status") > 299) {
                                    mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                    mAccessTokenUtilities.registerObserver(CustomRecyclerViewAdapter.this);
                                    subscribeItemToReload = item;
                                    ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(((MainActivity)context), context, customProgres);
                                    return;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            JSONObject jsonObj = new JSONObject(json);
                            // A success flag of 1 reloads all classes for idGinasio. A title and
                            // message from the server are shown whatever the flag is; a missing
                            // flag or bad JSON ends in the no-communication dialog.
                            if (Integer.parseInt(jsonObj.getString("successSubscribeOrUnsubscribeGroupClass")) == 1) {
                                virtualGymListClassesActivity.getAllClasses(idGinasio);
                            }
                            if(jsonObj.has("message") && jsonObj.has("title")){
                                showAlertDialogMessage(jsonObj.getString("title"), jsonObj.getString("message"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {
                        // Network or HTTP failure: the progress dialog is hidden and the generic
                        // no-communication dialog is shown.
                        customProgres.hideProgress();
                        showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
                    }
                });
    }

    /**
     * Books the live seat: modoReserva 2 and desktop 0 are sent as fixed numbers with the class
     * date, the id_funcionariosAtividadesGrupo and numSocio from preferences.
     */
    private void reserv(final VirtualGymListClassesActivity.ClassesItem item) {
        customProgres.showProgress((Context) context,
                context.getString(R.string.wait_progress_dialog_message), true);

        JSONObject params = new JSONObject();
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "com.virtualgym", Context.MODE_PRIVATE);
        try {
            params.put("data_atividade", item.data_atividade);
            params.put("idFuncionariosAtividadesGrupo",
                    item.id_funcionariosAtividadesGrupo);
            params.put("numSocio",
                    sharedPreferences.getString("numSocio", ""));
            params.put("desktop",0);
            params.put("modoReserva",2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = new StringEntity(params.toString(), "UTF-8");
        RestClient.currentToken = context.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson((Context) context, Constants.BASE_URL,
                "apiGroupClasses.php?method=addReservationOfClientToActivityGroupClassesOnLive",
                entity, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] responseBody) {
                        customProgres.hideProgress();
                        String json = "";
                        try {
                            json = new String(responseBody, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        try {
                            JSONObject jsonObj = new JSONObject(json);
                            if (jsonObj.has("status")) {
                                // Only itemToReload is set here, leaving the three string fields
                                // null, which is how onTokenChange knows to repeat reserv rather
                                // than desmarcarPreReserva.
                                if (jsonObj.getInt("status") < 200 || jsonObj.getInt("status") > 299) {
                                    mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                    mAccessTokenUtilities.registerObserver(CustomRecyclerViewAdapter.this);
                                    itemToReload = item;
                                    ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(((MainActivity)context), context, customProgres);
                                    return;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        JSONObject jsonObj;
                        try {
                            jsonObj = new JSONObject(json);
                            // On a flag of 1 the links open through openLive; otherwise the
                            // server's own message is shown in an untitled dialog.
                            if (Integer.parseInt(jsonObj
                                    .getString("successAddReservationOfClientToActivityGroupClassesOnLive")) == 1) {
                                openLive(item);
                            } else {
                                showAlertDialogMessage("", jsonObj.getString("messageAddReservationOfClientToActivityGroupClassesOnLive"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {
                        customProgres.hideProgress();
                        showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
                    }
                });

    }

    /**
     * Removes the member's reservation for one class. The body carries data_atividade, fk_numSocio
     * and idFuncionariosAtividadesGrupo; if building it fails, entity stays null and the post goes
     * ahead with it.
     */
    private void desmarcarPreReserva(final String data_atividade,
                                     final String numSocio, final String idfuncionariosAtividadesGrupo,
                                     final VirtualGymListClassesActivity.ClassesItem item) {
        customProgres.showProgress((Context) context,
                context.getString(R.string.wait_progress_dialog_message), true);
        JSONObject params = new JSONObject();
        StringEntity entity = null;
        try {
            params.put("data_atividade", data_atividade);
            params.put("fk_numSocio", numSocio);
            params.put("idFuncionariosAtividadesGrupo",
                    idfuncionariosAtividadesGrupo);
            entity = new StringEntity(params.toString(), Consts.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            entity = null;
        }
        RestClient.currentToken = context.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson((Context) context, Constants.BASE_URL, "apiGroupClasses.php?method=uncheckPreReservationOfClientToActivityGroupClasses",
                entity, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] responseBody) {
                        String json = "";
                        try {
                            json = new String(responseBody, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        try {
                            JSONObject jsonObj = new JSONObject(json);
                            if (jsonObj.has("status")) {
                                if (jsonObj.getInt("status") < 200 || jsonObj.getInt("status") > 299) {
                                    mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                    mAccessTokenUtilities.registerObserver(CustomRecyclerViewAdapter.this);
                                    // All four replay fields are filled, which makes onTokenChange
                                    // choose this method over reserv.
                                    data_atividadeToReload = data_atividade;
                                    numSocioToReload = numSocio;
                                    idfuncionariosAtividadesGrupoToReload = idfuncionariosAtividadesGrupo;
                                    itemToReload = item;
                                    ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(((MainActivity)context), context, customProgres);
                                    return;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        JSONObject jsonObj;
                        try {
                            jsonObj = new JSONObject(json);
                            if (Integer.parseInt(jsonObj
                                    .getString("successUncheckPreReservationOfClientToActivityGroupClasses")) == 1) {
                                // On success the item is marked unreserved with the same "null"
                                // text that onBindViewHolder checks, and then the activity reloads
                                // every class.
                                customProgres.hideProgress();
                                item.setDataRegistoReserva("null");
                                virtualGymListClassesActivity.getAllClasses(idGinasio);
                            } else {
                                customProgres.hideProgress();
                                // A failed removal shows the server's title and message when a
                                // message is present, or the generic no-communication dialog
                                // otherwise.
                                if (jsonObj.has("message"))
                                    showAlertDialogMessage(jsonObj.getString("title"),jsonObj.getString("message"));
                                else
                                        showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            customProgres.hideProgress();
                            showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {
                        customProgres.hideProgress();
                        showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
                    }
                });

    }

    // --------------------------------------------------
    // ALERTA PERSONALIZADO
    // --------------------------------------------------

    private void showAlertDialogMessage(String title, final String message) {
        // Exceptions while building or showing the dialog are ignored, so a network callback never
        // crashes on them.
        try {
            LayoutUtilities.CustomDialog dialogAlert = new LayoutUtilities.CustomDialog(virtualGymListClassesActivity.mainActivity, title, message)
                    .setNegativeLabel(virtualGymListClassesActivity.mainActivity.getSafeString(R.string.settings_fragment_4), null);
            dialogAlert.showDialog();
        } catch (Exception e) {
        }
    }

    /**
     * A state of 1 means a new token is ready and the saved request is repeated; any other state
     * logs the member out through MainActivity. The desmarcarPreReserva test must come first,
     * because itemToReload is set by that path as well as by reserv.
     */
    @Override
    public void onTokenChange(Integer newState) {
        if (newState == 1) {
            if (data_atividadeToReload != null && numSocioToReload != null && idfuncionariosAtividadesGrupoToReload != null && itemToReload != null) {
                desmarcarPreReserva(data_atividadeToReload, numSocioToReload, idfuncionariosAtividadesGrupoToReload, itemToReload);
                data_atividadeToReload = null;
                numSocioToReload = null;
                idfuncionariosAtividadesGrupoToReload = null;
                itemToReload = null;
            } else if (itemToReload != null) {
                reserv(itemToReload);
            } else if (subscribeItemToReload != null) {
                subrescribeClasse(subscribeItemToReload);
            }
        } else {
            ((MainActivity) context).logout();
        }
        // Every pending field is cleared whatever the outcome, so an old request is never repeated
        // on a later token change. The repeated request answers asynchronously after this runs, so
        // if it fails again it can still store fresh values.
        subscribeItemToReload = null;
        data_atividadeToReload = null;
        numSocioToReload = null;
        idfuncionariosAtividadesGrupoToReload = null;
        itemToReload = null;
    }
}
