/*
 * Registers a new app account from a username, a password typed twice and a registration code. On
 * creation it first binds and decorates the form in importarAssets and then asks the server
 * whether the "request a code" link should be shown. Submitting validates the fields locally,
 * posts them as JSON and, on a success code, stores the returned member profile in the
 * "com.virtualgym" preferences before logging in through LoginUtilities and opening MainActivity.
 * Every other numbered result code is turned into an alert dialog. A static field exposes the
 * latest instance so that setRegistCode can fill and lock the code field from outside.
 */
package com.belvidex.village.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.village.R;
import com.belvidex.village.library.Constants;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.village.navigationdrawer.MainActivity;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymRegistActivity extends AppCompatActivity {
    /**
     * All four inputs are bound in importarAssets and stay null until it runs, so nothing may
     * touch them before onCreate reaches that call.
     */
    private EditText editTextUsername, editTextPassword, editTextRepeatPassword, editTextCustomerRegistCode;
    /**
     * Declared as a LinearLayout and used as a clickable link, visible only when the server
     * answers 1 to getSendEmailToClients.
     */
    private LinearLayout textViewRequestCode;
    private Button bt_registUser;
    /**
     * numSocio through numEsquema are filled from the getUser array of a successful registration
     * and then copied into preferences under the same key names.
     */
    private String numSocio;
    private String nome;
    private String email;
    private String id_planoTreino;
    private String numEsquema;
    /**
     * errorMsg and errorTitle are cleared before each request, and onSuccess shows a dialog at its
     * end only when errorMsg is non-null.
     */
    private String errorMsg;
    private String errorTitle;
    /**
     * Opened in importarAssets on the "com.virtualgym" file; it is the same file that registUser
     * writes the profile and code into.
     */
    SharedPreferences prefs;
    static final int DATE_DIALOG_ID = 100;

    /**
     * Assigned in onCreate, so it always refers to the most recently created instance of this
     * screen.
     */
    public static VirtualGymRegistActivity virtualGymRegistActivity;
    private TextView textViewNaoECliente;
    ArrayList<String> AllGyms;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Locks the screen to portrait, and the pan mode keeps the layout size fixed when the
        // keyboard opens; the scroll adjustment in importarAssets depends on that fixed size.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        virtualGymRegistActivity = this;
        AccessTokenUtilities.maxRequest = 0;
        setContentView(R.layout.register);
        Objects.requireNonNull(getSupportActionBar()).hide();


        // Must follow setContentView because it uses findViewById, and must precede the request
        // below because the response handlers use textViewRequestCode.
        importarAssets();


        RequestParams params = new RequestParams();
        // Asks the server whether clients may request a registration code by email, and shows or
        // hides the link from the answer.
        RestClient.get("api.php?method=getSendEmailToClients", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] response) {
                // called when response HTTP status is "200 OK"
                String responseString = "";
                try {
                    // UTF-8 is always supported on Android, so the catch only prints the error,
                    // and the response is then parsed from an empty string.
                    responseString = new String(response, "UTF-8");

                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                JSONObject jsonObject;
                try {

                    jsonObject = new JSONObject(responseString);
                    // getInt throws when the key is missing or not numeric; the catch only prints
                    // the error, so the link keeps whatever visibility the layout gave it.
                    Integer successGetSendEmailToClients = jsonObject.getInt("successGetSendEmailToClients");
                    // Only the value 1 shows and wires the link; 0, any other number and a failed
                    // request (onFailure) all hide it.
                    if (successGetSendEmailToClients == 1) {
                        textViewRequestCode.setVisibility(View.VISIBLE);

                        textViewRequestCode.setClickable(true);
                        textViewRequestCode.setOnClickListener(new Button.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                requestRegCode();
                            }
                        });
                    } else if (successGetSendEmailToClients == 0) {

                        textViewRequestCode.setVisibility(View.GONE);
                    } else {
                        textViewRequestCode.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] errorResponse, Throwable e) {
                textViewRequestCode.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Puts a code into the field and disables editing, and it also hides both the request-code
     * link and the "not a client" link so the user can't leave this path.
     */
    public void setRegistCode(String code) {
        editTextCustomerRegistCode.setText(code);
        editTextCustomerRegistCode.setEnabled(false);
        textViewRequestCode.setVisibility(View.GONE);
        textViewNaoECliente.setVisibility(View.GONE);
    }



    @Override
    protected void onResume() {
        super.onResume();
    }

    public void importarAssets() {
        textViewNaoECliente = findViewById(R.id.textViewNaoECliente);

        editTextUsername = findViewById(R.id.editTextUsername);
        // Each field gets a left icon whose size comes from dp2px, which is given 20 here and 18
        // for the code field.
        LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextUsername, R.drawable.user_login, LayoutUtilities.dp2px(getApplicationContext(), 20));

        editTextPassword = findViewById(R.id.editTextPassword);
        LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextPassword, R.drawable.pass_login, LayoutUtilities.dp2px(getApplicationContext(), 20));


        editTextRepeatPassword = findViewById(R.id.editTextRepeatPassword);
        LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextRepeatPassword, R.drawable.pass_login, LayoutUtilities.dp2px(getApplicationContext(), 20));

        editTextCustomerRegistCode = findViewById(R.id.editTextCustomerRegistCode);
        LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextCustomerRegistCode, R.drawable.cod_reg_login, LayoutUtilities.dp2px(getApplicationContext(), 18));

        textViewRequestCode = findViewById(R.id.textViewRequestCode);

        bt_registUser = findViewById(R.id.bt_registUser);

        prefs = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        // Only changes the button's text colour, light grey (#D2D2D2) while any of the four fields
        // is empty and dark (#3C3C3C) once all have text; the button stays clickable either way,
        // and registUser(View) repeats the emptiness check.
        TextWatcher inputTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (editTextUsername.length() == 0 || editTextPassword.length() == 0 || editTextRepeatPassword.length() == 0 || editTextCustomerRegistCode.length() == 0) {
                    bt_registUser.setTextColor(Color.parseColor("#D2D2D2"));

                } else {
                    bt_registUser.setTextColor(Color.parseColor("#3C3C3C"));
                }
            }
        };
        // One shared watcher is registered on all four fields, so an edit in any of them
        // re-evaluates all four.
        editTextUsername.addTextChangedListener(inputTextWatcher);
        editTextPassword.addTextChangedListener(inputTextWatcher);
        editTextRepeatPassword.addTextChangedListener(inputTextWatcher);
        editTextCustomerRegistCode.addTextChangedListener(inputTextWatcher);
        // Appends AllCaps after the field's existing filters instead of replacing them, so length
        // limits set in the layout still apply; with one existing filter the new array has two,
        // with AllCaps last.
        InputFilter[] filters = editTextCustomerRegistCode.getFilters();
        InputFilter[] newFilters = new InputFilter[filters.length + 1];
        System.arraycopy(filters, 0, newFilters, 0, filters.length);
        newFilters[filters.length] = new InputFilter.AllCaps();
        editTextCustomerRegistCode.setFilters(newFilters);

        // Prefills the code saved by an earlier successful registration (see the codRegisto write
        // in registUser).
        if (prefs.contains("codRegisto")) {
            editTextCustomerRegistCode.setText(prefs.getString("codRegisto", ""));
        }

        this.textViewNaoECliente.setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), VirtualGymRegistLeadStep.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.imageViewBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Only in the package named com.belvidex.Demos is the code field forced visible and tied
        // to club lookup.
        if (getPackageName().equals("com.belvidex.Demos")) {
            editTextCustomerRegistCode.setVisibility(View.VISIBLE);
            // The club code is prefilled, with focus moved on to the username, only when all three
            // keys clubCode, GYM_NAME and GYM_NAME_LONG are present.
            if (prefs.contains("clubCode") && prefs.contains("GYM_NAME") && prefs.contains("GYM_NAME_LONG")) {
                editTextCustomerRegistCode.setText(prefs.getString("clubCode", ""));
                editTextUsername.requestFocus();
            }

            editTextCustomerRegistCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Runs when focus leaves the field, passing the typed code and the localized
                    // error text to Constants.updateGymName.
                    if (!hasFocus) {
                        Constants.updateGymName(VirtualGymRegistActivity.this, editTextCustomerRegistCode.getText().toString(), getString(R.string.club_code_error_message));
                    }
                }
            });
        }

        //Ajustar scrollView ao dispositivo para usar o botao no fim quando o teclado aparecer
        final ScrollView scrollView = findViewById(R.id.scrollView);

        // Runs once after the first layout pass, when real heights are known; the listener removes
        // itself first so that the setLayoutParams call below does not trigger it again.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int contentHeight = findViewById(R.id.linearLayoutScrollView).getHeight();
                // Only when the content plus padding is taller than the visible scroll area is the
                // button's bottom margin reduced by the overflow.
                if (scrollView.getHeight() < scrollView.getPaddingTop() + contentHeight + scrollView.getPaddingBottom()) {
                    // Example in pixels: height 600, padding 20 and 20, content 700 gives an
                    // overflow of 700 + 40 - 600 = 140, so a bottom margin of 200 becomes 60.
                    int distanceToscroll = contentHeight + scrollView.getPaddingTop() + scrollView.getPaddingBottom() - scrollView.getHeight();
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bt_registUser.getLayoutParams();
                    params.bottomMargin = params.bottomMargin - distanceToscroll;
                    // The margin never goes below the pixel value of 20 dp; a margin of 60 - 140 =
                    // -80 would be clamped back to that value.
                    if (params.bottomMargin <= LayoutUtilities.dp2px(getApplicationContext(), 20)) {
                        params.bottomMargin = LayoutUtilities.dp2px(getApplicationContext(), 20);
                    }

                    bt_registUser.setLayoutParams(params);
                }
            }
        });
    }

    /**
     * Hides the keyboard from the focused view's window.
     */
    private void hideKeyboard() {

        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            // getCurrentFocus returns null when no view has focus, and the resulting exception is
            // caught and printed instead of stopping the submit.
            mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Local check before any network call: with an empty field it returns silently, with different
     * passwords it shows the regist_4 toast, and only otherwise does it send the request.
     */
    public void registUser(View v) throws UnsupportedEncodingException, JSONException {
        hideKeyboard();
        if (editTextUsername.length() == 0 || editTextPassword.length() == 0 || editTextRepeatPassword.length() == 0 || editTextCustomerRegistCode.length() == 0) {
            // nothing happens until every field is filled
        } else if (!editTextPassword.getText().toString().equals(editTextRepeatPassword.getText().toString())) {
            Toast toast = Toast.makeText(this, R.string.regist_4, Toast.LENGTH_SHORT);
            toast.show();
        } else {
            // Disabled so that repeated taps can't send duplicate requests; both onSuccess and
            // onFailure enable it again.
            bt_registUser.setEnabled(false);
            errorMsg = null;
            errorTitle = null;
            registUser();
        }
    }

    /**
     * Sends the form as a JSON body and handles the numbered result; it can be called directly,
     * but the field checks live only in registUser(View).
     */
    public void registUser() throws JSONException {
        errorMsg = null;
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("username", editTextUsername.getText().toString());
        jsonParams.put("password", editTextPassword.getText().toString());
        // The code is upper-cased again here, so the request is uppercase whatever text reached
        // the field.
        jsonParams.put("codigoRegisto", editTextCustomerRegistCode.getText().toString().toUpperCase());
        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
        RestClient.postJson(
                VirtualGymRegistActivity.this,
                Constants.BASE_URL,
                "apiUsers.php?method=registClient",
                entity,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] response) {
                        // called when response HTTP status is "200 OK"
                        bt_registUser.setEnabled(true);
                        String responseString = "";
                        try {
                            responseString = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e1) {
                            e1.printStackTrace();
                        }
                        try {
                            // Both "success" and the "getUser" array are read before any branch,
                            // so if either is missing the JSONException skips every branch and the
                            // catch sets only errorTitle.
                            String success = new JSONObject(responseString).getString("success");
                            JSONArray jsonArray = new JSONObject(responseString).getJSONArray("getUser");
                            if (Integer.parseInt(success) == 1) {
                                // Each element overwrites the same fields, so the last user in the
                                // array is the one stored; an empty array leaves the values from
                                // any earlier response in place.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject obj = jsonArray.getJSONObject(i);
                                    numSocio = obj.getString("numSocio");
                                    nome = obj.getString("nome");
                                    email = obj.getString("email");
                                    id_planoTreino = obj.getString("MAX(id_planoTreino)");
                                    numEsquema = obj.getString("MAX(numEsquema)");
                                    // The server sends the text "null" when no plan exists; the
                                    // plan id and scheme number are then cleared together so they
                                    // are never stored half set.
                                    if (id_planoTreino.equalsIgnoreCase("null")) {
                                        id_planoTreino = null;
                                        numEsquema = null;
                                    }
                                }
                                SharedPreferences prefs = getSharedPreferences("com.virtualgym", MODE_PRIVATE);
                                SharedPreferences.Editor edit = prefs.edit();

                                edit.putString("username", editTextUsername.getText().toString());
                                edit.putString("password", editTextPassword.getText().toString());
                                edit.putString("numSocio", numSocio);
                                edit.putString("nome", nome);
                                edit.putString("email", email);
                                edit.putString("id_planoTreino", id_planoTreino);
                                edit.putString("numEsquema", numEsquema);
                                // commit writes synchronously, so the profile is saved before
                                // loginUser below receives the same preferences.
                                edit.commit();

                                // Saves the upper-cased code so that importarAssets can prefill it
                                // next time this screen opens.
                                prefs.edit().putString("codRegisto", editTextCustomerRegistCode.getText().toString().toUpperCase()).apply();
                                // Logs in at once with the just-registered credentials; on success
                                // CLEAR_TOP with NEW_TASK opens MainActivity and this screen
                                // finishes, while error and update callbacks stay here.
                                LoginUtilities.loginUser(VirtualGymRegistActivity.this, prefs, editTextUsername.getText().toString(), editTextPassword.getText().toString(),
                                        new LoginUtilities.LoginResult() {
                                            @Override
                                            public void success(String username, String password) {
                                                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(intent);
                                                finish();
                                            }

                                            @Override
                                            public void error(String title, String error) {
                                                showAlertDialogMessage(title, error);
                                            }

                                            @Override
                                            public void updateApp() {
                                                LoginUtilities.showUpdateMessage(VirtualGymRegistActivity.this);
                                            }
                                        });

                            } else if (Integer.parseInt(success) == 2) {

                                if (new JSONObject(responseString).has("message")) {
                                    showAlertDialogMessage(getString(R.string.regist_5), new JSONObject(responseString).getString("message"));
                                } else {
                                    showAlertDialogMessage(getString(R.string.regist_5), getString(R.string.regist_6));
                                }

                            } else if (Integer.parseInt(success) == 3) {
                                if (new JSONObject(responseString).has("message")) {
                                    showAlertDialogMessage(getString(R.string.regist_5), new JSONObject(responseString).getString("message"));
                                } else {
                                    showAlertDialogMessage(getString(R.string.regist_5), getString(R.string.regist_7));
                                }
                            } else if (Integer.parseInt(success) == 4) {
                                if (new JSONObject(responseString).has("message")) {
                                    showAlertDialogMessage(getString(R.string.regist_5), new JSONObject(responseString).getString("message"));
                                } else {
                                    showAlertDialogMessage(getString(R.string.regist_5), getString(R.string.regist_8));
                                }
                            } else if (Integer.parseInt(success) == 5) {
                                if (new JSONObject(responseString).has("message")) {
                                    showAlertDialogMessage(getString(R.string.regist_5), new JSONObject(responseString).getString("message"));
                                } else {
                                    showAlertDialogMessage(getString(R.string.regist_5), getString(R.string.regist_9));
                                }
                            } else if (Integer.parseInt(success) == 6) {
                                if (new JSONObject(responseString).has("message")) {
                                    showAlertDialogMessage(getString(R.string.regist_5), new JSONObject(responseString).getString("message"));
                                } else {
                                    showAlertDialogMessage(getString(R.string.regist_5), getString(R.string.regist_10));
                                }
                            } else if (Integer.parseInt(success) == 7) {
                                if (new JSONObject(responseString).has("message")) {
                                    showAlertDialogMessage(getString(R.string.regist_5), new JSONObject(responseString).getString("message"));
                                } else {
                                    showAlertDialogMessage(getString(R.string.regist_5), getString(R.string.regist_11));
                                }
                            } else if (Integer.parseInt(success) == 8) {
                                if (new JSONObject(responseString).has("message")) {
                                    showAlertDialogMessage(getString(R.string.regist_5), new JSONObject(responseString).getString("message"));
                                } else {
                                    showAlertDialogMessage(getString(R.string.regist_5), getString(R.string.regist_12));
                                }
                            } else if (Integer.parseInt(success) == 0) {
                                if (new JSONObject(responseString).has("message")) {
                                    showAlertDialogMessage(getString(R.string.regist_5), new JSONObject(responseString).getString("message"));
                                } else {
                                    showAlertDialogMessage(getString(R.string.regist_5), getString(R.string.regist_13));
                                }
                            } else {
                                // For any other code, an error is queued only when getUser is
                                // empty; it is shown by the errorMsg check after the try block.
                                if (jsonArray.length() == 0) {
                                    errorTitle = getString(R.string.error_label);
                                    errorMsg = getString(R.string.login_labels_11);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            errorTitle = "Error regist";
                        }
                        // Shows the deferred error from the unknown-code branch; the numbered
                        // branches have already shown their own dialogs.
                        if (errorMsg != null) {
                            showAlertDialogMessage(errorTitle, errorMsg);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                        bt_registUser.setEnabled(true);
                        // Runs on transport errors and non-2xx statuses: the button is enabled
                        // again and the response body is ignored in favour of a generic
                        // no-communication message.
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    }
                }
        );
    }

    /**
     * Opens the screen that requests a registration code; it is only reachable once the link is
     * made clickable in onCreate.
     */
    public void requestRegCode() {
        Intent intent = new Intent(getApplicationContext(), VirtualGymRequestRegistCodeActivity.class);
        startActivity(intent);
    }

    /**
     * Builds a dialog with one button labelled settings_fragment_4 and a null action, used for
     * every error message on this screen.
     */
    private void showAlertDialogMessage(String title, String message) {
        new LayoutUtilities.CustomDialog(VirtualGymRegistActivity.this, title, message)
                .setNegativeLabel(getString(R.string.settings_fragment_4), null)
                .showDialog();

    }

}
