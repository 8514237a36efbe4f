/*
 * Runs the login screen: it binds the views, sets up the password visibility toggle and
 * Enter-to-login, and asks the server whether the forgot-password email is available. On the
 * package named "com.belvidex.Demos" it also shows a club-code field with a drop-down of saved
 * clubs, which are read from and written back to SharedPreferences. Login itself is handed to
 * LoginUtilities.loginUser, and a successful result opens MainActivity. importAssets must run
 * before any listener is attached, because it is the only place the view fields are assigned. The
 * forgot-password click handler is installed later, from the asynchronous verifyEmail callback.
 */
package com.belvidex.village.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.village.R;
import com.belvidex.village.library.Constants;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.navigationdrawer.MainActivity;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every view field below is null until importAssets assigns it; code that touches a field before
 * that call in onCreate would throw NullPointerException.
 */
public class VirtualGymLoginActivity extends AppCompatActivity {
    private EditText editTextCustomerRegistCode;
    private EditText editTextUsername;
    private EditText editTextPassword;
    private Button buttonLogin;
    /**
     * The private "com.virtualgym" preferences file, opened in importAssets. It holds "username",
     * "clubCode", "GYM_NAME", "GYM_NAME_LONG", the "allLogins" JSON array, and one JSON object per
     * saved club stored under that club's code string.
     */
    SharedPreferences prefs;
    private LayoutUtilities.CustomProgressDialog customProgres;
    private ImageView imageViewShowHidePass;
    /**
     * Starts true, so the first tap on the eye icon switches the password to readable text.
     */
    Boolean passwordHidden = true;
    private LinearLayout linearLayoutEditTextCustomerRegistCode;
    private LinearLayout linearLayoutGyms;
    private LinearLayout bt_forgotpassword;
    private LinearLayout linearLayoutSeparator1;
    private LinearLayout linearLayoutSeparator2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // requireNonNull throws at once if the theme supplies no support action bar, instead of
        // failing later with a vague error.
        Objects.requireNonNull(getSupportActionBar()).hide();
        // Must stay ahead of the listener setup below, since editTextPassword and
        // imageViewShowHidePass are null until this call binds them.
        importAssets();
        // Obtain menuTitles
        VirtualGymMainLoginActivity.getMenuTitles(getApplicationContext());
        // Each tap flips passwordHidden, then swaps both the icon and the transformation method to
        // match the new state.
        imageViewShowHidePass.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passwordHidden = !passwordHidden;
                if (passwordHidden) {
                    imageViewShowHidePass.setImageResource(R.drawable.show_pass);
                    editTextPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    // Changing the transformation method can move the cursor, so it is put back at
                    // the end of the current text.
                    editTextPassword.setSelection(editTextPassword.getText().length());
                } else {
                    imageViewShowHidePass.setImageResource(R.drawable.ver_filtro);
                    editTextPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    editTextPassword.setSelection(editTextPassword.getText().length());
                }
            }
        });
        // The listener does not check the key action, so any Enter event starts a login attempt;
        // returning true consumes the key, and false lets every other key reach the field.
        editTextPassword.setOnKeyListener(new android.view.View.OnKeyListener() {
            @Override
            public boolean onKey(android.view.View v, int keyCode, KeyEvent event) {
                // The "enter" key starts the login
                if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
                    connectToServer_DataBase();
                    return true;
                }
                return false;
            }
        });
        // Runs last. Until its network callback arrives, bt_forgotpassword has no click listener
        // from this class.
        verifyEmail();

    }

    /**
     * Binds views, sets up field decorations and colours, loads saved preferences, and picks the
     * club-code layout based on the package name.
     */
    private void importAssets() {
        linearLayoutSeparator1 = findViewById(R.id.linearLayoutSeparator1);
        linearLayoutSeparator2 = findViewById(R.id.linearLayoutSeparator2);
        linearLayoutGyms = findViewById(R.id.linearLayoutGyms);
        editTextUsername = findViewById(R.id.editTextUsername);
        editTextPassword = findViewById(R.id.editTextPassword);
        linearLayoutEditTextCustomerRegistCode = findViewById(R.id.linearLayoutEditTextCustomerRegistCode);
        buttonLogin = findViewById(R.id.bt_connect);
        // One watcher is shared by both fields, so a change to either one re-checks both.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: username "ann" with an empty password matches the first condition, so
                // the button text gets the first colour; once both fields are non-empty it gets
                // the second.
                if ( (editTextUsername.getText().length() == 0) || (editTextPassword.getText().length() == 0) ) {
                    buttonLogin.setTextColor(Color.parseColor("#D2D2D2"));
                } else {
                    buttonLogin.setTextColor(Color.parseColor("#3C3C3C"));
                }
            }
        };
        editTextUsername.addTextChangedListener(textWatcher);
        editTextPassword.addTextChangedListener(textWatcher);
        editTextCustomerRegistCode = findViewById(R.id.editTextCustomerRegistCode);
        bt_forgotpassword = findViewById(R.id.bt_forgotpassword);
        imageViewShowHidePass = findViewById(R.id.imageViewShowHidePass);
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        prefs = getSharedPreferences("com.virtualgym", MODE_PRIVATE);
        LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextUsername, R.drawable.user_login, LayoutUtilities.dp2px(getApplicationContext(), 14));
        LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextPassword, R.drawable.pass_login, LayoutUtilities.dp2px(getApplicationContext(), 14));
        LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextCustomerRegistCode, R.drawable.cod_reg_login, LayoutUtilities.dp2px(getApplicationContext(), 14));
        // Resets the club-code field to a plain, focusable field before the package check; the
        // Demos branch below may override this.
        editTextCustomerRegistCode.setOnClickListener(null);
        editTextCustomerRegistCode.setFocusable(true);
        editTextCustomerRegistCode.setClickable(true);
        // The club-code field and the saved-club list exist only on this package; every other
        // package hides all three related views.
        if (getPackageName().equals("com.belvidex.Demos")) {
            editTextCustomerRegistCode.setVisibility(View.VISIBLE);
            linearLayoutEditTextCustomerRegistCode.setVisibility(View.VISIBLE);
            // A code counts as stored only when all three keys exist. In that case the field shows
            // the stored code, becomes non-focusable, and works as a tap target that opens the
            // list, marked by the arrow icon.
            if (prefs.contains("clubCode") && prefs.contains("GYM_NAME") && prefs.contains("GYM_NAME_LONG")) {
                editTextCustomerRegistCode.setText(prefs.getString("clubCode", ""));
                editTextCustomerRegistCode.setFocusable(false);
                editTextCustomerRegistCode.setClickable(true);
                LayoutUtilities.setLeftAndRightDrawable(getApplicationContext(), editTextCustomerRegistCode, R.drawable.cod_reg_login, R.drawable.arrow_down_2, LayoutUtilities.dp2px(getApplicationContext(), 14));
                editTextCustomerRegistCode.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {
                        // The two branches mirror each other: opening the club list hides the
                        // credential fields, separators and the password's parent row, and closing
                        // it shows them again.
                        if (linearLayoutGyms.getVisibility() == View.VISIBLE) {
                            linearLayoutGyms.setVisibility(View.GONE);
                            editTextUsername.setVisibility(View.VISIBLE);
                            editTextPassword.setVisibility(View.VISIBLE);
                            bt_forgotpassword.setVisibility(View.VISIBLE);
                            linearLayoutSeparator1.setVisibility(View.VISIBLE);
                            linearLayoutSeparator2.setVisibility(View.VISIBLE);
                            ((View) editTextPassword.getParent()).setVisibility(View.VISIBLE);
                        } else {

                            linearLayoutGyms.setVisibility(View.VISIBLE);
                            editTextUsername.setVisibility(View.GONE);
                            editTextPassword.setVisibility(View.GONE);
                            bt_forgotpassword.setVisibility(View.GONE);
                            linearLayoutSeparator1.setVisibility(View.GONE);
                            linearLayoutSeparator2.setVisibility(View.GONE);
                            ((View) editTextPassword.getParent()).setVisibility(View.GONE);
                        }
                    }
                });
                editTextUsername.requestFocus();
            }
            // Built on every launch of this package, even with no stored code, so the list always
            // ends with the "add other gym" row.
            setSavedClubs();
            editTextCustomerRegistCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // When the field loses focus, the typed code goes to Constants.updateGymName
                    // together with the error text it should use if the code is not accepted.
                    if (!hasFocus)
                        Constants.updateGymName(VirtualGymLoginActivity.this, editTextCustomerRegistCode.getText().toString(), getString(R.string.club_code_error_message));
                }
            });
        } else {
            editTextCustomerRegistCode.setVisibility(View.GONE);
            linearLayoutEditTextCustomerRegistCode.setVisibility(View.GONE);
            linearLayoutGyms.setVisibility(View.GONE);
        }
        // Falls back to an empty username when none has been saved.
        editTextUsername.setText(prefs.getString("username", ""));
        findViewById(R.id.imageViewBack).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                finish();
            }
        });
    }

    /**
     * Rebuilds linearLayoutGyms from the "allLogins" array: one row per saved club code, each with
     * a delete icon, followed by a final "add other gym" row. Delete calls this method again to
     * refresh the list.
     */
    private void setSavedClubs() {
        try {
            // A missing key gives "[]", which yields only the add row. Parsing happens before
            // removeAllViews, so malformed JSON jumps to the catch and leaves the existing rows
            // untouched.
            final JSONArray allLogins = new JSONArray(prefs.getString("allLogins", "[]"));
            LayoutInflater inflater = LayoutInflater.from(this);
            linearLayoutGyms.removeAllViews();
            for (int i = 0; i < allLogins.length(); i++) {
                android.view.View view = inflater.inflate(R.layout.login_options, null);
                // The club code is captured per row, so each row's delete and select handlers act
                // on their own entry.
                final String login = allLogins.getString(i);
                ((ImageView) view.findViewById(R.id.imageViewDelete)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {
                        // Remove item
                        int index = 0;
                        // Scans the whole array and keeps the last matching position; for
                        // ["A","B","A"] and login "A" the index ends at 2.
                        for (int ii = 0; ii < allLogins.length(); ii++) {
                            try {
                                if (allLogins.getString(ii).equals(login)) {
                                    index = ii;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Removes the entry from the array, writes the array back under
                        // "allLogins", and rebuilds the rows from preferences. The per-club object
                        // stored under the code key is not removed.
                        allLogins.remove(index);
                        prefs.edit().putString("allLogins", allLogins.toString()).apply();
                        setSavedClubs();
                    }
                });
                ((TextView) view.findViewById(R.id.textView)).setText(login);
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {
                        editTextCustomerRegistCode.setText(login);
                        try {
                            // Reads the club's stored object, keyed by its code. With the "{}"
                            // default, getString throws, so updateGymName is skipped, but the list
                            // still collapses below because that code runs after the catch.
                            JSONObject object = new JSONObject(prefs.getString(login, "{}"));
                            Log.d("RESTCLIENT", "onClick: " + login);
                            Constants.updateGymName(VirtualGymLoginActivity.this, object.getString("clubCode"), object.getString("GYM_NAME"), object.getString("GYM_NAME_LONG"));
                            // The credential fields are filled only when the stored object holds
                            // both a username and a password.
                            if (object.has("username") && object.has("password")) {
                                editTextUsername.setText(object.getString("username"));
                                editTextPassword.setText(object.getString("password"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        linearLayoutGyms.setVisibility(View.GONE);
                        editTextUsername.setVisibility(View.VISIBLE);
                        editTextPassword.setVisibility(View.VISIBLE);
                        bt_forgotpassword.setVisibility(View.VISIBLE);
                        linearLayoutSeparator1.setVisibility(View.VISIBLE);
                        linearLayoutSeparator2.setVisibility(View.VISIBLE);
                        ((View) editTextPassword.getParent()).setVisibility(View.VISIBLE);
                    }
                });
                linearLayoutGyms.addView(view);
            }
            // The trailing action row has no delete icon or separator and carries an add icon
            // instead.
            android.view.View view = inflater.inflate(R.layout.login_options, null);
            view.findViewById(R.id.imageViewDelete).setVisibility(View.GONE);
            view.findViewById(R.id.linearLayoutSeparator).setVisibility(View.GONE);
            TextView textView = view.findViewById(R.id.textView);
            LayoutUtilities.setLeftDrawable(getApplicationContext(), textView, R.drawable.add, LayoutUtilities.dp2px(getApplicationContext(), 10));
            textView.setText(R.string.add_other_gym);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    // Turns the club-code field back into a plain, empty, editable text field and
                    // drops the arrow icon, then shows the credential views again.
                    LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextCustomerRegistCode, R.drawable.cod_reg_login, LayoutUtilities.dp2px(getApplicationContext(), 14));
                    editTextCustomerRegistCode.setText("");
                    editTextCustomerRegistCode.setFocusable(true);
                    editTextCustomerRegistCode.setFocusableInTouchMode(true);
                    editTextCustomerRegistCode.setClickable(false);
                    editTextCustomerRegistCode.setEnabled(true);
                    linearLayoutGyms.setVisibility(View.GONE);
                    editTextUsername.setVisibility(View.VISIBLE);
                    editTextPassword.setVisibility(View.VISIBLE);
                    bt_forgotpassword.setVisibility(View.VISIBLE);
                    linearLayoutSeparator1.setVisibility(View.VISIBLE);
                    linearLayoutSeparator2.setVisibility(View.VISIBLE);
                    ((View) editTextPassword.getParent()).setVisibility(View.VISIBLE);
                }
            });
            linearLayoutGyms.addView(view);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server whether forgot-password email is enabled and installs the matching click
     * handler on bt_forgotpassword.
     */
    private void verifyEmail() {
        RequestParams params = new RequestParams();
        // Clears the static token shared through RestClient before sending this request.
        RestClient.currentToken = "";
        RestClient.get("api.php?method=getSendEmailToClients", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String str = "";
                try {
                    // UTF-8 is a standard charset, so this catch is not expected to run; if it
                    // did, str would stay empty and JSON parsing would fail.
                    str = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject response = new JSONObject(str);
                    Integer codeGetEmail2;
                    // If the key is missing, getInt throws and the catch leaves the button without
                    // a listener.
                    codeGetEmail2 = response.getInt("successGetSendEmailToClients");
                    // Only a value of 1 opens the reset screen. A value of 0, any other value, and
                    // a network failure all show the same message dialog.
                    if (codeGetEmail2 == 1) {
                        bt_forgotpassword.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(android.view.View v) {
                                changeToForgotPasswordActivity();
                            } });
                    } else if (codeGetEmail2 == 0) {
                        bt_forgotpassword.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(android.view.View v) {
                                showAlertDialogMessage2(getString(R.string.login_labels_1), getString(R.string.login_labels_2));
                            }
                        });
                    }
                    else {
                        bt_forgotpassword.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(android.view.View v) {
                                showAlertDialogMessage2(getString(R.string.login_labels_1), getString(R.string.login_labels_2));
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }



            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                bt_forgotpassword.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {
                        showAlertDialogMessage2(getString(R.string.login_labels_1), getString(R.string.login_labels_2));
                    }
                });
            }
        });
    }

    // Buttons Function
    public void connectToServer_DataBase(android.view.View view) {
        // Has the View parameter that layout onClick handlers require, and forwards to the version
        // without arguments.
        connectToServer_DataBase();
    }

    /**
     * Shared entry point for the button and the Enter key. It hides the keyboard, checks the
     * input, locks the button, and leaves the outcome to LoginUtilities callbacks.
     */
    public void connectToServer_DataBase() {
        hideKeyboard();
        // If either field is empty, it returns with no message, and the button stays enabled.
        if (editTextUsername.length() == 0) { return; }
        if (editTextPassword.length() == 0) { return; }

        // The button is disabled while the request is in flight, to block repeated taps; the
        // success and error callbacks re-enable it.
        disableLogin();

        LoginUtilities.loginUser(this, prefs, editTextUsername.getText().toString(), editTextPassword.getText().toString(), new LoginUtilities.LoginResult() {
            @Override
            public void success(String rememberToken, String userId) {
                enableLogin();

                // Leaves this screen; startApp finishes the activity after launching MainActivity.
                startApp();
            }

            @Override
            public void error(String errorTitle, String errorMessage) {
                enableLogin();
                showAlertDialogMessage(errorTitle, errorMessage);
            }

            @Override
            public void updateApp() {
                // Here the update prompt is shown instead of an error dialog.
                LoginUtilities.showUpdateMessage(VirtualGymLoginActivity.this);
            }
        });
    }

    private void enableLogin() {
        buttonLogin.setEnabled(true);
    }

    private void disableLogin() {
        buttonLogin.setEnabled(false);
    }

    public void changeToForgotPasswordActivity() {
        Intent myIntent = new Intent(getApplicationContext(), VirtualGymForgotPasswordActivity.class);
        startActivity(myIntent);
    }

    public void startApp() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // CLEAR_TOP and NEW_TASK, together with finish(), keep the login screen from remaining on
        // the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        this.finish();
    }

    /**
     * Passes its arguments straight to showAlertDialogMessage.
     */
    private void showAlertDialogMessage2(String alertTitle, String alertMessage) {
        showAlertDialogMessage(alertTitle, alertMessage);
    }

    /**
     * Builds a one-button dialog. The negative label comes from R.string.settings_fragment_4, and
     * its null listener means the button only closes the dialog.
     */
    private void showAlertDialogMessage(String alertTitle, String alertMessage) {
        (new LayoutUtilities.CustomDialog(this, alertTitle, alertMessage))
                .setNegativeLabel(getString(R.string.settings_fragment_4), null)
                .showDialog();
    }

    /**
     * getCurrentFocus can return null when no view has focus; the broad catch absorbs the
     * resulting exception, leaving the keyboard as it was.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            if (inputManager.isAcceptingText()) {
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        // Adds no behaviour beyond the superclass; all setup is done once in onCreate.
        super.onResume();

    }
}
