/*
 * Stand-in for the gym's REST server (not part of the app): goals (apiGoals.php). The goal
 * catalogue, its units, criteria, periods and statuses, the trainers' goals and the members' last
 * measured values come from the seed (seed-goals.json); members create, edit, cancel and delete
 * their own goals (fk_idTipoMetas 2). A goal in progress or scheduled takes its status from its
 * dates each time it is read: 4 before its start, 2 after its deadline, else 3.
 */
package gymserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class GoalsApi implements GymServer.Area {

    private static final DateTimeFormatter LIST_DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    private static final int OWN = 2;
    private static final int NO_END_DATE = 5;

    @Override
    public void register(GymServer server) {
        server.on("apiGoals.php?method=getClientGoalsOfClientAndProfMobile", this::clientGoals);
        server.on("apiGoals.php?method=getAllHistoricOfGoalsByModuleForClient", this::history);
        server.on("apiGoals.php?method=getGoalsConfigurations", this::configurations);
        server.on("apiGoals.php?method=createClientGoalByClient", r -> save(r, false));
        server.on("apiGoals.php?method=updateClientGoalByClient", r -> save(r, true));
        server.on("apiGoals.php?method=cancelGoalByClient", this::cancel);
        server.on("apiGoals.php?method=deleteGoalByClient", this::delete);
    }

    private static List<JSONObject> all(Store store, String table) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray array = store.table(table);
        for (int i = 0; i < array.length(); i++) {
            rows.add(array.getJSONObject(i));
        }
        return rows;
    }

    private static String text(JSONObject row, String field) {
        return row == null || row.isNull(field) ? null : row.optString(field);
    }

    private static LocalDate date(JSONObject row, String field) {
        String value = text(row, field);
        return value == null || value.isEmpty() ? null : LocalDate.parse(value);
    }

    /** The stored status, or for a goal in progress or scheduled, the one its dates give today. */
    private static int status(JSONObject goal) throws JSONException {
        int status = goal.getInt("fk_idStatusMetas");
        if (status != 3 && status != 4) {
            return status;
        }
        LocalDate today = LocalDate.now();
        LocalDate end = date(goal, "dataLimite");
        if (today.isBefore(date(goal, "dataInicio"))) {
            return 4;
        }
        return end != null && today.isAfter(end) ? 2 : 3;
    }

    /** The member's goals, newest start first. */
    private static List<JSONObject> goalsOf(Store store, String numSocio) throws JSONException {
        List<JSONObject> goals = store.rows("clientGoals", "fk_numSocio", numSocio);
        goals.sort(Comparator.comparing((JSONObject g) -> g.optString("dataInicio")).reversed());
        return goals;
    }

    /** The member's last measured value for a catalogue goal, or null. */
    private static Object currentValue(Store store, String numSocio, int idMetas) throws JSONException {
        JSONObject last = null;
        for (JSONObject record : store.rows("goalRecords", "numSocio", numSocio)) {
            if (record.getInt("fk_idMetas") == idMetas && (last == null || record.getString("data").compareTo(last.getString("data")) > 0)) {
                last = record;
            }
        }
        return last == null ? JSONObject.NULL : last.get("valor").toString();
    }

    private static Object orNull(Object value) {
        return value == null ? JSONObject.NULL : value;
    }

    private static String creator(Store store, JSONObject goal, JSONObject member) throws JSONException {
        if (goal.optInt("fk_idTipoMetas") == OWN) {
            return member.optString("nome");
        }
        JSONObject employee = store.find("employees", "numFuncionario", goal.opt("fk_numFuncionario"));
        return employee == null ? "" : employee.getString("nickname");
    }

    /** G1: every catalogue goal with each of the member's goals for it, or once with no value. */
    private JSONObject clientGoals(Request r) throws Exception {
        JSONObject member = r.member();
        String numSocio = member.getString("numSocio");
        Store store = r.store;
        LocalDate today = LocalDate.now();
        JSONArray rows = new JSONArray();
        for (JSONObject meta : all(store, "goalCatalogue")) {
            int idMetas = meta.getInt("idMetas");
            JSONObject module = store.find("goalModules", "idModulos", meta.get("fk_idModulos"));
            Object current = currentValue(store, numSocio, idMetas);
            List<JSONObject> goals = new ArrayList<>();
            for (JSONObject goal : goalsOf(store, numSocio)) {
                if (goal.getInt("fk_idMetas") == idMetas) {
                    goals.add(goal);
                }
            }
            if (goals.isEmpty()) {
                JSONObject unit = store.find("goalUnits", "idUnidadeMetas", meta.getJSONArray("unidades").get(0));
                rows.put(new JSONObject()
                        .put("nomeMeta", meta.getString("descricao")).put("idMetas", String.valueOf(idMetas))
                        .put("nomeModulo", module.getString("descricao")).put("fk_idModulos", meta.get("fk_idModulos").toString())
                        .put("dataCriacao", JSONObject.NULL).put("dataInicio", JSONObject.NULL).put("dataLimite", JSONObject.NULL)
                        .put("valorMeta", JSONObject.NULL).put("abreviatura", unit.getString("abreviatura"))
                        .put("statusMeta", JSONObject.NULL).put("fk_idStatusMetas", JSONObject.NULL)
                        .put("periocidade", JSONObject.NULL).put("criterioComparacao", JSONObject.NULL).put("nickname", JSONObject.NULL)
                        .put("diffDays", JSONObject.NULL).put("simbolo", JSONObject.NULL).put("dataConclusao", JSONObject.NULL)
                        .put("diffDaysFinishGoal", JSONObject.NULL).put("diffDaysInitGoal", JSONObject.NULL)
                        .put("valorAtualCliente", current).put("fk_idTipoMetas", 0));
            }
            for (JSONObject goal : goals) {
                int status = status(goal);
                LocalDate start = date(goal, "dataInicio");
                LocalDate end = date(goal, "dataLimite");
                LocalDate done = date(goal, "dataConclusao");
                JSONObject unit = store.find("goalUnits", "idUnidadeMetas", goal.get("fk_idUnidadeMetas"));
                JSONObject criterion = store.find("goalCriteria", "idCriterioComparacao", goal.get("fk_idCriterioComparacao"));
                JSONObject period = store.find("goalPeriods", "idPeriodicidade", goal.get("fk_idPeriodicidade"));
                JSONObject statusRow = store.find("goalStatuses", "idStatusMetas", status);
                rows.put(new JSONObject()
                        .put("nomeMeta", meta.getString("descricao")).put("idMetas", String.valueOf(idMetas))
                        .put("nomeModulo", module.getString("descricao")).put("fk_idModulos", meta.get("fk_idModulos").toString())
                        .put("dataCriacao", LocalDate.parse(goal.getString("dataCriacao")).format(LIST_DATE))
                        .put("dataInicio", start.format(LIST_DATE))
                        .put("dataLimite", end == null ? JSONObject.NULL : end.format(LIST_DATE))
                        .put("valorMeta", goal.get("valorMeta").toString())
                        .put("abreviatura", unit.getString("abreviatura"))
                        .put("statusMeta", statusRow.getString("descricao")).put("fk_idStatusMetas", String.valueOf(status))
                        .put("periocidade", period.getString("descricao"))
                        .put("criterioComparacao", criterion.getString("descricao")).put("simbolo", criterion.getString("simbolo"))
                        .put("nickname", creator(store, goal, member))
                        .put("diffDays", status == 3 && end != null ? String.valueOf(ChronoUnit.DAYS.between(today, end)) : JSONObject.NULL)
                        .put("dataConclusao", done == null ? JSONObject.NULL : done.format(LIST_DATE))
                        .put("diffDaysFinishGoal", status == 1 ? String.valueOf(done == null || end == null ? 0 : ChronoUnit.DAYS.between(done, end)) : JSONObject.NULL)
                        .put("diffDaysInitGoal", status == 4 ? String.valueOf(ChronoUnit.DAYS.between(today, start)) : JSONObject.NULL)
                        .put("valorAtualCliente", current)
                        .put("fk_idTipoMetas", goal.getInt("fk_idTipoMetas"))
                        .put("idMetasClientes", goal.getInt("idMetasClientes"))
                        .put("fk_idCriterioComparacao", goal.getInt("fk_idCriterioComparacao"))
                        .put("fk_idPeriodicidade", goal.getInt("fk_idPeriodicidade"))
                        .put("fk_idUnidadeMetas", goal.getInt("fk_idUnidadeMetas")));
            }
        }
        return new JSONObject().put("successGetClientGoalsMobile", rows.length() == 0 ? "0" : "1").put("getClientGoalsMobile", rows);
    }

    private static JSONObject filter(int id, String desc, int order, JSONArray options) throws JSONException {
        return new JSONObject().put("id", id).put("desc", desc).put("type", 1).put("order", order).put("listOptions", options);
    }

    private static JSONObject option(Object id, String desc) throws JSONException {
        return new JSONObject().put("id", id).put("desc", desc);
    }

    /** G2: the member's goals with their dates as stored, the catalogue and the filters. */
    private JSONObject history(Request r) throws Exception {
        JSONObject member = r.member();
        String numSocio = member.getString("numSocio");
        Store store = r.store;

        JSONArray areas = new JSONArray();
        for (JSONObject module : all(store, "goalModules")) {
            areas.put(option(module.get("idModulos"), module.getString("descricao")));
        }
        JSONArray states = new JSONArray();
        for (JSONObject status : all(store, "goalStatuses")) {
            states.put(option(status.get("idStatusMetas"), status.getString("descricao")));
        }
        JSONArray filters = new JSONArray()
                .put(filter(1, "Tipo", 1, new JSONArray().put(option(1, "Do professor")).put(option(OWN, "Minhas"))))
                .put(filter(2, "Área", 2, areas))
                .put(filter(3, "Estado", 3, states));

        JSONArray catalogue = new JSONArray();
        for (JSONObject meta : all(store, "goalCatalogue")) {
            JSONObject unit = store.find("goalUnits", "idUnidadeMetas", meta.getJSONArray("unidades").get(0));
            catalogue.put(new JSONObject().put("idMetas", meta.getInt("idMetas")).put("fk_idModulos", meta.getInt("fk_idModulos"))
                    .put("descricao", meta.getString("descricao"))
                    .put("valorAtualCliente", currentValue(store, numSocio, meta.getInt("idMetas")))
                    .put("unidade", unit.getString("abreviatura")));
        }

        JSONArray goals = new JSONArray();
        for (JSONObject goal : goalsOf(store, numSocio)) {
            int status = status(goal);
            JSONObject meta = store.find("goalCatalogue", "idMetas", goal.get("fk_idMetas"));
            JSONObject unit = store.find("goalUnits", "idUnidadeMetas", goal.get("fk_idUnidadeMetas"));
            JSONObject criterion = store.find("goalCriteria", "idCriterioComparacao", goal.get("fk_idCriterioComparacao"));
            JSONObject period = store.find("goalPeriods", "idPeriodicidade", goal.get("fk_idPeriodicidade"));
            JSONObject statusRow = store.find("goalStatuses", "idStatusMetas", status);
            goals.put(new JSONObject()
                    .put("idMetasClientes", goal.getInt("idMetasClientes"))
                    .put("dataInicio", goal.getString("dataInicio"))
                    .put("dataLimite", orNull(text(goal, "dataLimite")))
                    .put("dataConclusao", orNull(text(goal, "dataConclusao")))
                    .put("valorMeta", goal.get("valorMeta").toString())
                    .put("fk_idMetas", goal.getInt("fk_idMetas")).put("nomeMeta", meta.getString("descricao"))
                    .put("abreviaturaUnidade", unit.getString("abreviatura"))
                    .put("fk_idStatusMetas", status).put("statusMeta", statusRow.getString("descricao")).put("corMeta", statusRow.getString("cor"))
                    .put("fk_idPeriodicidade", goal.getInt("fk_idPeriodicidade")).put("escalaPeriodicidade", period.getString("descricao"))
                    .put("fk_idCriterioComparacao", goal.getInt("fk_idCriterioComparacao"))
                    .put("comparacaoMeta", criterion.getString("descricao")).put("simboloComparacaoMeta", criterion.getString("simbolo"))
                    .put("nickname", creator(store, goal, member))
                    .put("fk_idTipoMetas", goal.getInt("fk_idTipoMetas")));
        }
        return new JSONObject().put("successGetAllHistoricOfGoalsByModuleForClient", 1)
                .put("filters", filters).put("getGoals", catalogue).put("getClientGoals", goals);
    }

    /** G3: the catalogues a member chooses from to set a goal. */
    private JSONObject configurations(Request r) throws Exception {
        r.member();
        Store store = r.store;
        JSONArray goals = new JSONArray();
        for (JSONObject meta : all(store, "goalCatalogue")) {
            goals.put(new JSONObject().put("idMetas", meta.getInt("idMetas")).put("descricao", meta.getString("descricao"))
                    .put("fk_idModulos", meta.getInt("fk_idModulos")).put("unidades", meta.getJSONArray("unidades")));
        }
        JSONArray criteria = new JSONArray();
        for (JSONObject criterion : all(store, "goalCriteria")) {
            criteria.put(new JSONObject().put("idCriterioComparacao", criterion.getInt("idCriterioComparacao"))
                    .put("descricao", criterion.getString("descricao")));
        }
        return new JSONObject().put("successGetGoalsConfigurations", 1)
                .put("getGoals", goals)
                .put("getGoalsUnits", store.table("goalUnits"))
                .put("getValuesRepresentation", store.table("goalRepresentations"))
                .put("getCompareCriteria", criteria)
                .put("getPeriod", store.table("goalPeriods"));
    }

    private static JSONObject answer(String flag, boolean done, String message) throws JSONException {
        return new JSONObject().put(flag, done ? "1" : "0").put("title", "Metas").put("message", message);
    }

    /** The member's own goal with this id, or null. */
    private static JSONObject ownGoal(Store store, JSONObject member, Object id) throws JSONException {
        JSONObject goal = store.find("clientGoals", "idMetasClientes", id);
        boolean own = goal != null && goal.getString("fk_numSocio").equals(member.getString("numSocio"))
                && goal.getInt("fk_idTipoMetas") == OWN;
        return own ? goal : null;
    }

    /** G4 and G5: a member's own goal, new or changed; its status follows from its start date. */
    private JSONObject save(Request r, boolean update) throws Exception {
        JSONObject member = r.member();
        Store store = r.store;
        String flag = update ? "successUpdateClientGoal" : "successCreateClientGoal";
        JSONObject body = r.body;

        JSONObject goal = null;
        if (update) {
            goal = ownGoal(store, member, body.optInt("idMetasClientes"));
            if (goal == null || (status(goal) != 3 && status(goal) != 4)) {
                return answer(flag, false, "Só pode alterar as suas metas em curso ou agendadas.");
            }
        }
        JSONObject meta = store.find("goalCatalogue", "idMetas", body.optInt("fk_idMetas"));
        if (meta == null) {
            return answer(flag, false, "Escolha a meta.");
        }
        if (store.find("goalCriteria", "idCriterioComparacao", body.optInt("fk_idCriterioComparacao")) == null) {
            return answer(flag, false, "Escolha o critério de comparação.");
        }
        int period = body.optInt("fk_idPeriodicidade");
        if (store.find("goalPeriods", "idPeriodicidade", period) == null) {
            return answer(flag, false, "Escolha o período.");
        }
        if (body.optInt("valorMeta", -1) < 0) {
            return answer(flag, false, "O valor da meta não pode ser negativo.");
        }
        LocalDate start;
        LocalDate end = null;
        try {
            start = LocalDate.parse(body.getString("dataInicio"));
            if (period != NO_END_DATE) {
                end = LocalDate.parse(body.getString("dataLimite"));
            }
        } catch (Exception e) {
            return answer(flag, false, "Indique as datas da meta.");
        }
        if (end != null && end.isBefore(start)) {
            return answer(flag, false, "A data limite não pode ser anterior à data de início.");
        }
        Object unit = body.optInt("fk_idUnidadeMetas");
        if (store.find("goalUnits", "idUnidadeMetas", unit) == null) {
            unit = meta.getJSONArray("unidades").get(0);
        }

        if (!update) {
            goal = store.insert("clientGoals", new JSONObject()
                    .put("idMetasClientes", store.nextId("clientGoals", "idMetasClientes"))
                    .put("fk_numSocio", member.getString("numSocio"))
                    .put("fk_idTipoMetas", OWN)
                    .put("dataCriacao", LocalDate.now().toString())
                    .put("dataConclusao", JSONObject.NULL));
        }
        goal.put("fk_idMetas", meta.getInt("idMetas"))
                .put("valorMeta", body.getInt("valorMeta"))
                .put("fk_idUnidadeMetas", unit)
                .put("fk_idCriterioComparacao", body.getInt("fk_idCriterioComparacao"))
                .put("fk_idPeriodicidade", period)
                .put("dataInicio", start.toString())
                .put("dataLimite", end == null ? JSONObject.NULL : end.toString())
                .put("fk_idStatusMetas", start.isAfter(LocalDate.now()) ? 4 : 3);
        return answer(flag, true, update ? "A meta foi alterada." : "A meta foi criada.");
    }

    /** G6: a member's own goal in progress or scheduled becomes cancelled (5). */
    private JSONObject cancel(Request r) throws Exception {
        JSONObject goal = ownGoal(r.store, r.member(), r.body.optInt("idMetasClientes"));
        if (goal == null || (status(goal) != 3 && status(goal) != 4)) {
            return answer("successCancelGoal", false, "Só pode cancelar as suas metas em curso ou agendadas.");
        }
        goal.put("fk_idStatusMetas", 5);
        return answer("successCancelGoal", true, "A meta foi cancelada.");
    }

    /** G7: deletes the listed goals, all of them the member's own, or none. */
    private JSONObject delete(Request r) throws Exception {
        JSONObject member = r.member();
        JSONArray ids = r.body.optJSONArray("idMetasClientesToCancel");
        if (ids == null || ids.length() == 0) {
            return answer("successDeleteGoals", false, "Escolha as metas a apagar.");
        }
        for (int i = 0; i < ids.length(); i++) {
            if (ownGoal(r.store, member, ids.get(i)) == null) {
                return answer("successDeleteGoals", false, "Só pode apagar as suas metas.");
            }
        }
        JSONArray goals = r.store.table("clientGoals");
        for (int i = goals.length() - 1; i >= 0; i--) {
            for (int j = 0; j < ids.length(); j++) {
                if (goals.getJSONObject(i).get("idMetasClientes").toString().equals(ids.get(j).toString())) {
                    goals.remove(i);
                    break;
                }
            }
        }
        return answer("successDeleteGoals", true, ids.length() == 1 ? "A meta foi apagada." : "As metas foram apagadas.");
    }
}
