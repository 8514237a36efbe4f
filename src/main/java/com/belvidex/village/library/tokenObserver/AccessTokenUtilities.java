package com.belvidex.village.library.tokenObserver;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.village.library.Constants;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that posts the stored credentials to obtain an access token and tells registered
 * observers the outcome: 1 on success, 0 on any failure.
 */
public class AccessTokenUtilities implements Subject {

    private static SharedPreferences prefs; // dati da salvare sul dispositivo dell'utente
    private static Boolean generatingToken = false; // variabile che indica se si sta generando il token
    public static int maxRequest; // numero di request effettuate

    private static AccessTokenUtilities INSTANCE;

    public static AccessTokenUtilities getInstance() { // singleton pattern
        if (INSTANCE == null) {
            INSTANCE = new AccessTokenUtilities();
        }
        return (INSTANCE);
    }

    private static final Object sync = new Object();

    private ArrayList<TokenObserver> mObservers;

    private AccessTokenUtilities() {
        mObservers = new ArrayList<>();
    }

      public void generateAccessToken(final Activity activity, Context appContext, final LayoutUtilities.CustomProgressDialog progress) {
        // This returns before maxRequest is incremented, so only requests that are actually sent
        // are counted. The progress is still hidden so the UI never waits on a request that never
        // started.
        if(activity == null || appContext == null) {
            if (progress != null)
                progress.hideProgress();
            return;
        }
        // This counter is only ever incremented in this class.
        maxRequest++; // incrementa numero di request che sta facendo
        // The credentials are read from, and the token written to, this same preferences file;
        // prefs is shared by both overloads and their callbacks.
        prefs = activity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE); // parametri salvati sul telefono

        JSONObject jsonObj = new JSONObject(); // oggetto json da inviare al server
        try {
            jsonObj.put("username", prefs.getString("username", "")); // metto l'username
            jsonObj.put("password", prefs.getString("password", "")); // metto la password
            jsonObj.put("typeOS", 6); //metto typeOS
            jsonObj.put("deviceID", prefs.getString("notificationToken", "")); //metto idDEVICE
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = new StringEntity(jsonObj.toString(), "UTF-8");  // trasformo l'oggeto json in stringa

        // Nothing here sets currentToken back; the new token is stored only in prefs under
        // accessToken.
        RestClient.currentToken = ""; // la request la faccio senza token
        RestClient.postJson(appContext, Constants.BASE_URL, "apiUsers.php?method=generateTokenByClient",//invio richiesta
                entity, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) { //caso successo del comando "POST"
                        String responseString = ""; // risposta del server convertita in stringa
                        try {
                            responseString = new String(responseBody, "UTF-8");//trasforma risposta server in stringa utf-8
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        // If decoding failed, responseString stays empty, JSONObject throws, and
                        // the catch reports 0.
                        try {
                            JSONObject json = new JSONObject(responseString); // trasformo risposta stringa in formato json

                            // The flag arrives as a string. A non-numeric value makes parseInt
                            // throw, and a missing token makes getString throw before anything is
                            // saved. Both end in the catch below and report 0.
                            if (Integer.parseInt(json.getString("successGenerateTokenByClient")) == 1) { // controlla che effettivamente abbia successo
                                // apply() updates the in-memory preferences at once and writes to
                                // disk later, so observers reading accessToken inside
                                // onTokenChange already see the new value.
                                prefs.edit().putString("accessToken", json.getString("token")).apply();
                                notifyObservers(1);

                                // Every path, whether success, rejected, parse error or HTTP
                                // failure, notifies observers and hides the progress exactly once.
                                if (progress != null)
                                    progress.hideProgress();
                            } else {
                                notifyObservers(0);
                                if (progress != null)
                                    progress.hideProgress();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            notifyObservers(0);
                            if (progress != null)
                                progress.hideProgress();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        notifyObservers(0);
                        if (progress != null)
                            progress.hideProgress();
                    }
                });
    }
    /**
     * Same flow as the overload above, but it dismisses a ProgressDialog and has no null guard, so
     * activity must not be null here.
     */
    public void generateAccessToken(final Activity activity, Context appContext, final ProgressDialog progress) {
        maxRequest++; // incrementa numero di request che sta facendo
        prefs = activity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE); // parametri salvati sul telefono

        JSONObject jsonObj = new JSONObject(); // oggetto json da inviare al server
        try {
            jsonObj.put("username", prefs.getString("username", "")); // metto l'username
            jsonObj.put("password", prefs.getString("password", "")); // metto la password
            jsonObj.put("typeOS", 6); //metto typeOS
            jsonObj.put("deviceID", prefs.getString("notificationToken", "")); //metto idDEVICE
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = new StringEntity(jsonObj.toString(), "UTF-8");  // trasformo l'oggeto json in stringa

        RestClient.currentToken = ""; // la request la faccio senza token
        RestClient.postJson(appContext, Constants.BASE_URL, "apiUsers.php?method=generateTokenByClient",//invio richiesta
                entity, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) { //caso successo del comando "POST"
                        String responseString = ""; // risposta del server convertita in stringa
                        try {
                            responseString = new String(responseBody, "UTF-8");//trasforma risposta server in stringa utf-8
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        try {
                            JSONObject json = new JSONObject(responseString); // trasformo risposta stringa in formato json

                            if (Integer.parseInt(json.getString("successGenerateTokenByClient")) == 1) { // controlla che effettivamente abbia successo
                                prefs.edit().putString("accessToken", json.getString("token")).apply();
                                notifyObservers(1);

                                if (progress != null)
                                    progress.dismiss();
                            } else {
                                notifyObservers(0);
                                if (progress != null)
                                    progress.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            notifyObservers(0);
                            if (progress != null)
                                progress.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        notifyObservers(0);
                        if (progress != null)
                            progress.dismiss();
                    }
                });
    }

    /**
     * registro l'observer nella lista degli observer
     * @param obj
     */
    @Override
    public void registerObserver(TokenObserver obj) {
        // Duplicates are ignored, so one observer never gets two callbacks for the same result.
        if (!mObservers.contains(obj)) {
            mObservers.add(obj);
        }
    }

    /**
     * rimuove l'observer dalla lista
     * @param obj
     */
    @Override
    public void removeObserver(TokenObserver obj) {
        // Removing an observer that is not registered does nothing.
        if (mObservers.contains(obj)) {
            mObservers.remove(obj);
        }
    }

    /**
     * notifico tutti gli observer mettendo il flag di successo o fallimento alla chiamata di generateToken
     * @param token
     */
    @Override
    public void notifyObservers(Integer token) {
        // Each observer gets exactly one callback and is then dropped from the list, so a caller
        // must register again before every token request to hear the next result.
        Iterator<TokenObserver> iterator = mObservers.iterator();
        while (iterator.hasNext()) {
            TokenObserver observer = iterator.next();
            observer.onTokenChange(token);
            iterator.remove();
        }
    }
}
