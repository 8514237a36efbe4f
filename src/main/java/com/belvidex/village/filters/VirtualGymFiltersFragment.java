/*
 * Shows a scrolling list of filter groups taken from the fragment arguments and lets the user edit
 * them before handing them back to MainActivity. onCreateView reads the list and display flags,
 * binds the header views, restores each item's selection from its last applied state, wires the
 * header buttons and creates CustomAdapter. The adapter draws each Filter as a pair of toggle
 * icons, a date-range row or a row of up to four choice buttons, depending on filterType and item
 * count. Every click handler changes the shared filterArrayList in place and usually calls
 * enableApply, and applyFilters commits the flags and passes the list to closeCurrentFragment. The
 * header Clear goes back to selectedOriginal, while Close leaves without committing.
 */
package com.belvidex.village.filters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvidex.village.R;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.navigationdrawer.MainActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;

/**
 * Must be hosted by MainActivity: onCreateView casts getActivity() to it, and every close,
 * navigation and bottom-menu call goes through that reference.
 */
public class VirtualGymFiltersFragment extends Fragment {


    private TextView textViewClear;
    private ImageView imageViewClose;
    private Button buttonApply;
    private RecyclerView recyclerView;
    private RelativeLayout relativeLayoutMain;
    /**
     * Created in setLayout, the last step of onCreateView. sendData and the header Clear handler
     * call notifyDataSetChanged on it, so they rely on that step having run.
     */
    CustomAdapter adapter;
    private SharedPreferences prefs;
    MainActivity mainActivity;
    /**
     * Replaced from the arguments in onCreateView, then changed in place by every click handler
     * and read by the adapter on each bind.
     */
    private ArrayList<Filter> filterArrayList = new ArrayList<>();
    /**
     * dateFormat (yyyy-MM-dd) is the form kept in button tags and in filterResult; dateFormat2 (dd
     * / MM / yy) is used only for button text. Both are created in importarAssets, so no date may
     * be formatted before it runs.
     */
    SimpleDateFormat dateFormat,dateFormat2;
    /**
     * Taken from the arguments and 0 when absent; only the value 1 changes behaviour.
     * canHideFilter==1 adds a show/hide toggle to list rows, and orderFilter==1 strips the header
     * controls in importarAssets.
     */
    private int canHideFilter=0,orderFilter=0;
    /**
     * Read only by checkIfHideBottomBar.
     */
    private boolean hideBottomBar=false;

    /**
     * Binds the header views from the inflated layout. It runs first in onCreateView because the
     * later steps use textViewClear, imageViewClose and buttonApply.
     */
    public void importarAssets(View view){
        prefs = mainActivity.getSharedPreferences(
                "com.virtualgym", Context.MODE_PRIVATE);
        textViewClear = (TextView)view.findViewById(R.id.textViewClear);
        imageViewClose = (ImageView)view.findViewById(R.id.imageViewClose);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        buttonApply = (Button) view.findViewById(R.id.buttonApply);
        relativeLayoutMain = (RelativeLayout) view.findViewById(R.id.relativeLayoutMain);

        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        dateFormat2 = new SimpleDateFormat("dd / MM / yy");

        // With orderFilter 1, Clear, Close, the separator, the linearLayoutApply area and the
        // shadow are hidden. Changes then reach the caller only through handlers that call
        // applyFilters themselves, as the icons in setOrderFilter do.
        if (orderFilter==1){
            textViewClear.setVisibility(View.INVISIBLE);
            imageViewClose.setVisibility(View.INVISIBLE);
            view.findViewById(R.id.viewSeparator).setVisibility(View.GONE);
            view.findViewById(R.id.linearLayoutApply).setVisibility(View.GONE);
            view.findViewById(R.id.viewShadow).setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.filter_layout, container, false);
        mainActivity = (MainActivity) getActivity();


        // The list arrives wrapped in a FilterArrayList under the key filterArrayList, and the
        // optional keys below keep their field defaults when missing. Without arguments the list
        // stays the empty one from the field initializer, so no rows are drawn.
        Bundle arguments = getArguments();
        if (arguments != null) {
            filterArrayList=((FilterArrayList)arguments.getSerializable("filterArrayList")).filterArrayList;
            if (arguments.containsKey("canHideFilter")) {
                canHideFilter = arguments.getInt("canHideFilter");
            }
            if (arguments.containsKey("orderFilter")) {
                orderFilter = arguments.getInt("orderFilter");
            }

            if (arguments.containsKey("hideBottomBar")) {
                hideBottomBar = arguments.getBoolean("hideBottomBar");
            }
        }

        // Order matters. importarAssets binds the views the next calls use, checkIfClearIsEnable
        // restores each selected flag before the first bind, setButtons starts with Apply
        // disabled, and setLayout creates the adapter last.
        importarAssets(view);
        checkIfClearIsEnable();
        setButtons();
        setLayout();
        return view;
    }



    /**
     * When hideBottomBar is true, the activity's bottom menu is hidden and the main layout loses
     * its bottom padding. Otherwise 60 dp of bottom padding is kept, converted to pixels by
     * LayoutUtilities.dp2px.
     */
    public void checkIfHideBottomBar(){
        if (hideBottomBar==true) {
            mainActivity.hideBottomMenu();
            this.relativeLayoutMain.setPadding(0, 0, 0, 0);
        }else{
            this.relativeLayoutMain.setPadding(0, 0, 0, LayoutUtilities.dp2px(mainActivity,60));
        }
    }

    /**
     * The string argument is not read. The call only activates Apply and rebinds every row from
     * filterArrayList.
     */
    public void sendData( String string) {
        enableApply();
        adapter.notifyDataSetChanged();
    }

    /**
     * Vertical, non-reversed list; the adapter is handed the same layout manager that the
     * RecyclerView is given.
     */
    private void setLayout() {

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mainActivity, LinearLayoutManager.VERTICAL, false);
        adapter = new CustomAdapter(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(linearLayoutManager);


    }








    /**
     * Holds every control of filter_layout_item, since one item layout carries the controls for
     * all three row kinds and each bind hides the ones its kind does not use. textViewClear here
     * is the per-row date clear, separate from the fragment's header field of the same name.
     */
    class ViewHolderFilters extends RecyclerView.ViewHolder {

        TextView textViewFilterName;
        TextView textViewFilterSeeAll;
        TextView textViewFilterSeeAll2;
        Button buttomfilter1;
        RelativeLayout relativeLayoutButtomfilter1;
        Button buttomfilter2;
        Button buttomfilter3;
        Button buttomfilter4;
        Button buttonAllSelected;
        Button buttomDateFilter1,buttomDateFilter2;
        LinearLayout linearLayoutFilter1,linearLayoutFilter2,linearLayoutFilter3;
        LinearLayout linearLayoutDateFilter1,linearLayoutDateFilter2,linearLayoutDateFilter3;
        ImageView imageViewFilter1,imageViewFilter2;
        View vi;
        TextView textViewClear;
        Button buttomDateThisWeek,buttomDateLastThisMonth,buttomDateLastThis2Month,buttomDateLastYear;
        ImageView imageViewHideShowFilter;


        public ViewHolderFilters(View v) {
            super(v);

            vi=v;
            textViewFilterName = (TextView)v.findViewById(R.id.textViewFilterName);
            textViewFilterSeeAll = (TextView)v.findViewById(R.id.textViewFilterSeeAll);
            relativeLayoutButtomfilter1=(RelativeLayout)v.findViewById(R.id.relativeLayoutButtomfilter1);
            buttomfilter1 = (Button)v.findViewById(R.id.buttomfilter1);
            textViewFilterSeeAll2 = (TextView)v.findViewById(R.id.textViewFilterSeeAll2);
            buttomfilter2 = (Button)v.findViewById(R.id.buttomfilter2);
            buttomfilter3 = (Button)v.findViewById(R.id.buttomfilter3);
            buttomfilter4 = (Button)v.findViewById(R.id.buttomfilter4);
            buttonAllSelected = (Button)v.findViewById(R.id.buttonAllSelected);
            buttomDateFilter1 = (Button)v.findViewById(R.id.buttomDateFilter1);
            buttomDateFilter2 = (Button)v.findViewById(R.id.buttomDateFilter2);
            linearLayoutFilter1 = (LinearLayout)v.findViewById(R.id.linearLayoutFilter1);
            linearLayoutFilter2 = (LinearLayout)v.findViewById(R.id.linearLayoutFilter2);
            linearLayoutFilter3 = (LinearLayout)v.findViewById(R.id.linearLayoutFilter3);
            linearLayoutDateFilter1 = (LinearLayout)v.findViewById(R.id.linearLayoutDateFilter1);
            linearLayoutDateFilter2 = (LinearLayout)v.findViewById(R.id.linearLayoutDateFilter2);
            linearLayoutDateFilter3 = (LinearLayout)v.findViewById(R.id.linearLayoutDateFilter3);
            textViewClear = (TextView)v.findViewById(R.id.textViewClear);

            buttomDateThisWeek = (Button)v.findViewById(R.id.buttomDateThisWeek);
            buttomDateLastThisMonth = (Button)v.findViewById(R.id.buttomDateLastThisMonth);
            buttomDateLastThis2Month = (Button)v.findViewById(R.id.buttomDateLastThis2Month);
            buttomDateLastYear = (Button)v.findViewById(R.id.buttomDateLastYear);
            imageViewHideShowFilter = (ImageView)v.findViewById(R.id.imageViewHideShowFilter);
            imageViewFilter1 = (ImageView)v.findViewById(R.id.imageViewFilter1);
            imageViewFilter2 = (ImageView)v.findViewById(R.id.imageViewFilter2);


        }
    }

    /**
     * Renders one row per Filter. Each handler it attaches captures the holder and Filter of the
     * bind that created it, and the next bind of that holder replaces it.
     */
    class CustomAdapter extends RecyclerView.Adapter<ViewHolderFilters> {

        LinearLayoutManager linearLayoutManager;

        public CustomAdapter(LinearLayoutManager linearLayoutManager) {
            this.linearLayoutManager=linearLayoutManager;
        }

        @Override
        public ViewHolderFilters onCreateViewHolder(ViewGroup parent, int viewType) {

            RecyclerView.ViewHolder viewHolder;
            LayoutInflater inflater = LayoutInflater.from(mainActivity);


            // There is only one view type, so every holder is built from the same item layout
            // whatever its filterType.
            View v = inflater.inflate(R.layout.filter_layout_item, parent, false);
            viewHolder = new ViewHolderFilters(v);

            return (ViewHolderFilters) viewHolder;

        }

        @Override
        public void onBindViewHolder(ViewHolderFilters holder, int position) {

            Filter item = filterArrayList.get(position);
            holder.textViewFilterName.setText(item.descricao);

            // The show/hide icon is set back to invisible and zero width, and the name padding to
            // zero, on every bind because holders are recycled. setListFilter turns them on again
            // only when canHideFilter is 1.
            holder.imageViewHideShowFilter.setVisibility(View.INVISIBLE);
            RelativeLayout.LayoutParams layoutParamsImageViewHideShowFilter = (RelativeLayout.LayoutParams) holder.imageViewHideShowFilter.getLayoutParams();
            layoutParamsImageViewHideShowFilter.width = 0;
            holder.textViewFilterName.setPadding(0,0,0,0);
            holder.imageViewHideShowFilter.setLayoutParams(layoutParamsImageViewHideShowFilter);


            // Dispatch on filterType: 4 with exactly two items gets the icon pair, and 2 gets the
            // date range. Anything else, including type 4 with another item count, is drawn as
            // buttons.
            if (item.filterType==4 && item.filterItems.size()==2){
                setOrderFilter(holder,item);
            }else if (item.filterType==2){
                setDateFilter(holder,item);
            }else{
                setListFilter(holder,item);
            }




        }

        /**
         * Shows two icons for the first two FilterItems and hides every button layout and date
         * layout.
         */
        private void setOrderFilter(ViewHolderFilters holder, Filter item) {
            holder.imageViewFilter1.setVisibility(View.VISIBLE);
            holder.imageViewFilter2.setVisibility(View.VISIBLE);
            holder.textViewFilterSeeAll.setVisibility(View.GONE);
            holder.linearLayoutFilter1.setVisibility(View.GONE);
            holder.linearLayoutFilter2.setVisibility(View.GONE);
            holder.linearLayoutFilter3.setVisibility(View.GONE);
            holder.linearLayoutDateFilter1.setVisibility(View.GONE);
            holder.linearLayoutDateFilter2.setVisibility(View.GONE);
            holder.linearLayoutDateFilter3.setVisibility(View.GONE);


            final FilterItem filterItem1=item.filterItems.get(0);
            final FilterItem filterItem2=item.filterItems.get(1);

            // Draws both icons from the current flags. Each tap changes the flags and rebinds, and
            // that rebind is how the icons update.
            changeSelected(holder,filterItem1,filterItem2);


            holder.imageViewFilter1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // newSelected is read before the loop below clears every flag, so a tap
                    // toggles. If the first item was on, every item ends off; if it was off, it
                    // ends on alone.
                    boolean newSelected=!filterItem1.selected;

                    // Clears every item of every filter, not only this pair, so choosing an order
                    // also drops every other selection on the screen.
                    for ( Filter filter1:filterArrayList)
                        for (FilterItem selectedFilterItem:filter1.filterItems)
                            selectedFilterItem.selected=false;

                    filterItem1.selected = newSelected;
                    if (filterItem1.selected == true) {
                        filterItem2.selected = false;
                    }

                    notifyDataSetChanged();

                    // applyFilters is posted 500 ms later on a Handler of the clicking thread,
                    // which lets the rebind from notifyDataSetChanged draw first. The second
                    // icon's handler applies at once.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            applyFilters();
                        }
                    }, 500);
                }
            });

            holder.imageViewFilter2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean newSelected=!filterItem2.selected;
                    for ( Filter filter1:filterArrayList)
                        for (FilterItem selectedFilterItem:filter1.filterItems)
                            selectedFilterItem.selected=false;
                    filterItem2.selected = newSelected;
                    if (filterItem2.selected == true) {
                        filterItem1.selected = false;
                    }

                    notifyDataSetChanged();
                    applyFilters();
                }
            });


        }

        /**
         * Each icon's image and border are chosen from its own flag. Throughout this adapter,
         * border_background_2 marks a selected state and border_background_3 an unselected one.
         */
        private void changeSelected(ViewHolderFilters holder, FilterItem filterItem1, FilterItem filterItem2) {

            holder.imageViewFilter1.setImageResource(filterItem1.selected?R.drawable.crescenteativado:R.drawable.crescentedesativado);
            holder.imageViewFilter1.setBackgroundResource(filterItem1.selected?R.drawable.border_background_2:R.drawable.border_background_3);
            holder.imageViewFilter2.setImageResource(filterItem2.selected?R.drawable.decrescenteativado:R.drawable.decrescentedesativdo);
            holder.imageViewFilter2.setBackgroundResource(filterItem2.selected?R.drawable.border_background_2:R.drawable.border_background_3);

        }

        /**
         * Shows the three date layouts and hides the list and order controls. A saved range lives
         * in item.filterResult as the prefix dateFilter=1?, then the start date, two hash marks
         * and the end date, both dates in yyyy-MM-dd.
         */
        private void setDateFilter(ViewHolderFilters holder, Filter item) {

            holder.textViewFilterSeeAll.setVisibility(View.GONE);
            holder.linearLayoutFilter1.setVisibility(View.GONE);
            holder.linearLayoutFilter2.setVisibility(View.GONE);
            holder.linearLayoutFilter3.setVisibility(View.GONE);
            holder.imageViewFilter1.setVisibility(View.GONE);
            holder.imageViewFilter2.setVisibility(View.GONE);
            holder.linearLayoutDateFilter1.setVisibility(View.VISIBLE);
            holder.linearLayoutDateFilter2.setVisibility(View.VISIBLE);
            holder.linearLayoutDateFilter3.setVisibility(View.VISIBLE);

            // Only a result that carries the prefix is restored. Any other value falls to the else
            // branch, which blanks filterResult.
            if (!item.filterResult.equals("") && item.filterResult.contains("dateFilter=1?")) {


                try {


                    // The tags are set before setDateText, so its both-tags branch runs, rewrites
                    // filterResult and enables Apply; binding a row that has a saved range
                    // therefore activates Apply. The restored button text shows the stored
                    // yyyy-MM-dd form, not dateFormat2.
                    String[] nsplit=item.filterResult.replace("dateFilter=1?","").split("##");
                    holder.buttomDateFilter1.setTag(nsplit[0]);
                    holder.buttomDateFilter2.setTag(nsplit[1]);
                    setDateText(holder,holder.buttomDateFilter1,nsplit[0],item );
                    setDateText(holder, holder.buttomDateFilter2, nsplit[1], item);
                    // A preset is highlighted only when the saved end is today and the saved start
                    // equals today shifted the way that preset shifts it in setDates. A range
                    // whose end is not today matches no preset.
                    Calendar today = Calendar.getInstance();
                    String nowDate = dateFormat.format(today.getTime());

                    Calendar calendar1 = Calendar.getInstance();
                    // DAY_OF_MONTH -6 gives a seven-day span that counts today: on the 10th of a
                    // month the start is the 4th.
                    calendar1.add(Calendar.DAY_OF_MONTH, -6);
                    String thisWeek = dateFormat.format(calendar1.getTime());
                    if (thisWeek.equals(nsplit[0]) && nowDate.equals(nsplit[1]))
                        holder.buttomDateThisWeek.setBackgroundResource(R.drawable.border_background_2);

                    Calendar calendar2 = Calendar.getInstance();
                    calendar2.add(Calendar.MONTH, -1);
                    String thisMonth = dateFormat.format(calendar2.getTime());
                    if (thisMonth.equals(nsplit[0])  && nowDate.equals(nsplit[1]))
                        holder.buttomDateLastThisMonth.setBackgroundResource(R.drawable.border_background_2);

                    Calendar calendar3 = Calendar.getInstance();
                    calendar3.add(Calendar.MONTH, -2);
                    String thisMonth2 = dateFormat.format(calendar3.getTime());
                    if (thisMonth2.equals(nsplit[0]) && nowDate.equals(nsplit[1]))
                        holder.buttomDateLastThis2Month.setBackgroundResource(R.drawable.border_background_2);


                    Calendar calendar4 = Calendar.getInstance();
                    calendar4.add(Calendar.YEAR, -1);
                    String thisYear = dateFormat.format(calendar4.getTime());
                    if (thisYear.equals(nsplit[0]) && nowDate.equals(nsplit[1]))
                        holder.buttomDateLastYear.setBackgroundResource(R.drawable.border_background_2);
                } catch (Exception e) {

                }
            }else{

                // No saved range: the presets and the custom-range layout get the unselected
                // border, the tags are cleared and both buttons show the placeholder, which
                // setDateText draws in light gray.
                holder.buttomDateThisWeek.setBackgroundResource(R.drawable.border_background_3);
                holder.buttomDateLastThisMonth.setBackgroundResource(R.drawable.border_background_3);
                holder.buttomDateLastThis2Month.setBackgroundResource(R.drawable.border_background_3);
                holder.buttomDateLastYear.setBackgroundResource(R.drawable.border_background_3);
                holder.linearLayoutDateFilter3.setBackgroundResource(R.drawable.border_background_3);
                item.filterResult = "";
                holder.buttomDateFilter1.setTag(null);
                holder.buttomDateFilter2.setTag(null);
                setDateText(holder, holder.buttomDateFilter1, "- -/- -/- -", item);
                setDateText(holder, holder.buttomDateFilter2, "- -/- -/- -", item);
            }

            // Both date buttons open the same picker. The clicked view is passed on so that the
            // picked date lands in that button's tag.
            holder.buttomDateFilter1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDateTimePicker(holder, item,view);
                }
            });

            holder.buttomDateFilter2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDateTimePicker(holder, item,view);
                }
            });

            // Per-row clear resets the row the same way the no-range branch above does. With both
            // tags null, setDateText never calls enableApply, so the Apply state is left as it
            // was.
            holder.textViewClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                        holder.buttomDateThisWeek.setBackgroundResource(R.drawable.border_background_3);
                        holder.buttomDateLastThisMonth.setBackgroundResource(R.drawable.border_background_3);
                        holder.buttomDateLastThis2Month.setBackgroundResource(R.drawable.border_background_3);
                        holder.buttomDateLastYear.setBackgroundResource(R.drawable.border_background_3);
                        holder.linearLayoutDateFilter3.setBackgroundResource(R.drawable.border_background_3);
                        item.filterResult = "";
                        holder.buttomDateFilter1.setTag(null);
                        holder.buttomDateFilter2.setTag(null);
                        setDateText(holder, holder.buttomDateFilter1, "- -/- -/- -", item);
                        setDateText(holder, holder.buttomDateFilter2, "- -/- -/- -", item);


                }
            });

            // Shared by the four preset buttons: it clears every preset highlight, highlights the
            // tapped button, then picks the range by comparing view ids.
            View.OnClickListener setDate = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    holder.buttomDateThisWeek.setBackgroundResource(R.drawable.border_background_3);
                    holder.buttomDateLastThisMonth.setBackgroundResource(R.drawable.border_background_3);
                    holder.buttomDateLastThis2Month.setBackgroundResource(R.drawable.border_background_3);
                    holder.buttomDateLastYear.setBackgroundResource(R.drawable.border_background_3);

                    v.setBackgroundResource(R.drawable.border_background_2);


                    if (v.getId()==holder.buttomDateThisWeek.getId()){
                        setDates(holder,item, java.util.Calendar.DAY_OF_MONTH,-6);
                    }else if (v.getId()==holder.buttomDateLastThisMonth.getId()){
                        setDates(holder,item, java.util.Calendar.MONTH,-1);
                    }else if (v.getId()==holder.buttomDateLastThis2Month.getId()){
                        setDates(holder,item, java.util.Calendar.MONTH,-2);
                    }else if (v.getId()==holder.buttomDateLastYear.getId()){
                        setDates(holder,item, java.util.Calendar.YEAR,-1);
                    }

                }
            };

                holder.buttomDateThisWeek.setOnClickListener(setDate);
                holder.buttomDateLastThisMonth.setOnClickListener(setDate);
                holder.buttomDateLastThis2Month.setOnClickListener(setDate);
                holder.buttomDateLastYear.setOnClickListener(setDate);

        }

        /**
         * calendarInt is used as the Calendar field, and field as the amount added to now to get
         * the start; the end is now. For MONTH and -1, the start is one month back and the end is
         * today. Tag 1 is written first, so the second setDateText call always sees both tags and
         * builds filterResult from the yyyy-MM-dd tags.
         */
        private void setDates(ViewHolderFilters holder, Filter item,Integer calendarInt,Integer field) {

            java.util.Calendar calendar = java.util.Calendar.getInstance();
            calendar.add(calendarInt, field);
            String setDate= dateFormat.format(calendar.getTime());
            String setDateNice= dateFormat2.format(calendar.getTime());
            holder.buttomDateFilter1.setTag(setDate);
            setDateText(holder, holder.buttomDateFilter1, setDateNice, item);

            java.util.Calendar calendar2 = java.util.Calendar.getInstance();
            String setDate2= dateFormat.format(calendar2.getTime());
            String setDateNice2= dateFormat2.format(calendar2.getTime());
            holder.buttomDateFilter2.setTag(setDate2);
            setDateText(holder, holder.buttomDateFilter2, setDateNice2, item);

        }

        /**
         * Colors the placeholder light gray and any real date black, then works out the row state
         * from the two tags, not from the text.
         */
        private void setDateText(ViewHolderFilters holder, Button buttonDate, String date, Filter item) {

            if(date.equals("- -/- -/- -")) {
                buttonDate.setTextColor(Color.rgb(210,210,210));
            }else{
                buttonDate.setTextColor(Color.rgb(0, 0, 0));
            }

            buttonDate.setText(date);


            // Both tags: filterResult is rebuilt and Apply is enabled. Neither tag: Clear turns
            // light gray and filterResult is left alone. Exactly one tag: Clear turns black and
            // Apply is enabled, but filterResult keeps its old value until the other date is
            // chosen.
            if (holder.buttomDateFilter1.getTag()!=null && holder.buttomDateFilter2.getTag()!=null) {
                holder.textViewClear.setTextColor(Color.rgb(0,0,0));
                item.filterResult="dateFilter=1?"+holder.buttomDateFilter1.getTag()+"##"+holder.buttomDateFilter2.getTag();
                enableApply();
            }else if(holder.buttomDateFilter1.getTag()==null && holder.buttomDateFilter2.getTag()==null) {
                holder.textViewClear.setTextColor(Color.rgb(235, 235, 235));
            }else{
                holder.textViewClear.setTextColor(Color.rgb(0,0,0));
                enableApply();
            }
        }
        /**
         * Opens a dialog from date_time_picker with only the DatePicker visible; the mode chooser,
         * the date and hour buttons and the time picker are hidden.
         */
        public void showDateTimePicker(ViewHolderFilters holder, Filter item,final View view) {
            final View dialogView = View.inflate(mainActivity, R.layout.date_time_picker, null);
            final AlertDialog alertDialog = new AlertDialog.Builder(mainActivity).create();


            final LinearLayout linearLayoutChooseMode = (LinearLayout)dialogView.findViewById(R.id.linearLayoutChooseMode);
            final Button buttonDate = (Button)dialogView.findViewById(R.id.buttonDate);
            final Button buttonHour = (Button)dialogView.findViewById(R.id.buttonHour);

            final DatePicker date_picker = (DatePicker) dialogView.findViewById(R.id.date_picker);
            // Starts at the date in the clicked button's tag. A tag that does not parse as
            // yyyy-MM-dd is printed and the picker keeps its own start date. Calendar and
            // DatePicker both count months from 0, so the month passes through unchanged.
            if (view.getTag()!=null) {
                try {
                    Date strDatel = dateFormat.parse((String) view.getTag());

                    java.util.Calendar cal =java.util.Calendar.getInstance();
                    cal.setTime(strDatel);
                    date_picker.updateDate(cal.get(java.util.Calendar.YEAR), cal.get(java.util.Calendar.MONTH), cal.get(java.util.Calendar.DAY_OF_MONTH));

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            final TimePicker time_picker = (TimePicker) dialogView.findViewById(R.id.time_picker);

            date_picker.setVisibility(View.VISIBLE);
            linearLayoutChooseMode.setVisibility(View.GONE);
            buttonDate.setVisibility(View.GONE);
            buttonHour.setVisibility(View.GONE);
            time_picker.setVisibility(View.GONE);
            time_picker.setIs24HourView(true);



            dialogView.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                        // A GregorianCalendar built with no time fields is midnight of the picked
                        // day; only the day matters, since both formats drop the time.
                        Calendar calendar =  new GregorianCalendar(date_picker.getYear(),
                                date_picker.getMonth(),
                                date_picker.getDayOfMonth());

                        String setDate= dateFormat.format(calendar.getTime());
                    String setDateNice= dateFormat2.format(calendar.getTime());
                    // The tag is set before setDateText, so the tag checks there already see the
                    // new date.
                    view.setTag(setDate);
                        setDateText(holder,(Button)view,setDateNice,item);


                    // A hand-picked date is a custom range: the preset highlights are dropped and
                    // the custom-range layout gets the selected border.
                    holder.buttomDateThisWeek.setBackgroundResource(R.drawable.border_background_3);
                    holder.buttomDateLastThisMonth.setBackgroundResource(R.drawable.border_background_3);
                    holder.buttomDateLastThis2Month.setBackgroundResource(R.drawable.border_background_3);
                    holder.buttomDateLastYear.setBackgroundResource(R.drawable.border_background_3);

                    holder.linearLayoutDateFilter3.setBackgroundResource(R.drawable.border_background_2);

                    alertDialog.dismiss();
                }
            });
            alertDialog.setView(dialogView);
            alertDialog.show();
        }

        private void setListFilter(ViewHolderFilters holder, Filter item) {

            holder.imageViewFilter1.setVisibility(View.GONE);
            holder.imageViewFilter2.setVisibility(View.GONE);

            // The hide/show control exists only when canHideFilter is 1. Tapping the icon or the
            // name flips item.showFilter, enables Apply and rebinds, which runs the expand or
            // collapse below.
            if (canHideFilter==1){
                holder.imageViewHideShowFilter.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams layoutParamsImageViewHideShowFilter = (RelativeLayout.LayoutParams) holder.imageViewHideShowFilter.getLayoutParams();
                layoutParamsImageViewHideShowFilter.width=LayoutUtilities.dp2px(mainActivity,15);
                holder.imageViewHideShowFilter.setLayoutParams(layoutParamsImageViewHideShowFilter);
                holder.textViewFilterName.setPadding(LayoutUtilities.dp2px(mainActivity,10),0,0,0);

                View.OnClickListener setShowFilter = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        item.showFilter= !item.showFilter;
                        enableApply();
                        notifyDataSetChanged();
                    }
                };

                holder.imageViewHideShowFilter.setOnClickListener(setShowFilter);
                holder.textViewFilterName.setOnClickListener(setShowFilter);
            }


            if (item.showFilter){

                // LayoutUtilities.expand and collapse are called only when the layout's visibility
                // differs from the wanted state, so rebinding an unchanged row does not call them
                // again.
                if (holder.linearLayoutFilter1.getVisibility()==View.GONE)
                    LayoutUtilities.expand(holder.linearLayoutFilter1);

                if (holder.linearLayoutFilter2.getVisibility()==View.GONE)
                    LayoutUtilities.expand(holder.linearLayoutFilter2);

                if (holder.linearLayoutFilter3.getVisibility()==View.GONE)
                    LayoutUtilities.expand(holder.linearLayoutFilter3);

                holder.textViewFilterSeeAll.setTextColor(Color.rgb(0, 0, 0));
                holder.imageViewHideShowFilter.setImageResource(R.drawable.ver_filtro);
            }else{

                if (holder.linearLayoutFilter1.getVisibility()==View.VISIBLE)
                    LayoutUtilities.collapse(holder.linearLayoutFilter1);

                if (holder.linearLayoutFilter2.getVisibility()==View.VISIBLE)
                    LayoutUtilities.collapse(holder.linearLayoutFilter2);

                if (holder.linearLayoutFilter3.getVisibility()==View.VISIBLE)
                    LayoutUtilities.collapse(holder.linearLayoutFilter3);

                holder.textViewFilterSeeAll.setTextColor(Color.rgb(235, 235, 235));
                holder.imageViewHideShowFilter.setImageResource(R.drawable.esconder_filtro);
            }

            holder.linearLayoutDateFilter1.setVisibility(View.GONE);
            holder.linearLayoutDateFilter2.setVisibility(View.GONE);
            holder.linearLayoutDateFilter3.setVisibility(View.GONE);

            int itemCount=item.filterItems.size();



            // filterType 3 shows a single left-aligned button with 30 dp of left padding, and
            // buttons 2 to 4 are GONE.
            if (item.filterType==3) {
                holder.buttomfilter1.setVisibility(View.VISIBLE);
                holder.relativeLayoutButtomfilter1.setVisibility(View.VISIBLE);
                holder.buttomfilter1.setGravity(Gravity.LEFT + Gravity.CENTER_VERTICAL);
                holder.buttomfilter1.setPadding(LayoutUtilities.dp2px(mainActivity,30),0,0,0);
                holder.buttomfilter2.setVisibility(View.GONE);
                holder.buttomfilter3.setVisibility(View.GONE);
                holder.buttomfilter4.setVisibility(View.GONE);
            }else{

                // Other types show one button per item, up to four. INVISIBLE keeps a button's
                // space, so one item still reserves the second slot and three items leave the
                // fourth slot empty, while GONE gives the space away. With zero items no branch
                // runs, and the buttons keep the visibility from the holder's previous bind.
                if (itemCount >= 4) {
                    holder.buttomfilter1.setVisibility(View.VISIBLE);
                    holder.relativeLayoutButtomfilter1.setVisibility(View.VISIBLE);
                    holder.buttomfilter2.setVisibility(View.VISIBLE);
                    holder.buttomfilter3.setVisibility(View.VISIBLE);
                    holder.buttomfilter4.setVisibility(View.VISIBLE);
                } else if (itemCount == 3) {
                    holder.buttomfilter1.setVisibility(View.VISIBLE);
                    holder.relativeLayoutButtomfilter1.setVisibility(View.VISIBLE);
                    holder.buttomfilter2.setVisibility(View.VISIBLE);
                    holder.buttomfilter3.setVisibility(View.VISIBLE);
                    holder.buttomfilter4.setVisibility(View.INVISIBLE);
                } else if (itemCount == 2) {
                    holder.buttomfilter1.setVisibility(View.VISIBLE);
                    holder.relativeLayoutButtomfilter1.setVisibility(View.VISIBLE);
                    holder.buttomfilter2.setVisibility(View.VISIBLE);
                    holder.buttomfilter3.setVisibility(View.GONE);
                    holder.buttomfilter4.setVisibility(View.GONE);
                } else if (itemCount == 1) {
                    holder.buttomfilter1.setVisibility(View.VISIBLE);
                    holder.relativeLayoutButtomfilter1.setVisibility(View.VISIBLE);
                    holder.buttomfilter2.setVisibility(View.INVISIBLE);
                    holder.buttomfilter3.setVisibility(View.GONE);
                    holder.buttomfilter4.setVisibility(View.GONE);
                }
            }

            // See-all opens VirtualGymFiltersSeeAllFragment through MainActivity.changeFragment,
            // passing this Filter as a serializable argument under the key filter.
            View.OnClickListener setFilterSeeAll = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment fragment = new VirtualGymFiltersSeeAllFragment();
                    Bundle filter=new Bundle();
                    filter.putSerializable("filter", item);
                    fragment.setArguments(filter);

                    mainActivity.changeFragment(mainActivity.getSafeString(R.string.ver_tudo), false, fragment);
                }
            };

            // Type 3 always offers see-all through the second link. Other types offer it only when
            // they have more than four items, since four buttons cannot show the rest.
            if (item.filterType==3) {
                holder.textViewFilterSeeAll.setVisibility(View.GONE);
                holder.textViewFilterSeeAll2.setVisibility(View.VISIBLE);
                holder.textViewFilterSeeAll2.setOnClickListener(setFilterSeeAll);

            }else if (itemCount > 4) {

                holder.textViewFilterSeeAll.setVisibility(View.VISIBLE);
                holder.textViewFilterSeeAll2.setVisibility(View.GONE);
                holder.textViewFilterSeeAll.setOnClickListener(setFilterSeeAll);
            } else {
                holder.textViewFilterSeeAll.setVisibility(View.GONE);
                holder.textViewFilterSeeAll2.setVisibility(View.GONE);
                holder.textViewFilterSeeAll.setOnClickListener(null);
            }

            int done = 0;

            ArrayList<FilterItem> tempSelectedFilterItem = new ArrayList<FilterItem>();



                // filterItemNotSelected holds the first four items in list order whatever their
                // flags, and tempSelectedFilterItem holds every selected item in order.
                ArrayList<FilterItem> filterItemNotSelected = new ArrayList<FilterItem>();

                for (FilterItem filterItem : item.filterItems) {
                    if (filterItemNotSelected.size()<4)
                        filterItemNotSelected.add(filterItem);

                    if (filterItem.selected == true) {
                        tempSelectedFilterItem.add(filterItem);
                    }
                }

            int totalItens=tempSelectedFilterItem.size();

                // More than four selected items cannot all fit on the buttons, so a counter shows
                // the overflow: seven selected shows +3, and tapping it opens see-all.
                if (tempSelectedFilterItem.size()>4) {
                    holder.buttonAllSelected.setVisibility(View.VISIBLE);
                    holder.buttonAllSelected.setOnClickListener(setFilterSeeAll);
                    holder.buttonAllSelected.setText( "+" +(totalItens - 4));
                }else{
                    holder.buttonAllSelected.setVisibility(View.GONE);
                }


            // maxButtons is the number of visible button slots: 4 for four or more items, 3 for
            // three and 2 otherwise, so one or zero items still count as two.
            int maxButtons = 2;

            if (itemCount >= 4)
                maxButtons = 4;
            else if (itemCount == 3)
                maxButtons = 3;

            int itensAvailableSelected = maxButtons - totalItens;

                // Selected items fill or overflow the slots and take the buttons in order; past
                // the fourth, the button is null and setButton skips it. With six items and five
                // selected, the buttons show the first four selected and the counter shows +1.
                if (itensAvailableSelected<=0){

                    for (FilterItem filterItem:tempSelectedFilterItem) {
                        Button button=null;
                        if (done==0)
                            button=holder.buttomfilter1;
                        else if (done==1)
                            button=holder.buttomfilter2;
                        else if (done==2)
                            button=holder.buttomfilter3;
                        else if (done==3)
                            button=holder.buttomfilter4;
                        setButton(button,item, filterItem);
                        done++;
                    }


                }else if((itensAvailableSelected==maxButtons || itemCount<4) && item.filterType!=3){
                    for (FilterItem filterItem:filterItemNotSelected) {
                        Button button=null;
                        if (done==0)
                            button=holder.buttomfilter1;
                        else if (done==1)
                            button=holder.buttomfilter2;
                        else if (done==2)
                            button=holder.buttomfilter3;
                        else if (done==3)
                            button=holder.buttomfilter4;

                        setButton(button,item, filterItem);
                        done++;
                    }

                }else{

                    ArrayList<FilterItem> undoneList = new ArrayList<>();
                    for (FilterItem filterItem:tempSelectedFilterItem) {
                        Button button=null;
                        if (done==0)
                            button=holder.buttomfilter1;
                        else if (done==1)
                            button=holder.buttomfilter2;
                        else if (done==2)
                            button=holder.buttomfilter3;
                        else if (done==3)
                            button=holder.buttomfilter4;

                        // undoneList holds the items already drawn, so a selected item that is
                        // also among the first four is not drawn twice. A null button means all
                        // four slots are used.
                        if(button!=null && !undoneList.contains(filterItem)) {
                            setButton(button, item, filterItem);
                            undoneList.add(filterItem);
                            done++;
                        }
                    }

                    for (FilterItem filterItem:filterItemNotSelected) {
                        Button button=null;
                        if (done==0)
                            button=holder.buttomfilter1;
                        else if (done==1)
                            button=holder.buttomfilter2;
                        else if (done==2)
                            button=holder.buttomfilter3;
                        else if (done==3)
                            button=holder.buttomfilter4;

                        if(button!=null && !undoneList.contains(filterItem)) {
                            setButton(button, item, filterItem);
                            undoneList.add(filterItem);
                            done++;
                        }
                    }
                }






        }

        /**
         * A null button, from running past the fourth slot, is ignored. The label comes from
         * filterItem.desc and the border from its flag.
         */
        private void setButton(Button buttomfilter, final Filter filter, final FilterItem filterItem) {
            if (buttomfilter != null) {
                buttomfilter.setText(filterItem.desc);
                buttomfilter.setBackgroundResource(filterItem.selected ? R.drawable.border_background_2 : R.drawable.border_background_3);


                buttomfilter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        Boolean newSelected=!filterItem.selected;

                        // In type 3, a tap on the selected item is ignored, and a tap on any other
                        // item first clears all of this filter's items. Once one item has been
                        // picked, exactly one stays chosen.
                        if (filter.filterType==3 && newSelected==false)
                            return;

                        if (filter.filterType==3){
                            for (FilterItem filterItem:filter.filterItems)
                                filterItem.selected=false;
                        }
                        filterItem.selected=newSelected;

                        // Other types toggle the tapped item freely. Each tap rebinds, so the
                        // button order and the counter are recomputed, and then Apply is enabled.
                        notifyDataSetChanged();
                        enableApply();
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return filterArrayList.size();
        }

    }



    /**
     * Commits the edits by copying each item's selected flag into selectedTemporary, which
     * checkIfClearIsEnable copies back when the fragment is next created; edits not applied are
     * dropped then. filterResult has no such copy and keeps whatever the handlers last wrote. The
     * list is then wrapped and handed to closeCurrentFragment, and nothing is sent when there is
     * no activity.
     */
    private void applyFilters() {

        for ( Filter filter:filterArrayList)
        if (filter.filterItems!=null)
            for (FilterItem selectedFilterItem:filter.filterItems)
                selectedFilterItem.selectedTemporary = selectedFilterItem.selected;

        FilterArrayList itemSerialize= new FilterArrayList(filterArrayList) ;


        if (mainActivity!=null)
            mainActivity.closeCurrentFragment(null,itemSerialize);
    }


    private void enableApply() {
        enableApply(true);
    }

    /**
     * Gives Apply its active background and a listener that commits through applyFilters. Each
     * call replaces the listener, so repeated calls leave just one. With changeClearColor true,
     * the header Clear also turns dark gray.
     */
    private void enableApply(Boolean changeClearColor) {
        buttonApply.setBackgroundResource(R.drawable.custom_buttom_background);
        buttonApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyFilters();
            }
        });
        if (changeClearColor==true) {
            textViewClear.setTextColor(Color.parseColor("#6E6E6E"));
        }
    }

    /**
     * Inactive background and no listener, so taps on Apply do nothing until enableApply runs.
     */
    private void disableApply() {
        buttonApply.setBackgroundResource(R.drawable.custom_buttom_background_3);
        buttonApply.setOnClickListener(null);
    }


    /**
     * Restores the selected flags of every item from selectedTemporary. Clear is enabled when any
     * filter has a filterResult or any item differs from selectedOriginal.
     */
    private void checkIfClearIsEnable() {

        // enable starts false. Any non-empty filterResult, or any item whose restored flag differs
        // from selectedOriginal, turns it on; equals compares the boxed flag values. The loops run
        // to the end, so every item is restored.
        boolean enable=false;

        for (Filter filter:filterArrayList) {

            if (!filter.filterResult.equals(""))
                enable=true;

            if (filter.filterItems!=null) {
                for (FilterItem filterItem : filter.filterItems) {

                    filterItem.selected=filterItem.selectedTemporary;

                    if (!filterItem.selected.equals(filterItem.selectedOriginal)) {
                        enable = true;
                    }
                }
            }
        }

        // Only the color changes; the Clear listener from setButtons is attached either way.
        if (enable)
            textViewClear.setTextColor(Color.parseColor("#6E6E6E"));
        else
            textViewClear.setTextColor(Color.parseColor("#D2D2D2"));

    }

    private void setButtons() {

        // Apply starts inactive and stays so until some handler calls enableApply.
        disableApply();

        imageViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Close hands back no list and leaves selectedTemporary untouched, so the next
                // opening restores the last applied flags.
                mainActivity.closeCurrentFragment(null,null);
            }
        });
        textViewClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Header Clear resets every filter: filterResult is blanked and each flag is set
                // to selectedOriginal. selectedTemporary is not touched, so nothing is committed
                // until Apply.
                for ( Filter filter:filterArrayList) {

                    filter.filterResult="";
                    if (filter.filterItems!=null) {
                        for (FilterItem filterItem : filter.filterItems) {
                            filterItem.selected = filterItem.selectedOriginal;
                        }
                    }
                }

                textViewClear.setTextColor(Color.parseColor("#D2D2D2"));
                // enableApply(false) activates Apply without recoloring Clear, so Clear stays
                // light gray right after a reset. The rebind sends date rows, now with an empty
                // filterResult, through their no-range branch.
                enableApply(false);
                adapter.notifyDataSetChanged();

            }
        });

    }

}
