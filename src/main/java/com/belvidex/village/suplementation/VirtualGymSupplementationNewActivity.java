/*
 * Shows an in-app web store in a WebView and, at the same time, fetches the member's recommended
 * supplement names so a toolbar button can open them. onCreateView picks the store address, then
 * importAssents reads the member number, enables cookies, and either hides the WebView behind a
 * warning dialog or starts the recommendations request and loads the page. The names are kept in
 * the static recomendations list, which the recommendations fragment reads directly. When the
 * reply carries a status outside 200–299, the fragment registers as a token observer and asks for
 * a new token, and onTokenChange then repeats the request or logs the member out.
 */
package com.belvidex.village.suplementation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.village.R;
import com.belvidex.village.library.ConstantsNew;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.village.library.tokenObserver.Subject;
import com.belvidex.village.library.tokenObserver.TokenObserver;
import com.belvidex.village.navigationdrawer.MainActivity;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymSupplementationNewActivity extends Fragment implements TokenObserver {
    MainActivity mainActivity;
    private String url;
    private WebView webView;
    private View rootView;
    private SharedPreferences prefs;
    private String numSocio;
    /**
     * Shared with the recommendations screen through the class, and replaced by a new empty list
     * at the start of each getAllRecomendations call, so it holds only the names from the latest
     * reply.
     */
    public static ArrayList<String> recomendations;


    private Subject mAccessTokenUtilities;
    /**
     * Marks which request to repeat after a token refresh: 1 means getAllRecomendations, and null
     * means nothing is pending.
     */
    private Integer requestToReload = null;

    boolean hasRecomendations = false;
    /**
     * Cleared when no store address exists, which stops setCustomBar from adding the button even
     * if recommendations arrive.
     */
    public boolean canInteract=true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.supplementation_new, container, false);
        mainActivity = (MainActivity) getActivity();
        setHasOptionsMenu(true);

        // The constant holds the literal text "null" when no store is set, and that case becomes a
        // null url, which importAssents treats as the store being unavailable.
        if (ConstantsNew.identificadorProzizNovo.equals("null")) {
            url = null;
        } else {
            url = ConstantsNew.identificadorProzizNovo;
        }

        // Must run after url is set, because importAssents branches on it.
        importAssents();

        return rootView;
    }


    public void importAssents() {
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        // A member with no saved number is sent to the server as "0".
        numSocio = prefs.getString("numSocio", "0");
        webView = (WebView) rootView.findViewById(R.id.webView);

        // From API 21 third-party cookies are allowed per WebView; older versions only have the
        // global accept switch.
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        } else {
            CookieManager.getInstance().setAcceptCookie(true);
        }

        // With no store there is no recommendations request either, so the toolbar button is never
        // added.
        if (url == null) {
            canInteract=false;
            webView.setVisibility(View.GONE);

            showAlertDialogMessageOk(
                    getString(R.string.warning),
                    getString(R.string.loja_indes));

        } else {

            // The request is asynchronous, and its reply calls setCustomBar whenever it arrives,
            // independent of the page load below.
            getAllRecomendations();
            webView.setVisibility(View.VISIBLE);
            configStore();
        }
    }

    public void configStore() {
        // Settings are applied before the deferred load so the first page already uses them.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);

        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // getCookie can return null here, and the empty catch keeps any exception from the
                // logging from skipping the flush below.
                try {
                    Log.d("RESTCLIENT", url);
                    Log.d("RESTCLIENT_COOKIE", getCookie("https://www.prozis.com", "__cph_ot"));

                } catch (Exception e) {

                }

                // Flush the cookies in the persistent store
                if (Build.VERSION.SDK_INT >= 21) {
                    // Writes the in-memory cookies to persistent storage after every finished
                    // page, so the store session survives an app restart.
                    CookieManager.getInstance().flush();
                }

            }
        });

        // post queues the load on the view's UI thread after the current work, instead of loading
        // it inside the setup call.
        webView.post(new Runnable() {
            @Override
            public void run() {


                webView.loadUrl(url); // load webstore url

            }
        });
    }

    private void showAlertDialogMessageOk(String title, String message) {

        LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(mainActivity, title, message);
        dialog.setNegativeLabel(getString(R.string.settings_fragment_4), null);
        dialog.showDialog();


    }




    /**
     * Splits the cookie header on ";" and keeps the text after the first "=" of the last entry
     * containing the name; for example "a=1; __cph_ot=xyz" gives "xyz". Returns null when the site
     * has no cookies or none matches, and the match is by substring, not exact name.
     */
    public String getCookie(String siteName, String CookieName) {
        String CookieValue = null;

        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(siteName);
        if (cookies != null) {
            String[] temp = cookies.split(";");
            for (String ar1 : temp) {
                if (ar1.contains(CookieName)) {
                    String[] temp1 = ar1.split("=");
                    CookieValue = temp1[1];
                }
            }
        }
        return CookieValue;
    }


    public void getAllRecomendations() {
        recomendations = new ArrayList<>();
        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);

        // The token is read again from preferences into the shared RestClient field before every
        // request, so a repeat after a refresh picks up the new token; "accessToken" is the
        // default when none is stored.
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.get("apiNutritionMonthlyPlan.php?method=getRecomendedSupplementationsNewVersion", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // called when response HTTP status is "200 OK"
                // The member may have left the screen before the reply: the toolbar is no longer
                // this fragment's.
                if (!isAdded())
                    return;
                // If decoding fails the body stays empty, so both JSON parses below throw and end
                // up in their catch blocks.
                String mResult = "";
                try {
                    mResult = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }

                try {
                    JSONObject jsonObj = new JSONObject(mResult);
                    // This status lives in the body, separate from the HTTP code; for example a
                    // body status of 401 falls outside 200–299, starts a token refresh with
                    // requestToReload set to 1, and returns before parsing or touching the
                    // toolbar.
                    if(jsonObj.has("status")){
                        if(jsonObj.getInt("status")<200||jsonObj.getInt("status")>299){
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymSupplementationNewActivity.this);
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity, getContext(), (LayoutUtilities.CustomProgressDialog) null);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                JSONObject jObj;
                try {
                    jObj = new JSONObject(mResult);

                    // A missing success key throws, and the catch below then treats the reply as
                    // having no recommendations.
                    Integer success = jObj.getInt("successGetRecomendedSupplementationsNewVersion");

                    if (success == 1) {
                        JSONArray jArray = jObj.getJSONArray("getRecomendedSupplementations");

                        if (jArray.length() == 0) {
                            hasRecomendations = false;

                        } else {
                            // Each element's "nome" is appended in server order, which is the
                            // order the recommendations list shows.
                            for (int i = 0; i < jArray.length(); i++) {
                                JSONObject jObject = (JSONObject) jArray.get(i);
                                recomendations.add(jObject.getString("nome"));
                            }
                            hasRecomendations = true;
                        }
                    } else {
                        hasRecomendations = false;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    hasRecomendations = false;
                }

                // Runs after every parsed reply, but only adds the button when there are
                // recommendations and the store is usable.
                setCustomBar();

            }

            // A failed HTTP call only clears the flag; no button is added and no token refresh is
            // tried.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                hasRecomendations = false;

            }
        });

    }

    @Override
    public void onTokenChange(Integer statusCode) {

        // 1 means the refresh succeeded and the pending request is repeated; any other value logs
        // the member out.
        if (statusCode == 1) {
            if(requestToReload!=null) {
                if (requestToReload == 1) {
                    getAllRecomendations();
                }
            }
            // Cleared so a later token notification does not repeat the request again.
            requestToReload=null;
        } else {
            mainActivity.logout();
        }
    }

    /**
     * Adds a 48 dp icon with 15 dp top and 6 dp bottom padding to the main toolbar; tapping it
     * opens the recommendations fragment, which reads the static list filled above.
     */
    public void setCustomBar() {

        if (hasRecomendations && canInteract) {

            RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(LayoutUtilities.dp2px(getContext(), 48),
                    LayoutUtilities.dp2px(getContext(), 48));
            params3.width = LayoutUtilities.dp2px(getContext(), 48);
            params3.height = LayoutUtilities.dp2px(getContext(), 48);

            ImageView imageView = new ImageView(getContext());
            imageView.setPadding(0, LayoutUtilities.dp2px(getContext(), 15), 0,
                    LayoutUtilities.dp2px(getContext(), 6));
            imageView.setLayoutParams(params3);
            imageView.setImageResource(R.drawable.suplement);
            mainActivity.setCustomBarButton(imageView, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment activity = new VirtualGymSupplementationRecommendationsActivity();
                    mainActivity.changeFragment(getString(R.string.recomendation_title_label), false, activity);
                }
            });
        }
    }
}
