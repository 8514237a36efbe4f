/*
 * Shows one chart in a WebView, loading a page whose URL is built from the fragment arguments and
 * the filter selections. onCreateView reads baseUrl, minDate, typeFilter and a FilterArrayList
 * from the arguments and resets that list's filters. It then calls setLayout, which wires the
 * buttons and makes the first loadURL call. The filter icon opens VirtualGymFiltersFragment with
 * that list. filter(), the Filtrable callback, reads the chart type (filter id 1) and date range
 * (filter id 2) back into typeFilter and the two Calendar fields, then reloads. The previous and
 * next buttons shift that range by its own length and reload.
 */
package com.belvidex.village;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belvidex.village.filters.Filter;
import com.belvidex.village.filters.FilterArrayList;
import com.belvidex.village.filters.FilterItem;
import com.belvidex.village.filters.Filtrable;
import com.belvidex.village.filters.VirtualGymFiltersFragment;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.navigationdrawer.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class VirtualGymGraphsExpanded extends Fragment implements Filtrable {
    String baseUrl;

    WebView webView;
    ImageView imageViewExpandView;
    ImageView imageViewFilter;
    ImageView imageViewFilterAtive;
    FilterArrayList filtersGraphs;
    MainActivity mainActivity;
    ImageButton imageViewPrev;
    ImageButton imageViewNext;
    TextView textViewDateRange;
    String minDate;
    /**
     * Start and end of the chosen date range. If either is null there is no range: loadURL hides
     * the previous/next controls and leaves the date parameters out of the URL.
     */
    Calendar customDataInicial = null;
    Calendar customDataFinal = null;
    String typeFilter;
    SimpleDateFormat simpleDateFormatDataBaseDate;
    SimpleDateFormat simpleDateFormatDataDisplay;
    SharedPreferences prefs;
    private LayoutUtilities.CustomProgressDialog customProgres;


    /**
     * Binds the views and creates two date formats: yyyy-MM-dd for parsing filter results and
     * building the URL, and dd.MM.yy for the range label.
     */
    public void importarAssets(View rootView) {
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        prefs = mainActivity.getSharedPreferences("com.virtualgym", mainActivity.MODE_PRIVATE);
        webView = (WebView) rootView.findViewById(R.id.webView);
        imageViewPrev = (ImageButton) rootView.findViewById(R.id.imageViewPrev);
        imageViewNext = (ImageButton) rootView.findViewById(R.id.imageViewNext);
        textViewDateRange = (TextView) rootView.findViewById(R.id.textViewDateRange);

        imageViewFilter = (ImageView) rootView.findViewById(R.id.imageViewFilter);
        imageViewFilterAtive = (ImageView) rootView.findViewById(R.id.imageViewFilterAtive);
        imageViewExpandView = (ImageView) rootView.findViewById(R.id.imageViewExpandView);
        simpleDateFormatDataBaseDate = new SimpleDateFormat("yyyy-MM-dd");
        simpleDateFormatDataDisplay = new SimpleDateFormat("dd.MM.yy");

        imageViewExpandView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.closeCurrentFragment(null, null);
            }
        });

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.graphs_expanded, container, false);

        mainActivity = (MainActivity) getActivity();
        // Runs after mainActivity is set, because it opens the preferences through that field.
        importarAssets(rootView);
        baseUrl = this.getArguments().getString("baseUrl");
        minDate = this.getArguments().getString("minDate", null);
        typeFilter = this.getArguments().getString("typeFilter");
        filtersGraphs = (FilterArrayList) this.getArguments().getSerializable("filtersGraphs");
        // Resets the filter list each time the view is created. Filter 1 items return to their
        // original selection and filter 2's result is cleared, so filter() finds no leftover
        // range. An empty result later fails to parse in filter(), which sets both range ends to
        // null.
        for (Filter filter : filtersGraphs.filterArrayList) {
            if (filter.id == 1) {
                for (FilterItem filterItem : filter.filterItems) {
                    filterItem.selected = filterItem.selectedOriginal;
                }

            }

            if (filter.id == 2) {
                filter.filterResult = "";
            }
        }
        // Must follow the argument reads above, because it triggers loadURL, which uses baseUrl,
        // typeFilter and minDate.
        setLayout();
        return rootView;
    }

    private void setLayout() {

        imageViewPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The step size is the current range length in days, rounded to the nearest day and
                // at least one. For example 2024-01-01 to 2024-01-08 gives 7 days, so one tap moves
                // both ends back 7 days.
                long diff = customDataFinal.getTime().getTime() - customDataInicial.getTime().getTime();
                int days = Math.max(1, (int) Math.round(diff / (double) TimeUnit.DAYS.toMillis(1)));
                customDataInicial.add(Calendar.DAY_OF_MONTH, -days);
                customDataFinal.add(Calendar.DAY_OF_MONTH, -days);
                // Next stays enabled only while the shifted end is still before the current
                // moment.
                imageViewNext.setEnabled(customDataFinal.before(Calendar.getInstance()));
                loadURL();
            }
        });
        imageViewNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same step as previous. A 7-day range moves forward 7 days; if its new
                // end is not before the current moment, the shift is undone and nothing reloads.
                // This way the range never ends in the future.
                long diff = customDataFinal.getTime().getTime() - customDataInicial.getTime().getTime();
                int days = Math.max(1, (int) Math.round(diff / (double) TimeUnit.DAYS.toMillis(1)));
                customDataInicial.add(Calendar.DAY_OF_MONTH, days);
                customDataFinal.add(Calendar.DAY_OF_MONTH, days);

                if (customDataFinal.before(Calendar.getInstance()))
                    loadURL();
                else {
                    // the range would reach into the future: move it back
                    customDataInicial.add(Calendar.DAY_OF_MONTH, -days);
                    customDataFinal.add(Calendar.DAY_OF_MONTH, -days);
                }
            }
        });
        // Stays hidden until onPageFinished, so no partly loaded page is shown; the transparent
        // background set below lets the layout behind show through.
        webView.setVisibility(View.GONE);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setBackgroundColor(Color.argb(0, 255, 255, 255));

        loadURL();

        imageViewFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {


                    Fragment fragment = new VirtualGymFiltersFragment();
                    Bundle args = new Bundle();
                    // The filters screen receives the list under filterArrayList, with
                    // hideBottomBar set to true. Any exception while opening it is caught and
                    // ignored, leaving this screen as it is.
                    args.putSerializable("filterArrayList", filtersGraphs);
                    args.putBoolean("hideBottomBar", true);
                    fragment.setArguments(args);

                    mainActivity.changeFragment(mainActivity.getSafeString(R.string.filtros_exercise_albel), false, fragment, null, true);
                } catch (Exception e) {

                }

            }
        });

    }

    /**
     * Rebuilds the chart URL from the current state and loads it. The order is baseUrl, then
     * typeFilter with no separator, then dataInicial and dataFinal in yyyy-MM-dd when a range is
     * set, and finally nDates=8 in every case. It also shows or hides the range controls, so
     * callers only change state and call it.
     */
    private void loadURL() {

        final StringBuilder url = new StringBuilder(this.baseUrl);

        url.append(typeFilter);


        Calendar minCalendar = Calendar.getInstance();
        try {
            minCalendar.setTime(simpleDateFormatDataBaseDate.parse(minDate));
        } catch (Exception e) {
            e.printStackTrace();
        }
        minCalendar.add(Calendar.DAY_OF_MONTH, -6);
        minCalendar.add(Calendar.MONTH, -1);
        minCalendar.add(Calendar.MONTH, -2);
        // With no range, the previous/next buttons and the label are hidden, so their handlers
        // cannot run with null Calendars.
        if (customDataInicial == null || customDataFinal == null) {
            imageViewPrev.setVisibility(View.GONE);
            textViewDateRange.setVisibility(View.GONE);
            imageViewNext.setVisibility(View.GONE);
        } else {
            textViewDateRange.setText(String.format("%s  -  %s", simpleDateFormatDataDisplay.format(customDataInicial.getTime()), simpleDateFormatDataDisplay.format(customDataFinal.getTime())));
            url.append("&dataInicial=");
            url.append(simpleDateFormatDataBaseDate.format(customDataInicial.getTime()));
            url.append("&dataFinal=");
            url.append(simpleDateFormatDataBaseDate.format(customDataFinal.getTime()));
            imageViewPrev.setVisibility(View.VISIBLE);
            textViewDateRange.setVisibility(View.VISIBLE);
            imageViewNext.setVisibility(View.VISIBLE);
        }

        url.append("&nDates=");
        url.append("8");
        Log.d("RESTCLIENT aux", url.toString());

        // A new client is set on each load. Links open inside this WebView instead of going to
        // another app, and each finished page makes the view visible.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                webView.setVisibility(View.VISIBLE);
            }
        });
        // Posted so the load runs from the view's message queue on the UI thread, after the
        // current work finishes.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url.toString());
            }
        });

    }


    /**
     * Reapplies the filters. typeFilter takes the id of each selected item of filter 1 in turn, so
     * if several are selected the last one wins. The indicator icon shows when any item differs
     * from its original selection or a date range parsed. The method ends with loadURL.
     */
    @Override
    public void filter() {
        Boolean filterAtive = false;
        for (Filter filter : filtersGraphs.filterArrayList) {

            if (filter.id == 1) {

                for (FilterItem filterItem : filter.filterItems) {
                    if (filterItem.selected) {
                        typeFilter = String.valueOf(filterItem.id);
                    }
                    if (filterItem.selected != filterItem.selectedOriginal) {
                        filterAtive = true;
                    }
                }
            }
            if (filter.id == 2) {
                try {
                    // filter result holds "start##end" in yyyy-MM-dd
                    String[] datas = filter.filterResult.replace("dateFilter=1?", "").split("##");

                    customDataInicial = Calendar.getInstance();
                    customDataInicial.setTime(simpleDateFormatDataBaseDate.parse(datas[0]));
                    customDataFinal = Calendar.getInstance();
                    customDataFinal.setTime(simpleDateFormatDataBaseDate.parse(datas[1]));
                    filterAtive = true;
                } catch (Exception e) {
                    // Any failure here clears both ends, so loadURL drops the range. This includes
                    // the empty result set in onCreateView and a result with no "##", where
                    // datas[1] is out of bounds.
                    customDataInicial = null;
                    customDataFinal = null;
                }
            }
        }

        imageViewFilterAtive.setVisibility(!filterAtive ? View.GONE : View.VISIBLE);
        loadURL();
    }
}
