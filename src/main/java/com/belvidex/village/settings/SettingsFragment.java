/*
 * Builds the settings screen: onCreateView inflates the layout, importAssets binds the views and
 * reads preferences, and configNewSettings fills five stacked lists (general, menu, social, about,
 * exit) with SettingsItem rows drawn by the nested Adapter. A row click opens a fragment through
 * MainActivity.changeFragment, sends an intent to another app, or shows a confirmation dialog.
 * Tapping a language flag asks for confirmation, stores the language code on RestClient.lang,
 * relaunches the app task with a "lang" extra and ends the process. The static link fields are
 * shared by every instance and decide which social rows exist.
 */
package com.belvidex.village.settings;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.belvidex.LayoutRes.ExpandableHeightListView;
import com.belvidex.village.R;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.MenuTitles;
import com.belvidex.village.library.PreferencesHelper;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.navigationdrawer.MainActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Must be hosted by MainActivity, because importAssets casts the host activity to that class and
 * the row handlers call its changeFragment and logout methods.
 */
public class SettingsFragment extends Fragment {

    /**
     * Each section list is bound in importAssets, where its dividers are removed and its height
     * set to WRAP_CONTENT, and is filled in configNewSettings, where setExpanded(true) is called
     * before its adapter is attached.
     */
    private ExpandableHeightListView listViewPreferences;
    private ExpandableHeightListView listViewPreferencesAbout;
    private ExpandableHeightListView listViewPreferencesMenu;
    private ExpandableHeightListView listViewPreferencesSocial;
    private TextView textViewRights;
    private ExpandableHeightListView listViewPreferencesExit;
    private MainActivity mainActivity;
    /**
     * preferencesHelper stores the automatic-login flag. prefs is a separate SharedPreferences
     * file that supplies "numSocio" for the notification screens and "choosenLang" for the flags
     * and the privacy link.
     */
    PreferencesHelper preferencesHelper;
    SharedPreferences prefs;
    /**
     * Snapshot of the stored automatic-login flag. It seeds the checkbox row and is overwritten by
     * myCheckChangList whenever the box is toggled.
     */
    boolean boolAutomaticLogin;
    private TextView textViewSocialLabel;
    /**
     * The three language flag buttons. All of them share the same click listener, which tells them
     * apart by view id.
     */
    public ImageButton imageViewPT;
    public ImageButton imageViewEN;
    public ImageButton imageViewES;
    private TextView textViewPreferencesMenu;

    /**
     * Static state shared by all instances. Only a non-null link makes configNewSettings add a row
     * for that network, so with all three null the social section is hidden.
     */
    public static String followName = null;
    public static String instagram = null;
    public static String linkedin = null;
    public static String facebook = null;


    //we import all objects from xml to here
    private void importAssets(View v) {

        //we get the label shown on the social follow items
        if (followName == null) {
            // Because the field is static, the string is looked up only while it is still null.
            // Later instances reuse the first value.
            followName = getString(R.string.settings_options_6_title);
        }

        // Throws ClassCastException if the fragment is attached to any other activity type.
        mainActivity = (MainActivity) getActivity();

        //preferences
        preferencesHelper = new PreferencesHelper(getActivity());
        // Read once here, so the checkbox's starting state reflects the value stored when the view
        // was created.
        boolAutomaticLogin = preferencesHelper.getBoolAutomaticLogin();

        //Preferences
        prefs = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);


        //Preferences
        listViewPreferences = (ExpandableHeightListView) v.findViewById(R.id.listViewPreferences);
        // The same three steps repeat for every section list: no divider, zero divider height, and
        // height set to WRAP_CONTENT. The cast requires each list's parent in the layout to be a
        // LinearLayout; any other parent throws ClassCastException.
        listViewPreferences.setDivider(null);
        listViewPreferences.setDividerHeight(0);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listViewPreferences.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        listViewPreferences.setLayoutParams(params);

        //Preferences
        listViewPreferencesMenu = (ExpandableHeightListView) v.findViewById(R.id.listViewPreferencesMenu);
        listViewPreferencesMenu.setDivider(null);
        listViewPreferencesMenu.setDividerHeight(0);
        LinearLayout.LayoutParams params3 = (LinearLayout.LayoutParams) listViewPreferencesMenu.getLayoutParams();
        params3.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        listViewPreferencesMenu.setLayoutParams(params3);

        //Preferences
        textViewSocialLabel = (TextView) v.findViewById(R.id.textViewSocialLabel);
        // The social label is kept so configNewSettings can hide it together with the list when no
        // social row was added.
        listViewPreferencesSocial = (ExpandableHeightListView) v.findViewById(R.id.listViewPreferencesSocial);
        listViewPreferencesSocial.setDivider(null);
        listViewPreferencesSocial.setDividerHeight(0);
        LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) listViewPreferencesSocial.getLayoutParams();
        params2.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        listViewPreferencesSocial.setLayoutParams(params2);

        //Preferences about
        listViewPreferencesAbout = (ExpandableHeightListView) v.findViewById(R.id.listViewPreferencesAbout);
        listViewPreferencesAbout.setDivider(null);
        listViewPreferencesAbout.setDividerHeight(0);
        LinearLayout.LayoutParams params4 = (LinearLayout.LayoutParams) listViewPreferencesAbout.getLayoutParams();
        params4.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        listViewPreferencesAbout.setLayoutParams(params4);

        //Preferences exit
        listViewPreferencesExit = (ExpandableHeightListView) v.findViewById(R.id.listViewPreferencesExit);

        //textviewfooter
        textViewRights = (TextView) v.findViewById(R.id.textViewRights);
        // Finishes the exit list setup that started before the footer text view was bound; the
        // steps are the same as for the other lists.
        listViewPreferencesExit.setDivider(null);
        listViewPreferencesExit.setDividerHeight(0);
        LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) listViewPreferencesExit.getLayoutParams();
        params1.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        listViewPreferencesExit.setLayoutParams(params1);

        //flags
        imageViewPT = (ImageButton) v.findViewById(R.id.imageViewPT);
        imageViewEN = (ImageButton) v.findViewById(R.id.imageViewEN);
        imageViewES = (ImageButton) v.findViewById(R.id.imageViewES);

        //textviewmenu
        textViewPreferencesMenu = (TextView) v.findViewById(R.id.textViewPreferencesMenu);

        //lets change the year on the footer text
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        // The footer resource is a format string: its placeholder receives the four-digit current
        // year produced by the "yyyy" pattern, so the text updates every time the view is built.
        String formated = getString(R.string.settings_main_title_6_formated);
        textViewRights.setText(String.format(formated, sdf.format(new Date())));

        //if there is more than two items we have to show
        if (MenuTitles.menuToShow.size() <= 2) {
            // Reached when menuToShow holds 0, 1 or 2 entries, which hides both the menu title and
            // its list. With 3 or more entries the else branch shows them.
            textViewPreferencesMenu.setVisibility(View.GONE);
            listViewPreferencesMenu.setVisibility(View.GONE);
        } else {
            textViewPreferencesMenu.setVisibility(View.VISIBLE);
            listViewPreferencesMenu.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the view on every call, so all lists, listeners and flag images are rebuilt each time
     * the fragment's view is recreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.settings_fragment, container, false);

        // Must run before configNewSettings, which uses the bound views, prefs, preferencesHelper
        // and boolAutomaticLogin set here; reversing the order would throw NullPointerException.
        importAssets(v);
        configNewSettings();
        return v;
    }

    /**
     * Builds one ArrayList of SettingsItem per section and gives each list its own Adapter. Type 1
     * rows act on click; the single type 2 row is a checkbox. At the end it marks the stored
     * language's flag and attaches the shared flag listener.
     */
    private void configNewSettings() {
        //la primera
        ArrayList<Adapter.SettingsItem> arrayList = new ArrayList<>();
        // Opens the notification settings fragment through MainActivity, passing the stored
        // "numSocio" or an empty string when none is saved.
        arrayList.add(new Adapter.SettingsItem(getString(R.string.settings_options_1_title), getString(R.string.settings_options_1_message), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new NotificationSettingsActivity();
                Bundle bundle = new Bundle();
                bundle.putString("numSocio", prefs.getString("numSocio", ""));
                fragment.setArguments(bundle);
                mainActivity.changeFragment(getString(R.string.title_notification_settings), false, fragment);
            }
        }, 1, R.drawable.new_arrow));

        // Checkbox row (type 2) with no click listener. The adapter makes a row click toggle the
        // box, and each toggle reaches myCheckChangList through checkBoxListener.
        Adapter.SettingsItem item = new Adapter.SettingsItem(getString(R.string.settings_options_5_title), getString(R.string.settings_options_5_message), null, 2, R.drawable.new_arrow);
        item.checkBoxListener = myCheckChangList;
        item.checked = boolAutomaticLogin;
        arrayList.add(item);

        arrayList.add(new Adapter.SettingsItem(getString(R.string.settings_options_2_title), getString(R.string.settings_options_2_message), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tries the store app's market scheme first. If no activity handles it, the catch
                // falls back to the store's web page for the same package name.
                Uri uri = Uri.parse("market://details?id=" + getActivity().getBaseContext().getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getBaseContext().getPackageName())));
                }
            }
        }, 1, R.drawable.new_arrow));

        arrayList.add(new Adapter.SettingsItem(getString(R.string.settings_options_3_title), getString(R.string.settings_options_3_message), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    // ACTION_SEND with text/plain lets the user pick any app that can send text,
                    // pre-filled with the support address and a subject formatted from a resource
                    // with "Studio". When no app can handle it, a short toast is shown.
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
                    i.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.settings_1), "Studio"));
                    startActivity(i);

                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity().getBaseContext(), R.string.settings_2, Toast.LENGTH_SHORT).show();
                }
            }
        }, 1, R.drawable.new_arrow));

        arrayList.add(new Adapter.SettingsItem(getString(R.string.settings_options_4_title), getString(R.string.settings_options_4_message), new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Uses the saved language, or the device locale string such as "pt_BR" when none
                // is saved. The substring tests run in order pt, en, es, so "pt_BR" opens the
                // Portuguese page; a value like "fr_FR" matches none and the tap does nothing.
                // Every exception is swallowed.
                String defaultLang = Locale.getDefault().toString();
                String choosenLang = prefs.getString("choosenLang", defaultLang);

                try {
                    // open the privacy policy in the chosen language
                    if (choosenLang.contains("pt")) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/privacy_policy/")));
                    } else if (choosenLang.contains("en")) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/en/privacy-policy/")));
                    } else if (choosenLang.contains("es")) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/es/politica-de-privacidad/")));
                    }
                } catch (Exception e) {

                }
            }
        }, 1, R.drawable.new_arrow));

        // Each section sets expanded mode before attaching its adapter.
        listViewPreferences.setExpanded(true);
        listViewPreferences.setAdapter(new Adapter(getContext(), arrayList));

        ////////////////////////////////////////////////////////////////
        // menu
        ///////////////////////////////////////////////////////////////
        ArrayList<Adapter.SettingsItem> arrayListMenu = new ArrayList<>();
        // Single row that opens the menu settings fragment, passing the same "numSocio" value as
        // the notification row.
        arrayListMenu.add(new Adapter.SettingsItem(getString(R.string.settings_options_10_title), getString(R.string.settings_options_10_message), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new NotificationMenuSettingsActivity();
                Bundle bundle = new Bundle();
                bundle.putString("numSocio", prefs.getString("numSocio", ""));
                fragment.setArguments(bundle);
                mainActivity.changeFragment(getString(R.string.title_menu_settings), false, fragment);
            }
        }, 1, R.drawable.new_arrow));
        listViewPreferencesMenu.setExpanded(true);
        listViewPreferencesMenu.setAdapter(new Adapter(getContext(), arrayListMenu));

        ////////////////////////////////////////////////////////////////
        // social
        ///////////////////////////////////////////////////////////////
        ArrayList<Adapter.SettingsItem> arrayListSocial = new ArrayList<>();

        ////////////////////////////////////////////////////////////
        // Facebook
        ////////////////////////////////////////////////////////////
        if (facebook != null) {
            // Every social row uses followName as its title and a per-network description. Tapping
            // parses the stored link and sends ACTION_VIEW; any failure is ignored, so nothing
            // happens on screen.
            arrayListSocial.add(new Adapter.SettingsItem(followName, getString(R.string.facebook_message), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebook));
                        startActivity(browserIntent);
                    }//if we get a link that opens a browser, we do it

                    catch (Exception ex) {
                    }//if not we do nothing
                }//end of onClick
            }, 1, R.drawable.new_arrow));
        }

        ////////////////////////////////////////////////////////////
        // Linkdin
        ////////////////////////////////////////////////////////////
        if (linkedin != null) {
            // Unlike the Facebook and Instagram rows, this handler catches only
            // ActivityNotFoundException.
            arrayListSocial.add(new Adapter.SettingsItem(followName, getString(R.string.linkdin_message), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(linkedin)));
                    }//if we get a link that opens a browser, we do it

                    catch (ActivityNotFoundException ex) {
                    }//if not we do nothing
                }//end of onClick
            }, 1, R.drawable.new_arrow));
        }

        ////////////////////////////////////////////////////////////
        // Instagram
        ////////////////////////////////////////////////////////////
        if (instagram != null) {
            arrayListSocial.add(new Adapter.SettingsItem(followName, getString(R.string.insta_message), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(instagram));
                        startActivity(browserIntent);
                    }//if we get a link that opens a browser, we do it

                    catch (Exception ex) {
                    }//if not we do nothing
                }//end of onClick
            }, 1, R.drawable.new_arrow));
        }

        // When arrayListSocial is empty the adapter still gets attached, but the visibility lines
        // below hide both the list and its label.
        listViewPreferencesSocial.setExpanded(true);
        listViewPreferencesSocial.setAdapter(new Adapter(getContext(), arrayListSocial));

        //the social section is only shown when it has items
        textViewSocialLabel.setVisibility(arrayListSocial.size() == 0 ? View.GONE : View.VISIBLE);
        listViewPreferencesSocial.setVisibility(arrayListSocial.size() == 0 ? View.GONE : View.VISIBLE);


        ////////////////////////////////////////////////////////////////
        // Sobre
        ///////////////////////////////////////////////////////////////
        ArrayList<Adapter.SettingsItem> arrayListAbout = new ArrayList<>();
        try {
            // The version row shows the installed versionName. It has a null listener, so the
            // adapter hides its icon and sets no click action on it.
            String versionName = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
            arrayListAbout.add(new Adapter.SettingsItem(getString(R.string.settings_options_8_title), versionName, null, 1, R.drawable.new_arrow));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // If the package lookup fails, "1" is shown as the version.
            arrayListAbout.add(new Adapter.SettingsItem(getString(R.string.settings_options_8_title), "1", null, 1, R.drawable.new_arrow));
        }
        listViewPreferencesAbout.setExpanded(true);
        listViewPreferencesAbout.setAdapter(new Adapter(getContext(), arrayListAbout));

        ////////////////////////////////////////////////////////////////
        // Exit
        ///////////////////////////////////////////////////////////////
        ArrayList<Adapter.SettingsItem> arrayListExit = new ArrayList<>();
        // Logout row with an empty description, which the adapter hides. Tapping it shows a
        // confirmation dialog with one red button.
        Adapter.SettingsItem logoutItem = new Adapter.SettingsItem(getString(R.string.settings_options_12_title), "", new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //we create a dialog of ours
                final ArrayList<String> buttonLabels = new ArrayList<>();
                // The three lists are filled in step, one entry each for the single logout button,
                // and handed together to _construct.
                ArrayList<Integer> backgroundIds = new ArrayList<>();
                ArrayList<View.OnClickListener> clickListeners = new ArrayList<>();
                LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(getActivity(), getString(R.string.terminar_sessao), getString(R.string.terminar_sessao_label));
                buttonLabels.add(getString(R.string.terminar_sessao));
                backgroundIds.add(R.drawable.solid_button_background_red);
                // getActivity() is checked again inside the button handler because the fragment
                // may already be detached when the button is tapped, in which case nothing
                // happens.
                clickListeners.add(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // log out through the main activity
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).logout();
                        }
                    }
                });
                // The dialog's title and message are passed both to the constructor and here,
                // together with the button lists, before showDialog displays it.
                dialog._construct(getActivity(), getString(R.string.terminar_sessao), getString(R.string.terminar_sessao_label), null, null, getString(R.string.settings_fragment_4), null, 0, buttonLabels, backgroundIds, clickListeners);
                dialog.showDialog();

            }
        }, 1, R.drawable.new_logout);
        // Value in dp; the adapter converts it with dp2px and applies it to all four sides of the
        // row icon. Other rows keep the default of 0.
        logoutItem.customImgPadding = 9; // custom padding for logout item
        arrayListExit.add(logoutItem);
        listViewPreferencesExit.setExpanded(true);
        listViewPreferencesExit.setAdapter(new Adapter(getContext(), arrayListExit));

        //we get the app lang
        String defaultLang = Locale.getDefault().toString();
        // Same default as the privacy row: the device locale string when no language was saved.
        String choosenLang = prefs.getString("choosenLang", defaultLang);

        // Only the flag matching the stored language gets its active image here, checked in the
        // order pt, en, es; the other two keep the image set by the layout.
        if (choosenLang.contains("pt")) {
            imageViewPT.setImageResource(R.drawable.pt);
        } else if (choosenLang.contains("en")) {
            imageViewEN.setImageResource(R.drawable.en);
        } else if (choosenLang.contains("es")) {
            imageViewES.setImageResource(R.drawable.es);
        }

        // All three flags share one listener, which works out the language from the clicked view's
        // id.
        imageViewPT.setOnClickListener(listener);
        imageViewEN.setOnClickListener(listener);
        imageViewES.setOnClickListener(listener);
    }

    /**
     * Maps each flag id to a language code and Locale and hands them to setLocale. A view with any
     * other id matches no case and is ignored.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //we set the new language
            Locale locale;
            switch (v.getId()) {
                //ENGLISH
                case R.id.imageViewEN:
                    locale = new Locale("en", "GB");
                    setLocale("en_GB", locale, R.id.imageViewEN);
                    break;

                //SPANISH
                case R.id.imageViewES:
                    locale = new Locale("es", "ES");
                    setLocale("es_ES", locale, R.id.imageViewES);
                    break;

                //PORTUGUESE
                case R.id.imageViewPT:
                    locale = new Locale("pt", "PT");
                    setLocale("pt_PT", locale, R.id.imageViewPT);
                    break;
            }
        }
    };

    /**
     * Only shows a confirmation dialog; nothing changes until its positive button is tapped. The
     * confirm handler then swaps all three flag images so that only the chosen one is active, sets
     * RestClient.lang from the id, and restarts the app with lang as the "lang" extra.
     */
    public void setLocale(final String lang, final Locale locale, final int id) {

        new LayoutUtilities.CustomDialog(getActivity(), getString(R.string.settings_fragment_1), getString(R.string.settings_fragment_2), getString(R.string.settings_fragment_3), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (id == R.id.imageViewPT) {
                    imageViewPT.setImageResource(R.drawable.pt);
                    imageViewEN.setImageResource(R.drawable.en_ina);
                    imageViewES.setImageResource(R.drawable.es_ina);
                    RestClient.lang = "pt_PT";
                } else if (id == R.id.imageViewEN) {
                    imageViewPT.setImageResource(R.drawable.pt_ina);
                    imageViewEN.setImageResource(R.drawable.en);
                    imageViewES.setImageResource(R.drawable.es_ina);
                    RestClient.lang = "en_GB";
                } else if (id == R.id.imageViewES) {
                    imageViewPT.setImageResource(R.drawable.pt_ina);
                    imageViewEN.setImageResource(R.drawable.en_ina);
                    imageViewES.setImageResource(R.drawable.es);
                    RestClient.lang = "es_ES";
                }
                // makeRestartActivityTask builds an intent for the package's launch component with
                // flags that start a new task and clear the existing one, so the app comes back on
                // its launcher screen.
                Intent i = Intent.makeRestartActivityTask(getContext().getPackageManager().getLaunchIntentForPackage(getContext().getPackageName()).getComponent());
                i.putExtra("lang", lang);
                getContext().startActivity(i);
                // Ends the whole process right after the restart intent is sent, so the relaunched
                // app runs in a fresh process and rebuilds every screen, including static fields
                // such as followName, from scratch.
                Runtime.getRuntime().exit(0);
            }
        }, getString(R.string.settings_fragment_4), null).showDialog();

    }

    /**
     * Runs after the adapter has already stored the new state in item.checked. It saves the flag
     * at once through setBoolAutomaticLogin followed by savePreferences, so the choice survives
     * even if the screen is left immediately.
     */
    CompoundButton.OnCheckedChangeListener myCheckChangList = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            boolAutomaticLogin = isChecked;
            preferencesHelper.setBoolAutomaticLogin(boolAutomaticLogin);
            preferencesHelper.savePreferences();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    ///////////////////////////////////////
    // SETTINGS ADAPTER
    ///////////////////////////////////////

    public static class Adapter extends BaseAdapter {

        /**
         * The list is kept by reference, so later changes to it appear the next time the list view
         * asks for rows.
         */
        ArrayList<SettingsItem> items;
        Context context;

        public Adapter(Context context, ArrayList<SettingsItem> items) {
            this.items = items;
            this.context = context;
        }

        @Override
        public int getCount() {
            // One row per SettingsItem; an empty list gives zero rows.
            return items.size();
        }

        @Override
        public SettingsItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as the id, so ids are stable only while the list order stays the
            // same.
            return position;
        }

        /**
         * Reuses recycled row views through a ViewHolder stored in the view's tag. It then sets
         * the texts, the lock icon and a type-specific control: icon, checkbox, or a hidden row
         * for any other type.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            SettingsItem item = getItem(position);

            // A new row is inflated and its child views looked up once. A recycled row reuses the
            // holder from its tag and only gets the new item.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_settings, parent, false);
                holder = new ViewHolder(convertView, item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                holder.setItem(item);
            }

            //we set the checkbox listener to null because if not the code will do events on scroll
            holder.checkBox.setOnCheckedChangeListener(null);

            //we set our labels texts
            holder.textViewName.setText(item.name);
            // desc must not be null, because the next check calls equals on it; an empty string
            // hides the description, as in the logout row.
            holder.textViewDesc.setText(item.desc);

            // show or hide the desc
            if (item.desc.equals("")) {
                holder.textViewDesc.setVisibility(View.GONE);
            } else {
                holder.textViewDesc.setVisibility(View.VISIBLE);
            }

            // show the lock icon if needed
            if (item.lockedSetting) {
                // lockedSetting defaults to false, so the lock icon shows only for items where it
                // was set to true.
                holder.imageViewLocked.setVisibility(View.VISIBLE);
            } else {
                holder.imageViewLocked.setVisibility(View.GONE);
            }

            // icon item, the icon is hidden when there is no listener
            if (item.type == 1) {
                // A type 1 row with a null listener, such as the version row, hides both the icon
                // and the checkbox and gets no click action.
                if (item.listener != null) {
                    holder.imageView.setVisibility(View.VISIBLE);
                    holder.checkBox.setVisibility(View.INVISIBLE);

                    // imgRes2 starts at 0 because the constructor never sets it, so unless a
                    // caller assigns it, imgRes is shown whatever checked holds.
                    if (item.imgRes2 != 0) {
                        if (item.checked) {
                            holder.imageView.setImageResource(item.imgRes2);
                        } else {
                            holder.imageView.setImageResource(item.imgRes);
                        }
                    } else {
                        holder.imageView.setImageResource(item.imgRes);
                    }

                    // customImgPadding is in dp and converted per side; for example the logout
                    // row's 9 becomes 9 times the screen density in pixels.
                    holder.imageView.setPadding(LayoutUtilities.dp2px(context, item.customImgPadding), LayoutUtilities.dp2px(context, item.customImgPadding), LayoutUtilities.dp2px(context, item.customImgPadding), LayoutUtilities.dp2px(context, item.customImgPadding));
                    convertView.setOnClickListener(item.listener);
                } else {
                    holder.imageView.setVisibility(View.INVISIBLE);
                    holder.checkBox.setVisibility(View.INVISIBLE);
                }
            }

            // Check box
            else if (item.type == 2) {
                // A tap anywhere on a checkbox row flips the box, which in turn fires the change
                // listener attached below.
                holder.imageView.setVisibility(View.INVISIBLE);
                holder.checkBox.setVisibility(View.VISIBLE);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.checkBox.setChecked(!holder.checkBox.isChecked());
                    }
                });

                // The position is stored on the checkbox as its tag.
                holder.checkBox.setTag(position);
                // Restored while the listener is still null, from the reset above, so redrawing a
                // recycled row does not count as a user toggle and does not reach
                // checkBoxListener.
                holder.checkBox.setChecked(item.checked);
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Storing the state on the item first means a later redraw of this row
                        // shows the latest choice. The call is forwarded only when the item has a
                        // checkBoxListener.
                        item.checked = isChecked;
                        if (item.checkBoxListener != null) {
                            item.checkBoxListener.onCheckedChanged(buttonView, isChecked);
                        }
                    }
                });


            }

            // no type
            else {
                // Any type other than 1 or 2 hides the whole row.
                convertView.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Data for one settings row. compareTo orders items by order and then by name.
         */
        public static class SettingsItem implements Comparable<SettingsItem> {

            String desc;
            /**
             * The default of 9999 makes items without an explicit order sort after any item given
             * a lower number.
             */
            public int order = 9999;
            public boolean lockedSetting = false;
            /**
             * Chooses the row layout in getView; values other than 1 and 2 hide the row.
             */
            int type; //1 - icon, 2 - checkbox
            public String name;
            View.OnClickListener listener;
            public int imgRes;
            /**
             * 0 means there is no alternate image; a non-zero value is shown instead of imgRes
             * while checked is true on a type 1 row.
             */
            public int imgRes2;
            public boolean checked;
            CompoundButton.OnCheckedChangeListener checkBoxListener;
            public int customImgPadding = 0;

            public SettingsItem(String name, String desc, View.OnClickListener listener, int type, int imgRes) {
                this.name = name;
                this.desc = desc;
                this.listener = listener;
                this.type = type;
                this.imgRes = imgRes;
            }


            @Override
            public int compareTo(SettingsItem item) {
                // Lower order sorts first: order 1 against 9999 gives -1. On equal order, names
                // are compared and reduced to -1, 0 or 1, so "A" against "B" gives -1. name must
                // be non-null for the tie case.
                if (order < item.order) {
                    return -1;
                } else if (order == item.order) {
                    int res = name.compareTo(item.name);
                    if (res < 0) {
                        return -1;
                    } else if (res > 0) {
                        return 1;
                    } else {
                        return 0;
                    }
                } else {
                    return 1;
                }
            }
        }

        /**
         * Caches a row's child views so a recycled row can be refilled without a new findViewById
         * lookup, and keeps the item it is currently showing.
         */
        class ViewHolder {

            private TextView textViewName;
            private TextView textViewDesc;
            private CheckBox checkBox;
            private ImageView imageView;
            private ImageView imageViewLocked;
            private SettingsItem settingsItem;

            /**
             * The view must be inflated from item_settings, since all five ids are looked up here.
             */
            ViewHolder(View v, SettingsItem item) {

                textViewName = (TextView) v.findViewById(R.id.textViewName);
                textViewDesc = (TextView) v.findViewById(R.id.textViewDesc);
                checkBox = (CheckBox) v.findViewById(R.id.checkBox);
                imageView = (ImageView) v.findViewById(R.id.imageView);
                imageViewLocked = (ImageView) v.findViewById(R.id.imageViewLocked);
                settingsItem = item;
            }

            public SettingsItem getItem() {
                return settingsItem;
            }

            /**
             * Called when a recycled row is given a different item, so getItem returns the item
             * currently on screen.
             */
            public void setItem(SettingsItem settingsItem) {
                this.settingsItem = settingsItem;
            }
        }
    }
}
