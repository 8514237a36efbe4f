/*
 * Fills a grid with the menu entries whose favourite value is 9999 and that have icons, kept in
 * menuToShow order, and opens the matching fragment on tap. Badge counts are read from shared
 * preferences when the view is created. After that, the bottom menu sets the public count fields
 * and calls updateNumber or updateNumberPlan to redraw the badges. The grid has 2 columns, or 4 on
 * large screens, with square cells sized from the display width. A stored flag may also open an
 * NPS inquiry when the view is created.
 */
package com.belvidex.village.navigationdrawer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belvidex.village.R;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.MenuTitles;
import com.belvidex.village.settings.SettingsFragment;

import java.util.ArrayList;

public class MainMenuFragment extends Fragment {
    GridLayout mainGridLayout;

    /**
     * Badge views of the notification and plan cells, null until configGridLayout finds those
     * entries; the update methods skip drawing while they are null.
     */
    private LinearLayout linearLayoutNotificacoes;
    private LinearLayout linearLayoutPlan;
    private TextView textViewNotificacoes;
    private TextView textViewPlan;

    /**
     * Public so the bottom menu can set them before calling the update methods.
     */
    public String numNotificacoes;
    public String numUnreadedPlans;
    private String numQuestionarios;

    private ArrayList<View> views;
    private static ArrayList<SettingsFragment.Adapter.SettingsItem> settingsItems;

    MainActivity mainActivity;
    public static MainMenuFragment mainMenuFragment;

    SharedPreferences prefs;

    private void importAssets(View v){
        prefs = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        mainActivity = (MainActivity)getActivity();
        mainGridLayout = (GridLayout) v.findViewById(R.id.mainGridLayout);

        // The newest instance is registered, so the bottom menu and the menu settings update the
        // grid on screen, not one of an earlier session.
        mainMenuFragment = this;
    }

    /**
     * Shows the raw count, without the 99+ cap that the bottom menu uses.
     */
    public void updateNumber() {
        if (linearLayoutNotificacoes!=null) {
            if (numNotificacoes.equals("0")) {
                linearLayoutNotificacoes.setVisibility(LinearLayout.GONE);
            } else {
                linearLayoutNotificacoes.setVisibility(LinearLayout.VISIBLE);
                textViewNotificacoes.setText(numNotificacoes);
            }
        }
    }

    public void updateNumberPlan(){
        if(linearLayoutPlan!=null) {
            if (numUnreadedPlans.equals("0")) {
                linearLayoutPlan.setVisibility(LinearLayout.GONE);
            } else {
                linearLayoutPlan.setVisibility(LinearLayout.VISIBLE);
                textViewPlan.setText(numUnreadedPlans);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
// Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.main_menu_fragment, container, false);
        importAssets(v);

        // Unlike in the bottom menu, counts are reloaded from preferences every time the view is
        // created.
        numNotificacoes = prefs.getString("numNotificacoes", "0");
        numQuestionarios = prefs.getString("numInquiries", "0");
        numUnreadedPlans = prefs.getString("numUnreadedPlans", "0");

        // The inquiry opens only if the flag is 1 and both ids are stored, so the -1 defaults are
        // never passed.
        if(prefs.getInt("openNPSOnLogin",0)==1) {
            if (prefs.contains("idQuestionariosNPS") && prefs.contains("idTipoQuestionarioNPS"))
                LayoutUtilities.showNPSInquiry(mainActivity,prefs.getInt("idQuestionariosNPS", -1), prefs.getInt("idTipoQuestionarioNPS", -1));
        }

        // Runs after the counts are loaded, since building the cells draws the badges.
        configureDataSet();
        return v;
    }

    /**
     * Entries without icons are left out, and the list is not sorted, so cells follow menuToShow
     * order.
     */
    public void configureDataSet(){
        settingsItems = new ArrayList<>();
        views=new ArrayList<>();
        //items from settings marked 9999 are shown in the grid
        for(int i=0;i<MenuTitles.menuToShow.size();i++){
            String title=MenuTitles.menuToShow.get(i);
            Integer order=MenuTitles.menuToShowFav.get(i);
            int[] imgs = MenuTitles.getIconsByTitle(getContext(),title);
            if(order==9999 && imgs!=null) {
                // imgs[0] is the grid icon; imgs[1] is kept as imgRes2 but the grid does not draw
                // it.
                SettingsFragment.Adapter.SettingsItem newItem=new SettingsFragment.Adapter.SettingsItem(title,"",null,1,imgs[0]);
                newItem.customImgPadding=8;
                newItem.order=order;
                newItem.imgRes2=imgs[1];
                newItem.checked =false;
                settingsItems.add(newItem);
            }
        }

        configGridLayout();
    }

    void configGridLayout(){
        // Cleared so a rebuild does not duplicate cells.
        mainGridLayout.removeAllViews();
        int sepSize=LayoutUtilities.dp2px(getContext(),8);
        int marginSeparatorSize=LayoutUtilities.dp2px(getContext(),8);

        int columns = 2;
        // Masking the screen layout gives its size class; large and xlarge screens both get 4
        // columns.
        if ((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            columns = 4;
        }else{
            columns = 2;
        }
        mainGridLayout.setColumnCount(columns);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Starts at 1, so the padding test below gives odd cells a right gap.
        int position=1;
        for (final SettingsFragment.Adapter.SettingsItem item: settingsItems) {
            View v;
            v = inflater.inflate(R.layout.main_grid_layout, null);

            LinearLayout linearLayoutBackground=(LinearLayout)v.findViewById(R.id.linearLayoutBackground);
            ViewGroup.LayoutParams params =  linearLayoutBackground.getLayoutParams();

            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width=size.x;
            // Cells are square: the width minus one separator per column and 50dp, divided by the
            // column count. At density 3 on a display 1080px wide with 2 columns, 8dp is 24px, so
            // paddings is 48 + 150 = 198 and each side is (1080 - 198) / 2 = 441px.
            int paddings=sepSize*(columns)+LayoutUtilities.dp2px(getContext(),50);
            params.height = params.width = (width-paddings)/columns ;
            linearLayoutBackground.setLayoutParams(params);

            ImageView imageViewOfType = (ImageView) v.findViewById(R.id.imageViewOfType);
            TextView textViewOfType = (TextView) v.findViewById(R.id.textViewOfType);
            LinearLayout linearLayoutNotifications=(LinearLayout) v.findViewById(R.id.linearLayoutNotifications);
            TextView labelNumberOfNotifications=(TextView) v.findViewById(R.id.labelNumberOfNotifications);
            // INVISIBLE keeps the badge's space in the cell, unlike GONE in the bottom menu; only
            // the three named entries may show a badge.
            linearLayoutNotifications.setVisibility(View.INVISIBLE);

            // Storing the badge views lets later updateNumber and updateNumberPlan calls from the
            // bottom menu redraw them.
            if(item.name.equals(MenuTitles.title_Plano_Treino)) {
                linearLayoutPlan = linearLayoutNotifications;
                textViewPlan = labelNumberOfNotifications;
                updateNumberPlan();
            }else if(item.name.equals(MenuTitles.title_Notifications)) {
                linearLayoutNotificacoes = linearLayoutNotifications;
                textViewNotificacoes = labelNumberOfNotifications;
                updateNumber();
            }else if(item.name.equals(MenuTitles.title_inquiries)){
                if(numQuestionarios.equals("0")) {
                    linearLayoutNotifications.setVisibility(LinearLayout.GONE);
                }else{
                    linearLayoutNotifications.setVisibility(LinearLayout.VISIBLE);
                    labelNumberOfNotifications.setText(numQuestionarios);
                }
            }

            imageViewOfType.setBackgroundResource(item.imgRes);
            textViewOfType.setText(item.name);
            // Odd positions get a right gap of two separators and even ones none; with 2 columns,
            // cells 1, 3 and 5 fall in the left column, so the gap lies between the columns.
            if(position%2==0) {
                v.setPadding(0, marginSeparatorSize, 0, marginSeparatorSize);
            }else{
                v.setPadding(0, marginSeparatorSize, sepSize*2, marginSeparatorSize);
            }

            position++;
            // item is final so the listener can use it; grid taps always pass true and position 0,
            // unlike the bottom menu.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainActivity.changeFragment(item.name, true, null,0,false);
                }
            });
            mainGridLayout.addView(v);
        }
    }
    /**
     * The Ok button has no action of its own; choosing it just closes the dialog.
     */
    public void showAlertDialogMessage(String title, String message){
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
        dlgAlert.setTitle(title);
        dlgAlert.setMessage(message);
        dlgAlert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dlgAlert.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alert = dlgAlert.create();
        // Any exception from show is caught, so a failed display leaves no dialog and raises no
        // error.
        try {
            alert.show();
        } catch (Exception e) {
        }
    }
}
