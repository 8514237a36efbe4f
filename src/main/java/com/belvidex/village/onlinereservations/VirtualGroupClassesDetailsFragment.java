/*
 * Shows the details of one group class and, for classes opened from the class list, lets the
 * member pre-reserve, cancel a pre-reservation, join or leave the waiting list, or book and open a
 * live session. onCreateView binds the views, reads the arguments and calls setLayout with 1 when
 * a schedule item is present or with 2 when only a list item is present. setLayout fills the views
 * and, for layout 2, calls setButtonsLayout to choose which action grid to show and to attach the
 * click handlers. Each action posts JSON through RestClient with the access token from the
 * "com.virtualgym" preferences and a progress dialog shown while it waits. After a successful
 * change, reloadGroupClass finds the class-list fragment in the activity's fragment stack and
 * passes it this fragment and the item; reload redraws layout 2 from a new item.
 */
package com.belvidex.village.onlinereservations;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.village.R;
import com.belvidex.village.library.Constants;
import com.belvidex.village.library.ConstantsNew;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.navigationdrawer.MainActivity;
import com.belvidex.village.schedule.VirtualGymScheduleFragment;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Consts;
import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * * Fragment que implementa o layout das aulas
 */
public class VirtualGroupClassesDetailsFragment extends Fragment {

    /**
     * Fixed button width in dp given to setDynamicPaddingWidthFixedWidth for both the live button
     * and the waiting-list button, so both are padded to the same width.
     */
    int buttonDp =170;

    /**
     * Host activity, cast in onCreateView. It supplies strings, colors, preferences, dialogs and
     * the fragment stack searched by reloadGroupClass, and it is null until onCreateView has run.
     */
    MainActivity mainActivity;
    /**
     * Set in importarAssets. addToWaitingList and makePreReserve read the member number from it,
     * so they depend on importarAssets having run first.
     */
    SharedPreferences prefs;

    /**
     * Parsed from the "info" argument and read only by layout 1, for the studio, long description,
     * calories, numeric intensity and employee number.
     */
    JSONObject info;
    /**
     * Parsed from the "reservesInfo" argument. Layout 1 reads the pre-reservation, reservation and
     * online counts and capacities from it, plus the activity id used for the class photo URL.
     */
    JSONObject reservesInfo;

    /**
     * List item that drives layout 2 and every action button. The click handlers read this field
     * when they run, not when they are attached, so a later reload that replaces it also changes
     * what those clicks send.
     */
    VirtualGymListClassesActivity.ClassesItem item2;
    /**
     * Schedule item. When it is present, onCreateView uses layout 1, which shows details only and
     * hides the action buttons.
     */
    VirtualGymScheduleFragment.Item item;

    /**
     * Coloured bar whose background marks the state chosen in setButtonsLayout: blue for a
     * registered pre-reservation, green when a pre-reservation can be made now, and grey when it
     * cannot or when the waiting list is offered.
     */
    View viewHorizontalLabel;

    TextView textViewLocal;        //LOCAL DA ATIVIDADE
    TextView textViewDuration;     //DURAÇÃO ATIVIDADE
    TextView textViewHour;         //HORA INICIO ATIVIDADE

    /**
     * Count and capacity pairs for online pre-reservations, regular reservations and live places.
     * setLayout hides a separator when its count text is empty.
     */
    TextView textViewOnline1;
    View textViewOnline1Sep;
    TextView textViewOnline2;
    TextView textViewRes1;
    View textViewRes1Sep;
    TextView textViewRes2;
    TextView textViewLive1;
    TextView textViewLive2;

    ImageView imageViewClassImg;    //FOTO DA ATIVIDADE
    ImageView imageViewProf;        //FOTO DO PROFESSOR

    TextView textViewProfName;     //NOME PROFESSOR RESPONSAVEL ATIVIDADE
    TextView textViewDesc;         //DESCRIÇÃO ATIVIDADE
    LinearLayout linearLayoutLive;
    TextView textViewLive;
    TextView textViewName;         //NOME DA ATIVIDAE
    TextView textViewCals;         //CALORIAS GASTAS
    TextView textViewIntensidade;  //NIVEL DA ATIVIDADE/INTENSIDADE EX:(1,2,3...)
    ImageView imageViewIntensidade;

    /**
     * Three alternative action grids. setButtonsLayout hides all of them first and then reveals at
     * most one of pre-reserve or remove, plus possibly the waiting list.
     */
    LinearLayout linearLayoutPreReserves;         // Grid com as prereservas
    RelativeLayout relativeLayoutButtonReserve;   //Botão para fazer prereserva
    TextView textViewButtonReserve;               //Botão para fazer prereserva

    LinearLayout linearLayoutRemoveReserve;        // Grid com ok que remove pré-reserva que está feita
    RelativeLayout relativeLayoutRemoveReserve;    // Grid com ok que remove pré-reserva que está feita
    TextView textViewRemoveReserve;     // Grid com ok que remove pré-reserva que está feita
    ImageView imageViewReserveMessage;            //Mensagem de pre reservas

    LinearLayout linearLayoutWaitingList;           // Grid da lista de espera
    RelativeLayout relativeLayoutWaitingList;        // Grid da lista de espera
    TextView textViewWaitingList;        // Grid da lista de espera
    ImageView imageViewSeeMessage;             // Botão de ver mensagem

    LinearLayout linearLayoutReserveButtons;
    LinearLayout linearLayoutLiveReserves;
    RelativeLayout relativeLayoutLiveReserves;
    TextView textViewWaitingLiveReserves;

    /**
     * Button labels taken from the arguments. setButtonsLayout shows the first when
     * idPreReservasListaEspera is 0 and the second otherwise.
     */
    String enterWaitingList;
    String leaveWaitingList;
    Integer color;

    /**
     * Shared progress dialog. Each request method shows it before posting, and the response
     * handlers hide it, either directly or through reloadGroupClass.
     */
    private LayoutUtilities.CustomProgressDialog customProgres;


    /**
     * Binds every view field from the inflated layout and loads the preferences and the progress
     * dialog. It must run before setLayout, because setLayout and setButtonsLayout write to these
     * fields directly.
     */
    private void importarAssets(View v) {
        // Same preferences file that the request methods read for "numSocio" and "accessToken".
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();

        viewHorizontalLabel = v.findViewById(R.id.viewHorizontalLabel);

        textViewLocal = (TextView) v.findViewById(R.id.textViewLocal);      //LOCAL DA ATIVIDADE
        textViewDuration = (TextView) v.findViewById(R.id.textViewDuration);   //DURAÇÃO ATIVIDADE
        textViewHour = (TextView) v.findViewById(R.id.textViewHour);       //HORA INICIO ATIVIDADE

        textViewOnline1 = (TextView) v.findViewById(R.id.textViewOnline1);
        textViewOnline1Sep = v.findViewById(R.id.textViewOnline1Sep);
        textViewOnline2 = (TextView) v.findViewById(R.id.textViewOnline2);
        textViewRes1 = (TextView) v.findViewById(R.id.textViewRes1);
        textViewRes1Sep = v.findViewById(R.id.textViewRes1Sep);
        textViewRes2 = (TextView) v.findViewById(R.id.textViewRes2);
        textViewLive1 = (TextView) v.findViewById(R.id.textViewLive1);
        textViewLive2 = (TextView) v.findViewById(R.id.textViewLive2);

        imageViewClassImg = (ImageView) v.findViewById(R.id.imageViewClassImg);  //FOTO DA ATIVIDADE
        imageViewProf = (ImageView) v.findViewById(R.id.imageViewProf);      //FOTO DO PROFESSOR

        textViewProfName = (TextView) v.findViewById(R.id.textViewProfName);  //NOME PROFESSOR RESPONSAVEL ATIVIDADE
        textViewDesc = (TextView) v.findViewById(R.id.textViewDesc);      //DESCRIÇÃO ATIVIDADE
        linearLayoutLive = (LinearLayout) v.findViewById(R.id.linearLayoutLive);
        textViewLive = (TextView) v.findViewById(R.id.textViewLive);
        textViewName = (TextView) v.findViewById(R.id.textViewName);      //NOME DA ATIVIDAE
        textViewCals = (TextView) v.findViewById(R.id.textViewCals);      //CALORIAS GASTAS
        textViewIntensidade = (TextView) v.findViewById(R.id.textViewIntensidade); //NIVEL DA ATIVIDADE/INTENSIDADE EX:(1,2,3...)
        imageViewIntensidade = (ImageView)v.findViewById(R.id.imageViewIntensidade);
        linearLayoutPreReserves = (LinearLayout)v.findViewById(R.id.linearLayoutPreReserves); //Grid com as prereservas
        relativeLayoutButtonReserve = (RelativeLayout)v.findViewById(R.id.relativeLayoutButtonReserve); //Botão de prereservas
        textViewButtonReserve = (TextView)v.findViewById(R.id.textViewButtonReserve); //Botão de prereservas

        linearLayoutRemoveReserve = (LinearLayout)v.findViewById(R.id.linearLayoutRemoveReserve); // Grid com ok que remove pré-reserva que está feita
        relativeLayoutRemoveReserve = (RelativeLayout)v.findViewById(R.id.relativeLayoutRemoveReserve); // Grid com ok que remove pré-reserva que está feita
        textViewRemoveReserve = (TextView)v.findViewById(R.id.textViewRemoveReserve); // Grid com ok que remove pré-reserva que está feita
        imageViewReserveMessage = (ImageView)v.findViewById(R.id.imageViewReserveMessage); //Mensagem de pre reservas

        linearLayoutWaitingList = (LinearLayout)v.findViewById(R.id.linearLayoutWaitingList); // Grid da lista de espera
        relativeLayoutWaitingList = (RelativeLayout)v.findViewById(R.id.relativeLayoutWaitingList); // Grid da lista de espera
        textViewWaitingList = (TextView)v.findViewById(R.id.textViewWaitingList); // Grid da lista de espera
        imageViewSeeMessage = (ImageView)v.findViewById(R.id.imageViewSeeMessage); // Botão de ver mensagem

        linearLayoutReserveButtons = (LinearLayout)v.findViewById(R.id.linearLayoutReserveButtons);
        linearLayoutLiveReserves = (LinearLayout)v.findViewById(R.id.linearLayoutLiveReserves);
        relativeLayoutLiveReserves = (RelativeLayout)v.findViewById(R.id.relativeLayoutLiveReserves);
        textViewWaitingLiveReserves = (TextView)v.findViewById(R.id.textViewWaitingLiveReserves);
    }

    /**
     * Inflates the layout, binds it, then reads the arguments. If a schedule item is present it
     * draws layout 1; otherwise, if a list item is present, it draws layout 2. With neither, the
     * views are returned as inflated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.group_classes_details_new, container, false);
        mainActivity = (MainActivity)this.getActivity();

        importarAssets(v);
        // The two try blocks are separate, so a failure while reading the schedule-item arguments
        // does not stop the list-item arguments from being read.
        if (getArguments() != null) {
            try {
                item = getArguments().getParcelable("item");
                // A JSON syntax error is printed, and any other exception is swallowed by the
                // outer catch. Either way, info or reservesInfo can stay null while item is
                // already set.
                try {
                    info = new JSONObject(getArguments().getString("info", null));
                    reservesInfo = new JSONObject(getArguments().getString("reservesInfo", null));
                }catch (JSONException jexc){
                    jexc.printStackTrace();
                }
            }catch (Exception exc){
                //Nada.
            }
            try {
                item2 = getArguments().getParcelable("item2");
                enterWaitingList = getArguments().getString("enterWaitingList");
                leaveWaitingList = getArguments().getString("leaveWaitingList");
                // Bundle.getInt returns 0 when the key is absent, so color is never null after
                // this line runs.
                color = getArguments().getInt("color");
            }catch (Exception exc){
                //Nada...
            }
        }

        // The schedule item is checked first, so layout 1 wins when both items were passed. A
        // JSONException from a missing key stops setLayout partway, leaving the later views as
        // inflated.
        if (item != null){
            try {
                setLayout(1);
            } catch (JSONException jexc) {
                jexc.printStackTrace();
            }
        }else if (item2 != null){
            try {
                setLayout(2);
            } catch (JSONException jexc) {
                jexc.printStackTrace();
            }
        }
        return v;
    }

    /**
     * Collects every display value into locals from either source and then fills the views with
     * the same code path. Layout 1 reads the JSON objects and the schedule item; layout 2 reads
     * the list item's fields. Only layout 2 goes on to build the action buttons.
     */
    private void setLayout(int layout) throws JSONException{
        String local = "";
        String onlineReserv1 = "";
        String onlineReserv2 = "";
        String reserv1 = "";
        String reserv2 = "";
        String liveReserv1 = "";
        String liveReserv2 = "";
        String description = "";
        String cals = "";
        String classImgUrl = "";
        String profImgUrl = "";
        String duration = "";
        String hour = "";
        String name = "";
        String nameProfessor = "";
        // Intensity has two encodings. Layout 1 sets the number and keeps this "0", which matches
        // none of the Roman branches. Layout 2 leaves the number at 0 and sets this to the item's
        // code.
        String intensidadeInt = "0";
        int intensidade = 0;

        // JSONObject.getString and getInt throw on a missing key. Such an exception aborts
        // setLayout before any view is updated.
        if(layout == 1){
            local = info.getString("estudio");
            onlineReserv1 = reservesInfo.getString("totalPreReservas");
            onlineReserv2 = reservesInfo.getString("lotacaoPreReservas");
            reserv1 = reservesInfo.getString("totalReservas");
            reserv2 = reservesInfo.getString("lotacaoTotal");
            liveReserv1 = reservesInfo.getString("totalReservasOnline");
            liveReserv2 = reservesInfo.getString("lotacaoTotalOnline");
            description = info.getString("descricao_longa");
            cals = String.format( mainActivity.getSafeString(R.string.cals_label_format), info.getString("cals") );
            intensidade = info.getInt("intensidade");
            // Class and teacher photos are fetched by URL built from ids. Layout 1 keys the class
            // photo by the activity id in reservesInfo, while layout 2 keys it by the item's image
            // name.
            classImgUrl = "https://cdn.gym-media.example/images/group_classes/mobile/"  + reservesInfo.getString("fk_idAtividadeGrupo") + ".jpg";  //VAR CM FOTO DA ATIVIDADE
            profImgUrl = "https://cdn.gym-media.example/images/users/employees/" + info.getString("numFuncionario") + ".jpg";   //VAR COM FOTO DO PROFESSOR
            duration = item.duration;
            hour = String.valueOf(item.hour);
            name = String.valueOf(item.label1);
            nameProfessor = String.valueOf(item.label2);
        }else if (layout == 2){
            // Layout 2 copies plain fields from the list item, so it cannot throw JSONException
            // here.
            local = item2.localAtividade;
            onlineReserv1 = item2.totalPreReservas;
            onlineReserv2 = item2.lotacaoTotalPreReservas;
            reserv1 = item2.totalReservas;
            reserv2 = item2.lotacaoTotal;
            liveReserv1 = item2.totalReservasOnline;
            liveReserv2 = item2.lotacaoTotalOnline;
            description = item2.descricao_longa;
            cals = String.format( mainActivity.getSafeString(R.string.cals_label_format), item2.gasto_calorico );
            intensidadeInt = item2.code;
            classImgUrl = "https://cdn.gym-media.example/images/group_classes/mobile/"  + item2.nome_imagem + ".jpg";  //VAR CM FOTO DA ATIVIDADE
            profImgUrl = "https://cdn.gym-media.example/images/users/employees/" + item2.numFuncionario + ".jpg";   //VAR COM FOTO DO PROFESSOR
            duration = item2.duracao;
            hour = String.valueOf(item2.hora);
            name = String.valueOf(item2.nomeAtividade);
            nameProfessor = String.valueOf(item2.professorResponsavel);
        }
        // Compares text, not a number. The live panel is hidden only when the online capacity is
        // exactly "0".
        if(liveReserv2.equals("0")){
            linearLayoutLive.setVisibility(View.GONE);
            textViewLive.setVisibility(View.GONE);
        }else{
            linearLayoutLive.setVisibility(View.VISIBLE);
            textViewLive.setVisibility(View.VISIBLE);
        }
        textViewLocal.setText(local);
        textViewOnline1.setText(onlineReserv1);
        // When the online count text is empty, only the separator is hidden and the empty count
        // view stays. For regular reservations, both the count and its separator are hidden.
        textViewOnline1Sep.setVisibility(onlineReserv1.equals("") ? View.GONE : View.VISIBLE);
        textViewOnline2.setText(onlineReserv2);
        textViewRes1.setText(reserv1);
        textViewRes1.setVisibility(reserv1.equals("") ? View.GONE : View.VISIBLE);
        textViewRes1Sep.setVisibility(reserv1.equals("") ? View.GONE : View.VISIBLE);
        textViewRes2.setText(reserv2);
        textViewLive1.setText(liveReserv1);
        textViewLive2.setText(liveReserv2);
        textViewDesc.setText(description);
        textViewCals.setText(cals);

        // The numeric intensity takes precedence. Values 1 to 4 set both the text and the matching
        // level image. Any other non-zero value sets only the text and keeps the inflated image.
        if (intensidade != 0) {
            textViewIntensidade.setText(String.valueOf(intensidade));
            if (intensidade == 1) {
                imageViewIntensidade.setImageResource(R.drawable.nivel_1);
            } else if (intensidade == 2) {
                imageViewIntensidade.setImageResource(R.drawable.nivel_2);
            } else if (intensidade == 3) {
                imageViewIntensidade.setImageResource(R.drawable.nivel_3);
            } else if (intensidade == 4) {
                imageViewIntensidade.setImageResource(R.drawable.nivel_4);
            }
        } else if (intensidadeInt.equals("I")) {
            textViewIntensidade.setText("1");
            imageViewIntensidade.setImageResource(R.drawable.nivel_1);
        }
        else if (intensidadeInt.equals("II")) {
            textViewIntensidade.setText("2");
            imageViewIntensidade.setImageResource(R.drawable.nivel_2);
        }
        else if (intensidadeInt.equals("III")) {
            textViewIntensidade.setText("3");
            imageViewIntensidade.setImageResource(R.drawable.nivel_3);
        }

        else if (intensidadeInt.equals("IV")) {
            textViewIntensidade.setText("4");
            imageViewIntensidade.setImageResource(R.drawable.nivel_4);
        }
        // Placeholder and error images cover both loading and failure. Picasso combines the two
        // memory policies, so the image is neither read from nor stored in its memory cache and is
        // fetched again on each draw.
        Picasso.get().load(classImgUrl).error(R.drawable.no_image_conteudos).placeholder(R.drawable.no_image_conteudos).memoryPolicy(MemoryPolicy.NO_CACHE).memoryPolicy(MemoryPolicy.NO_STORE).into(imageViewClassImg);
        Picasso.get().load(profImgUrl).error(R.drawable.userhome).placeholder(R.drawable.userhome).memoryPolicy(MemoryPolicy.NO_CACHE).memoryPolicy(MemoryPolicy.NO_STORE).into(imageViewProf);

        // The duration arrives with an apostrophe suffix, for example "45'", which becomes "45
        // min.".
        textViewDuration.setText(duration.replace("'", "") + " min.");
        textViewName.setText(name);


        // Builds a start–end range from the hour and duration. For example, "18:30" with "45'"
        // gives "18:30 - 19:15". Only HH:mm is printed, so "23:30" plus 45 shows "23:30 - 00:15".
        // A missing colon or a non-numeric part falls to the catch and shows the raw hour.
        try { //Tenta parse da hora para depois somar a duração
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour.split(":")[0]));
            c.set(Calendar.MINUTE, Integer.parseInt(hour.split(":")[1]));
            Calendar c2 = Calendar.getInstance();
            c2.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour.split(":")[0]));
            c2.set(Calendar.MINUTE, Integer.parseInt(hour.split(":")[1]));
            c2.add(Calendar.MINUTE, Integer.parseInt(duration.replace("'", "")));
            SimpleDateFormat sd = new SimpleDateFormat("HH:mm");
            textViewHour.setText(String.format("%s - %s", sd.format(c.getTime()), sd.format(c2.getTime()) ));
        }catch (Exception exc){ //Apenas coloca a hora caso haja qualquer problema na soma
            textViewHour.setText(hour);
        }

        textViewProfName.setText(nameProfessor);


        // Only layout 2 has a list item with reservation state, so the buttons are built only
        // there.
        if(layout == 1){
            linearLayoutReserveButtons.setVisibility(View.GONE);
        }else {
            linearLayoutReserveButtons.setVisibility(View.VISIBLE);
            setButtonsLayout();
        }
    }

    /**
     * Chooses which actions the member sees from the list item's state and attaches their
     * handlers. This runs on every setLayout(2) call, so each reload re-evaluates visibility and
     * replaces the earlier listeners.
     */
    private void setButtonsLayout(){
        imageViewSeeMessage.setVisibility(View.GONE);

        try{
            // Zero online capacity or an empty link list removes the live click handler. A
            // non-numeric capacity or a null link list throws and is handled the same way by the
            // catch.
            if(Integer.parseInt(item2.lotacaoTotalOnline) == 0 || item2.liveLinks.size() == 0){
                linearLayoutLiveReserves.setVisibility(View.GONE);
                relativeLayoutLiveReserves.setOnClickListener(null);
            }else {
                linearLayoutLiveReserves.setVisibility(View.GONE);

                // Tapping live first registers an online reservation through reserv, which opens
                // the links only after the server confirms.
                relativeLayoutLiveReserves.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reserv(item2);
                    }
                });
                LayoutUtilities.setLeftDrawable(mainActivity,textViewWaitingLiveReserves, R.drawable.icon_live_video_white, LayoutUtilities.dp2px(mainActivity,15));

                LayoutUtilities.setDynamicPaddingWidthFixedWidth(mainActivity,textViewWaitingLiveReserves,buttonDp);
            }
        }catch (Exception exc){
            linearLayoutLiveReserves.setVisibility(View.GONE);
            relativeLayoutLiveReserves.setOnClickListener(null);
        }



        // The first format parses the server's registration timestamp, and the second formats it
        // for the dialog text as day/month/year followed by hour and minutes.
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        final SimpleDateFormat formatterMessages = new SimpleDateFormat("dd/MM/yyyy '-' HH:mm");
        int greenColor = ContextCompat.getColor(mainActivity, R.color.gp_green);
        // Zero or negative pre-reservation capacity means no pre-reservation actions, so all grids
        // and the info icon stay hidden.
        if(Integer.parseInt(item2.lotacaoTotalPreReservas) <= 0){
            linearLayoutPreReserves.setVisibility(View.GONE);
            linearLayoutRemoveReserve.setVisibility(View.GONE);
            linearLayoutWaitingList.setVisibility(View.GONE);
            imageViewSeeMessage.setVisibility(View.GONE);
        } else {
            // Everything starts hidden, and the branches below reveal the one grid that fits the
            // state.
            linearLayoutPreReserves.setVisibility(View.GONE);
            linearLayoutRemoveReserve.setVisibility(View.GONE);
            linearLayoutWaitingList.setVisibility(View.GONE);
            imageViewSeeMessage.setVisibility(View.GONE);
            // The registration date holds the text "null" when the member has no pre-reservation.
            // Any other value means one is registered, so the remove grid is shown.
            if(!item2.dataRegistoReserva.equals("null")){
                linearLayoutRemoveReserve.setVisibility(View.VISIBLE);
                int blueColor = ContextCompat.getColor(mainActivity, R.color.gp_blue);
                viewHorizontalLabel.setBackgroundColor(blueColor);

                // ConstantsNew.modoPreReserva selects between two wordings, here and in the
                // message dialog title.
                if(ConstantsNew.modoPreReserva == 0){
                    textViewRemoveReserve.setText( mainActivity.getSafeString(R.string.remove_label)  + mainActivity.getSafeString(R.string.list_pt_reservations_9) );
                }else{
                    textViewRemoveReserve.setText( mainActivity.getSafeString(R.string.remove_label) + mainActivity.getSafeString(R.string.list_pt_reservations_10) );
                }
                try {
                    // If the registration timestamp fails to parse, the message listener is not
                    // attached and the icon keeps whatever listener it had before.
                    String dataRegistoReserva = formatterMessages.format(formatter.parse(item2.dataRegistoReserva));
                    String mensagem = ""; //Mensagem no ícone OK
                    // With no linked reservation id, the message adds the window range and uses
                    // the smaller of the two start values. For example, inicioPreReserva 48 and
                    // inicioReserva 24 shows 24. With a linked reservation, only the registration
                    // time is shown.
                    if(item2.fk_idReservasAtividadeGrupo == 0){
                        if( Integer.parseInt(item2.inicioPreReserva) >= Integer.parseInt(item2.inicioReserva) )
                            mensagem = mainActivity.getSafeString(R.string.label_registed_at) + " " + dataRegistoReserva + ".\n" + mainActivity.getSafeString(R.string.label_classes_1) + " " + item2.inicioReserva + " " + mainActivity.getSafeString(R.string.label_a) + " " + item2.fimPreReserva + " " + mainActivity.getSafeString(R.string.label_classes_2);
                        else
                            mensagem = mainActivity.getSafeString(R.string.label_registed_at) + dataRegistoReserva + ".\n" + mainActivity.getSafeString(R.string.label_classes_1) + " " + item2.inicioPreReserva + " " + mainActivity.getSafeString(R.string.label_a) + " " + item2.fimPreReserva + " " + mainActivity.getSafeString(R.string.label_classes_2);
                    }else{
                        mensagem = mainActivity.getSafeString(R.string.label_registed_at) + " " + dataRegistoReserva;
                    }

                    // Final copy so that the anonymous listener can capture the message.
                    final String finalMensagem = mensagem;

                    imageViewReserveMessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String modoPreReserva = "";

                            if(ConstantsNew.modoPreReserva == 0){
                                modoPreReserva = mainActivity.getSafeString(R.string.list_pt_reservations_9);
                            }else{
                                modoPreReserva = mainActivity.getSafeString(R.string.list_pt_reservations_10);
                            }

                            final LayoutUtilities.CustomDialog myDialog = new LayoutUtilities.CustomDialog(mainActivity,
                                    String.format(mainActivity.getSafeString(R.string.reserv_added_label), modoPreReserva) ,
                                    finalMensagem);

                            myDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                                    .showDialog();
                        }
                    });

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }else if(item2.canPreReservateGroupClassNow) {
                linearLayoutPreReserves.setVisibility(View.VISIBLE);
                int greenColor2 = ContextCompat.getColor(mainActivity, R.color.gp_green);
                viewHorizontalLabel.setBackgroundColor(greenColor2);
                if (ConstantsNew.modoPreReserva == 0)
                    textViewButtonReserve.setText(mainActivity.getSafeString(R.string.list_pt_reservations_3));
                else
                    textViewButtonReserve.setText(mainActivity.getSafeString(R.string.list_pt_reservations_8));

            }else {
                // Not allowed now: grey bar, and the info icon appears only when the server gave a
                // reason that is neither empty nor "null".
                imageViewSeeMessage.setVisibility(item2.canPreReservateGroupClassNowMessage.equals("") || item2.canPreReservateGroupClassNowMessage.equals("null") ? View.GONE : View.VISIBLE);
                int greyColor = Color.parseColor("#d2d2d2");
                viewHorizontalLabel.setBackgroundColor(greyColor);

                imageViewSeeMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final LayoutUtilities.CustomDialog myDialog = new LayoutUtilities.CustomDialog(mainActivity,
                                mainActivity.getSafeString(R.string.group_classes_map_label),
                                item2.canPreReservateGroupClassNowMessage);

                        myDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                                .showDialog();
                    }
                });
            }

            // Only unregistered members are offered the waiting list. When it is offered, it
            // overrides the info icon's visibility and replaces its listener with one whose dialog
            // has an empty title.
            linearLayoutWaitingList.setVisibility(View.GONE);
            if(item2.dataRegistoReserva.equals("null")) {

                if (item2.showWaitingListButton) {
                    imageViewSeeMessage.setVisibility(item2.canPreReservateGroupClassNowMessage.equals("")  || item2.canPreReservateGroupClassNowMessage.equals("null") ? View.GONE : View.VISIBLE);
                    imageViewSeeMessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final LayoutUtilities.CustomDialog myDialog = new LayoutUtilities.CustomDialog(mainActivity, "",
                                    item2.canPreReservateGroupClassNowMessage);

                            myDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                                    .showDialog();
                        }
                    });
                    linearLayoutWaitingList.setVisibility(View.VISIBLE);
                    int grayColor = ContextCompat.getColor(mainActivity, R.color.gp_grey);
                    viewHorizontalLabel.setBackgroundColor(grayColor);

                    // The same zero test decides the click action at the bottom of the method, so
                    // the label and the action always agree.
                    if (item2.idPreReservasListaEspera == 0) {
                        textViewWaitingList.setText(enterWaitingList);
                        LayoutUtilities.setLeftDrawable(mainActivity,textViewWaitingList, R.drawable.icon_in_wait_list, LayoutUtilities.dp2px(mainActivity, 15));
                    } else {
                        textViewWaitingList.setText(leaveWaitingList);
                        LayoutUtilities.setLeftDrawable(mainActivity,textViewWaitingList, R.drawable.icon_out_wait_list, LayoutUtilities.dp2px(mainActivity, 15));
                    }
                }

                // Padding is applied for every unregistered item, even when the waiting-list grid
                // stays hidden.
                LayoutUtilities.setDynamicPaddingWidthFixedWidth(mainActivity, textViewWaitingList, buttonDp);
            }

            // Blocks pre-reservations until a configured date for unregistered members. The date
            // is parsed as midnight and compared with the current moment, so on the day before it
            // any time is blocked, while from that midnight on it is not.
            Date dataAtual = new Date();
            SimpleDateFormat inputFormatter = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat outputFormatter = new SimpleDateFormat("dd-MM-yyyy");
            String dateStringIn = inputFormatter.format(dataAtual);

            if(!item2.dataBloqueioPreReservasMobile.equals("null") && !item2.dataBloqueioPreReservasMobile.equals("") && item2.dataRegistoReserva.equals("null")){
                try {
                    Date dataBloqueio = inputFormatter.parse(item2.dataBloqueioPreReservasMobile);
                    final String finalDateFinal = outputFormatter.format(dataBloqueio);

                    // Only a visible pre-reserve button is swapped for the info icon, whose dialog
                    // shows the unblock date reformatted as day-month-year.
                    if(dataAtual.before( dataBloqueio )) { // Pré-reservas ainda bloqueadas
                        if(linearLayoutPreReserves.getVisibility() == View.VISIBLE){
                            linearLayoutPreReserves.setVisibility(View.GONE);
                            imageViewSeeMessage.setVisibility(View.VISIBLE);

                            imageViewSeeMessage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    final LayoutUtilities.CustomDialog myDialog = new LayoutUtilities.CustomDialog(
                                            mainActivity,
                                            "",
                                            String.format(mainActivity.getSafeString(R.string.custom_list_view_classes_adapter_8), finalDateFinal)
                                    );

                                    myDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                                            .showDialog();
                                }
                            });
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        // These handlers are attached whatever the visibility, and a hidden grid receives no taps.
        relativeLayoutButtonReserve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makePreReserve(item2, relativeLayoutButtonReserve);
            }
        });

        relativeLayoutRemoveReserve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Preferences are read again at click time, and an absent member number is sent as
                // an empty string.
                SharedPreferences pref = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
                desmarcarPreReserva(item2.data_atividade, pref.getString("numSocio", ""), item2.id_funcionariosAtividadesGrupo, item2);
            }
        });

        relativeLayoutWaitingList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A zero waiting-list id means the member is not on the list yet, so the tap adds
                // them; otherwise it removes them.
                if (item2.idPreReservasListaEspera == 0) {
                    addToWaitingList(item2);
                } else {
                    removeFromWaitingList(item2);
                }
            }
        });
    }

    /**
     * Replaces the list item and redraws layout 2, including the action buttons. The views must
     * already be bound by onCreateView.
     */
    public void reload(VirtualGymListClassesActivity.ClassesItem item){
        this.item2 = item;
        try {
            setLayout(2);
        } catch (JSONException jexc) {
            jexc.printStackTrace();
        }
    }

    /**
     * Books an online place with modoReserva 2 and desktop 0. On success the live links open;
     * otherwise the server's own message is shown. The progress dialog is hidden at the start of
     * every success response.
     */
    private void reserv(VirtualGymListClassesActivity.ClassesItem item){
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        final VirtualGymListClassesActivity.ClassesItem itemF = item;
        JSONObject operationInfo = new JSONObject();
        SharedPreferences prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        try {
            operationInfo.put("data_atividade", item.data_atividade);
            operationInfo.put("idFuncionariosAtividadesGrupo", item.id_funcionariosAtividadesGrupo);
            operationInfo.put("numSocio", prefs.getString("numSocio", ""));
            operationInfo.put("desktop", 0);
            operationInfo.put("modoReserva", 2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity jsonEntity = new StringEntity(operationInfo.toString(), "UTF-8");
        // The token is read fresh for each request. When it is absent, the literal text
        // "accessToken" is sent instead.
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiGroupClasses.php?method=addReservationOfClientToActivityGroupClassesOnLive", jsonEntity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                customProgres.hideProgress();
                String response_string = "";
                try {
                    response_string = new String (responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }


                try {
                    JSONObject response =  new JSONObject( response_string);
                    // The success flag arrives as a string and is parsed as an integer. A missing
                    // key or non-numeric value throws and shows the generic no-communication
                    // dialog.
                    if (Integer.parseInt(response.getString("successAddReservationOfClientToActivityGroupClassesOnLive"))==1){


                        openLive(itemF);
                    }else{
                        showAlertDialogMessage("",response.getString("messageAddReservationOfClientToActivityGroupClassesOnLive"));
                    }

                } catch (final Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication),  mainActivity.getSafeString(R.string.no_comunication_message));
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
     * With exactly one link, it opens that link directly. With several, a chooser lists liveDescs
     * and the chosen index opens the same index of liveLinks, so the two lists must stay parallel.
     * With none, nothing happens.
     */
    public void openLive(VirtualGymListClassesActivity.ClassesItem item) {
        if (item.liveLinks.size() == 1) {
            Uri webpage = Uri.parse(item.liveLinks.get(0));
            try {
                Intent myIntent = new Intent(Intent.ACTION_VIEW, webpage);
                mainActivity.startActivity(myIntent);
            }catch (Exception exc){
                // Raised when no app can open the link. Toast duration 1 is the long duration.
                Toast.makeText(mainActivity, mainActivity.getSafeString(R.string.list_pt_reservations_5),1).show();
            }

        } else if (item.liveLinks.size() != 0) {
            // This local shadows the field of the same name, so the chooser uses the item passed
            // in.
            final VirtualGymListClassesActivity.ClassesItem item2 = item;
            CharSequence[] charSequenceItems = new CharSequence[item.liveDescs.size()];
            for (int i = 0; i < item.liveDescs.size(); i++)
                charSequenceItems[i] = item.liveDescs.get(i);
            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            builder.setTitle("Plataformas Disponíveis");
            builder.setItems(charSequenceItems, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Uri webpage = Uri.parse(item2.liveLinks.get(which));
                    try {
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, webpage);
                        mainActivity.startActivity(myIntent);
                    }catch (Exception exc){
                        Toast.makeText(mainActivity, mainActivity.getSafeString(R.string.list_pt_reservations_5),1).show();
                    }
                }
            });
            builder.show();
        }
    }

    /**
     * Adds the member to the class's waiting list. On success, the progress dialog is hidden
     * before reloadGroupClass refreshes the class. A failure flag shows the server's title and
     * message.
     */
    public void addToWaitingList(VirtualGymListClassesActivity.ClassesItem item) {
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        final VirtualGymListClassesActivity.ClassesItem itemF = item;

        JSONObject operationInfo = new JSONObject();
        StringEntity jsonEntity = null;

        try {
            // Uses the preferences loaded in importarAssets rather than reading them again.
            operationInfo.put("fk_numSocio", prefs.getString("numSocio", ""));
            SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat sdh = new SimpleDateFormat("yyyy-MM-dd HH");
            operationInfo.put("data_atividade", item.data_atividade);
            // The client time is sent to the hour only. For example, 18:42 is sent with hour "18".
            operationInfo.put("clientDateTime", sdh.format(Calendar.getInstance().getTime())); //necessário para esta função
            operationInfo.put("idFuncionariosAtividadesGrupo",item.id_funcionariosAtividadesGrupo);
            jsonEntity = new StringEntity(operationInfo.toString(), Consts.UTF_8);
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiGroupClasses.php?method=addClientToWaitingListOfGroupClass", jsonEntity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response_string = "";
                try {
                    response_string = new String (responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject response =  new JSONObject(response_string);
                    if (Integer.parseInt(response.getString("successAddClientToWaitingListOfGroupClass"))==1){
                        customProgres.hideProgress();
                        reloadGroupClass(itemF);
                    }else{
                        showAlertDialogMessage(response.getString("title"),response.getString("message"));
                        customProgres.hideProgress();
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication),  mainActivity.getSafeString(R.string.no_comunication_message));
                    customProgres.hideProgress();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                customProgres.hideProgress();
            }
        });
    }

    /**
     * Finds the class-list fragment so that it can refetch the classes for this item. It scans
     * each stack of the activity's fragment map and looks at the first online-reservation fragment
     * in each, stopping once that fragment's newFragment is a class list. If none is found or
     * anything throws, the progress dialog is hidden so it does not stay open.
     */
    private void reloadGroupClass(VirtualGymListClassesActivity.ClassesItem itemF){
        VirtualGymListClassesActivity listClassesActivity = null;

        try {
            if(mainActivity == null)
                return;
            for (Integer key : mainActivity.fragmentsStack.keySet()) {
                for (Fragment fragment : mainActivity.fragmentsStack.get(key)) {
                    if (fragment instanceof VirtualGymOnlineReservActivity) {
                        VirtualGymOnlineReservActivity virtualGymOnlineReservActivity = (VirtualGymOnlineReservActivity) fragment;
                        if(virtualGymOnlineReservActivity.newFragment instanceof VirtualGymListClassesActivity)
                            listClassesActivity = (VirtualGymListClassesActivity) virtualGymOnlineReservActivity.newFragment;
                        break;
                    }
                }
                if (listClassesActivity != null)
                    break;
            }
            if (listClassesActivity != null)
                listClassesActivity.getAllClasses(this,itemF);
            else
                customProgres.hideProgress();
        }catch (Exception exc){
            customProgres.hideProgress();
        }
    }

    /**
     * Removes the member from the waiting list using only the waiting-list entry id. The response
     * handling is the same as in addToWaitingList.
     */
    public void removeFromWaitingList(VirtualGymListClassesActivity.ClassesItem item) {
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        final VirtualGymListClassesActivity.ClassesItem itemF = item;

        JSONObject operationInfo = new JSONObject();
        StringEntity jsonEntity = null;
        try {
            operationInfo.put("idPreReservasListaEspera", item.idPreReservasListaEspera);
            jsonEntity = new StringEntity(operationInfo.toString(), Consts.UTF_8);
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiGroupClasses.php?method=removeClientFromWaitingListOfGroupClass", jsonEntity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response_string = "";
                try {
                    response_string = new String (responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject response =  new JSONObject(response_string);
                    if (Integer.parseInt(response.getString("successRemoveClientFromWaitingListOfGroupClass"))==1){
                        customProgres.hideProgress();
                        reloadGroupClass(itemF);
                    }else{
                        showAlertDialogMessage(response.getString("title"),response.getString("message"));
                        customProgres.hideProgress();
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication),  mainActivity.getSafeString(R.string.no_comunication_message));
                    customProgres.hideProgress();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                customProgres.hideProgress();
            }
        });
    }


    /**
     * Cancels a registered pre-reservation identified by class date, member number and
     * staff-activity id. On success the progress dialog is left for reloadGroupClass to handle. A
     * failure shows the server's title and message when a message is present, and the generic
     * dialog otherwise.
     */
    private void desmarcarPreReserva(String data_atividade, String fk_numSocio, String idFuncionariosAtividadesGrupo,final VirtualGymListClassesActivity.ClassesItem itemF) {

        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);



        JSONObject operationInfo = new JSONObject();
        StringEntity jsonEntity = null;


        try  {
            operationInfo.put("data_atividade", data_atividade);
            operationInfo.put("fk_numSocio", fk_numSocio);
            operationInfo.put("idFuncionariosAtividadesGrupo", idFuncionariosAtividadesGrupo);
            jsonEntity = new StringEntity(operationInfo.toString(), Consts.UTF_8);
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiGroupClasses.php?method=uncheckPreReservationOfClientToActivityGroupClasses", jsonEntity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response_string = "";
                try {
                    response_string = new String (responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject response =  new JSONObject(response_string);
                    if (Integer.parseInt(response.getString("successUncheckPreReservationOfClientToActivityGroupClasses"))==1){
                        reloadGroupClass(itemF);
                    }else{
                        customProgres.hideProgress();
                        if (response.has("message")) {
                            // Needs both keys. A missing title throws, and the catch shows the
                            // generic dialog.
                            showAlertDialogMessage(response.getString("title"), response.getString("message"));
                        } else { //Erro de comunicação genérico
                            showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                        }
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    customProgres.hideProgress();
                    showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication),  mainActivity.getSafeString(R.string.no_comunication_message));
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
     * Requests a pre-reservation with the same body fields as addToWaitingList. Result 1 refreshes
     * the class through reloadGroupClass. Results 0, 2, 3, 4 and any other value each show a
     * dialog and hide the progress dialog.
     */
    public void makePreReserve(VirtualGymListClassesActivity.ClassesItem item, View view){
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        final VirtualGymListClassesActivity.ClassesItem itemF = item;
        final View viewF = view;

        JSONObject operationInfo = new JSONObject();
        StringEntity jsonEntity = null;
        try {
            operationInfo.put("fk_numSocio", prefs.getString("numSocio", ""));
            SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat sdh = new SimpleDateFormat("yyyy-MM-dd HH");
            operationInfo.put("data_atividade", item.data_atividade);
            operationInfo.put("clientDateTime", sdh.format(Calendar.getInstance().getTime())); //necessário para esta função
            operationInfo.put("idFuncionariosAtividadesGrupo",item.id_funcionariosAtividadesGrupo);
            jsonEntity = new StringEntity(operationInfo.toString(), Consts.UTF_8);
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiGroupClasses.php?method=addPreReservationOfClientToActivityGroupClasses", jsonEntity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response_string = "";
                try {
                    response_string = new String (responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject response =  new JSONObject(response_string);
                    // Re-enables the tapped button as soon as a parseable reply arrives, before
                    // the result code is checked.
                    if(view != null)
                        viewF.setEnabled(true);

                    // In each failure branch, the dialog is chosen in order: the server's title
                    // and message, then the server's message under a default title, then a local
                    // text with the class name. For example, code 3 without a message shows
                    // message4, the name, a blank line and message5.
                    if (Integer.parseInt(response.getString("successAddPreReservationOfClientToActivityGroupClasses"))==0){
                        if (response.has("message") && response.has("title"))
                            showAlertDialogMessage(response.getString("title"), response.getString("message"));
                        else if (response.has("message"))
                            showAlertDialogMessage(mainActivity.getSafeString(R.string.group_classes_dialog_title), response.getString("message"));
                        else
                            showAlertDialogMessage(mainActivity.getSafeString(R.string.pre_reserve_failure_dialog_title), mainActivity.getSafeString(R.string.pre_reserve_failure_dialog_message1) + itemF.nomeAtividade + ".\n" + mainActivity.getSafeString(R.string.pre_reserve_failure_dialog_message2));
                        customProgres.hideProgress();
                    }else if (Integer.parseInt(response.getString("successAddPreReservationOfClientToActivityGroupClasses"))==2){
                        if (response.has("message") && response.has("title"))
                            showAlertDialogMessage(response.getString("title"), response.getString("message"));
                        else if (response.has("message"))
                            showAlertDialogMessage(mainActivity.getSafeString(R.string.group_classes_dialog_title), response.getString("message"));
                        else
                            showAlertDialogMessage(mainActivity.getSafeString(R.string.pre_reserve_failure_dialog_title), mainActivity.getSafeString(R.string.pre_reserve_failure_dialog_message3) + itemF.nomeAtividade + ".");
                        customProgres.hideProgress();
                    }else if (Integer.parseInt(response.getString("successAddPreReservationOfClientToActivityGroupClasses"))==3){
                        if (response.has("message") && response.has("title"))
                            showAlertDialogMessage(response.getString("title"), response.getString("message"));
                        else if (response.has("message"))
                            showAlertDialogMessage(mainActivity.getSafeString(R.string.group_classes_dialog_title), response.getString("message"));
                        else
                            showAlertDialogMessage(mainActivity.getSafeString(R.string.pre_reserve_failure_dialog_title), mainActivity.getSafeString(R.string.pre_reserve_failure_dialog_message4) + itemF.nomeAtividade + ".\n\n" + mainActivity.getSafeString(R.string.pre_reserve_failure_dialog_message5));
                        customProgres.hideProgress();
                    }else if (Integer.parseInt(response.getString("successAddPreReservationOfClientToActivityGroupClasses"))==4){
                        if (response.has("message") && response.has("title"))
                            showAlertDialogMessage(response.getString("title"), response.getString("message"));
                        else if (response.has("message"))
                            showAlertDialogMessage(mainActivity.getSafeString(R.string.group_classes_dialog_title), response.getString("message"));
                        else
                            showAlertDialogMessage(mainActivity.getSafeString(R.string.pre_reserve_failure_dialog_title), mainActivity.getSafeString(R.string.pre_reserve_failure_dialog_message6) + itemF.nomeAtividade + ".");
                        customProgres.hideProgress();
                    }else if (Integer.parseInt(response.getString("successAddPreReservationOfClientToActivityGroupClasses"))==1){
                        reloadGroupClass(itemF);
                    }else{
                        if (response.has("message") && response.has("title"))
                            showAlertDialogMessage(response.getString("title"), response.getString("message"));
                        else if (response.has("message"))
                            showAlertDialogMessage(mainActivity.getSafeString(R.string.group_classes_dialog_title), response.getString("message"));
                        else
                            showAlertDialogMessage(mainActivity.getSafeString(R.string.pre_reserve_failure_dialog_title), mainActivity.getSafeString(R.string.pre_reserve_failure_dialog_message7) + itemF.nomeAtividade + ".");
                        customProgres.hideProgress();
                    }
                } catch (final JSONException e) {
                    e.printStackTrace();
                    customProgres.hideProgress();
                }
            }
            // A transport failure names the class in a local warning and re-enables the button.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                showAlertDialogMessage(mainActivity.getSafeString(R.string.warning), mainActivity.getSafeString(R.string.pre_reserver_server_failure_message) + itemF.nomeAtividade + ".\n" + mainActivity.getSafeString(R.string.pre_reserver_server_failure_message2));
                customProgres.hideProgress();
                if(view != null)
                    viewF.setEnabled(true);
            }
        });
    }

    /**
     * Shows a one-button dialog with the given header and message. Its button label comes from
     * settings_fragment_4, and a null listener leaves the button's action to CustomDialog.
     */
    private void showAlertDialogMessage(String header, String message){
        final LayoutUtilities.CustomDialog myDialog = new LayoutUtilities.CustomDialog(mainActivity, header, message);
        myDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
    }
}
