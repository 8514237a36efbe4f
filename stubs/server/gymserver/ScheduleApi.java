/*
 * Stand-in for the gym's REST server (not part of the app): the schedule and the personal-trainer services.
 *
 * The agenda (apiTasks.php) gathers what the member has on each day: appointments with the staff
 * ("scheduleTasks", with the member's answer idStatusConfirmacao 1 = coming, 2 = not coming,
 * 3 = no answer yet, and the gym's state fk_idStatusTarefa, 6 = closed, 7 = cancelled), pending
 * session requests to a trainer ("ptSuggestions" in state 2, as ReservationsApi keeps them),
 * group-class bookings ("groupClassBookings" with their classes, as GroupClassesApi keeps them),
 * finished training sessions ("trainingSessions", TrainingSessionApi), trainer sessions
 * ("ptSessions"), club entrances ("scheduleEntrances") and definitive room reservations
 * ("roomReservations" in modoReserva 2, which the app opens and deletes as definitive). Each
 * appointment has a message thread: the rows of
 * "scheduleTaskMessages" under its subject (fk_idFuncionarioMensagensAssunto), in the row shape of
 * the messages table. The member's messages in that thread come through
 * apiUsers.php?method=sendNotificationToClientOrEmployee; messages under other subjects go on to
 * the handler registered before this one.
 *
 * The trainer services (apiPTServices.php): periods of sessions the member bought ("ptPeriods", of
 * a reservation type of "ptReservationTypes"), their paid sessions ("ptPayments"), the sessions
 * held ("ptSessions": with a payment, or loose without one) and the member's reservations of other
 * types ("ptOtherReservations"). A payment is booked once a session holds it.
 *
 * Seed rows give a day as "dia" (days after the server's current date) or "data" (yyyy-MM-dd) and
 * a time "hora" (HH:mm); periods give "diaInicial"/"diaFinal" the same way.
 */
package gymserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class ScheduleApi implements GymServer.Area {

    private static final String TASKS = "scheduleTasks";
    private static final String TASK_MESSAGES = "scheduleTaskMessages";
    private static final String ENTRANCES = "scheduleEntrances";
    private static final String PT_TYPES = "ptReservationTypes";
    private static final String PT_PERIODS = "ptPeriods";
    private static final String PT_PAYMENTS = "ptPayments";
    private static final String PT_SESSIONS = "ptSessions";
    private static final String PT_OTHER = "ptOtherReservations";
    private static final String SEND = "apiUsers.php?method=sendNotificationToClientOrEmployee";
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String[] CATEGORIES = {"", "Marcações", "Aulas de grupo", "Treinos", "Sessões de PT",
            "Entradas no clube", "Outras reservas"};

    @Override
    public void register(GymServer server) {
        server.on("apiTasks.php?method=getAllAppointmentsByClientByPageOrDate", this::agenda);
        server.on("apiTasks.php?method=getAllNotificationDetailsOfClientByTask", this::taskThread);
        server.on("apiTasks.php?method=updateTaskConfirmationStatusByIdTarefa", this::answer);
        server.on("apiPTServices.php?method=getClientPaymentsDataMobile", this::payments);
        server.on("apiPTServices.php?method=addReservationOfPt", this::confirmSession);
        GymServer.Handler others = server.handler(SEND);
        server.on(SEND, r -> sendAboutTask(r, others));
    }

    // ---- rows ----

    private static List<JSONObject> mine(Store store, String table, String numSocio) throws JSONException {
        return store.rows(table, "fk_numSocio", numSocio);
    }

    private static LocalDate day(JSONObject row, String prefix) throws JSONException {
        String field = prefix.isEmpty() ? "data" : "data" + prefix;
        return row.has(field) ? LocalDate.parse(row.getString(field))
                : LocalDate.now().plusDays(row.optInt(prefix.isEmpty() ? "dia" : "dia" + prefix));
    }

    private static LocalDateTime when(JSONObject row) throws JSONException {
        return day(row, "").atTime(LocalTime.parse(row.getString("hora")));
    }

    private static Object nickname(Store store, Object numFuncionario) throws JSONException {
        JSONObject employee = numFuncionario == null || numFuncionario == JSONObject.NULL ? null
                : store.find("employees", "numFuncionario", numFuncionario);
        return employee == null ? JSONObject.NULL : employee.getString("nickname");
    }

    private static Object orNull(Object value) {
        return value == null ? JSONObject.NULL : value;
    }

    // ---- the agenda ----

    private static long minutes(JSONObject row, String start, String end) throws JSONException {
        return Duration.between(ReservationsApi.parse(row.getString(start)),
                ReservationsApi.parse(row.getString(end))).toMinutes();
    }

    /** One entry of the agenda, in the shape the schedule screen reads. */
    private static JSONObject entry(int type, long id, int status, Object label1, Object label2, Object label3,
                                    LocalDateTime at, Object duracao, String color) throws JSONException {
        return new JSONObject().put("type", type).put("id", id).put("idStatus", status)
                .put("label1", orNull(label1)).put("label2", orNull(label2)).put("label3", orNull(label3))
                .put("data", at.toLocalDate().toString()).put("hora", at.toLocalTime() + ":00")
                .put("duracao", orNull(duracao)).put("color", color);
    }

    private static String answerText(int status) {
        return status == 1 ? "Presença confirmada" : status == 2 ? "Não vai comparecer" : "Aguarda resposta";
    }

    /** The member's entries of a category, oldest first. */
    private static List<JSONObject> entries(Request r, String numSocio, int category) throws JSONException {
        Store store = r.store;
        List<JSONObject> out = new ArrayList<>();
        if (category == 1) {
            for (JSONObject task : mine(store, TASKS, numSocio)) {
                int answer = task.getInt("idStatusConfirmacao");
                boolean cancelled = task.optInt("fk_idStatusTarefa") == 7;
                out.add(entry(1, task.getLong("idTarefas"), answer, task.getString("descricao"),
                        nickname(store, task.get("fk_idFuncionarioResponsavel")),
                        cancelled ? "Cancelada" : answerText(answer), when(task), task.get("duracao"),
                        cancelled || answer != 3 ? "" : "rgb(230,140,0)"));
            }
            ReservationsApi.dateSeedRows(store);
            for (JSONObject request : mine(store, "ptSuggestions", numSocio)) {
                if (request.getInt("state") == 2) {
                    out.add(entry(1, 1000000000L + request.getLong("id"), 3, "Pedido de sessão de PT",
                            nickname(store, request.get("fk_numFuncionario")), "Pendente",
                            ReservationsApi.parse(request.getString("dataInicio")), request.get("duracao"), "rgb(150,150,150)"));
                }
            }
        } else if (category == 2) {
            GroupClassesApi.prepare(store);
            for (JSONObject booking : store.rows("groupClassBookings", "numSocio", numSocio)) {
                String date = booking.getString("data_atividade");
                JSONObject slot = store.find("groupClassSlots", "id_funcionariosAtividadesGrupo",
                        booking.get("idFuncionariosAtividadesGrupo"));
                JSONObject session = GroupClassesApi.session(store, slot, date, numSocio);
                out.add(entry(2, slot.getLong("id_funcionariosAtividadesGrupo"), 0, session.getString("nomeAtividade"),
                        session.getString("nickname"), session.getString("localAtividade"),
                        GroupClassesApi.start(slot, date), session.get("duracao"), ""));
            }
        } else if (category == 3) {
            for (JSONObject session : store.rows("trainingSessions", "numSocio", numSocio)) {
                if (!session.isNull("data_finalizacao")) {
                    // The app takes the plan's letter after its own word for "Plan " (plano_to_split), in
                    // the language that the request asks for.
                    out.add(entry(3, session.getLong("idClientesHistoricoTreinosAtividadesGrupo"), 0,
                            (r.language.startsWith("pt") ? "Plano " : "Plan ") + session.getString("plano"), null, null, ReservationsApi.parse(session.getString("data_registo")),
                            minutes(session, "data_registo", "data_finalizacao"), ""));
                }
            }
        } else if (category == 4) {
            for (JSONObject session : mine(store, PT_SESSIONS, numSocio)) {
                out.add(entry(4, session.getLong("idReservasSessoesPT"), 0, "Sessão de PT",
                        nickname(store, session.opt("fk_numFuncionario")), null, when(session), session.get("duracao"), ""));
            }
        } else if (category == 5) {
            for (JSONObject entrance : mine(store, ENTRANCES, numSocio)) {
                JSONObject gym = store.find("gyms", "idGinasio", entrance.get("fk_idGinasio"));
                out.add(entry(5, entrance.getLong("id"), 0, "Entrada no clube",
                        gym == null ? null : gym.getString("nomeGinasio"), null, when(entrance), null, ""));
            }
        } else if (category == 6) {
            ReservationsApi.dateSeedRows(store);
            for (JSONObject reservation : mine(store, "roomReservations", numSocio)) {
                if (reservation.getInt("modoReserva") == 2) {
                    JSONObject type = store.find("reservationTypes", "idTiposReserva", reservation.get("fk_idTiposReserva"));
                    out.add(entry(6, reservation.getLong("id"), 0, type.getString("descricao"), null, null,
                            ReservationsApi.parse(reservation.getString("data_reserva")),
                            minutes(reservation, "data_reserva", "dataFimReserva"), ""));
                }
            }
        }
        return out;
    }

    private static JSONObject filter(int id, String desc, int type, JSONArray options) throws JSONException {
        return new JSONObject().put("id", id).put("desc", desc).put("type", type).put("order", id).put("listOptions", options);
    }

    private static JSONObject option(long id, String desc) throws JSONException {
        return new JSONObject().put("id", id).put("desc", desc).put("selected", true);
    }

    /**
     * A filter per category: the appointments by the member's answer; the others by what they are
     * (class, plan...), with ids above 1000000 that the app sends back as the quoted names.
     */
    private static JSONArray filters(Request r, String numSocio) throws JSONException {
        JSONArray filters = new JSONArray().put(filter(1, CATEGORIES[1], 1, new JSONArray()
                .put(option(1, answerText(1))).put(option(2, answerText(2))).put(option(3, answerText(3)))));
        for (int category = 2; category <= 6; category++) {
            Set<String> names = new LinkedHashSet<>();
            for (JSONObject e : entries(r, numSocio, category)) {
                names.add(e.getString("label1"));
            }
            JSONArray options = new JSONArray();
            for (String name : names) {
                options.put(option(1000001 + options.length(), name));
            }
            filters.put(filter(category, CATEGORIES[category], 1, options));
        }
        return filters.put(filter(7, "Datas", 2, new JSONArray()));
    }

    /** Whether the entry is among the options chosen for its category ("1,3" or "\"Pilates\",\"Yoga\""). */
    private static boolean chosen(JSONObject entry, String options) throws JSONException {
        if (options.isEmpty()) {
            return true;
        }
        for (String option : options.split(",")) {
            String value = entry.getInt("type") == 1 ? String.valueOf(entry.getInt("idStatus")) : entry.getString("label1");
            if (option.replace("\"", "").equals(value)) {
                return true;
            }
        }
        return false;
    }

    /** S1: the member's agenda for a month (dataInicio..dataFim) or a page of it, of the categories asked for. */
    private JSONObject agenda(Request r) throws Exception {
        Store store = r.store;
        String numSocio = r.member().getString("numSocio");
        String categories = r.get("filter").isEmpty() ? "1,2,3,4,5,6" : r.get("filter");
        JSONObject options = r.get("filterIds").isEmpty() ? new JSONObject() : new JSONObject(r.get("filterIds"));
        String from = r.get("dataInicio");
        String to = r.get("dataFim");

        List<JSONObject> found = new ArrayList<>();
        for (String category : categories.split(",")) {
            if (category.trim().isEmpty()) {
                continue;
            }
            for (JSONObject e : entries(r, numSocio, Integer.parseInt(category.trim()))) {
                String date = e.getString("data");
                if ((from.isEmpty() || date.compareTo(from) >= 0) && (to.isEmpty() || date.compareTo(to) <= 0)
                        && chosen(e, options.optString(category.trim()))) {
                    found.add(e);
                }
            }
        }
        found.sort(Comparator.comparing((JSONObject e) -> e.optString("data") + " " + e.optString("hora")));

        int offset = r.get("pageOffset").isEmpty() ? 0 : Integer.parseInt(r.get("pageOffset"));
        int size = r.get("pageSize").isEmpty() ? found.size() : Integer.parseInt(r.get("pageSize"));
        JSONArray page = new JSONArray();
        for (int i = offset; i < found.size() && i < offset + size; i++) {
            page.put(found.get(i));
        }
        JSONObject reply = new JSONObject().put("successGetAllAppointmentsByClientByPageOrDate", "1")
                .put("getAllAppointmentsByClientByPageOrDate", page);
        if (r.get("getFilters").equals("1")) {
            reply.put("filters", filters(r, numSocio));
        }
        return reply;
    }

    // ---- an appointment and its thread ----

    private static JSONObject task(Request r, String id) throws Exception {
        String numSocio = r.member().getString("numSocio");
        for (JSONObject task : mine(r.store, TASKS, numSocio)) {
            if (task.get("idTarefas").toString().equals(id)) {
                return task;
            }
        }
        return null;
    }

    /** The thread's messages, oldest first; seed rows are dated on first use. */
    private static List<JSONObject> thread(Store store, Object subject) throws JSONException {
        List<JSONObject> messages = store.rows(TASK_MESSAGES, "fk_idFuncionarioMensagensAssunto", subject);
        for (JSONObject m : messages) {
            if (!m.has("data_registo")) {
                m.put("data_registo", when(m).format(DATE_TIME));
            }
        }
        messages.sort(Comparator.comparing((JSONObject m) -> m.optString("data_registo"))
                .thenComparingLong(m -> m.optLong("id_funcionarios_mensagens")));
        return messages;
    }

    private static void addMessage(Store store, JSONObject task, Object fromEmployee, Object toEmployee,
                                   Object fromMember, String text) throws JSONException {
        store.insert(TASK_MESSAGES, new JSONObject()
                .put("id_funcionarios_mensagens", store.nextId(TASK_MESSAGES, "id_funcionarios_mensagens"))
                .put("fk_idFuncionarioMensagensAssunto", task.get("fk_idFuncionarioMensagensAssunto"))
                .put("fk_idGrupoNotificacoes", JSONObject.NULL).put("type", 1)
                .put("data_registo", LocalDateTime.now().format(DATE_TIME))
                .put("numFuncionarioRemetente", fromEmployee).put("numFuncionarioDestino", toEmployee)
                .put("numSocioRemetente", fromMember).put("numSocioDestino", JSONObject.NULL)
                .put("mensagem", text).put("statusLeitura", 0).put("archivedByClient", 0).put("deletedByClient", 0));
    }

    /** S3: the appointment's state and its thread; the staff's messages count as read. */
    private JSONObject taskThread(Request r) throws Exception {
        String flag = "successGetAllNotificationDetailsOfClientByTask";
        JSONObject task = task(r, r.get("fk_idTarefa"));
        if (task == null) {
            return new JSONObject().put(flag, "0");
        }
        Store store = r.store;
        JSONArray list = new JSONArray();
        for (JSONObject m : thread(store, task.get("fk_idFuncionarioMensagensAssunto"))) {
            Object from = m.get("numFuncionarioRemetente");
            if (from != JSONObject.NULL) {
                m.put("statusLeitura", 1);
            }
            JSONObject member = m.isNull("numSocioRemetente") ? null : store.find("clients", "numSocio", m.get("numSocioRemetente"));
            list.put(new JSONObject()
                    .put("id_funcionarios_mensagens", m.get("id_funcionarios_mensagens"))
                    .put("data_registo", m.getString("data_registo")).put("mensagem", m.getString("mensagem"))
                    .put("numFuncionarioRemetente", from).put("nicknameRemetente", nickname(store, from))
                    .put("numFuncionarioDestino", m.get("numFuncionarioDestino"))
                    .put("nicknameDestino", nickname(store, m.get("numFuncionarioDestino")))
                    .put("numSocioRemetente", m.get("numSocioRemetente"))
                    .put("nomeSocioRemetente", member == null ? JSONObject.NULL : member.getString("nome"))
                    .put("numSocioDestino", m.get("numSocioDestino")).put("nomeSocioDestino", JSONObject.NULL)
                    .put("statusLeitura", m.get("statusLeitura"))
                    .put("fk_idFuncionarioMensagensAssunto", m.get("fk_idFuncionarioMensagensAssunto"))
                    .put("deletedByRemetente", 0).put("deletedByDestino", m.optInt("deletedByClient")));
        }
        return new JSONObject().put(flag, "1")
                .put("fk_idFuncionarioMensagensAssunto", task.getInt("fk_idFuncionarioMensagensAssunto"))
                .put("taskData", new JSONObject().put("fk_idStatusTarefa", task.optInt("fk_idStatusTarefa", 1))
                        .put("data_conclusao", task.isNull("data_conclusao") ? JSONObject.NULL : task.opt("data_conclusao"))
                        .put("fk_idFuncionarioResponsavel", task.getInt("fk_idFuncionarioResponsavel")))
                .put("getAllNotificationDetailsOfClientByTask", list);
    }

    /** S4: the member's answer to an appointment still to come; the thread tells the staff. */
    private JSONObject answer(Request r) throws Exception {
        String flag = "successUpdateTaskConfirmationStatusByIdTarefa";
        JSONObject task = task(r, r.get("idTarefas"));
        String answer = r.get("idStatusConfirmacao");
        if (task == null || !(answer.equals("1") || answer.equals("2"))) {
            return new JSONObject().put(flag, "0");
        }
        int state = task.optInt("fk_idStatusTarefa", 1);
        if (state == 6 || state == 7 || when(task).isBefore(LocalDateTime.now())) {
            return new JSONObject().put(flag, "0");
        }
        task.put("idStatusConfirmacao", Integer.parseInt(answer));
        if (!r.get("messageNotification").isEmpty()) {
            addMessage(r.store, task, JSONObject.NULL, JSONObject.NULL, r.member().getString("numSocio"), r.get("messageNotification"));
        }
        return new JSONObject().put(flag, "1");
    }

    /** A message in an appointment's thread goes to its employee; other messages to the handler before this one. */
    private JSONObject sendAboutTask(Request r, GymServer.Handler others) throws Exception {
        String flag = "successSendNotificationToClientManager";
        String numSocio = r.member().getString("numSocio");
        JSONObject task = null;
        for (JSONObject t : mine(r.store, TASKS, numSocio)) {
            if (t.get("fk_idFuncionarioMensagensAssunto").toString().equals(r.get("fk_idFuncionarioMensagensAssunto"))) {
                task = t;
            }
        }
        if (task == null) {
            return others != null ? others.handle(r) : new JSONObject().put(flag, "0");
        }
        if (r.get("mensagem").trim().isEmpty()) {
            return new JSONObject().put(flag, "0").put("title", "Mensagem não enviada").put("message", "Escreva a mensagem.");
        }
        addMessage(r.store, task, JSONObject.NULL, task.get("fk_idFuncionarioResponsavel"), numSocio, r.get("mensagem"));
        return new JSONObject().put(flag, "1");
    }

    // ---- the trainer services ----

    private static JSONObject period(Store store, Object id) throws JSONException {
        return store.find(PT_PERIODS, "idClientesPeriodosSessoes", id);
    }

    private static JSONObject sessionOf(Store store, JSONObject payment) throws JSONException {
        return store.find(PT_SESSIONS, "fk_idPagamentoSessoes", payment.get("idPagamentoSessoes"));
    }

    private static JSONObject stateFilter(int id, String desc, int type, String... options) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < options.length; i++) {
            list.put(new JSONObject().put("id", i + 1).put("desc", options[i]).put("selected", false));
        }
        return filter(id, desc, type, list);
    }

    /** PT1: the member's periods of each reservation type, their paid sessions, loose sessions and other reservations. */
    private JSONObject payments(Request r) throws Exception {
        Store store = r.store;
        String numSocio = r.member().getString("numSocio");
        JSONObject reply = new JSONObject().put("successGetClientPaymentsData", 1)
                .put("filters", new JSONArray()
                        .put(stateFilter(1, "Estado", 1, "Ativos", "Inativos"))
                        .put(stateFilter(2, "Mês", 2))
                        .put(stateFilter(3, "Sessões", 1, "Reservadas", "Por reservar", "Inativadas")))
                .put("typeOfReservation", store.table(PT_TYPES));

        JSONArray periods = new JSONArray();
        JSONArray payments = new JSONArray();
        for (JSONObject period : mine(store, PT_PERIODS, numSocio)) {
            List<JSONObject> paid = store.rows(PT_PAYMENTS, "fk_idClientesPeriodosSessoes", period.get("idClientesPeriodosSessoes"));
            periods.put(new JSONObject()
                    .put("idClientesPeriodosSessoes", period.getInt("idClientesPeriodosSessoes"))
                    .put("dataInicial", day(period, "Inicial").toString()).put("dataFinal", day(period, "Final").toString())
                    .put("active", period.getInt("active")).put("fk_idTipoPeriodoReserva", period.getInt("fk_idTipoPeriodoReserva"))
                    .put("numTotalPagamentos", period.optInt("numTotalPagamentos", paid.size())));
            for (JSONObject payment : paid) {
                JSONObject session = sessionOf(store, payment);
                Object trainer = session == null ? JSONObject.NULL : session.opt("fk_numFuncionario");
                payments.put(new JSONObject()
                        .put("fk_idClientesPeriodosSessoes", payment.getInt("fk_idClientesPeriodosSessoes"))
                        .put("idPagamentoSessoes", payment.getInt("idPagamentoSessoes"))
                        .put("duracao", payment.getInt("duracao"))
                        .put("numFuncionarioAtribuidorSessao", session == null ? 0 : session.optInt("fk_numFuncionarioAtribuidor"))
                        .put("dataRegisto", day(payment, "Registo") + " 00:00:00")
                        .put("active", payment.optInt("active", 1))
                        .put("fk_idReservasSessoesPT", session == null ? 0 : session.getInt("idReservasSessoesPT"))
                        .put("dataSessao", session == null ? JSONObject.NULL : when(session).format(DATE_TIME))
                        .put("dataInativacao", payment.optInt("active", 1) == 1 ? JSONObject.NULL : day(payment, "Inativacao") + " 00:00:00")
                        .put("nicknameFuncSessao", nickname(store, trainer)).put("numFuncionarioSessao", orNull(trainer))
                        .put("periodoAnterior", payment.optInt("periodoAnterior")));
            }
        }
        JSONArray loose = new JSONArray();
        for (JSONObject session : mine(store, PT_SESSIONS, numSocio)) {
            if (session.isNull("fk_idPagamentoSessoes")) {
                loose.put(new JSONObject().put("duracao", session.getInt("duracao"))
                        .put("fk_numFuncionarioAtribuidor", session.optInt("fk_numFuncionarioAtribuidor"))
                        .put("fk_numFuncionario", session.optInt("fk_numFuncionario"))
                        .put("nickname", nickname(store, session.opt("fk_numFuncionario")))
                        .put("dataSessao", when(session).format(DATE_TIME)));
            }
        }
        JSONArray other = new JSONArray();
        for (JSONObject reservation : mine(store, PT_OTHER, numSocio)) {
            other.put(new JSONObject().put("descricaoOpcaoReserva", reservation.getString("descricaoOpcaoReserva"))
                    .put("fk_numFuncionarioAtribuidor", reservation.optInt("fk_numFuncionarioAtribuidor"))
                    .put("fk_numFuncionario", reservation.opt("fk_numFuncionario"))
                    .put("nickname", nickname(store, reservation.opt("fk_numFuncionario")))
                    .put("data_reserva", when(reservation).format(DATE_TIME))
                    .put("idTipoPeriodoReserva", reservation.getInt("idTipoPeriodoReserva")));
        }
        if (periods.length() > 0 || loose.length() > 0 || other.length() > 0) {
            reply.put("clientPeriods", periods).put("clientPayments", payments).put("looseReservations", loose)
                    .put("otherReservation", other);
        }
        return reply;
    }

    private static JSONObject refused(String message) throws JSONException {
        return new JSONObject().put("successAddReservationOfPt", "0").put("title", "Sessão não confirmada").put("message", message);
    }

    /** PT2: the member confirms a session held on a paid session of theirs, on a day of its period. */
    private JSONObject confirmSession(Request r) throws Exception {
        Store store = r.store;
        String numSocio = r.member().getString("numSocio");
        JSONObject payment = store.find(PT_PAYMENTS, "idPagamentoSessoes", r.get("idPagamento"));
        JSONObject period = payment == null ? null : period(store, payment.get("fk_idClientesPeriodosSessoes"));
        if (period == null || !period.getString("fk_numSocio").equals(numSocio)) {
            return refused("Esta sessão não é sua.");
        }
        if (payment.optInt("active", 1) == 0 || sessionOf(store, payment) != null) {
            return refused("Esta sessão já foi usada ou foi inativada.");
        }
        if (r.get("dataSessao").isEmpty()) {
            return refused("Indique o dia e a hora da sessão.");
        }
        LocalDateTime at = LocalDateTime.parse(r.get("dataSessao"), DATE_TIME);
        if (at.toLocalDate().isBefore(day(period, "Inicial")) || at.toLocalDate().isAfter(day(period, "Final"))) {
            return refused("O dia da sessão tem de estar dentro do período.");
        }
        JSONObject trainer = store.find("employees", "numFuncionario", r.get("fk_numFuncionario"));
        store.insert(PT_SESSIONS, new JSONObject()
                .put("idReservasSessoesPT", store.nextId(PT_SESSIONS, "idReservasSessoesPT"))
                .put("fk_numSocio", numSocio)
                .put("fk_numFuncionario", trainer == null ? JSONObject.NULL : trainer.get("numFuncionario"))
                .put("fk_numFuncionarioAtribuidor", 0)
                .put("fk_idPagamentoSessoes", payment.get("idPagamentoSessoes"))
                .put("data", at.toLocalDate().toString()).put("hora", at.toLocalTime().toString().substring(0, 5))
                .put("duracao", payment.getInt("duracao")));
        return new JSONObject().put("successAddReservationOfPt", "1").put("title", "Sessão confirmada")
                .put("message", "A sessão de " + at.format(DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm")) + " ficou registada.");
    }
}
