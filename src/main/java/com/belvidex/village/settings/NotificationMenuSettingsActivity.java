/*
 * Lets the user pick which menu entries are favourites and in what order, then sends the choice to
 * the server. configDataSets builds the list from the parallel static lists in MenuTitles, with a
 * locked Home entry at order 0. Each row's click handler checks or unchecks an entry and renumbers
 * the orders, and the Apply button calls updateNavigationTabs. That method checks the count,
 * writes the orders back into MenuTitles.menuToShowFav and posts them; a refused token registers
 * this fragment as a token observer so onTokenChange can post again. The enabled flag tracks
 * unsaved changes and decides whether Back asks for confirmation.
 */
package com.belvidex.village.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.village.R;
import com.belvidex.village.library.Constants;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.MenuTitles;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.village.library.tokenObserver.Subject;
import com.belvidex.village.library.tokenObserver.TokenObserver;
import com.belvidex.village.navigationdrawer.MainActivity;
import com.belvidex.village.navigationdrawer.MainBottomMenuFragment;
import com.belvidex.village.navigationdrawer.MainMenuFragment;
import com.belvidex.village.settings.SettingsFragment.Adapter;
import com.belvidex.village.settings.SettingsFragment.Adapter.SettingsItem;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationMenuSettingsActivity extends Fragment implements TokenObserver {

    private ListView listView;
    private ArrayList<SettingsItem> settingsItems;
    private Subject mAccessTokenUtilities;
    private LayoutUtilities.CustomProgressDialog customProgres;
    MainActivity mainActivity;
    private String numSocio;
    private Button buttonApply;

    /**
     * 1 while the favourites wait to be sent again with a new token.
     */
    private Integer requestToReload = null;


    /**
     * Mirrors the Apply button state and also marks unsaved changes: the Back handler asks before
     * leaving only while it is true.
     */
    boolean enabled = false;

    private void importAssets(View v){
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        listView = (ListView) v.findViewById(R.id.listViewNotificatioSettings);
        buttonApply = (Button)v.findViewById(R.id.buttonApply);
        buttonApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateNavigationTabs();
            }
        });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState){

        View view = inflater.inflate(R.layout.notification_settings, container, false);

        mainActivity = (MainActivity) getActivity();

        // The arguments must carry numSocio; it is sent with every update request.
        numSocio = getArguments().getString("numSocio");


        // importAssets must run before configDataSets, which calls setApplyButtonAsEnabled and so
        // needs buttonApply already found.
        importAssets(view);

        configDataSets();

        setAdapter();


        mainActivity.setGoBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if ( mainActivity == null)
                    return;

                if (!enabled){
                    mainActivity.closeCurrentFragment(null, null);
                }else {

                    // The three lists are parallel: index i gives the label, background and action
                    // of the i-th dialog button, here Go back and then Cancel.
                    ArrayList<String> btn_label_list = new ArrayList<>();
                    ArrayList<Integer> drawable_list = new ArrayList<Integer>();
                    ArrayList<View.OnClickListener> action_list = new ArrayList<View.OnClickListener>();

                    final LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.sair_sem_guardar), mainActivity.getSafeString(R.string.sair_sem_guardar_label));

                    btn_label_list.add(mainActivity.getSafeString(R.string.goback_label)); drawable_list.add(R.drawable.solid_button_background_black); action_list.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Go back discards the pending choice simply by closing the fragment;
                            // nothing has been sent.
                            mainActivity.closeCurrentFragment(null, null);
                            dialog.hideDialog();
                        }
                    });
                    btn_label_list.add(mainActivity.getSafeString(R.string.cancel)); drawable_list.add(R.drawable.solid_button_background_red); action_list.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.hideDialog();
                        }
                    });



                    dialog._construct(mainActivity, mainActivity.getSafeString(R.string.sair_sem_guardar), mainActivity.getSafeString(R.string.sair_sem_guardar_label), null, null, null, null, 0, btn_label_list, drawable_list, action_list);

                    dialog.showDialog();

                }

            }
        });

        return view;
    }

    /**
     * Returns false without sending when there is nothing to update or the count is out of range,
     * and true as soon as the request is started, whatever the server later answers.
     */
    private Boolean updateNavigationTabs(){


        if (MenuTitles.menuToShowFav == null)
            return false;

        // Every checked row counts, including any locked one; only totals from 2 to 4 go through.
        int cnt = 0;
        for ( SettingsItem s: settingsItems)
        {
            if (s.checked){
                cnt++;
            }
        }
        if (cnt > 4){
            new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.atention), mainActivity.getSafeString(R.string.atention_label_menu), mainActivity.getSafeString(R.string.Compreendi_label), null, null, null).showDialog();
            return false;
        } else if (cnt < 2){
            new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.atention), mainActivity.getSafeString(R.string.atention_label_menu_2), mainActivity.getSafeString(R.string.Compreendi_label), null, null, null).showDialog();
            return false;
        } else {

            customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

            JSONObject jsonParam = new JSONObject();
            try {
                jsonParam.put("numSocio", numSocio);

                JSONArray jsonArray = new JSONArray();

                // Each row, checked or not, has its order copied into menuToShowFav at the index
                // where its name appears in menuToShow, so unchecked rows store 9999 there;
                // menuToShowIds at the same index supplies the server id, which stays null when no
                // name matches.
                for (SettingsItem s: settingsItems)
                {
                    JSONObject oMenuToShowFav = null;
                    Integer tmpIdTituloOpcoesMenuMobile = null;

                    for(int a =0; a<MenuTitles.menuToShow.size(); a++)
                        if (s.name.equals(MenuTitles.menuToShow.get(a))){
                            MenuTitles.menuToShowFav.set(a, s.order);
                            tmpIdTituloOpcoesMenuMobile = MenuTitles.menuToShowIds.get(a);
                            break;
                        }

                    // Only checked rows with a real order are sent; for example, orders 0, 1 and 2
                    // give three objects, and a row at 9999 gives none.
                    if (s.checked && s.order != 9999) {
                        oMenuToShowFav = new JSONObject();
                        oMenuToShowFav.put("idTituloOpcoesMenuMobile", tmpIdTituloOpcoesMenuMobile);
                        oMenuToShowFav.put("order", s.order);
                        jsonArray.put(oMenuToShowFav);
                    }
                }

                jsonParam.put("allFav", jsonArray);



            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The body is the JSON text encoded as UTF-8, holding numSocio and an allFav array of
            // objects with idTituloOpcoesMenuMobile and order.
            StringEntity jsonStringEntity = new StringEntity(jsonParam.toString(), "UTF-8");
            // The token is read from the stored preferences on every call instead of being kept in
            // this fragment.
            RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", getActivity().MODE_PRIVATE).getString("accessToken","accessToken");
            RestClient.postJson(mainActivity, Constants.BASE_URL, "apiUsers.php?method=updateClientMenuFavs", jsonStringEntity, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String responseString = "";
                    try {
                        responseString = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    try {

                        JSONObject json = new JSONObject(responseString);

                        // A status outside 200..299 means the token was refused: a new one is
                        // asked for, and onTokenChange sends the favourites again.
                        if (json.has("status") && (json.getInt("status") < 200 || json.getInt("status") > 299)) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(NotificationMenuSettingsActivity.this);
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                            // Returning here skips hideProgress; the progress dialog is passed to
                            // generateAccessToken instead.
                            return;
                        }

                        // A missing key or a non-numeric value throws and lands in the catch
                        // below, which shows the no-communication dialog.
                        if (Integer.parseInt(json.getString("successUpdateClientMenuFavs")) == 1){

                            if (mainActivity != null){
                                // Boxing with Integer.valueOf makes these calls remove the values
                                // 1, 2 and 3; on a list, a plain int would be taken as a position.
                                mainActivity.fragmentsStack.remove(Integer.valueOf(1));
                                mainActivity.fragmentsStack.remove(Integer.valueOf(2));
                                mainActivity.fragmentsStack.remove(Integer.valueOf(3));

                            }
                            // Both menus are refreshed through static instances, which must be
                            // non-null here.
                            MainBottomMenuFragment.mainBottomMenuFragment.setAdapter();
                            MainMenuFragment.mainMenuFragment.configureDataSet();
                            // The choice is saved, so Apply is switched off and Back no longer
                            // asks for confirmation.
                            setApplyButtonAsEnabled(false);

                        } else {
                            new LayoutUtilities.CustomDialog(mainActivity, json.getString("title"), json.getString("message")).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                    }

                    // Reached after success, after a server-side refusal or after an exception, so
                    // the progress dialog closes on each of those paths.
                    customProgres.hideProgress();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                    customProgres.hideProgress();
                }
            });
        }

        return true;
    }

    public void setApplyButtonAsEnabled(Boolean newstate){
        enabled = newstate;
        if (newstate)
            buttonApply.setBackgroundResource(R.drawable.custom_buttom_background);
        else
            buttonApply.setBackgroundResource(R.drawable.custom_buttom_background_deactive);
        buttonApply.setEnabled(newstate);
    }


    /**
     * Builds settingsItems from scratch: a locked Home row at order 0, then one row per menu title
     * that has icons, and finally sorts them.
     */
    private void configDataSets(){


        settingsItems = new ArrayList<>();
        SettingsItem item = new SettingsItem(mainActivity.getSafeString(R.string.title_Home), "",  new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        }, 1, R.drawable.home);

        item.customImgPadding = 8;
        item.order = 0;
        item.lockedSetting = true;

        settingsItems.add(item);

        // A freshly built list has no unsaved changes.
        setApplyButtonAsEnabled(false);

        for(int a =0; a<MenuTitles.menuToShow.size(); a++ ){
            final String menuTitle = MenuTitles.menuToShow.get(a);
            // menuToShowFav is read at the same index as menuToShow, so the two lists must be the
            // same length and aligned.
            final Integer menuOrder = MenuTitles.menuToShowFav.get(a);
            int[] res = MenuTitles.getIconsByTitle(mainActivity, menuTitle);

            //é possivel que algum item do menu nao venha correctamente, nesse caso é ignorado a sua leitura.
            if (res!=null){
                item = new SettingsItem(menuTitle, "", new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {



                        if (menuTitle.equals(MenuTitles.title_Lista_Suplementacao))
                            return;


                        SettingsItem tag = ((Adapter.ViewHolder)v.getTag()).getItem();

                        // Computed before the toggle, so it reflects the orders currently in use.
                        int order = getNewOrder();

                        // There is no free slot (getNewOrder gave 9999) and the user tries to add
                        // a row, so the code warns and changes nothing.
                        if (order==9999 && tag.checked==false)
                        {
                            new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.atention), mainActivity.getSafeString(R.string.atention_label_menu), mainActivity.getSafeString(R.string.Compreendi_label), null, null, null).showDialog();
                            return;
                        }

                        setApplyButtonAsEnabled(true);

                        tag.checked = !tag.checked;

                        if (tag.checked){
                            tag.order = order;

                        } else {

                            // An order of 2 means only orders 0 and 1 are in use, so removing this
                            // favourite leaves Home alone, below the minimum that
                            // updateNavigationTabs accepts, and Apply is turned off.
                            if (order == 2){
                                setApplyButtonAsEnabled(false);
                            }

                            tag.order = 9999;
                            order = 1;
                            // Example: with orders 0, 1, 2 and 3 and the row at 2 removed, that
                            // row gets 9999 and the loop below turns the rest into 0, 1 and 2.
                            Collections.sort(settingsItems);
                            // renumber the remaining favourites, keeping Home at 0
                            for (int a = 0; a<settingsItems.size(); a++){
                                SettingsItem f = settingsItems.get(a);
                                if (f.checked){
                                    if (f.order != 0) {
                                        f.order = order;
                                        order++;
                                    }
                                }
                            }


                        }

                        // Sorting again keeps the list in order for the next getNewOrder call and
                        // for display.
                        Collections.sort(settingsItems);
                        ((Adapter) listView.getAdapter()).notifyDataSetChanged();
                    }
                }, 1, res[2]);


                item.customImgPadding = 8;
                // res[2] becomes the main image in the constructor above, and res[1] the second
                // image.
                item.imgRes2 = res[1];


                // 9999 is the order for a row that is not a favourite; any other value marks the
                // row checked.
                if (menuOrder == 9999)
                    item.checked = false;
                else
                    item.checked = true;

                item.order = menuOrder;

                // This row cannot be toggled, matching the early return in its click handler.
                if (menuTitle.equals(MenuTitles.title_Lista_Suplementacao))
                    item.lockedSetting = true;

                settingsItems.add(item);
            }
        }


        Collections.sort(settingsItems);

    }

    /**
     * Returns the next free order, or 9999 when none is left. For example, orders 0 and 1 in use
     * give 2; orders 0 to 3 give 9999, so at most three favourites follow Home; a list starting
     * with 9999 gives 1.
     */
    private int getNewOrder(){
        int order = 0;


        // items are sorted, so the last ordered one comes right before the first 9999
        for (int a = 0; a<settingsItems.size(); a++){
            SettingsItem tag = settingsItems.get(a);
            if (tag.order == 9999)
                break;
            order = tag.order;
        }
        return order<3?order+1:9999 ;
    }

    private void setAdapter() {
        // The adapter is built on settingsItems; the click handlers change that list and then call
        // notifyDataSetChanged.
        listView.setAdapter(new Adapter(mainActivity, settingsItems));
    }

    @Override
    public void onTokenChange(Integer status) {
        // 1 means the token was accepted; any other status logs out
        if (status==1){
            // Only a resend left pending by a refused token triggers a new post; clearing the flag
            // afterwards stops a later token change from posting again.
            if (requestToReload != null && requestToReload == 1)
                updateNavigationTabs();
            requestToReload=null;
        } else {
            mainActivity.logout();
        }
    }

}
