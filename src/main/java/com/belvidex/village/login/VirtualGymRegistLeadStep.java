/*
 * Collects a prospective member's first name, last name, phone and email and posts them as a JSON
 * lead to the remote leads API. One TextWatcher shared by all four fields arms the send button
 * only while every field is non-empty. When the reply carries a registration code, the code is
 * passed to the live VirtualGymRegistActivity instance if one exists and saved in shared
 * preferences, then the screen closes, after a message dialog if the reply includes one. Transport
 * failures and unparsable replies show a no-communication dialog and re-enable the button.
 */
package com.belvidex.village.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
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
import com.belvidex.village.library.LayoutUtilities.CustomDialog;
import com.belvidex.village.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymRegistLeadStep extends AppCompatActivity {

    /**
     * Private preferences file "com.virtualgym"; the server's registration code is stored here
     * under "codRegisto".
     */
    SharedPreferences prefs;
    EditText editTextFirstName, editTextLastName, editTextTel, editTextEmail;
    Button buttonSend;


    /**
     * Must run after setContentView, because findViewById only finds views in the inflated layout.
     */
    private void importarAssets() {

        editTextFirstName = findViewById(R.id.editTextFirstName);
        editTextLastName = findViewById(R.id.editTextLastName);
        editTextTel = findViewById(R.id.editTextTel);
        editTextEmail = findViewById(R.id.editTextEmail);

        buttonSend = findViewById(R.id.buttonSend);

        prefs = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        // Each left icon is sized to 14dp converted to pixels, so it has the same physical size on
        // every screen density.
        LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextFirstName, R.drawable.user_login, LayoutUtilities.dp2px(getApplicationContext(), 14));
        LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextLastName, R.drawable.user_login, LayoutUtilities.dp2px(getApplicationContext(), 14));
        LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextTel, R.drawable.phone_110, LayoutUtilities.dp2px(getApplicationContext(), 14));
        LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextEmail, R.drawable.mail_login, LayoutUtilities.dp2px(getApplicationContext(), 14));

        findViewById(R.id.imageViewBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Enter in the email field hides the keyboard and returns true to consume the key; any
        // other key returns false so normal typing goes through.
        editTextEmail.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });


        // Every field change re-checks all four fields, not only the edited one, so clearing any
        // field disarms the button.
        TextWatcher loginButtonChecker = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Only lengths are checked, so a single character in each field is enough to arm
                // the button; the email format is not checked here.
                if (editTextFirstName.getText().length() != 0 && editTextLastName.getText().length() != 0 &&
                        editTextTel.getText().length() != 0 && editTextEmail.getText().length() != 0) {

                    buttonSend.setTextColor(Color.parseColor("#000000"));

                    // The button is armed by attaching a click listener, not by setEnabled. A new
                    // listener replaces the old one on each change while all fields are filled,
                    // and a null listener makes taps do nothing.
                    buttonSend.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            registLead();
                        }
                    });
                } else {

                    buttonSend.setTextColor(Color.parseColor("#D2D2D2"));
                    buttonSend.setOnClickListener(null);
                }
            }
        };

        editTextFirstName.addTextChangedListener(loginButtonChecker);
        editTextLastName.addTextChangedListener(loginButtonChecker);
        editTextTel.addTextChangedListener(loginButtonChecker);
        editTextEmail.addTextChangedListener(loginButtonChecker);

    }

    //esconder o teclado
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        try {
            // getCurrentFocus() can be null when no view has focus; the resulting exception is
            // caught and only logged.
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Orientation is set before the layout is inflated.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// set portrait mode
        setContentView(R.layout.regist_lead_step1);

        //STRIKE --> ACTION BAR
        ActionBar actionBar = getSupportActionBar();
        // Throws if the theme provides no action bar.
        Objects.requireNonNull(actionBar).hide();


        importarAssets();
    }

    private void registLead() {

        // Blocks repeat taps while the request is in flight; both response callbacks enable the
        // button again.
        buttonSend.setEnabled(false);

        JSONObject jsonParams = new JSONObject();

        try {
            // First and last names are joined with one space, so "A" and "B" are sent as "A B".
            jsonParams.put("nome", editTextFirstName.getText().toString() +" "+ editTextLastName.getText().toString());
            jsonParams.put("numeroTelemovel", editTextTel.getText().toString());
            jsonParams.put("email", editTextEmail.getText().toString());
            // The gym id is fixed at 2 for every lead, and the remaining profile fields are sent
            // as empty strings.
            jsonParams.put("idGinasio", 2);
            jsonParams.put("dataDeNascimento", "");
            jsonParams.put("sexo", "");
            jsonParams.put("contribuinte", "");
            jsonParams.put("cidade", "");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity;

        // Convert json to UTF-8 String encoding
        entity = new StringEntity(jsonParams.toString(), "UTF-8");

        // The request is posted to BASE_URL with the API method given in the query string; the
        // result arrives later in one of the two callbacks below.
        RestClient.postJson(this, Constants.BASE_URL, "apiLeads.php?method=registerLead", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] response) {
                String respString = "";
                try {
                    // If decoding fails, respString stays empty and the JSONObject constructor
                    // below throws, so the user sees the no-communication dialog.
                    respString = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                //always enables the button again
                buttonSend.setEnabled(true);

                // The dialog title stays empty when the reply has no "title" field.
                String title = "";

                //verificar resultado
                try {
                    JSONObject json_response = new JSONObject(respString);
                    // getInt throws when "successRegisterLead" is missing, which also leads to the
                    // no-communication dialog.
                    int result_ok = json_response.getInt("successRegisterLead");


                    if (json_response.has("title"))
                        title = json_response.getString("title");

                    // Success needs both a flag of 1 and a "codRegisto" field. A flag of 1 without
                    // a code takes the else-if branch, which shows the message but does not close
                    // the screen.
                    if (result_ok == 1 && json_response.has("codRegisto")) {

                        // The static activity reference is null when that screen is not alive; the
                        // code then reaches only the preferences.
                        if (VirtualGymRegistActivity.virtualGymRegistActivity != null) {
                            VirtualGymRegistActivity.virtualGymRegistActivity.setRegistCode(json_response.getString("codRegisto"));
                        }
                        // apply() writes to disk in the background without blocking the UI thread.
                        prefs.edit().putString("codRegisto", json_response.getString("codRegisto")).apply();

                        // With no message to show, the screen closes at once.
                        if(json_response.has("message")) {
                            showAlertDialogMessageAndFinish(title, json_response.getString("message"));
                        }
                        else finish();

                    } else if (json_response.has("message")) {
                        // A failed reply without a "message" field shows nothing, though the
                        // button is already re-enabled.
                        showAlertDialogMessage(title, json_response.getString("message"));
                    }

                } catch (JSONException e) {
                    //mensagem que não é possivel comunicar com a APP (segurar error1)
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // The button is enabled again so the user can retry after a transport failure.
                buttonSend.setEnabled(true);
                //mensagem que não é possivel comunicar com a APP (segurar error2)
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });

    }

    /**
     * Mostra uma janela de diálogo (Alert)
     */
    private void showAlertDialogMessage(String tittle, String message) {
        // A null listener gives a button that only dismisses the dialog.
        new CustomDialog(this, tittle, message)
                .setNegativeLabel(getString(R.string.settings_fragment_4), null)
                .showDialog();
    }

    /**
     * Mostra uma janela de diálogo (Alert) e no carregar fecha a activity
     */
    private void showAlertDialogMessageAndFinish(String tittle, String message) {
        // The activity closes only when the dialog button is pressed, so the server message is
        // read before the screen closes.
        new CustomDialog(this, tittle, message)
                .setNegativeLabel(getString(R.string.settings_fragment_4), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                })
                .showDialog();
    }
}
