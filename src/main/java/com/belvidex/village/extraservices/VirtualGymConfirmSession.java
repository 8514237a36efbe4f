/*
 * Fragment that lets the user pick a session day inside a date window and type an hour and minute,
 * then posts a reservation to the REST service. onCreateView binds the views and formats through
 * importarAssets, reads the duration, payment id and window bounds from the arguments, and then
 * calls setLayout to wire the listeners. The field cal holds the chosen day, and hour and minute
 * hold the typed time. The apply button merges them into one Date and hands it to
 * insertReservationOfPt, which builds the JSON body from shared preferences and these fields. It
 * shows the server's message and, when the server reports success, asks MainActivity to close the
 * fragment.
 */
package com.belvidex.village.extraservices;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.azurechen.fcalendar.data.CalendarAdapter;
import com.azurechen.fcalendar.data.Day;
import com.azurechen.fcalendar.widget.FlexibleCalendar;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.village.R;
import com.belvidex.village.library.Constants;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.login.VirtualGymMainLoginActivity;
import com.belvidex.village.navigationdrawer.MainActivity;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymConfirmSession  extends Fragment {

    private View rootView;

    /**
     * Selected session moment: it starts as the current time, the accepted calendar clicks
     * overwrite its year, month and day, and the apply button overwrites its hour, minute and
     * second.
     */
    Calendar cal;
    /**
     * Seeded from the current clock in setLayout and changed only by the text watchers when the
     * typed text parses as an integer.
     */
    int hour, minute;
    SimpleDateFormat dateFormat, dateFormatMonth, dateFormatDateBase;
    private FlexibleCalendar calendar;

    TextView textViewSessionDate, textViewMonth;
    EditText textViewHora, textViewMinute;
    Button buttonApply;

    /**
     * Both stay 0 when no arguments are supplied or a key is absent, and are sent to the server
     * unchanged.
     */
    int duracao = 0;
    int idPagamentoSessoes = 0;
    /**
     * Window bounds parsed from "yyyy-MM-dd" arguments, so they sit at midnight; they remain null
     * when there are no arguments.
     */
    Calendar dataInicial, dataFinal;
    /**
     * Formats the session timestamp for the request; since the apply button zeroes seconds, the
     * string ends in ":00".
     */
    private SimpleDateFormat dateFormat3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Must run before setLayout, which uses these views and formats, and before the arguments are
     * parsed, which needs dateFormatDateBase.
     */
    public void importarAssets(){
        textViewSessionDate=(TextView)rootView.findViewById(R.id.textViewSessionDate);
        textViewMonth=(TextView)rootView.findViewById(R.id.textViewMonth);
        calendar=(FlexibleCalendar)rootView.findViewById(R.id.calendar);
        textViewHora=(EditText)rootView.findViewById(R.id.textViewHora);
        textViewMinute=(EditText)rootView.findViewById(R.id.textViewMinute);
        buttonApply=(Button)rootView.findViewById(R.id.buttonApply);


        dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        dateFormatDateBase = new SimpleDateFormat("yyyy-MM-dd");

        // Month names follow the locale chosen at login when one is set, otherwise the device
        // default.
        if(VirtualGymMainLoginActivity.myLocale != null) {
            dateFormatMonth = new SimpleDateFormat("MMMM", VirtualGymMainLoginActivity.myLocale);
        }
        else{
            dateFormatMonth = new SimpleDateFormat("MMMM");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.confirm_session_layout, container, false);

        importarAssets();

        Bundle bundle = getArguments();
        if(bundle!=null){

            duracao = bundle.getInt("duracao", 0);
            idPagamentoSessoes = bundle.getInt("idPagamentoSessoes", 0);

            try{
                // The Calendar is created before parsing, so a missing or malformed string (the ""
                // default throws ParseException) leaves the bound at the current moment instead of
                // null.
                dataInicial = Calendar.getInstance();
                String dataInicialTxt = bundle.getString("dataInicial", "");
                Date dataInicialAux=dateFormatDateBase.parse(dataInicialTxt);
                dataInicial.setTime(dataInicialAux);
            }
            catch (Exception e){
                e.printStackTrace();
            }

            try{
                dataFinal = Calendar.getInstance();
                String dataFinalTxt = bundle.getString("dataFinal", "");
                Date dataFinalAux=dateFormatDateBase.parse(dataFinalTxt);
                dataFinal.setTime(dataFinalAux);
            }
            catch (Exception e){
            }

        }

        setLayout();

        return rootView;
    }


    private void setLayout(){
        // The hints show the current time unpadded, e.g. 9:05 gives "9" and "5".
        cal = Calendar.getInstance();

        hour = cal.get(Calendar.HOUR_OF_DAY);
        textViewHora.setHint(String.valueOf(hour));

        minute = cal.get(Calendar.MINUTE);
        textViewMinute.setHint(String.valueOf(minute));

        // Fills the date and month labels with today before the user picks anything.
        changeDate();


        CalendarAdapter calendarAdapter = new CalendarAdapter(getActivity(), cal);
        calendar.setAdapter(calendarAdapter);

        // The widget receives the window bounds, but clicks are still checked below.
        calendar.minDate=dataInicial;
        calendar.maxDate=dataFinal;





        calendar.setCalendarListener(new FlexibleCalendar.CalendarListener() {
            @Override
            public void onDaySelect() {
            }

            @Override
            public void onItemClick(View v) {

                Day day = calendar.getSelectedDay();

                // only accept days between dataInicial and dataFinal (both inclusive)
                Calendar currentCalendar = Calendar.getInstance();
                // currentCalendar keeps the current time of day while the bounds are at midnight,
                // so before/after alone would misjudge boundary days.
                currentCalendar.set(Calendar.YEAR, day.getYear());
                currentCalendar.set(Calendar.MONTH, day.getMonth());
                currentCalendar.set(Calendar.DAY_OF_MONTH, day.getDay());

                // && binds tighter than ||, giving three alternatives: inside the range, the same
                // day as dataInicial, or the same day as dataFinal. Example: with dataFinal at day
                // E 00:00, clicking E at 14:30 is after dataFinal, so only the third test accepts
                // it.
                if(!currentCalendar.before(dataInicial) && !currentCalendar.after(dataFinal) || currentCalendar.get(Calendar.YEAR) == dataInicial.get(Calendar.YEAR) && currentCalendar.get(Calendar.MONTH) == dataInicial.get(Calendar.MONTH) && currentCalendar.get(Calendar.DAY_OF_MONTH) == dataInicial.get(Calendar.DAY_OF_MONTH)|| currentCalendar.get(Calendar.YEAR) == dataFinal.get(Calendar.YEAR) && currentCalendar.get(Calendar.MONTH) == dataFinal.get(Calendar.MONTH) && currentCalendar.get(Calendar.DAY_OF_MONTH) == dataFinal.get(Calendar.DAY_OF_MONTH)){
                    cal.set(Calendar.YEAR, day.getYear());
                    cal.set(Calendar.MONTH, day.getMonth());
                    cal.set(Calendar.DAY_OF_MONTH, day.getDay());

                    // Only accepted days update cal and the labels; a rejected click leaves the
                    // previous choice in place.
                    changeDate();
                }


            }

            @Override
            public void onDataUpdate() {

            }

            @Override
            public void onMonthChange() {

                // Shows the browsed month without touching cal. Fixing the day to 1 keeps the
                // label right when today is, say, the 31st and the browsed month is shorter, which
                // would otherwise roll over.
                Calendar currentCalendar = Calendar.getInstance();
                currentCalendar.set(Calendar.YEAR, calendar.getYear());
                currentCalendar.set(Calendar.MONTH, calendar.getMonth());
                currentCalendar.set(Calendar.DAY_OF_MONTH, 1);
                changeMonth(currentCalendar);
            }

            @Override
            public void onWeekChange(int position) {
            }
        });


        // The filter is given "0" and "23" as bounds for the hour field.
        textViewHora.setFilters(new InputFilter[]{ new LayoutUtilities.InputFilterMinMax("0", "23")});
        textViewHora.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                try{
                    // Unparseable text such as an emptied field is ignored, so hour keeps its last
                    // value and not the hint.
                    hour = Integer.parseInt(s.toString());
                }catch (Exception e){}
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        // Same scheme as the hour field, with bounds "0" and "59".
        textViewMinute.setFilters(new InputFilter[]{ new LayoutUtilities.InputFilterMinMax("0", "59")});
        textViewMinute.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                try{
                    minute = Integer.parseInt(s.toString());
                }catch (Exception e){}
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }
        });




        buttonApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only seconds are cleared; milliseconds remain but are not part of the formatted
                // timestamp.
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.HOUR_OF_DAY, hour);
                cal.set(Calendar.MINUTE, minute);

                insertReservationOfPt(cal.getTime());
            }
        });

    }


    private void changeDate(){
        textViewSessionDate.setText(dateFormat.format(cal.getTime()));

        changeMonth(cal);
    }


    private void changeMonth(Calendar cal1){
        textViewMonth.setText(dateFormatMonth.format(cal1.getTime()));
    }



    /**
     * Sends the reservation asynchronously, and the progress dialog blocks the screen until a
     * callback dismisses it.
     */
    public void insertReservationOfPt(Date date){


        // The "com.virtualgym" preferences supply the member number, the client-manager number
        // and, below, the access token.
        SharedPreferences sharedPref=getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        // show progress dialog
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.wait_progress_dialog_message));

        // params stays null if building the JSON or entity throws, and the request is still sent.
        StringEntity params =null;
        JSONObject jsonParams = new JSONObject();
        try {

            jsonParams.put("fk_numSocio", sharedPref.getString("numSocio",""));
            jsonParams.put("fk_numFuncionario", sharedPref.getString("numGestorCliente",""));
            jsonParams.put("duracao", duracao);
            jsonParams.put("idPagamento", idPagamentoSessoes);

            // dataSessao is left out of the body when no date is given.
            if(date!=null ) {
                jsonParams.put("dataSessao", dateFormat3.format(date));
            }

            params= new StringEntity(jsonParams.toString(), "UTF-8");

        } catch (Exception e) {
            e.printStackTrace();
        }


        // set auth token
        RestClient.currentToken=this.getContext().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        // The token stored just above in RestClient.currentToken applies to this call; the method
        // name travels in the query string.
        RestClient.postJson(this.getContext(), Constants.BASE_URL,"apiPTServices.php?method=addReservationOfPt", params,new AsyncHttpResponseHandler() {


            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String JSONresponse = "";

                try {
                    JSONresponse = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                getContext().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

                JSONObject jsonResponse = null;

                try {
                    jsonResponse = new JSONObject(JSONresponse);

                    int successAddReservationOfPt=0;

                    // Dialog precedence: title plus message, then message alone, otherwise a
                    // generic no-communication alert. This dialog appears before the success flag
                    // is examined.
                    if (new JSONObject(JSONresponse).has("title") && new JSONObject(JSONresponse).has("message")) {
                        LayoutUtilities.showAlertDialogMessage(VirtualGymConfirmSession.this.getActivity(), new JSONObject(JSONresponse).getString("title"), new JSONObject(JSONresponse).getString("message"));
                    }
                    else if (new JSONObject(JSONresponse).has("message")) {
                        LayoutUtilities.showAlertDialogMessage(VirtualGymConfirmSession.this.getActivity(), "", new JSONObject(JSONresponse).getString("message"));
                    }
                    else {
                        LayoutUtilities.showAlertDialogMessage(VirtualGymConfirmSession.this.getActivity(), getString(R.string.no_comunication), getString(R.string.no_comunication_message));

                    }

                    // The flag is read as a string and parsed. A missing key throws JSONException,
                    // which lands in the catch and shows the generic alert after the one above.
                    successAddReservationOfPt = Integer.parseInt(jsonResponse.getString("successAddReservationOfPt"));


                    //SE REGISTOU COM SUCESSO
                    if (successAddReservationOfPt == 1) {
                        // The cast assumes the host is MainActivity; any exception is swallowed,
                        // leaving the fragment open after a successful reservation.
                        try{
                            ((MainActivity) VirtualGymConfirmSession.this.getActivity()).closeCurrentFragment("update",null);
                        }
                        catch(Exception e){}
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    LayoutUtilities.showAlertDialogMessage(VirtualGymConfirmSession.this.getActivity(), getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }

                // Dismissed on every path that reaches here, whether or not parsing succeeded.
                progressDialog.dismiss();


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,Throwable arg3)
            {
                // Any HTTP or network failure shows the same generic alert, whatever the status
                // code or body.
                LayoutUtilities.showAlertDialogMessage(VirtualGymConfirmSession.this.getActivity(), getString(R.string.no_comunication), getString(R.string.no_comunication_message));

                progressDialog.dismiss();

            }
        });

    }


}
