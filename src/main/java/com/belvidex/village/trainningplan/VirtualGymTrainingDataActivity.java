/*
 * Shows the member's training days as check boxes and saves the ticked ones back to the server.
 * onCreateView builds the check boxes with setDays before getAllTrainningDaysOfClient starts,
 * because the load handler ticks the boxes in checkBoxesDays. The save button runs
 * updateTrainningDaysOfClient. Both response handlers first pass through checkToken. When the
 * token is refused, checkToken records which request to repeat in requestToReload and asks for a
 * new token. onTokenChange then repeats that request, or logs the member out when no token could
 * be made.
 */
package com.belvidex.village.trainningplan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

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

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The member's training days of the week, opened from "train data" in the training plan's options
 * sheet (a Fragment despite its name). One check box per day of ConstantsNew.WEEK_DAYS; a day is
 * stored on the server by its ConstantsNew.WEEK_DAYS_ID number.
 */
public class VirtualGymTrainingDataActivity extends Fragment implements TokenObserver {

    /**
     * The cast requires the fragment to be hosted by MainActivity, whose getSafeString and logout
     * are used throughout.
     */
    MainActivity mainActivity;
    private SharedPreferences prefs;
    private LayoutUtilities.CustomProgressDialog customProgres;
    /**
     * Assigned only when a token refresh is needed; this fragment registers itself with it as the
     * observer.
     */
    private Subject mAccessTokenUtilities;
    // 1 = load the days again, 2 = save them again, after a new token.
    private Integer requestToReload = null;

    private LinearLayout linearLayoutDays;
    private Button buttonSave;
    /**
     * Filled by setDays in WEEK_DAYS order; both the load and the save handlers walk this list.
     */
    private List<CheckBox> checkBoxesDays;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.training_data, container, false);
        mainActivity = (MainActivity) getActivity();
        importarAssets(v);
        // Must come before the load, or the success handler would find no boxes to tick.
        setDays();
        getAllTrainningDaysOfClient();
        return v;
    }

    private void importarAssets(View v) {
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        linearLayoutDays = v.findViewById(R.id.linearLayoutDays);
        buttonSave = v.findViewById(R.id.buttonSave);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateTrainningDaysOfClient();
            }
        });
    }

    /**
     * One check box per day, in the order of WEEK_DAYS; the day name is kept as the tag.
     */
    private void setDays() {
        checkBoxesDays = new ArrayList<>();
        // Clears any views already in the container, so it holds exactly one box per day.
        linearLayoutDays.removeAllViews();
        for (String day : ConstantsNew.WEEK_DAYS) {
            CheckBox checkBox = new CheckBox(mainActivity);
            checkBox.setText(day);
            // The tag is the key into WEEK_DAYS_ID, both when ticking loaded days and when
            // collecting the days to save.
            checkBox.setTag(day);
            // 8dp at the sides and 10dp above and below, converted to pixels for this screen.
            checkBox.setPadding(LayoutUtilities.dp2px(mainActivity, 8), LayoutUtilities.dp2px(mainActivity, 10),
                    LayoutUtilities.dp2px(mainActivity, 8), LayoutUtilities.dp2px(mainActivity, 10));
            linearLayoutDays.addView(checkBox);
            checkBoxesDays.add(checkBox);
        }
    }

    private void getAllTrainningDaysOfClient() {
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        RequestParams params = new RequestParams();
        // An empty numSocio is sent when none is stored.
        params.put("numSocio", prefs.getString("numSocio", ""));

        // Read from prefs again on every request, so a retry after onTokenChange picks up whatever
        // token is stored at that time.
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.get(ConstantsNew.GET_ALL_TRAIN_DAYS, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = "";
                try {
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Returns without hiding the progress, because customProgres is handed to the
                    // token generation that follows.
                    if (checkToken(jsonObject, 1))
                        return;

                    customProgres.hideProgress();
                    // getInt accepts the flag whether it is sent as 1 or "1".
                    if (jsonObject.getInt("successGetAllTrainningDaysOfClient") == 1) {
                        // A missing array is treated as no days, which leaves every box unticked.
                        JSONArray days = jsonObject.has("getAllTrainningDaysOfClient") ? jsonObject.getJSONArray("getAllTrainningDaysOfClient") : new JSONArray();
                        ArrayList<Integer> ids = new ArrayList<>();
                        // For example, [{diaSemana:2},{diaSemana:5}] gives ids [2,5], and only the
                        // boxes whose WEEK_DAYS_ID value is 2 or 5 get ticked; a tag absent from
                        // the map gives null, which never matches, so that box stays unticked.
                        for (int i = 0; i < days.length(); i++)
                            ids.add(days.getJSONObject(i).getInt("diaSemana"));
                        for (CheckBox checkBox : checkBoxesDays)
                            checkBox.setChecked(ids.contains(ConstantsNew.WEEK_DAYS_ID.get((String) checkBox.getTag())));
                    } else {
                        showServerMessage(jsonObject);
                    }
                } catch (JSONException e) {
                    // Only JSON errors are caught here, unlike the save handler, which catches any
                    // exception.
                    e.printStackTrace();
                    customProgres.hideProgress();
                    showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                customProgres.hideProgress();
                showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
            }
        });
    }

    /**
     * Sends the ids of the ticked days as diasSemana; with no box ticked an empty array is sent.
     */
    private void updateTrainningDaysOfClient() {
        JSONObject jsonParams = new JSONObject();
        try {
            JSONArray days = new JSONArray();
            for (CheckBox checkBox : checkBoxesDays) {
                if (checkBox.isChecked())
                    days.put(ConstantsNew.WEEK_DAYS_ID.get((String) checkBox.getTag()));
            }
            jsonParams.put("numSocio", prefs.getString("numSocio", ""));
            jsonParams.put("diasSemana", days);
        } catch (JSONException e) {
            e.printStackTrace();
            // Returns before the progress is shown, so a failure here produces no dialog.
            return;
        }
        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, Constants.BASE_URL, ConstantsNew.SAVE_TRAIN_DAYS, entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = "";
                try {
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (checkToken(jsonObject, 2))
                        return;

                    customProgres.hideProgress();
                    // A non-numeric flag raises NumberFormatException, which the broad catch below
                    // turns into the generic error.
                    if (Integer.parseInt(jsonObject.getString("successUpdateTrainningDaysOfClient")) == 1) {
                        // A non-empty server message is preferred; otherwise the local saved text
                        // is shown with an empty title.
                        if (jsonObject.has("message") && !jsonObject.getString("message").equals(""))
                            showAlertDialogMessage(jsonObject.has("title") ? jsonObject.getString("title") : "", jsonObject.getString("message"));
                        else
                            showAlertDialogMessage("", mainActivity.getSafeString(R.string.train_data_saved));
                    } else {
                        showServerMessage(jsonObject);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    customProgres.hideProgress();
                    showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                customProgres.hideProgress();
                showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
            }
        });
    }

    /**
     * A body status outside 200..299 means the token was refused: a new one is asked for and the
     * request given is repeated from onTokenChange. Returns true when that happened.
     */
    private boolean checkToken(JSONObject jsonObject, int request) throws JSONException {
        // For example, status 401 triggers a refresh, while 200 or an absent status lets the
        // caller carry on; a non-numeric status throws into the caller's catch.
        if (jsonObject.has("status") && (jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299)) {
            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
            mAccessTokenUtilities.registerObserver(VirtualGymTrainingDataActivity.this);
            // 1 stands for the load and 2 for the save; onTokenChange reads this value to choose
            // which request to repeat.
            requestToReload = request;
            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
            return true;
        }
        return false;
    }

    private void showServerMessage(JSONObject jsonObject) throws JSONException {
        // Both title and message are needed; with either one missing, the generic communication
        // error is shown.
        if (jsonObject.has("title") && jsonObject.has("message"))
            showAlertDialogMessage(jsonObject.getString("title"), jsonObject.getString("message"));
        else
            showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
    }

    private void showAlertDialogMessage(String title, String message) {
        new LayoutUtilities.CustomDialog(mainActivity, title, message)
                .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
    }

    @Override
    public void onTokenChange(Integer isGenerated) {
        // Only 1 counts as a new token; any other value takes the logout branch.
        if (isGenerated == 1) {
            if (requestToReload != null) {
                if (requestToReload == 1)
                    getAllTrainningDaysOfClient();
                else if (requestToReload == 2)
                    updateTrainningDaysOfClient();
            }
            // Cleared so that a later token change does not repeat the same request.
            requestToReload = null;
        } else {
            // The member is logged out when no new token could be produced.
            mainActivity.logout();
        }
    }
}
