package com.belvidex.village.login;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymRegistCodeConfirmEmailActivity extends AppCompatActivity {

    Button bt_sendRequestCode;
    EditText editTextEmail;
    private String email, emailInserido, gymName, numSocio, emailEncript;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.insert_email_for_code);

        //STRIKE --> ACTION BAR
        ActionBar actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar).hide();

        setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// set portrait mode
        importarAssets();


        // The starting Intent must carry extras with "numSocio" and "email". b is dereferenced
        // without a check, and email is later compared with equals.
        Bundle b = getIntent().getExtras();
        numSocio = b.getString("numSocio"); //numero de socio (numero comecial do user)
        email = b.getString("email");
        // The masked address from the server is shown only as a hint, so the field itself starts
        // empty.
        editTextEmail.setHint(email);
        if (b.containsKey("gymName")) {
            gymName = b.getString("gymName"); //verificar se é um convite (gymName pode mandado como parametro no bundle)
        } else {
            gymName = "";
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // SHOW_FORCED raises the keyboard each time the screen resumes, not only on first open.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }


    private void importarAssets() {
        editTextEmail = findViewById(R.id.editTextEmail);
        LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextEmail, R.drawable.mail_login, LayoutUtilities.dp2px(getApplicationContext(), 20));
        bt_sendRequestCode = findViewById(R.id.bt_sendEmailRequestCode);

        findViewById(R.id.imageViewBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        editTextEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() == 0) {
                    bt_sendRequestCode.setEnabled(false);
                    bt_sendRequestCode.setTextColor(Color.parseColor("#D2D2D2"));
                } else {
                    bt_sendRequestCode.setEnabled(true);
                    bt_sendRequestCode.setTextColor(Color.parseColor("#000000"));
                }
            }
        });
        // Setting empty text after the watcher is attached makes afterTextChanged run, which
        // starts the button disabled and grey.
        editTextEmail.setText("");
    }


    /**
     * Funcao para pedir um novo codigo de registo para o email inserido
     * Verifica o email e se existir envia o pedido para server remoto e mostra uma mensagem
     */
    public void requestRegistCode(View v) {
        hideKeyboard();

        if (isEmailValid(editTextEmail.getText().toString())) { //verify if e-mail is valid

            emailInserido = editTextEmail.getText().toString();

            Integer auxPos = emailInserido.split("@")[0].length();
            String firstC = String.valueOf(emailInserido.charAt(0));
            // isEmailValid requires at least one character before '@', so auxPos - 1 is never
            // negative here.
            String lastC = String.valueOf(emailInserido.charAt(auxPos - 1));

            String auxCreateHint = new String(new char[Math.max(auxPos - 2, 0)]).replace('\0', '*');

            String tempHint = firstC + auxCreateHint + lastC + "@" + emailInserido.split("@")[1];

            if (email.equals(tempHint)) {
                try {
                    // The button stays disabled until either callback enables it again, which
                    // blocks duplicate requests while one is in flight.
                    bt_sendRequestCode.setEnabled(false);
                    // The JSONException comes from building the request body. If it is thrown, the
                    // button stays disabled.
                    requestRegistCode();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                showAlertDialogMessage(getString(R.string.regist_14), getString(R.string.regist_15));
            }
        } else {
            showAlertDialogMessage(getString(R.string.regist_16), getString(R.string.regist_17));
        }
    }


    //solicitar codigo de registo a API PHP
    private void requestRegistCode() throws JSONException {

        JSONObject jsonParams = new JSONObject();
        jsonParams.put("numSocio", numSocio);
        // This sends the typed address, not the masked hint held in email.
        jsonParams.put("email", editTextEmail.getText().toString());
        // gymName is set to "" in onCreate when the extra is missing, so the key is only sent when
        // the extra was present.
        if (!gymName.equals("")) {
            jsonParams.put("gymName", gymName);
        }

        StringEntity entity;

        // Convert json to UTF-8 String encoding
        entity = new StringEntity(jsonParams.toString(), "UTF-8");

        RestClient.postJson(this, Constants.BASE_URL, "apiUsers.php?method=sendRegisterCodeToClient", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] response) {
                String respString = "";
                try {
                    // If decoding fails, respString stays "" and the JSON parse below throws into
                    // the catch.
                    respString = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                //always enables the button. If server says it was a success, we enter another activity
                bt_sendRequestCode.setEnabled(true);

                //verificar resultado
                try {
                    JSONObject jsonObject = new JSONObject(respString);
                    // getInt throws if the key is absent. That lands in the catch and shows the
                    // no-communication dialog. Values other than 0 or 1 show nothing.
                    Integer result_ok = jsonObject.getInt("successSendRegisterCodeToClient");
                    JSONObject json_response = new JSONObject(respString);

                    if (result_ok == 0) {
                        //mostrar mensagem de erro (title + message)
                        showAlertDialogMessage(json_response.getString("errorTitle"), json_response.getString("errorMessage"));
                    } else if (result_ok == 1) {
                        //mostrar mensagem de sucesso (title + message)
                        showAlertDialogMessageOk(getString(R.string.regist_18), String.format(getString(R.string.regist_19), editTextEmail.getText().toString()));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    //mensagem que não é possivel comunicar com a APP (segurar error1)
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                bt_sendRequestCode.setEnabled(true);
                //mensagem que não é possivel comunicar com a APP (segurar error2)
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });
    }


    //esconder o teclado
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        try {
            // getCurrentFocus() may return null when no view has focus. The catch swallows the
            // resulting exception, so the call is harmless when there is no focused view.
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //fechar a activity
    public void finishActivity(View view){
        this.finish();
    }


    /**
     * Verifica se o e-mail inserido é um e-mail e possui um um formato verdadeiro
     *
     * @return boolean --> true caso seja, false caso contrário
     */
    public static boolean isEmailValid(String email) {
        // The top-level domain must be at least 2 letters, case-insensitive. The local part
        // allows word characters, dots, plus signs and hyphens.
        String expression = "^[\\w\\.+-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }


    /**
     * Mostra uma janela de diálogo (Alert)
     */
    private void showAlertDialogMessage(String tittle, String message) {
        new CustomDialog(this, tittle, message)
                .setNegativeLabel(getString(R.string.settings_fragment_4), null)
                .showDialog();
    }

    /**
     * Mostra uma janela de diálogo (Alert)
     * Só um botão
     * Se carregar OK abre a VirtualGymRegistActivity e fecha esta
     */
    private void showAlertDialogMessageOk(String tittle, String message) {
        new CustomDialog(this, tittle, message)
                .setNegativeLabel("Ok", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // After a successful send, the user moves on to the registration screen
                        // and this screen is removed from the back stack.
                        Intent in = new Intent(getApplicationContext(), VirtualGymRegistActivity.class);
                        startActivity(in);
                        finish();
                    }
                }).showDialog();
    }

}
