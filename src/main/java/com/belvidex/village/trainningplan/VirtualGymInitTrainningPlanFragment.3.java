package com.belvidex.village.trainningplan;
import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import com.belvidex.village.R;
import com.belvidex.village.library.Alongamentos;
import com.belvidex.village.library.AulasGrupo;
import com.belvidex.village.library.CardioFitness;
import com.belvidex.village.library.EvolucaosPlanoTreino;
import com.belvidex.village.library.ListaPlanoTreino;
import com.belvidex.village.library.Musculacao;
import com.belvidex.village.library.SubPlanoTreino;
import com.belvidex.village.library.TreinoFuncional;
import com.belvidex.village.library.tokenObserver.TokenObserver;
import com.belvidex.village.navigationdrawer.CustomGoBackClass;
import com.belvidex.village.navigationdrawer.MainActivity;
import com.belvidex.village.navigationdrawer.TitleAction;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class VirtualGymInitTrainningPlanFragment extends Fragment implements TokenObserver, TitleAction, CustomGoBackClass {

    ListaPlanoTreino planoTreino;
    ArrayList<Character> getNumberTrainingPlans;
    String Objectivo,inicio,fim,
            Professor,
            numFuncionario;
    MainActivity mainActivity;
    TextView textViewPlanObjective, textViewDatesIni, textViewDatesFin;
    SharedPreferences prefs;
    SimpleDateFormat  simpleDateFormatDataBase;

    int id_planoTreino;
    String numEsquema;
    public ArrayList<Character> openPlans;
    public HashMap<Character, Date> relOpenPlanDate;
    public HashMap<Character, Integer> relOpenPlanIdHist;
    private Character plano;
    public String hasPlanInitiatedMessage;
    /**
     * Copies summary data of the training plan into the views and SharedPreferences. Returns true
     * even when getDataTrainingPlan is absent or empty, leaving the views untouched; returns false
     * on any JSON error, possibly after a partial write.
     */
    public boolean preencherDadosPlanoTreino(String planos_cliente) {
        JSONArray playersJsonArray = new JSONArray();
        JSONObject dataJsonObj;

        String massaGorda="";
        SimpleDateFormat simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat simpleDateFormatVideo = new SimpleDateFormat("dd-MM-yyyy");
        try {


            if (new JSONObject(planos_cliente).has("getDataTrainingPlan"))
                playersJsonArray = new JSONObject(planos_cliente).getJSONArray("getDataTrainingPlan");

            // With several entries each one overwrites the views, fields and preferences, so the
            // last entry wins.
            for (int i = 0; i < playersJsonArray.length(); i++) {
                dataJsonObj = playersJsonArray.getJSONObject(i);
                Objectivo = dataJsonObj.getString("Objectivo");
                // The objective line shows numEsquema, not the Objectivo just read; Objectivo goes
                // into preferences below.
                textViewPlanObjective.setText(String.format(mainActivity.getSafeString(R.string.edit_train_plan_4), numEsquema));

                inicio = dataJsonObj.getString("inicio");
                try {
                    // Dates arrive as yyyy-MM-dd and are shown as dd-MM-yyyy, e.g. 2020-03-15
                    // becomes 15-03-2020; if parsing fails the raw text is shown as received.
                    textViewDatesIni.setText(simpleDateFormatVideo.format(simpleDateFormatDataBase.parse(inicio)));

                }catch (Exception e){
                    textViewDatesIni.setText(inicio);
                }

                fim = dataJsonObj.getString("fim");
                try {
                    textViewDatesFin.setText(simpleDateFormatVideo.format(simpleDateFormatDataBase.parse(fim)));

                }catch (Exception e){
                    textViewDatesFin.setText(fim);
                }
                if (dataJsonObj.has("Professor")) Professor = dataJsonObj.getString("Professor");
                if (dataJsonObj.has("numFuncionario")) numFuncionario = dataJsonObj.getString("numFuncionario");
                // The server sends the text "null" for a missing value, shown as "---".
                if(dataJsonObj.getString("massa_gorda")==null||dataJsonObj.getString("massa_gorda").equalsIgnoreCase("null")){
                    massaGorda= "---";
                }else {
                    massaGorda= dataJsonObj.getString("massa_gorda");
                }

                String patologias = "";
                // Each flag adds its text only when it equals 1. If any flag is missing or
                // non-numeric, the whole list is replaced by the no-pathologies text, even when
                // earlier flags were set.
                try{
                    patologias = mainActivity.getSafeString(R.string.pathologies_1);

                    if (Integer.parseInt(dataJsonObj.getString("cifose")) == 1)
                        patologias += mainActivity.getSafeString(R.string.pathologies_2);
                    if (Integer.parseInt(dataJsonObj.getString("hiperlordose")) == 1)
                        patologias += mainActivity.getSafeString(R.string.pathologies_3);
                    if (Integer.parseInt(dataJsonObj.getString("escleose")) == 1)
                        patologias += mainActivity.getSafeString(R.string.pathologies_4);
                    if (Integer.parseInt(dataJsonObj.getString("costa_plana")) == 1)
                        patologias += mainActivity.getSafeString(R.string.pathologies_5);
                    if (Integer.parseInt(dataJsonObj.getString("genorecurvado")) == 1)
                        patologias += mainActivity.getSafeString(R.string.pathologies_6);
                    if (Integer.parseInt(dataJsonObj.getString("genoflexo")) == 1)
                        patologias += mainActivity.getSafeString(R.string.pathologies_7);
                    if (Integer.parseInt(dataJsonObj.getString("genovalgo")) == 1)
                        patologias += mainActivity.getSafeString(R.string.pathologies_8);
                    if (Integer.parseInt(dataJsonObj.getString("genovaro")) == 1)
                        patologias += mainActivity.getSafeString(R.string.pathologies_9);
                    if (Integer.parseInt(dataJsonObj.getString("pe_plano")) == 1)
                        patologias += mainActivity.getSafeString(R.string.pathologies_10);
                    if (Integer.parseInt(dataJsonObj.getString("pe_cavo")) == 1)
                        patologias += mainActivity.getSafeString(R.string.pathologies_11);
                    if (Integer.parseInt(dataJsonObj.getString("pe_supinado")) == 1)
                        patologias += mainActivity.getSafeString(R.string.pathologies_12);
                    if (Integer.parseInt(dataJsonObj.getString("pe_pronado")) == 1)
                        patologias +=mainActivity.getSafeString(R.string.pathologies_13);
                    if (Integer.parseInt(dataJsonObj.getString("pe_abduto")) == 1)
                        patologias += mainActivity.getSafeString(R.string.pathologies_14);
                    if (Integer.parseInt(dataJsonObj.getString("pe_convergente")) == 1)
                        patologias += mainActivity.getSafeString(R.string.pathologies_15);
                    // The period closes the list, so with no flags set the result is the leading
                    // text followed by ".".
                    patologias += ".";
                }catch (Exception e){
                    if (mainActivity != null) patologias=mainActivity.getSafeString(R.string.no_pathologies);
                }


                // Values are stored with a leading space and units ("cm", "Kg", "x p/ semana") so
                // they can be shown directly after a label.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("programaTreino", String.format(mainActivity.getSafeString(R.string.training_plan_7),dataJsonObj.getString("Objectivo")));
                editor.putString("emailProf", dataJsonObj.getString("email"));
                editor.putString("metodoTreino", " " + dataJsonObj.getString("metodoTreino"));
                editor.putString("modoAplicacao", " " + dataJsonObj.getString("modoAplicacao"));
                editor.putString("tipoTrabalhoMuscular", " " + dataJsonObj.getString("tipoTrabalhoMuscular"));
                editor.putString("intensidade", " " + dataJsonObj.getString("intensidade"));
                editor.putString("altura", " " + dataJsonObj.getString("altura") + "cm");
                editor.putString("peso", " " + dataJsonObj.getString("peso") + "Kg");
                editor.putString("massa_gorda",massaGorda);
                editor.putString("frequenciaTreino", " " + dataJsonObj.getString("frequencia") + "x p/ semana");
                editor.putString("observacoesTreino", " " + dataJsonObj.getString("observacoes"));
                // Unlike the has() check above, this read of Professor throws when the key is
                // absent, which makes the whole method return false.
                editor.putString("professor", " " + dataJsonObj.getString("Professor"));
                editor.putString("tipoPlanoTreino", "MUSCULAÇÃO");
                editor.putString("inicioPlano", dataJsonObj.getString("inicio"));
                editor.putString("fimPlano", dataJsonObj.getString("fim"));
                editor.putString("patologias", patologias);
                // apply writes asynchronously, so readers in the same process see the new values
                // at once, but disk persistence may come later.
                editor.apply();

            }

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();

        }
        return false;
    }

    /**
     * Parses the full client plan response. Returns false if any required key is missing or
     * malformed. State updated before the failure stays updated, including changes to open plans,
     * the current plan and the singleton plan list.
     */
    public boolean parseTrainPlan(String planos_cliente){

        JSONObject obj;

        // The summary fields and SharedPreferences are written before the plan is parsed, so if
        // parseTrainPlan fails later those values are already updated even though it returns
        // false.
        if(!preencherDadosPlanoTreino(planos_cliente))
            return false;
        try {

            obj = new JSONObject(planos_cliente);
            // currDateTime is required; without it nothing below runs.
            changeDateTime(obj.getString("currDateTime"));
            if(new JSONObject(planos_cliente).has("hasPlanInitiatedMessage")){
                hasPlanInitiatedMessage = new JSONObject(planos_cliente).getString("hasPlanInitiatedMessage");
            }
            JSONArray jsonArrayOpenPlans = obj.getJSONArray("getOpenPlans");

            // openPlans is cleared without a null check, so it must be created before the first
            // call, unlike the two maps, which are created lazily here.
            openPlans.clear();
            if(relOpenPlanDate==null){
                relOpenPlanDate=new HashMap<>();
            }
            relOpenPlanDate.clear();
            if(relOpenPlanIdHist==null){
                relOpenPlanIdHist=new HashMap<>();
            }
            relOpenPlanIdHist.clear();
            for (int i = 0; i < jsonArrayOpenPlans.length(); i++) {
                JSONObject nomePlanos = jsonArrayOpenPlans.getJSONObject(i);
                // Only the first character of "nome" is kept as the plan key, so two plans whose
                // names start with the same letter overwrite each other in both maps while
                // openPlans holds the letter twice; an empty name throws and aborts the whole
                // parse.
                openPlans.add(nomePlanos.getString("nome").charAt(0));
                relOpenPlanIdHist.put(nomePlanos.getString("nome").charAt(0),nomePlanos.getInt("idClientesHistoricoTreinosAtividadesGrupo"));
                try {
                    // This uses the field formatter, not the local one in
                    // preencherDadosPlanoTreino; it must be set up before this call or the put
                    // throws a NullPointerException that the outer catch turns into false.
                    relOpenPlanDate.put(nomePlanos.getString("nome").charAt(0),simpleDateFormatDataBase.parse(nomePlanos.getString("data_registo")));
                } catch (ParseException e) {
                    // An unparseable registration date falls back to the current time, so the plan
                    // still counts as open rather than being dropped.
                    relOpenPlanDate.put(nomePlanos.getString("nome").charAt(0),new Date());
                }
            }
            // When plans are open, the last one in server order becomes current; the default plan
            // is used only if that leaves plano null.
            if(openPlans.size()>0)
                changePlan(openPlans.get(openPlans.size()-1));

            // changePlan is expected to set plano; if the open-plans step already did, defaultPlan
            // is not read, so that key may be absent in that case.
            if(plano==null)
                changePlan(obj.getString("defaultPlan").charAt(0));

            // Rebuilt from scratch each call so stale plan letters from an earlier response do not
            // remain.
            if(getNumberTrainingPlans == null)
                getNumberTrainingPlans = new ArrayList<Character>();
            else
                getNumberTrainingPlans.clear();

            JSONArray jsonArray = obj.getJSONArray("getNumberTrainingPlans");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject nomePlanos = jsonArray.getJSONObject(i);

                getNumberTrainingPlans.add(nomePlanos.getString("plano").charAt(0));

            }

            // The default video link is stored statically and is shared by every
            // VirtualGymSeePlanFragment.
            VirtualGymSeePlanFragment.defaultVideoLink=(new JSONObject(planos_cliente)).getString("defaultVideoLink");
            JSONArray planos = (new JSONObject(planos_cliente)).getJSONArray("planExercises");

            // The exercise list is rebuilt only when the plan id changed
            if(planoTreino.idPlanoTreino==null || !planoTreino.idPlanoTreino.equals(id_planoTreino)){
                // The old singleton is removed and a fresh one fetched so exercises from the
                // previous plan are not mixed in; the planoTreino field must point at the new
                // instance afterwards.
                planoTreino.removeSingletonInstance();
                planoTreino = ListaPlanoTreino.getSingletonInstance();
                planoTreino.idPlanoTreino = id_planoTreino ;
                for (int i = 0; i < planos.length(); i++) {
                    JSONObject jsonObject = planos.getJSONObject(i);
                    SubPlanoTreino exercicio = null;
                    // A non-numeric typePlan throws and aborts the whole parse, while an unknown
                    // number only skips that exercise.
                    switch (Integer.parseInt(jsonObject.getString("typePlan"))) {
                      /*
                      1 - Treino Funcional
                      2 - Cardio Fitness
                      3 - Musculação
                      4 - Alongamentos
                      5 - Aulas Grupo
                     */
                        case 1:
                            exercicio = new TreinoFuncional(
                                    jsonObject.getString("plano").charAt(0),
                                    jsonObject.getString("nome"),
                                    jsonObject.getString("sequencia"),
                                    jsonObject.getString("series"),
                                    jsonObject.getString("carga"),
                                    jsonObject.getString("repeticoes"),
                                    jsonObject.getString("intervalo"),
                                    "",
                                    jsonObject.getString("especificacao"),
                                    jsonObject.getString("id"),
                                    jsonObject.getInt("idGruposMusculares"),
                                    jsonObject.getString("descricao"),
                                    jsonObject.getString("tempo"),
                                    jsonObject.getString("observacoes"),
                                    jsonObject.getString("regCarga"),
                                    jsonObject.getString("regRepeticoes"));
                            // For the first four types the machine number is copied into
                            // numeroMaqNew; group classes have no machine and leave it unset.
                            exercicio.numeroMaqNew = jsonObject.getString("numeroMaq");
                            break;
                        case 2:
                            exercicio = new CardioFitness(
                                    jsonObject.getString("plano").charAt(0),
                                    jsonObject.getString("nome"),
                                    jsonObject.getString("sequencia"),
                                    jsonObject.getString("tempo"),
                                    jsonObject.getString("velocidade"),
                                    jsonObject.getString("inclinacaoNivel"),
                                    jsonObject.getString("FCT"),
                                    "",
                                    jsonObject.getString("especificacao"),
                                    jsonObject.getString("id"),
                                    jsonObject.getString("observacoes"),
                                    jsonObject.getString("regDistancia"),
                                    jsonObject.getString("regCalorias"),
                                    jsonObject.getString("regFC"));
                            exercicio.numeroMaqNew = jsonObject.getString("numeroMaq");
                            break;
                        case 3:
                            exercicio = new Musculacao(
                                    jsonObject.getString("plano").charAt(0),
                                    jsonObject.getString("nome"),
                                    jsonObject.getString("sequencia"),
                                    jsonObject.getString("series"),
                                    jsonObject.getString("carga"),
                                    jsonObject.getString("repeticoes"),
                                    jsonObject.getString("intervalo"),
                                    "",
                                    jsonObject.getString("especificacao"),
                                    jsonObject.getString("id"),
                                    jsonObject.getInt("idGruposMusculares"),
                                    jsonObject.getString("descricao"),
                                    jsonObject.getString("id_along"),
                                    jsonObject.getString("numeroMaq"),
                                    jsonObject.getString("observacoes"),
                                    jsonObject.getString("regCarga"),
                                    jsonObject.getString("regCargaRM"));
                            exercicio.numeroMaqNew = jsonObject.getString("numeroMaq");
                            break;
                        case 4:
                            exercicio = new Alongamentos(
                                    jsonObject.getString("plano").charAt(0),
                                    jsonObject.getString("nome"),
                                    jsonObject.getString("sequencia"),
                                    jsonObject.getString("series"),
                                    jsonObject.getString("tempo"),
                                    "",
                                    jsonObject.getString("especificacao"),
                                    jsonObject.getString("id"),
                                    jsonObject.getInt("idGruposMusculares"),
                                    jsonObject.getString("descricao"),
                                    jsonObject.getString("observacoes"));
                            exercicio.numeroMaqNew = jsonObject.getString("numeroMaq");
                            break;
                        case 5:
                            exercicio = new AulasGrupo(
                                    jsonObject.getString("plano").charAt(0),
                                    jsonObject.getString("nome"),
                                    jsonObject.getString("sequencia"),
                                    jsonObject.getString("dia_semana"),
                                    jsonObject.getString("hora"),
                                    jsonObject.getString("duracao"),
                                    jsonObject.getString("gasto_calorico"),
                                    jsonObject.getString("localAtividade"),
                                    jsonObject.getString("nickname"),
                                    jsonObject.getString("numFuncionario"),
                                    jsonObject.getString("nome_imagem"),
                                    jsonObject.getString("descricao_breve"),
                                    jsonObject.getString("code"),
                                    jsonObject.getString("lotacaoTotal"),
                                    jsonObject.getString("especificacao"),
                                    jsonObject.getString("id"),
                                    jsonObject.getString("observacoes"));
                            break;
                        default:
                            exercicio = null;
                            break;
                    }
                    // Exercises of unknown type are not inserted, and their lastRecords array is
                    // still read, so a missing key there still fails the parse.
                    if(exercicio!=null)
                        planoTreino.insereExercicio(exercicio);
                    JSONArray lastRecordsJsonArray = jsonObject.getJSONArray("lastRecords");
                    SubPlanoTreino.Record record;
                    if(exercicio!=null){
                        for (int j = 0; j < lastRecordsJsonArray.length(); j++) {
                            JSONObject record1 = (JSONObject) lastRecordsJsonArray.get(j);
                            record = new SubPlanoTreino.Record(record1.getInt("id"), record1.getInt("fk_idRelacaoEvolucaoGruposTreino"),
                                    record1.getString("registo"),
                                    record1.getInt("idEvolucoesTreino"),
                                    record1.getString("descricao"), record1.getString("iconName"),
                                    record1.getString("abreviaturaDescricao"),
                                    (!record1.getString("serie").equals("null")) ?record1.getInt("serie"):1,
                                    record1.getInt("fk_idClientesHistoricoTreinosAtividadesGrupo"));
                            exercicio.addLastRecord(record);
                        }
                        exercicio.setVideo(jsonObject.getString("hasVideo"));
                        // Only the exact string "1" marks an exercise as finished; "true" or 1.0
                        // do not.
                        exercicio.setFinalizado(jsonObject.getString("finalizado").equals("1"));
                        exercicio.setId_planoExercicio(Integer.parseInt(jsonObject.getString("id_planoExercicio")));
                        // Muscle groups are optional per exercise; without the key the exercise
                        // keeps an empty group list.
                        if(jsonObject.has("grupos")){
                            JSONArray jsonArrayGruposMusculares = jsonObject.getJSONArray("grupos");
                            for (int k = 0; k < jsonArrayGruposMusculares.length(); k++) {
                                JSONObject obj1 = jsonArrayGruposMusculares.getJSONObject(k);
                                exercicio.grupoMusculares.add(new SubPlanoTreino.GrupoMuscular(obj1.getInt("idGruposMusculares"), obj1.getString("descricao"), obj1.getString("tag")));
                            }
                        }
                    }
                }
            }

            // Evolution types are regrouped by idGruposPlanoTreino, keeping server order inside
            // each group. They are set even when the exercise list was not rebuilt, replacing any
            // earlier set.
            JSONArray jsonArrayEvolutions = (new JSONObject(planos_cliente)).getJSONArray("evolutionsTypes");
            HashMap<Integer,ArrayList<EvolucaosPlanoTreino>> evolucaosPlanoTreinoLink = new HashMap<>();
            for (int i = 0; i < jsonArrayEvolutions.length(); i++) {
                JSONObject jsonObjectEvolutions = jsonArrayEvolutions.getJSONObject(i);
                Integer idGruposPlanoTreino = jsonObjectEvolutions.getInt("idGruposPlanoTreino");
                EvolucaosPlanoTreino evolucaosPlanoTreino = new EvolucaosPlanoTreino(jsonObjectEvolutions.getInt("idRelacaoEvolucaoGruposTreino"),
                        idGruposPlanoTreino,
                        jsonObjectEvolutions.getString("descricaoGrupoTreino"),
                        jsonObjectEvolutions.getString("chartIndex"),
                        jsonObjectEvolutions.getInt("idEvolucoesTreino"),
                        jsonObjectEvolutions.getString("descricao"),
                        jsonObjectEvolutions.getString("iconName"),
                        jsonObjectEvolutions.getString("abreviaturaDescricao"),
                        jsonObjectEvolutions.getString("tipoResposta"),
                        jsonObjectEvolutions.getString("regex"));
                // For example, ids 3, 5, 3 give {3: [first, third], 5: [second]}.
                if(evolucaosPlanoTreinoLink.containsKey(idGruposPlanoTreino)){
                    evolucaosPlanoTreinoLink.get(idGruposPlanoTreino).add(evolucaosPlanoTreino);
                }else {
                    evolucaosPlanoTreinoLink.put(idGruposPlanoTreino, new ArrayList<EvolucaosPlanoTreino>());
                    evolucaosPlanoTreinoLink.get(idGruposPlanoTreino).add(evolucaosPlanoTreino);
                }
            }
            planoTreino.setEvolucoesPlanoTreino(evolucaosPlanoTreinoLink);
            // The layout is built only after all data is in place; any exception before this skips
            // it and returns false.
            setLayout();
            return true;
        }catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
