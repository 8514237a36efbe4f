/*
 * Stand-in for the gym's REST server (not part of the app): messages between members and staff
 * (apiPushNotifications.php and the message methods of apiUsers.php). A row of the "messages"
 * table is one message: from an employee (numFuncionarioRemetente) or a member (numSocioRemetente)
 * to a member (numSocioDestino) or an employee (numFuncionarioDestino), in a subject
 * (fk_idFuncionarioMensagensAssunto, named in "messageSubjects") or a group
 * (fk_idGrupoNotificacoes). statusLeitura is the recipient's read flag; archivedByClient and
 * deletedByClient are the member's. Text is kept as the app sends it (\\uXXXX escapes). Nothing is
 * pushed to the staff.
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

final class MessagesApi implements GymServer.Area {

    @Override
    public void register(GymServer server) {
        server.on("apiPushNotifications.php?method=getAllClientNotificationsWithFilters", this::inbox);
        server.on("apiPushNotifications.php?method=setNotificationAsReaded", this::setRead);
        server.on("apiPushNotifications.php?method=updateArchiveStatus", this::setArchived);
        server.on("apiUsers.php?method=getAllNotificationDetailsOfClientBySubject", this::thread);
        server.on("apiUsers.php?method=deleteAllNotificationOfClientOrEmployeeBySubject", this::delete);
        server.on("apiUsers.php?method=sendNotificationToClientOrEmployee", this::send);
    }

    /** Oldest message first: by date, then by id. */
    private static final Comparator<JSONObject> ORDER = Comparator
            .comparing((JSONObject m) -> m.optString("data_registo"))
            .thenComparingLong(m -> m.optLong("id_funcionarios_mensagens"));

    private static boolean none(String id) {
        return id.isEmpty() || id.equals("null") || id.equals("0");
    }

    /** The conversation a message belongs to: its subject, else its group, else the message alone. */
    private static String threadKey(JSONObject m) {
        if (!m.isNull("fk_idFuncionarioMensagensAssunto")) {
            return "s" + m.opt("fk_idFuncionarioMensagensAssunto");
        }
        if (!m.isNull("fk_idGrupoNotificacoes")) {
            return "g" + m.opt("fk_idGrupoNotificacoes");
        }
        return "m" + m.opt("id_funcionarios_mensagens");
    }

    private static boolean isFor(JSONObject m, String numSocio) {
        return m.optString("numSocioDestino").equals(numSocio);
    }

    /** The member's messages (sent or received) not deleted by them, oldest first. */
    private static List<JSONObject> visible(Store store, String numSocio) throws JSONException {
        List<JSONObject> mine = new ArrayList<>();
        JSONArray rows = store.table("messages");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject m = rows.getJSONObject(i);
            boolean party = isFor(m, numSocio) || m.optString("numSocioRemetente").equals(numSocio);
            if (party && m.optInt("deletedByClient", 0) == 0) {
                mine.add(m);
            }
        }
        mine.sort(ORDER);
        return mine;
    }

    /** The member's conversations, each a list of its messages, oldest first. */
    private static Map<String, List<JSONObject>> threads(Store store, String numSocio) throws JSONException {
        Map<String, List<JSONObject>> threads = new LinkedHashMap<>();
        for (JSONObject m : visible(store, numSocio)) {
            threads.computeIfAbsent(threadKey(m), k -> new ArrayList<>()).add(m);
        }
        return threads;
    }

    /** The messages of the conversation the app names by subject id, or by group id when it has no subject. */
    private static List<JSONObject> named(Store store, String numSocio, String subject, String group) throws JSONException {
        String key = !none(subject) ? "s" + subject : !none(group) ? "g" + group : null;
        List<JSONObject> found = threads(store, numSocio).get(key);
        return found == null ? new ArrayList<>() : found;
    }

    private static Object nickname(Store store, Object numFuncionario) throws JSONException {
        JSONObject e = numFuncionario == JSONObject.NULL ? null : store.find("employees", "numFuncionario", numFuncionario);
        return e == null ? JSONObject.NULL : e.getString("nickname");
    }

    private static Object memberName(Store store, Object numSocio) throws JSONException {
        JSONObject c = numSocio == JSONObject.NULL ? null : store.find("clients", "numSocio", numSocio);
        return c == null ? JSONObject.NULL : c.getString("nome");
    }

    private static String subjectText(Store store, JSONObject m) throws JSONException {
        JSONObject s = m.isNull("fk_idFuncionarioMensagensAssunto") ? null
                : store.find("messageSubjects", "idFuncionarioMensagensAssunto", m.get("fk_idFuncionarioMensagensAssunto"));
        return s == null ? "" : s.getString("assunto");
    }

    /** Messages sent to members that they have not read (what the log-in badge counts). */
    private static int unread(Store store, String numSocio) throws JSONException {
        int n = 0;
        for (JSONObject m : store.rows("messages", "numSocioDestino", numSocio)) {
            n += m.optInt("statusLeitura", 1) == 0 ? 1 : 0;
        }
        return n;
    }

    /** Reverses the app's encodeToNonLossyAscii, to search the text as it was typed. */
    static String decode(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (s.startsWith("\\u", i) && i + 6 <= s.length()) {
                try {
                    out.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                    i += 5;
                    continue;
                } catch (NumberFormatException e) {
                    // not an escape
                }
            }
            out.append(s.charAt(i));
        }
        return out.toString();
    }

    private static boolean contains(Object text, String part) {
        return text != JSONObject.NULL && decode(text.toString()).toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    private static JSONObject option(int id, String desc, boolean selected) throws JSONException {
        return new JSONObject().put("id", id).put("desc", desc).put("selected", selected);
    }

    private static JSONObject filter(int id, String desc, int type, JSONObject... options) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject o : options) {
            list.put(o);
        }
        return new JSONObject().put("id", id).put("desc", desc).put("type", type).put("order", id).put("listOptions", list);
    }

    /** The inbox: one row per conversation (its newest message), newest first, filtered and paged. */
    private JSONObject inbox(Request r) throws Exception {
        Store store = r.store;
        String numSocio = r.member().getString("numSocio");
        JSONObject reply = new JSONObject();

        JSONArray managers = new JSONArray();
        for (JSONObject row : store.rows("clientManagers", "numSocio", numSocio)) {
            managers.put(new JSONObject()
                    .put("fk_numFuncionario", row.getInt("fk_numFuncionario"))
                    .put("nickname", nickname(store, row.get("fk_numFuncionario")))
                    .put("fk_idAreaResponsavel", row.getInt("fk_idAreaResponsavel"))
                    .put("areaResponsabilidade", row.getString("areaResponsabilidade")));
        }
        if (managers.length() > 0) {
            reply.put("allClientManager", managers);
        }
        if (store.rows("messages", "numSocioDestino", numSocio).isEmpty()
                && store.rows("messages", "numSocioRemetente", numSocio).isEmpty()) {
            return reply.put("successGetAllNotificationsOfClient", 0);
        }
        reply.put("filters", new JSONArray()
                .put(filter(1, "Tipo", 1, option(1, "Conversas", true), option(2, "Mensagens de grupo", true), option(4, "Notificações", true)))
                .put(filter(2, "Data", 2))
                .put(filter(3, "Arquivo", 1, option(1, "Arquivadas", false), option(2, "Não arquivadas", true)))
                .put(filter(4, "Estado", 1, option(1, "Lidas", false), option(2, "Por ler", false))));

        List<Integer> types = new ArrayList<>();
        JSONArray asked = r.body.optJSONArray("notificationTypes");
        for (int i = 0; asked != null && i < asked.length(); i++) {
            types.add(asked.optInt(i));
        }
        String archived = r.get("archived");
        String read = r.get("statusLeitura");
        JSONObject dates = r.body.optJSONObject("dates");
        String subject = r.get("subject");
        String numOrName = r.get("numOrName");

        List<List<JSONObject>> newestFirst = new ArrayList<>(threads(store, numSocio).values());
        newestFirst.sort((a, b) -> ORDER.compare(b.get(b.size() - 1), a.get(a.size() - 1)));
        List<JSONObject> rows = new ArrayList<>();
        for (List<JSONObject> thread : newestFirst) {
            JSONObject last = thread.get(thread.size() - 1);
            boolean unreadThread = false;
            for (JSONObject m : thread) {
                unreadThread |= isFor(m, numSocio) && m.optInt("statusLeitura", 1) == 0;
            }
            String day = last.getString("data_registo").substring(0, 10);
            Object from = last.get("numFuncionarioRemetente");
            Object to = last.get("numFuncionarioDestino");
            if ((!types.isEmpty() && !types.contains(last.getInt("type")))
                    || (!archived.isEmpty() && !archived.equals(String.valueOf(last.optInt("archivedByClient", 0))))
                    || (!read.isEmpty() && read.equals("1") == unreadThread)
                    || (dates != null && (day.compareTo(dates.optString("dataInicio", day)) < 0 || day.compareTo(dates.optString("dataFim", day)) > 0))
                    || (!subject.isEmpty() && !contains(subjectText(store, last), subject))
                    || (!numOrName.isEmpty() && !contains(nickname(store, from), numOrName) && !contains(nickname(store, to), numOrName)
                        && !numOrName.equals(String.valueOf(from)) && !numOrName.equals(String.valueOf(to)))) {
                continue;
            }
            rows.add(new JSONObject()
                    .put("id_funcionarios_mensagens", last.getInt("id_funcionarios_mensagens"))
                    .put("fk_idGrupoNotificacoes", last.get("fk_idGrupoNotificacoes"))
                    .put("data_registo", last.getString("data_registo"))
                    .put("numFuncionarioRemetente", from)
                    .put("nicknameRemetente", nickname(store, from))
                    .put("numFuncionarioDestino", to)
                    .put("nicknameDestino", nickname(store, to))
                    .put("numSocioRemetente", last.get("numSocioRemetente"))
                    .put("nomeSocioRemetente", memberName(store, last.get("numSocioRemetente")))
                    .put("numSocioDestino", last.get("numSocioDestino"))
                    .put("nomeSocioDestino", memberName(store, last.get("numSocioDestino")))
                    .put("statusLeitura", unreadThread ? "0" : "1")
                    .put("fk_idFuncionarioMensagensAssunto", last.get("fk_idFuncionarioMensagensAssunto"))
                    .put("assunto", subjectText(store, last))
                    .put("countMensagens", String.valueOf(thread.size()))
                    .put("type", last.getInt("type"))
                    .put("archivedByClient", last.optInt("archivedByClient", 0)));
        }
        int offset = Math.max(0, r.body.optInt("limitOffset", 0));
        int size = r.body.optInt("limitSize", 25);
        JSONArray page = new JSONArray();
        for (int i = offset; i < rows.size() && i < offset + size; i++) {
            page.put(rows.get(i));
        }
        return reply.put("successGetAllNotificationsOfClient", 1).put("getAllNotificationsOfClient", page);
    }

    /** Read: every message of the conversation sent to the member; unread: the newest of them. */
    private JSONObject setRead(Request r) throws Exception {
        String numSocio = r.member().getString("numSocio");
        boolean read = r.get("statusLeitura").equals("1");
        List<JSONObject> thread = named(r.store, numSocio, r.get("fk_idFuncionarioMensagensAssunto"), r.get("fk_idGrupoNotificacoes"));
        List<JSONObject> received = new ArrayList<>();
        for (JSONObject m : thread) {
            if (isFor(m, numSocio)) {
                received.add(m);
            }
        }
        int done = 0;
        if (read && !thread.isEmpty()) {
            for (JSONObject m : received) {
                m.put("statusLeitura", 1);
            }
            done = 1;
        } else if (!received.isEmpty()) {
            received.get(received.size() - 1).put("statusLeitura", 0);
            done = 1;
        }
        return new JSONObject().put("successSetNotificationAsReaded", done)
                .put("numberUnreadNotifications", String.valueOf(unread(r.store, numSocio)));
    }

    private JSONObject setArchived(Request r) throws Exception {
        String numSocio = r.member().getString("numSocio");
        int archived = r.get("archived").equals("1") ? 1 : 0;
        List<JSONObject> thread = named(r.store, numSocio, r.get("fk_idFuncionarioMensagensAssunto"), r.get("fk_idGrupoNotificacoes"));
        if (thread.isEmpty()) {
            return new JSONObject().put("successUpdateArchiveStatus", "0").put("message", "A conversa já não existe.");
        }
        for (JSONObject m : thread) {
            m.put("archivedByClient", archived);
        }
        return new JSONObject().put("successUpdateArchiveStatus", "1")
                .put("message", archived == 1 ? "Conversa arquivada." : "A conversa voltou à caixa de entrada.");
    }

    /** The messages of one subject, oldest first; the subject "null" gives the member's messages without one. */
    private JSONObject thread(Request r) throws Exception {
        String numSocio = r.member().getString("numSocio");
        String subject = r.get("fk_idFuncionarioMensagensAssunto");
        JSONArray list = new JSONArray();
        for (JSONObject m : visible(r.store, numSocio)) {
            boolean same = none(subject) ? m.isNull("fk_idFuncionarioMensagensAssunto")
                    : String.valueOf(m.get("fk_idFuncionarioMensagensAssunto")).equals(subject);
            if (same) {
                list.put(new JSONObject()
                        .put("id_funcionarios_mensagens", m.getInt("id_funcionarios_mensagens"))
                        .put("data_registo", m.getString("data_registo"))
                        .put("mensagem", m.getString("mensagem"))
                        .put("numFuncionarioRemetente", m.get("numFuncionarioRemetente"))
                        .put("numFuncionarioDestino", m.get("numFuncionarioDestino"))
                        .put("statusLeitura", m.optInt("statusLeitura", 1)));
            }
        }
        return new JSONObject().put("successGetAllNotificationDetailsBySubject", list.length() > 0 ? "1" : "0")
                .put("getAllNotificationDetailsBySubject", list);
    }

    /** Hides the conversation from the member (and counts it read); without a subject, the conversation of the message named. */
    private JSONObject delete(Request r) throws Exception {
        String numSocio = r.member().getString("numSocio");
        String subject = r.get("fk_idFuncionarioMensagensAssunto");
        String key = !none(subject) ? "s" + subject : null;
        if (key == null) {
            for (JSONObject m : visible(r.store, numSocio)) {
                if (String.valueOf(m.get("id_funcionarios_mensagens")).equals(r.get("id_funcionarios_mensagens"))) {
                    key = threadKey(m);
                }
            }
        }
        List<JSONObject> thread = threads(r.store, numSocio).get(key);
        if (thread == null) {
            return new JSONObject().put("successDeleteAllNotificationOfClientOrEmployeeBySubject", "0");
        }
        for (JSONObject m : thread) {
            m.put("deletedByClient", 1);
            if (isFor(m, numSocio)) {
                m.put("statusLeitura", 1);
            }
        }
        return new JSONObject().put("successDeleteAllNotificationOfClientOrEmployeeBySubject", "1");
    }

    /** A member's message to an employee: a new subject, or a reply in one the member takes part in. */
    private JSONObject send(Request r) throws Exception {
        Store store = r.store;
        String numSocio = r.member().getString("numSocio");
        String flag = "successSendNotificationToClientManager";
        JSONObject employee = store.find("employees", "numFuncionario", r.get("numFuncionario"));
        String text = r.get("mensagem");
        String subject = r.get("fk_idFuncionarioMensagensAssunto");
        if (employee == null || text.trim().isEmpty()) {
            return new JSONObject().put(flag, "0").put("title", "Mensagem não enviada")
                    .put("message", employee == null ? "Escolha a quem quer enviar a mensagem." : "Escreva a mensagem.");
        }
        int type = 1;
        Object subjectId;
        if (!none(subject)) {
            List<JSONObject> thread = threads(store, numSocio).get("s" + subject);
            if (thread == null) {
                return new JSONObject().put(flag, "0").put("title", "Mensagem não enviada").put("message", "A conversa já não existe.");
            }
            type = thread.get(thread.size() - 1).getInt("type");
            subjectId = thread.get(0).get("fk_idFuncionarioMensagensAssunto");
        } else {
            if (r.get("assunto").trim().isEmpty()) {
                return new JSONObject().put(flag, "0").put("title", "Mensagem não enviada").put("message", "Escreva o assunto.");
            }
            subjectId = store.nextId("messageSubjects", "idFuncionarioMensagensAssunto");
            store.insert("messageSubjects", new JSONObject()
                    .put("idFuncionarioMensagensAssunto", subjectId)
                    .put("assunto", r.get("assunto")));
        }
        long id = store.nextId("messages", "id_funcionarios_mensagens");
        store.insert("messages", new JSONObject()
                .put("id_funcionarios_mensagens", id)
                .put("fk_idFuncionarioMensagensAssunto", subjectId)
                .put("fk_idGrupoNotificacoes", JSONObject.NULL)
                .put("type", type)
                .put("data_registo", Store.now())
                .put("numFuncionarioRemetente", JSONObject.NULL)
                .put("numFuncionarioDestino", employee.get("numFuncionario"))
                .put("numSocioRemetente", numSocio)
                .put("numSocioDestino", JSONObject.NULL)
                .put("mensagem", text)
                .put("statusLeitura", 0)
                .put("archivedByClient", 0)
                .put("deletedByClient", 0));
        JSONObject reply = new JSONObject().put(flag, "1").put("fk_idFuncionarioMensagens", id);
        if (none(subject)) {
            reply.put("title", "Mensagem enviada").put("message", "A sua mensagem foi enviada para " + employee.getString("nickname") + ".");
        }
        return reply;
    }
}
