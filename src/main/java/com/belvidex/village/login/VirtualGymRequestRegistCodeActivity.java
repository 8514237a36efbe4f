/*
 * Asks for a customer number, posts it as a JSON body to the client-state check, and routes on the
 * integer code in the reply. Code 1 reads an email from the returned array and opens
 * VirtualGymRegistCodeConfirmEmailActivity with the number and that email. Codes 0, 2 and 3 only
 * show a dialog. The send button is enabled only while the field holds text. It is also disabled
 * for the life of a request and re-enabled in both the success and failure callbacks.
 */
package com.belvidex.village.login;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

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
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymRequestRegistCodeActivity extends AppCompatActivity {

    private EditText editTextCustomerNumber;
    private Button bt_sendRegistCode;
    /**
     * Set just before the request and read again inside the success callback, so the number passed
     * on matches the one that was sent.
     */
    private String numSocio;
    private ArrayList<String> AllGyms;
    private LayoutUtilities.CustomProgressDialog customProgres;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is locked to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.request_code);
        // requireNonNull makes onCreate throw a NullPointerException if the theme gives no action
        // bar, instead of failing later on hide().
        Objects.requireNonNull(getSupportActionBar()).hide();
        // Must run before anything touches editTextCustomerNumber or bt_sendRegistCode, because it
        // is where both fields are bound.
        importarAssets();
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();

        getAllGyms();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void getAllGyms() {
    }

    public void chooseGym(View view) {
    }

    /**
     * Click entry point: it hides the keyboard first, then either shows a toast for an empty field
     * or performs the request. The JSONException comes from building the request body.
     */
    public void sendRegistCode(View v) throws JSONException {
        hideKeyboard();
        if (editTextCustomerNumber.length() == 0) {
            Toast.makeText(this, R.string.regist_21, Toast.LENGTH_SHORT).show();
        } else {
            sendRegistCode();
        }

    }

    public void sendRegistCode() throws JSONException {
        JSONObject params = new JSONObject();

        // Disabling before the post stops a second tap from sending a duplicate request while the
        // first is in flight. Both callbacks turn the button back on.
        bt_sendRegistCode.setEnabled(false);

        numSocio = editTextCustomerNumber.getText().toString();
        params.put("numSocio", numSocio);


        // Serialized as UTF-8, e.g. {"numSocio":"1234"}.
        StringEntity entity = new StringEntity(params.toString(), "UTF-8");

        getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        // Empties the static token shared through RestClient before this call; the details
        // fragment sets the same field from preferences before its own requests.
        RestClient.currentToken = "";

        RestClient.postJson(this, Constants.BASE_URL, "apiUsers.php?method=verifyStateOfClient", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String resultString = "";
                try {
                    // If decoding fails, resultString stays empty, the JSON parse below throws,
                    // and the catch leaves the screen with no dialog.
                    resultString = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Re-enabled before parsing, so a malformed reply still leaves the button usable.
                bt_sendRegistCode.setEnabled(true);
                try {
                    // A missing key throws into the catch. A code outside 0 to 3 matches no branch
                    // and nothing is shown.
                    Integer idsociosauth = new JSONObject(resultString).getInt("successVerifyStateOfClient");

                    if (idsociosauth == 0) {
                        showAlertDialogMessage(getString(R.string.regist_24), getString(R.string.regist_25));
                    } else if (idsociosauth == 1) {
                        JSONArray array = new JSONObject(resultString).getJSONArray("verifyStateOfClient");

                        String email = "";
                        // Only the last element's encEmail survives the loop. An empty array
                        // leaves email as "", which gives the same dialog as code 3.
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);

                            email = obj.getString("encEmail");
                        }

                        if (email.equals("")) {

                            showAlertDialogMessage(getString(R.string.regist_18), getString(R.string.regist_26));
                        } else {
                            Intent intent = new Intent(getApplicationContext(), VirtualGymRegistCodeConfirmEmailActivity.class);
                            intent.putExtra("numSocio", numSocio);
                            intent.putExtra("email", email);
                            startActivity(intent);
                        }
                    } else if (idsociosauth == 2) {
                        showAlertDialogMessage(getString(R.string.regist_18), getString(R.string.regist_27));
                    } else if (idsociosauth == 3) {
                        showAlertDialogMessage(getString(R.string.regist_18), getString(R.string.regist_26));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                bt_sendRegistCode.setEnabled(true);
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });
    }

    private void importarAssets() {
        // Binds the number field and gives it a left icon sized 20dp through LayoutUtilities.
        editTextCustomerNumber = findViewById(R.id.editTextCustomerNumber);
        LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextCustomerNumber, R.drawable.cod_reg_login, LayoutUtilities.dp2px(getApplicationContext(), 20));
        bt_sendRegistCode = findViewById(R.id.bt_sendRegistCode);

        findViewById(R.id.imageViewBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        editTextCustomerNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Example: deleting the last digit leaves length 0, so the button is disabled and
                // its text colour switched. Typing "1" re-enables it with the other colour.
                if (editable.toString().length() == 0) {
                    bt_sendRegistCode.setEnabled(false);
                    bt_sendRegistCode.setTextColor(Color.parseColor("#D2D2D2"));
                } else {
                    bt_sendRegistCode.setEnabled(true);
                    bt_sendRegistCode.setTextColor(Color.parseColor("#000000"));
                }
            }
        });

        // Setting the text fires afterTextChanged, so the button starts out disabled before the
        // user types anything.
        editTextCustomerNumber.setText("");
    }

    private void showAlertDialogMessage(String title, String message) {
        // A single negative button with no listener attached.
        new LayoutUtilities.CustomDialog(this, title, message)
                .setNegativeLabel(getString(R.string.settings_fragment_4), null).showDialog();
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            // getCurrentFocus() can be null when no view has focus; the resulting exception is
            // caught and only printed, so the request still proceeds.
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
