/*
 * Stand-in for the gym's REST server (not part of the app): group classes: the timetable, bookings, waiting lists, favourites.
 *
 * A weekly class slot (groupClassSlots, id_funcionariosAtividadesGrupo) is an activity
 * (groupActivities) taught by an employee in a club at a time, on the weekday of the date that is
 * "dayOffset" days after the server's today, and again every week. A session is a slot on a date.
 * Bookings (groupClassBookings, modoReserva 1 = in the club, 2 = live stream) count against the
 * session's capacity (lotacaoPreReservas, lotacaoTotalOnline); a full session has a waiting list
 * (groupClassWaitingList), and a place that is freed goes to the first client waiting. Seed rows of
 * bookings and waiting lists without a date are for the slot's first session. The tabs of the
 * "Mapa de Aulas" screen come from apiCalendarAndSchedule.php?method=getBlocksReservationTypes,
 * which ReservationsApi serves.
 */
package gymserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

final class GroupClassesApi implements GymServer.Area {

    private static final String BOOKINGS = "groupClassBookings";
    private static final String WAITING = "groupClassWaitingList";
    private static final String FULL = "A aula está cheia. Pode entrar na lista de espera.";
    private static final DateTimeFormatter MINUTES = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    @Override
    public void register(GymServer server) {
        server.on("apiGroupClasses.php?method=getAllGymsOfClientProfile", this::getAllGymsOfClientProfile);
        server.on("apiGroupClasses.php?method=getAllGroupClassesMap", this::getAllGroupClassesMap);
        server.on("apiGroupClasses.php?method=addPreReservationOfClientToActivityGroupClasses", this::addPreReservation);
        server.on("apiGroupClasses.php?method=uncheckPreReservationOfClientToActivityGroupClasses", this::uncheckPreReservation);
        server.on("apiGroupClasses.php?method=addClientToWaitingListOfGroupClass", this::addToWaitingList);
        server.on("apiGroupClasses.php?method=removeClientFromWaitingListOfGroupClass", this::removeFromWaitingList);
        server.on("apiGroupClasses.php?method=addGroupClassToFavorites", r -> favourite(r, true));
        server.on("apiGroupClasses.php?method=removeGroupClassFromFavorites", r -> favourite(r, false));
        server.on("apiGroupClasses.php?method=addReservationOfClientToActivityGroupClassesOnLive", this::addLiveReservation);
        server.on("apiGroupClasses.php?method=subscribeOrUnsubscribeGroupClass", this::subscribeOrUnsubscribe);
        server.on("apiGroupClasses.php?method=getGroupClassInformationByDayAndId", this::classInformation);
    }

    // ---- the tabs and the clubs ----

    /** The clubs, and the filter (1 favourites, 2 club, 3 activities, 4 state) and sort definitions. */
    private JSONObject getAllGymsOfClientProfile(Request r) throws Exception {
        r.member();
        JSONArray gyms = new JSONArray();
        JSONArray gymOptions = new JSONArray();
        JSONArray gymRows = r.store.table("gyms");
        for (int i = 0; i < gymRows.length(); i++) {
            JSONObject gym = gymRows.getJSONObject(i);
            gyms.put(new JSONObject().put("idGinasio", gym.getString("idGinasio")).put("nomeGinasio", gym.getString("nomeGinasio")));
            gymOptions.put(option(gym.getInt("idGinasio"), gym.getString("nomeGinasio"), false));
        }
        JSONArray activities = new JSONArray();
        JSONArray activityRows = r.store.table("groupActivities");
        for (int i = 0; i < activityRows.length(); i++) {
            JSONObject activity = activityRows.getJSONObject(i);
            activities.put(option(activity.getInt("id_AtividadesGrupo"), activity.getString("nomeAtividade"), false));
        }
        JSONArray filters = new JSONArray()
                .put(filter(1, "Favoritas", 1, 1, new JSONArray().put(option(1, "Só favoritas", false)).put(option(2, "Outras", false))))
                .put(filter(2, "Clube", 3, 2, gymOptions))
                .put(filter(3, "Aulas", 1, 3, activities))
                .put(filter(4, "Estado", 1, 4, new JSONArray().put(option(1, "A decorrer", true))
                        .put(option(2, "Por começar", true)).put(option(3, "Terminadas", false))));
        String[] sorts = {"Hora", "Estúdio", "Modalidade", "Professor", "Duração"};
        JSONArray order = new JSONArray();
        for (int i = 0; i < sorts.length; i++) {
            order.put(filter(i + 1, sorts[i], 4, i + 1, new JSONArray().put(option(1, "Crescente", i == 0)).put(option(2, "Decrescente", false))));
        }
        return new JSONObject().put("successGetAllGymsOfClientProfile", "1").put("getAllGymsOfClientProfile", gyms)
                .put("filters", filters).put("order", order);
    }

    private static JSONObject filter(int id, String desc, int type, int order, JSONArray options) throws JSONException {
        return new JSONObject().put("id", id).put("desc", desc).put("type", type).put("order", order).put("listOptions", options);
    }

    private static JSONObject option(int id, String desc, boolean selected) throws JSONException {
        return new JSONObject().put("id", id).put("desc", desc).put("selected", selected);
    }

    // ---- the timetable ----

    /** The sessions of the club on selectedDate, with the client's state in each, sorted as the body asks. */
    private JSONObject getAllGroupClassesMap(Request r) throws Exception {
        JSONObject client = r.member();
        prepare(r.store);
        String numSocio = client.getString("numSocio");
        LocalDate date = LocalDate.parse(r.get("selectedDate"));
        JSONObject config = r.store.config();
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject slot : r.store.rows("groupClassSlots", "fk_idGinasio", r.get("idGinasio"))) {
            if (weekday(slot) == weekday(date)) {
                rows.add(session(r.store, slot, date.toString(), numSocio));
            }
        }
        if (rows.isEmpty()) {
            return new JSONObject().put("successGetAllGroupClassesMap", "0");
        }
        rows.sort(order(r.body));
        JSONArray list = new JSONArray();
        int next = 1001;
        for (JSONObject row : rows) {
            list.put(row.put("newOrder", row.getString("dataRegistoReserva").equals("null") ? next++ : -1));
        }
        return new JSONObject().put("successGetAllGroupClassesMap", "1")
                .put("currDateTime", LocalDateTime.now().format(MINUTES))
                .put("modoPreReserva", config.optInt("modoPreReserva", 0))
                .put("limiteHorasPreReservas", config.optString("limiteHorasPreReservas", "null"))
                .put("limiteMinutosPreReservas", config.optString("limiteMinutosPreReservas", "null"))
                .put("limiteMinutosPreReservasConsecutivas", config.optString("limiteMinutosPreReservasConsecutivas", "null"))
                .put("dataBloqueioPreReservasMobile", config.optString("dataBloqueioPreReservasMobile", "null"))
                .put("getAllGroupClassesMap", list);
    }

    /** Booked sessions first, then by the chosen sort key (ascending 1, descending 2), by hour otherwise. */
    private static Comparator<JSONObject> order(JSONObject body) {
        String[][] keys = {{"estudioOrder", "localAtividade"}, {"modalidadeOrder", "nomeAtividade"},
                {"profOrder", "nickname"}, {"duracaoOrder", "duracao"}, {"hourOrder", "hora"}};
        Comparator<JSONObject> chosen = Comparator.comparing((JSONObject row) -> row.optString("hora"));
        for (String[] key : keys) {
            if (body.has(key[0])) {
                String field = key[1];
                chosen = field.equals("duracao") ? Comparator.comparingInt((JSONObject row) -> row.optInt(field))
                        : Comparator.comparing((JSONObject row) -> row.optString(field));
                chosen = body.optInt(key[0]) == 2 ? chosen.reversed() : chosen;
                break;
            }
        }
        return Comparator.comparing((JSONObject row) -> row.optString("dataRegistoReserva").equals("null")).thenComparing(chosen);
    }

    static JSONObject session(Store store, JSONObject slot, String date, String numSocio) throws JSONException {
        JSONObject activity = store.find("groupActivities", "id_AtividadesGrupo", slot.get("id_AtividadesGrupo"));
        JSONObject teacher = store.find("employees", "numFuncionario", slot.get("numFuncionario"));
        String id = slot.getString("id_funcionariosAtividadesGrupo");
        JSONObject booking = booking(store, id, date, numSocio, 1);
        JSONObject waiting = waiting(store, id, date, numSocio);
        boolean favourite = false;
        for (JSONObject row : store.rows("groupClassFavourites", "numSocio", numSocio)) {
            favourite |= row.getString("fk_idFuncionariosAtividadesGrupo").equals(id);
        }
        String refusal = booking == null ? refusal(store, slot, date) : "";
        JSONObject row = new JSONObject()
                .put("id_AtividadesGrupo", activity.getInt("id_AtividadesGrupo"))
                .put("id_funcionariosAtividadesGrupo", id)
                .put("dia_semana", weekday(slot))
                .put("hora", slot.getString("hora"))
                .put("localAtividade", slot.getString("localAtividade"))
                .put("nickname", teacher == null ? "" : teacher.getString("nickname"))
                .put("numFuncionario", slot.getString("numFuncionario"))
                .put("duracao", slot.getString("duracao"))
                .put("data_atividade", date)
                .put("lotacaoPreReservas", slot.getString("lotacaoPreReservas"))
                .put("lotacaoTotal", slot.getString("lotacaoTotal"))
                .put("lotacaoTotalOnline", slot.optString("lotacaoTotalOnline", "0"))
                .put("totalPreReservas", String.valueOf(count(store, id, date, 1, false)))
                .put("totalReservas", String.valueOf(count(store, id, date, 1, true)))
                .put("totalReservasOnline", String.valueOf(count(store, id, date, 2, false)))
                .put("dataRegistoReserva", booking == null ? "null" : booking.getString("dataRegisto"))
                .put("fk_idReservasAtividadeGrupo", booking == null ? 0 : booking.optInt("fk_idReservasAtividadeGrupo"))
                .put("favoritos", favourite ? "1" : "0")
                .put("inicioPreReserva", store.config().optString("inicioPreReserva", "0"))
                .put("inicioReserva", store.config().optString("inicioReserva", "0"))
                .put("fimPreReserva", store.config().optString("fimPreReserva", "0"))
                .put("canPreReservateGroupClassNow", booking == null && refusal.isEmpty())
                .put("canPreReservateGroupClassNowMessage", refusal)
                .put("showWaitingListButton", booking == null && full(store, slot, date) && !started(slot, date))
                .put("idPreReservasListaEspera", waiting == null ? 0 : waiting.getInt("idPreReservasListaEspera"));
        for (String key : new String[]{"nomeAtividade", "nome_imagem", "gasto_calorico", "descricao_breve", "descricao_longa", "intensidadeAula", "code"}) {
            row.put(key, activity.getString(key));
        }
        for (Iterator<String> keys = slot.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.startsWith("platform##")) {
                row.put(key, slot.getString(key));
            }
        }
        if (slot.has("fk_idPerfil")) {
            row.put("showAutoReserveButton", subscription(store, numSocio, slot.getInt("fk_idPerfil")) == null ? 1 : 2)
                    .put("fk_idPerfil", slot.getInt("fk_idPerfil"))
                    .put("autoReserveButtonInLabel", "Entrar na turma")
                    .put("autoReserveButtonOutLabel", "Sair da turma");
        }
        return row;
    }

    /** A session that the agenda opens: the class ("info") and its bookings ("reservesInfo"). */
    private JSONObject classInformation(Request r) throws Exception {
        String flag = "successGetGroupClassInformationByDayAndId";
        String numSocio = r.member().getString("numSocio");
        prepare(r.store);
        String date = r.get("dataAtividade");
        JSONObject slot = slot(r.store, r.get("fk_idFuncionariosAtividadesGrupo"), date);
        if (slot == null) {
            return new JSONObject().put(flag, "0");
        }
        JSONObject row = session(r.store, slot, date, numSocio);
        JSONObject reserves = new JSONObject().put("fk_idAtividadeGrupo", row.get("id_AtividadesGrupo"));
        for (String key : new String[]{"totalPreReservas", "lotacaoPreReservas", "totalReservas", "lotacaoTotal",
                "totalReservasOnline", "lotacaoTotalOnline"}) {
            reserves.put(key, row.get(key));
        }
        return new JSONObject().put(flag, "1").put("reservesInfo", reserves)
                .put("info", new JSONObject().put("estudio", row.get("localAtividade")).put("descricao_longa", row.get("descricao_longa"))
                        .put("cals", row.get("gasto_calorico")).put("intensidade", row.getInt("intensidadeAula"))
                        .put("numFuncionario", row.get("numFuncionario")));
    }

    /** Why the session can't be booked now ("" when it can): the booking window, or a full session. */
    private static String refusal(Store store, JSONObject slot, String date) throws JSONException {
        String closed = window(store, slot, date);
        return !closed.isEmpty() ? closed : full(store, slot, date) ? FULL : "";
    }

    /** Booking opens limiteHorasPreReservas hours before the start and closes limiteMinutosPreReservas before it. */
    private static String window(Store store, JSONObject slot, String date) throws JSONException {
        LocalDateTime start = start(slot, date);
        LocalDateTime now = LocalDateTime.now();
        int hours = store.config().optInt("limiteHorasPreReservas", 168);
        if (now.isAfter(start.minusMinutes(store.config().optInt("limiteMinutosPreReservas", 0)))) {
            return "As marcações para esta aula já fecharam.";
        }
        if (now.isBefore(start.minusHours(hours))) {
            return "As marcações para esta aula abrem " + hours + " horas antes do início.";
        }
        return "";
    }

    // ---- bookings and waiting lists ----

    /** 1 = booked; 0 = session full, 2 = not open now (or no such session), 3 = already booked at that time. */
    private JSONObject addPreReservation(Request r) throws Exception {
        String flag = "successAddPreReservationOfClientToActivityGroupClasses";
        JSONObject client = r.member();
        prepare(r.store);
        String numSocio = client.getString("numSocio");
        String date = r.get("data_atividade");
        JSONObject slot = slot(r.store, r.get("idFuncionariosAtividadesGrupo"), date);
        if (slot == null) {
            return failure(flag, 2, "Esta aula não existe nesse dia.");
        }
        LocalDateTime start = start(slot, date);
        LocalDateTime end = start.plusMinutes(slot.getInt("duracao"));
        JSONArray bookings = r.store.table(BOOKINGS);
        for (int i = 0; i < bookings.length(); i++) {
            JSONObject other = bookings.getJSONObject(i);
            JSONObject otherSlot = r.store.find("groupClassSlots", "id_funcionariosAtividadesGrupo", other.get("idFuncionariosAtividadesGrupo"));
            if (other.getString("numSocio").equals(numSocio) && other.getString("data_atividade").equals(date) && otherSlot != null) {
                LocalDateTime otherStart = start(otherSlot, date);
                if (otherStart.isBefore(end) && start.isBefore(otherStart.plusMinutes(otherSlot.getInt("duracao")))) {
                    return failure(flag, 3, "Já tem uma marcação à mesma hora.");
                }
            }
        }
        String closed = window(r.store, slot, date);
        if (!closed.isEmpty()) {
            return failure(flag, 2, closed);
        }
        if (full(r.store, slot, date)) {
            return failure(flag, 0, FULL);
        }
        book(r.store, numSocio, slot.getString("id_funcionariosAtividadesGrupo"), date, 1);
        return new JSONObject().put(flag, "1");
    }

    private JSONObject uncheckPreReservation(Request r) throws Exception {
        String flag = "successUncheckPreReservationOfClientToActivityGroupClasses";
        JSONObject client = r.member();
        prepare(r.store);
        String date = r.get("data_atividade");
        JSONObject slot = slot(r.store, r.get("idFuncionariosAtividadesGrupo"), date);
        JSONObject booking = slot == null ? null : booking(r.store, slot.getString("id_funcionariosAtividadesGrupo"), date, client.getString("numSocio"), 1);
        if (booking == null) {
            return failure(flag, 0, "Não tem marcação nesta aula.");
        }
        if (started(slot, date)) {
            return failure(flag, 0, "A aula já começou: a marcação já não pode ser cancelada.");
        }
        remove(r.store.table(BOOKINGS), booking);
        freePlace(r.store, slot, date);
        return new JSONObject().put(flag, "1");
    }

    /** A place freed in a full session goes to the first client on its waiting list. */
    private static void freePlace(Store store, JSONObject slot, String date) throws JSONException {
        String id = slot.getString("id_funcionariosAtividadesGrupo");
        JSONObject first = null;
        for (JSONObject entry : store.rows(WAITING, "idFuncionariosAtividadesGrupo", id)) {
            if (entry.getString("data_atividade").equals(date) && (first == null
                    || entry.getInt("idPreReservasListaEspera") < first.getInt("idPreReservasListaEspera"))) {
                first = entry;
            }
        }
        if (first != null && !full(store, slot, date)) {
            book(store, first.getString("numSocio"), id, date, 1);
        }
    }

    private static void book(Store store, String numSocio, String id, String date, int modoReserva) throws JSONException {
        JSONObject waiting = waiting(store, id, date, numSocio);
        if (waiting != null && modoReserva == 1) {
            remove(store.table(WAITING), waiting);
        }
        store.insert(BOOKINGS, new JSONObject().put("idPreReservas", store.nextId(BOOKINGS, "idPreReservas"))
                .put("numSocio", numSocio).put("idFuncionariosAtividadesGrupo", id).put("data_atividade", date)
                .put("dataRegisto", Store.now()).put("modoReserva", modoReserva));
    }

    private JSONObject addToWaitingList(Request r) throws Exception {
        String flag = "successAddClientToWaitingListOfGroupClass";
        JSONObject client = r.member();
        prepare(r.store);
        String numSocio = client.getString("numSocio");
        String date = r.get("data_atividade");
        JSONObject slot = slot(r.store, r.get("idFuncionariosAtividadesGrupo"), date);
        if (slot == null || started(slot, date)) {
            return failure(flag, 0, "Esta aula já não aceita inscrições.");
        }
        String id = slot.getString("id_funcionariosAtividadesGrupo");
        if (booking(r.store, id, date, numSocio, 1) != null || waiting(r.store, id, date, numSocio) != null) {
            return failure(flag, 0, "Já está inscrito nesta aula.");
        }
        if (!full(r.store, slot, date)) {
            return failure(flag, 0, "Ainda há lugares nesta aula: faça a marcação.");
        }
        r.store.insert(WAITING, new JSONObject().put("idPreReservasListaEspera", r.store.nextId(WAITING, "idPreReservasListaEspera"))
                .put("numSocio", numSocio).put("idFuncionariosAtividadesGrupo", id).put("data_atividade", date)
                .put("dataRegisto", Store.now()));
        return new JSONObject().put(flag, "1");
    }

    private JSONObject removeFromWaitingList(Request r) throws Exception {
        String flag = "successRemoveClientFromWaitingListOfGroupClass";
        JSONObject client = r.member();
        prepare(r.store);
        JSONObject entry = r.store.find(WAITING, "idPreReservasListaEspera", r.get("idPreReservasListaEspera"));
        if (entry == null || !entry.getString("numSocio").equals(client.getString("numSocio"))) {
            return failure(flag, 0, "Não está na lista de espera desta aula.");
        }
        remove(r.store.table(WAITING), entry);
        return new JSONObject().put(flag, "1");
    }

    private JSONObject favourite(Request r, boolean add) throws Exception {
        String flag = add ? "successAddGroupClassToFavorites" : "successRemoveGroupClassFromFavorites";
        String numSocio = r.member().getString("numSocio");
        String id = r.get("fk_idFuncionariosAtividadesGrupo");
        if (r.store.find("groupClassSlots", "id_funcionariosAtividadesGrupo", id) == null) {
            return new JSONObject().put(flag, "0").put("message", "Esta aula não existe.");
        }
        JSONArray favourites = r.store.table("groupClassFavourites");
        for (JSONObject row : r.store.rows("groupClassFavourites", "numSocio", numSocio)) {
            if (row.getString("fk_idFuncionariosAtividadesGrupo").equals(id)) {
                remove(favourites, row);
            }
        }
        if (add) {
            r.store.insert("groupClassFavourites", new JSONObject().put("numSocio", numSocio).put("fk_idFuncionariosAtividadesGrupo", id));
        }
        return new JSONObject().put(flag, "1");
    }

    /** A place in the live stream of the session (modoReserva 2); booked again, it only opens the link again. */
    private JSONObject addLiveReservation(Request r) throws Exception {
        String flag = "successAddReservationOfClientToActivityGroupClassesOnLive";
        String numSocio = r.member().getString("numSocio");
        prepare(r.store);
        String date = r.get("data_atividade");
        JSONObject slot = slot(r.store, r.get("idFuncionariosAtividadesGrupo"), date);
        String message = null;
        if (slot == null || slot.optInt("lotacaoTotalOnline") == 0) {
            message = "Esta aula não tem transmissão online.";
        } else if (booking(r.store, slot.getString("id_funcionariosAtividadesGrupo"), date, numSocio, 2) != null) {
            return new JSONObject().put(flag, "1");
        } else if (LocalDateTime.now().isAfter(start(slot, date).plusMinutes(slot.getInt("duracao")))) {
            message = "Esta aula já terminou.";
        } else if (count(r.store, slot.getString("id_funcionariosAtividadesGrupo"), date, 2, false) >= slot.getInt("lotacaoTotalOnline")) {
            message = "A aula online está cheia.";
        }
        if (message != null) {
            return new JSONObject().put(flag, "0").put("messageAddReservationOfClientToActivityGroupClassesOnLive", message);
        }
        book(r.store, numSocio, slot.getString("id_funcionariosAtividadesGrupo"), date, 2);
        return new JSONObject().put(flag, "1");
    }

    /** Joins or leaves a class group (turma): its member is booked into the group's next sessions. */
    private JSONObject subscribeOrUnsubscribe(Request r) throws Exception {
        String flag = "successSubscribeOrUnsubscribeGroupClass";
        String numSocio = r.member().getString("numSocio");
        prepare(r.store);
        int profile = r.body.optInt("fk_idPerfil");
        List<JSONObject> slots = r.store.rows("groupClassSlots", "fk_idPerfil", profile);
        JSONObject subscription = subscription(r.store, numSocio, profile);
        boolean subscribe = r.get("mode").equals("subscribe");
        if (slots.isEmpty() || subscribe == (subscription != null)) {
            return failure(flag, 0, subscribe ? "Já pertence a esta turma." : "Não pertence a esta turma.");
        }
        if (subscribe) {
            r.store.insert("groupClassSubscriptions", new JSONObject().put("numSocio", numSocio).put("fk_idPerfil", profile).put("dataRegisto", Store.now()));
        } else {
            remove(r.store.table("groupClassSubscriptions"), subscription);
        }
        for (JSONObject slot : slots) {
            String id = slot.getString("id_funcionariosAtividadesGrupo");
            String date = LocalDate.now().plusDays(Math.floorMod(weekday(slot) - weekday(LocalDate.now()), 7)).toString();
            JSONObject booking = booking(r.store, id, date, numSocio, 1);
            if (subscribe && booking == null && refusal(r.store, slot, date).isEmpty()) {
                book(r.store, numSocio, id, date, 1);
            } else if (!subscribe && booking != null && !started(slot, date)) {
                remove(r.store.table(BOOKINGS), booking);
                freePlace(r.store, slot, date);
            }
        }
        return new JSONObject().put(flag, "1").put("title", "Turma")
                .put("message", subscribe ? "Entrou na turma: tem lugar marcado nas próximas aulas." : "Saiu da turma e das suas próximas aulas.");
    }

    // ---- helpers ----

    private static JSONObject failure(String flag, int code, String message) throws JSONException {
        return new JSONObject().put(flag, String.valueOf(code)).put("title", "Aulas de grupo").put("message", message);
    }

    /** Dates the seed's bookings and waiting-list entries that have none: the slot's first session. */
    static void prepare(Store store) throws JSONException {
        for (String table : new String[]{BOOKINGS, WAITING}) {
            JSONArray rows = store.table(table);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                if (!row.has("data_atividade")) {
                    JSONObject slot = store.find("groupClassSlots", "id_funcionariosAtividadesGrupo", row.get("idFuncionariosAtividadesGrupo"));
                    row.put("data_atividade", LocalDate.now().plusDays(slot.getInt("dayOffset")).toString()).put("dataRegisto", Store.now());
                }
            }
        }
    }

    /** Monday 0 ... Sunday 6, as the app counts. */
    private static int weekday(LocalDate date) {
        return date.getDayOfWeek().getValue() - 1;
    }

    private static int weekday(JSONObject slot) throws JSONException {
        return weekday(LocalDate.now().plusDays(slot.getInt("dayOffset")));
    }

    /** The slot when it has a session on that date, else null. */
    private static JSONObject slot(Store store, String id, String date) throws JSONException {
        JSONObject slot = store.find("groupClassSlots", "id_funcionariosAtividadesGrupo", id);
        try {
            return slot != null && weekday(slot) == weekday(LocalDate.parse(date)) ? slot : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static LocalDateTime start(JSONObject slot, String date) throws JSONException {
        return LocalDate.parse(date).atTime(LocalTime.parse(slot.getString("hora")));
    }

    private static boolean started(JSONObject slot, String date) throws JSONException {
        return !LocalDateTime.now().isBefore(start(slot, date));
    }

    private static boolean full(Store store, JSONObject slot, String date) throws JSONException {
        return count(store, slot.getString("id_funcionariosAtividadesGrupo"), date, 1, false) >= slot.getInt("lotacaoPreReservas");
    }

    /** The session's bookings of that mode; confirmed: only those the club confirmed (fk_idReservasAtividadeGrupo). */
    private static int count(Store store, String id, String date, int modoReserva, boolean confirmed) throws JSONException {
        int count = 0;
        for (JSONObject booking : store.rows(BOOKINGS, "idFuncionariosAtividadesGrupo", id)) {
            if (booking.getString("data_atividade").equals(date) && booking.optInt("modoReserva", 1) == modoReserva
                    && (!confirmed || booking.optInt("fk_idReservasAtividadeGrupo") != 0)) {
                count++;
            }
        }
        return count;
    }

    private static JSONObject booking(Store store, String id, String date, String numSocio, int modoReserva) throws JSONException {
        for (JSONObject booking : store.rows(BOOKINGS, "idFuncionariosAtividadesGrupo", id)) {
            if (booking.getString("data_atividade").equals(date) && booking.getString("numSocio").equals(numSocio)
                    && booking.optInt("modoReserva", 1) == modoReserva) {
                return booking;
            }
        }
        return null;
    }

    private static JSONObject waiting(Store store, String id, String date, String numSocio) throws JSONException {
        for (JSONObject entry : store.rows(WAITING, "idFuncionariosAtividadesGrupo", id)) {
            if (entry.getString("data_atividade").equals(date) && entry.getString("numSocio").equals(numSocio)) {
                return entry;
            }
        }
        return null;
    }

    private static JSONObject subscription(Store store, String numSocio, int profile) throws JSONException {
        for (JSONObject row : store.rows("groupClassSubscriptions", "numSocio", numSocio)) {
            if (row.getInt("fk_idPerfil") == profile) {
                return row;
            }
        }
        return null;
    }

    private static void remove(JSONArray rows, JSONObject row) {
        for (int i = rows.length() - 1; i >= 0; i--) {
            if (rows.opt(i) == row) {
                rows.remove(i);
            }
        }
    }
}
