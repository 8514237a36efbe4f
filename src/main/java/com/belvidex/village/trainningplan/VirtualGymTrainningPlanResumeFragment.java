/*
 * Shows the summary of one recorded training session for one plan letter: the exercises that have
 * records from that session, each drawn as a table of series by evolution metric. onCreateView
 * calls importarAssets, reads the arguments and starts getTrainingPlanInformationById. That
 * request's success handler keeps the session dates and goal, calls preencherExerciciosPlanoTreino
 * to fill the ListaPlanoTreino singleton, then calls setLayout. setLayout reads the exercises and
 * the evolution rules back from the singleton and builds each table through setValues, getValue
 * and setLine. importarAssets must run before the request, because the request uses the
 * preferences and progress dialog it sets up.
 */
package com.belvidex.village.trainningplan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.village.R;
import com.belvidex.village.library.Alongamentos;
import com.belvidex.village.library.AulasGrupo;
import com.belvidex.village.library.CardioFitness;
import com.belvidex.village.library.EvolucaosPlanoTreino;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.ListaPlanoTreino;
import com.belvidex.village.library.MenuTitles;
import com.belvidex.village.library.Musculacao;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.library.SubPlanoTreino;
import com.belvidex.village.library.TreinoFuncional;
import com.belvidex.village.navigationdrawer.MainActivity;
import com.belvidex.village.navigationdrawer.MainBottomMenuFragment;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymTrainningPlanResumeFragment extends Fragment {

    MainActivity mainActivity;
    LayoutInflater inflater;

    /**
     * Static, so every instance shares one value. It is read only in setLayout, where true makes
     * an empty summary clear the current plan and reload the plan screen.
     */
    public static boolean fromFinalize = false;

    TextView textViewScheme, textViewPlan, textViewDate, textViewTime, textViewNoGoals;
    LinearLayout linearLayoutNotFinishExercises, linearLayoutApply;
    Button buttonApply, buttonSendNotification;
    ImageView imageViewLegend;
    RelativeLayout relativeLayoutNoGoal;
    View viewShadow;

    /**
     * Plan letter whose exercises are listed and shown in the title. It defaults to 'A' when the
     * argument is absent.
     */
    private char plano;

    /**
     * Session id sent to the server and used to filter records. Records are kept only when their
     * fk_idClientesHistoricoTreinosAtividadesGrupo equals this value, and getValue returns nothing
     * while it is 0.
     */
    int idClientesHistoricoTreinosAtividadesGrupo = 0;

    /**
     * Server timestamps in yyyy-MM-dd HH:mm:ss. While either stays empty, the parse in setLayout
     * fails and the time and date views are left unset.
     */
    String data_registo = "", data_finalizacao = "";
    private LayoutUtilities.CustomProgressDialog customProgres;

    /**
     * Replaced in getTrainingPlanInformationById right before the request, so the parse and
     * setLayout both work on the instance fetched there.
     */
    ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();

    /**
     * Evolution rules keyed by group id. setLayout uses this map with the exercise type numbers 1
     * to 4 as keys.
     */
    HashMap<Integer, ArrayList<EvolucaosPlanoTreino>> evo;

    /**
     * The database format parses the server timestamps; the display format shows only the finish
     * day, day first.
     */
    SimpleDateFormat simpleDateFormatDataBase, simpleDateFormatDisplay;


    /**
     * When true, the shadow and the apply area are hidden and the bottom menu background is
     * switched.
     */
    public boolean hideFeito = false;

    String objectivo = "";

    /**
     * Scheme number shown as e.g. "3º". It stays 0 when planExercises is empty, because it is read
     * only inside that loop.
     */
    int numEsquema = 0;

    SharedPreferences prefs;


    /**
     * Import all layouts from XML
     */
    public void importarAssets(View rootView){
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();

        // The same preferences file supplies the member number and the access token for the
        // request.
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        textViewScheme = (TextView) rootView.findViewById(R.id.textViewScheme);
        textViewPlan = (TextView) rootView.findViewById(R.id.textViewPlan);
        textViewTime = (TextView) rootView.findViewById(R.id.textViewTime);
        textViewDate = (TextView) rootView.findViewById(R.id.textViewDate);
        linearLayoutNotFinishExercises = (LinearLayout) rootView.findViewById(R.id.linearLayoutNotFinishExercises);

        buttonApply = (Button) rootView.findViewById(R.id.buttonApply);
        imageViewLegend = (ImageView) rootView.findViewById(R.id.imageViewLegend);
        viewShadow = (View) rootView.findViewById(R.id.viewShadow);
        linearLayoutApply = (LinearLayout) rootView.findViewById(R.id.linearLayoutApply);

        relativeLayoutNoGoal = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutNoGoal);
        textViewNoGoals = (TextView) rootView.findViewById(R.id.textViewNoGoals);

        buttonSendNotification = (Button) rootView.findViewById(R.id.buttonSendNotification);


        simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleDateFormatDisplay = new SimpleDateFormat("dd-MM-yyyy");
    }

    /**
     * set the OnCreateView method
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.trainning_plan_resume, container, false);

        // Must be set before importarAssets, which reads preferences through the activity.
        mainActivity = (MainActivity) getActivity();

        importarAssets(rootView);

        //gets the arguments from the fragment
        if (getArguments() != null) {
            plano = getArguments().getChar("plano", 'A');
            idClientesHistoricoTreinosAtividadesGrupo = getArguments().getInt("idClientesHistoricoTreinosAtividadesGrupo", 0);
            hideFeito = getArguments().getBoolean("hideFeito", false);
        }

        // The request is asynchronous, so the view is returned empty and filled later by setLayout
        // from the success handler.
        getTrainingPlanInformationById();

        return rootView;
    }


    /**
     * Get the traning Plan data from the server
     */
    private void getTrainingPlanInformationById(){
        // Every path through the response handlers ends by hiding this dialog.
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        // Drops the shared instance and fetches it again so this field points at the instance that
        // the parse fills and setLayout reads.
        this.planoTreino.removeSingletonInstance();
        this.planoTreino = ListaPlanoTreino.getSingletonInstance();

        final RequestParams params = new RequestParams();
        // An empty member number is sent when none is stored.
        params.put("numSocio", this.prefs.getString("numSocio", ""));
        params.put("idClientesHistoricoTreinosAtividadesGrupo", idClientesHistoricoTreinosAtividadesGrupo);
        params.put("version", 3);

        // Falls back to the literal "accessToken" when no token is stored.
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.get("api.php?method=getTrainingPlanInformationById", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int resultCode, Header[] header, byte[] responseBody) {
                // called when response HTTP status is "200 OK"
                String responseString = "";
                try {
                    // If decoding fails, responseString stays empty and the JSON parse below
                    // throws, which leads to the generic error dialog.
                    responseString = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }


                JSONObject json = null;
                int success = 0;
                try {
                    json = new JSONObject(responseString);
                    // A missing flag throws JSONException, which is handled like a malformed body.
                    success = json.getInt("successGetTrainingPlanInformationById");
                    if (success == 1) {
                        // These fields are optional. A missing one keeps its earlier value, which
                        // is empty on first load.
                        if(json.has("data_registo")) {
                            data_registo = json.getString("data_registo");
                        }
                        if(json.has("data_finalizacao")) {
                            data_finalizacao = json.getString("data_finalizacao");
                        }
                        if(json.has("getDataTrainingPlan")) {
                            JSONArray getDataTrainingPlan = json.getJSONArray("getDataTrainingPlan");
                            if (getDataTrainingPlan.length() > 0) {
                                // Only the first entry's goal is used, even if the array holds
                                // several.
                                if (getDataTrainingPlan.getJSONObject(0).has("Objectivo"))
                                    objectivo = getDataTrainingPlan.getJSONObject(0).getString("Objectivo");
                            }
                        }

                        // A failed parse still goes on to setLayout, so any exercises inserted
                        // before the failure are shown under the error dialog.
                        if (!preencherExerciciosPlanoTreino(responseString)) {
                            new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                        }
                        setLayout();

                        customProgres.hideProgress();

                    } else {
                        // Server-supplied title and message are shown when both exist; otherwise
                        // the generic no-communication texts are used.
                        if (json.has("title") && json.has("message")) {
                            new LayoutUtilities.CustomDialog(mainActivity, json.getString("title"), json.getString("message")).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                        } else {
                            new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();

                        }
                        customProgres.hideProgress();
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();

                    customProgres.hideProgress();
                }
            }

            // Network or HTTP errors show the same generic dialog as a malformed body.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                // called when the request fails

                new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();

                customProgres.hideProgress();


            }
        });
    }


    /**
     * get all Exercises and its information from the plan.
     */
    public boolean preencherExerciciosPlanoTreino(String response){
        try {
            // The response string is parsed again here, and again per iteration below, because
            // only the raw text is passed in.
            JSONArray planExercises = new JSONObject(response).getJSONArray("planExercises");
            for(int i = 0; i < planExercises.length(); i++){
                JSONObject json = planExercises.getJSONObject(i);

                // Top-level value, read on each pass. It gives the same result every time, but it
                // is set only when at least one exercise exists.
                if(new JSONObject(response).has("numEsquema")){
                    numEsquema = new JSONObject(response).getInt("numEsquema");
                }

                // The type comes as a string. Values 1 to 5 select the subclass; any other value
                // leaves exercicio null, and the entry is skipped.
                int typePlan = Integer.parseInt(json.getString("typePlan"));
                SubPlanoTreino exercicio = null;

                switch (typePlan){
                    case 1:
                        //Funcional
                        exercicio = new TreinoFuncional(json.getString("plano").charAt(0),
                                json.getString("nome"),
                                json.getString("sequencia"),
                                json.getString("series"),
                                json.getString("carga"),
                                json.getString("repeticoes"),
                                json.getString("intervalo"),
                                "",
                                json.getString("especificacao"),
                                json.getString("id"),
                                json.getInt("idGruposMusculares"),
                                json.getString("descricao"),
                                json.getString("tempo"),
                                json.getString("observacoes"),
                                json.getString("regCarga"),
                                json.getString("regRepeticoes"));
                        break;
                    case 2:
                        //CardioFitness
                        exercicio = new CardioFitness(json.getString("plano").charAt(0),
                                json.getString("nome"),
                                json.getString("sequencia"),
                                json.getString("tempo"),
                                json.getString("velocidade"),
                                json.getString("inclinacaoNivel"),
                                json.getString("FCT"),
                                "",
                                json.getString("especificacao"),
                                json.getString("id"),
                                json.getString("observacoes"),
                                json.getString("regDistancia"),
                                json.getString("regCalorias"),
                                json.getString("regFC"));
                        break;
                    case 3:
                        //Musculacao
                        exercicio = new Musculacao(json.getString("plano").charAt(0),
                                json.getString("nome"),
                                json.getString("sequencia"),
                                json.getString("series"),
                                json.getString("carga"),
                                json.getString("repeticoes"),
                                json.getString("intervalo"),
                                "",
                                json.getString("especificacao"),
                                json.getString("id"),
                                json.getInt("idGruposMusculares"),
                                json.getString("descricao"),
                                json.getString("id_along"),
                                json.getString("numeroMaq"),
                                json.getString("observacoes"),
                                json.getString("regCarga"),
                                json.getString("regCargaRM"));
                        break;
                    case 4:
                        //Alongamentos
                        exercicio = new Alongamentos(json.getString("plano").charAt(0),
                                json.getString("nome"),
                                json.getString("sequencia"),
                                json.getString("series"),
                                json.getString("tempo"),
                                "",
                                json.getString("especificacao"),
                                json.getString("id"),
                                json.getInt("idGruposMusculares"),
                                json.getString("descricao"),
                                json.getString("observacoes"));
                        break;
                    // Group classes get the fixed plan letter 'Z' instead of the entry's plano
                    // value.
                    case 5:
                        //AulasGrupo
                        exercicio = new AulasGrupo('Z',
                                json.getString("nome"),
                                json.getString("sequencia"),
                                json.getString("dia_semana"),
                                json.getString("hora"),
                                json.getString("duracao"),
                                json.getString("gasto_calorico"),
                                json.getString("localAtividade"),
                                json.getString("nickname"),
                                json.getString("numFuncionario"),
                                json.getString("nome_imagem"),
                                json.getString("descricao_breve"),
                                json.getString("code"),
                                json.getString("lotacaoTotal"),
                                json.getString("especificacao"),
                                json.getString("id"),
                                json.getString("observacoes"));
                        break;
                    default:
                        break;
                }

                //carregar os registos anteriores
                JSONArray lastRecords = json.getJSONArray("lastRecords");
                // lastRecords is read before this null check, so an entry without that array fails
                // the whole parse even when its type was unknown.
                for (int h = 0; exercicio != null && h < lastRecords.length(); h++) {
                    JSONObject object = (JSONObject) lastRecords.get(h);

                    int getRegistroFeito = object.getInt("fk_idClientesHistoricoTreinosAtividadesGrupo");

                    // Only records from the session being summarised are attached; records from
                    // other sessions are ignored.
                    if (getRegistroFeito == idClientesHistoricoTreinosAtividadesGrupo) {
                        // A serie of the literal string "null" is treated as series 1.
                        SubPlanoTreino.Record record = new SubPlanoTreino.Record(object.getInt("id"),
                                object.getInt("fk_idRelacaoEvolucaoGruposTreino"),
                                object.getString("registo"),
                                object.getInt("idEvolucoesTreino"),
                                object.getString("descricao"),
                                object.getString("iconName"),
                                object.getString("abreviaturaDescricao"),
                                !object.getString("serie").equals("null") ? object.getInt("serie") : 1,
                                object.getInt("fk_idClientesHistoricoTreinosAtividadesGrupo"));
                        exercicio.addLastRecord(record);
                    }
                }


                if(exercicio != null) {
                    exercicio.setVideo(json.getString("hasVideo"));
                    exercicio.setFinalizado(json.getString("finalizado").equals("1"));
                    exercicio.setId_planoExercicio(Integer.parseInt(json.getString("id_planoExercicio")));
                    // An exercise enters the plan only if it has at least one record from this
                    // session, so the summary lists done exercises only.
                    if (exercicio.getLastRecord() != null && exercicio.getLastRecord().size() > 0) {
                        planoTreino.insereExercicio(exercicio);
                    }
                }
            }

            ///Preenche as informações sobre as evolucoes treino
            JSONArray evolutionsTypes = new JSONObject(response).getJSONArray("evolutionsTypes");
            // Groups rules by idGruposPlanoTreino. For example, rows with group ids 3, 3 and 1
            // give key 3 with two rules and key 1 with one, each in response order.
            HashMap<Integer, ArrayList<EvolucaosPlanoTreino>> evolucoesPlanoTreino = new HashMap<>();
            for (int i = 0; i < evolutionsTypes.length(); i++) {
                JSONObject json1 = evolutionsTypes.getJSONObject(i);

                Integer idGruposPlanoTreino = json1.getInt("idGruposPlanoTreino");
                EvolucaosPlanoTreino regra = new EvolucaosPlanoTreino(
                        json1.getInt("idRelacaoEvolucaoGruposTreino"),
                        idGruposPlanoTreino,
                        json1.getString("descricaoGrupoTreino"),
                        json1.getString("chartIndex"),
                        json1.getInt("idEvolucoesTreino"),
                        json1.getString("descricao"),
                        json1.getString("iconName"),
                        json1.getString("abreviaturaDescricao"),
                        json1.getString("tipoResposta"),
                        json1.getString("regex"));
                if (evolucoesPlanoTreino.containsKey(idGruposPlanoTreino)) {
                    evolucoesPlanoTreino.get(idGruposPlanoTreino).add(regra);
                } else {
                    evolucoesPlanoTreino.put(idGruposPlanoTreino, new ArrayList<EvolucaosPlanoTreino>());
                    evolucoesPlanoTreino.get(idGruposPlanoTreino).add(regra);
                }
            }
            planoTreino.setEvolucoesPlanoTreino(evolucoesPlanoTreino);

        } catch (JSONException e) {
            e.printStackTrace();
            // Exercises inserted before the error stay in the singleton.
            return false;
        }
        return true;
    }

    /**
     * Set the Training Resume layout
     */
    private void setLayout(){

        // The title shows the plan letter, e.g. 'B' fills the format as "B".
        mainActivity.changeTitle(String.format(mainActivity.getSafeString(R.string.plano_format), String.valueOf(plano)));

        // The shadow and apply area are shown or hidden together.
        viewShadow.setVisibility(hideFeito ? View.GONE : View.VISIBLE);
        linearLayoutApply.setVisibility(hideFeito ? View.GONE : View.VISIBLE);

        if(MainBottomMenuFragment.mainBottomMenuFragment != null)
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(hideFeito);

        // Cached for setValues, which looks up rules by exercise type.
        evo = planoTreino.getEvolucoesPlanoTreino();

        inflater = LayoutInflater.from(mainActivity);

        this.textViewPlan.setText(String.format(mainActivity.getSafeString(R.string.scheme2), numEsquema+"º"));
        this.textViewScheme.setText(objectivo);

        StringBuilder dateBuilder = new StringBuilder();
        try {
            // If either timestamp is empty or malformed, ParseException skips both the duration
            // and the date, leaving the layout's text.
            Date dateLong = simpleDateFormatDataBase.parse(data_registo);
            Date dateFinal = simpleDateFormatDataBase.parse(data_finalizacao);
            long dif = dateFinal.getTime() - dateLong.getTime();

            // Splits the difference into hours, minutes and seconds. For example, 3,725,000 ms
            // gives horas 1, minutos (3,725,000 − 3,600,000) / 60,000 = 2 and segundos 5, shown as
            // "01:02:05". Hours of 100 or more print with all their digits.
            int horas = (int)(dif / (60 * 60 * 1000));
            int minutos = (int)((dif - (horas*60*60*1000)) / (60 * 1000));
            int segundos = (int)((dif - (minutos*60*1000)-(horas*60*60*1000)) / ( 1000));

            // Each part under 10 gets a leading zero so it shows as two digits.
            if(horas < 10)
                dateBuilder.append("0").append(horas);
            else
                dateBuilder.append(horas);
            dateBuilder.append(":");
            if(minutos < 10)
                dateBuilder.append("0").append(minutos);
            else
                dateBuilder.append(minutos);
            dateBuilder.append(":");
            if(segundos < 10)
                dateBuilder.append("0").append(segundos);
            else
                dateBuilder.append(segundos);


            textViewTime.setText(dateBuilder.toString());

            // The date shown is the finish day, not the start day.
            textViewDate.setText(simpleDateFormatDisplay.format(dateFinal));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Cleared so a rebuild does not append a second copy of the cards.
        linearLayoutNotFinishExercises.removeAllViews();

        // Type is chosen from the runtime class name, matching the numbers used by the parse: 1
        // functional, 2 cardio, 3 weight training, 4 stretching. Any other class keeps type 0.
        for(SubPlanoTreino treino: planoTreino.receberListaExercicios(plano)) {
            int type = 0;
            if(treino.getClass().getSimpleName().equalsIgnoreCase("TreinoFuncional")){
                type = 1;
            }
            if(treino.getClass().getSimpleName().equalsIgnoreCase("CardioFitness")){
                type = 2;
            }
            if(treino.getClass().getSimpleName().equalsIgnoreCase("Musculacao")){
                type = 3;
            }
            if(treino.getClass().getSimpleName().equalsIgnoreCase("Alongamentos")){
                type = 4;
            }

            // Exercises whose type has no evolution rules get no card. A type-0 exercise is shown
            // only if the map has a key 0.
            if (evo.get(type) != null) {
                View headerLayout = inflater.inflate(R.layout.non_finish_exercise_resume, null);

                TextView textViewTitle = (TextView) headerLayout.findViewById(R.id.textViewTitle);
                CheckBox checkBox = (CheckBox) headerLayout.findViewById(R.id.checkBox);

                // The summary is read-only, so the selection box is hidden.
                checkBox.setVisibility(View.GONE);

                textViewTitle.setText(treino.getNome());

                //Header line
                LinearLayout linearLayoutTableNonFinish = (LinearLayout) headerLayout.findViewById(R.id.linearLayout);
                // The table is added to the card before the card is added to the list.
                setValues(linearLayoutTableNonFinish, treino, type);
                linearLayoutNotFinishExercises.addView(headerLayout);
            }
        }
        // The text is set on every run; the container holding it is shown only when the plan has
        // no exercises.
        this.textViewNoGoals.setText(R.string.no_plan_regists);
        this.buttonSendNotification.setVisibility(View.GONE);

        // Empty means no exercise of this plan letter had records from this session.
        if(planoTreino.receberListaExercicios(plano).size() == 0){
            this.relativeLayoutNoGoal.setVisibility(View.VISIBLE);

            // Coming from finalizing with nothing recorded, the plan is cleared and the plan
            // screen reloaded instead of showing the empty summary.
            if(fromFinalize) {
                mainActivity.setTrainningPlan(null, null, null, null, null, null);
                mainActivity.closeAllFragmentsAndReload(MenuTitles.title_Plano_Treino, MenuTitles.title_Plano_Treino);
            }
        }else{
            this.relativeLayoutNoGoal.setVisibility(View.GONE);
        }

        // Clears the current plan in the activity and reloads the plan screen, as the empty case
        // above does.
        buttonApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.setTrainningPlan(null, null, null, null, null, null);
                mainActivity.closeAllFragmentsAndReload(MenuTitles.title_Plano_Treino, MenuTitles.title_Plano_Treino);
            }
        });

        // Shows the exercise legend dialog.
        imageViewLegend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new LayoutUtilities.CustomExerciseDialog(mainActivity, true).showDialog();
            }
        });
    }

    /**
     * Set all exercise values
     */
    private void setValues(LinearLayout linearLayoutTableFinish, SubPlanoTreino treino, int type){
        // Both lists must exist before anything is drawn; otherwise the card stays without a
        // table.
        ArrayList<EvolucaosPlanoTreino> evolucoesPlanoTreino = evo.get(type);
        ArrayList<SubPlanoTreino.Record> lastRecord = treino.getLastRecord();
        if (evolucoesPlanoTreino != null && lastRecord != null) {
            ArrayList<String> values = new ArrayList<>();
            // The first column is the series label, followed by one column per evolution rule.
            // setLine shows at most six, so rules beyond the fifth are dropped.
            String headerSerie = mainActivity.getSafeString(R.string.serie_label);
            values.add(headerSerie);
            for (int y = 0; y < evolucoesPlanoTreino.size(); y++) {
                String chartLabel = "";
                EvolucaosPlanoTreino evolucaosPlanoTreino = evolucoesPlanoTreino.get(y);
                // Builds a short column label from the description. A two-word description takes 1
                // letter from the first word and 2 from the second. Any other description takes
                // the first 3 letters. The abbreviation is appended in brackets when it differs.
                // Example: "Carga Maxima" becomes "CMa". A word shorter than the letters taken
                // is used whole.
                String[] descricaoEvolucaoSplit = evolucaosPlanoTreino.descricaoEvolucao.split(" ");
                if (descricaoEvolucaoSplit.length == 2) {
                    //verdadeiro nome composto
                    chartLabel += descricaoEvolucaoSplit[0].substring(0, Math.min(1, descricaoEvolucaoSplit[0].length()));
                    chartLabel += descricaoEvolucaoSplit[1].substring(0, Math.min(2, descricaoEvolucaoSplit[1].length()));
                } else {
                    chartLabel += descricaoEvolucaoSplit[0].substring(0, Math.min(3, descricaoEvolucaoSplit[0].length()));
                }

                if (!chartLabel.equals(evolucaosPlanoTreino.abreviatura))
                    chartLabel += "(" + evolucaosPlanoTreino.abreviatura + ")";

                values.add(chartLabel);
            }
            // The header line uses its own layout, separate from the value rows.
            linearLayoutTableFinish.addView(setLine(values, R.layout.non_finish_exercise_resume_header_line));

            // Series count is the highest serie among the records, at least 1. For example,
            // records with series 1, 3 and 2 give three rows. With a session id of 0 it stays 1.
            int lastSerie = 1;
            for(SubPlanoTreino.Record record: treino.getLastRecord()){
                if (idClientesHistoricoTreinosAtividadesGrupo != 0) {
                    if(lastSerie < record.serie) {
                        lastSerie = record.serie;
                    }
                }
            }

            // One row per series from 1 to lastSerie. A series with no record for a rule shows "-"
            // in that cell, so gaps like a missing series 2 still get a row.
            for (int j = 1; j <= lastSerie; j++) {
                ArrayList<String> values1 = new ArrayList<>();
                String serie = String.valueOf(j);
                values1.add(serie);

                for (int y = 0; y < evolucoesPlanoTreino.size(); y++) {
                    // The cell shows the record's registo value as text.
                    SubPlanoTreino.Record value = getValue(treino, evolucoesPlanoTreino.get(y).idEvolucoesTreino, j);
                    if(value != null)
                        values1.add(String.valueOf(value.registo));
                    else
                        values1.add("-");
                }
                linearLayoutTableFinish.addView(setLine(values1, R.layout.non_finish_exercise_resume_row_line));

            }
        }
    }

    /**
     * get the value from a specific serie for the exercise
     */
    private SubPlanoTreino.Record getValue(SubPlanoTreino treino, int idEvolucoesTreino, int serie){
        // Linear scan that returns the first record matching both the rule id and the series, so
        // duplicates after the first are never shown.
        for(SubPlanoTreino.Record record: treino.getLastRecord()){
            // With a session id of 0 nothing matches, so every cell becomes "-".
            if (idClientesHistoricoTreinosAtividadesGrupo != 0) {
                // The int arguments are boxed for equals, so the comparison is by value.
                if (record.idEvolucoesTreino.equals(idEvolucoesTreino) && record.serie.equals(serie)) {
                    return record;
                }
            }
        }
        return null;
    }

    /**
     * Inflate a line layout and fill its columns with the given values
     */
    private View setLine(ArrayList<String> values, int layout) {
        // Inflated without a parent; the caller adds the returned view to the table.
        View tableRow = inflater.inflate(layout, null);
        LinearLayout linearLayout = (LinearLayout) tableRow.findViewById(R.id.linearLayoutLine);
        TextView textViewValue0 = (TextView) tableRow.findViewById(R.id.textViewValue0);
        TextView textViewValue1 = (TextView) tableRow.findViewById(R.id.textViewValue1);
        TextView textViewValue2 = (TextView) tableRow.findViewById(R.id.textViewValue2);
        TextView textViewValue3 = (TextView) tableRow.findViewById(R.id.textViewValue3);
        TextView textViewValue4 = (TextView) tableRow.findViewById(R.id.textViewValue4);
        TextView textViewValue5 = (TextView) tableRow.findViewById(R.id.textViewValue5);

        // Columns 4 and 5 start hidden and appear only when values has a fifth or sixth entry.
        // Columns 0 to 3 keep their layout text when values is shorter.
        textViewValue4.setVisibility(View.GONE);
        textViewValue5.setVisibility(View.GONE);

        // Position in values picks the column. Entries past the sixth are ignored.
        int number = 0;
        for (String s : values) {
            if (number == 0) {
                textViewValue0.setText(s);
            } else if (number == 1) {
                textViewValue1.setText(s);
            } else if (number == 2) {
                textViewValue2.setText(s);
            } else if (number == 3) {
                textViewValue3.setText(s);
            } else if (number == 4) {
                textViewValue4.setVisibility(View.VISIBLE);
                textViewValue4.setText(s);
            } else if (number == 5) {
                textViewValue5.setVisibility(View.VISIBLE);
                textViewValue5.setText(s);
            }
            number++;
        }
        return tableRow;
    }
}
