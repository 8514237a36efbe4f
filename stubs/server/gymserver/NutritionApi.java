/*
 * Stand-in for the gym's REST server (not part of the app): food plans, the shopping list and the personal records.
 *
 * The nutritionist's data comes from seed-food.json: "foods" (with nutrients per 100 g, the
 * equivalence list they belong to and the units they can be weighed in), "foodUnits",
 * "foodDosages", "recipes" and "foodPlans" (each plan with its types, meals, options and items).
 * What the member does is stored here: "foodPlanSessions" (a day followed on a plan type),
 * "foodOptionStates" (finished options), "mealRegists" (what was eaten), "shoppingStatus" (bought
 * items) and "nutritionNotes".
 */
package gymserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class NutritionApi implements GymServer.Area {

    private static final String FILE = "apiNutritionMonthlyPlan.php?method=";

    @Override
    public void register(GymServer server) {
        server.on(FILE + "getHistoricalOfFoodPlanByClient", this::getHistoricalOfFoodPlanByClient);
        server.on(FILE + "getMonthlyPlanMobileNewVersion", this::getMonthlyPlanMobileNewVersion);
        server.on(FILE + "startOrFinishMealOptionByClient", this::startOrFinishMealOptionByClient);
        server.on(FILE + "addMealRegistByClient", this::addMealRegistByClient);
        server.on(FILE + "finalizeFoodPlan", this::finalizeFoodPlan);
        server.on(FILE + "getFoodPlanHistoryResume", this::getFoodPlanHistoryResume);
        server.on(FILE + "getFoodChangeOptions", this::getFoodChangeOptions);
        server.on(FILE + "getFoodHistoryByClient", this::getFoodHistoryByClient);
        server.on(FILE + "updateMealRegistByClient", this::updateMealRegistByClient);
        server.on(FILE + "deleteMealRegistByClient", this::deleteMealRegistByClient);
        server.on(FILE + "getFoodPlansWithShoppingList", this::getFoodPlansWithShoppingList);
        server.on(FILE + "getShoppingListOfClientMealPlanMobileNewVersion", this::getShoppingList);
        server.on(FILE + "updateBuyStatusShoppingList", this::updateBuyStatusShoppingList);
        server.on(FILE + "getAllNotesOfNutritionItemByClient", this::getAllNotesOfNutritionItemByClient);
        server.on(FILE + "executeNoteOperationToNutritionItemByClient", this::executeNoteOperation);
        server.on("apiNutrition.php?method=getFoodMealInformationsElementMobile", this::getFoodMealInformationsElementMobile);
        server.on("api.php?method=getAllRegsHistory", this::getAllRegsHistory);
        server.onPage("chartsNew/index.php?typeOfGraph=2", this::foodChart);
        server.onLogin(this::openFoodPlan);
    }

    // ---- food plans ----

    private JSONObject getHistoricalOfFoodPlanByClient(Request r) throws Exception {
        String numSocio = r.member().getString("numSocio");
        int limit = parseInt(r.get("limit"));
        JSONArray active = new JSONArray();
        JSONArray expired = new JSONArray();
        String now = Store.now();
        for (JSONObject plan : plansOf(r.store, numSocio)) {
            JSONObject row = new JSONObject()
                    .put("idPlanoAlimentar", plan.getInt("idPlanoAlimentar"))
                    .put("descricao", plan.getString("descricao"))
                    .put("dataInicio", plan.getString("dataInicio"))
                    .put("dataFim", plan.getString("dataFim"))
                    .put("nickname", nickname(r.store, plan))
                    .put("observacoes", plan.optString("observacoes", ""))
                    .put("atual", openSession(r.store, numSocio, plan.getInt("idPlanoAlimentar")) == null ? 0 : 1)
                    .put("lido", plan.optInt("lido", 0));
            JSONArray list = plan.getString("dataFim").compareTo(now) >= 0 ? active : expired;
            // One more than the limit tells the chooser that there are more to see.
            if (limit <= 0 || list.length() <= limit) {
                list.put(row);
            }
        }
        return new JSONObject().put("successGetHistoricalOfFoodPlanByClient", 1).put("active", active).put("expired", expired);
    }

    /**
     * With idHistoricoPlanoAlimentar: that session and its option in detail; with
     * idTiposPlanoAlimentar: today's session of the type (opened if there is none); with only the
     * plan: the plan's types, meals and options, and the plan counts as read.
     */
    private JSONObject getMonthlyPlanMobileNewVersion(Request r) throws Exception {
        String numSocio = r.member().getString("numSocio");
        JSONObject plan = r.store.find("foodPlans", "idPlanoAlimentar", r.get("idPlanoAlimentar"));
        if (plan == null || !plan.get("numSocio").toString().equals(numSocio)) {
            return failure("successGetMonthlyPlanMobile", "Plano alimentar", "Plano alimentar não encontrado.");
        }
        JSONObject session = null;
        int idHistorico = parseInt(r.get("idHistoricoPlanoAlimentar"));
        int idTipo = parseInt(r.get("idTiposPlanoAlimentar"));
        if (idHistorico != 0) {
            session = r.store.find("foodPlanSessions", "idHistoricoPlanoAlimentar", idHistorico);
            if (session == null || !session.getString("numSocio").equals(numSocio)) {
                return failure("successGetMonthlyPlanMobile", "Plano alimentar", "Registo do plano não encontrado.");
            }
        } else if (idTipo != 0) {
            session = openSession(r.store, numSocio, plan.getInt("idPlanoAlimentar"));
            // A session of another type, or of an earlier day, is closed: a day follows one type.
            if (session != null && (session.getInt("fk_idTiposPlanoAlimentar") != idTipo
                    || !session.getString("dataRegisto").startsWith(Store.now().substring(0, 10)))) {
                session.put("dataFinalizacao", Store.now());
                session = null;
            }
            if (session == null) {
                session = r.store.insert("foodPlanSessions", new JSONObject()
                        .put("idHistoricoPlanoAlimentar", r.store.nextId("foodPlanSessions", "idHistoricoPlanoAlimentar"))
                        .put("numSocio", numSocio)
                        .put("fk_idPlanoAlimentar", plan.getInt("idPlanoAlimentar"))
                        .put("fk_idTiposPlanoAlimentar", idTipo)
                        .put("dataRegisto", Store.now())
                        .put("dataFinalizacao", JSONObject.NULL));
            }
        } else {
            plan.put("lido", 1);
        }

        JSONArray types = new JSONArray();
        JSONArray planTypes = plan.optJSONArray("tipos");
        for (int t = 0; planTypes != null && t < planTypes.length(); t++) {
            JSONObject type = planTypes.getJSONObject(t);
            JSONArray meals = new JSONArray();
            for (JSONObject meal : list(type.optJSONArray("refeicoes"))) {
                JSONArray options = new JSONArray();
                for (JSONObject option : list(meal.optJSONArray("opcoes"))) {
                    options.put(optionReply(r.store, option, session));
                }
                meals.put(new JSONObject()
                        .put("fk_idRefeicoesPlanoAlimentarMensal", meal.getInt("idRefeicao"))
                        .put("nomeRefeicao", meal.getString("nomeRefeicao"))
                        .put("horaInicio", meal.getString("horaInicio"))
                        .put("horaFim", meal.getString("horaFim"))
                        .put("opcoes", options));
            }
            types.put(new JSONObject()
                    .put("descricao", type.getString("descricao"))
                    .put("idTiposPlanoAlimentar", type.getInt("idTiposPlanoAlimentar"))
                    .put("observacoes", type.optString("observacoes", ""))
                    .put("fk_numFuncionario", plan.get("fk_numFuncionario").toString())
                    .put("nickname", nickname(r.store, plan))
                    .put("refeicao", meals));
        }

        JSONObject reply = new JSONObject()
                .put("successGetMonthlyPlanMobile", 1)
                .put("idHistoricoPlanoAlimentar", session == null ? 0 : session.getInt("idHistoricoPlanoAlimentar"))
                .put("dataRegisto", session == null ? Store.now() : session.getString("dataRegisto"))
                .put("currDateTime", Store.now())
                .put("getPlanMeal", types);
        int idOpcao = parseInt(r.get("idOpcoesRefeicoes"));
        if (idOpcao != 0 && session != null) {
            reply.put("unidades", optionUnits(r.store, idOpcao)).put("finished", finished(r.store, session, idOpcao));
        }
        return reply;
    }

    private JSONObject optionReply(Store store, JSONObject option, JSONObject session) throws JSONException {
        int idOpcao = option.getInt("idOpcoesRefeicoes");
        JSONArray foods = new JSONArray();
        for (JSONObject item : list(option.optJSONArray("alimentos"))) {
            JSONObject food = food(store, item.getInt("fk_idAlimentos"));
            foods.put(itemReply(store, item, food).put("fk_idTiposAlimento", food.getInt("fk_idTiposAlimento")));
        }
        JSONArray withAlternatives = new JSONArray();
        for (JSONObject item : list(option.optJSONArray("alimentosComAlternativa"))) {
            JSONArray alternatives = new JSONArray();
            for (JSONObject alternative : list(item.optJSONArray("alternativas"))) {
                alternatives.put(itemReply(store, alternative, food(store, alternative.getInt("fk_idAlimentos")))
                        .put("idRelacaoReceitasPlanosAlimentos", alternative.getInt("idRelacaoReceitasPlanosAlimentos"))
                        .put("fk_idReceitasPlanos", item.getInt("fk_idReceitasPlanos")));
            }
            withAlternatives.put(itemReply(store, item, food(store, item.getInt("fk_idAlimentos")))
                    .put("fk_idReceitasPlanos", item.getInt("fk_idReceitasPlanos"))
                    .put("listaDeAlternativas", alternatives));
        }
        JSONArray recipes = new JSONArray();
        for (JSONObject item : list(option.optJSONArray("receitas"))) {
            JSONObject recipe = store.find("recipes", "idReceitas", item.getInt("fk_idReceitas"));
            double doses = parseDouble(item.getString("dosePlano"));
            recipes.put(new JSONObject()
                    .put("fk_idReceitas", recipe.getInt("idReceitas"))
                    .put("nome", recipe.getString("nome"))
                    .put("sumCalorias", Math.round(recipeNutrient(store, recipe, "kcal") * doses) + " kcal")
                    .put("dosePlano", item.getString("dosePlano")));
        }
        return new JSONObject()
                .put("idOpcoesRefeicoes", idOpcao)
                .put("nomeOpcao", option.getString("nomeOpcao"))
                .put("opcaoPrincipal", option.optInt("opcaoPrincipal", 0))
                .put("observacoes", option.optString("observacoes", ""))
                .put("textoLivre", option.optString("textoLivre", ""))
                .put("finalizado", session != null && finishedOption(store, session, idOpcao) ? 1 : 0)
                .put("alimentos", foods)
                .put("alimentosComAlteranativa", withAlternatives)
                .put("receitas", recipes);
    }

    /** A planned food: its name, quantity, unit or dosage and the calories of that quantity. */
    private JSONObject itemReply(Store store, JSONObject item, JSONObject food) throws JSONException {
        JSONObject dosage = item.has("idDosagemAlimentos") ? store.find("foodDosages", "idDosagemAlimentos", item.get("idDosagemAlimentos")) : null;
        JSONObject unit = store.find("foodUnits", "idUnidades", item.optInt("idUnidades", 1));
        double grams = grams(food, parseDouble(item.getString("quantidade")), dosage, unit);
        return new JSONObject()
                .put("fk_idAlimentos", food.getInt("idAlimentos"))
                .put("nome", food.getString("nome"))
                .put("quantidade", item.getString("quantidade"))
                .put("unidadesAbreviatura", dosage != null ? dosage.getString("descricao") : unit.getString("abreviatura"))
                .put("calorias", Math.round(nutrient(food, "kcal") * grams / 100) + " kcal")
                .put("idUnidades", unit.getInt("idUnidades"))
                .put("idDosagemAlimentos", dosage == null ? JSONObject.NULL : dosage.getInt("idDosagemAlimentos"))
                .put("fk_idListaEquivalentes", food.has("fk_idListaEquivalentes") ? food.getInt("fk_idListaEquivalentes") : JSONObject.NULL);
    }

    /** The units and dosages each food of the option can be registered in. */
    private JSONArray optionUnits(Store store, int idOpcao) throws JSONException {
        JSONArray units = new JSONArray();
        List<Integer> done = new ArrayList<>();
        for (int idAlimentos : optionFoods(optionPath(store, idOpcao)[3])) {
            if (done.contains(idAlimentos)) {
                continue;
            }
            done.add(idAlimentos);
            JSONObject food = food(store, idAlimentos);
            for (JSONObject dosage : store.rows("foodDosages", "fk_idAlimentos", idAlimentos)) {
                units.put(new JSONObject().put("fk_idAlimentos", idAlimentos)
                        .put("idDosagemAlimentos", dosage.getInt("idDosagemAlimentos")).put("idUnidades", JSONObject.NULL)
                        .put("descricao", dosage.getString("descricao")).put("abreviatura", dosage.getString("descricao"))
                        .put("descricaoUnidade", dosage.getString("descricao")));
            }
            JSONArray unitIds = food.optJSONArray("unidades");
            for (int i = 0; unitIds != null && i < unitIds.length(); i++) {
                JSONObject unit = store.find("foodUnits", "idUnidades", unitIds.getInt(i));
                units.put(new JSONObject().put("fk_idAlimentos", idAlimentos)
                        .put("idDosagemAlimentos", JSONObject.NULL).put("idUnidades", unit.getInt("idUnidades"))
                        .put("descricao", unit.getString("descricao")).put("abreviatura", unit.getString("abreviatura"))
                        .put("descricaoUnidade", unit.getString("descricao")));
            }
        }
        return units;
    }

    /** What was registered for the option in the session. */
    private JSONArray finished(Store store, JSONObject session, int idOpcao) throws JSONException {
        JSONArray finished = new JSONArray();
        for (JSONObject reg : regists(store, session, idOpcao)) {
            JSONObject substitute = reg.isNull("fk_idAlimentosSubstituto") ? null : food(store, reg.getInt("fk_idAlimentosSubstituto"));
            finished.put(new JSONObject()
                    .put("fk_idAlimentos", reg.get("fk_idAlimentos"))
                    .put("fk_idReceitasPlanos", reg.get("fk_idReceitasPlanos"))
                    .put("fk_idAlimentosSubstituto", reg.get("fk_idAlimentosSubstituto"))
                    .put("nomeAlimentoSubstituto", substitute == null ? "" : substitute.getString("nome"))
                    .put("registo", reg.getString("registo"))
                    .put("descricao", unitLabel(store, reg)));
        }
        return finished;
    }

    private JSONObject startOrFinishMealOptionByClient(Request r) throws Exception {
        String flag = "successStartOrFinishMealOptionByClient";
        JSONObject session = ownSession(r);
        int idOpcao = parseInt(r.get("fk_idOpcoesRefeicoes"));
        if (session == null || optionPath(r.store, idOpcao) == null) {
            return failure(flag, "Plano alimentar", "Refeição não encontrada.");
        }
        setOptionState(r.store, session, idOpcao, r.body.optInt("finalize", 0));
        return new JSONObject().put(flag, "1").put("title", "").put("message", "");
    }

    private void setOptionState(Store store, JSONObject session, int idOpcao, int finalizado) throws JSONException {
        JSONObject state = null;
        for (JSONObject row : store.rows("foodOptionStates", "fk_idHistoricoPlanoAlimentar", session.getInt("idHistoricoPlanoAlimentar"))) {
            if (row.getInt("fk_idOpcoesRefeicoes") == idOpcao) {
                state = row;
            }
        }
        if (state == null) {
            state = store.insert("foodOptionStates", new JSONObject()
                    .put("fk_idHistoricoPlanoAlimentar", session.getInt("idHistoricoPlanoAlimentar"))
                    .put("fk_idOpcoesRefeicoes", idOpcao)
                    .put("dataRegisto", Store.now()));
        }
        state.put("finalizado", Math.max(finalizado, state.optInt("finalizado", 0)));
    }

    /** Registers (or replaces) what was eaten of one item of an option; an empty quantity clears it. */
    private JSONObject addMealRegistByClient(Request r) throws Exception {
        String flag = "successAddMealRegistByClient";
        JSONObject session = ownSession(r);
        int idOpcao = parseInt(r.get("fk_idOpcoesRefeicoes"));
        if (session == null || optionPath(r.store, idOpcao) == null) {
            return failure(flag, "Plano alimentar", "Refeição não encontrada.");
        }
        String registo = r.get("registo").trim();
        if (!registo.isEmpty() && parseDouble(registo) <= 0) {
            return failure(flag, "Registo", "Indique uma quantidade válida.");
        }
        saveRegist(r.store, session, idOpcao, r.body, registo);
        return new JSONObject().put(flag, "1").put("title", "").put("message", "");
    }

    private void saveRegist(Store store, JSONObject session, int idOpcao, JSONObject item, String registo) throws JSONException {
        Object alimento = item.has("fk_idAlimentos") ? item.getInt("fk_idAlimentos") : JSONObject.NULL;
        Object receita = item.has("fk_idReceitasPlanos") ? item.getInt("fk_idReceitasPlanos") : JSONObject.NULL;
        // A food with alternatives is one item whatever alternative was eaten.
        JSONArray rows = store.table("mealRegists");
        for (int i = rows.length() - 1; i >= 0; i--) {
            JSONObject reg = rows.getJSONObject(i);
            boolean sameItem = reg.getInt("fk_idHistoricoPlanoAlimentar") == session.getInt("idHistoricoPlanoAlimentar")
                    && reg.getInt("fk_idOpcoesRefeicoes") == idOpcao
                    && reg.get("fk_idReceitasPlanos").toString().equals(receita.toString())
                    && (receita != JSONObject.NULL || reg.get("fk_idAlimentos").toString().equals(alimento.toString()));
            if (sameItem) {
                rows.remove(i);
            }
        }
        if (registo.isEmpty()) {
            return;
        }
        store.insert("mealRegists", new JSONObject()
                .put("idRegistosRefeicoes", store.nextId("mealRegists", "idRegistosRefeicoes"))
                .put("numSocio", session.getString("numSocio"))
                .put("fk_idHistoricoPlanoAlimentar", session.getInt("idHistoricoPlanoAlimentar"))
                .put("fk_idOpcoesRefeicoes", idOpcao)
                .put("fk_idAlimentos", alimento)
                .put("fk_idReceitasPlanos", receita)
                .put("fk_idAlimentosSubstituto", item.has("fk_idAlimentosSubstituto") ? item.getInt("fk_idAlimentosSubstituto") : JSONObject.NULL)
                .put("fk_idDosagemAlimentos", item.has("fk_idDosagemAlimentos") ? item.getInt("fk_idDosagemAlimentos") : JSONObject.NULL)
                .put("fk_idUnidades", item.has("fk_idUnidades") ? item.getInt("fk_idUnidades") : JSONObject.NULL)
                .put("registo", registo)
                .put("dataRegisto", Store.now()));
    }

    /** Closes the session, first registering the options chosen for the meals left open. */
    private JSONObject finalizeFoodPlan(Request r) throws Exception {
        String flag = "successFinalizeFoodPlan";
        String numSocio = r.member().getString("numSocio");
        JSONObject session = r.store.find("foodPlanSessions", "idHistoricoPlanoAlimentar", r.get("idHistoricoPlanoAlimentar"));
        if (session == null || !session.getString("numSocio").equals(numSocio)) {
            return failure(flag, "Plano alimentar", "Registo do plano não encontrado.");
        }
        if (!session.isNull("dataFinalizacao")) {
            return failure(flag, "Plano alimentar", "Este plano já foi finalizado.");
        }
        for (JSONObject item : list(r.body.optJSONArray("itemsToFinalize"))) {
            saveRegist(r.store, session, item.getInt("fk_idOpcoesRefeicoes"), item, item.optString("registo", ""));
        }
        for (JSONObject option : list(r.body.optJSONArray("optionToFinalize"))) {
            setOptionState(r.store, session, option.getInt("fk_idOpcoesRefeicoes"), 1);
        }
        session.put("dataFinalizacao", Store.now());
        return new JSONObject().put(flag, "1").put("title", "").put("message", "");
    }

    private JSONObject getFoodPlanHistoryResume(Request r) throws Exception {
        String numSocio = r.member().getString("numSocio");
        JSONObject session = r.store.find("foodPlanSessions", "idHistoricoPlanoAlimentar", r.get("idHistoricoPlanoAlimentar"));
        if (session == null || !session.getString("numSocio").equals(numSocio)) {
            return failure("successGetFoodPlanHistoryResume", "Plano alimentar", "Registo do plano não encontrado.");
        }
        JSONObject plan = r.store.find("foodPlans", "idPlanoAlimentar", session.getInt("fk_idPlanoAlimentar"));
        JSONObject type = null;
        for (JSONObject t : list(plan.optJSONArray("tipos"))) {
            if (t.getInt("idTiposPlanoAlimentar") == session.getInt("fk_idTiposPlanoAlimentar")) {
                type = t;
            }
        }
        JSONArray allRegs = new JSONArray();
        for (JSONObject meal : list(type == null ? null : type.optJSONArray("refeicoes"))) {
            for (JSONObject option : list(meal.optJSONArray("opcoes"))) {
                for (JSONObject reg : regists(r.store, session, option.getInt("idOpcoesRefeicoes"))) {
                    allRegs.put(new JSONObject()
                            .put("descricaoRefeicao", meal.getString("nomeRefeicao"))
                            .put("descricaoOpcao", option.getString("nomeOpcao"))
                            .put("descricao", registName(r.store, reg))
                            .put("registo", reg.getString("registo"))
                            .put("abvRegisto", unitLabel(r.store, reg)));
                }
            }
        }
        JSONObject planInfo = new JSONObject()
                .put("descricaoPlano", plan.getString("descricao"))
                .put("descricaoTipoPlano", type == null ? "" : type.getString("descricao"))
                .put("dateRegisto", session.getString("dataRegisto").substring(0, 10))
                .put("dataRegisto", session.getString("dataRegisto"))
                .put("dataFinalizacao", session.get("dataFinalizacao"));
        return new JSONObject().put("successGetFoodPlanHistoryResume", 1).put("planInfo", planInfo).put("allRegs", allRegs);
    }

    private JSONObject getFoodChangeOptions(Request r) throws Exception {
        r.member();
        JSONArray options = new JSONArray();
        for (JSONObject food : r.store.rows("foods", "fk_idListaEquivalentes", r.get("fk_idListaEquivalentes"))) {
            options.put(new JSONObject().put("idAlimentos", food.getInt("idAlimentos")).put("nome", food.getString("nome")));
        }
        return new JSONObject().put("successGetFoodChangeOptions", 1).put("getFoodChangeOptions", options);
    }

    /** Nutrients per 100 g, per portion and for the quantity planned in the option. */
    private JSONObject getFoodMealInformationsElementMobile(Request r) throws Exception {
        r.member();
        int idAlimentos = parseInt(r.get("fk_idAlimentos"));
        int idReceitas = parseInt(r.get("fk_idReceitas"));
        JSONObject[] path = optionPath(r.store, parseInt(r.get("idOpcoesRefeicoes")));
        JSONArray rows = new JSONArray();
        if (idAlimentos != 0) {
            JSONObject food = food(r.store, idAlimentos);
            if (food == null) {
                return failure("successGetFoodMealInformationsElementMobile", "Informação nutricional", "Alimento não encontrado.");
            }
            double portion = food.optDouble("porcao", 100);
            double total = portion;
            JSONObject planned = path == null ? null : plannedFood(path[3], idAlimentos, idReceitas);
            if (planned != null) {
                JSONObject dosage = planned.has("idDosagemAlimentos") ? r.store.find("foodDosages", "idDosagemAlimentos", planned.get("idDosagemAlimentos")) : null;
                total = grams(food, parseDouble(planned.getString("quantidade")), dosage, r.store.find("foodUnits", "idUnidades", planned.optInt("idUnidades", 1)));
            }
            for (JSONObject n : list(food.optJSONArray("nutrientes"))) {
                double per100 = n.getDouble("valor");
                rows.put(nutrientRow(n, per100, per100 * portion / 100, per100 * total / 100));
            }
        } else if (idReceitas != 0) {
            JSONObject recipe = r.store.find("recipes", "idReceitas", idReceitas);
            if (recipe == null) {
                return failure("successGetFoodMealInformationsElementMobile", "Informação nutricional", "Receita não encontrada.");
            }
            double doses = 1;
            for (JSONObject item : list(path == null ? null : path[3].optJSONArray("receitas"))) {
                if (item.getInt("fk_idReceitas") == idReceitas) {
                    doses = parseDouble(item.getString("dosePlano"));
                }
            }
            double gramsPerDose = recipeGrams(recipe) / recipe.optDouble("doses", 1);
            JSONObject first = food(r.store, recipe.getJSONArray("ingredientes").getJSONObject(0).getInt("fk_idAlimentos"));
            for (JSONObject n : list(first.optJSONArray("nutrientes"))) {
                double perDose = recipeNutrient(r.store, recipe, n.getString("tag"));
                rows.put(nutrientRow(n, perDose * 100 / gramsPerDose, perDose, perDose * doses));
            }
        }
        return new JSONObject().put("successGetFoodMealInformationsElementMobile", 1).put("getFoodMealInformationsElementMobile", rows);
    }

    private static JSONObject nutrientRow(JSONObject n, double per100, double portion, double total) throws JSONException {
        return new JSONObject()
                .put("descricao", n.getString("descricao"))
                .put("abreviatura", n.optString("abreviatura", ""))
                .put("valorPor100", format(per100))
                .put("valorPorcao", format(portion))
                .put("valorTotal", format(total))
                .put("tag", n.getString("tag"))
                .put("nivel", n.optInt("nivel", 1))
                .put("unidade", n.optString("unidade", ""));
    }

    // ---- intake history ----

    private JSONObject getFoodHistoryByClient(Request r) throws Exception {
        String numSocio = r.member().getString("numSocio");
        int idAlimentos = parseInt(r.get("fk_idAlimentos"));
        int idReceitas = parseInt(r.get("fk_idReceitasPlanos"));
        List<JSONObject> regs = history(r.store, numSocio, idAlimentos, idReceitas);
        JSONArray rows = new JSONArray();
        for (JSONObject reg : regs) {
            JSONObject session = r.store.find("foodPlanSessions", "idHistoricoPlanoAlimentar", reg.getInt("fk_idHistoricoPlanoAlimentar"));
            JSONObject plan = r.store.find("foodPlans", "idPlanoAlimentar", session.getInt("fk_idPlanoAlimentar"));
            JSONObject[] path = optionPath(r.store, reg.getInt("fk_idOpcoesRefeicoes"));
            rows.put(new JSONObject()
                    .put("dataRefeicao", reg.getString("dataRegisto").substring(0, 10))
                    .put("descPlano", plan.getString("descricao"))
                    .put("idRegistosRefeicoes", reg.getInt("idRegistosRefeicoes"))
                    .put("descRefeicao", path == null ? "" : path[2].getString("nomeRefeicao"))
                    .put("registo", reg.getString("registo"))
                    .put("unidade", unitLabel(r.store, reg)));
        }
        // Filter 1 picks the food the graph shows (among those with records), filter 2 a date range.
        JSONArray foods = new JSONArray();
        for (JSONObject item : regFoods(r.store, numSocio)) {
            if (item.getInt("tipo") == 1001) {
                foods.put(new JSONObject().put("id", item.getInt("id")).put("desc", item.getString("nome")).put("selected", item.getInt("id") == idAlimentos));
            }
        }
        JSONArray filters = new JSONArray()
                .put(new JSONObject().put("id", 1).put("desc", "Alimento").put("type", 3).put("order", 1).put("listOptions", foods))
                .put(new JSONObject().put("id", 2).put("desc", "Datas").put("type", 2).put("order", 2).put("listOptions", new JSONArray()));
        return new JSONObject().put("successGetFoodHistoryByClient", 1).put("filters", filters).put("getFoodHistory", rows);
    }

    /** The member's records of a food (eaten as planned or as a substitute) or of a recipe, newest first. */
    private List<JSONObject> history(Store store, String numSocio, int idAlimentos, int idReceitas) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject reg : store.rows("mealRegists", "numSocio", numSocio)) {
            int eaten = !reg.isNull("fk_idAlimentosSubstituto") ? reg.getInt("fk_idAlimentosSubstituto")
                    : (reg.isNull("fk_idAlimentos") ? 0 : reg.getInt("fk_idAlimentos"));
            boolean recipe = reg.isNull("fk_idAlimentos") && !reg.isNull("fk_idReceitasPlanos");
            if ((idAlimentos != 0 && eaten == idAlimentos) || (idAlimentos == 0 && idReceitas != 0 && recipe && reg.getInt("fk_idReceitasPlanos") == idReceitas)) {
                found.add(reg);
            }
        }
        found.sort(Comparator.comparing((JSONObject reg) -> reg.optString("dataRegisto"))
                .thenComparing(reg -> reg.optInt("idRegistosRefeicoes")).reversed());
        return found;
    }

    private JSONObject updateMealRegistByClient(Request r) throws Exception {
        String flag = "successUpdateMealRegistByClient";
        JSONObject reg = ownRegist(r, r.get("id"));
        String registo = r.get("registo").trim();
        if (reg == null) {
            return failure(flag, "Registo", "Registo não encontrado.");
        }
        if (parseDouble(registo) <= 0) {
            return failure(flag, "Registo", "Indique uma quantidade válida.");
        }
        reg.put("registo", registo);
        return new JSONObject().put(flag, "1");
    }

    private JSONObject deleteMealRegistByClient(Request r) throws Exception {
        JSONArray ids = r.body.optJSONArray("idsToDelete");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (ownRegist(r, ids.get(i).toString()) == null) {
                return failure("successDeleteMealRegistByClient", "Registo", "Registo não encontrado.");
            }
        }
        JSONArray rows = r.store.table("mealRegists");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            for (int j = rows.length() - 1; j >= 0; j--) {
                if (rows.getJSONObject(j).get("idRegistosRefeicoes").toString().equals(ids.get(i).toString())) {
                    rows.remove(j);
                }
            }
        }
        return new JSONObject().put("successDeleteMealRegistByClient", "1");
    }

    private JSONObject ownRegist(Request r, String id) throws Exception {
        JSONObject reg = r.store.find("mealRegists", "idRegistosRefeicoes", id);
        return reg != null && reg.getString("numSocio").equals(r.member().getString("numSocio")) ? reg : null;
    }

    /** The foods and recipes the member has records of, with their counts. */
    private List<JSONObject> regFoods(Store store, String numSocio) throws JSONException {
        Map<String, JSONObject> items = new LinkedHashMap<>();
        for (JSONObject reg : store.rows("mealRegists", "numSocio", numSocio)) {
            JSONObject item;
            if (!reg.isNull("fk_idAlimentos") || !reg.isNull("fk_idAlimentosSubstituto")) {
                int id = !reg.isNull("fk_idAlimentosSubstituto") ? reg.getInt("fk_idAlimentosSubstituto") : reg.getInt("fk_idAlimentos");
                item = items.computeIfAbsent("1001#" + id, k -> new JSONObject());
                item.put("id", id).put("tipo", 1001).put("nome", food(store, id).getString("nome"));
            } else {
                int id = reg.getInt("fk_idReceitasPlanos");
                item = items.computeIfAbsent("1002#" + id, k -> new JSONObject());
                item.put("id", id).put("tipo", 1002).put("nome", store.find("recipes", "idReceitas", id).getString("nome"));
            }
            item.put("total", item.optInt("total", 0) + 1);
        }
        List<JSONObject> list = new ArrayList<>(items.values());
        list.sort(Comparator.comparing(item -> item.optString("nome")));
        return list;
    }

    /**
     * "Registos": the exercises with records (the training session's "evolutionRecords" rows:
     * numSocio, idExercicio, type = the plan type) and the foods and recipes with intake records.
     */
    private JSONObject getAllRegsHistory(Request r) throws Exception {
        String numSocio = r.member().getString("numSocio");
        List<String> exerciseTypes = csv(r.get("typeExercise"));
        List<String> foodTypes = csv(r.get("typeFood"));

        Map<String, JSONObject> trains = new LinkedHashMap<>();
        for (JSONObject evolution : r.store.rows("evolutionRecords", "numSocio", numSocio)) {
            String tipo = evolution.get("type").toString();
            JSONObject exercise = r.store.find("exercises", "idMaq", evolution.get("idExercicio"));
            if (exercise == null || !exerciseTypes.isEmpty() && !exerciseTypes.contains(tipo)) {
                continue;
            }
            JSONObject item = trains.computeIfAbsent(evolution.get("idExercicio").toString(), k -> new JSONObject());
            // allTypes: the parameters (idRelacaoEvolucaoGruposTreino) the member has records of
            List<String> parameters = csv(item.optString("allTypes"));
            if (!parameters.contains(evolution.get("fk_idRelacaoEvolucaoGruposTreino").toString())) {
                parameters.add(evolution.get("fk_idRelacaoEvolucaoGruposTreino").toString());
            }
            item.put("idMaq", exercise.getInt("idMaq")).put("nome", exercise.getString("nome")).put("tipo", Integer.parseInt(tipo))
                    .put("total", item.optInt("total", 0) + 1).put("allTypes", String.join(",", parameters));
        }
        JSONArray evolutionTypes = new JSONArray();
        for (int i = 0; i < r.store.table("evolutionTypes").length(); i++) {
            JSONObject type = new JSONObject(r.store.table("evolutionTypes").getJSONObject(i).toString());
            evolutionTypes.put(type.put("abreviatura", type.optString("abreviaturaDescricao")));
        }
        JSONArray regFoods = new JSONArray();
        for (JSONObject item : regFoods(r.store, numSocio)) {
            if (foodTypes.isEmpty() || foodTypes.contains(item.get("tipo").toString())) {
                regFoods.put(item);
            }
        }
        JSONArray exerciseOptions = new JSONArray();
        String[] groups = {"Funcional", "Cardio", "Musculação", "Alongamentos"};
        for (int i = 0; i < groups.length; i++) {
            exerciseOptions.put(new JSONObject().put("id", i + 1).put("desc", groups[i]).put("selected", exerciseTypes.contains(String.valueOf(i + 1))));
        }
        JSONArray foodOptions = new JSONArray()
                .put(new JSONObject().put("id", 1001).put("desc", "Alimentos").put("selected", foodTypes.contains("1001")))
                .put(new JSONObject().put("id", 1002).put("desc", "Receitas").put("selected", foodTypes.contains("1002")));
        JSONArray filters = new JSONArray()
                .put(new JSONObject().put("id", 1).put("desc", "Tipo de exercício").put("type", 1).put("order", 1).put("listOptions", exerciseOptions))
                .put(new JSONObject().put("id", 3).put("desc", "Tipo de registo").put("type", 1).put("order", 2).put("listOptions", foodOptions));
        return new JSONObject().put("successGetAllRegsHistory", 1)
                .put("filters", filters)
                .put("regTrains", new JSONArray(trains.values()))
                .put("regFoods", regFoods)
                .put("evolutionsTypes", evolutionTypes);
    }

    /** The page the food graph's WebView loads: the member's records of the food, as a table. */
    private String foodChart(Request r) throws Exception {
        String numSocio = r.get("numSocio");
        List<JSONObject> regs = history(r.store, numSocio, parseInt(r.get("typeFilter")), 0);
        String from = r.get("dataInicial");
        String to = r.get("dataFinal");
        int limit = parseInt(r.get("limite")) > 0 ? parseInt(r.get("limite")) : parseInt(r.get("nDates"));
        StringBuilder rows = new StringBuilder();
        int n = 0;
        for (JSONObject reg : regs) {
            String day = reg.getString("dataRegisto").substring(0, 10);
            if ((!from.isEmpty() && day.compareTo(from) < 0) || (!to.isEmpty() && day.compareTo(to) > 0) || (limit > 0 && n >= limit)) {
                continue;
            }
            n++;
            rows.append("<tr><td>").append(day).append("</td><td>").append(html(reg.getString("registo")))
                    .append(' ').append(html(unitLabel(r.store, reg))).append("</td></tr>");
        }
        JSONObject food = food(r.store, parseInt(r.get("typeFilter")));
        return "<html><body><h3>" + (food == null ? "" : html(food.getString("nome"))) + "</h3><table>" + rows + "</table></body></html>";
    }

    // ---- shopping list ----

    private JSONObject getFoodPlansWithShoppingList(Request r) throws Exception {
        String numSocio = r.member().getString("numSocio");
        String now = Store.now();
        List<JSONObject> rows = new ArrayList<>();
        JSONObject current = currentPlan(r.store, numSocio);
        for (JSONObject plan : plansOf(r.store, numSocio)) {
            Map<Integer, JSONObject> list = shoppingList(r.store, plan);
            if (list.isEmpty()) {
                continue;
            }
            int bought = 0;
            String lastChange = null;
            for (JSONObject status : statuses(r.store, numSocio, plan.getInt("idPlanoAlimentar"))) {
                if (status.getInt("comprado") == 1 && list.containsKey(status.getInt("fk_idAlimentos"))) {
                    bought++;
                }
                if (lastChange == null || status.getString("dataAlteracao").compareTo(lastChange) > 0) {
                    lastChange = status.getString("dataAlteracao");
                }
            }
            rows.add(new JSONObject()
                    .put("idPlanoAlimentar", plan.getInt("idPlanoAlimentar"))
                    .put("descricao", plan.getString("descricao"))
                    .put("dateRegisto", plan.getString("dataInicio"))
                    .put("dataUltimaAlteracaoCompra", lastChange == null ? "null" : lastChange)
                    .put("nickname", nickname(r.store, plan))
                    .put("atual", plan == current ? 1 : 0)
                    .put("comprados", bought)
                    .put("total", list.size())
                    .put("perc", (bought * 100 / list.size()) + "%")
                    .put("expired", plan.getString("dataFim").compareTo(now) < 0 ? 1 : 0));
        }
        // The current list first, then the active plans, then the expired ones.
        rows.sort(Comparator.comparingInt((JSONObject row) -> -row.optInt("atual")).thenComparingInt(row -> row.optInt("expired")));
        return new JSONObject().put("successGetFoodPlansWithShoppingList", 1).put("getFoodPlansWithShoppingList", new JSONArray(rows));
    }

    private JSONObject getShoppingList(Request r) throws Exception {
        String numSocio = r.member().getString("numSocio");
        String flag = "successGetShoppingListOfClientMealPlanMobileNewVersion";
        JSONObject plan = r.get("idPlanoAlimentar").isEmpty() ? currentPlan(r.store, numSocio)
                : r.store.find("foodPlans", "idPlanoAlimentar", r.get("idPlanoAlimentar"));
        JSONArray plans = new JSONArray();
        JSONArray items = new JSONArray();
        if (plan != null && plan.get("numSocio").toString().equals(numSocio)) {
            plans.put(new JSONObject().put("dateRegisto", plan.getString("dataInicio")).put("id", plan.getInt("idPlanoAlimentar"))
                    .put("descricao", plan.getString("descricao")).put("nickname", nickname(r.store, plan)));
            List<JSONObject> statuses = statuses(r.store, numSocio, plan.getInt("idPlanoAlimentar"));
            for (JSONObject item : shoppingList(r.store, plan).values()) {
                int bought = 0;
                for (JSONObject status : statuses) {
                    if (status.getInt("fk_idAlimentos") == item.getInt("fk_idAlimentos")) {
                        bought = status.getInt("comprado");
                    }
                }
                items.put(new JSONObject(item.toString()).put("comprado", bought));
            }
        }
        return new JSONObject().put(flag, "1").put("getLastFoodPlanEvaluation", plans).put("getShoppingListOfClientMealPlanMobile", items);
    }

    /** Ticks one food (or, without fk_idAlimentos, unticks the whole list) of a plan. */
    private JSONObject updateBuyStatusShoppingList(Request r) throws Exception {
        String numSocio = r.member().getString("numSocio");
        JSONObject plan = r.store.find("foodPlans", "idPlanoAlimentar", r.get("fk_idPlanoAlimentar"));
        if (plan == null || !plan.get("numSocio").toString().equals(numSocio) || !numSocio.equals(r.get("numSocio"))) {
            return failure("successUpdateBuyStatusShoppingList", "Lista de compras", "Lista de compras não encontrada.");
        }
        int comprado = parseInt(r.get("comprado")) == 1 ? 1 : 0;
        List<Integer> foods = new ArrayList<>();
        if (r.get("fk_idAlimentos").isEmpty()) {
            foods.addAll(shoppingList(r.store, plan).keySet());
        } else {
            foods.add(parseInt(r.get("fk_idAlimentos")));
        }
        for (int idAlimentos : foods) {
            JSONObject status = null;
            for (JSONObject row : statuses(r.store, numSocio, plan.getInt("idPlanoAlimentar"))) {
                if (row.getInt("fk_idAlimentos") == idAlimentos) {
                    status = row;
                }
            }
            if (status == null) {
                status = r.store.insert("shoppingStatus", new JSONObject().put("numSocio", numSocio)
                        .put("fk_idPlanoAlimentar", plan.getInt("idPlanoAlimentar")).put("fk_idAlimentos", idAlimentos));
            }
            status.put("comprado", comprado).put("dataAlteracao", Store.now());
        }
        return new JSONObject().put("successUpdateBuyStatusShoppingList", 1);
    }

    /** Every food of the plan's options, with the quantity of all its meals added up. */
    private Map<Integer, JSONObject> shoppingList(Store store, JSONObject plan) throws JSONException {
        Map<Integer, JSONObject> items = new LinkedHashMap<>();
        for (JSONObject type : list(plan.optJSONArray("tipos"))) {
            for (JSONObject meal : list(type.optJSONArray("refeicoes"))) {
                for (JSONObject option : list(meal.optJSONArray("opcoes"))) {
                    List<JSONObject> planned = new ArrayList<>(list(option.optJSONArray("alimentos")));
                    planned.addAll(list(option.optJSONArray("alimentosComAlternativa")));
                    for (JSONObject recipeItem : list(option.optJSONArray("receitas"))) {
                        JSONObject recipe = store.find("recipes", "idReceitas", recipeItem.getInt("fk_idReceitas"));
                        double doses = parseDouble(recipeItem.getString("dosePlano")) / recipe.optDouble("doses", 1);
                        for (JSONObject ingredient : list(recipe.optJSONArray("ingredientes"))) {
                            planned.add(new JSONObject().put("fk_idAlimentos", ingredient.getInt("fk_idAlimentos"))
                                    .put("quantidade", String.valueOf(ingredient.getDouble("gramas") * doses)).put("idUnidades", 1));
                        }
                    }
                    for (JSONObject item : planned) {
                        JSONObject food = food(store, item.getInt("fk_idAlimentos"));
                        JSONObject dosage = item.has("idDosagemAlimentos") ? store.find("foodDosages", "idDosagemAlimentos", item.get("idDosagemAlimentos")) : null;
                        double grams = grams(food, parseDouble(item.getString("quantidade")), dosage, store.find("foodUnits", "idUnidades", item.optInt("idUnidades", 1)));
                        JSONObject row = items.computeIfAbsent(food.getInt("idAlimentos"), k -> new JSONObject());
                        row.put("fk_idAlimentos", food.getInt("idAlimentos")).put("nome", food.getString("nome"))
                                .put("local", food.optString("local", "")).put("abreviatura", food.optString("unidadeCompra", "g"))
                                .put("gramas", row.optDouble("gramas", 0) + grams);
                        row.put("quantidade", String.valueOf(Math.round(row.getDouble("gramas"))));
                    }
                }
            }
        }
        for (JSONObject row : items.values()) {
            row.remove("gramas");
        }
        return items;
    }

    private static List<JSONObject> statuses(Store store, String numSocio, int idPlanoAlimentar) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject row : store.rows("shoppingStatus", "numSocio", numSocio)) {
            if (row.getInt("fk_idPlanoAlimentar") == idPlanoAlimentar) {
                found.add(row);
            }
        }
        return found;
    }

    // ---- notes ----

    private JSONObject getAllNotesOfNutritionItemByClient(Request r) throws Exception {
        String numSocio = r.member().getString("numSocio");
        List<JSONObject> notes = new ArrayList<>();
        for (JSONObject note : r.store.rows("nutritionNotes", "numSocio", numSocio)) {
            if (note.get("fk_idAlimentos").toString().equals(idOrNull(r, "fk_idAlimentos").toString())
                    && note.get("fk_idReceitasPlanos").toString().equals(idOrNull(r, "fk_idReceitasPlanos").toString())) {
                notes.add(note);
            }
        }
        notes.sort(Comparator.comparingInt((JSONObject note) -> -note.optInt("pinned"))
                .thenComparing(note -> note.optString("dataRegisto"), Comparator.reverseOrder())
                .thenComparingInt(note -> -note.optInt("idRelacaoNutricaoClienteNotas")));
        return new JSONObject().put("successGetAllNotesOfNutritionItemByClient", "1").put("getAllNotesOfNutritionItemByClient", new JSONArray(notes));
    }

    private JSONObject executeNoteOperation(Request r) throws Exception {
        String flag = "successExecuteNoteOperationToNutritionItemByClient";
        String numSocio = r.member().getString("numSocio");
        String operation = r.get("operation");
        if (operation.equals("delete")) {
            String ids = r.get("fk_idAlimentos").isEmpty() ? r.get("fk_idReceitasPlanos") : r.get("fk_idAlimentos");
            List<JSONObject> notes = new ArrayList<>();
            for (String id : csv(ids)) {
                JSONObject note = ownNote(r.store, numSocio, id);
                if (note == null) {
                    return failure(flag, "Notas", "Nota não encontrada.");
                }
                notes.add(note);
            }
            for (JSONObject note : notes) {
                r.store.table("nutritionNotes").remove(indexOf(r.store.table("nutritionNotes"), note));
            }
        } else if (operation.equals("updatePin")) {
            JSONObject note = ownNote(r.store, numSocio, r.get("id"));
            if (note == null) {
                return failure(flag, "Notas", "Nota não encontrada.");
            }
            note.put("pinned", parseInt(r.get("pinned")) == 1 ? 1 : 0);
        } else {
            String nota = r.get("nota").trim();
            if (nota.isEmpty()) {
                return failure(flag, "Notas", "Escreva a nota.");
            }
            if (operation.equals("update")) {
                JSONObject note = ownNote(r.store, numSocio, r.get("idRelacaoMaquinaClienteNotas"));
                if (note == null) {
                    return failure(flag, "Notas", "Nota não encontrada.");
                }
                note.put("nota", nota);
            } else {
                r.store.insert("nutritionNotes", new JSONObject()
                        .put("idRelacaoNutricaoClienteNotas", r.store.nextId("nutritionNotes", "idRelacaoNutricaoClienteNotas"))
                        .put("numSocio", numSocio)
                        .put("fk_idAlimentos", idOrNull(r, "fk_idAlimentos"))
                        .put("fk_idReceitasPlanos", idOrNull(r, "fk_idReceitasPlanos"))
                        .put("nota", nota)
                        .put("dataRegisto", Store.now())
                        .put("pinned", 0));
            }
        }
        return new JSONObject().put(flag, "1");
    }

    private static JSONObject ownNote(Store store, String numSocio, String id) throws JSONException {
        JSONObject note = store.find("nutritionNotes", "idRelacaoNutricaoClienteNotas", id);
        return note != null && note.getString("numSocio").equals(numSocio) ? note : null;
    }

    private static Object idOrNull(Request r, String name) {
        int id = parseInt(r.get(name));
        return id == 0 ? JSONObject.NULL : (Object) id;
    }

    // ---- log-in: the food plan followed today ----

    private void openFoodPlan(JSONObject reply, JSONObject client, Store store) throws JSONException {
        for (JSONObject plan : plansOf(store, client.getString("numSocio"))) {
            JSONObject session = openSession(store, client.getString("numSocio"), plan.getInt("idPlanoAlimentar"));
            if (session != null && session.getString("dataRegisto").startsWith(Store.now().substring(0, 10))) {
                reply.put("openFoodPlan", new JSONObject()
                        .put("idHistoricoPlanoAlimentar", session.getInt("idHistoricoPlanoAlimentar"))
                        .put("fk_idTiposPlanoAlimentar", session.getInt("fk_idTiposPlanoAlimentar"))
                        .put("fk_idOpcoesRefeicoes", JSONObject.NULL)
                        .put("fk_idPlanoAlimentar", plan.getInt("idPlanoAlimentar"))
                        .put("descricao", plan.getString("descricao"))
                        .put("dataRegisto", session.getString("dataRegisto")));
            }
        }
    }

    // ---- helpers ----

    private static List<JSONObject> plansOf(Store store, String numSocio) throws JSONException {
        List<JSONObject> plans = store.rows("foodPlans", "numSocio", numSocio);
        plans.sort(Comparator.comparing((JSONObject plan) -> plan.optString("dataInicio")).reversed());
        return plans;
    }

    /** The plan the member follows now: the one with an open session, else the newest active one. */
    private static JSONObject currentPlan(Store store, String numSocio) throws JSONException {
        JSONObject current = null;
        for (JSONObject plan : plansOf(store, numSocio)) {
            if (openSession(store, numSocio, plan.getInt("idPlanoAlimentar")) != null) {
                return plan;
            }
            if (current == null && plan.getString("dataFim").compareTo(Store.now()) >= 0) {
                current = plan;
            }
        }
        return current;
    }

    private static JSONObject openSession(Store store, String numSocio, int idPlanoAlimentar) throws JSONException {
        for (JSONObject session : store.rows("foodPlanSessions", "fk_idPlanoAlimentar", idPlanoAlimentar)) {
            if (session.getString("numSocio").equals(numSocio) && session.isNull("dataFinalizacao")) {
                return session;
            }
        }
        return null;
    }

    private static JSONObject ownSession(Request r) throws Exception {
        JSONObject session = r.store.find("foodPlanSessions", "idHistoricoPlanoAlimentar", r.get("fk_idHistoricoPlanoAlimentar"));
        if (session == null || !session.getString("numSocio").equals(r.member().getString("numSocio")) || !session.isNull("dataFinalizacao")) {
            return null;
        }
        return session;
    }

    private static boolean finishedOption(Store store, JSONObject session, int idOpcao) throws JSONException {
        for (JSONObject row : store.rows("foodOptionStates", "fk_idHistoricoPlanoAlimentar", session.getInt("idHistoricoPlanoAlimentar"))) {
            if (row.getInt("fk_idOpcoesRefeicoes") == idOpcao && row.optInt("finalizado") == 1) {
                return true;
            }
        }
        return false;
    }

    private static List<JSONObject> regists(Store store, JSONObject session, int idOpcao) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject reg : store.rows("mealRegists", "fk_idHistoricoPlanoAlimentar", session.getInt("idHistoricoPlanoAlimentar"))) {
            if (reg.getInt("fk_idOpcoesRefeicoes") == idOpcao) {
                found.add(reg);
            }
        }
        return found;
    }

    /** {plan, type, meal, option} of an option id, or null. */
    private static JSONObject[] optionPath(Store store, int idOpcao) throws JSONException {
        JSONArray plans = store.table("foodPlans");
        for (int p = 0; p < plans.length(); p++) {
            for (JSONObject type : list(plans.getJSONObject(p).optJSONArray("tipos"))) {
                for (JSONObject meal : list(type.optJSONArray("refeicoes"))) {
                    for (JSONObject option : list(meal.optJSONArray("opcoes"))) {
                        if (option.getInt("idOpcoesRefeicoes") == idOpcao) {
                            return new JSONObject[]{plans.getJSONObject(p), type, meal, option};
                        }
                    }
                }
            }
        }
        return null;
    }

    private static List<Integer> optionFoods(JSONObject option) throws JSONException {
        List<Integer> foods = new ArrayList<>();
        for (JSONObject item : list(option.optJSONArray("alimentos"))) {
            foods.add(item.getInt("fk_idAlimentos"));
        }
        for (JSONObject item : list(option.optJSONArray("alimentosComAlternativa"))) {
            foods.add(item.getInt("fk_idAlimentos"));
            for (JSONObject alternative : list(item.optJSONArray("alternativas"))) {
                foods.add(alternative.getInt("fk_idAlimentos"));
            }
        }
        return foods;
    }

    /** The item of the option that plans this food (in a group of alternatives when idReceitasPlanos is given). */
    private static JSONObject plannedFood(JSONObject option, int idAlimentos, int idReceitasPlanos) throws JSONException {
        for (JSONObject item : list(option.optJSONArray("alimentos"))) {
            if (item.getInt("fk_idAlimentos") == idAlimentos) {
                return item;
            }
        }
        for (JSONObject item : list(option.optJSONArray("alimentosComAlternativa"))) {
            if (item.getInt("fk_idReceitasPlanos") == idReceitasPlanos || idReceitasPlanos == 0) {
                if (item.getInt("fk_idAlimentos") == idAlimentos) {
                    return item;
                }
                for (JSONObject alternative : list(item.optJSONArray("alternativas"))) {
                    if (alternative.getInt("fk_idAlimentos") == idAlimentos) {
                        return alternative;
                    }
                }
            }
        }
        return null;
    }

    private static JSONObject food(Store store, int idAlimentos) throws JSONException {
        return store.find("foods", "idAlimentos", idAlimentos);
    }

    /** The name of what a record says was eaten: the substitute, the food or the recipe. */
    private static String registName(Store store, JSONObject reg) throws JSONException {
        if (!reg.isNull("fk_idAlimentosSubstituto")) {
            return food(store, reg.getInt("fk_idAlimentosSubstituto")).getString("nome");
        }
        if (!reg.isNull("fk_idAlimentos")) {
            return food(store, reg.getInt("fk_idAlimentos")).getString("nome");
        }
        return store.find("recipes", "idReceitas", reg.getInt("fk_idReceitasPlanos")).getString("nome");
    }

    /** The unit a record was made in: its dosage, its unit, or doses for a recipe. */
    private static String unitLabel(Store store, JSONObject reg) throws JSONException {
        if (!reg.isNull("fk_idDosagemAlimentos")) {
            return store.find("foodDosages", "idDosagemAlimentos", reg.getInt("fk_idDosagemAlimentos")).getString("descricao");
        }
        if (!reg.isNull("fk_idUnidades")) {
            JSONObject unit = store.find("foodUnits", "idUnidades", reg.getInt("fk_idUnidades"));
            return unit == null ? "" : unit.getString("abreviatura");
        }
        return reg.isNull("fk_idAlimentos") ? "dose(s)" : "g";
    }

    private static double grams(JSONObject food, double quantity, JSONObject dosage, JSONObject unit) throws JSONException {
        if (dosage != null) {
            return quantity * dosage.getDouble("gramas");
        }
        double perUnit = unit == null ? 1 : unit.optDouble("gramas", 0);
        return quantity * (perUnit > 0 ? perUnit : food.optDouble("pesoUnidade", 100));
    }

    private static double nutrient(JSONObject food, String tag) throws JSONException {
        for (JSONObject n : list(food.optJSONArray("nutrientes"))) {
            if (n.getString("tag").equals(tag)) {
                return n.getDouble("valor");
            }
        }
        return 0;
    }

    private static double recipeGrams(JSONObject recipe) throws JSONException {
        double grams = 0;
        for (JSONObject ingredient : list(recipe.optJSONArray("ingredientes"))) {
            grams += ingredient.getDouble("gramas");
        }
        return grams;
    }

    /** A nutrient of one dose of the recipe. */
    private static double recipeNutrient(Store store, JSONObject recipe, String tag) throws JSONException {
        double total = 0;
        for (JSONObject ingredient : list(recipe.optJSONArray("ingredientes"))) {
            total += nutrient(food(store, ingredient.getInt("fk_idAlimentos")), tag) * ingredient.getDouble("gramas") / 100;
        }
        return total / recipe.optDouble("doses", 1);
    }

    private static String nickname(Store store, JSONObject plan) throws JSONException {
        JSONObject employee = store.find("employees", "numFuncionario", plan.get("fk_numFuncionario"));
        return employee == null ? "" : employee.getString("nickname");
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private static int indexOf(JSONArray array, JSONObject row) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.get(i) == row) {
                return i;
            }
        }
        return -1;
    }

    private static List<String> csv(String text) {
        List<String> values = new ArrayList<>();
        for (String value : text.split(",")) {
            if (!value.trim().isEmpty()) {
                values.add(value.trim());
            }
        }
        return values;
    }

    private static int parseInt(String text) {
        try {
            return (int) Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double parseDouble(String text) {
        try {
            return Double.parseDouble(text.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String format(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format(Locale.ROOT, "%.1f", value);
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static JSONObject failure(String flag, String title, String message) throws JSONException {
        return new JSONObject().put(flag, 0).put("title", title).put("message", message);
    }
}
