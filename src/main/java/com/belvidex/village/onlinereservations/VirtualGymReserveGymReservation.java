/*
 * Shows one gym reservation slot: it takes its start time, option ids and durations from the
 * fragment arguments and displays the weekday, date, start hour and computed end hour. A zero id
 * means a new booking: the user cycles through the durations and Apply posts
 * addGenericReservation. A non-zero id means an existing booking: the saved duration is
 * preselected, and a future slot can be removed through a confirmation dialog that posts
 * deleteRoomReservation. When a response body carries a status outside 200–299, the fragment
 * registers itself with AccessTokenUtilities, requests a new token and, in onTokenChange, replays
 * the request recorded in requestToReload or logs the user out.
 */
package com.belvidex.village.onlinereservations;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.village.R;
import com.belvidex.village.library.Constants;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.village.library.tokenObserver.Subject;
import com.belvidex.village.library.tokenObserver.TokenObserver;
import com.belvidex.village.login.VirtualGymMainLoginActivity;
import com.belvidex.village.navigationdrawer.MainActivity;
import com.belvidex.village.navigationdrawer.MainBottomMenuFragment;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymReserveGymReservation extends Fragment implements TokenObserver {

    TextView textViewDate1 , textViewDate2 , textViewDateIni ,textViewDateFim , editTextPeriod2;
    ImageView imageViewChangePeriod;
    Button buttonApply , buttonRemove;

    SharedPreferences prefs;
    private LayoutUtilities.CustomProgressDialog customProgres;
    MainActivity mainActivity;

    /**
     * idOpcoesReservaList and durationsList are parallel lists: currentChoosenIndex picks the
     * option id sent to the server and its length in minutes from the same position.
     */
    ArrayList<Integer> idOpcoesReservaList = new ArrayList<>();
    ArrayList<Integer> durationsList = new ArrayList<>();
    ArrayList<String> opcoesDuracaoList = new ArrayList<>();
    /**
     * Kept as the raw "yyyy-MM-dd HH:mm:ss" string because addGenericReservation sends it
     * unchanged; data_reservaDate is its parsed form, used for display and end-time arithmetic.
     */
    String data_reserva;
    Date data_reservaDate;
    /**
     * Set only by changeDuration, as the start plus the chosen duration; the remove dialog and
     * addGenericReservation both read it.
     */
    Date dataFimReserva;
    Integer fk_idGinasio;
    Integer fk_idTiposReserva;
    Integer duration =0;
    /**
     * Zero, the default when the argument is missing, selects the new-booking layout; any other
     * value is treated as an existing reservation to show and possibly remove.
     */
    Integer id =0;
    String descricaoTiposReserva;
    /**
     * Picks the modoReserva sent on delete: true sends 2, false sends 1.
     */
    Boolean definitive = true;
    /**
     * Stays null until a duration is chosen; the Apply listener is only attached in
     * changeDuration, so addGenericReservation cannot run with a null index.
     */
    Integer currentChoosenIndex=null;

    SimpleDateFormat simpleDateFormatDataBase, simpleDateFormatDayOfWeek, simpleDateFormatDay , simpleDateFormatHour;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.reserve_gym_reservation, container, false);
        // The host activity must be MainActivity or this cast throws; every dialog, string lookup
        // and request below goes through it.
        mainActivity = ((MainActivity) getActivity());
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();

        // Must run before the arguments are read, because it creates simpleDateFormatDataBase,
        // which is used to parse data_reserva.
        importarAssets(view);
        if (getArguments()!=null){
            // These replace the empty default lists, so a missing key leaves the field null rather
            // than empty.
            idOpcoesReservaList = getArguments().getIntegerArrayList("idOpcoesReservaList");
            durationsList = getArguments().getIntegerArrayList("durationsList");
            opcoesDuracaoList = getArguments().getStringArrayList("opcoesDuracaoList");
            data_reserva = getArguments().getString("data_reserva");
            try {
                data_reservaDate=simpleDateFormatDataBase.parse(data_reserva);
            } catch (ParseException e) {
                // A date that cannot be parsed falls back to the current time for display only;
                // the original string is still what gets sent when booking.
                data_reservaDate=new Date();
            }

            // Bundle.getInt yields 0 for a missing key, so absent ids are sent as 0.
            fk_idGinasio = getArguments().getInt("fk_idGinasio");
            fk_idTiposReserva = getArguments().getInt("fk_idTiposReserva");
            duration = getArguments().getInt("duration" , 0);
            id = getArguments().getInt("id" , 0);
            definitive = getArguments().getBoolean("definitive" , true);
            descricaoTiposReserva = getArguments().getString("descricaoTiposReserva",""); //garantir que não dá erro , é obvio que nunca deve ser vazio

        }
        // Relies on data_reservaDate, which is only assigned when arguments are present.
        setLayout();
        return view;
    }

    public void importarAssets(View view) {
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        
        textViewDate1 = view.findViewById(R.id.textViewDate1);
        textViewDate2 = view.findViewById(R.id.textViewDate2);
        textViewDateIni = view.findViewById(R.id.textViewDateIni);
        textViewDateFim = view.findViewById(R.id.textViewDateFim);
        editTextPeriod2 = view.findViewById(R.id.editTextPeriod2);
        imageViewChangePeriod = view.findViewById(R.id.imageViewChangePeriod);
        buttonApply = view.findViewById(R.id.buttonApply);
        buttonRemove = view.findViewById(R.id.buttonRemove);

        // Matches the server's date-time format; the other three formats only build display text.
        simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleDateFormatDayOfWeek = new SimpleDateFormat("EEEE, ");
        simpleDateFormatDay = new SimpleDateFormat("dd/MM");
        simpleDateFormatHour = new SimpleDateFormat("HH:mm");

    }
    private void setLayout(){
        if (MainBottomMenuFragment.mainBottomMenuFragment!=null){
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        }
        if (VirtualGymMainLoginActivity.myLocale!=null){
            // Only the weekday name follows the login locale; the other formats keep the device
            // default.
            simpleDateFormatDayOfWeek = new SimpleDateFormat("EEEE, ", VirtualGymMainLoginActivity.myLocale);
        }

        textViewDate1.setText(simpleDateFormatDayOfWeek.format(data_reservaDate));
        textViewDate2.setText(simpleDateFormatDay.format(data_reservaDate));
        textViewDateIni.setText(simpleDateFormatHour.format(data_reservaDate));



        if (id!=0){
            buttonApply.setVisibility(View.GONE);

            // Removal is offered only while the start time is still in the future; past bookings
            // show neither Apply nor Remove.
            if (data_reservaDate.after(new Date())){
                buttonRemove.setVisibility(View.VISIBLE);
            }else{
                buttonRemove.setVisibility(View.GONE);
            }


            buttonRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The dialog shows the day as dd-MM-yyyy, which differs from both the
                    // on-screen dd/MM and the database format.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
                    String data_reserva = simpleDateFormat.format(data_reservaDate);
                    String horaInicial = simpleDateFormatHour.format(data_reservaDate);
                    // dataFimReserva is already set here, because an existing reservation always
                    // reaches changeDuration during setLayout.
                    String horaFinal = simpleDateFormatHour.format(dataFimReserva);
                    String message =    mainActivity.getSafeString(R.string.reservation_fragment_10)+
                            mainActivity.getSafeString(R.string.reservation_fragment_11)+
                            mainActivity.getSafeString(R.string.reservation_fragment_13)+ data_reserva +
                            mainActivity.getSafeString(R.string.reservation_fragment_14)+horaInicial+
                            mainActivity.getSafeString(R.string.reservation_fragment_15)+horaFinal+
                            mainActivity.getSafeString(R.string.reservation_fragment_16);
                    // The format string is expected to hold one placeholder, which receives the
                    // reservation type description.
                    String title = String.format( mainActivity.getSafeString(R.string.reservation_fragment_5) , descricaoTiposReserva);
                    String reservation_fragment_6 = mainActivity.getSafeString(R.string.reservation_fragment_6);
                    String reservation_fragment_7 = mainActivity.getSafeString(R.string.reservation_fragment_7);

                    // Labels, backgrounds and listeners are parallel lists matched by index inside
                    // _construct, so each button's three entries must be added together.
                    final LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(mainActivity , title , message);
                    ArrayList<String> labels = new ArrayList<>();
                    ArrayList<Integer> backgroundList = new ArrayList<>();
                    ArrayList<View.OnClickListener> onClickList = new ArrayList<>();

                    labels.add(reservation_fragment_7);
                    backgroundList.add(R.drawable.solid_button_background_black);
                    onClickList.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The dialog closes right away while the request runs; the result is
                            // reported through the progress dialog and alert dialogs.
                            deleteReservation();
                            dialog.hideDialog();
                        }
                    });

                    labels.add(mainActivity.getSafeString(R.string.cancel));
                    backgroundList.add(R.drawable.solid_button_background_red);
                    onClickList.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.hideDialog();
                        }
                    });
                    dialog._construct(mainActivity, title, message, null, null, null, null, 0, labels, backgroundList, onClickList);
                    dialog.showDialog();

                }
            });
        }else{
            buttonApply.setVisibility(View.VISIBLE);
            buttonRemove.setVisibility(View.GONE);
        }

        // With a single option, or when showing an existing booking, the duration cannot be
        // cycled; index 0 is the default choice.
        if (idOpcoesReservaList.size()==1 || id!=0){
            imageViewChangePeriod.setVisibility(View.GONE);
            currentChoosenIndex=0;
            // In the changed case we must identify the duration id in order to fill the data
            if (id!=0){
                // Looks up the stored minutes in durationsList; if none matches, index 0 is kept.
                // Example: duration 60 with durationsList [30,60,90] gives index 1.
                for (int i=0; i<durationsList.size();i++){
                    if (durationsList.get(i).equals(duration)){
                        currentChoosenIndex=i;
                        break;
                    }
                }
            }
            changeDuration();

        }else{
            imageViewChangePeriod.setVisibility(View.VISIBLE);
            imageViewChangePeriod.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The first tap selects index 0, and each later tap advances and wraps. With
                    // three options the index runs null, 0, 1, 2, 0.
                    if (currentChoosenIndex==null){
                        currentChoosenIndex=0;
                    }else{
                        currentChoosenIndex++;
                    }
                    if (currentChoosenIndex>idOpcoesReservaList.size()-1){
                        currentChoosenIndex=0;
                    }
                    changeDuration();
                }
            });
        }
    }

    public void deleteReservation(){
        // Body sent: {"reservationData":{"id":id},"modoReserva":2 or 1}.
        final JSONObject params = new JSONObject();
        JSONObject reservationData = new JSONObject();

        try {
            reservationData.put("id", id);
            params.put("reservationData" , reservationData);

            if (definitive){
                params.put("modoReserva", 2);
            }else{
                params.put("modoReserva", 1);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity entity = new StringEntity(params.toString(), "UTF-8");

        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        // The token is reread from preferences on every request, so a token refreshed before a
        // retry is picked up; the literal "accessToken" is the fallback when none is stored.
        RestClient.currentToken=mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity,Constants.BASE_URL, "apiCalendarAndSchedule.php?method=deleteRoomReservation", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = "";
                try {
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Its an old Access token
                try
                {
                    JSONObject jo = new JSONObject(response);
                    // A successful HTTP response whose body reports a status outside 200–299 is
                    // handled as an expired token: the request code 5 is stored so onTokenChange
                    // can replay the delete, and the progress dialog is handed to the token
                    // refresh instead of being hidden.
                    if (jo.has("status") && (jo.getInt("status") < 200 || jo.getInt("status") > 299) ){
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        // Add the current class/fragment as observer of the AccessToken
                        mAccessTokenUtilities.registerObserver(VirtualGymReserveGymReservation.this);
                        requestToReload = 5;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity,mainActivity,customProgres);
                        return;
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                try
                {
                    JSONObject jo = new JSONObject(response);
                    // The flag arrives as a string and is parsed to an int; a missing key or a
                    // non-numeric value throws and ends in the generic no-communication alert.
                    Integer errorFlag = Integer.parseInt(jo.getString("successDeleteRoomReservation"));

                    if (errorFlag==1){
                        // A value of 1 closes this screen and passes "update" to the previous one.
                        mainActivity.closeCurrentFragment("update",null);
                    }


                    // Once a message is present, a title is required too; a missing title throws
                    // into the catch below.
                    if (jo.has("message")){
                        String  title = jo.getString("title");
                        String message = jo.getString("message");
                        showAlertDialogMessage(title,message);
                        customProgres.hideProgress();
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication),mainActivity.getSafeString(R.string.no_comunication_message));
                    customProgres.hideProgress();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication),mainActivity.getSafeString(R.string.no_comunication_message));
                customProgres.hideProgress();
            }
        });
    }

    /**
     * End time = start + chosen minutes. Example: start 18:00 with 45 in durationsList gives
     * 18:45, and the period label reads "45'".
     */
    private void changeDuration() {
        Calendar gc = Calendar.getInstance();
        gc.setTime(data_reservaDate);

        gc.add(Calendar.MINUTE, durationsList.get(currentChoosenIndex));
        Date data = gc.getTime();
        dataFimReserva=data;
        textViewDateFim.setText(simpleDateFormatHour.format(data));

        editTextPeriod2.setText(durationsList.get(currentChoosenIndex)+"'");
        buttonApply.setBackgroundResource(R.drawable.custom_buttom_background);
        // Runs on every duration change; setOnClickListener replaces the previous listener, so
        // only one is ever attached.
        buttonApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addGenericReservation();
            }
        });
    }
    public void addGenericReservation(){
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

        JSONObject params = new JSONObject();
        try {
            // The member number comes from preferences, with an empty string when none is stored.
            params.put("fk_numSocio", prefs.getString("numSocio", ""));
            params.put("data_reserva", data_reserva);
            params.put("dataFimReserva", simpleDateFormatDataBase.format(dataFimReserva));
            params.put("fk_idGinasio", fk_idGinasio);
            params.put("fk_idTiposReserva", fk_idTiposReserva);
            // modoReserva is always 1 for a new booking, unlike delete, where it depends on
            // definitive.
            params.put("fk_idOpcoesReserva", idOpcoesReservaList.get(currentChoosenIndex));
            params.put("modoReserva", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = new StringEntity(params.toString(), "UTF-8");

        RestClient.currentToken=mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity,Constants.BASE_URL, "apiCalendarAndSchedule.php?method=addGenericReservation", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String response = "";
                try {
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Its an old Access token
                try
                {
                    JSONObject jo = new JSONObject(response);
                    if (jo.has("status") && (jo.getInt("status") < 200 || jo.getInt("status") > 299) ){
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        // Add the current class/fragment as observer of the AccessToken
                        mAccessTokenUtilities.registerObserver(VirtualGymReserveGymReservation.this);
                        // Request code 1 tells onTokenChange to call addGenericReservation again
                        // after a new token arrives.
                        requestToReload = 1;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity,mainActivity,customProgres);
                        return;
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                try {
                    JSONObject jo = new JSONObject(response);
                    // The flag, title and message are all required; a missing key throws and shows
                    // the generic no-communication alert.
                    Integer errorFlag = Integer.parseInt(jo.getString("successAddGenericReservation"));
                    String  title = jo.getString("title");
                    String message = jo.getString("message");
                    if (errorFlag==1){
                        mainActivity.closeCurrentFragment("update",null);
                    }

                    // An empty message suppresses the alert, but the progress dialog is hidden in
                    // either case.
                    if (!message.equals("")){
                        showAlertDialogMessage(title,message);
                    }
                    customProgres.hideProgress();

                } catch (final Exception e) {

                    showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication),mainActivity.getSafeString(R.string.no_comunication_message));
                    customProgres.hideProgress();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication),mainActivity.getSafeString(R.string.no_comunication_message));
                customProgres.hideProgress();
            }
        });
    }

    public void showAlertDialogMessage(String title , String message){
        // A single negative button with a null listener, so it only closes the dialog.
        new LayoutUtilities.CustomDialog(mainActivity,title,message).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
    }

    /**
     * Assigned only when a token refresh starts; this fragment is registered as its observer at
     * that point.
     */
    private Subject mAccessTokenUtilities;
    // 1 = retry addGenericReservation, 5 = retry deleteReservation
    private Integer requestToReload = null;

    // Implement the tokenChange method of the observer interface
    @Override
    public void onTokenChange(Integer tokenChangeCheckFlag) {
        // A flag of 1 means a new token was obtained: the stored request, if any, is replayed once
        // and the marker is cleared. Any other flag logs the user out and leaves requestToReload
        // as it was.
        if (tokenChangeCheckFlag==1){
            if (requestToReload!=null){
                if (requestToReload==1){
                    addGenericReservation();
                }
                if (requestToReload==5){
                    deleteReservation();
                }
            }
            requestToReload = null;
        }else{
            mainActivity.logout();
        }
    }


}
