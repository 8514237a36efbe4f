/*
 * Stand-in for the gym's REST server (not part of the app): physical evaluation and its chart page,
 * content, inquiries (the member's, NPS and the star-rating OVG surveys) and supplementation.
 */
package gymserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class EvaluationApi implements GymServer.Area {

    /** Record types of an evaluation answer: by staff, by the member, staff's goal, member's goal. */
    private static final int BY_STAFF = 1;
    private static final int OWN = 2;
    /** Answer type of a parameter measured as a number (others are text or yes/no). */
    private static final int NUMERIC = 1;

    @Override
    public void register(GymServer server) {
        server.on("apiPhysicalEvaluation.php?method=getPhysicalEvaluationsTypesAndParametersValues", this::evaluations);
        server.on("apiPhysicalEvaluation.php?method=addOrUpdatePhysicalEvaluationRegisterByClient", this::saveAnswer);
        server.on("apiPhysicalEvaluation.php?method=deletePhysicalEvaluationRegistByClient", this::deleteAnswers);
        server.onPage("chartsNew/index.php?typeOfGraph=3", this::evaluationChart);

        server.on("apiMediaContent.php?method=getMediaContentAvailableByNumSocio", this::contents);
        server.on("apiMediaContent.php?method=addContentToFavs", r -> favourite(r, true));
        server.on("apiMediaContent.php?method=removeContentFromFavs", r -> favourite(r, false));
        server.on("apiMediaContent.php?method=addClientAcessToContent", this::contentSeen);

        server.on("apiInquiries.php?method=getAllInquiryOfClientApp", this::getAllInquiryOfClientApp);
        server.on("apiInquiries.php?method=setInquiryAsReaded", this::setInquiryAsReaded);
        server.on("apiInquiries.php?method=ignoreNPSInquiryNotification", this::ignoreNPSInquiry);
        server.onPage("ClientSurveyNew", this::surveyPage);
        server.onPage("AnswersSurvey", this::answersPage);
        server.onLogin(EvaluationApi::npsInquiry);
        server.on("apiInquiriesOVG.php?method=getOVGInquiryById", this::getOVGInquiryById);
        server.on("apiInquiriesOVG.php?method=saveOVGInquiry", this::saveOVGInquiry);

        server.on("apiNutritionMonthlyPlan.php?method=getRecomendedSupplementationsNewVersion", this::recommendedSupplements);
    }

    private static List<JSONObject> all(Store store, String table) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray array = store.table(table);
        for (int i = 0; i < array.length(); i++) {
            rows.add(array.getJSONObject(i));
        }
        return rows;
    }

    private static int parseInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Double number(String text) {
        try {
            return Double.parseDouble(text.trim().replace(",", "."));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String nickname(Store store, Object numFuncionario) throws JSONException {
        JSONObject employee = store.find("employees", "numFuncionario", numFuncionario);
        return employee == null ? "" : employee.getString("nickname");
    }

    // ---- physical evaluation ----

    /** The member's measurements of a parameter (staff's and own), oldest first. */
    private static List<JSONObject> measurements(Store store, String numSocio, int idVariavel) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject answer : store.rows("evaluationAnswers", "fk_numSocio", numSocio)) {
            if (answer.getInt("fk_idVariaveisAvaliacaoFisica") == idVariavel) {
                found.add(answer);
            }
        }
        found.sort(Comparator.comparing(a -> a.optString("dataRegisto")));
        return found;
    }

    /** The member's goals (GoalsApi's clientGoals) on the goal a parameter is linked to. */
    private static List<JSONObject> goals(Store store, String numSocio, JSONObject parameter) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        if (parameter.isNull("fk_idMetas")) {
            return found;
        }
        for (JSONObject goal : store.rows("clientGoals", "fk_numSocio", numSocio)) {
            if (goal.getInt("fk_idMetas") == parameter.getInt("fk_idMetas")) {
                found.add(goal);
            }
        }
        return found;
    }

    /** The value of the latest measurement of this type, or "". */
    private static String last(List<JSONObject> measurements, int type) throws JSONException {
        String value = "";
        for (JSONObject m : measurements) {
            if (m.getInt("type") == type) {
                value = m.getString("resposta");
            }
        }
        return value;
    }

    private static String first(List<JSONObject> measurements, int type) throws JSONException {
        for (JSONObject m : measurements) {
            if (m.getInt("type") == type) {
                return m.getString("dataRegisto").substring(0, 10);
            }
        }
        return "null";
    }

    /** The value of the goal of this kind (1 staff's, 2 own) in progress or scheduled, or "". */
    private static String currentGoal(List<JSONObject> goals, int kind) throws JSONException {
        for (JSONObject goal : goals) {
            int status = goal.getInt("fk_idStatusMetas");
            if (goal.getInt("fk_idTipoMetas") == kind && (status == 3 || status == 4)) {
                return goal.get("valorMeta").toString();
            }
        }
        return "";
    }

    private static boolean keep(int type, boolean profs, boolean own) {
        boolean staff = type == BY_STAFF || type == 3;
        return profs == own || (profs && staff) || (own && !staff);
    }

    /** PE1: groups, parameters with the member's records (newest first) and goals, and the chart filters. */
    private JSONObject evaluations(Request r) throws Exception {
        String numSocio = r.member().getString("numSocio");
        Store store = r.store;
        boolean profs = r.get("filterProfs").equals("1");
        boolean own = r.get("filterClients").equals("1");
        List<String> chosen = new ArrayList<>();
        for (String id : r.get("filterParameters").split(",")) {
            if (!id.trim().isEmpty()) {
                chosen.add(id.trim());
            }
        }
        String from = r.get("dataInicio");
        String to = r.get("dataFim");

        JSONArray parameters = new JSONArray();
        JSONArray goalsMobile = new JSONArray();
        JSONArray chartParameters = new JSONArray();
        for (JSONObject parameter : all(store, "evaluationParameters")) {
            int id = parameter.getInt("idVariaveisAvaliacaoFisica");
            boolean numeric = parameter.getInt("fk_idTipoPergunta") == NUMERIC;
            List<JSONObject> measured = measurements(store, numSocio, id);
            List<JSONObject> goals = goals(store, numSocio, parameter);
            if (numeric) {
                chartParameters.put(new JSONObject().put("id", id).put("desc", parameter.getString("descricao")).put("selected", false));
            }
            if (!chosen.isEmpty() && !chosen.contains(String.valueOf(id))) {
                continue;
            }

            List<JSONObject> regs = new ArrayList<>();
            Double previous = null;
            for (JSONObject m : measured) {
                Double value = number(m.getString("resposta"));
                long change = previous == null || value == null || previous == 0 ? 0 : Math.round((value - previous) / previous * 100);
                previous = value == null ? previous : value;
                regs.add(new JSONObject().put("dataRegisto", m.getString("dataRegisto")).put("resposta", m.getString("resposta"))
                        .put("result", String.valueOf(change)).put("type", m.getInt("type"))
                        .put("idRespostasAvaliacaoFisicaClientes", m.getInt("idRespostasAvaliacaoFisicaClientes")));
            }
            for (JSONObject goal : goals) {
                regs.add(new JSONObject().put("dataRegisto", goal.getString("dataInicio") + " 00:00:00")
                        .put("resposta", goal.get("valorMeta").toString()).put("result", "0")
                        .put("type", goal.getInt("fk_idTipoMetas") == 1 ? 3 : 4).put("idRespostasAvaliacaoFisicaClientes", 0));
            }
            regs.sort(Comparator.comparing((JSONObject reg) -> reg.optString("dataRegisto")).reversed());
            JSONArray shown = new JSONArray();
            for (JSONObject reg : regs) {
                String day = reg.getString("dataRegisto").substring(0, 10);
                if (keep(reg.getInt("type"), profs, own) && (from.isEmpty() || day.compareTo(from) >= 0) && (to.isEmpty() || day.compareTo(to) <= 0)) {
                    shown.put(reg);
                }
            }
            parameters.put(new JSONObject().put("idVariaveisAvaliacaoFisica", id).put("descricao", parameter.getString("descricao"))
                    .put("fk_idGrupoAvaliacaoFisica", parameter.getInt("fk_idGrupoAvaliacaoFisica"))
                    .put("fk_idTipoPergunta", parameter.getInt("fk_idTipoPergunta")).put("regs", shown));
            if (numeric) {
                goalsMobile.put(new JSONObject().put("idVariaveisAvaliacaoFisica", id)
                        .put("minDateProfs", first(measured, BY_STAFF)).put("minDateClients", first(measured, OWN))
                        .put("abreviatura", parameter.getString("abreviatura"))
                        .put("valorMeta", currentGoal(goals, 1)).put("valorMetaDoCliente", currentGoal(goals, OWN))
                        .put("valorAtualCliente", last(measured, BY_STAFF)).put("valorCriadoPorCliente", last(measured, OWN))
                        .put("idMetas", parameter.isNull("fk_idMetas") ? "null" : parameter.get("fk_idMetas").toString()));
            }
        }

        JSONObject notes = null;
        for (JSONObject row : store.rows("evaluationNotes", "fk_numSocio", numSocio)) {
            if (notes == null || row.getString("dataRegisto").compareTo(notes.getString("dataRegisto")) > 0) {
                notes = row;
            }
        }
        JSONArray filters = new JSONArray()
                .put(new JSONObject().put("id", 1).put("desc", "Parâmetro").put("type", 3).put("order", 1).put("listOptions", chartParameters))
                .put(new JSONObject().put("id", 2).put("desc", "Datas").put("type", 2).put("order", 2).put("listOptions", new JSONArray()));
        return new JSONObject().put("successGetPhysicalEvaluationsTypesAndParametersValues", 1)
                .put("filters", filters)
                .put("getPhysicalEvaluationsTypes", store.table("evaluationGroups"))
                .put("getParamenters", parameters)
                .put("getClientGoalsMobile", goalsMobile)
                .put("notas", notes == null ? "" : notes.getString("notas"))
                .put("recomendacoes", notes == null ? "" : notes.getString("recomendacoes"));
    }

    private static JSONObject refused(String flag, String message) throws JSONException {
        return new JSONObject().put(flag, "0").put("title", "Avaliação física").put("message", message);
    }

    /** PE2: a new record of the member's own, or a change to one (with idRespostasAvaliacaoFisicaClientes). */
    private JSONObject saveAnswer(Request r) throws Exception {
        String numSocio = r.member().getString("numSocio");
        String flag = "successAddPhysicalEvaluationRegistByClient";
        JSONObject parameter = r.store.find("evaluationParameters", "idVariaveisAvaliacaoFisica", r.body.optInt("fk_idVariaveisAvaliacaoFisica"));
        String value = r.get("resposta").trim();
        if (parameter == null) {
            return refused(flag, "Este parâmetro não existe.");
        }
        if (value.isEmpty() || (parameter.getInt("fk_idTipoPergunta") == NUMERIC && number(value) == null)) {
            return refused(flag, "Indique um valor numérico.");
        }
        if (r.body.has("idRespostasAvaliacaoFisicaClientes")) {
            JSONObject answer = r.store.find("evaluationAnswers", "idRespostasAvaliacaoFisicaClientes", r.body.getInt("idRespostasAvaliacaoFisicaClientes"));
            if (answer == null || !answer.getString("fk_numSocio").equals(numSocio) || answer.getInt("type") != OWN) {
                return refused(flag, "Só pode alterar os seus próprios registos.");
            }
            answer.put("resposta", value);
        } else {
            r.store.insert("evaluationAnswers", new JSONObject()
                    .put("idRespostasAvaliacaoFisicaClientes", r.store.nextId("evaluationAnswers", "idRespostasAvaliacaoFisicaClientes"))
                    .put("fk_numSocio", numSocio)
                    .put("fk_idVariaveisAvaliacaoFisica", parameter.getInt("idVariaveisAvaliacaoFisica"))
                    .put("resposta", value)
                    .put("dataRegisto", Store.now())
                    .put("type", OWN));
        }
        return new JSONObject().put(flag, "1");
    }

    /** PE3: deletes the listed records, all of them the member's own, or none. */
    private JSONObject deleteAnswers(Request r) throws Exception {
        String numSocio = r.member().getString("numSocio");
        String flag = "successDeletePhysicalEvaluationRegistByClient";
        JSONArray ids = r.body.optJSONArray("idsToDelete");
        if (ids == null || ids.length() == 0) {
            return refused(flag, "Escolha os registos a apagar.");
        }
        for (int i = 0; i < ids.length(); i++) {
            JSONObject answer = r.store.find("evaluationAnswers", "idRespostasAvaliacaoFisicaClientes", ids.get(i));
            if (answer == null || !answer.getString("fk_numSocio").equals(numSocio) || answer.getInt("type") != OWN) {
                return refused(flag, "Só pode apagar os seus próprios registos.");
            }
        }
        JSONArray answers = r.store.table("evaluationAnswers");
        for (int i = answers.length() - 1; i >= 0; i--) {
            for (int j = 0; j < ids.length(); j++) {
                if (answers.getJSONObject(i).get("idRespostasAvaliacaoFisicaClientes").toString().equals(ids.get(j).toString())) {
                    answers.remove(i);
                    break;
                }
            }
        }
        return new JSONObject().put(flag, "1");
    }

    /** The chart page of a parameter: the member's latest measurements (limite or nDates of them, in the dates given) as a table. */
    private String evaluationChart(Request r) throws Exception {
        String numSocio = r.get("numSocio");
        JSONObject parameter = r.store.find("evaluationParameters", "idVariaveisAvaliacaoFisica", parseInt(r.get("typeFilter")));
        if (parameter == null) {
            return "<html><body></body></html>";
        }
        String from = r.get("dataInicial");
        String to = r.get("dataFinal");
        int limit = parseInt(r.get("limite")) > 0 ? parseInt(r.get("limite")) : parseInt(r.get("nDates"));
        List<JSONObject> shown = new ArrayList<>();
        for (JSONObject m : measurements(r.store, numSocio, parameter.getInt("idVariaveisAvaliacaoFisica"))) {
            String day = m.getString("dataRegisto").substring(0, 10);
            if ((from.isEmpty() || day.compareTo(from) >= 0) && (to.isEmpty() || day.compareTo(to) <= 0)) {
                shown.add(m);
            }
        }
        StringBuilder rows = new StringBuilder();
        for (JSONObject m : shown.subList(limit > 0 ? Math.max(0, shown.size() - limit) : 0, shown.size())) {
            rows.append("<tr><td>").append(m.getString("dataRegisto"), 0, 10).append("</td><td>").append(html(m.getString("resposta")))
                    .append(' ').append(html(parameter.getString("abreviatura"))).append("</td><td>")
                    .append(m.getInt("type") == OWN ? "Pessoal" : "Profissional").append("</td></tr>");
        }
        return "<html><body><h3>" + html(parameter.getString("descricao")) + "</h3><table>" + rows + "</table></body></html>";
    }

    // ---- content ----

    private static JSONObject option(int id, String desc) throws JSONException {
        return new JSONObject().put("id", id).put("desc", desc).put("selected", false);
    }

    private static boolean available(JSONObject content) throws JSONException {
        return content.getString("dataInicio").substring(0, 10).compareTo(LocalDate.now().toString()) <= 0;
    }

    private static boolean marked(Store store, String table, String numSocio, String field, Object idConteudosMedia) throws JSONException {
        for (JSONObject row : store.rows(table, "numSocio", numSocio)) {
            if (row.get(field).toString().equals(idConteudosMedia.toString())) {
                return true;
            }
        }
        return false;
    }

    /** MC1: the content available today, with the member's seen and favourite marks, its types, categories and filters. */
    private JSONObject contents(Request r) throws Exception {
        String numSocio = r.member().getString("numSocio");
        Store store = r.store;
        JSONArray categories = new JSONArray();
        for (JSONObject category : all(store, "contentCategories")) {
            List<String> children = new ArrayList<>();
            for (JSONObject child : store.rows("contentCategories", "parent", category.get("idCategoriasConteudo"))) {
                children.add(child.get("idCategoriasConteudo").toString());
            }
            categories.put(new JSONObject().put("idCategoriasConteudo", category.getInt("idCategoriasConteudo"))
                    .put("descricao", category.getString("descricao"))
                    .put("listIdCategoriasConteudoFilho", children.isEmpty() ? "null" : String.join(",", children)));
        }
        JSONArray items = new JSONArray();
        JSONArray authors = new JSONArray();
        List<Integer> authorIds = new ArrayList<>();
        for (JSONObject content : all(store, "contents")) {
            if (!available(content)) {
                continue;
            }
            Object id = content.get("idConteudosMedia");
            JSONObject type = store.find("contentTypes", "idTiposMedia", content.get("fk_idTiposMedia"));
            int author = content.getInt("numFuncionario");
            if (!authorIds.contains(author)) {
                authorIds.add(author);
                authors.put(option(author, nickname(store, author)));
            }
            items.put(new JSONObject(content.toString())
                    .put("descricaoTipoConteudo", type == null ? "" : type.getString("descricao"))
                    .put("nickname", nickname(store, author))
                    .put("visto", marked(store, "contentAccesses", numSocio, "idConteudosMedia", id) ? 1 : 0)
                    .put("favorito", marked(store, "contentFavourites", numSocio, "fk_idConteudosMedia", id) ? "1" : "0"));
        }
        JSONArray filters = new JSONArray()
                .put(new JSONObject().put("id", 1).put("desc", "Favoritos").put("type", 1).put("order", 1)
                        .put("listOptions", new JSONArray().put(option(1, "Só favoritos")).put(option(2, "Não favoritos"))))
                .put(new JSONObject().put("id", 2).put("desc", "Estado").put("type", 1).put("order", 2)
                        .put("listOptions", new JSONArray().put(option(1, "Vistos")).put(option(2, "Por ver"))))
                .put(new JSONObject().put("id", 3).put("desc", "Profissionais").put("type", 1).put("order", 3).put("listOptions", authors));
        return new JSONObject().put("successGetMediaContentAvailableByNumSocio", 1)
                .put("title", "Conteúdos").put("message", items.length() == 0 ? "Ainda não há conteúdos para si." : "")
                .put("filters", filters)
                .put("getMediaContentTypes", store.table("contentTypes"))
                .put("getMediaContentCategories", categories)
                .put("getMediaContent", items);
    }

    /** MC2 and MC3: marks or unmarks an available content item as one of the member's favourites. */
    private JSONObject favourite(Request r, boolean add) throws Exception {
        String numSocio = r.member().getString("numSocio");
        String flag = add ? "successAddContentToFavs" : "successRemoveContentFromFavs";
        Object id = r.body.opt("fk_idConteudosMedia");
        JSONObject content = r.store.find("contents", "idConteudosMedia", id);
        if (content == null || !available(content)) {
            return new JSONObject().put(flag, "0").put("message", "Este conteúdo já não está disponível.");
        }
        JSONArray favourites = r.store.table("contentFavourites");
        for (int i = favourites.length() - 1; i >= 0; i--) {
            JSONObject row = favourites.getJSONObject(i);
            if (row.getString("numSocio").equals(numSocio) && row.get("fk_idConteudosMedia").toString().equals(id.toString())) {
                favourites.remove(i);
            }
        }
        if (add) {
            r.store.insert("contentFavourites", new JSONObject().put("numSocio", numSocio).put("fk_idConteudosMedia", content.getInt("idConteudosMedia")));
        }
        return new JSONObject().put(flag, "1");
    }

    /** MC4: the member has opened the content item (its first view is kept). */
    private JSONObject contentSeen(Request r) throws Exception {
        String numSocio = r.member().getString("numSocio");
        JSONObject content = r.store.find("contents", "idConteudosMedia", r.get("idConteudosMedia"));
        if (content == null) {
            return new JSONObject().put("successAddClientAcessToContent", 0);
        }
        if (!marked(r.store, "contentAccesses", numSocio, "idConteudosMedia", content.get("idConteudosMedia"))) {
            r.store.insert("contentAccesses", new JSONObject().put("numSocio", numSocio)
                    .put("idConteudosMedia", content.getInt("idConteudosMedia")).put("dataRegisto", Store.now()));
        }
        return new JSONObject().put("successAddClientAcessToContent", 1);
    }

    // ---- inquiries ----

    /** IQ1: the inquiries sent to the member of the token, each with the nickname of the employee who sent it. */
    private JSONObject getAllInquiryOfClientApp(Request r) throws Exception {
        String numSocio = r.member().getString("numSocio");
        JSONArray inquiries = new JSONArray();
        for (JSONObject row : r.store.rows("clientInquiries", "numSocio", numSocio)) {
            inquiries.put(new JSONObject(row.toString())
                    .put("dataResposta", row.optString("dataResposta", "null"))
                    .put("nickname", nickname(r.store, row.opt("numFuncionario"))));
        }
        return new JSONObject().put("successGetAllInquiryOfClient", "1").put("title", "Questionários").put("message", "")
                .put("getAllInquiryOfClient", inquiries);
    }

    /** The member's inquiry with this id, or null. */
    private static JSONObject inquiry(Request r, Object idQuestionarios) throws Exception {
        String numSocio = r.member().getString("numSocio");
        for (JSONObject row : r.store.rows("clientInquiries", "idQuestionarios", idQuestionarios)) {
            if (row.getString("numSocio").equals(numSocio)) {
                return row;
            }
        }
        return null;
    }

    /** IQ2: the member has opened the inquiry. */
    private JSONObject setInquiryAsReaded(Request r) throws Exception {
        JSONObject row = inquiry(r, r.body.opt("idQuestionarios"));
        if (row == null) {
            return new JSONObject().put("successSetInquiryAsReaded", 0);
        }
        row.put("statusLeituraCliente", 1);
        return new JSONObject().put("successSetInquiryAsReaded", 1);
    }

    private static String page(String title, String body) {
        return "<html><body><h3>" + html(title) + "</h3>" + body + "</body></html>";
    }

    /**
     * IQ5: the page that answers an inquiry, ClientSurveyNew/numSocio/c/idTipoQuestionario/idQuestionarios/6/0/token:
     * its questions ("perguntas") in a form that posts the answers back here; they are stored with the answer date.
     */
    private String surveyPage(Request r) throws Exception {
        String[] path = r.path.split("/");
        JSONObject row = path.length == 8 ? inquiry(new Request(r.store, r.query, r.body, path[7]), path[4]) : null;
        if (row == null) {
            return page("Questionários", "<p>Este questionário já não está disponível.</p>");
        }
        if (!row.isNull("dataResposta")) {
            return page(row.getString("descricao"), "<p>Já respondeu a este questionário.</p>");
        }
        JSONArray questions = row.optJSONArray("perguntas") == null ? new JSONArray() : row.getJSONArray("perguntas");
        JSONArray answers = new JSONArray();
        boolean complete = true;
        StringBuilder form = new StringBuilder("<form method=\"post\"><input type=\"hidden\" name=\"enviar\" value=\"1\">");
        for (int i = 0; i < questions.length(); i++) {
            answers.put(r.get("r" + i).trim());
            complete &= !r.get("r" + i).trim().isEmpty();
            form.append("<p><label>").append(html(questions.getString(i))).append("<br><textarea name=\"r").append(i).append("\">")
                    .append(html(r.get("r" + i))).append("</textarea></label></p>");
        }
        form.append("<p><button type=\"submit\">Enviar</button></p></form>");
        if (!r.get("enviar").equals("1")) {
            return page(row.getString("descricao"), form.toString());
        }
        if (!complete) {
            return page(row.getString("descricao"), "<p>Responda a todas as perguntas.</p>" + form);
        }
        row.put("respostas", answers).put("dataResposta", Store.now()).put("statusLeituraCliente", 1);
        return page(row.getString("descricao"), "<p>Obrigado pelas suas respostas.</p>");
    }

    /** IQ6: the page with the member's answers to an inquiry, AnswersSurvey/idQuestionarios/6/token. */
    private String answersPage(Request r) throws Exception {
        String[] path = r.path.split("/");
        JSONObject row = path.length == 4 ? inquiry(new Request(r.store, r.query, r.body, path[3]), path[1]) : null;
        if (row == null || row.isNull("dataResposta")) {
            return page("Questionários", "<p>Este questionário ainda não tem respostas.</p>");
        }
        JSONArray questions = row.optJSONArray("perguntas") == null ? new JSONArray() : row.getJSONArray("perguntas");
        JSONArray answers = row.optJSONArray("respostas") == null ? new JSONArray() : row.getJSONArray("respostas");
        StringBuilder body = new StringBuilder("<p>Respondido em ").append(row.getString("dataResposta")).append("</p>");
        for (int i = 0; i < questions.length(); i++) {
            body.append("<p><b>").append(html(questions.getString(i))).append("</b><br>").append(html(answers.optString(i))).append("</p>");
        }
        return page(row.getString("descricao"), body.toString());
    }

    /** The NPS inquiry still waiting for the member: not answered and not put aside. */
    private static JSONObject pendingNps(Store store, String numSocio) throws JSONException {
        for (JSONObject row : store.rows("clientInquiries", "numSocio", numSocio)) {
            if (row.optInt("nps") == 1 && row.isNull("dataResposta") && row.optInt("ignorado") == 0) {
                return row;
            }
        }
        return null;
    }

    /** Log-in reply: the pending NPS inquiry, asked for at each navigation (openNPSOnLogin). */
    private static void npsInquiry(JSONObject reply, JSONObject client, Store store) throws JSONException {
        JSONObject nps = pendingNps(store, client.getString("numSocio"));
        if (nps != null) {
            reply.put("questionariosNPS", new JSONObject().put("idQuestionarios", nps.getInt("idQuestionarios"))
                    .put("idTipoQuestionario", nps.getInt("idTipoQuestionario")));
            reply.put("openNPSOnLogin", 1);
        }
    }

    /** The member puts the NPS inquiry aside: it is no longer asked for at log-in. */
    private JSONObject ignoreNPSInquiry(Request r) throws Exception {
        String flag = "successIgnoreNPSInquiryNotification";
        JSONObject row = inquiry(r, r.body.opt("idQuestionarios"));
        if (row == null || row.optInt("nps") != 1 || row.getInt("idTipoQuestionario") != r.body.optInt("idTipoQuestionario")
                || !row.isNull("dataResposta")) {
            return new JSONObject().put(flag, "0").put("title", "Questionários").put("message", "Este questionário já não está disponível.");
        }
        row.put("ignorado", 1).put("statusLeituraCliente", 1);
        return new JSONObject().put(flag, "1");
    }

    /** IQ3: a star-rating survey (ovgInquiries, with its questions). */
    private JSONObject getOVGInquiryById(Request r) throws Exception {
        r.member();
        JSONObject survey = r.store.find("ovgInquiries", "idQuestionariosOVG", r.get("idQuestionariosOVG"));
        if (survey == null || survey.optInt("active", 1) != 1) {
            return new JSONObject().put("successGetOVGInquiryById", 0);
        }
        return new JSONObject().put("successGetOVGInquiryById", 1)
                .put("info", new JSONObject().put("titulo", survey.getString("titulo")))
                .put("perguntas", survey.getJSONArray("perguntas"));
    }

    /** IQ4: the answers to a survey, once per member (the token, which the app keeps sending, tells who; without one they are anonymous). */
    private JSONObject saveOVGInquiry(Request r) throws Exception {
        String flag = "successSaveOVGInquiry";
        String numSocio = "";
        try {
            numSocio = r.member().getString("numSocio");
        } catch (Request.Unauthorized e) {
            // an anonymous answer
        }
        JSONObject survey = r.store.find("ovgInquiries", "idQuestionariosOVG", r.get("idQuestionariosOVG"));
        JSONArray answers = r.body.optJSONArray("respostas");
        if (survey == null || answers == null) {
            return new JSONObject().put(flag, 0).put("message", "Este questionário já não está disponível.");
        }
        for (JSONObject done : r.store.rows("ovgAnswers", "numSocio", numSocio)) {
            if (!numSocio.isEmpty() && done.getInt("idQuestionariosOVG") == survey.getInt("idQuestionariosOVG")) {
                return new JSONObject().put(flag, 0).put("message", "Já respondeu a este questionário.");
            }
        }
        JSONArray questions = survey.getJSONArray("perguntas");
        for (int i = 0; i < answers.length(); i++) {
            JSONObject answer = answers.getJSONObject(i);
            JSONObject question = null;
            for (int q = 0; q < questions.length(); q++) {
                if (questions.getJSONObject(q).getInt("idQuestionariosPerguntasOVG") == answer.optInt("idQuestionariosPerguntasOVG")) {
                    question = questions.getJSONObject(q);
                }
            }
            int rating = answer.optInt("resposta");
            if (question == null || (question.getInt("fk_idTipoPergunta") == 1 && (rating < 1 || rating > 5))) {
                return new JSONObject().put(flag, 0).put("message", "As respostas não correspondem ao questionário.");
            }
        }
        r.store.insert("ovgAnswers", new JSONObject().put("numSocio", numSocio)
                .put("idQuestionariosOVG", survey.getInt("idQuestionariosOVG")).put("typeOS", r.body.optInt("typeOS"))
                .put("respostas", answers).put("dataRegisto", Store.now()));
        return new JSONObject().put(flag, 1);
    }

    // ---- supplementation ----

    /** NU14: the supplements the gym's staff recommended to the member. */
    private JSONObject recommendedSupplements(Request r) throws Exception {
        String numSocio = r.member().getString("numSocio");
        JSONArray names = new JSONArray();
        for (JSONObject row : r.store.rows("supplementRecommendations", "numSocio", numSocio)) {
            names.put(new JSONObject().put("nome", row.getString("nome")));
        }
        return new JSONObject().put("successGetRecomendedSupplementationsNewVersion", 1).put("getRecomendedSupplementations", names);
    }
}
