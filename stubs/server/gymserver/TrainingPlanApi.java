/*
 * Stand-in for the gym's REST server (not part of the app): training plans: history, all plans of a type, asking for one, creating, editing and cloning, the exercise catalogue.
 *
 * Tables (seed-plans.json): planTypes, objectives, trainingGroups (idGruposPlanoTreino 1 functional,
 * 2 cardio, 3 weight training, 4 stretching), muscleGroups, exercises (the catalogue, by idMaq and
 * typePlan), exerciseFavourites, trainingPlans (one row per plan of a member) and planExercises
 * (one row per exercise of a plan letter). planRow and exerciseRow give them in the shapes the app
 * reads, for the other training areas too.
 */
package gymserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class TrainingPlanApi implements GymServer.Area {

    /** The fields each kind of exercise (typePlan) keeps in a plan, as the app posts them. */
    private static final String[][] PARAMS = {{}, {"series", "carga", "repeticoes", "intervalo", "tempo"},
            {"tempo", "velocidade", "inclinacaoNivel", "FCT"}, {"series", "carga", "repeticoes", "intervalo", "alongamento"},
            {"tempo", "series"}};
    /** The arrays of createTrainingPlanByClient, by typePlan. */
    private static final String[] ARRAYS = {"", "functionalTrainingExercises", "cardioExercises", "bodyBuildingExercises",
            "stretchingExercises"};

    @Override
    public void register(GymServer server) {
        server.on("api.php?method=getHistoricalOfTrainingPlanByClient", this::history);
        server.on("api.php?method=deleteTrainingPlanByClient", this::delete);
        server.on("api.php?method=getExercisesByClientMobile", this::exercises);
        server.on("api.php?method=updateExerciseFavByClient", this::favourite);
        server.on("api.php?method=getDatabaseDataByClient", this::objectives);
        server.on("api.php?method=getTraininPlanMobileByID", this::planForEditing);
        server.on("api.php?method=createTrainingPlanByClient", r -> save(r, false));
        server.on("api.php?method=updateTrainingPlanAndExercisesByClient", r -> save(r, true));
        server.onLogin(TrainingPlanApi::planToNotify);
    }

    private static List<JSONObject> all(Store store, String table) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray array = store.table(table);
        for (int i = 0; i < array.length(); i++) {
            rows.add(array.getJSONObject(i));
        }
        return rows;
    }

    private static boolean expired(JSONObject plan) {
        return LocalDate.parse(plan.optString("fim")).isBefore(LocalDate.now());
    }

    private static boolean current(JSONObject plan) {
        LocalDate today = LocalDate.now();
        return !LocalDate.parse(plan.optString("inicio")).isAfter(today) && !expired(plan);
    }

    /** The member's plans, the newest start first. */
    private static List<JSONObject> plans(Store store, String numSocio) throws JSONException {
        List<JSONObject> plans = store.rows("trainingPlans", "numSocio", numSocio);
        plans.sort(Comparator.comparing((JSONObject p) -> p.optString("inicio")).thenComparing(p -> p.optInt("id_planoTreino")).reversed());
        return plans;
    }

    /** The plan the member follows now: the newest of their staff or own plans that runs today. */
    static JSONObject currentPlan(Store store, String numSocio) throws JSONException {
        for (JSONObject plan : plans(store, numSocio)) {
            if (plan.getInt("fk_idTipoPlanoTreino") <= 2 && current(plan)) {
                return plan;
            }
        }
        return null;
    }

    /** A plan as the history lists it (getHistoricalOfTrainingPlan rows, planData, lastOpenPlan, planToNotify). */
    static JSONObject planRow(Store store, JSONObject plan) throws JSONException {
        JSONObject config = store.config();
        JSONObject employee = store.find("employees", "numFuncionario", plan.opt("numFuncionario"));
        JSONObject objective = store.find("objectives", "idObjetivo", plan.opt("fk_idObjectivo"));
        JSONObject type = store.find("planTypes", "idTipoPlanoTreino", plan.get("fk_idTipoPlanoTreino"));
        return new JSONObject()
                .put("id_planoTreino", plan.getInt("id_planoTreino"))
                .put("fk_idTipoPlanoTreino", plan.getInt("fk_idTipoPlanoTreino"))
                .put("descricaoTipoPlano", type == null ? "" : type.getString("descricao"))
                .put("Professor", employee == null ? JSONObject.NULL : employee.getString("nickname"))
                .put("numEsquema", plan.getInt("numEsquema"))
                .put("objectivo", objective == null ? "" : objective.getString("descricao"))
                .put("idObjetivo", plan.optInt("fk_idObjectivo"))
                .put("inicio", plan.getString("inicio"))
                .put("fim", plan.getString("fim"))
                .put("frequencia", plan.optInt("frequencia"))
                .put("peso", plan.optInt("peso"))
                .put("altura", plan.optInt("altura"))
                .put("metodoTreino", config.getJSONObject("metodosTreino").optString(plan.optString("fk_idMetodoTreino"), ""))
                .put("modoAplicacao", config.getJSONObject("modosAplicacao").optString(plan.optString("fk_idModoAplicacao"), ""))
                .put("tipoTrabalhoMuscular", config.getJSONObject("tiposTrabalhoMuscular").optString(plan.optString("fk_idTipoTrabalhoMuscular"), ""))
                .put("intensidade", plan.optString("intensidade"))
                .put("observacoes", plan.optString("observacoes"))
                .put("lido", plan.optInt("lido", 1))
                .put("editado", plan.optInt("editado", 0))
                .put("expirado", expired(plan) ? 1 : 0);
    }

    /** At log-in: the newest plan a trainer made, with a message ("mensagem"), that the member hasn't read; the training menu offers it first. */
    private static void planToNotify(JSONObject reply, JSONObject client, Store store) throws JSONException {
        for (JSONObject plan : plans(store, client.getString("numSocio"))) {
            if (!plan.isNull("numFuncionario") && plan.optInt("lido", 1) == 0 && !plan.optString("mensagem").isEmpty()) {
                reply.put("planToNotify", planRow(store, plan).put("message", plan.getString("mensagem")));
                return;
            }
        }
    }

    /**
     * An exercise of a plan joined with the catalogue, with the fields of its kind as the plan and
     * the plan editor read them (planExercises / user rows).
     */
    static JSONObject exerciseRow(Store store, JSONObject row) throws JSONException {
        int type = row.getInt("typePlan");
        JSONObject exercise = catalogue(store, type, row.getString("id"));
        JSONObject group = store.find("muscleGroups", "idGruposMusculares", exercise.opt("fk_idGruposMusculares"));
        JSONObject out = new JSONObject()
                .put("id_planoExercicio", row.getInt("id_planoExercicio"))
                .put("typePlan", String.valueOf(type))
                .put("plano", row.getString("plano"))
                .put("sequencia", row.get("sequencia").toString())
                .put("id", exercise.get("idMaq").toString())
                .put("nome", exercise.getString("nome"))
                .put("especificacao", exercise.optString("especificacao"))
                .put("observacoes", row.optString("observacoes"))
                .put("numeroMaq", exercise.optString("numeroMaq", "0"))
                .put("idGruposMusculares", group == null ? 0 : group.getInt("idGruposMusculares"))
                .put("descricao", group == null ? "" : group.getString("descricao"))
                .put("id_along", row.optString("alongamento"));
        for (String param : PARAMS[type]) {
            out.put(param, row.optString(param));
        }
        for (String reg : new String[]{"regCarga", "regRepeticoes", "regCargaRM", "regDistancia", "regCalorias", "regFC"}) {
            out.put(reg, exercise.optString(reg, "0"));
        }
        return out;
    }

    private static JSONObject catalogue(Store store, int type, String idMaq) throws JSONException {
        for (JSONObject exercise : store.rows("exercises", "idMaq", idMaq)) {
            if (exercise.getInt("typePlan") == type) {
                return exercise;
            }
        }
        return null;
    }

    /** The exercises of a plan, by letter and sequence. */
    static List<JSONObject> planExercises(Store store, int idPlanoTreino) throws JSONException {
        List<JSONObject> rows = store.rows("planExercises", "fk_idPlanoTreino", idPlanoTreino);
        rows.sort(Comparator.comparing((JSONObject e) -> e.optString("plano")).thenComparingInt(e -> e.optInt("sequencia")));
        return rows;
    }

    /**
     * The history: with fk_idTipoPlanoTreino, one page of the plans of that type (see all);
     * without, the plan types with the latest "limit" plans of each, the current plan first.
     */
    private JSONObject history(Request r) throws Exception {
        JSONObject member = r.member();
        String numSocio = member.getString("numSocio");
        List<JSONObject> plans = plans(r.store, numSocio);
        JSONArray rows = new JSONArray();
        JSONObject reply = new JSONObject().put("successGetHistoricalOfTrainingPlan", 1);

        if (!r.get("fk_idTipoPlanoTreino").isEmpty()) {
            int type = Integer.parseInt(r.get("fk_idTipoPlanoTreino"));
            int offset = Integer.parseInt(r.get("pageOffset").isEmpty() ? "0" : r.get("pageOffset"));
            int size = Integer.parseInt(r.get("pageSize").isEmpty() ? "25" : r.get("pageSize"));
            plans.removeIf(p -> p.optInt("fk_idTipoPlanoTreino") != type);
            for (int i = offset; i < Math.min(plans.size(), offset + size); i++) {
                rows.put(planRow(r.store, plans.get(i)));
            }
            return reply.put("getHistoricalOfTrainingPlan", rows);
        }

        JSONObject current = currentPlan(r.store, numSocio);
        if (current != null) {
            plans.remove(current);
            plans.add(0, current);
        }
        int limit = Integer.parseInt(r.get("limit").isEmpty() ? "5" : r.get("limit"));
        JSONArray types = new JSONArray();
        int totalUnread = 0;
        for (JSONObject type : all(r.store, "planTypes")) {
            if (type.optInt("challenge") == 1 && !r.get("getChallenges").equals("1")) {
                continue;
            }
            int count = 0;
            int unread = 0;
            for (JSONObject plan : plans) {
                if (plan.getInt("fk_idTipoPlanoTreino") == type.getInt("idTipoPlanoTreino")) {
                    unread += plan.optInt("lido", 1) == 0 ? 1 : 0;
                    if (count++ < limit) {
                        rows.put(planRow(r.store, plan));
                    }
                }
            }
            totalUnread += unread;
            types.put(new JSONObject()
                    .put("idTipoPlanoTreino", type.getInt("idTipoPlanoTreino"))
                    .put("descricao", type.getString("descricao"))
                    .put("icon", type.optString("icon"))
                    .put("seeAll", count > limit ? 1 : 0)
                    .put("unread", unread));
        }
        return reply
                .put("showNotifyButtonOnNoPlans", r.store.config().optInt("showNotifyButtonOnNoPlans", 0))
                .put("fk_idPlanoTreino", current == null ? JSONObject.NULL : current.get("id_planoTreino"))
                .put("totalUnread", String.valueOf(totalUnread))
                .put("getAllTypes", types)
                .put("getHistoricalOfTrainingPlan", rows);
    }

    /** 1 = deleted; 2 = one of them is not a plan of the member's own (nothing is deleted). */
    private JSONObject delete(Request r) throws Exception {
        String numSocio = r.member().getString("numSocio");
        List<JSONObject> plans = new ArrayList<>();
        for (String id : r.get("id_planoTreino").split(",")) {
            JSONObject plan = r.store.find("trainingPlans", "id_planoTreino", id.trim());
            if (plan == null || !plan.getString("numSocio").equals(numSocio) || plan.getInt("fk_idTipoPlanoTreino") != 2) {
                return new JSONObject().put("successDeleteTrainingPlan", 2);
            }
            plans.add(plan);
        }
        for (JSONObject plan : plans) {
            remove(r.store, "planExercises", "fk_idPlanoTreino", plan.get("id_planoTreino"));
            remove(r.store, "trainingPlans", "id_planoTreino", plan.get("id_planoTreino"));
        }
        return new JSONObject().put("successDeleteTrainingPlan", 1);
    }

    private static void remove(Store store, String table, String field, Object value) throws JSONException {
        JSONArray rows = store.table(table);
        for (int i = rows.length() - 1; i >= 0; i--) {
            if (rows.getJSONObject(i).opt(field).toString().equals(value.toString())) {
                rows.remove(i);
            }
        }
    }

    private static boolean isFavourite(Store store, String numSocio, int type, Object idMaq) throws JSONException {
        for (JSONObject fav : store.rows("exerciseFavourites", "numSocio", numSocio)) {
            if (fav.getInt("type") == type && fav.get("idMaq").toString().equals(idMaq.toString())) {
                return true;
            }
        }
        return false;
    }

    /** The catalogue of each kind with the member's favourites, the muscle groups and the filters. */
    private JSONObject exercises(Request r) throws Exception {
        String numSocio = r.member().getString("numSocio");
        JSONObject reply = new JSONObject().put("successGetExercisesMobile", 1);
        String[] lists = {"", "getExercisesTreinoFuncional", "getExercisesCardio", "getExercisesMusculacao", "getExercisesAlongamentos"};
        for (int type = 1; type <= 4; type++) {
            reply.put(lists[type], new JSONArray());
        }
        List<JSONObject> catalogue = all(r.store, "exercises");
        catalogue.sort(Comparator.comparing(e -> e.optString("nome")));
        for (JSONObject exercise : catalogue) {
            int type = exercise.getInt("typePlan");
            JSONObject row = new JSONObject()
                    .put("idMaq", exercise.get("idMaq").toString())
                    .put("nome", exercise.getString("nome"))
                    .put("especificacao", exercise.optString("especificacao"))
                    .put("favorito", isFavourite(r.store, numSocio, type, exercise.get("idMaq")) ? "1" : "0");
            if (type != 2) {
                row.put("fk_idGruposMusculares", exercise.getInt("fk_idGruposMusculares"));
            }
            if (type == 3) {
                row.put("numeroMaq", exercise.optString("numeroMaq", "0"));
            }
            reply.getJSONArray(lists[type]).put(row);
        }

        JSONArray muscles = new JSONArray();
        JSONArray muscleOptions = new JSONArray();
        for (JSONObject group : all(r.store, "muscleGroups")) {
            muscles.put(new JSONObject().put("idGruposMusculares", group.getInt("idGruposMusculares")).put("descricao", group.getString("descricao")));
            muscleOptions.put(new JSONObject().put("id", group.getInt("idGruposMusculares")).put("desc", group.getString("descricao")));
        }
        JSONArray groupOptions = new JSONArray();
        for (JSONObject group : all(r.store, "trainingGroups")) {
            groupOptions.put(new JSONObject().put("id", group.getInt("idGruposPlanoTreino")).put("desc", group.getString("descricao")));
        }
        JSONArray filters = new JSONArray(r.store.config().getJSONArray("exerciseFilters").toString());
        for (int i = 0; i < filters.length(); i++) {
            JSONObject filter = filters.getJSONObject(i);
            JSONArray options = filter.getInt("id") == 2 ? groupOptions : filter.getInt("id") == 3 ? muscleOptions : filter.getJSONArray("listOptions");
            for (int j = 0; j < options.length(); j++) {
                options.getJSONObject(j).put("selected", false);
            }
            filter.put("listOptions", options);
        }
        return reply.put("getMuscleGroups", muscles).put("filters", filters);
    }

    private JSONObject favourite(Request r) throws Exception {
        String numSocio = r.member().getString("numSocio");
        int type = r.body.optInt("type");
        String idMaq = r.get("id");
        if (catalogue(r.store, type, idMaq) == null) {
            return new JSONObject().put("successUpdateExerciseFavByClient", "0");
        }
        boolean fav = isFavourite(r.store, numSocio, type, idMaq);
        if (r.body.optInt("fav") == 1 && !fav) {
            r.store.insert("exerciseFavourites", new JSONObject().put("numSocio", numSocio).put("type", type).put("idMaq", Integer.parseInt(idMaq)));
        } else if (r.body.optInt("fav") == 0 && fav) {
            JSONArray rows = r.store.table("exerciseFavourites");
            for (int i = rows.length() - 1; i >= 0; i--) {
                JSONObject row = rows.getJSONObject(i);
                if (row.getString("numSocio").equals(numSocio) && row.getInt("type") == type && row.get("idMaq").toString().equals(idMaq)) {
                    rows.remove(i);
                }
            }
        }
        return new JSONObject().put("successUpdateExerciseFavByClient", "1");
    }

    private JSONObject objectives(Request r) throws Exception {
        r.member();
        JSONArray objectives = new JSONArray();
        for (JSONObject objective : all(r.store, "objectives")) {
            objectives.put(new JSONObject().put("idObjetivo", objective.getInt("idObjetivo")).put("descricao", objective.getString("descricao")));
        }
        return new JSONObject().put("Objectives", objectives);
    }

    /** A plan's exercises for the editor; with getLastPersonalPlan, the member's last own scheme number. */
    private JSONObject planForEditing(Request r) throws Exception {
        String numSocio = r.member().getString("numSocio");
        JSONObject reply = new JSONObject().put("successGetTrainingPlanMobile", 1);
        JSONArray user = new JSONArray();
        JSONObject plan = r.store.find("trainingPlans", "id_planoTreino", r.get("id_planoTreino"));
        if (plan != null && !plan.getString("numSocio").equals(numSocio)) {
            return reply.put("successGetTrainingPlanMobile", 0);
        }
        if (plan != null) {
            for (JSONObject row : planExercises(r.store, plan.getInt("id_planoTreino"))) {
                if (row.getInt("typePlan") <= 4) {
                    user.put(exerciseRow(r.store, row));
                }
            }
        }
        if (r.get("getLastPersonalPlan").equals("1")) {
            int last = 0;
            for (JSONObject own : r.store.rows("trainingPlans", "numSocio", numSocio)) {
                if (own.getInt("fk_idTipoPlanoTreino") == 2) {
                    last = Math.max(last, own.getInt("numEsquema"));
                }
            }
            reply.put("lastPersonalPlan", last);
        }
        return reply.put("user", user);
    }

    /** "2024-3-5" (as the date pickers write it) -> "2024-03-05"; null when it is no date. */
    private static String date(String text) {
        String[] parts = text.trim().split("-");
        try {
            return LocalDate.of(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])).toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** The app escapes quotes with a backslash for the database; the stored text has them plain. */
    private static String text(JSONObject from, String field) {
        return from.optString(field).replace("\\'", "'").replace("\\\"", "\"");
    }

    private static JSONObject failure(String flag, String message) throws JSONException {
        return new JSONObject().put(flag, "0").put("title", "Plano de treino").put("message", message);
    }

    /** Creates an own plan (type 2) or replaces one of the member's own plans, with all its exercises. */
    private JSONObject save(Request r, boolean update) throws Exception {
        String numSocio = r.member().getString("numSocio");
        String flag = update ? "successUpdateTrainingPlanAndExercises" : "successCreateTrainingPlan";
        JSONObject info = r.body.optJSONObject("planInfo");
        if (info == null) {
            return failure(flag, "O plano não tem dados.");
        }
        String inicio = date(info.optString("inicio"));
        String fim = date(info.optString("fim"));
        if (r.store.find("objectives", "idObjetivo", info.optInt("fk_idObjectivo")) == null || inicio == null || fim == null) {
            return failure(flag, "Indique o objetivo e as datas de início e de fim do plano.");
        }
        if (fim.compareTo(inicio) < 0) {
            return failure(flag, "A data de fim tem de ser depois da data de início.");
        }
        List<JSONObject> exercises = new ArrayList<>();
        for (int type = 1; type <= 4; type++) {
            JSONArray list = r.body.optJSONArray(ARRAYS[type]);
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject posted = list.getJSONObject(i);
                if (catalogue(r.store, type, posted.optString("id")) == null) {
                    return failure(flag, "O exercício " + text(posted, "nomeExercicio") + " não existe.");
                }
                JSONObject row = new JSONObject()
                        .put("plano", posted.getString("plano"))
                        .put("sequencia", posted.optInt("sequencia"))
                        .put("typePlan", type)
                        .put("id", Integer.parseInt(posted.getString("id")))
                        .put("observacoes", text(posted, "observacoes"));
                for (String param : PARAMS[type]) {
                    row.put(param, text(posted, param));
                }
                exercises.add(row);
            }
        }

        JSONObject plan;
        if (update) {
            plan = r.store.find("trainingPlans", "id_planoTreino", info.optInt("fk_idPlanoTreino"));
            if (plan == null || !plan.getString("numSocio").equals(numSocio) || plan.getInt("fk_idTipoPlanoTreino") != 2) {
                return failure(flag, "Só pode alterar os seus próprios planos.");
            }
            remove(r.store, "planExercises", "fk_idPlanoTreino", plan.get("id_planoTreino"));
        } else {
            plan = r.store.insert("trainingPlans", new JSONObject()
                    .put("id_planoTreino", r.store.nextId("trainingPlans", "id_planoTreino"))
                    .put("numSocio", numSocio)
                    .put("fk_idTipoPlanoTreino", 2)
                    .put("numFuncionario", JSONObject.NULL)
                    .put("lido", 1)
                    .put("editado", 0)
                    .put("dataCriacao", Store.now()));
        }
        plan.put("numEsquema", info.optInt("numEsquema", 1))
                .put("fk_idObjectivo", info.getInt("fk_idObjectivo"))
                .put("inicio", inicio)
                .put("fim", fim)
                .put("frequencia", info.optInt("frequencia"))
                .put("peso", info.optInt("peso"))
                .put("altura", info.optInt("altura"))
                .put("fk_idMetodoTreino", info.optInt("fk_idMetodoTreino", 1))
                .put("fk_idModoAplicacao", info.optInt("fk_idModoAplicacao", 1))
                .put("fk_idTipoTrabalhoMuscular", info.optInt("fk_idTipoTrabalhoMuscular", 1))
                .put("intensidade", info.optString("intensidade"))
                .put("observacoes", text(info, "observacoes"));
        for (JSONObject row : exercises) {
            r.store.insert("planExercises", row
                    .put("id_planoExercicio", r.store.nextId("planExercises", "id_planoExercicio"))
                    .put("fk_idPlanoTreino", plan.getInt("id_planoTreino")));
        }
        return new JSONObject()
                .put(flag, "1")
                .put("fk_idPlanoTreino", plan.getInt("id_planoTreino"))
                .put("planData", planRow(r.store, plan));
    }
}
