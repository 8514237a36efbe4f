/*
 * Shows a member's notification types as a checkbox list and sends each checkbox change to the
 * server. When the view is created, the fragment reads the member number from its arguments and
 * starts an asynchronous GET for all types and the ones the member has. Until the reply rebuilds
 * the list, an empty list is shown. Toggling a box posts its new state as JSON. If a reply carries
 * a status outside 200–299, the fragment registers as a token observer, records which request to
 * repeat and asks for a new token; onTokenChange then repeats that request or logs the member out.
 */
package com.belvidex.village.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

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

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSettingsActivity extends Fragment implements TokenObserver{
    /**
     * Member number taken from the fragment arguments and sent with every request; it is null when
     * the argument is absent.
     */
    private
    String numSocio;
    private
    ListView listView ;
    /**
     * Items handed to SettingsFragment.Adapter. They are filled in the same loop and order as
     * rows, so a list position is also an index into rows.
     */
    private
    ArrayList<SettingsFragment.Adapter.SettingsItem> settingsItems;
    /**
     * One model per notification type, holding the server's id. The checkbox listener looks up the
     * id it must send here.
     */
    private
    ArrayList<Notification> rows;
    private
    LinearLayout linearLayoutApply;
    private
    View viewShadow;
    private
    LayoutUtilities.CustomProgressDialog customProgres;
    /**
     * Set only when a reply reports a bad status, just before this fragment registers itself as an
     * observer.
     */
    private Subject mAccessTokenUtilities;
    /**
     * Tells onTokenChange which request to repeat after a token refresh: null for none, 1 to
     * reload the list, 2 to resend the change of buttonToReload. Only one marker is kept, so a
     * later failure overwrites an earlier one.
     */
    private Integer requestToReload = null;
    private CompoundButton buttonToReload = null;

    /**
     * The apply bar and its shadow start hidden, and no code shown here makes them visible again.
     */
    private void importarAssets(View view) {
        listView = (ListView) view.findViewById(R.id.listViewNotificatioSettings);
        linearLayoutApply = (LinearLayout) view.findViewById(R.id.linearLayoutApply);
        viewShadow = (View) view.findViewById(R.id.viewShadow);

        linearLayoutApply.setVisibility(View.GONE);
        viewShadow.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view=inflater.inflate(R.layout.notification_settings, container, false);
        importarAssets(view);

        //DATA RECEIVING
        Bundle bundle = getArguments();
        // Needs arguments to be set: getArguments() returns null otherwise, and this line throws.
        numSocio =    bundle.getString("numSocio", null);

        //Progress dialog
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        // The request is asynchronous, so the next line binds the empty list this call has just
        // created. The reply fills the lists and calls updateListView again.
        getAllNotificationTypes();
        updateListView();

        return view;
    }

    /**
     * Replaces rows and settingsItems with new empty lists at once, before the reply arrives. A
     * repeat call from onTokenChange therefore discards the old rows first.
     */
    public void getAllNotificationTypes(){
        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);

        rows = new ArrayList<Notification>();
        settingsItems = new ArrayList<SettingsFragment.Adapter.SettingsItem>();

        // Copies the stored access token into RestClient's static field before each request, so a
        // retry after a refresh picks up the renewed token.
        RestClient.currentToken = getContext().getSharedPreferences(
                "com.virtualgym", Context.MODE_PRIVATE).getString("accessToken","accessToken");

        RestClient.get("apiUsers.php?method=getNotificationTypesWithClient", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // The member may have left the screen before the reply: a left screen asks for no
                // token, as it could not take the list.
                if(!isAdded())
                    return;
                String res = "";
                try {

                    // If decoding fails, res stays empty and the JSON parses below throw instead.
                    res = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try{
                    JSONObject json = new JSONObject(res);

                    // The server reports its status inside the body. A value outside 200–299, such
                    // as 401, means the token must be renewed. A body with no status falls through
                    // to the normal parse.
                    if(json.has("status")){
                        if(!(json.getInt("status")>=200 && json.getInt("status")<=299)){

                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(NotificationSettingsActivity.this);

                            // Marker 1 makes onTokenChange reload the whole list once the token is
                            // renewed.
                            requestToReload = 1;

                            ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(getActivity(),getContext(),customProgres);

                            // Returns before hideProgress; the progress dialog is handed to
                            // generateAccessToken instead.
                            return;
                        }
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                }

                customProgres.hideProgress();
                try{
                    JSONObject json = new JSONObject(res);

                    // Only the exact strings "0" and "1" are told apart. A missing key throws
                    // JSONException and takes the same badResult path as "0".
                    if(json.getString("successGetNotificationTypesWithClient").equals("0")){
                        badResult();
                    }
                    else if(json.getString("successGetNotificationTypesWithClient").equals("1")){

                        JSONArray jsonNotificationTypes = json.getJSONArray("getNotificationsTypes");
                        JSONArray jsonNotificationTypesOfClient;
                        // With no member entries, every type loads unchecked.
                        if(json.has("getNotificationsTypesOfClient")){
                            jsonNotificationTypesOfClient = json.getJSONArray("getNotificationsTypesOfClient");
                        }else{
                           jsonNotificationTypesOfClient = new JSONArray();
                        }

                        for(int i = 0; i<jsonNotificationTypes.length(); i++){
                            JSONObject jsonObj = (JSONObject)jsonNotificationTypes.get(i);

                            String currentIdNotification = jsonObj.getString("idTipoNotificacoes");
                            String currentTitle = jsonObj.getString("titulo");
                            String currentDescription = jsonObj.getString("descricao");

                            Boolean checked = false;

                            // A type is checked when any member entry has its id in
                            // fk_idTipoNotificacoes. For example, types 3 and 5 with member
                            // entries [5] give 3 unchecked and 5 checked.
                            for (int j = 0; j < jsonNotificationTypesOfClient.length(); j++) {
                                JSONObject jsonObjNotificationTypeOfClient = (JSONObject)jsonNotificationTypesOfClient.get(j);
                                if(jsonObjNotificationTypeOfClient.getString("fk_idTipoNotificacoes").equals(currentIdNotification)){
                                    checked = true;
                                    break;
                                }
                            }

                            Notification currentRow =
                                    new Notification(currentIdNotification, checked, currentTitle, currentDescription);

                            rows.add(currentRow);

                            // Every item shares myCheckChangList, which finds its Notification
                            // through the button's tag, not through this item.
                            SettingsFragment.Adapter.SettingsItem settingsItem =
                                    new SettingsFragment.Adapter.SettingsItem(currentTitle, currentDescription, null,2,
                                            R.drawable.new_arrow );
                            settingsItem.checkBoxListener = myCheckChangList;
                            settingsItem.checked = checked;

                            settingsItems.add(settingsItem);
                        }
                        // Binds a new adapter over the now-filled settingsItems.
                        updateListView();
                    }
                    else {
                        badResult();
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    badResult();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // A transport failure gets no token retry; only a bad status in a received body
                // starts one.
                customProgres.hideProgress();
                badResult();
            }
            @Override
            public void onFinish() {
                super.onFinish();
            }

        });


    }

    public void badResult(){
    }

    /**
     * Builds a new adapter on each call instead of notifying the old one, so it works both before
     * and after the lists are replaced. The click handler is empty, so tapping a row does nothing
     * here.
     */
    public void updateListView(){
        listView.setAdapter(new SettingsFragment.Adapter(getContext(), settingsItems));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
    }

    /**
     * Holds one type as loaded. active keeps the server state at load time; the checkbox listener
     * reads only idNotification and never updates active.
     */
    public class Notification{

        public String idNotification;
        public Boolean active;
        public String title;
        public String description;

        public Notification(String currentIdNotification, Boolean currentActive, String currentTitle, String currentDescription) {
            this.idNotification = currentIdNotification;
            this.active = currentActive;
            this.title = currentTitle;
            this.description = currentDescription;

        }
    }

    /**
     * ArrayAdapter that binds a Notification to item_list_notification_settings. The list in this
     * fragment is bound through SettingsFragment.Adapter instead.
     */
    public class NotificationItemAdapter extends ArrayAdapter<Notification> {
        private ArrayList<Notification> rows;

        public NotificationItemAdapter(Context ctx, int layoutResourceId, ArrayList<Notification> rows) {
            super(ctx, layoutResourceId, rows);
            this.rows = rows;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            View v = convertView;
            Notification currentRow = rows.get(position);
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Rows without a description are not bound, and the recycled view comes back as it is;
            // that is null when there is none to reuse.
            if(currentRow.description!=null){
                if(v==null){
                    v = vi.inflate(R.layout.item_list_notification_settings, null);
                }

                if (currentRow != null) {
                    TextView titleNotification= (TextView)v.findViewById(R.id.titleNotification);
                    TextView descriptionNotification = (TextView)v.findViewById(R.id.descriptionNotification);
                    CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkBoxNotification);

                    // The title and description views are set only if the layout has them.
                    if(titleNotification!=null){
                        titleNotification.setText(currentRow.title);
                    }

                    if(descriptionNotification!=null){
                        descriptionNotification.setText(currentRow.description);
                    }

                    // Unboxes active, so it must be non-null; this fragment always sets it from a
                    // boolean.
                    checkBox.setChecked(currentRow.active);
                }
            }
            return v;
        }
    }

    /**
     * Sends one checkbox change to the server. onTokenChange also calls it directly to resend the
     * change after a token refresh.
     */
    CompoundButton.OnCheckedChangeListener myCheckChangList = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Expects the button's tag to hold the Integer position of its item. Because rows and
            // settingsItems share one order, that position indexes rows.
            Notification currentRow = rows.get((Integer) buttonView.getTag());
            String status = "0";

            // Reads the state from the button itself rather than the parameter, giving the same
            // value on both call paths.
            if(buttonView.isChecked()){
                status="1";
            }else{
                status="0";
            }

            JSONObject jsonData = new JSONObject();
            try {
                jsonData.put("numSocio", numSocio);
                jsonData.put("idTipoNotificacoes", currentRow.idNotification);
                jsonData.put("status", status);
            } catch (org.json.JSONException e) {
                e.printStackTrace();
            }

            // Body is {numSocio, idTipoNotificacoes, status}, with status "1" for on and "0" for
            // off.
            final StringEntity entity = new StringEntity(jsonData.toString(), "UTF-8");

            // The stored token is read again here, so a change sent after a refresh carries the
            // new token.
            RestClient.currentToken = getContext().getSharedPreferences(
                    "com.virtualgym", Context.MODE_PRIVATE).getString("accessToken","accessToken");

            RestClient.postJson(getContext(), Constants.BASE_URL, "apiUsers.php?method=updateNotificationTypesOfClient",
                    entity,  new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            String result = "";
                            String res = "";
                            try {

                                res = new String(responseBody, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            try{
                                JSONObject json = new JSONObject(res);

                                if(json.has("status")){
                                    // Same rule as the load: a body status outside 200–299 starts
                                    // a token refresh instead of reading the result.
                                    if(!(json.getInt("status")>=200 && json.getInt("status")<=299)){

                                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                        mAccessTokenUtilities.registerObserver(NotificationSettingsActivity.this);

                                        // Marker 2 makes onTokenChange rebuild the list and send
                                        // this checkbox's change again once the token is renewed.
                                        requestToReload = 2;
                                        buttonToReload = buttonView;

                                        ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(getActivity(),getContext(),customProgres);

                                        return;
                                    }
                                }
                            }catch (JSONException e) {
                                e.printStackTrace();
                            }
                            try {
                                JSONObject jsonResult = new JSONObject(res);
                                // A missing key leaves result empty, which is reported as not
                                // performed below.
                                result = jsonResult.getString("successUpdateNotificationTypesOfClient");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Only "1" counts as saved; the checkbox stays in its new state either
                            // way, so on failure the screen can show a state the server did not
                            // store. No toast once the user has left the screen.
                            if(!result.equals("1") && isAdded()){
                                Toast.makeText(getContext(), getString(R.string.operation_not_performed_toast),
                                        Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                              Throwable error) {

                            // Shows a toast only while the fragment is attached, since getString
                            // needs it.
                            if(isAdded()){
                                Toast.makeText(getContext(), getString(R.string.operation_not_performed_toast),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        }
    };

    @Override
    public void onTokenChange(Integer accessTokenState) {
        // State 1 means the token was renewed. Any other value calls logout through a cast, so the
        // host activity must be a MainActivity.
        if(accessTokenState == 1){

            if(requestToReload!=null){

                if(requestToReload == 1){
                    // Reloading creates new rows, so any earlier row lookups by tag point into the
                    // new lists.
                    getAllNotificationTypes();
                }
                if(requestToReload == 2){
                    // Rebinds the list before resending; buttonToReload is the checkbox saved when
                    // the failure happened.
                    updateListView();
                    if(isAdded())
                        myCheckChangList.onCheckedChanged(buttonToReload, buttonToReload.isChecked());
                }
            }
            // Cleared after every renewal, so a pending request is repeated at most once.
            requestToReload = null;
        }
        else{
            ((MainActivity)getActivity()).logout();
        }
    }
}
