/*
 * Builds the bottom tab bar: a fixed Home tab, then each menu entry whose favourite value is not
 * 9999, sorted. Each tab is inflated from a tab layout and tagged with its item. Badge counts for
 * notifications, unread plans and inquiries come from shared preferences unless the public fields
 * already hold a value. Updating a count also passes it to the registered grid menu, so both menus
 * show the same number. Tapping an unselected tab makes it the only selected one and asks the
 * activity to change fragment; tapping the selected tab asks it to close the current one.
 */
package com.belvidex.village.navigationdrawer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belvidex.village.R;
import com.belvidex.village.library.MenuTitles;
import com.belvidex.village.settings.SettingsFragment;

import java.util.ArrayList;
import java.util.Collections;

public class MainBottomMenuFragment extends Fragment {
    LinearLayout linearLayoutMain;

    private LinearLayout linearLayoutNot;
    private TextView textViewNot;

    private LinearLayout linearLayoutPlan;
    private TextView textViewPlan;

    /**
     * Public so other code can set a count before calling updateNumber or setAdapter; setAdapter
     * loads a count from preferences only while it is still null.
     */
    public String numNotificacoes;
    public String numUnreadedPlans;
    private String numQuestionarios;

    /**
     * Tab views in display order, walked on each click to clear the selected state of every tab.
     */
    private ArrayList<View> views;
    private static ArrayList<SettingsFragment.Adapter.SettingsItem> settingsItems;

    MainActivity mainActivity;
    /**
     * Set to the newest instance in importAssets, so other code reaches the bar that is on screen.
     */
    public static MainBottomMenuFragment mainBottomMenuFragment;

    SharedPreferences prefs;
    View viewShadow;
    View viewShadow2;

    private void importAssets(View v){
        // prefs must be set here before setAdapter, which reads counts from it, and before
        // updateNumberPlan, which writes to it.
        prefs = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        linearLayoutMain=v.findViewById(R.id.linearLayoutMain);
        viewShadow = v.findViewById(R.id.viewShadow);
        viewShadow2 = v.findViewById(R.id.viewShadow2);

        mainActivity = (MainActivity)getActivity();
        mainBottomMenuFragment = this;

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
// Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.main_bottom_menu_fragment, container, false);
        // Must run before setAdapter, which needs prefs, linearLayoutMain and mainActivity.
        importAssets(v);

        setAdapter();

        return v;
    }
    /**
     * Skips its own badge until setAdapter has found the notifications tab, but still forwards the
     * count. A count above 99 shows as 99+, so "150" reads 99+ while "42" reads 42; text that does
     * not parse as an int is shown as it is.
     */
    public void updateNumber(){
        if (linearLayoutNot != null) {
            if(numNotificacoes.equals("0")){
                linearLayoutNot.setVisibility(LinearLayout.GONE);
            }else{
                linearLayoutNot.setVisibility(LinearLayout.VISIBLE);
                try {
                    int num = Integer.parseInt(numNotificacoes);
                    if (num > 99) {
                        textViewNot.setText("99+");
                    } else {
                        textViewNot.setText(numNotificacoes);
                    }
                }catch (Exception e){
                    textViewNot.setText(numNotificacoes);
                }
            }
        }

        // Copies the count into the grid menu and redraws its badge there.
        if(MainMenuFragment.mainMenuFragment!=null){
            MainMenuFragment.mainMenuFragment.numNotificacoes=this.numNotificacoes;
            MainMenuFragment.mainMenuFragment.updateNumber();
        }
    }

    /**
     * Uses the same badge logic as updateNumber but without the 99+ cap. Afterwards the count is
     * saved to preferences, so it outlives this fragment and the grid menu reads it back.
     */
    public void updateNumberPlan(){
        if (linearLayoutPlan != null) {
            if(numUnreadedPlans.equals("0")){
                linearLayoutPlan.setVisibility(LinearLayout.GONE);
            }else{
                linearLayoutPlan.setVisibility(LinearLayout.VISIBLE);
                textViewPlan.setText(numUnreadedPlans);
            }
        }

        if(MainMenuFragment.mainMenuFragment!=null){
            MainMenuFragment.mainMenuFragment.numUnreadedPlans=this.numUnreadedPlans;
            MainMenuFragment.mainMenuFragment.updateNumberPlan();
        }

        prefs.edit().putString("numUnreadedPlans",numUnreadedPlans).apply();
    }

    public void setAdapter(){
        // Fills only counts that are still null, so values set before a rebuild are kept; the
        // inquiry count is reloaded on every call.
        if(numNotificacoes==null){
            numNotificacoes = prefs.getString("numNotificacoes", "0");
        }
        numQuestionarios = prefs.getString("numInquiries", "0");
        if(numUnreadedPlans==null){
            numUnreadedPlans = prefs.getString("numUnreadedPlans", "0");
        }

        // Clearing first lets this run again without duplicating tabs.
        linearLayoutMain.removeAllViews();

        settingsItems = new ArrayList<>();
        views=new ArrayList<>();
        //default first
        SettingsFragment.Adapter.SettingsItem newItem=new SettingsFragment.Adapter.SettingsItem(getString(R.string.title_Home),"",null,1,R.drawable.home_ina);
        // Home starts selected, with its active icon stored as imgRes2.
        newItem.customImgPadding=8;
        newItem.order=0;
        newItem.imgRes2=R.drawable.home;
        newItem.checked =true;
        settingsItems.add(newItem);
        //items from settings; those marked 9999 are shown in the main grid instead
        for(int i=0;i<MenuTitles.menuToShow.size();i++){
            String title=MenuTitles.menuToShow.get(i);
            Integer fav=MenuTitles.menuToShowFav.get(i);
            int[] imgs = MenuTitles.getIconsByTitle(getContext(),title);
            // 9999 marks an entry for the grid; any other value becomes this tab's sort order,
            // while Home uses 0.
            if(fav!=9999) {
                SettingsFragment.Adapter.SettingsItem newItem2=new SettingsFragment.Adapter.SettingsItem(title,"",null,1,imgs[2]);
                newItem2.customImgPadding=8;
                newItem2.order=fav;
                newItem2.imgRes2=imgs[1];
                newItem2.checked =false;
                settingsItems.add(newItem2);
            }
        }
        // Sorts by the items' own comparison; the index each tab gets below follows this sorted
        // order, not the order of menuToShow.
        Collections.sort(settingsItems);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        int position=0;
        for (SettingsFragment.Adapter.SettingsItem item: settingsItems) {

            // attachToRoot false gives the tab the bar's layout params without adding it; the tab
            // is added just below.
            View v = inflater.inflate(R.layout.custom_menu_tab, linearLayoutMain,false);
            if(item.checked) {
                ((ImageView) v.findViewById(R.id.imageViewIcon)).setImageResource(item.imgRes2);
            }else {
                ((ImageView) v.findViewById(R.id.imageViewIcon)).setImageResource(item.imgRes);
            }

            linearLayoutMain.addView(v);
            // The tag carries the item, so the listener and the clearing loop read state from the
            // view rather than from the list.
            v.setTag(item);
            views.add(v);

            LinearLayout linearLayoutNotifications=(LinearLayout) v.findViewById(R.id.linearLayoutNotifications);
            TextView labelNumberOfNotifications=(TextView) v.findViewById(R.id.labelNumberOfNotifications);
            // Badges start hidden; only the three named tabs may show one.
            linearLayoutNotifications.setVisibility(View.GONE);

            // The plan and notification tabs keep their badge views in fields so later count
            // updates can reach them.
            if(item.name.equals(MenuTitles.title_Plano_Treino)) {
                textViewPlan = labelNumberOfNotifications;
                linearLayoutPlan = linearLayoutNotifications;
                updateNumberPlan();
            }else if(item.name.equals(MenuTitles.title_Notifications)) {
                textViewNot = labelNumberOfNotifications;
                linearLayoutNot = linearLayoutNotifications;
                updateNumber();
            }else if(item.name.equals(MenuTitles.title_inquiries)){

                if(numQuestionarios.equals("0")) {
                    linearLayoutNotifications.setVisibility(LinearLayout.GONE);
                }else{
                    linearLayoutNotifications.setVisibility(LinearLayout.VISIBLE);
                    labelNumberOfNotifications.setText(numQuestionarios);
                }

            }

            // Copied because the loop counter keeps changing, and an inner class may only capture
            // an effectively final value.
            final int finalPosition = position;
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    SettingsFragment.Adapter.SettingsItem item = (SettingsFragment.Adapter.SettingsItem) v.getTag();

                    // Clears every tab, the tapped one included, then selects the tapped one, so
                    // exactly one tab is selected after the change.
                    if(!item.checked) {
                        for(View view:views) {
                            SettingsFragment.Adapter.SettingsItem itemTemp = (SettingsFragment.Adapter.SettingsItem) view.getTag();
                            itemTemp.checked = false;
                            ((ImageView) view.findViewById(R.id.imageViewIcon)).setImageResource(itemTemp.imgRes);
                        }
                        item.checked = true;
                        ((ImageView) v.findViewById(R.id.imageViewIcon)).setImageResource(item.imgRes2);

                        mainActivity.changeFragment(item.name, false, null, finalPosition,false);
                    }else{
                        // Tapping the selected tab again closes the current fragment instead of
                        // reopening it.
                        mainActivity.closeCurrentFragment(null,null);
                    }
                }
            });
            position++;

        }
    }
    /**
     * true shows the first shadow and hides the second while keeping its space; false does the
     * reverse.
     */
    public void changeLinearLayoutMainBackground(Boolean barsShow){
        if(barsShow==true){
            viewShadow.setVisibility(View.VISIBLE);
            viewShadow2.setVisibility(View.INVISIBLE);
        }else{
            viewShadow.setVisibility(View.INVISIBLE);
            viewShadow2.setVisibility(View.VISIBLE);
        }
    }
}
