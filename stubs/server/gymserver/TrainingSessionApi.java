/*
 * Stand-in for the gym's REST server (not part of the app): the training session: the current plan, series, finishing, exercise details, evolution and notes.
 *
 * Tables: trainingPlans, planExercises, exercises, muscleGroups, planTypes, objectives and employees
 * as the training plans area keeps them; evolutionTypes (the parameters recorded per kind of
 * exercise, seed-session.json); trainingSessions (one row per letter of a plan started on a day),
 * finishedExercises (exercises marked done in a session), evolutionRecords (one value per session,
 * exercise, parameter and series), exerciseNotes and trainingDays (the member's weekdays).
 */
package gymserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class TrainingSessionApi implements GymServer.Area {

    /** The prescription fields each kind of exercise (typePlan) keeps in a plan. */
    private static final String[][] PARAMS = {{}, {"series", "carga", "repeticoes", "intervalo", "tempo"},
            {"tempo", "velocidade", "inclinacaoNivel", "FCT"}, {"series", "carga", "repeticoes", "intervalo"},
            {"tempo", "series"}};

    @Override
    public void register(GymServer server) {
        server.onLogin(this::lastPlans);
        server.on("api.php?method=getTrainingPlanInformationById", this::plan);
        server.on("api.php?method=setTrainingPlanMessageAsReaded", this::read);
        server.on("api.php?method=startTrainningPlan", this::start);
        server.on("api.php?method=finishTrainingPlanOfClientNew", this::finish);
        server.on("api.php?method=addEvolutionBySeries", this::addSeries);
        server.on("api.php?method=updateExerciseFinalizedStateNew", this::markDone);
        server.on("apiTrainingPlan.php?method=removeElementFinalisedState", this::unmarkDone);
        server.on("api.php?method=getLastRegOfEvolutionsByParameterAndPlan", this::lastRecord);
        server.on("api.php?method=getHistoricOfEvolutionsByParameterAndPlan", this::recordHistory);
        server.on("api.php?method=updateEvolutions", this::updateRecord);
        server.on("api.php?method=deleteEvolutionsNew", this::deleteRecords);
        server.onPage("chartsNew/index.php?typeOfGraph=1", this::evolutionChart);
        server.on("api.php?method=getAllNotesOfExerciseByClient", this::notes);
        server.on("api.php?method=executeNoteOperationToExerciseByClient", this::noteOperation);
        server.on("api.php?method=getAllTrainningDaysOfClient", this::trainingDays);
        server.on("api.php?method=updateTrainningDaysOfClient", this::updateTrainingDays);
    }

    // ---- rows ----

    private static List<JSONObject> all(Store store, String table) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray array = store.table(table);
        for (int i = 0; i < array.length(); i++) {
            rows.add(array.getJSONObject(i));
        }
        return rows;
    }

    private static void remove(Store store, String table, JSONObject row) throws JSONException {
        JSONArray rows = store.table(table);
        for (int i = rows.length() - 1; i >= 0; i--) {
            if (rows.getJSONObject(i) == row) {
                rows.remove(i);
            }
        }
    }

    private static JSONObject exercise(Store store, int type, Object idMaq) throws JSONException {
        for (JSONObject exercise : store.rows("exercises", "idMaq", idMaq)) {
            if (exercise.getInt("typePlan") == type) {
                return exercise;
            }
        }
        return null;
    }

    /** A plan of the member, or null. */
    private static JSONObject ownPlan(Store store, String numSocio, Object idPlanoTreino) throws JSONException {
        JSONObject plan = store.find("trainingPlans", "id_planoTreino", idPlanoTreino);
        return plan != null && plan.getString("numSocio").equals(numSocio) ? plan : null;
    }

    private static JSONObject session(Store store, String numSocio, Object id) throws JSONException {
        JSONObject session = store.find("trainingSessions", "idClientesHistoricoTreinosAtividadesGrupo", id);
        return session != null && session.getString("numSocio").equals(numSocio) ? session : null;
    }

    /** The member's sessions still open, started today. */
    private static List<JSONObject> openSessions(Store store, String numSocio, int idPlanoTreino) throws JSONException {
        List<JSONObject> open = new ArrayList<>();
        for (JSONObject s : store.rows("trainingSessions", "numSocio", numSocio)) {
            if (s.getInt("id_planoTreino") == idPlanoTreino && s.isNull("data_finalizacao")
                    && s.getString("data_registo").startsWith(LocalDate.now().toString())) {
                open.add(s);
            }
        }
        return open;
    }

    /** At log-in: the plan of the member's latest session (the training menu opens it), and a session left open. */
    private void lastPlans(JSONObject reply, JSONObject client, Store store) throws Exception {
        List<JSONObject> sessions = store.rows("trainingSessions", "numSocio", client.getString("numSocio"));
        sessions.sort(Comparator.comparing(s -> s.optString("data_registo")));
        for (int i = sessions.size() - 1; i >= 0; i--) {
            JSONObject plan = store.find("trainingPlans", "id_planoTreino", sessions.get(i).get("id_planoTreino"));
            if (plan != null) {
                reply.put("lastOpenPlan", TrainingPlanApi.planRow(store, plan));
                return;
            }
        }
    }

    private static JSONObject evolutionType(Store store, Object idRelacao) throws JSONException {
        return store.find("evolutionTypes", "idRelacaoEvolucaoGruposTreino", idRelacao);
    }

    /** A record as lastRecords holds it. */
    private static JSONObject recordRow(Store store, JSONObject record) throws JSONException {
        JSONObject type = evolutionType(store, record.get("fk_idRelacaoEvolucaoGruposTreino"));
        return new JSONObject()
                .put("id", record.getInt("id"))
                .put("fk_idRelacaoEvolucaoGruposTreino", record.getInt("fk_idRelacaoEvolucaoGruposTreino"))
                .put("registo", record.getString("registo"))
                .put("idEvolucoesTreino", type.getInt("idEvolucoesTreino"))
                .put("descricao", type.getString("descricao"))
                .put("iconName", type.getString("iconName"))
                .put("abreviaturaDescricao", type.getString("abreviaturaDescricao"))
                .put("serie", record.getInt("serie"))
                .put("fk_idClientesHistoricoTreinosAtividadesGrupo", record.getInt("fk_idClientesHistoricoTreinosAtividadesGrupo"));
    }

    /** The member's records of one exercise, oldest first. */
    private static List<JSONObject> records(Store store, String numSocio, int type, Object idMaq) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject record : store.rows("evolutionRecords", "numSocio", numSocio)) {
            if (record.getInt("type") == type && record.get("idExercicio").toString().equals(idMaq.toString())) {
                found.add(record);
            }
        }
        found.sort(Comparator.comparing((JSONObject rec) -> rec.optString("data")).thenComparingInt(rec -> rec.optInt("id")));
        return found;
    }

    /** An exercise of a plan joined with the catalogue, with its last records and its state in the session. */
    private static JSONObject exerciseRow(Store store, String numSocio, JSONObject row, JSONObject session, Integer onlySession) throws JSONException {
        int type = row.getInt("typePlan");
        JSONObject exercise = exercise(store, type, row.get("id"));
        JSONObject group = store.find("muscleGroups", "idGruposMusculares", exercise.opt("fk_idGruposMusculares"));
        JSONObject out = new JSONObject()
                .put("id_planoExercicio", String.valueOf(row.getInt("id_planoExercicio")))
                .put("typePlan", String.valueOf(type))
                .put("plano", row.getString("plano"))
                .put("sequencia", row.get("sequencia").toString())
                .put("id", exercise.get("idMaq").toString())
                .put("nome", exercise.getString("nome"))
                .put("especificacao", exercise.optString("especificacao"))
                .put("observacoes", row.optString("observacoes"))
                .put("numeroMaq", exercise.optString("numeroMaq", "0"))
                .put("hasVideo", exercise.optString("hasVideo", "0"))
                .put("idGruposMusculares", group == null ? 0 : group.getInt("idGruposMusculares"))
                .put("descricao", group == null ? "" : group.getString("descricao"))
                .put("id_along", row.optString("alongamento"));
        for (String param : PARAMS[type]) {
            out.put(param, row.optString(param));
        }
        for (String reg : new String[]{"regCarga", "regRepeticoes", "regCargaRM", "regDistancia", "regCalorias", "regFC"}) {
            out.put(reg, exercise.optString(reg, "0"));
        }
        // the muscles it works: its own muscle group leads ("agonist"), the ones it helps follow ("synergist")
        JSONArray grupos = new JSONArray();
        if (group != null) {
            grupos.put(new JSONObject().put("idGruposMusculares", group.getInt("idGruposMusculares"))
                    .put("descricao", group.getString("descricao")).put("tag", "agonist"));
        }
        JSONArray synergists = exercise.optJSONArray("gruposSinergistas");
        for (int i = 0; synergists != null && i < synergists.length(); i++) {
            JSONObject muscle = store.find("muscleGroups", "idGruposMusculares", synergists.get(i));
            if (muscle != null) {
                grupos.put(new JSONObject().put("idGruposMusculares", muscle.getInt("idGruposMusculares"))
                        .put("descricao", muscle.getString("descricao")).put("tag", "synergist"));
            }
        }
        out.put("grupos", grupos);

        boolean done = false;
        if (session != null) {
            for (JSONObject f : store.rows("finishedExercises", "fk_idClientesHistoricoTreinosAtividadesGrupo", session.get("idClientesHistoricoTreinosAtividadesGrupo"))) {
                done |= f.getInt("type") == type && f.get("sequencia").toString().equals(row.get("sequencia").toString())
                        && f.get("id_maqExercicio").toString().equals(row.get("id").toString());
            }
        }
        out.put("finalizado", done ? "1" : "0");

        // the latest value of each parameter and series
        JSONArray last = new JSONArray();
        List<JSONObject> records = records(store, numSocio, type, row.get("id"));
        List<String> seen = new ArrayList<>();
        for (int i = records.size() - 1; i >= 0; i--) {
            JSONObject record = records.get(i);
            if (onlySession != null && record.getInt("fk_idClientesHistoricoTreinosAtividadesGrupo") != onlySession) {
                continue;
            }
            String key = record.get("fk_idRelacaoEvolucaoGruposTreino") + "/" + record.get("serie");
            if (!seen.contains(key)) {
                seen.add(key);
                last.put(recordRow(store, record));
            }
        }
        return out.put("lastRecords", last);
    }

    // ---- the plan ----

    /**
     * One plan with its letters, exercises, last records and today's open sessions; with
     * idClientesHistoricoTreinosAtividadesGrupo, the plan of that past session with its records.
     */
    private JSONObject plan(Request r) throws Exception {
        String numSocio = r.member().getString("numSocio");
        JSONObject reply = new JSONObject();
        JSONObject resume = null;
        JSONObject plan;
        if (!r.get("idClientesHistoricoTreinosAtividadesGrupo").isEmpty()) {
            resume = session(r.store, numSocio, r.get("idClientesHistoricoTreinosAtividadesGrupo"));
            plan = resume == null ? null : r.store.find("trainingPlans", "id_planoTreino", resume.get("id_planoTreino"));
        } else {
            plan = ownPlan(r.store, numSocio, r.get("id_planoTreino"));
        }
        if (plan == null) {
            return reply.put("successGetTrainingPlanInformationById", 0).put("title", "Plano de treino").put("message", "O plano não existe.");
        }
        int id = plan.getInt("id_planoTreino");
        JSONObject employee = r.store.find("employees", "numFuncionario", plan.opt("numFuncionario"));
        JSONObject objective = r.store.find("objectives", "idObjetivo", plan.opt("fk_idObjectivo"));
        JSONObject planRow = TrainingPlanApi.planRow(r.store, plan);
        JSONObject data = new JSONObject()
                .put("Objectivo", objective == null ? "" : objective.getString("descricao"))
                .put("inicio", plan.getString("inicio"))
                .put("fim", plan.getString("fim"))
                .put("Professor", employee == null ? "null" : employee.getString("nickname"))
                .put("numFuncionario", employee == null ? "null" : employee.get("numFuncionario").toString())
                .put("email", employee == null ? "" : employee.optString("email"))
                .put("metodoTreino", planRow.getString("metodoTreino")).put("modoAplicacao", planRow.getString("modoAplicacao"))
                .put("tipoTrabalhoMuscular", planRow.getString("tipoTrabalhoMuscular"))
                .put("intensidade", plan.optString("intensidade"))
                .put("altura", plan.optString("altura")).put("peso", plan.optString("peso"))
                .put("massa_gorda", plan.optString("massa_gorda", "null"))
                .put("frequencia", plan.optString("frequencia"))
                .put("observacoes", plan.optString("observacoes"));
        for (String flag : new String[]{"cifose", "hiperlordose", "escleose", "costa_plana", "genorecurvado", "genoflexo",
                "genovalgo", "genovaro", "pe_plano", "pe_cavo", "pe_supinado", "pe_pronado", "pe_abduto", "pe_convergente"}) {
            data.put(flag, plan.optString(flag, "0"));
        }

        List<JSONObject> open = openSessions(r.store, numSocio, id);
        JSONArray openPlans = new JSONArray();
        for (JSONObject s : open) {
            openPlans.put(new JSONObject().put("nome", s.getString("plano"))
                    .put("idClientesHistoricoTreinosAtividadesGrupo", s.getInt("idClientesHistoricoTreinosAtividadesGrupo"))
                    .put("data_registo", s.getString("data_registo")));
        }
        List<JSONObject> rows = r.store.rows("planExercises", "fk_idPlanoTreino", id);
        rows.sort(Comparator.comparing((JSONObject e) -> e.optString("plano")).thenComparingInt(e -> e.optInt("sequencia")));
        JSONArray letters = new JSONArray();
        JSONArray exercises = new JSONArray();
        List<String> seen = new ArrayList<>();
        for (JSONObject row : rows) {
            String letter = row.getString("plano");
            if (!seen.contains(letter)) {
                seen.add(letter);
                letters.put(new JSONObject().put("plano", letter));
            }
            if (resume != null && !letter.equals(resume.getString("plano"))) {
                continue;
            }
            JSONObject session = resume;
            for (JSONObject s : open) {
                if (s.getString("plano").equals(letter)) {
                    session = s;
                }
            }
            exercises.put(exerciseRow(r.store, numSocio, row, session,
                    resume == null ? null : resume.getInt("idClientesHistoricoTreinosAtividadesGrupo")));
        }
        JSONArray types = new JSONArray();
        for (JSONObject type : all(r.store, "evolutionTypes")) {
            types.put(new JSONObject(type.toString()));
        }
        reply.put("successGetTrainingPlanInformationById", 1)
                .put("id_planoTreino", id)
                .put("numEsquema", String.valueOf(plan.getInt("numEsquema")))
                .put("currDateTime", Store.now())
                .put("defaultPlan", seen.isEmpty() ? "A" : seen.get(0))
                .put("defaultVideoLink", r.store.config().optString("defaultVideoLink"))
                .put("getOpenPlans", openPlans)
                .put("getNumberTrainingPlans", letters)
                .put("getDataTrainingPlan", new JSONArray().put(data))
                .put("planExercises", exercises)
                .put("evolutionsTypes", types);
        if (resume != null) {
            reply.put("data_registo", resume.getString("data_registo"))
                    .put("data_finalizacao", resume.isNull("data_finalizacao") ? "null" : resume.getString("data_finalizacao"));
        }
        return reply;
    }

    /** Marks the plan read; answers how many of the member's plans are still unread. */
    private JSONObject read(Request r) throws Exception {
        String numSocio = r.member().getString("numSocio");
        JSONObject plan = ownPlan(r.store, numSocio, r.get("fk_idPlanoTreino"));
        if (plan == null) {
            return new JSONObject().put("successSetTrainingPlanMessageAsReaded", "0");
        }
        plan.put("lido", 1);
        int unread = 0;
        for (JSONObject p : r.store.rows("trainingPlans", "numSocio", numSocio)) {
            unread += p.optInt("lido", 1) == 0 ? 1 : 0;
        }
        return new JSONObject().put("successSetTrainingPlanMessageAsReaded", "1").put("totalUnread", String.valueOf(unread));
    }

    // ---- the session ----

    private JSONObject start(Request r) throws Exception {
        String numSocio = r.member().getString("numSocio");
        JSONObject plan = ownPlan(r.store, numSocio, r.get("id_planoTreino"));
        String letter = r.get("plano");
        if (plan == null || r.store.rows("planExercises", "fk_idPlanoTreino", plan.getInt("id_planoTreino")).stream()
                .noneMatch(e -> e.optString("plano").equals(letter))) {
            return new JSONObject().put("successStartTrainningPlan", "0");
        }
        String now = Store.now();
        JSONObject session = r.store.insert("trainingSessions", new JSONObject()
                .put("idClientesHistoricoTreinosAtividadesGrupo", r.store.nextId("trainingSessions", "idClientesHistoricoTreinosAtividadesGrupo"))
                .put("numSocio", numSocio)
                .put("id_planoTreino", plan.getInt("id_planoTreino"))
                .put("plano", letter)
                .put("data_registo", now)
                .put("data_finalizacao", JSONObject.NULL));
        return new JSONObject().put("successStartTrainningPlan", "1").put("currDateTime", now).put("data_registo", now)
                .put("fk_idClientesHistoricoTreinosAtividadesGrupo", session.getInt("idClientesHistoricoTreinosAtividadesGrupo"));
    }

    /** Stores one record (an empty value deletes it); false when the parameter is unknown. */
    private static boolean store(Store store, String numSocio, int sessionId, JSONObject posted) throws JSONException {
        if (evolutionType(store, posted.optInt("fk_idRelacaoEvolucaoGruposTreino")) == null) {
            return false;
        }
        JSONObject existing = null;
        for (JSONObject rec : store.rows("evolutionRecords", "fk_idClientesHistoricoTreinosAtividadesGrupo", sessionId)) {
            if (rec.getInt("type") == posted.optInt("type") && rec.get("idExercicio").toString().equals(posted.optString("idExercicio"))
                    && rec.getInt("fk_idRelacaoEvolucaoGruposTreino") == posted.optInt("fk_idRelacaoEvolucaoGruposTreino")
                    && rec.getInt("serie") == posted.optInt("serie")) {
                existing = rec;
            }
        }
        String value = posted.optString("registo");
        if (value.isEmpty()) {
            if (existing != null) {
                remove(store, "evolutionRecords", existing);
            }
        } else if (existing != null) {
            existing.put("registo", value);
        } else {
            store.insert("evolutionRecords", new JSONObject()
                    .put("id", store.nextId("evolutionRecords", "id"))
                    .put("numSocio", numSocio)
                    .put("fk_idClientesHistoricoTreinosAtividadesGrupo", sessionId)
                    .put("type", posted.optInt("type"))
                    .put("idExercicio", posted.optString("idExercicio"))
                    .put("fk_idRelacaoEvolucaoGruposTreino", posted.optInt("fk_idRelacaoEvolucaoGruposTreino"))
                    .put("serie", posted.optInt("serie"))
                    .put("registo", value)
                    .put("data", LocalDate.now().toString()));
        }
        return true;
    }

    private JSONObject addSeries(Request r) throws Exception {
        String numSocio = r.member().getString("numSocio");
        JSONObject session = session(r.store, numSocio, r.get("fk_idClientesHistoricoTreinosAtividadesGrupo"));
        JSONArray list = r.body.optJSONArray("listOfEvolution");
        if (session == null || list == null) {
            return new JSONObject().put("successAddEvolutionBySeries", "0");
        }
        for (int i = 0; i < list.length(); i++) {
            if (!store(r.store, numSocio, session.getInt("idClientesHistoricoTreinosAtividadesGrupo"), list.getJSONObject(i))) {
                return new JSONObject().put("successAddEvolutionBySeries", "0");
            }
        }
        return new JSONObject().put("successAddEvolutionBySeries", "1");
    }

    private static void markDone(Store store, JSONObject session, JSONObject posted) throws JSONException {
        unmarkDone(store, session, posted);
        store.insert("finishedExercises", new JSONObject()
                .put("fk_idClientesHistoricoTreinosAtividadesGrupo", session.getInt("idClientesHistoricoTreinosAtividadesGrupo"))
                .put("type", posted.optInt("type"))
                .put("sequencia", posted.optString("sequencia"))
                .put("id_maqExercicio", posted.optString("id_maqExercicio")));
    }

    private static void unmarkDone(Store store, JSONObject session, JSONObject posted) throws JSONException {
        for (JSONObject f : store.rows("finishedExercises", "fk_idClientesHistoricoTreinosAtividadesGrupo", session.get("idClientesHistoricoTreinosAtividadesGrupo"))) {
            if (f.getInt("type") == posted.optInt("type") && f.getString("sequencia").equals(posted.optString("sequencia"))
                    && f.getString("id_maqExercicio").equals(posted.optString("id_maqExercicio"))) {
                remove(store, "finishedExercises", f);
            }
        }
    }

    private JSONObject markDone(Request r) throws Exception {
        JSONObject session = session(r.store, r.member().getString("numSocio"), r.get("fk_idClientesHistoricoTreinosAtividadesGrupo"));
        if (session == null || !session.isNull("data_finalizacao")) {
            return new JSONObject().put("successUpdateExerciseFinalizedState", "0");
        }
        markDone(r.store, session, r.body);
        return new JSONObject().put("successUpdateExerciseFinalizedState", "1");
    }

    private JSONObject unmarkDone(Request r) throws Exception {
        JSONObject session = session(r.store, r.member().getString("numSocio"), r.get("fk_idClientesHistoricoTreinosAtividadesGrupo"));
        if (session != null) {
            unmarkDone(r.store, session, r.body);
        }
        return new JSONObject().put("successRemoveElementFinalisedState", session == null ? "0" : "1");
    }

    /** Closes the session; with the lists, marks those exercises done and stores their records. */
    private JSONObject finish(Request r) throws Exception {
        String numSocio = r.member().getString("numSocio");
        JSONObject session = session(r.store, numSocio, r.get("fk_idClientesHistoricoTreinosAtividadesGrupo"));
        if (session == null || !session.isNull("data_finalizacao")) {
            return new JSONObject().put("successFinishTrainingPlanOfClient", "0").put("message", "O treino já não está a decorrer.");
        }
        JSONArray exercises = r.body.optJSONArray("listOfExercises");
        for (int i = 0; exercises != null && i < exercises.length(); i++) {
            markDone(r.store, session, exercises.getJSONObject(i));
        }
        JSONArray evolutions = r.body.optJSONArray("listOfEvolution");
        for (int i = 0; evolutions != null && i < evolutions.length(); i++) {
            store(r.store, numSocio, session.getInt("idClientesHistoricoTreinosAtividadesGrupo"), evolutions.getJSONObject(i));
        }
        session.put("data_finalizacao", Store.now());
        return new JSONObject().put("successFinishTrainingPlanOfClient", "1");
    }

    // ---- evolution ----

    private JSONObject lastRecord(Request r) throws Exception {
        String numSocio = r.member().getString("numSocio");
        JSONObject type = evolutionType(r.store, r.get("fk_idRelacaoEvolucaoGruposTreino"));
        String value = "";
        for (JSONObject rec : records(r.store, numSocio, Integer.parseInt(r.get("type")), r.get("fk_idMaq"))) {
            if (rec.get("fk_idRelacaoEvolucaoGruposTreino").toString().equals(r.get("fk_idRelacaoEvolucaoGruposTreino"))) {
                value = rec.getString("registo");
            }
        }
        return new JSONObject().put("successGetLastRegOfEvolutionsByParameterAndPlan", "1").put("valor", value)
                .put("abreviatura", type == null ? "" : type.getString("abreviaturaDescricao"));
    }

    private JSONObject recordHistory(Request r) throws Exception {
        String numSocio = r.member().getString("numSocio");
        int group = Integer.parseInt(r.get("type"));
        JSONArray history = new JSONArray();
        List<JSONObject> records = records(r.store, numSocio, group, r.get("fk_idMaq"));
        for (int i = records.size() - 1; i >= 0; i--) {
            JSONObject rec = records.get(i);
            if (!rec.get("fk_idRelacaoEvolucaoGruposTreino").toString().equals(r.get("fk_idRelacaoEvolucaoGruposTreino"))) {
                continue;
            }
            JSONObject session = r.store.find("trainingSessions", "idClientesHistoricoTreinosAtividadesGrupo", rec.get("fk_idClientesHistoricoTreinosAtividadesGrupo"));
            JSONObject plan = session == null ? null : r.store.find("trainingPlans", "id_planoTreino", session.get("id_planoTreino"));
            history.put(new JSONObject()
                    .put("id", rec.getInt("id"))
                    .put("fk_idClientesHistoricoTreinosAtividadesGrupo", rec.getInt("fk_idClientesHistoricoTreinosAtividadesGrupo"))
                    .put("abreviaturaDescricao", evolutionType(r.store, rec.get("fk_idRelacaoEvolucaoGruposTreino")).getString("abreviaturaDescricao"))
                    .put("data", rec.getString("data"))
                    .put("nome", session == null ? "" : session.getString("plano"))
                    .put("fk_numFuncionario", plan == null ? 0 : plan.optInt("numFuncionario"))
                    .put("serie", String.valueOf(rec.get("serie")))
                    .put("valor", rec.getString("registo")));
        }
        JSONArray parameters = new JSONArray();
        for (JSONObject type : all(r.store, "evolutionTypes")) {
            if (type.getInt("idGruposPlanoTreino") == group) {
                parameters.put(new JSONObject().put("id", type.getInt("idRelacaoEvolucaoGruposTreino")).put("desc", type.getString("descricao"))
                        .put("selected", type.get("idRelacaoEvolucaoGruposTreino").toString().equals(r.get("fk_idRelacaoEvolucaoGruposTreino"))));
            }
        }
        JSONArray filters = new JSONArray()
                .put(new JSONObject().put("id", 1).put("desc", "Parâmetro").put("type", 1).put("order", 1).put("listOptions", parameters))
                .put(new JSONObject().put("id", 2).put("desc", "Datas").put("type", 7).put("order", 2).put("listOptions", new JSONArray()));
        return new JSONObject().put("successGetHistoricOfEvolutions", "1").put("arrayHistory", history).put("filters", filters);
    }

    /** The chart page of an exercise's parameter: the member's latest records (limite or nDates of them, in the dates given) as a table. */
    private String evolutionChart(Request r) throws Exception {
        JSONObject type = evolutionType(r.store, r.get("typeFilter"));
        if (type == null || r.get("type").isEmpty()) {
            return "<html><body></body></html>";
        }
        String from = r.get("dataInicial");
        String to = r.get("dataFinal");
        String limite = r.get("limite").isEmpty() ? r.get("nDates") : r.get("limite");
        int limit = limite.isEmpty() ? 0 : Integer.parseInt(limite);
        List<JSONObject> shown = new ArrayList<>();
        for (JSONObject rec : records(r.store, r.get("numSocio"), Integer.parseInt(r.get("type")), r.get("fk_idMaq"))) {
            String day = rec.getString("data");
            if (rec.get("fk_idRelacaoEvolucaoGruposTreino").toString().equals(r.get("typeFilter"))
                    && (from.isEmpty() || day.compareTo(from) >= 0) && (to.isEmpty() || day.compareTo(to) <= 0)) {
                shown.add(rec);
            }
        }
        StringBuilder rows = new StringBuilder();
        for (JSONObject rec : shown.subList(limit > 0 ? Math.max(0, shown.size() - limit) : 0, shown.size())) {
            rows.append("<tr><td>").append(rec.getString("data")).append("</td><td>S").append(rec.get("serie")).append("</td><td>")
                    .append(EvaluationApi.html(rec.getString("registo"))).append(' ').append(EvaluationApi.html(type.getString("abreviaturaDescricao")))
                    .append("</td></tr>");
        }
        return "<html><body><h3>" + EvaluationApi.html(type.getString("descricao")) + "</h3><table>" + rows + "</table></body></html>";
    }

    private JSONObject ownRecord(Request r, Object id) throws Exception {
        JSONObject rec = r.store.find("evolutionRecords", "id", id);
        return rec != null && rec.getString("numSocio").equals(r.member().getString("numSocio")) ? rec : null;
    }

    private JSONObject updateRecord(Request r) throws Exception {
        JSONObject rec = ownRecord(r, r.get("idRegist"));
        if (rec == null || r.get("value").trim().isEmpty()) {
            return new JSONObject().put("successUpdateEvolutions", 0).put("title", "Registo").put("message", "O registo não pode ser alterado.");
        }
        rec.put("registo", r.get("value").trim());
        return new JSONObject().put("successUpdateEvolutions", 1);
    }

    private JSONObject deleteRecords(Request r) throws Exception {
        JSONArray ids = r.body.optJSONArray("idsToDelete");
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject rec = ownRecord(r, ids.get(i));
            if (rec == null) {
                return new JSONObject().put("successDeleteEvolutionsNew", "0").put("title", "Registo").put("message", "O registo não existe.");
            }
            found.add(rec);
        }
        for (JSONObject rec : found) {
            remove(r.store, "evolutionRecords", rec);
        }
        return new JSONObject().put("successDeleteEvolutionsNew", found.isEmpty() ? "0" : "1");
    }

    // ---- notes ----

    private JSONObject notes(Request r) throws Exception {
        String numSocio = r.member().getString("numSocio");
        List<JSONObject> notes = new ArrayList<>();
        for (JSONObject note : r.store.rows("exerciseNotes", "numSocio", numSocio)) {
            if (note.get("type").toString().equals(r.get("type")) && note.get("idMaq").toString().equals(r.get("id"))) {
                notes.add(note);
            }
        }
        notes.sort(Comparator.comparing((JSONObject n) -> n.optString("dataRegisto")).reversed());
        JSONArray rows = new JSONArray();
        for (JSONObject note : notes) {
            rows.put(new JSONObject(note.toString()));
        }
        return new JSONObject().put("successGetAllNotesOfExerciseByClient", "1").put("getAllNotesOfExerciseByClient", rows);
    }

    private static JSONObject noteFailure(String message) throws JSONException {
        return new JSONObject().put("successExecuteNoteOperationToExerciseByClient", "0").put("title", "Notas").put("message", message);
    }

    private JSONObject noteOperation(Request r) throws Exception {
        String numSocio = r.member().getString("numSocio");
        String operation = r.get("operation");
        if (operation.equals("delete") || operation.equals("updatePin")) {
            List<JSONObject> notes = new ArrayList<>();
            for (String id : r.get("id").split(",")) {
                JSONObject note = r.store.find("exerciseNotes", "idRelacaoMaquinaClienteNotas", id.trim());
                if (note == null || !note.getString("numSocio").equals(numSocio)) {
                    return noteFailure("A nota não existe.");
                }
                notes.add(note);
            }
            for (JSONObject note : notes) {
                if (operation.equals("delete")) {
                    remove(r.store, "exerciseNotes", note);
                } else {
                    note.put("pinned", r.body.optInt("pinned"));
                }
            }
        } else if (r.get("nota").trim().isEmpty()) {
            return noteFailure("Escreva a nota.");
        } else if (operation.equals("update")) {
            JSONObject note = r.store.find("exerciseNotes", "idRelacaoMaquinaClienteNotas", r.get("idRelacaoMaquinaClienteNotas"));
            if (note == null || !note.getString("numSocio").equals(numSocio)) {
                return noteFailure("A nota não existe.");
            }
            note.put("nota", r.get("nota"));
        } else {
            r.store.insert("exerciseNotes", new JSONObject()
                    .put("idRelacaoMaquinaClienteNotas", r.store.nextId("exerciseNotes", "idRelacaoMaquinaClienteNotas"))
                    .put("numSocio", numSocio)
                    .put("type", r.body.optInt("type"))
                    .put("idMaq", r.body.optInt("id"))
                    .put("nota", r.get("nota"))
                    .put("dataRegisto", Store.now())
                    .put("pinned", 0));
        }
        return new JSONObject().put("successExecuteNoteOperationToExerciseByClient", "1");
    }

    // ---- training days ----

    private JSONObject trainingDays(Request r) throws Exception {
        String numSocio = r.member().getString("numSocio");
        JSONArray days = new JSONArray();
        for (JSONObject day : r.store.rows("trainingDays", "numSocio", numSocio)) {
            days.put(new JSONObject().put("diaSemana", day.getInt("diaSemana")));
        }
        return new JSONObject().put("successGetAllTrainningDaysOfClient", 1).put("getAllTrainningDaysOfClient", days);
    }

    private JSONObject updateTrainingDays(Request r) throws Exception {
        String numSocio = r.member().getString("numSocio");
        JSONArray days = r.body.optJSONArray("diasSemana");
        if (days == null) {
            return new JSONObject().put("successUpdateTrainningDaysOfClient", 0);
        }
        for (JSONObject day : r.store.rows("trainingDays", "numSocio", numSocio)) {
            remove(r.store, "trainingDays", day);
        }
        for (int i = 0; i < days.length(); i++) {
            r.store.insert("trainingDays", new JSONObject().put("numSocio", numSocio).put("diaSemana", days.getInt(i)));
        }
        return new JSONObject().put("successUpdateTrainningDaysOfClient", 1);
    }
}
