/*
 * Starts a password recovery for a member who is not logged in. onCreate sets the layout and hands
 * off to importarAssets, which wires the back arrow, the text watcher and the button; the button
 * calls recoverPassword. recoverPassword checks the input, picks the e-mail or username endpoint,
 * posts a JSON body and turns the server's answer into a dialog. The button's enabled state is
 * shared between the watcher and the request: it is turned off while a request is in flight and
 * turned back on in both response callbacks.
 */
package com.belvidex.village.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.village.R;
import com.belvidex.village.library.Constants;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Password recovery, opened from the login screen when the gym can e-mail its clients. The member
 * types the username or the e-mail; text with an "@" is sent as the e-mail, anything else as the
 * username, and the server's answer is shown.
 */
public class VirtualGymForgotPasswordActivity extends AppCompatActivity {

    private EditText editTextUsernameOrEmail;
    private Button bt_recoverPassword;
    /**
     * Shown before each request and hidden first thing in both callbacks, so every show is paired
     * with a hide.
     */
    private LayoutUtilities.CustomProgressDialog customProgres;
    SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_password);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ActionBar actionBar = getSupportActionBar();
        // Themes without an action bar give null here, so it is hidden only when one exists.
        if (actionBar != null)
            actionBar.hide();
        // Must come after setContentView, because importarAssets looks up views in that layout.
        importarAssets();
    }

    private void importarAssets() {
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        prefs = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        editTextUsernameOrEmail = findViewById(R.id.editTextUsernameOrEmail);
        bt_recoverPassword = findViewById(R.id.bt_recoverPassword);
        LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextUsernameOrEmail, R.drawable.user_login, LayoutUtilities.dp2px(getApplicationContext(), 14));

        findViewById(R.id.imageViewBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes only this screen, returning to the screen that opened it.
                finish();
            }
        });

        editTextUsernameOrEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The button is enabled only while the field holds something other than spaces.
                if (s.toString().trim().length() == 0) {
                    bt_recoverPassword.setEnabled(false);
                    bt_recoverPassword.setTextColor(Color.parseColor("#D2D2D2"));
                } else {
                    bt_recoverPassword.setEnabled(true);
                    bt_recoverPassword.setTextColor(Color.parseColor("#000000"));
                }
            }
        });
        // The last username used on this device is offered; setting it also runs the watcher.
        editTextUsernameOrEmail.setText(prefs.getString("username", ""));

        bt_recoverPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recoverPassword();
            }
        });
    }

    public void recoverPassword() {
        hideKeyboard();
        // Trimmed, so " joe " is sent as "joe"; the length check below also covers direct calls
        // made while the field is blank.
        String usernameOrEmail = editTextUsernameOrEmail.getText().toString().trim();
        if (usernameOrEmail.length() == 0)
            return;

        final boolean withEmail = usernameOrEmail.contains("@");
        // An invalid e-mail stops here, before the button is disabled or any request is made.
        if (withEmail && !VirtualGymRegistCodeConfirmEmailActivity.isEmailValid(usernameOrEmail)) {
            showAlertDialogMessage(getString(R.string.warning), getString(R.string.forgot_password_invalid_email));
            return;
        }

        JSONObject jsonParams = new JSONObject();
        try {
            // JSONException is a checked exception, so the catch is needed; with a string key and
            // a string value it is not expected to fire.
            jsonParams.put(withEmail ? "email" : "username", usernameOrEmail);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The body is encoded as UTF-8, so accented usernames reach the server intact.
        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

        // The button stays disabled until the answer arrives, so the request is not sent twice.
        bt_recoverPassword.setEnabled(false);
        customProgres.showProgress(this, getString(R.string.wait_progress_dialog_message), true);

        // The member is not logged in here, so the request goes out without a token.
        RestClient.currentToken = "";
        // Each endpoint answers with its own success flag name, so the key is chosen once and
        // captured by the handler.
        final String successKey = withEmail ? "successGenerateTokenToRecoverPasswordWithEmail" : "successGenerateTokenToRecoverPassword";
        RestClient.postJson(this, Constants.BASE_URL, withEmail ? Constants.FORGOT_PASSWORD_WITH_EMAIL_URL : Constants.FORGOT_PASSWORD_URL, entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The progress is hidden and the button re-enabled before parsing, so every
                // outcome below leaves the screen usable again.
                customProgres.hideProgress();
                bt_recoverPassword.setEnabled(true);
                String response = "";
                try {
                    // UTF-8 is always supported, so the catch only satisfies the compiler; if it
                    // did fire, response would stay "", the JSONObject constructor would throw,
                    // and the generic error would be shown.
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String title = jsonObject.has("title") ? jsonObject.getString("title") : "";
                    // getString followed by parseInt accepts the flag whether the server sends 1
                    // or "1"; a missing key or a non-number throws and ends in the generic error.
                    if (Integer.parseInt(jsonObject.getString(successKey)) == 1) {
                        String message = jsonObject.has("message") ? jsonObject.getString("message") : getString(R.string.forgot_password_sent);
                        // After the recovery e-mail is sent the member goes back to the login.
                        new LayoutUtilities.CustomDialog(VirtualGymForgotPasswordActivity.this, title, message)
                                .setNegativeLabel(getString(R.string.settings_fragment_4), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        finish();
                                    }
                                }).showDialog();
                    } else {
                        String message = jsonObject.has("message") ? jsonObject.getString("message") : getString(R.string.forgot_password_not_found);
                        // An empty server title falls back to the generic warning title.
                        showAlertDialogMessage(title.equals("") ? getString(R.string.warning) : title, message);
                    }
                } catch (Exception e) {
                    // Catches any parsing or format failure, not only JSON errors, so malformed
                    // answers still reach a dialog.
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                customProgres.hideProgress();
                bt_recoverPassword.setEnabled(true);
                // Reached on network errors and on HTTP statuses outside the success range.
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });
    }

    private void showAlertDialogMessage(String title, String message) {
        // A dialog with a single button labelled settings_fragment_4, which carries no extra
        // action.
        new LayoutUtilities.CustomDialog(this, title, message)
                .setNegativeLabel(getString(R.string.settings_fragment_4), null).showDialog();
    }

    private void hideKeyboard() {
        // Called before the request starts, so the keyboard is closed while the progress and the
        // dialogs are shown.
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            // getCurrentFocus() can be null; the catch keeps the request going.
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
