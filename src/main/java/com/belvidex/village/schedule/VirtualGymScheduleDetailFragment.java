/*
 * Shows one scheduled task with its answer header and its message thread, and lets the user
 * confirm or reject attendance and send messages about it. onCreateView binds the views through
 * importarAssets and reads the fragment arguments. It then calls
 * getAllDetailsOfNotificationBySubject, which fetches the task data and messages and passes them
 * to setLayout for drawing. The confirm and reject dialogs call updateStatus, and sendNotification
 * posts a message; both reload the thread through the same fetch when they succeed. The fetch
 * fills fields such as fk_idStatusTarefa, data_conclusao, numFuncionario and
 * fk_idFuncionarioMensagensAssunto, and later calls read them, so importarAssets must run before
 * any request because it creates the progress dialog, preferences and date formats they use.
 */
package com.belvidex.village.schedule;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.village.R;
import com.belvidex.village.library.Constants;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.library.tokenObserver.Subject;
import com.belvidex.village.library.tokenObserver.TokenObserver;
import com.belvidex.village.navigationdrawer.MainActivity;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as a TokenObserver, so onTokenChange is called with the result of each access-token
 * refresh.
 */
public class VirtualGymScheduleDetailFragment extends Fragment implements TokenObserver {

    private Subject mAccessTokenUtilities;
    /**
     * Id of a request to repeat after a token refresh; onTokenChange reads it and resets it to
     * null.
     */
    private Integer requestToReload = null;

    MainActivity mainActivity;

    RecyclerView recyclerView;
    EditText editTextMensagem;
    ImageView imageViewSend;
    ImageView imageViewChange;
    TextView textViewScheme;
    TextView textViewPlan;
    TextView textViewDate;
    TextView textViewTime;
    TextView textViewLabel;
    TextView textViewLabel2;
    Button buttonYes;
    Button buttonNo;
    TextView textViewNotificationLabel;
    RelativeLayout relativeLayoutHeader;

    private LayoutUtilities.CustomProgressDialog customProgres;

    SharedPreferences prefs;

    /**
     * Employee number from the fk_idFuncionarioResponsavel field of taskData; sendNotification
     * sends it as the recipient, and it stays 0 until a fetch supplies it.
     */
    int numFuncionario = 0;
    /**
     * Message-subject id from the fetch response, sent with every new message so the message joins
     * this thread.
     */
    int fk_idFuncionarioMensagensAssunto = 0;

    /**
     * Task status from taskData; the values 6 and 7 select the branch in setLayout that reads
     * data_conclusao instead of comparing the start time with now.
     */
    int fk_idStatusTarefa;

    /**
     * Replaced by a new list at the start of every fetch; each setLayout call hands the current
     * list to a new adapter.
     */
    private ArrayList<NotificationDetails> notificacoes;

    /**
     * label1 to duration come from the fragment arguments and default to an empty string when a
     * key is missing; data and hour are later joined and parsed as one date-time.
     */
    String label1;
    String label2;
    String data;
    String hour;
    String duration;

    /**
     * Read with JSONObject.getString, so a JSON null arrives as the text "null", which setLayout
     * tests to choose the cancelled-by-employee message.
     */
    String data_conclusao;
    /**
     * Attendance answer: 1 and 2 are the two states that checkConfirmationStatus draws (confirmed
     * and rejected); any other value is treated as not answered yet.
     */
    int idStatus;
    /**
     * Task id, sent as fk_idTarefa when fetching and as idTarefas when changing the status.
     */
    int id;

    /**
     * Parses the joined "data hour" text; the pattern needs seconds, so an hour without seconds
     * fails to parse.
     */
    private SimpleDateFormat simpleDateFormatDateTimeDataBase;
    private SimpleDateFormat simpleDateFormatDateDataBase;

    /**
     * Set to true once a status change is accepted by the server.
     */
    private Boolean update = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.schedule_details, container, false);

        // Must be set before importarAssets, which reads the shared preferences through the
        // activity.
        mainActivity = ((MainActivity) getActivity());

        // Runs before the fetch because the request path uses customProgres, prefs and the date
        // formats that this call creates.
        importarAssets(view);

        // Without arguments the label fields stay null and idStatus and id stay 0.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            label1 = bundle.getString("label1", "");
            label2 = bundle.getString("label2", "");
            data = bundle.getString("data", "");
            hour = bundle.getString("hour", "");
            duration = bundle.getString("duration", "");
            idStatus = bundle.getInt("idStatus", 0);
            id = bundle.getInt("id", 0);
        }

        // The request is asynchronous; the view is returned at once, and setLayout runs later from
        // the success callback.
        getAllDetailsOfNotificationBySubject();

        return view;
    }


    /**
     * Guards the one-time header setup in setLayout; it is cleared at the end of the first call,
     * so later reloads only rebuild the message list.
     */
    boolean firstTime = true;

    /**
     * Visibility of the answer buttons saved when the header collapses, so that expanding restores
     * VISIBLE, INVISIBLE or GONE as it was.
     */
    private int buttonsVisibility = View.VISIBLE;

    /**
     * The first call fills and wires the header and decides which answer controls to show; every
     * call labels the first message of each day and installs a new adapter over notificacoes.
     */
    private void setLayout() {

        if (firstTime) {

            // The header starts expanded, so the label starts with the up arrow; the click handler
            // swaps it for the down arrow on collapse.
            LayoutUtilities.setRightDrawable(mainActivity, textViewNotificationLabel,
                    R.drawable.arrow_up_2,
                    LayoutUtilities.dp2px(mainActivity, 10));

            textViewNotificationLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Calendar calendar = Calendar.getInstance();

                    try {
                        Date date = simpleDateFormatDateTimeDataBase.parse(data + " " + hour);

                        calendar = Calendar.getInstance();
                        calendar.setTime(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // Toggles the header. Collapsing hides the answer buttons too. Expanding
                    // re-runs checkConfirmationStatus, which decides again whether the change icon
                    // shows. The buttons get back the visibility they had before collapsing.
                    if (relativeLayoutHeader.getVisibility() == View.VISIBLE) {
                        buttonsVisibility = buttonYes.getVisibility();
                        relativeLayoutHeader.setVisibility(View.GONE);
                        textViewLabel.setVisibility(View.GONE);
                        textViewLabel2.setVisibility(View.GONE);
                        buttonYes.setVisibility(View.GONE);
                        buttonNo.setVisibility(View.GONE);
                        imageViewChange.setVisibility(View.GONE);

                        LayoutUtilities.setRightDrawable(mainActivity, textViewNotificationLabel,
                                R.drawable.arrow_down_2,
                                LayoutUtilities.dp2px(mainActivity, 10));
                    } else {

                        LayoutUtilities.setRightDrawable(mainActivity, textViewNotificationLabel,
                                R.drawable.arrow_up_2,
                                LayoutUtilities.dp2px(mainActivity, 10));
                        relativeLayoutHeader.setVisibility(View.VISIBLE);
                        textViewLabel.setVisibility(View.VISIBLE);
                        textViewLabel2.setVisibility(View.VISIBLE);
                        buttonYes.setVisibility(buttonsVisibility);
                        buttonNo.setVisibility(buttonsVisibility);

                        checkConfirmationStatus();
                    }
                }
            });

            // Header texts come straight from the arguments, unformatted.
            textViewScheme.setText(label1);
            textViewPlan.setText(label2);
            textViewDate.setText(data);
            textViewTime.setText(hour);

            // c holds the current time and d the scheduled start; d stays null when the date and
            // hour fail to parse.
            Calendar c = Calendar.getInstance();

            Calendar d = null;

            try {
                // For example, data in yyyy-MM-dd form with hour "18:30:00" joins to match the
                // pattern, while hour "18:30" throws ParseException and leaves d null, which skips
                // the past-event test below.
                Date date = simpleDateFormatDateTimeDataBase.parse(data + " " + hour);

                d = Calendar.getInstance();
                d.setTime(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // For task status 6 or 7, the text "null" in data_conclusao shows the
            // cancelled-by-employee text; otherwise idStatus 1, 2 or 3 shows the closed text. In
            // each of these cases both answer buttons are hidden.
            if (fk_idStatusTarefa == 6 || fk_idStatusTarefa == 7) {

                // Runs only after a fetch that set data_conclusao, because taskData is read before
                // setLayout is called.
                if (data_conclusao.equals("null")) {
                    textViewLabel.setText(mainActivity.getSafeString(R.string.event_canceled_by_employee));
                    buttonNo.setVisibility(View.GONE);
                    buttonYes.setVisibility(View.GONE);
                } else
                {
                    if (idStatus == 1) {
                        textViewLabel.setText(mainActivity.getSafeString(R.string.event_closed));
                        buttonNo.setVisibility(View.GONE);
                        buttonYes.setVisibility(View.GONE);

                    } else if (idStatus == 2) {
                        textViewLabel.setText(mainActivity.getSafeString(R.string.event_closed));
                        buttonNo.setVisibility(View.GONE);
                        buttonYes.setVisibility(View.GONE);
                    } else if (idStatus == 3) {
                        textViewLabel.setText(mainActivity.getSafeString(R.string.event_closed));
                        buttonNo.setVisibility(View.GONE);
                        buttonYes.setVisibility(View.GONE);
                    }
                }

            } else {

                // For other task statuses the event counts as closed only once its start time is
                // earlier than now; if parsing failed, the buttons keep their layout visibility.
                if (d != null && d.getTime().before(c.getTime())) {
                    textViewLabel.setText(mainActivity.getSafeString(R.string.event_closed));
                    buttonNo.setVisibility(View.GONE);
                    buttonYes.setVisibility(View.GONE);
                }
            }


            buttonYes.setBackgroundResource(R.drawable.background_black_corners_long);
            buttonNo.setBackgroundResource(R.drawable.background_black_corners_long);

            // Runs after the closed checks, so for idStatus 1 or 2 it replaces the label with the
            // thanks text and sets the buttons to INVISIBLE even where a closed branch set them to
            // GONE.
            checkConfirmationStatus();

            buttonYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Passing nulls makes confirm use its default question and button label.
                    confirm(null, null);
                }
            });

            buttonNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Nulls select the default rejection question and button label.
                    reject(null, null);
                }
            });

        }

        // Day labels already given out in this pass; the first message of each day gets its label
        // in addDate so the adapter draws a date header above it.
        ArrayList<String> dates = new ArrayList<>();

        for (NotificationDetails notificationDetails : this.notificacoes) {

            // The "dd MMMM yyyy" label uses the default locale for month names, and the same
            // pattern is used again in onBindViewHolder.
            SimpleDateFormat sdfDate = new SimpleDateFormat("dd MMMM yyyy");
            SimpleDateFormat sdfDateFull = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            // If data_registo fails to parse, date keeps the current time, so the message is
            // grouped under today's label.
            Date date = new Date();

            try {
                date = sdfDateFull.parse(notificationDetails.data_registo);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            String addDate = sdfDate.format(date);

            // Every fetch builds new objects with an empty addDate, so any message whose day has
            // already appeared is skipped. For example, with messages A and B on one day and C on
            // the next, only A and C get a label.
            if (dates.contains(addDate) && notificationDetails.addDate.equals(""))
                continue;

            dates.add(addDate);
            notificationDetails.addDate = addDate;
        }

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mainActivity, LinearLayoutManager.VERTICAL, false);

        // A new adapter is made on each call, so the list shows the newest fetch without any diff
        // or notify call.
        CustomAdapter customAdapter = new CustomAdapter(linearLayoutManager, this.notificacoes);
        recyclerView.setAdapter(customAdapter);
        recyclerView.setLayoutManager(linearLayoutManager);

        // Scrolls to the last entry so the end of the thread is in view after each load.
        recyclerView.scrollToPosition(this.notificacoes.size() - 1);

        // Cleared only here, so a fetch that never reaches setLayout leaves the header setup for
        // the next successful one.
        firstTime = false;
    }

    /**
     * Asks before sending attendance status "1". The Yes button calls it with nulls for the
     * default texts, and the change icon in the rejected state passes wording for changing back to
     * confirmed.
     */
    private void confirm(String message, String acceptLabel) {

        ArrayList<String> listLabel = new ArrayList<>();
        ArrayList<Integer> listBackground = new ArrayList<>();
        ArrayList<View.OnClickListener> listOnClickListener = new ArrayList<>();

        String msg;

        if (message == null)
            msg = mainActivity.getSafeString(R.string.confirm_event);
        else
            msg = message;

        String accept;

        if (acceptLabel == null)
            accept = mainActivity.getSafeString(R.string.editClient);
        else
            accept = acceptLabel;

        // The three lists are matched by index: entry i gives one dialog button its label,
        // background and click handler, in the order they are added.
        final LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.send_message_label), msg);

        listLabel.add(accept);
        listBackground.add(R.drawable.solid_button_background_black);
        listOnClickListener.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes straight after the request starts; the outcome is shown later
                // by updateStatus through checkConfirmationStatus and the reload.
                updateStatus(String.valueOf(id), "1", mainActivity.getSafeString(R.string.notification_dialog_message_confirmed));
                dialog.hideDialog();
            }
        });


        listLabel.add(mainActivity.getSafeString(R.string.cancel));
        listBackground.add(R.drawable.solid_button_background_red);
        listOnClickListener.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.hideDialog();
            }
        });

        dialog._construct(mainActivity, mainActivity.getSafeString(R.string.send_message_label), msg, null, null, null, null, 0,
                listLabel, listBackground, listOnClickListener);
        dialog.showDialog();
    }

    /**
     * Same as confirm but sends status "2"; the No button uses the defaults, and the change icon
     * in the confirmed state passes wording for switching to a rejection.
     */
    private void reject(String message, String acceptLabel) {

        ArrayList<String> listLabel = new ArrayList<>();
        ArrayList<Integer> listBackground = new ArrayList<>();
        ArrayList<View.OnClickListener> listOnClickListener = new ArrayList<>();

        String msg;

        if (message == null)
            msg = mainActivity.getSafeString(R.string.cancel_event);
        else
            msg = message;


        String accept;

        if (acceptLabel == null)
            accept = mainActivity.getSafeString(R.string.editClient);
        else
            accept = acceptLabel;

        final LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.send_message_label), msg);

        listLabel.add(accept);
        listBackground.add(R.drawable.solid_button_background_black);
        listOnClickListener.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The localized text passed here goes to the server as messageNotification
                // together with the new status.
                updateStatus(String.valueOf(id), "2", mainActivity.getSafeString(R.string.notification_dialog_message_canceled));
                dialog.hideDialog();
            }
        });


        listLabel.add(mainActivity.getSafeString(R.string.cancel));
        listBackground.add(R.drawable.solid_button_background_red);
        listOnClickListener.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.hideDialog();
            }
        });

        dialog._construct(mainActivity, mainActivity.getSafeString(R.string.send_message_label), msg, null, null, null, null, 0,
                listLabel, listBackground, listOnClickListener);
        dialog.showDialog();
    }

    /**
     * Draws the answer state from idStatus. For 1 or 2 it hides the buttons (INVISIBLE keeps their
     * space), shows the thanks text and a coloured second label, and points the change icon at the
     * opposite dialog. Any other value hides the icon and clears the second label, and leaves the
     * buttons and the first label unchanged.
     */
    private void checkConfirmationStatus() {

        if (idStatus == 1) {
            buttonYes.setVisibility(View.INVISIBLE);
            buttonNo.setVisibility(View.INVISIBLE);

            textViewLabel.setText(R.string.thx_label);
            textViewLabel2.setText(R.string.presence_confirmed_label);
            // Fixed colour that marks the confirmed state; the rejected branch uses its own
            // colour.
            textViewLabel2.setTextColor(Color.parseColor("#00C873"));
            imageViewChange.setVisibility(View.VISIBLE);
            // The listener is set again on each call, so the icon always opens the dialog that
            // matches the current idStatus.
            imageViewChange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reject(mainActivity.getSafeString(R.string.reject_event_relaod_message),
                            mainActivity.getSafeString(R.string.reject));
                }
            });
        } else if (idStatus == 2) {
            buttonYes.setVisibility(View.INVISIBLE);
            buttonNo.setVisibility(View.INVISIBLE);

            textViewLabel.setText(R.string.thx_label);
            textViewLabel2.setText(R.string.presence_rejected_label);
            textViewLabel2.setTextColor(Color.parseColor("#DC5041"));
            imageViewChange.setVisibility(View.VISIBLE);
            imageViewChange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirm(mainActivity.getSafeString(R.string.accept_event_reload_label),
                            mainActivity.getSafeString(R.string.confir_event_label));
                }
            });
        } else {
            // Cleared because an earlier call may have filled it with a confirmed or rejected
            // text.
            imageViewChange.setVisibility(View.GONE);
            textViewLabel2.setText("");
        }
    }

    /**
     * Each row holds both looks: the user's own message and an employee card with a photo.
     * onBindViewHolder shows one and hides the other, so a recycled row never keeps the wrong one.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        View view;
        TextView textViewDate;
        TextView textViewMyMessage;
        TextView textViewMyMessageHour;
        CardView cardView;
        ImageView imageViewProf;
        TextView textViewProfMessage;
        TextView textViewProfMessageHour;

        public ViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            textViewDate = view.findViewById(R.id.textViewDate);
            textViewMyMessage = view.findViewById(R.id.textViewMyMessage);
            textViewMyMessageHour = view.findViewById(R.id.textViewMyMessageHour);
            cardView = view.findViewById(R.id.cardView);
            imageViewProf = view.findViewById(R.id.imageViewProf);
            textViewProfMessage = view.findViewById(R.id.textViewProfMessage);
            textViewProfMessageHour = view.findViewById(R.id.textViewProfMessageHour);
        }
    }

    /**
     * Holds the list passed to it; the fragment builds a new adapter after every fetch and does
     * not edit a live one.
     */
    class CustomAdapter extends RecyclerView.Adapter<ViewHolder> {

        ArrayList<NotificationDetails> notificacoes;
        LinearLayoutManager linearLayoutManager;

        public CustomAdapter(LinearLayoutManager linearLayoutManager, ArrayList<NotificationDetails> notificacoes) {
            this.linearLayoutManager = linearLayoutManager;
            this.notificacoes = notificacoes;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated from the activity context, so rows take the activity theme.
            return new ViewHolder(LayoutInflater.from(mainActivity).inflate(R.layout.item_list_notification_details_new, parent, false));
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {

            final NotificationDetails notificacao = notificacoes.get(position);

            // The formats are created on each bind; the date and hour both come from data_registo.
            SimpleDateFormat sdfDateFull = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat sdfDate = new SimpleDateFormat("dd MMMM yyyy");
            SimpleDateFormat hourDate = new SimpleDateFormat("HH:mm");

            // Falls back to the current time when data_registo fails to parse.
            Date date = new Date();

            try {
                date = sdfDateFull.parse(notificacao.data_registo);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            String addDate = sdfDate.format(date);

            // Only rows that setLayout gave a day label show the date header; the rest hide it so
            // recycled rows lose any earlier header.
            if (!notificacao.addDate.equals("")) {
                holder.textViewDate.setVisibility(View.VISIBLE);
                notificacao.addDate = addDate;
                holder.textViewDate.setText(addDate);
            } else
                holder.textViewDate.setVisibility(View.GONE);

            // Picks the look from the two employee numbers, where "null" is a JSON null read as
            // text. Both null means an automatic message shown in the card with the app logo. A
            // null sender with a recipient set shows the message as the user's own. Anything else
            // is a message from an employee, shown in the card with a photo.
            if (notificacao.numFuncionarioRemetente.equals("null") && notificacao.numFuncionarioDestino.equals("null")) {
                holder.textViewMyMessage.setVisibility(View.GONE);
                holder.textViewMyMessageHour.setVisibility(View.GONE);
                holder.cardView.setVisibility(View.VISIBLE);

                holder.textViewProfMessage.setVisibility(View.VISIBLE);
                holder.textViewProfMessageHour.setVisibility(View.VISIBLE);

                //Mensagem automatica
                LayoutUtilities.setTextViewTextAndCheckIfHTML(holder.textViewProfMessage, LayoutUtilities.extractUrls(LayoutUtilities.decodeFromNonLossyAscii(notificacao.mensagem)));
                // LinkMovementMethod makes the links inside the text respond to taps.
                holder.textViewProfMessage.setMovementMethod(LinkMovementMethod.getInstance());
                int linkColor = ContextCompat.getColor(mainActivity, R.color.text_view_link_color);
                holder.textViewProfMessage.setLinkTextColor(linkColor);
                holder.textViewProfMessageHour.setText(hourDate.format(date));

                holder.imageViewProf.setImageResource(R.drawable.logo_white);

            } else if (notificacao.numFuncionarioRemetente.equals("null") && !notificacao.numFuncionarioDestino.equals("null")) {
                holder.textViewMyMessage.setVisibility(View.VISIBLE);
                holder.textViewMyMessageHour.setVisibility(View.VISIBLE);

                holder.cardView.setVisibility(View.GONE);
                holder.textViewProfMessage.setVisibility(View.GONE);
                holder.textViewProfMessageHour.setVisibility(View.GONE);

                LayoutUtilities.setTextViewTextAndCheckIfHTML(holder.textViewMyMessage, LayoutUtilities.extractUrls(LayoutUtilities.decodeFromNonLossyAscii(notificacao.mensagem)));
                holder.textViewMyMessage.setMovementMethod(LinkMovementMethod.getInstance());
                int linkColor = ContextCompat.getColor(mainActivity, R.color.text_view_link_color);
                holder.textViewMyMessage.setLinkTextColor(linkColor);
                holder.textViewMyMessageHour.setText(hourDate.format(date));
            } else {
                holder.textViewMyMessage.setVisibility(View.GONE);
                holder.textViewMyMessageHour.setVisibility(View.GONE);
                holder.cardView.setVisibility(View.VISIBLE);

                holder.textViewProfMessage.setVisibility(View.VISIBLE);
                holder.textViewProfMessageHour.setVisibility(View.VISIBLE);


                //numFuncionarioRemetente = num profissional
                LayoutUtilities.setTextViewTextAndCheckIfHTML(holder.textViewProfMessage, LayoutUtilities.extractUrls(LayoutUtilities.decodeFromNonLossyAscii(notificacao.mensagem)));
                holder.textViewProfMessage.setMovementMethod(LinkMovementMethod.getInstance());
                int linkColor = ContextCompat.getColor(mainActivity, R.color.text_view_link_color);
                holder.textViewProfMessage.setLinkTextColor(linkColor);
                holder.textViewProfMessageHour.setText(hourDate.format(date));

                // The photo is taken from the recipient's number first, then the sender's; the
                // values "null" and "0" are skipped.
                if (!notificacao.numFuncionarioDestino.equals("null") && !notificacao.numFuncionarioDestino.equals("0")) {
                    String imageUrl = "https://cdn.studio-media.example/images/users/employees/" +
                            notificacao.numFuncionarioDestino + ".jpg";

                    // NO_CACHE and NO_STORE make Picasso neither read from nor write to its memory
                    // cache, so each bind loads the photo again.
                    Picasso.get().load(imageUrl).memoryPolicy(MemoryPolicy.NO_CACHE).
                            memoryPolicy(MemoryPolicy.NO_STORE).into(holder.imageViewProf);
                } else if (!notificacao.numFuncionarioRemetente.equals("null") && !notificacao.numFuncionarioRemetente.equals("0")) {
                    //numFuncionarioRemetente = num profissional
                    String imageUrl = "https://cdn.studio-media.example/images/users/employees/" +
                            notificacao.numFuncionarioRemetente + ".jpg";

                    Picasso.get().load(imageUrl).memoryPolicy(MemoryPolicy.NO_CACHE).
                            memoryPolicy(MemoryPolicy.NO_STORE).into(holder.imageViewProf);
                }
            }
        }

        @Override
        public int getItemCount() {
            return notificacoes.size();
        }
    }

    /**
     * One thread message. Every field is the text from JSONObject.getString, so numbers arrive as
     * text and JSON nulls as "null".
     */
    public class NotificationDetails {

        public String id_funcionarios_mensagens;
        public String data_registo;
        public String mensagem;
        public String numFuncionarioRemetente;
        public String nicknameRemetente;
        public String numFuncionarioDestino;
        public String nicknameDestino;
        public String numSocioRemetente;
        public String nomeSocioRemetente;
        public String numSocioDestino;
        public String nomeSocioDestino;
        public String statusLeitura;
        public String fk_idFuncionarioMensagensAssunto;
        public String deletedByRemetente;
        public String deletedByDestino;
        /**
         * Day label given by setLayout only to the first message of each day; an empty string
         * means no date header for this row.
         */
        public String addDate = "";

        public NotificationDetails(String id_funcionarios_mensagens, String data_registo, String mensagem, String numFuncionarioRemetente,
                                   String nicknameRemetente, String numFuncionarioDestino, String nicknameDestino, String numSocioRemetente,
                                   String nomeSocioRemetente, String numSocioDestino, String nomeSocioDestino, String statusLeitura,
                                   String fk_idFuncionarioMensagensAssunto, String deletedByRemetente, String deletedByDestino) {
            this.id_funcionarios_mensagens = id_funcionarios_mensagens;
            this.data_registo = data_registo;
            this.mensagem = mensagem;
            this.numFuncionarioRemetente = numFuncionarioRemetente;
            this.nicknameRemetente = nicknameRemetente;
            this.numFuncionarioDestino = numFuncionarioDestino;
            this.nicknameDestino = nicknameDestino;
            this.numSocioRemetente = numSocioRemetente;
            this.nomeSocioRemetente = nomeSocioRemetente;
            this.numSocioDestino = numSocioDestino;
            this.nomeSocioDestino = nomeSocioDestino;
            this.statusLeitura = statusLeitura;
            this.fk_idFuncionarioMensagensAssunto = fk_idFuncionarioMensagensAssunto;
            this.deletedByRemetente = deletedByRemetente;
            this.deletedByDestino = deletedByDestino;
        }
    }

    /**
     * Shows the progress dialog unless updateStatus or sendNotification already opened it, resets
     * notificacoes and requests the task and its messages. On success it fills the task-state
     * fields and calls setLayout; failures only close the progress dialog.
     */
    private void getAllDetailsOfNotificationBySubject() {

        if (!customProgres.isShowing())
            customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.send_response_progress_dialog), true);

        // The new list is made before the request, so after a failed fetch the field is empty
        // while the adapter still shows the previous list.
        notificacoes = new ArrayList<>();

        RequestParams rsp = new RequestParams();
        rsp.put("fk_idTarefa", id);
        // The member number comes from preferences and is sent as an empty string if none is
        // stored.
        rsp.put("fk_numSocio", prefs.getString("numSocio", ""));

        // The token is read again before every request, so a token replaced by a refresh is used
        // at once; without a stored token the fixed fallback text is sent.
        RestClient.currentToken = this.mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).
                getString("accessToken", "accessToken");

        RestClient.get("apiTasks.php?method=getAllNotificationDetailsOfClientByTask", rsp, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String response = "";

                try {
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    // A value of 0 only closes the progress dialog and leaves the screen as it
                    // was.
                    int successGetAllNotificationDetailsOfClientByTask = Integer.parseInt(new JSONObject(response).getString("successGetAllNotificationDetailsOfClientByTask"));

                    if (successGetAllNotificationDetailsOfClientByTask == 0) {

                        customProgres.hideProgress();
                    } else {

                        // Required key: if it is missing, getInt throws, the JSONException handler
                        // closes the progress dialog, and setLayout is not reached.
                        fk_idFuncionarioMensagensAssunto = new JSONObject(response).getInt("fk_idFuncionarioMensagensAssunto");

                        JSONObject jsonObjectInfo = new JSONObject(response).getJSONObject("taskData");

                        // These three fields are optional; a missing one keeps its value from an
                        // earlier fetch or its default.
                        if (jsonObjectInfo.has("fk_idStatusTarefa"))
                            fk_idStatusTarefa = jsonObjectInfo.getInt("fk_idStatusTarefa");

                        if (jsonObjectInfo.has("data_conclusao"))
                            data_conclusao = jsonObjectInfo.getString("data_conclusao");

                        if (jsonObjectInfo.has("fk_idFuncionarioResponsavel"))
                            numFuncionario = jsonObjectInfo.getInt("fk_idFuncionarioResponsavel");

                        JSONArray jsonArray = new JSONObject(response).getJSONArray("getAllNotificationDetailsOfClientByTask");

                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            // Every key is read with getString, which throws when a key is
                            // missing, so one incomplete message stops the whole list from being
                            // drawn.
                            NotificationDetails notificacao = new NotificationDetails(jsonObject.getString("id_funcionarios_mensagens"),
                                    jsonObject.getString("data_registo"),
                                    jsonObject.getString("mensagem"),
                                    jsonObject.getString("numFuncionarioRemetente"),
                                    jsonObject.getString("nicknameRemetente"),
                                    jsonObject.getString("numFuncionarioDestino"),
                                    jsonObject.getString("nicknameDestino"),
                                    jsonObject.getString("numSocioRemetente"),
                                    jsonObject.getString("nomeSocioRemetente"),
                                    jsonObject.getString("numSocioDestino"),
                                    jsonObject.getString("nomeSocioDestino"),
                                    jsonObject.getString("statusLeitura"),
                                    jsonObject.getString("fk_idFuncionarioMensagensAssunto"),
                                    jsonObject.getString("deletedByRemetente"),
                                    jsonObject.getString("deletedByDestino"));

                            notificacoes.add(notificacao);
                        }

                        // Drawn before the progress dialog closes, so the dialog covers the
                        // rebuild.
                        setLayout();

                        customProgres.hideProgress();
                    }
                } catch (JSONException e) {
                    customProgres.hideProgress();

                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                customProgres.hideProgress();
            }
        });
    }

    /**
     * Posts the new attendance status with a notification text. When the server flag is 1, it
     * stores the status in idStatus and redraws the header at once; in every parsed case it
     * reloads the thread.
     */
    public void updateStatus(String idTask, String idNewStatus, String messageChange) {

        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.send_response_progress_dialog), true);

        JSONObject data = new JSONObject();
        try {
            data.put("idTarefas", idTask);
            data.put("idStatusConfirmacao", idNewStatus);
            // type is always sent as "0" by this method.
            data.put("type", "0");
            data.put("messageNotification", messageChange);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Encoded as UTF-8 so localized notification text reaches the server unchanged.
        StringEntity entity = new StringEntity(data.toString(), "UTF-8");

        RestClient.currentToken = this.mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).
                getString("accessToken", "accessToken");

        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiTasks.php?method=updateTaskConfirmationStatusByIdTarefa", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String response = "";

                try {
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    int successUpdateTaskConfirmationStatusByIdTarefa = Integer.parseInt(new JSONObject(response).getString("successUpdateTaskConfirmationStatusByIdTarefa"));

                    // Only a flag of 1 changes the local status; other values leave the header
                    // unchanged, and the reload below still runs.
                    if (successUpdateTaskConfirmationStatusByIdTarefa == 1) {
                        update = true;

                        customProgres.hideProgress();

                        Date date = Calendar.getInstance().getTime();

                        String day = (String) DateFormat.format("EEEE", date);
                        String numberDay = (String) DateFormat.format("dd", date);
                        String month = (String) DateFormat.format("MMMM", date);
                        String hour = (String) DateFormat.format("HH:mm", date);

                        StringBuilder builder1 = new StringBuilder(month.trim());
                        builder1.setCharAt(0, Character.toUpperCase(builder1.charAt(0)));

                        StringBuilder builder2 = new StringBuilder(day.trim());
                        builder2.setCharAt(0, Character.toUpperCase(builder2.charAt(0)));

                        // Only "1" and "2" change idStatus; any other value keeps the previous
                        // answer.
                        if (Integer.parseInt(idNewStatus) == 1) {
                            idStatus = 1;
                        } else if (Integer.parseInt(idNewStatus) == 2) {
                            idStatus = 2;
                        }

                        checkConfirmationStatus();
                    }

                    // With flag 1 the progress dialog has just closed, so the fetch opens it
                    // again; otherwise it is still showing and the fetch leaves it open.
                    getAllDetailsOfNotificationBySubject();

                } catch (JSONException e) {
                    e.printStackTrace();
                    customProgres.hideProgress();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                customProgres.hideProgress();
            }
        });
    }

    /**
     * Must run before any request: it creates the progress dialog, opens the preferences holding
     * the member number and token, finds the views and builds the date formats.
     */
    public void importarAssets(View view) {
        // getInstance returns a shared dialog object, which is why the fetch first checks
        // isShowing before opening it.
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();

        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        textViewScheme = view.findViewById(R.id.textViewScheme);
        textViewPlan = view.findViewById(R.id.textViewPlan);
        textViewDate = view.findViewById(R.id.textViewDate);
        textViewTime = view.findViewById(R.id.textViewTime);
        textViewLabel = view.findViewById(R.id.textViewLabel);
        textViewLabel2 = view.findViewById(R.id.textViewLabel2);
        buttonYes = view.findViewById(R.id.buttonYes);
        buttonNo = view.findViewById(R.id.buttonNo);

        recyclerView = view.findViewById(R.id.recyclerView);

        textViewNotificationLabel = view.findViewById(R.id.textViewNotificationLabel);

        relativeLayoutHeader = view.findViewById(R.id.relativeLayoutHeader);

        editTextMensagem = view.findViewById(R.id.editTextMensagem);
        imageViewSend = view.findViewById(R.id.imageViewSend);
        imageViewChange = view.findViewById(R.id.imageViewChange);

        // Only the date-time pattern is used by the code shown; it parses the joined data and hour
        // text.
        simpleDateFormatDateTimeDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleDateFormatDateDataBase = new SimpleDateFormat("yyyy-MM-dd");

        imageViewSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendNotification();
            }
        });
    }

    /**
     * Sends the typed text to the task's employee. Empty input shows a toast and sends nothing,
     * but whitespace-only text is sent. On success the thread reloads and the input clears; on
     * error a dialog appears and the text stays in place.
     */
    public void sendNotification() {

        if (editTextMensagem.getText().toString().length() == 0) {
            Toast.makeText(mainActivity, R.string.notification_7, Toast.LENGTH_SHORT).show();

            return;
        }

        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

        JSONObject data = new JSONObject();

        StringEntity stringEntity = null;
        try {
            data.put("fk_numSocio", prefs.getString("numSocio", ""));
            // numFuncionario and fk_idFuncionarioMensagensAssunto come from the last fetch, so a
            // message sent before any fetch succeeded carries 0 for both.
            data.put("numFuncionario", numFuncionario);

            // Non-lossy ASCII escaping lets characters outside ASCII pass through; the adapter
            // reverses it when showing the message.
            data.put("mensagem", LayoutUtilities.encodeToNonLossyAscii(editTextMensagem.getText().toString()));

            data.put("fk_idFuncionarioMensagensAssunto", fk_idFuncionarioMensagensAssunto);

            stringEntity = new StringEntity(data.toString(), "UTF-8");

        } catch (Exception e) {
            e.printStackTrace();
        }

        RestClient.currentToken = this.mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).
                getString("accessToken", "accessToken");

        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiUsers.php?method=sendNotificationToClientOrEmployee", stringEntity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String response = "";

                try {
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }

                try {
                    // A flag of 0 shows a send-failure dialog and returns early, so the typed
                    // message is kept for another try.
                    int successSendNotificationToClientManager = Integer.parseInt(new JSONObject(response).getString("successSendNotificationToClientManager"));

                    if (successSendNotificationToClientManager == 0) {
                        customProgres.hideProgress();

                        final LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity,
                                mainActivity.getSafeString(R.string.notification_9),
                                mainActivity.getSafeString(R.string.notification_10));
                        customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4),null).showDialog();

                        return;
                    }
                    // The reload keeps the progress dialog that was already open, and the input
                    // clears only on this success path.
                    getAllDetailsOfNotificationBySubject();

                    editTextMensagem.setText("");

                } catch (JSONException e) {
                    // A response that is not the expected JSON shows the same no-communication
                    // dialog as a network failure.
                    e.printStackTrace();
                    customProgres.hideProgress();

                    final LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity,
                            mainActivity.getSafeString(R.string.no_comunication),
                            mainActivity.getSafeString(R.string.no_comunication_message));
                    customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4),null).showDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Network or HTTP failure: the progress dialog closes and the no-communication
                // dialog appears, and the typed text stays.
                customProgres.hideProgress();

                final LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity,
                        mainActivity.getSafeString(R.string.no_comunication),
                        mainActivity.getSafeString(R.string.no_comunication_message));
                customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4),null).showDialog();
            }
        });
    }

    /**
     * Called when the access token changes or gets refreshed; logs out if the refresh failed.
     *
     * @param status The status of the token reload request.
     */
    @Override
    public void onTokenChange(Integer status) {
        if (status == 1) {
            if (requestToReload != null)
                switch (requestToReload) {

                    default: {
                    }
                }
            requestToReload = null;
        } else {
            // Any status other than 1 logs the user out through the activity.
            mainActivity.logout();
        }
    }
}
