/*
 * Shows one message thread between the member and staff, or a form to start a new one, and sends,
 * deletes and marks messages as read through REST calls. onCreateView reads the arguments in
 * processBundle and binds views in importarAssets. It then either fetches the thread named by
 * fk_idFuncionarioMensagensAssunto or, when that id is empty, builds the new-message form with
 * setLayout. Each request's success handler reads a JSON status field; a value outside 200 to 299
 * registers the fragment as a TokenObserver, stores a code in requestToReload and asks
 * AccessTokenUtilities for a new token, after which onTokenChange repeats that request or logs
 * out. The fetched JSONArray is shared with CustomAdapter, which draws each message with date
 * headers and an unread marker.
 */
package com.belvidex.village.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import com.belvidex.village.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.village.library.tokenObserver.Subject;
import com.belvidex.village.library.tokenObserver.TokenObserver;
import com.belvidex.village.navigationdrawer.MainActivity;
import com.belvidex.village.navigationdrawer.MainBottomMenuFragment;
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
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so that a request answered with a non-2xx status can be repeated once
 * AccessTokenUtilities reports a new token; the observer is registered only at that point, inside
 * the request handlers.
 */
public class VirtualGymSendNewNotificationFragment extends Fragment implements TokenObserver {


    /**
     * Host activity, cast in onCreateView, so the fragment must be hosted by a MainActivity.
     * Dialogs, string lookups, navigation, the bottom menu and request contexts all go through it.
     */
    MainActivity mainActivity;

    /**
     * Shared progress dialog from CustomProgressDialog.getInstance(). The fetch, send and delete
     * requests show it before sending and hide it when their reply is handled. It is also handed
     * to generateAccessToken during a refresh.
     */
    private LayoutUtilities.CustomProgressDialog customProgres;

    /**
     * Preferences file opened in importarAssets; it supplies numSocio for request parameters and,
     * in getAllDetailsOfNotificationBySubject, the access token.
     */
    SharedPreferences prefs;
    /**
     * Bottom bar, hidden by setLayout when type is 4.
     */
    LinearLayout linearLayoutBotton;

    /**
     * Shows getAllNotificationDetailsBySubject through CustomAdapter, which is attached in
     * setLayout only once that array is non-null.
     */
    RecyclerView listNotifications;
    TextView textView1;
    /**
     * Label for the chosen recipient, written by setFuncionario.
     */
    TextView textViewGestorCliente;
    TextView textView2;
    /**
     * Subject that sendNotification checks and sends. In thread mode it is invisible but still
     * holds the decoded subject, so replies carry it.
     */
    EditText editTextAssunto;
    /**
     * Read-only subject shown in thread mode instead of editTextAssunto.
     */
    TextView textViewAssunto;
    /**
     * Message body. sendNotification refuses an empty one, and the back button skips its leave
     * prompt only while it is empty.
     */
    EditText editTextMensagem;

    /**
     * Opens the recipient chooser built from allClientManager.
     */
    ImageView imageViewFunc;
    /**
     * Clears the chosen recipient. It gets a listener and becomes visible only when changeDest is
     * true.
     */
    ImageView imageViewCancelFunc;
    ImageView imageViewSend;
    ImageView imageViewDelete;

    /**
     * relativeLayout1 is shown in new-message mode and relativeLayout2 in thread mode; setLayout
     * always sets both, so exactly one is visible.
     */
    RelativeLayout relativeLayout1;
    RelativeLayout relativeLayout2;
    /**
     * Wraps the read-only subject. setLayout caps its height at 55 dp.
     */
    ScrollView scrollViewAssunto;

    /**
     * Delete confirmation dialog. It is kept in a field, unlike the other dialogs, because the
     * handlers of makeDeleteConversationRequest hide it after the reply arrives.
     */
    LayoutUtilities.CustomDialog dialog;

    LinearLayout separator;

    /**
     * Thread id from the arguments, defaulting to empty. Empty selects new-message mode in
     * onCreateView, processBundle, setLayout and sendNotification; a non-empty value selects
     * thread mode and is sent with each thread request.
     */
    private String fk_idFuncionarioMensagensAssunto;

    /**
     * Optional prefix for the recipient label. It is the only string argument that defaults to
     * null, which setFuncionario checks for.
     */
    private String cargoFuncionario;
    /**
     * Subject as received, in the non-lossy ASCII form that setLayout decodes before showing it.
     */
    private String assunto;
    private String detailsAppointments;
    private String fk_idFuncionarioMensagens;
    private String statusLeitura;
    /**
     * Defaults to "0" and is only passed on in the read-status request.
     */
    private String fk_idGrupoNotificacoes;
    /**
     * Recipient label. Empty means no recipient is chosen, so setLayout shows the chooser icon
     * instead of calling setFuncionario.
     */
    private String clientManager;
    /**
     * Recipient number, sent as numFuncionario. sendNotification will not post while it is empty.
     */
    private String clientManagerNum;

    /**
     * Messages of the open thread in the order the server sends them. It is reset to an empty
     * array at the start of each fetch and replaced only from a successful reply. CustomAdapter
     * reads it by index. In new-message mode no fetch runs and it stays null, so setLayout
     * attaches no adapter.
     */
    JSONArray getAllNotificationDetailsBySubject;

    /**
     * Set only when a reply asks for a token refresh; the fragment registers itself as an observer
     * on it.
     */
    private Subject mAccessTokenUtilities;
    /**
     * Code of the request to repeat after a refresh: 1 means sendNotification, 2 means
     * getAllDetailsOfNotificationBySubject and 4 means changeReadedStatus. null means nothing is
     * pending. A later failing request overwrites an earlier code, and onTokenChange clears it
     * after a successful refresh.
     */
    private Integer requestToReload = null;
    /**
     * Notification type from the arguments. The value 4 hides the bottom bar, and the value is
     * sent as notificationType when marking the thread read.
     */
    private int type;
    /**
     * When false, the recipient cannot be cleared: the cancel icon stays hidden and never gets a
     * listener.
     */
    private Boolean changeDest = true;

    /**
     * Parses the server's data_registo timestamps. formatDate gives the day text used for date
     * headers and formatHour gives the time on each bubble. All three use the default locale and
     * time zone.
     */
    SimpleDateFormat formatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat formatDate = new SimpleDateFormat("dd MMMM yyyy");
    SimpleDateFormat formatHour = new SimpleDateFormat("HH:mm");

    /**
     * Recipients offered by the chooser, parsed from the allClientManager argument. Each entry
     * supplies a label from areaResponsabilidade and nickname and a number from fk_numFuncionario.
     */
    private JSONArray allClientManager = new JSONArray();

    /**
     * Decides what follows a successful new-message send: false closes the fragment, and true
     * passes the new id to the list fragment's update2.
     */
    private Boolean fromNotifications=false;

    /**
     * Inflates the layout, reads the arguments, binds the views and then loads the thread or
     * builds the form. processBundle is called with false so that this method makes that choice
     * itself, after importarAssets has bound the views it needs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // With attachToRoot false, the fragment manager adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.notification_send_new_2,
                container, false);

        mainActivity = (MainActivity) getActivity();

        // Resize mode shrinks the window when the keyboard opens, so the message field stays
        // visible above it.
        mainActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);


        // Starts empty so that sendNotification's length check works even when no arguments are
        // given.
        clientManagerNum = "";

        if(getArguments()!=null) {
            processBundle(getArguments(), false);
        }


        // Must run before the branch below, because setLayout and the fetch both read the views,
        // prefs and customProgres set here.
        importarAssets(view);


        // An empty thread id means a new message, so no request is sent and only the form is
        // built.
        if(fk_idFuncionarioMensagensAssunto.length()!=0){
            getAllDetailsOfNotificationBySubject();
        }else{
            setLayout();
        }


        // Replaces the activity's back action for as long as this fragment sets it. An empty body
        // closes at once with "update"; otherwise a two-button prompt asks first.
        mainActivity.setGoBackButton( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the body counts as a draft, so a typed subject alone does not trigger the
                // prompt.
                if(editTextMensagem.getText().length()==0)
                {
                    // The keyboard is hidden before closing so it does not stay open over the
                    // previous screen.
                    hideKeyboard();
                    mainActivity.closeCurrentFragment("update", null);
                }else{

                    ArrayList<String> listButtons = new ArrayList<>();
                    ArrayList<Integer> listButtonsDrawables = new ArrayList<>();
                    ArrayList<View.OnClickListener> listButtonsFunctions = new ArrayList<>();



                    // The dialog is built with its title and message here and again by _construct
                    // below with the button lists. The first button leaves and the second only
                    // closes the dialog.
                    final LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.leave_notification), mainActivity.getSafeString(R.string.leave_notification_message));

                    listButtons.add(mainActivity.getSafeString(R.string.goback_label));
                    listButtonsDrawables.add(R.drawable.solid_button_background_black);
                    View.OnClickListener listener1 = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Leaving from the prompt passes null to closeCurrentFragment, unlike
                            // the direct close above, which passes "update".
                            mainActivity.closeCurrentFragment(null, null);
                            dialog.hideDialog();
                        }
                    };
                    listButtonsFunctions.add(listener1);

                    listButtons.add(mainActivity.getSafeString(R.string.cancel));
                    listButtonsDrawables.add(R.drawable.solid_button_background_red);
                    View.OnClickListener listener2 = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.hideDialog();
                        }
                    };
                    listButtonsFunctions.add(listener2);



                    // _construct takes parallel lists: the label, background drawable and listener
                    // at the same index belong to one button, so the three lists must have equal
                    // length.
                    dialog._construct(mainActivity, mainActivity.getSafeString(R.string.leave_notification), mainActivity.getSafeString(R.string.leave_notification_message),
                            null, null, null, null, 0,
                            listButtons, listButtonsDrawables, listButtonsFunctions);

                    dialog.showDialog();
                }
            }
        });

        return view;
    }



    /**
     * Copies each argument into a field, using a default for any absent key, so later code can
     * test string lengths without null checks, except on cargoFuncionario. With fromArguments true
     * it also starts the load, which needs importarAssets to have run first because both branches
     * touch views and prefs. A null bundle changes nothing.
     */
    protected void processBundle(Bundle bundle, Boolean fromArguments) {
        if (bundle == null) {
            return;
        }
        try {
            // If the allClientManager string is malformed, the exception leaves the previous array
            // in place (empty on first use), so the chooser lists nothing.
            allClientManager = new JSONArray(bundle.getString("allClientManager", "[]"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Absent keys become empty strings, except cargoFuncionario (null), fk_idGrupoNotificacoes
        // ("0"), type (0), changeDest (true) and fromNotifications (false).
        clientManager = bundle.getString("clientManager", "");
        clientManagerNum = bundle.getString("clientManagerNum", "");
        cargoFuncionario = bundle.getString("cargoFuncionario", null);
        assunto = bundle.getString("assunto", "");
        detailsAppointments = bundle.getString("detailsAppointments", "");
        fk_idFuncionarioMensagensAssunto = bundle.getString("fk_idFuncionarioMensagensAssunto", "");
        fk_idFuncionarioMensagens = bundle.getString("fk_idFuncionarioMensagens", "");
        statusLeitura = bundle.getString("statusLeitura", "");
        fk_idGrupoNotificacoes = bundle.getString("fk_idGrupoNotificacoes", "0");
        type = bundle.getInt("type", 0);
        changeDest = bundle.getBoolean("changeDest", true);
        fromNotifications = bundle.getBoolean("fromNotifications", false);

        // onCreateView passes false and starts loading itself after binding the views. A call with
        // true repeats the same mode choice on a fragment whose views already exist.
        if(fromArguments) {
            if (fk_idFuncionarioMensagensAssunto.length() != 0) {
                getAllDetailsOfNotificationBySubject();
            } else {
                setLayout();
            }
        }
    }

    /**
     * getCurrentFocus can return null when no view has focus. The catch absorbs that and any other
     * failure, so the close that follows still runs.
     */
    private void hideKeyboard() {
        InputMethodManager methodManager = (InputMethodManager)mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            methodManager.hideSoftInputFromWindow(mainActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Binds every view and wires the chooser, cancel, send and delete buttons, plus a layout
     * listener that tracks the keyboard. It must run before setLayout or any request, since those
     * read these views and prefs.
     */
    public void importarAssets(View v){
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();

        // The same file name is reopened by name in the other requests when they read accessToken,
        // so all of them see the same stored values.
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        textView1 = (TextView) v.findViewById(R.id.textView1);
        textViewGestorCliente = (TextView) v.findViewById(R.id.textViewGestorCliente);
        linearLayoutBotton = (LinearLayout) v.findViewById(R.id.linearLayoutBotton);
        textView2 = (TextView) v.findViewById(R.id.textView2);
        editTextAssunto = (EditText) v.findViewById(R.id.editTextAssunto);
        textViewAssunto = (TextView) v.findViewById(R.id.textViewAssunto);
        scrollViewAssunto = (ScrollView) v.findViewById(R.id.scrollViewAssunto);

        editTextMensagem = (EditText) v.findViewById(R.id.editTextMensagem);
        imageViewSend = (ImageView) v.findViewById(R.id.imageViewSend);
        imageViewDelete = (ImageView) v.findViewById(R.id.imageViewDelete);
        listNotifications = (RecyclerView) v.findViewById(R.id.listNotifications);
        imageViewFunc = (ImageView) v.findViewById(R.id.imageViewFunc);
        imageViewCancelFunc = (ImageView) v.findViewById(R.id.imageViewCancelFunc);

        separator = (LinearLayout) v.findViewById(R.id.separator);

        relativeLayout1 = (RelativeLayout) v.findViewById(R.id.relativeLayout1);
        relativeLayout2 = (RelativeLayout) v.findViewById(R.id.relativeLayout2);

        // Recipient chooser with one black button per allClientManager entry. Picking one sets
        // clientManagerNum and clientManager together and shows them through setFuncionario.
        imageViewFunc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ArrayList<String> listButtons = new ArrayList<>();
                ArrayList<Integer> listButtonsDrawables = new ArrayList<>();
                ArrayList<View.OnClickListener> listButtonsFunctions = new ArrayList<>();


                final LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.send_not), mainActivity.getSafeString(R.string.scolha_o_profissiona));
                dialog.listButtonstype = 1;

                for(int i=0; i<allClientManager.length(); i++)
                {
                    try {
                        final JSONObject clientManagerTemp = allClientManager.getJSONObject(i);
                        // Example: areaResponsabilidade "X" and nickname "Y" give the label "X -
                        // Y", which becomes both the button text and clientManager when picked.
                        final String clientManagerAux = clientManagerTemp.getString("areaResponsabilidade") + " - " + clientManagerTemp.getString("nickname");
                        listButtons.add(clientManagerAux);
                        listButtonsDrawables.add(R.drawable.solid_button_background_black);
                        // Final copies are captured on each iteration, so each button's listener
                        // sets its own entry rather than the last one.
                        final String clientManagerNumAux = clientManagerTemp.getString("fk_numFuncionario");
                        View.OnClickListener listener;

                        listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                clientManagerNum = clientManagerNumAux;
                                clientManager = clientManagerAux;
                                setFuncionario();
                                dialog.hideDialog();
                            }
                        };

                        listButtonsFunctions.add(listener);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Unlike the back prompt, this dialog gets a separate cancel button with its own
                // listener and the custom_dialog_choose_resps layout for the button list.
                dialog._construct(mainActivity, mainActivity.getSafeString(R.string.send_not), mainActivity.getSafeString(R.string.scolha_o_profissiona),
                        null, null,
                        mainActivity.getSafeString(R.string.cancel), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.hideDialog();
                            }
                        }, R.layout.custom_dialog_choose_resps,
                        listButtons, listButtonsDrawables, listButtonsFunctions);
                dialog.showDialog();
            }
        });

        // With changeDest false, the cancel icon is hidden and never gets a listener, so a
        // recipient preset from the arguments stays fixed.
        if(changeDest) {
            imageViewCancelFunc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both the shown label and clientManagerNum are cleared here.
                    clientManager = "";
                    clientManagerNum = "";
                    textViewGestorCliente.setVisibility(View.INVISIBLE);
                    imageViewFunc.setVisibility(View.VISIBLE);
                    imageViewCancelFunc.setVisibility(View.GONE);
                }
            });
        }else{
            imageViewCancelFunc.setVisibility(View.GONE);
        }

        editTextMensagem.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        // Validation and posting both happen in sendNotification, which onTokenChange also calls
        // to resend.
        imageViewSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendNotification();
            }
        });

        // Delete asks for confirmation first. The confirm button starts
        // makeDeleteConversationRequest, and the second button only hides the dialog.
        imageViewDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ArrayList<String> listButtons = new ArrayList<>();
                ArrayList<Integer> listButtonsDrawables = new ArrayList<>();
                ArrayList<View.OnClickListener> listButtonsFunctions = new ArrayList<>();

                listButtons.add(mainActivity.getSafeString(R.string.historic_by_parameter_6));
                listButtons.add(mainActivity.getSafeString(R.string.cancel));

                listButtonsDrawables.add(R.drawable.solid_button_background_black);
                listButtonsDrawables.add(R.drawable.solid_button_background_red);

                View.OnClickListener listener;
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog stays open while the request runs; the response handlers hide
                        // it.
                        makeDeleteConversationRequest();
                    }
                };
                listButtonsFunctions.add(listener);

                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(dialog!=null) {
                            dialog.hideDialog();
                        }
                    }
                };
                listButtonsFunctions.add(listener);

                // Assigned to the field after the listeners are built. The listeners read the
                // field when clicked, and by then it holds this dialog.
                dialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.eliminate_consersation_confirmation_dialog_title), mainActivity.getSafeString(R.string.eliminate_consersation_confirmation_dialog_message),
                        listButtons, listButtonsDrawables, listButtonsFunctions);
                dialog.showDialog();
            }
        });

        // Runs on every layout pass and compares the root view's height with the visible window
        // frame to decide whether the keyboard is open.
        v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    Rect r = new Rect();
                    v.getWindowVisibleDisplayFrame(r);
                    int screenHeight = v.getRootView().getHeight();
                    // Example: a root height of 2000 px and a visible frame 1100 px tall give 900,
                    // which is above 500, so the padding drops to 0 and the bottom menu hides. A
                    // frame 1900 px tall gives 100, so the 60 dp padding and the menu return.
                    int keypadHeight = screenHeight - (r.bottom - r.top);
                    if (keypadHeight > 500) { // a large difference means the keyboard is probably open
                        v.setPadding(0, 0, 0, 0);
                        mainActivity.hideBottomMenu();
                    }
                    else {
                        // Padding and menu visibility change together on each pass, so the two
                        // always match.
                        v.setPadding(0,0,0, LayoutUtilities.dp2px(mainActivity, 60));
                        mainActivity.showBottomMenu();
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Deletes the whole thread for this member through a GET request. A non-zero success flag
     * closes the fragment with "update", so the previous screen can refresh. A zero flag shows a
     * toast and keeps the screen open. A JSON error or a network failure shows the
     * no-communication dialog. Each of these handled paths hides both the progress dialog and the
     * confirm dialog.
     */
    private void makeDeleteConversationRequest(){

        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

        RequestParams params = new RequestParams();
        params.put("fk_idFuncionarioMensagensAssunto",  fk_idFuncionarioMensagensAssunto);
        // numSocio comes from preferences; an empty string is sent when none is stored.
        params.put("numSocio", prefs.getString("numSocio", ""));

        // Each request copies the stored token into the static RestClient.currentToken just before
        // sending, reading it from preferences each time. The text "accessToken" is used when no
        // token is stored.
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.get("apiUsers.php?method=deleteAllNotificationOfClientOrEmployeeBySubject", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {

                String result = "";

                try {
                    // Every Java platform supports UTF-8, so this catch is not reached and result
                    // holds the decoded body.
                    result = new String(responseBytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject dataJsonResults = new JSONObject(result);
                    // The flag is read as text and parsed to an int. A value of 0 means the server
                    // reports that nothing was deleted.
                    Integer successDeleteAllNotificationOfClientOrEmployeeBySubject = Integer.parseInt(dataJsonResults.getString("successDeleteAllNotificationOfClientOrEmployeeBySubject"));

                    if(successDeleteAllNotificationOfClientOrEmployeeBySubject == 0) {

                        customProgres.hideProgress();
                        Toast.makeText(mainActivity, mainActivity.getSafeString(R.string.not_possivel_to_delete_conversation_toast_message) + "\n" + mainActivity.getSafeString(R.string.not_possivel_to_delete_conversation_toast_message2), Toast.LENGTH_LONG).show();

                    }else{

                        customProgres.hideProgress();

                        mainActivity.closeCurrentFragment("update", null);

                    }
                } catch (JSONException e) {
                    customProgres.hideProgress();
                    new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message))
                            .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                    e.printStackTrace();
                }
                // Hides the confirm dialog after the reply, whichever branch above ran.
                dialog.hideDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                customProgres.hideProgress();
                new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication) , mainActivity.getSafeString(R.string.no_comunication_message))
                        .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                dialog.hideDialog();
            }
        });
    }

    /**
     * Fetches every message of the thread. A reply whose status is outside 2xx starts a token
     * refresh with code 2 and stops. Otherwise the thread is marked read, the array is replaced
     * and setLayout redraws. A zero success flag or bad JSON shows a dialog without calling
     * setLayout.
     */
    private void
    getAllDetailsOfNotificationBySubject() {

        // Reset before each fetch; it is filled only from a successful reply below.
        getAllNotificationDetailsBySubject = new JSONArray();

        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

        RequestParams params = new RequestParams();
        params.put("fk_idFuncionarioMensagensAssunto",  fk_idFuncionarioMensagensAssunto);
        // The member number is sent under the key fk_numSocio here, but under numSocio in the
        // delete request.
        params.put("fk_numSocio", prefs.getString("numSocio", ""));

        // Reads the token from the prefs field, which is the same file the other requests reopen
        // by name.
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");

        RestClient.get("apiUsers.php?method=getAllNotificationDetailsOfClientBySubject", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {

                String result = "";

                try {
                    result = new String(responseBytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject dataJsonResults = new JSONObject(result);

                    if(dataJsonResults.has("status"))
                    {
                        // A status field outside 200 to 299 is handled as a token problem. For
                        // example, status 401 registers the observer, records code 2 and returns
                        // before anything is shown. A reply with no status field, or with 200,
                        // continues below.
                        if(dataJsonResults.getInt("status") < 200 || dataJsonResults.getInt("status") > 299 )
                        {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymSendNewNotificationFragment.this);

                            requestToReload = 2;

                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                            // The progress dialog stays up and is passed to generateAccessToken.
                            return;
                        }
                    }
                } catch (JSONException e) {
                    // Text that cannot be parsed is only logged here; changeReadedStatus still
                    // runs, then the second parse below fails too and shows the dialog.
                    e.printStackTrace();
                }
                // The thread is marked read once its reply is not a token refresh: marking it before
                // would let the mark's own refresh take the place of reloading the thread.
                changeReadedStatus();

                try {
                    JSONObject dataJsonResults = new JSONObject(result);
                    // A missing flag throws JSONException and leads to the no-communication dialog
                    // below.
                    Integer successGetAllNotificationDetailsBySubject = Integer.parseInt(dataJsonResults.getString("successGetAllNotificationDetailsBySubject"));


                    if(successGetAllNotificationDetailsBySubject == 0) {

                        customProgres.hideProgress();
                        new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication) , mainActivity.getSafeString(R.string.notification_1))
                                .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();

                    }else{
                        // The rows keep the server's order. CustomAdapter compares each row with
                        // the previous one for date headers, so each day gets one header only when
                        // the rows arrive in date order.
                        getAllNotificationDetailsBySubject = new JSONObject(result).getJSONArray("getAllNotificationDetailsBySubject");

                        // setLayout builds a new adapter each time, so a reload after sending
                        // redraws the whole list and scrolls to the last row.
                        setLayout();

                        customProgres.hideProgress();
                    }
                } catch (JSONException e) {
                    customProgres.hideProgress();
                    new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message))
                            .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                customProgres.hideProgress();
                new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message))
                        .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
            }
        });
    }

    /**
     * Shows the chosen recipient and makes the chooser icon INVISIBLE, which keeps its space in
     * the layout. The cancel icon appears only when changeDest allows clearing. Example:
     * cargoFuncionario "A" and clientManager "B" show "A: B"; with cargoFuncionario null, only "B"
     * is shown.
     */
    private void setFuncionario() {
        textViewGestorCliente.setVisibility(View.VISIBLE);
        if(changeDest) {
            imageViewCancelFunc.setVisibility(View.VISIBLE);
        }else{
            imageViewCancelFunc.setVisibility(View.GONE);
        }
        imageViewFunc.setVisibility(View.INVISIBLE);
        if(cargoFuncionario!=null){
            textViewGestorCliente.setText(cargoFuncionario + ": " + clientManager);
        }else {
            textViewGestorCliente.setText(clientManager);
        }
    }

    /**
     * Switches the screen between thread mode, when fk_idFuncionarioMensagensAssunto is non-empty,
     * and new-message mode, setting the visibility of each affected view in both branches. It then
     * attaches the list if messages were loaded. It runs from onCreateView or processBundle for
     * the form and after each successful fetch.
     */
    private void setLayout() {
        // The subject is decoded from non-lossy ASCII into both fields. In thread mode the
        // editable one is hidden, but its text still passes the subject check in sendNotification.
        editTextAssunto.setText(LayoutUtilities.decodeFromNonLossyAscii(assunto));
        textViewAssunto.setText(LayoutUtilities.decodeFromNonLossyAscii(assunto));

        if(fk_idFuncionarioMensagensAssunto.length()!= 0){
            textView1.setVisibility(View.GONE);
            textViewGestorCliente.setVisibility(View.INVISIBLE);
            imageViewFunc.setVisibility(View.INVISIBLE);
            textView2.setVisibility(View.GONE);
            editTextAssunto.setVisibility(View.INVISIBLE);
            textViewAssunto.setVisibility(View.VISIBLE);
            scrollViewAssunto.setVisibility(View.VISIBLE);
            imageViewDelete.setVisibility(View.VISIBLE);

            relativeLayout1.setVisibility(View.GONE);
            relativeLayout2.setVisibility(View.VISIBLE);

            // 55 dp is converted to pixels once, so every layout pass compares against the same
            // cap.
            final int max = LayoutUtilities.dp2px(mainActivity, 55);

            // limit the subject area height, wrapping when the content is shorter
            scrollViewAssunto.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    // Height of the scroll view's content. Example: where 55 dp is 165 px, content
                    // 120 px tall keeps WRAP_CONTENT, while content 300 px tall is capped at 165
                    // px and scrolls.
                    int h = scrollViewAssunto.getChildAt(0).getHeight();

                    // The cast holds only while the scroll view's parent in the layout is a
                    // RelativeLayout.
                    RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) scrollViewAssunto.getLayoutParams();
                    int height = rlp.height;

                    if(h<=max){
                        rlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    }else{
                        rlp.height = max;
                    }
                    // Only a change asks for a new layout; otherwise every layout pass asked for
                    // another and the screen never settled.
                    if (rlp.height != height)
                        scrollViewAssunto.setLayoutParams(rlp);
                }
            });
        }else{
            textView1.setVisibility(View.VISIBLE);
            textViewGestorCliente.setVisibility(View.VISIBLE);
            textView2.setVisibility(View.VISIBLE);
            editTextAssunto.setVisibility(View.VISIBLE);

            // An empty clientManager leaves the chooser icon visible. A name preset from the
            // arguments is shown at once through setFuncionario.
            if(clientManager.equals("")){
                textViewGestorCliente.setVisibility(View.INVISIBLE);
                imageViewFunc.setVisibility(View.VISIBLE);
            }else {
                setFuncionario();
            }

            textViewAssunto.setVisibility(View.GONE);
            scrollViewAssunto.setVisibility(View.GONE);
            imageViewDelete.setVisibility(View.GONE);

            relativeLayout1.setVisibility(View.VISIBLE);
            relativeLayout2.setVisibility(View.GONE);
        }

        // The array is null only in new-message mode, where no fetch has run, so no adapter is
        // set.
        if(getAllNotificationDetailsBySubject!=null) {
            CustomAdapter customAdapter = new CustomAdapter();
            listNotifications.setAdapter(customAdapter);

            LinearLayoutManager layoutManager = new LinearLayoutManager(mainActivity);
            listNotifications.setLayoutManager(layoutManager);

            // Example: 12 messages scroll to index 11, which puts the newest at the bottom of the
            // view.
            layoutManager.scrollToPosition(getAllNotificationDetailsBySubject.length() - 1);
        }

        // Applied in both modes, after the mode branch has set the other views.
        if(type == 4){
            linearLayoutBotton.setVisibility(View.GONE);
        }


    }

    /**
     * Posts a JSON body that marks the thread read for this member with statusLeitura 1, then
     * copies numberUnreadNotifications from the reply into the bottom menu badge. A status outside
     * 2xx starts a token refresh with code 4. Network failures are silent.
     */
    private void changeReadedStatus() {
        JSONObject notificationObject = new JSONObject();

        try {
            notificationObject.put("fk_idFuncionarioMensagensAssunto", fk_idFuncionarioMensagensAssunto);
            notificationObject.put("fk_idGrupoNotificacoes", fk_idGrupoNotificacoes);
            notificationObject.put("intervenient", prefs.getString("numSocio", ""));
            notificationObject.put("intervenientType", 1);
            notificationObject.put("notificationType", type);
            notificationObject.put("statusLeitura", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The body is sent as UTF-8 text built from the JSON object.
        StringEntity stringEntity = new StringEntity(notificationObject.toString(), "UTF-8");

        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        // Posts to Constants.BASE_URL plus the method path, with the JSON body.
        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiPushNotifications.php?method=setNotificationAsReaded", stringEntity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {

                String result = "";

                try {
                    result = new String(responseBytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject dataJsonResults = new JSONObject(result);

                    if(dataJsonResults.has("status"))
                    {
                        if(dataJsonResults.getInt("status") < 200 || dataJsonResults.getInt("status") > 299 )
                        {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymSendNewNotificationFragment.this);

                            // Code 4 makes onTokenChange call this method again, which rebuilds
                            // the body from the current fields.
                            requestToReload = 4;

                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject dataJsonResults = new JSONObject(result);
                    // getInt is used here only to check that the flag exists and is numeric. A
                    // missing flag throws and skips the badge update, and the value itself is not
                    // used.
                    dataJsonResults.getInt("successSetNotificationAsReaded");


                    if(dataJsonResults.has("numberUnreadNotifications"))
                    {
                        try{
                            // Example: "3" sets the badge text to "3" and calls updateNumber. A
                            // non-numeric value, or a null static mainBottomMenuFragment, is
                            // caught silently and the badge is left as it was.
                            Integer numNots= Integer.parseInt(dataJsonResults.getString("numberUnreadNotifications"));
                            MainBottomMenuFragment.mainBottomMenuFragment.numNotificacoes = String.valueOf(numNots);
                            MainBottomMenuFragment.mainBottomMenuFragment.updateNumber();

                        }catch(Exception e){

                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // A network failure leaves the badge unchanged and shows nothing.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

            }

        });
    }

    /**
     * Checks recipient, subject and body in that order and shows a toast for the first one
     * missing, then posts the message. On success in thread mode it clears the body and reloads
     * the thread. In new-message mode it clears both fields, shows any server title and message,
     * and then either closes or hands the new id to the list fragment.
     */
    public void sendNotification() {

        // Example: with a recipient chosen and a subject typed but an empty body, only the
        // notification_7 toast appears and nothing is sent.
        if(clientManagerNum.length() == 0){
            Toast.makeText(mainActivity, R.string.select_sender, Toast.LENGTH_SHORT).show();
            return;
        }else if(editTextAssunto.getText().toString().length() == 0){
            Toast.makeText(mainActivity, R.string.notification_6, Toast.LENGTH_SHORT).show();
            return;
        }else if(editTextMensagem.getText().toString().length() == 0) {
            Toast.makeText(mainActivity, R.string.notification_7, Toast.LENGTH_SHORT).show();
            return;
        }else{

            customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

            JSONObject messageObject = new JSONObject();
            StringEntity stringEntity = null;

            try {
                messageObject.put("fk_numSocio", prefs.getString("numSocio", ""));
                if(clientManagerNum.length() != 0){
                    messageObject.put("numFuncionario", clientManagerNum);
                }
                // Subject and body are encoded to non-lossy ASCII before sending, the inverse of
                // the decoding applied when they are shown.
                messageObject.put("assunto", LayoutUtilities.encodeToNonLossyAscii(editTextAssunto.getText().toString()));
                messageObject.put("mensagem", LayoutUtilities.encodeToNonLossyAscii(editTextMensagem.getText().toString()));
                // The thread id is sent only in thread mode; a new message leaves the key out.
                if(fk_idFuncionarioMensagensAssunto.length()!=0){
                    messageObject.put("fk_idFuncionarioMensagensAssunto", fk_idFuncionarioMensagensAssunto);
                }
                stringEntity = new StringEntity(messageObject.toString(), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }

            RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

            RestClient.postJson(mainActivity, Constants.BASE_URL, "apiUsers.php?method=sendNotificationToClientOrEmployee", stringEntity, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {

                    String result = "";

                    try {
                        result = new String(responseBytes, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    try {
                        JSONObject dataJsonResults = new JSONObject(result);

                        if(dataJsonResults.has("status"))
                        {
                            if(dataJsonResults.getInt("status") < 200 || dataJsonResults.getInt("status") > 299 )
                            {
                                mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                mAccessTokenUtilities.registerObserver(VirtualGymSendNewNotificationFragment.this);

                                // Code 1 makes onTokenChange call sendNotification again, which
                                // rereads the fields and so still sends the text they hold.
                                requestToReload = 1;

                                ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity ,mainActivity, customProgres );
                                return;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {

                        JSONObject dataJson = new JSONObject(result);
                        Integer successSendNotificationToClientManager = Integer.parseInt(dataJson.getString("successSendNotificationToClientManager"));

                        // Zero means the message was refused. The dialog uses the server's title
                        // and message if both are present, then the message alone, then the local
                        // notification_9 and notification_10 texts.
                        if(successSendNotificationToClientManager == 0) {

                            customProgres.hideProgress();

                            if(dataJson.has("message") && dataJson.has("title")){
                                new LayoutUtilities.CustomDialog(mainActivity, dataJson.getString("title"), dataJson.getString("message"))
                                        .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                            }else if(dataJson.has("message")){
                                new LayoutUtilities.CustomDialog(mainActivity, "", dataJson.getString("message"))
                                        .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                            }else {
                                new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.notification_9), mainActivity.getSafeString(R.string.notification_10))
                                        .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                            }

                        }else{

                            customProgres.hideProgress();

                            // In thread mode the subject is kept and only the body is cleared. The
                            // reload shows the progress dialog again, calls changeReadedStatus and
                            // redraws the list.
                            if(fk_idFuncionarioMensagensAssunto.length()!=0){
                                editTextMensagem.setText("");

                                getAllDetailsOfNotificationBySubject();

                            }else {
                                editTextAssunto.setText("");
                                editTextMensagem.setText("");

                                if (dataJson.has("message") && dataJson.has("title")) {
                                    new LayoutUtilities.CustomDialog(mainActivity, dataJson.getString("title"), dataJson.getString("message"))
                                            .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                                } else if (dataJson.has("message")) {
                                    new LayoutUtilities.CustomDialog(mainActivity, "", dataJson.getString("message"))
                                            .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                                }

                                // With fromNotifications false, the fragment closes with "update".
                                // With true, the new fk_idFuncionarioMensagens goes to the list
                                // fragment's update2; if that key is missing or not an int, or the
                                // static list fragment is null, the catch closes the fragment
                                // instead.
                                if(!fromNotifications) {
                                    mainActivity.closeCurrentFragment("update", null);
                                }else{
                                    try{
                                        Integer s = dataJson.getInt("fk_idFuncionarioMensagens");
                                        VirtualGymListNotificationsFragment.virtualGymListNotificationsFragment.update2(VirtualGymSendNewNotificationFragment.this, s);
                                    }catch(Exception e){
                                        mainActivity.closeCurrentFragment("update", null);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                        new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message))
                                .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    customProgres.hideProgress();
                    new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message))
                            .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                }

            });
        }
    }


    /**
     * Called by AccessTokenUtilities after a refresh. Status 1 repeats the request whose code is
     * stored in requestToReload; any other status logs out, but only while the fragment is still
     * attached.
     */
    @Override
    public void onTokenChange(Integer status) {

        if(status == 1) {
            if(this.requestToReload != null) {

                // Only one code is stored at a time, so at most one of these three calls runs.
                if(this.requestToReload == 1) {
                    sendNotification();
                }
                if(this.requestToReload == 2) {
                    getAllDetailsOfNotificationBySubject();
                }
                if(this.requestToReload == 4) {
                    changeReadedStatus();
                }
            }
            // Cleared after the repeat has started. The repeated request's reply arrives
            // asynchronously later, so a new failure can still store a fresh code.
            this.requestToReload = null;
        }else{
            // getActivity() returns null once the fragment is detached, and logout is then
            // skipped.
            if(getActivity()!=null) {
                mainActivity.logout();
            }
        }
    }

    /**
     * Binds one row per message of getAllNotificationDetailsBySubject, reading the outer field on
     * each call rather than a copy. For each row it decides whether to show the unread marker and
     * a date header, and which side the bubble goes on, from numFuncionarioRemetente and
     * numFuncionarioDestino.
     */
    public class CustomAdapter extends RecyclerView.Adapter<ViewHolder> {

        ArrayList<String> addedDates = new ArrayList<>();

        /**
         * Whether an unread row has been found, and that row's id. The initializer fills both
         * before any binding.
         */
        boolean addedUnRead = false;
        int idAddedUnRead = 0;

        {
            // The unread marker's row is found in list order, whatever order the rows are bound in.
            for (int i = 0; i < getAllNotificationDetailsBySubject.length() && !addedUnRead; i++) {
                JSONObject not = getAllNotificationDetailsBySubject.optJSONObject(i);
                // Example: among rows 0 to 4, if only rows 3 and 4 are unread incoming messages,
                // row 3's id is stored and the loop stops.
                if (not.optInt("statusLeitura") == 0 && !not.optString("numFuncionarioRemetente").equals("null") && not.optString("numFuncionarioDestino").equals("null")) {
                    addedUnRead = true;
                    idAddedUnRead = not.optInt("id_funcionarios_mensagens");
                }
            }
        }

        int scrollPosition = getAllNotificationDetailsBySubject.length() - 1;

        Context context = mainActivity;

        /**
         * Every row uses one layout that holds both bubbles; onBindViewHolder shows one and hides
         * the other.
         */
        @Override
        public ViewHolder
        onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(mainActivity).inflate(R.layout.item_list_notification_details_new, parent, false);

            ViewHolder viewHolder = new ViewHolder(view);

            return viewHolder;
        }

        /**
         * Each branch sets the visibility of the marker, the header and all bubble views, because
         * RecyclerView reuses holders and visibility from an earlier row must not carry over.
         */
        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, final int position) {

            try {
                JSONObject not = getAllNotificationDetailsBySubject.getJSONObject(position);

                String numSender = not.getString("numFuncionarioRemetente");
                String numDestination = not.getString("numFuncionarioDestino");

                // The unread marker goes on the first unread incoming row, meaning a sender is set
                // and no destination, matched by id_funcionarios_mensagens, so rebinding that row
                // keeps the marker. getString on
                // a JSON null returns the text "null", which is why the checks compare strings.
                if(((!addedUnRead &&  not.getInt("statusLeitura")== 0 && !numSender.equals("null") && numDestination.equals("null")) || not.getInt("id_funcionarios_mensagens") == idAddedUnRead)){
                    viewHolder.relativeLayoutNotRead.setVisibility(View.VISIBLE);
                    // Counts this row and every row after it. Example: 10 messages with the marker
                    // at position 6 give 10 - 6 = 4 in msg_notread_label.
                    viewHolder.textViewNumberUnread.setText(String.format(mainActivity.getSafeString(R.string.msg_notread_label), getAllNotificationDetailsBySubject.length()-position));
                    scrollPosition = position;
                    addedUnRead = true;
                    idAddedUnRead = not.getInt("id_funcionarios_mensagens");

                }else{
                    viewHolder.relativeLayoutNotRead.setVisibility(View.GONE);
                }

                // data_registo must match yyyy-MM-dd HH:mm:ss. Otherwise a ParseException ends
                // this bind, and the rest of the holder keeps what it showed before.
                java.util.Date dateNotification = formatDataBase.parse(not.getString("data_registo"));
                String date = formatDate.format(dateNotification);

                // A date header appears on the first row of each calendar date in list order, that
                // is on the first row or where the previous row has another date, whatever order
                // the rows are bound in.
                String previousDate = position == 0 ? "" : formatDate.format(formatDataBase.parse(getAllNotificationDetailsBySubject.getJSONObject(position - 1).getString("data_registo")));
                if(!date.equals(previousDate)) {
                    viewHolder.textViewDate.setVisibility(View.VISIBLE);
                    addedDates.add(date);

                    Calendar date2 = Calendar.getInstance();
                    date2.setTime(dateNotification);
                    Calendar date1 = Calendar.getInstance();
                    // The day count is the absolute gap in milliseconds cut to whole days.
                    // Example: a message 23 hours old gives 0 and the today label, 25 hours gives
                    // 1 and the yesterday label, 49 hours gives 2, and larger gaps show the
                    // formatted date.
                    long difference = Math.abs(date1.getTime().getTime() - date2.getTime().getTime());
                    long differenceDates = TimeUnit.DAYS.convert(difference, TimeUnit.MILLISECONDS);

                    if (differenceDates == 0) {//Hoje
                        not.put("addDate", mainActivity.getSafeString(R.string.today_label));
                        viewHolder.textViewDate.setText(mainActivity.getSafeString(R.string.today_label));
                    } else if (differenceDates == 1) {//ontem
                        not.put("addDate", mainActivity.getSafeString(R.string.yesterday_label));
                        viewHolder.textViewDate.setText(mainActivity.getSafeString(R.string.yesterday_label));
                    } else if (differenceDates == 2) {//anteontem
                        not.put("addDate", mainActivity.getSafeString(R.string.beforeyesterday_label));
                        viewHolder.textViewDate.setText(mainActivity.getSafeString(R.string.beforeyesterday_label));
                    } else {
                        not.put("addDate", date);
                        viewHolder.textViewDate.setText(date);
                    }
                }else{
                    viewHolder.textViewDate.setVisibility(View.GONE);
                }

                // Three cases follow from the two numbers. With neither set, the left bubble shows
                // the fixed logo. With only a destination set, the right bubble is used. With a
                // sender set, the left bubble shows that sender's photo.
                if(numSender.equals("null") && numDestination.equals("null")){//é uma mensagem da empresa
                    viewHolder.textViewMyMessage.setVisibility(View.GONE);
                    viewHolder.textViewMyMessageHour.setVisibility(View.GONE);

                    viewHolder.cardView.setVisibility(View.VISIBLE);
                    viewHolder.textViewProfMessage.setVisibility(View.VISIBLE);
                    viewHolder.textViewProfMessageHour.setVisibility(View.VISIBLE);

                    // The text is decoded from non-lossy ASCII, passed through extractUrls and
                    // then set as HTML or plain text. LinkMovementMethod makes the resulting links
                    // respond to taps.
                    LayoutUtilities.setTextViewTextAndCheckIfHTML(viewHolder.textViewProfMessage, LayoutUtilities.extractUrls(LayoutUtilities.decodeFromNonLossyAscii(not.getString("mensagem"))));

                    viewHolder.textViewProfMessage.setMovementMethod(LinkMovementMethod.getInstance());
                    int color = ContextCompat.getColor(mainActivity, R.color.text_view_link_color);
                    viewHolder.textViewProfMessage.setLinkTextColor(color);

                    viewHolder.textViewProfMessageHour.setText(formatHour.format(dateNotification));

                    // Set explicitly, because a reused holder may still show a sender's photo.
                    viewHolder.imageViewProf.setImageResource(R.drawable.logo_white);

                }else if(numSender.equals("null") && !numDestination.equals("null")){//eu sou o remetente
                    // Right-hand bubble for rows with only a destination; the card, left bubble
                    // and its time are hidden.
                    viewHolder.textViewMyMessage.setVisibility(View.VISIBLE);
                    viewHolder.textViewMyMessageHour.setVisibility(View.VISIBLE);

                    viewHolder.cardView.setVisibility(View.GONE);
                    viewHolder.textViewProfMessage.setVisibility(View.GONE);
                    viewHolder.textViewProfMessageHour.setVisibility(View.GONE);

                    LayoutUtilities.setTextViewTextAndCheckIfHTML(viewHolder.textViewMyMessage, LayoutUtilities.extractUrls(LayoutUtilities.decodeFromNonLossyAscii(not.getString("mensagem"))));

                    viewHolder.textViewMyMessage.setMovementMethod(LinkMovementMethod.getInstance());
                    int color = ContextCompat.getColor(mainActivity, R.color.text_view_link_color);
                    viewHolder.textViewMyMessage.setLinkTextColor(color);

                    viewHolder.textViewMyMessageHour.setText(formatHour.format(dateNotification));

                }else // outro é o remetente
                {
                    viewHolder.textViewMyMessage.setVisibility(View.GONE);
                    viewHolder.textViewMyMessageHour.setVisibility(View.GONE);

                    viewHolder.cardView.setVisibility(View.VISIBLE);
                    viewHolder.textViewProfMessage.setVisibility(View.VISIBLE);
                    viewHolder.textViewProfMessageHour.setVisibility(View.VISIBLE);

                    LayoutUtilities.setTextViewTextAndCheckIfHTML(viewHolder.textViewProfMessage, LayoutUtilities.extractUrls(LayoutUtilities.decodeFromNonLossyAscii(not.getString("mensagem"))));

                    viewHolder.textViewProfMessage.setMovementMethod(LinkMovementMethod.getInstance());
                    int color = ContextCompat.getColor(mainActivity, R.color.text_view_link_color);
                    viewHolder.textViewProfMessage.setLinkTextColor(color);

                    viewHolder.textViewProfMessageHour.setText(formatHour.format(dateNotification));

                    if(numSender.equals("null") || numSender.equals("null")){
                        //Não fazer nada porque a imagem sera a do logo
                    }else {

                        // The photo address is built from the sender number.
                        String profURL = "https://cdn.gymapp.example/images/club/users/employees/" + numSender + ".jpg";

                        // The logo shows while the photo loads and if loading fails. The two
                        // memoryPolicy calls add NO_CACHE and NO_STORE together, so Picasso
                        // neither reads the photo from nor writes it to its memory cache.
                        Picasso.get().load(profURL).error(R.drawable.logo_white).placeholder(R.drawable.logo_white).memoryPolicy(MemoryPolicy.NO_CACHE).memoryPolicy(MemoryPolicy.NO_STORE).into(viewHolder.imageViewProf);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns the outer array's length at the time of the call.
         */
        @Override
        public int getItemCount() {
            return getAllNotificationDetailsBySubject.length() ;
        }
    }

    /**
     * Holds the row's views, found once per inflated layout, so binding does not search for them
     * again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        TextView textViewDate, textViewMyMessage, textViewMyMessageHour, textViewProfMessage, textViewProfMessageHour, textViewNumberUnread;
        CardView cardView;
        ImageView imageViewProf;
        RelativeLayout relativeLayoutNotRead;
        View vi;

        public ViewHolder(View v) {
            super(v);

            this.vi = v;

            textViewDate = (TextView) v.findViewById(R.id.textViewDate);

            textViewMyMessage = (TextView) this.vi.findViewById(R.id.textViewMyMessage);
            textViewMyMessageHour = (TextView) this.vi.findViewById(R.id.textViewMyMessageHour);

            cardView = (CardView) this.vi.findViewById(R.id.cardView);
            imageViewProf = (ImageView) this.vi.findViewById(R.id.imageViewProf);
            textViewProfMessage = (TextView) this.vi.findViewById(R.id.textViewProfMessage);
            textViewProfMessageHour = (TextView) this.vi.findViewById(R.id.textViewProfMessageHour);

            textViewNumberUnread = (TextView) this.vi.findViewById(R.id.textViewNumberUnread);
            relativeLayoutNotRead = (RelativeLayout) this.vi.findViewById(R.id.relativeLayoutNotRead);
        }
    }

}
