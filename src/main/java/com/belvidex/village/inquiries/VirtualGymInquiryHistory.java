/*
 * Fetches the member's inquiries from the server and shows them in a RecyclerView, each row marked
 * unread, unanswered or answered, with the action that fits its state. onCreateView binds the
 * views and starts getAllInquiryOfClientApp, whose response handler rebuilds inquiryList, may open
 * one inquiry named by the host activity, switches between the list and the empty-state panel,
 * then calls setAdapter to copy the data into inquiryListFiltered, which the adapter reads. A
 * "status" field outside 200–299 starts a token refresh, and onTokenChange later repeats the fetch
 * or logs out. Tapping a row replaces this fragment with an answer or answers screen, and opening
 * an unread inquiry also reports it as read.
 */
package com.belvidex.village.inquiries;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.village.R;
import com.belvidex.village.library.Constants;
import com.belvidex.village.library.ConstantsNew;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.village.library.tokenObserver.Subject;
import com.belvidex.village.library.tokenObserver.TokenObserver;
import com.belvidex.village.navigationdrawer.MainActivity;
import com.belvidex.village.navigationdrawer.Updatable;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so AccessTokenUtilities can report a token refresh through
 * onTokenChange, and Updatable so update() reloads the whole list.
 */
public class VirtualGymInquiryHistory extends Fragment implements TokenObserver, Updatable {

    /**
     * Assigned in onCreateView. Every other member uses it for preferences, strings, dialogs or
     * navigation, so nothing here may run before onCreateView.
     */
    MainActivity mainActivity;
    /**
     * Shared singleton progress dialog. The fetch shows it, and both response handlers hide it,
     * except on the token-refresh path, which hands it to generateAccessToken instead.
     */
    private LayoutUtilities.CustomProgressDialog customProgres;
    private Subject mAccessTokenUtilities;
    /**
     * Set to 1 only when a list fetch was interrupted by a token refresh, so onTokenChange knows
     * to repeat it. It is reset to null after every token change.
     */
    private Integer requestToReload = null;
    /**
     * Parses the "yyyy-MM-dd HH:mm:ss" strings the server sends for dataResposta and dataRegisto
     * before they are reformatted for display.
     */
    private SimpleDateFormat simpleDateFormatDatabase;
    private SimpleDateFormat simpleDateFormatDisplay;
    private SimpleDateFormat simpleDateFormatDisplay2;
    /**
     * Private preferences file that supplies numSocio and accessToken for the request parameters
     * and the inquiry URLs.
     */
    private SharedPreferences prefs;
    /**
     * Replaced with a new list at the start of each fetch and filled as the JSON array is read.
     */
    private List<Inquiry> inquiryList;
    /**
     * The only list the adapter reads. It is created once and refilled in place by setAdapter, so
     * the adapter always holds the same instance.
     */
    private List<Inquiry> inquiryListFiltered;
    /**
     * Created on the first setAdapter call. Later fetches only notify it.
     */
    CustomRecyclerViewAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * True from the start of a fetch until a response handler finishes. The scroll listener checks
     * it so a fling does not start a second request. On the token-refresh path it stays true until
     * the repeated fetch completes.
     */
    public boolean isLoading = false;
    private RelativeLayout relativeLayoutNoGoal;
    private TextView textViewNoGoals;
    private Button buttonSendNotification;
    private LinearLayout linearLayoutMain;

    /**
     * Binds the date formats, preferences and views from the inflated layout. It needs
     * mainActivity to be set already, because it reads preferences through it.
     */
    private void importAssests(View v) {
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        simpleDateFormatDatabase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleDateFormatDisplay2 = new SimpleDateFormat("yyyy-MM-dd   HH:mm"); //espaço grande
        simpleDateFormatDisplay = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
        relativeLayoutNoGoal = (RelativeLayout) v.findViewById(R.id.relativeLayoutNoGoal);
        textViewNoGoals = (TextView) v.findViewById(R.id.textViewNoGoals);
        buttonSendNotification = (Button) v.findViewById(R.id.buttonSendNotification);
        linearLayoutMain = (LinearLayout) v.findViewById(R.id.linearLayoutMain);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View v = inflater.inflate(R.layout.list_inquiry_history, container, false);
        // The cast requires the host to be MainActivity. Any other host throws ClassCastException
        // here.
        mainActivity = (MainActivity) getActivity();
        importAssests(v);
        // The request is asynchronous, so the view is returned at once and the handlers fill the
        // views bound above when the response arrives.
        getAllInquiryOfClientApp();
        return v;
    }

    /**
     * Reloads the full inquiry list for the member stored in preferences, then updates the views
     * and adapter from the response, or shows an error dialog.
     */
    private void getAllInquiryOfClientApp() {
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        // Stops any fling still running so the list is not settling while its data is being
        // replaced.
        recyclerView.stopScroll();
        isLoading = true;
        // The adapter reads inquiryListFiltered, not this list, so the old rows stay visible until
        // setAdapter copies the new data.
        inquiryList = new ArrayList<>();
        RequestParams params = new RequestParams();
        // If numSocio is not stored, an empty string is sent.
        params.put("numSocio", prefs.getString("numSocio", ""));

        // RestClient.currentToken is static and shared by all requests, so it is set again right
        // before each call from the latest stored token.
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        // The handler is created on the UI thread, so the async client delivers its callbacks
        // there, and the view changes inside them are allowed.
        RestClient.get("apiInquiries.php?method=getAllInquiryOfClientApp", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String jnRetorno = "";
                try {
                    // If decoding fails, jnRetorno stays empty. Both JSON parses below then throw,
                    // and the generic error dialog is shown.
                    jnRetorno = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                //Tokken STATUS
                try {
                    JSONObject data = new JSONObject(jnRetorno);
                    // A response without "status" falls through to normal parsing. With it, for
                    // example 401, the token is refreshed, while 200 continues.
                    if (data.has("status") && (data.getInt("status")<200 || data.getInt("status")>299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        // Registering before generateAccessToken ensures this fragment receives
                        // the onTokenChange result.
                        mAccessTokenUtilities.registerObserver(VirtualGymInquiryHistory.this);
                        requestToReload = 1;
                        ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                        // Returning here skips hideProgress and the isLoading reset, because the
                        // progress dialog now belongs to the token refresh and the list is fetched
                        // again afterwards.
                        return;
                    }
                } catch (JSONException e) {
                    // A body that is not JSON is only logged here. The second parse below fails
                    // the same way and shows the error dialog.
                    e.printStackTrace();
                }

                try {
                    JSONObject data = new JSONObject(jnRetorno);
                    // The flag arrives as a string. A value that is not numeric throws
                    // NumberFormatException, which the outer catch turns into the generic error
                    // dialog.
                    int success = Integer.parseInt(data.getString("successGetAllInquiryOfClient"));
                    // title and message must be present even on success. If either key is missing,
                    // JSONException aborts the whole list.
                    String title = data.getString("title");
                    String message = data.getString("message");

                    if (success == 1) {
                        JSONArray array = data.getJSONArray("getAllInquiryOfClient");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject json = array.getJSONObject(i);
                            // Every key is required, and getInt also needs a numeric value. One
                            // bad record aborts the whole list. A JSON null in dataResposta
                            // becomes the string "null" through getString, which is why later
                            // checks compare against "null".
                            Inquiry userNotification = new Inquiry(
                                    json.getInt("idQuestionarios"),
                                    json.getString("dataResposta"),
                                    json.getInt("numSocio"),
                                    json.getInt("idTipoQuestionario"),
                                    json.getString("descricao"),
                                    json.getInt("statusLeituraCliente"),
                                    json.getString("nickname"),
                                    json.getString("dataRegisto")
                            );
                            // Items keep the server's order, which is the order the rows are shown
                            // in.
                            inquiryList.add(userNotification);

                            //Inquiry requested through the main activity
                            if (mainActivity.fk_idQuestionarios!=null) {
                                // The id handed over by the main activity is compared with every
                                // list item and cleared after the loop, matched or not.
                                int idNoti = Integer.parseInt(mainActivity.fk_idQuestionarios);
                                if (userNotification.idQuestionarios==idNoti) {
                                    // An unanswered inquiry opens the form for answering it.
                                    if (userNotification.dataResposta.equals("null")) {
                                        openInquirieToAnswer(userNotification);
                                    } else {
                                        try {
                                            // A date that parses opens the answers view. An
                                            // unparseable one drops to the catch and is treated as
                                            // unanswered.
                                            Date date = simpleDateFormatDatabase.parse(userNotification.dataResposta);
                                            String dateString = simpleDateFormatDisplay.format(date);
                                            openInquirieAnswers(userNotification);
                                        } catch (ParseException e1) {
                                            openInquirieToAnswer(userNotification);
                                        }
                                    }
                                }
                            }
                        }
                        // Cleared only when success is 1. On the error paths the requested id
                        // stays set for a later fetch.
                        mainActivity.fk_idQuestionarios = null;
                        
                        // When the array is empty, the main layout is hidden and the empty-state
                        // panel is shown. The non-empty branch hides the empty-state panel.
                        if (array.length() == 0) {
                            linearLayoutMain.setVisibility(View.GONE);
                            relativeLayoutNoGoal.setVisibility(View.VISIBLE);
                            // The send-notification button is hidden in the empty state.
                            buttonSendNotification.setVisibility(View.GONE);
                            textViewNoGoals.setText(mainActivity.getSafeString(R.string.inquiry_9));
                        } else {
                            linearLayoutMain.setVisibility(View.VISIBLE);
                            relativeLayoutNoGoal.setVisibility(View.GONE);
                        }
                        // Runs for an empty array too, so rows from an earlier fetch are cleared.
                        setAdapter();

                    } else {
                        // Shows the title and message the server returned with the failure flag.
                        LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, title, message);
                        customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
                        customDialog.showDialog();
                    }
                } catch (Exception exception) {
                    // Any exception from parsing or building the list, such as a missing key or a
                    // bad number, ends up here with a generic message.
                    LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.inquiries_1), mainActivity.getSafeString(R.string.inquiries_2));
                    customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
                    customDialog.showDialog();
                }
                // Reached after both the success path and the error dialogs, but not after the
                // token-refresh return.
                customProgres.hideProgress();
                isLoading = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                // A network or HTTP failure only shows a generic dialog. Nothing is retried.
                LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.inquiries_1), mainActivity.getSafeString(R.string.inquiries_2));
                customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
                customDialog.showDialog();
                customProgres.hideProgress();
                isLoading = false;
            }
        });
    }

    /**
     * Copies inquiryList into the adapter's list. The first call creates the adapter, the layout
     * manager and the scroll listener, and later calls just notify the adapter.
     */
    private void setAdapter() {
        if (inquiryListFiltered == null) {
            inquiryListFiltered = new ArrayList<>();
        }
        // Clearing and refilling, instead of replacing the list, keeps the reference the adapter
        // reads valid.
        inquiryListFiltered.clear();
        inquiryListFiltered.addAll(inquiryList);
        if (adapter == null) {
            adapter = new CustomRecyclerViewAdapter();
            recyclerView.setAdapter(adapter);
            LinearLayoutManager layoutManager = new LinearLayoutManager(mainActivity);
            recyclerView.setLayoutManager(layoutManager);
            try {
                recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        // A fling that starts while item 0 is the first visible row reloads the
                        // list. For example, flinging downward at the top of the list starts a new
                        // fetch unless one is running.
                        if (layoutManager.findFirstVisibleItemPosition()==0 && newState==RecyclerView.SCROLL_STATE_SETTLING) {
                            if (isLoading == false) {
                                getAllInquiryOfClientApp();
                            }
                        }
                    }
                    @Override
                    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                    }
                });
            } catch (Exception e) {}

        } else {
            // The whole contents were replaced, so a full data-set change is signalled.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void update() {
        getAllInquiryOfClientApp();
    }

    /**
     * One inquiry record exactly as the server sent it. Dates stay strings, and dataResposta holds
     * "null" when the inquiry is unanswered.
     */
    class Inquiry {
        int idQuestionarios;
        String dataResposta;
        int numSocio;
        int idTipoQuestionario;
        String descricao;
        int statusLeituraCliente;
        String nickname;
        String dataRegisto;

        public Inquiry(int idQuestionarios, String dataResposta, int numSocio, int idTipoQuestionario, String descricao, int statusLeituraCliente, String nickname, String dataRegisto) {
            this.idQuestionarios = idQuestionarios;
            this.dataResposta = dataResposta;
            this.numSocio = numSocio;
            this.idTipoQuestionario = idTipoQuestionario;
            this.descricao = descricao;
            this.statusLeituraCliente = statusLeituraCliente;
            this.nickname = nickname;
            this.dataRegisto = dataRegisto;
        }
    }

    /**
     * Caches the row's child views. vi is the whole row, so a tap anywhere on it can open the
     * inquiry.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        View vi;
        TextView textViewTipoQuestionario;
        TextView textViewDataResposta;
        ImageButton imageButtonResponder;
        ImageButton imageButtonVerRespostas;
        TextView textViewDataRegisto;
        ImageView imageDataResposta;
        ImageView imageDataRegisto;
        TextView textViewNaoLido;

        public ViewHolder(View itemView) {
            super(itemView);
            vi = itemView;
            textViewTipoQuestionario = (TextView) vi.findViewById(R.id.textViewTipoQuestionario);
            textViewDataResposta = (TextView) vi.findViewById(R.id.textViewDataResposta);
            imageButtonResponder = (ImageButton) vi.findViewById(R.id.imageButtonResponder);
            imageButtonVerRespostas = (ImageButton) vi.findViewById(R.id.imageButtonVerRespostas);
            textViewDataRegisto = (TextView) vi.findViewById(R.id.textViewDataRegisto);
            imageDataResposta = (ImageView) vi.findViewById(R.id.imageDataResposta);
            imageDataRegisto = (ImageView) vi.findViewById(R.id.imageDataRegisto);
            textViewNaoLido = (TextView) vi.findViewById(R.id.textViewNaoLido);
        }
    }

    /**
     * Reads inquiryListFiltered directly. The fonts are loaded once, when the adapter is built,
     * which happens after mainActivity is set.
     */
    class CustomRecyclerViewAdapter extends RecyclerView.Adapter<ViewHolder> {
        Context context = mainActivity;
        private HashMap<Integer,String> arrayOfColor = new HashMap<Integer,String>();
        Typeface bold = ResourcesCompat.getFont(mainActivity, R.font.inter_bold);
        Typeface reg = ResourcesCompat.getFont(mainActivity, R.font.inter_regular);
        public CustomRecyclerViewAdapter() {
        }
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(mainActivity).inflate(R.layout.item_list_inquiry_history, parent, false);
            ViewHolder viewHolder = new ViewHolder(v);
            return viewHolder;
        }
        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // Each branch sets every visibility and style itself, because a recycled holder would
            // otherwise keep the state of the row it showed before.
            final Inquiry userNotification = inquiryListFiltered.get(position);
            holder.textViewTipoQuestionario.setText(userNotification.descricao);
            // An unread item (statusLeituraCliente 0) shows only the not-read label and bold 14dp
            // text, and always offers the answer action. The registration date is INVISIBLE, so
            // its space is kept.
            if (userNotification.statusLeituraCliente==0) {
                holder.textViewNaoLido.setVisibility(View.VISIBLE);
                holder.imageDataRegisto.setVisibility(View.GONE);
                holder.textViewDataRegisto.setVisibility(View.INVISIBLE);
                holder.imageDataResposta.setVisibility(View.GONE);
                holder.textViewDataResposta.setVisibility(View.GONE);
                holder.textViewTipoQuestionario.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                holder.textViewTipoQuestionario.setTypeface(bold);
                setRespondido(holder, false);
            } else {
                holder.textViewNaoLido.setVisibility(View.GONE);
                holder.imageDataRegisto.setVisibility(View.VISIBLE);
                holder.textViewDataRegisto.setVisibility(View.VISIBLE);
                // Read but unanswered: dates are hidden except registration, and the answer action
                // is offered.
                if (userNotification.dataResposta.equals("null")) {
                    holder.imageDataResposta.setVisibility(View.GONE);
                    holder.textViewDataResposta.setVisibility(View.GONE);
                    holder.textViewTipoQuestionario.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    holder.textViewTipoQuestionario.setTypeface(bold);
                    setRespondido(holder, false);
                } else {
                    // Answered items use regular 13dp text. If the answer date cannot be parsed,
                    // the row falls back to the answer action with a blank date.
                    holder.imageDataResposta.setVisibility(View.VISIBLE);
                    holder.textViewDataResposta.setVisibility(View.VISIBLE);
                    holder.textViewTipoQuestionario.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                    holder.textViewTipoQuestionario.setTypeface(reg);
                    try {
                        Date date = simpleDateFormatDatabase.parse(userNotification.dataResposta);
                        String dateString = simpleDateFormatDisplay2.format(date);
                        holder.textViewDataResposta.setText(dateString);
                        setRespondido(holder, true);
                    } catch (ParseException e) {
                        holder.textViewDataResposta.setText("");
                        setRespondido(holder, false);
                    }
                }

                // Shown for every read item, whether answered or not. A registration date that
                // cannot be parsed leaves the text blank.
                try {
                    Date dateRegisto = simpleDateFormatDatabase.parse(userNotification.dataRegisto);
                    String dataRegistoDisplay = simpleDateFormatDisplay2.format(dateRegisto);
                    holder.textViewDataRegisto.setVisibility(View.VISIBLE);
                    holder.textViewDataRegisto.setText(dataRegistoDisplay);
                } catch (ParseException e) {
                    holder.textViewDataRegisto.setText("");
                }
            }
        }
        @Override
        public int getItemCount() {
            return inquiryListFiltered.size();
        }

        /**
         * Builds both click handlers on every bind and attaches the one that fits the state to the
         * visible button and the whole row. The other button is hidden.
         */
        public void setRespondido(ViewHolder holder, Boolean respondido) {
            View.OnClickListener openRespostas = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The item is looked up by the holder's current position when clicked, not
                        // by the bound position. During a layout change that position is -1, get
                        // throws, and the empty catch ignores the tap.
                        Inquiry userNotification = inquiryListFiltered.get(holder.getAdapterPosition());
                        openInquirieAnswers(userNotification);
                    } catch (Exception e) {}
                }
            };

            View.OnClickListener openInquiriesToAnswer = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Inquiry userNotification = inquiryListFiltered.get(holder.getAdapterPosition());
                        openInquirieToAnswer(userNotification);
                    } catch (Exception e) {}
                }
            };

            if (respondido) {
                holder.imageButtonResponder.setVisibility(View.GONE);
                holder.imageButtonVerRespostas.setVisibility(View.VISIBLE);
                holder.imageButtonVerRespostas.setOnClickListener(openRespostas);
                holder.vi.setOnClickListener(openRespostas);
            } else {
                holder.imageButtonResponder.setVisibility(View.VISIBLE);
                holder.imageButtonVerRespostas.setVisibility(View.GONE);
                holder.imageButtonResponder.setOnClickListener(openInquiriesToAnswer);
                holder.vi.setOnClickListener(openInquiriesToAnswer);
            }
        }
    }

    /////// OPEN INQUIRIES

    public void openInquirieAnswers(Inquiry inquiry) {
        // The path is the base constant, the inquiry id, the literal 6 and the stored token,
        // joined with "/". For id 42 that is base + "42/6/" + token.
        String URL = ConstantsNew.URL_CHECK_INQUIRY_RESPONSES + inquiry.idQuestionarios + "/" + 6 + "/" + prefs.getString("accessToken", "");
        Fragment fragment = new VirtualGymAnswerInquiryActivity();
        Bundle bundle = new Bundle();
        bundle.putString("url", URL);
        bundle.putInt("respondido", 1);
        fragment.setArguments(bundle);
        mainActivity.changeFragment(mainActivity.getSafeString(R.string.consult_inquiry), false, fragment);
    }

    public void openInquirieToAnswer(Inquiry inquiry) {
        // Opening an unread inquiry reports it as read without waiting for the reply. The local
        // item keeps statusLeituraCliente 0 until the next fetch.
        if (inquiry.statusLeituraCliente==0) {
            setInquiryAsReaded(inquiry.idQuestionarios);
        }
        // Segments in order: numSocio, "c", type id, inquiry id, 6, 0 and the stored token, each
        // separated by "/".
        String URL = ConstantsNew.URL_INQUIRY + prefs.getString("numSocio", "") + "/" + "c" + "/"+ inquiry.idTipoQuestionario + "/" + inquiry.idQuestionarios + "/" + 6 + "/"  + 0 + "/" + prefs.getString("accessToken", "");
        Fragment fragment = new VirtualGymAnswerInquiryActivity();
        Bundle bundle = new Bundle();
        bundle.putString("url", URL);
        bundle.putInt("respondido", 1);
        fragment.setArguments(bundle);
        mainActivity.changeFragment(mainActivity.getSafeString(R.string.answer_inquiry_1), false, fragment);
    }

    /**
     * Sends {"idQuestionarios": id} as a JSON POST. Both callbacks are empty, so a failure or a
     * rejected token goes unnoticed and nothing is retried.
     */
    public void setInquiryAsReaded(int idQuestionarios) {
        JSONObject jsonParam = new JSONObject();
        try {
            jsonParam.put("idQuestionarios", idQuestionarios);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The body is encoded as UTF-8 so the JSON text is sent with that charset.
        StringEntity entity = new StringEntity(jsonParam.toString(), "UTF-8");
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiInquiries.php?method=setInquiryAsReaded", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) { }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) { }
        });
    }

    /////  ACCESS TOKEN ////////////

    @Override
    public void onTokenChange(Integer isGenerated) {
        // Only 1 counts as a new token. Any other value logs the user out. The list is fetched
        // again only if a fetch asked for it, and requestToReload is cleared so a later token
        // change does not reload again.
        if (isGenerated == 1) {
            if (requestToReload!=null && requestToReload==1) {
                getAllInquiryOfClientApp();
            }
            requestToReload = null;

        } else {
            mainActivity.logout();
        }
    }

}
