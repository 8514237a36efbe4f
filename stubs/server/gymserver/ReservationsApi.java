/*
 * Stand-in for the gym's REST server (not part of the app): gym space reservations and the trainers' availability.
 *
 * Spaces (apiCalendarAndSchedule.php): the reservation types of a gym ("reservationTypes": opening
 * hours, block length, capacity, booking window, legend), their durations ("reservationOptions"),
 * the members' reservations ("roomReservations", modoReserva 1 = pre-reservation, 2 = definitive)
 * and the live occupancy of each gym ("liveOccupancy"). The blocks of a day are cut from the
 * opening hours; a block's count is the reservations that overlap it.
 *
 * Trainers (apiTaskSugestions.php): the task types members may ask for ("ptTaskTypes", with their
 * durations in "ptDurations"), the trainers' daily working hours ("trainerSchedules") and the
 * members' session requests ("ptSuggestions", state 1 = accepted, 2 = pending, 3 = rejected,
 * 4 = cancelled by the member).
 *
 * Seed rows of reservations and requests give a day ("dia", days after the server's current date)
 * and a time ("hora"); they are dated on first use, so the data does not depend on the calendar.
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
import java.util.Arrays;
import java.util.List;

final class ReservationsApi implements GymServer.Area {

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Override
    public void register(GymServer server) {
        server.on("apiCalendarAndSchedule.php?method=getBlocksReservationTypes", this::getBlocksReservationTypes);
        server.on("apiCalendarAndSchedule.php?method=getAllCalendarConfigurationsForClientApp", this::getCalendarConfigurations);
        server.on("apiCalendarAndSchedule.php?method=getRoomBlocksToClientApp", this::getRoomBlocks);
        server.on("apiCalendarAndSchedule.php?method=getLiveGymLotation", this::getLiveGymLotation);
        server.on("apiCalendarAndSchedule.php?method=addGenericReservation", this::addGenericReservation);
        server.on("apiCalendarAndSchedule.php?method=deleteRoomReservation", this::deleteRoomReservation);
        server.on("apiTaskSugestions.php?method=getCalendarAvailabilityConfigurationsForClients", this::getAvailabilityConfigurations);
        server.on("apiTaskSugestions.php?method=getEmployeeAvailabilityForTaskAndClient", this::getEmployeeAvailability);
        server.on("apiTaskSugestions.php?method=addClientTaskSugestion", this::addClientTaskSugestion);
        server.on("apiTaskSugestions.php?method=changeSugestionState", this::changeSugestionState);
    }

    // ---- helpers ----

    private static String format(LocalDateTime time) {
        return time.format(DATE_TIME);
    }

    static LocalDateTime parse(String text) {
        return LocalDateTime.parse(text, DATE_TIME);
    }

    private static LocalDateTime at(LocalDate day, String hour) {
        return day.atTime(LocalTime.parse(hour));
    }

    private static boolean overlaps(LocalDateTime start1, LocalDateTime end1, LocalDateTime start2, LocalDateTime end2) {
        return start1.isBefore(end2) && start2.isBefore(end1);
    }

    private static JSONObject refusal(String flag, String title, String message) throws JSONException {
        return new JSONObject().put(flag, 0).put("title", title).put("message", message);
    }

    private static List<JSONObject> all(Store store, String table) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray array = store.table(table);
        for (int i = 0; i < array.length(); i++) {
            rows.add(array.getJSONObject(i));
        }
        return rows;
    }

    private static boolean contains(JSONArray ids, int id) {
        for (int i = 0; i < ids.length(); i++) {
            if (ids.optInt(i) == id) {
                return true;
            }
        }
        return false;
    }

    /** Gives the seed rows ("dia" days from today, at "hora") their dates. */
    static void dateSeedRows(Store store) throws JSONException {
        LocalDate today = LocalDate.now();
        for (JSONObject row : all(store, "roomReservations")) {
            if (!row.has("data_reserva") && row.has("dia")) {
                LocalDateTime start = at(today.plusDays(row.getInt("dia")), row.getString("hora"));
                row.put("data_reserva", format(start)).put("dataFimReserva", format(start.plusMinutes(row.getInt("duracao"))))
                        .put("dataRegisto", Store.now());
            }
        }
        for (JSONObject row : all(store, "ptSuggestions")) {
            if (!row.has("dataInicio") && row.has("dia")) {
                row.put("dataInicio", format(at(today.plusDays(row.getInt("dia")), row.getString("hora"))))
                        .put("dataAtivacao", Store.now());
            }
        }
    }

    private static String gymName(Store store, int idGinasio) throws JSONException {
        JSONObject gym = store.find("gyms", "idGinasio", idGinasio);
        return gym == null ? "" : gym.getString("nomeGinasio");
    }

    private static String nickname(Store store, Object numFuncionario) throws JSONException {
        JSONObject employee = store.find("employees", "numFuncionario", numFuncionario);
        return employee == null ? "" : employee.getString("nickname");
    }

    // ---- spaces ----

    private JSONObject getBlocksReservationTypes(Request r) throws Exception {
        r.member();
        int gym = Integer.parseInt(r.get("fk_idGinasio"));
        JSONArray types = new JSONArray();
        for (JSONObject type : all(r.store, "reservationTypes")) {
            if (contains(type.getJSONArray("gyms"), gym)) {
                types.put(new JSONObject()
                        .put("idTiposReserva", type.getInt("idTiposReserva"))
                        .put("descricao", type.getString("descricao"))
                        .put("percentagem", type.getInt("percentagem"))
                        .put("esconderLotacaoCinza", type.getInt("esconderLotacaoCinza")));
            }
        }
        JSONObject reply = new JSONObject().put("successGetBlocksReservationTypes", 1).put("getBlocksReservationTypes", types);
        for (String key : Arrays.asList("groupClassesMobileLabel", "showClassesMobileLabel")) {
            if (r.store.config().has(key)) {
                reply.put(key, r.store.config().getString(key));
            }
        }
        return reply;
    }

    private JSONObject getCalendarConfigurations(Request r) throws Exception {
        r.member();
        JSONObject type = r.store.find("reservationTypes", "idTiposReserva", r.get("idTiposReserva"));
        if (type == null) {
            return refusal("successGetAllCalendarConfigurationsForClientApp", "Reservas", "Este tipo de reserva já não está disponível.");
        }
        JSONArray gyms = new JSONArray();
        JSONArray ids = type.getJSONArray("gyms");
        for (int i = 0; i < ids.length(); i++) {
            gyms.put(new JSONObject().put("id", ids.getInt(i)).put("desc", gymName(r.store, ids.getInt(i))).put("selected", false));
        }
        JSONObject reply = new JSONObject().put("successGetAllCalendarConfigurationsForClientApp", 1)
                .put("filters", new JSONArray().put(new JSONObject()
                        .put("id", 1).put("desc", "Clube").put("type", 3).put("order", 1).put("listOptions", gyms)));
        for (String key : Arrays.asList("nDaysVisibleToClient", "myReservesLabel", "lowLabel", "mediumLabel", "highLabel", "calPercentage")) {
            reply.put(key, type.get(key));
        }
        return reply;
    }

    /** The member's reservations of a type in a gym, of one mode, that start on the day. */
    private static JSONArray own(Store store, String numSocio, int gym, int type, LocalDate day, int mode) throws JSONException {
        JSONArray own = new JSONArray();
        for (JSONObject row : all(store, "roomReservations")) {
            if (row.getString("fk_numSocio").equals(numSocio) && row.getInt("fk_idGinasio") == gym
                    && row.getInt("fk_idTiposReserva") == type && row.getInt("modoReserva") == mode
                    && parse(row.getString("data_reserva")).toLocalDate().equals(day)) {
                own.put(new JSONObject().put("id", row.getInt("id"))
                        .put("data_reserva", row.getString("data_reserva")).put("dataFimReserva", row.getString("dataFimReserva")));
            }
        }
        return own;
    }

    /** How many reservations of the type in the gym overlap the time. */
    private static int taken(Store store, int gym, int type, LocalDateTime start, LocalDateTime end, int exceptId) throws JSONException {
        int count = 0;
        for (JSONObject row : all(store, "roomReservations")) {
            if (row.getInt("fk_idGinasio") == gym && row.getInt("fk_idTiposReserva") == type && row.getInt("id") != exceptId
                    && overlaps(start, end, parse(row.getString("data_reserva")), parse(row.getString("dataFimReserva")))) {
                count++;
            }
        }
        return count;
    }

    private JSONObject getRoomBlocks(Request r) throws Exception {
        String numSocio = r.member().getString("numSocio");
        dateSeedRows(r.store);
        JSONObject type = r.store.find("reservationTypes", "idTiposReserva", r.get("fk_idTiposReserva"));
        if (type == null) {
            return refusal("successGetRoomBlocks", "Reservas", "Este tipo de reserva já não está disponível.");
        }
        int typeId = type.getInt("idTiposReserva");
        int gym = Integer.parseInt(r.get("fk_idGinasio"));
        LocalDate day = LocalDate.parse(r.get("dataInicio"));
        JSONObject reply = new JSONObject().put("successGetRoomBlocks", 1);
        for (String key : Arrays.asList("maxLotation", "inicioReserva", "fimReserva", "periodDuration",
                "limiteMinutosPreReservas", "limiteHorasPreReservas")) {
            reply.put(key, type.getInt(key));
        }
        JSONObject live = r.store.find("liveOccupancy", "fk_idGinasio", gym);
        if (live != null) {
            addLiveOccupancy(reply, live);
        }

        JSONArray options = new JSONArray();
        for (JSONObject option : r.store.rows("reservationOptions", "fk_idTiposReserva", typeId)) {
            options.put(new JSONObject(option.toString()));
        }
        reply.put("opcoesReserva", options)
                .put("clientPreReservations", own(r.store, numSocio, gym, typeId, day, 1))
                .put("clientReservations", own(r.store, numSocio, gym, typeId, day, 2));

        JSONArray blocks = new JSONArray();
        if (contains(type.getJSONArray("gyms"), gym)) {
            LocalDateTime close = at(day, type.getString("horaFecho"));
            for (LocalDateTime start = at(day, type.getString("horaAbertura")); start.isBefore(close); ) {
                LocalDateTime end = start.plusMinutes(type.getInt("periodDuration"));
                blocks.put(new JSONObject().put("start", format(start)).put("end", format(end))
                        .put("totalReservations", taken(r.store, gym, typeId, start, end, 0))
                        .put("lotacaoTotalBloco", type.getInt("maxLotation")));
                start = end;
            }
        }
        return reply.put("getRoomBlocks", blocks);
    }

    private static void addLiveOccupancy(JSONObject reply, JSONObject live) throws JSONException {
        for (String key : Arrays.asList("lotacaoTempoReal", "lotacaoMaximaTempoReal", "asPercentage", "hideTotal")) {
            reply.put(key, live.getInt(key));
        }
        reply.put("lastUpdateDate", Store.now());
    }

    private JSONObject getLiveGymLotation(Request r) throws Exception {
        r.member();
        JSONObject live = r.store.find("liveOccupancy", "fk_idGinasio", r.get("fk_idGinasio"));
        if (live == null) {
            return new JSONObject().put("successGetLiveGymLotation", 0);
        }
        JSONObject reply = new JSONObject().put("successGetLiveGymLotation", 1);
        addLiveOccupancy(reply, live);
        return reply;
    }

    /** Books a time of a space: inside the opening hours and the booking window, not over a full block, not over the member's own. */
    private JSONObject addGenericReservation(Request r) throws Exception {
        String flag = "successAddGenericReservation";
        String numSocio = r.member().getString("numSocio");
        dateSeedRows(r.store);
        JSONObject type = r.store.find("reservationTypes", "idTiposReserva", r.get("fk_idTiposReserva"));
        JSONObject option = r.store.find("reservationOptions", "idOpcoesReserva", r.get("fk_idOpcoesReserva"));
        int gym = Integer.parseInt(r.get("fk_idGinasio"));
        if (type == null || option == null || option.getInt("fk_idTiposReserva") != type.getInt("idTiposReserva")
                || !contains(type.getJSONArray("gyms"), gym)) {
            return refusal(flag, "Reserva", "Esta reserva não está disponível neste clube.");
        }
        int typeId = type.getInt("idTiposReserva");
        LocalDateTime start = parse(r.get("data_reserva"));
        LocalDateTime end = start.plusMinutes(option.getInt("parametroValidacao"));
        LocalDateTime now = LocalDateTime.now();
        if (start.isBefore(at(start.toLocalDate(), type.getString("horaAbertura")))
                || end.isAfter(at(start.toLocalDate(), type.getString("horaFecho")))) {
            return refusal(flag, "Reserva", "O espaço está fechado a essa hora.");
        }
        if (!start.isAfter(now.minusMinutes(type.getInt("limiteMinutosPreReservas")))
                || !start.isBefore(now.plusHours(type.getInt("limiteHorasPreReservas")))) {
            return refusal(flag, "Reserva", "Essa hora está fora do período de reservas.");
        }
        for (JSONObject row : r.store.rows("roomReservations", "fk_numSocio", numSocio)) {
            if (row.getInt("fk_idTiposReserva") == typeId
                    && overlaps(start, end, parse(row.getString("data_reserva")), parse(row.getString("dataFimReserva")))) {
                return refusal(flag, "Reserva", "Já tem uma reserva a essa hora.");
            }
        }
        LocalDateTime block = at(start.toLocalDate(), type.getString("horaAbertura"));
        while (block.isBefore(end)) {
            LocalDateTime blockEnd = block.plusMinutes(type.getInt("periodDuration"));
            if (overlaps(start, end, block, blockEnd) && taken(r.store, gym, typeId, block, blockEnd, 0) >= type.getInt("maxLotation")) {
                return refusal(flag, "Reserva", "O espaço está cheio das " + block.toLocalTime() + " às " + blockEnd.toLocalTime() + ".");
            }
            block = blockEnd;
        }
        r.store.insert("roomReservations", new JSONObject()
                .put("id", r.store.nextId("roomReservations", "id"))
                .put("fk_numSocio", numSocio)
                .put("fk_idGinasio", gym)
                .put("fk_idTiposReserva", typeId)
                .put("fk_idOpcoesReserva", option.getInt("idOpcoesReserva"))
                .put("modoReserva", 1)
                .put("data_reserva", format(start))
                .put("dataFimReserva", format(end))
                .put("dataRegisto", Store.now()));
        return new JSONObject().put(flag, 1).put("title", type.getString("descricao"))
                .put("message", "Reserva feita para " + start.toLocalDate() + " das " + start.toLocalTime() + " às " + end.toLocalTime() + ".");
    }

    private JSONObject deleteRoomReservation(Request r) throws Exception {
        String flag = "successDeleteRoomReservation";
        String numSocio = r.member().getString("numSocio");
        dateSeedRows(r.store);
        JSONObject data = r.body.optJSONObject("reservationData");
        int id = data == null ? 0 : data.optInt("id");
        JSONArray rows = r.store.table("roomReservations");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.getInt("id") == id && row.getString("fk_numSocio").equals(numSocio)
                    && row.getInt("modoReserva") == r.body.optInt("modoReserva")) {
                if (!parse(row.getString("data_reserva")).isAfter(LocalDateTime.now())) {
                    return refusal(flag, "Reserva", "Esta reserva já começou e não pode ser cancelada.");
                }
                rows.remove(i);
                return new JSONObject().put(flag, 1).put("title", "Reserva").put("message", "A reserva foi cancelada.");
            }
        }
        return refusal(flag, "Reserva", "Esta reserva já não existe.");
    }

    // ---- trainers ----

    private static JSONObject limits(Store store) throws JSONException {
        return store.config().getJSONObject("ptLimits");
    }

    private static List<String> scheduleTypes(String tiposHorario) {
        return Arrays.asList(tiposHorario.split(","));
    }

    /** The working hours of the trainers of the gym for the schedule types, on a day (of one trainer when numFuncionario is not null). */
    private static List<JSONObject> schedules(Store store, int gym, String tiposHorario, Integer numFuncionario) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject row : all(store, "trainerSchedules")) {
            if (row.getInt("fk_idGinasio") == gym && scheduleTypes(tiposHorario).contains(row.getString("tipoHorario"))
                    && (numFuncionario == null || row.getInt("fk_numFuncionario") == numFuncionario)) {
                found.add(row);
            }
        }
        return found;
    }

    private JSONObject getAvailabilityConfigurations(Request r) throws Exception {
        JSONObject client = r.member();
        int chosen = r.get("fk_idGinasio").isEmpty() ? client.getInt("fk_idGinasio") : Integer.parseInt(r.get("fk_idGinasio"));
        JSONArray tasks = new JSONArray();
        JSONArray gymIds = new JSONArray();
        for (JSONObject task : all(r.store, "ptTaskTypes")) {
            JSONArray gyms = task.getJSONArray("gyms");
            for (int i = 0; i < gyms.length(); i++) {
                if (!contains(gymIds, gyms.getInt(i))) {
                    gymIds.put(gyms.getInt(i));
                }
            }
            if (contains(gyms, chosen)) {
                tasks.put(new JSONObject().put("fk_idTipoTarefa", task.getInt("fk_idTipoTarefa"))
                        .put("descricao", task.getString("descricao")).put("tiposHorario", task.getString("tiposHorario")));
            }
        }
        JSONArray allGyms = new JSONArray();
        JSONArray options = new JSONArray();
        for (int i = 0; i < gymIds.length(); i++) {
            String name = gymName(r.store, gymIds.getInt(i));
            allGyms.put(new JSONObject().put("idGinasio", gymIds.getInt(i)).put("descricao", name));
            options.put(new JSONObject().put("id", gymIds.getInt(i)).put("desc", name).put("selected", gymIds.getInt(i) == chosen));
        }
        JSONObject limits = new JSONObject(limits(r.store).toString()).put("dataServidor", Store.now());
        return new JSONObject().put("successGetCalendarAvailabilityConfigurationsForClients", 1)
                .put("filters", new JSONArray().put(new JSONObject()
                        .put("id", 1).put("desc", "Clube").put("type", 3).put("order", 1).put("listOptions", options)))
                .put("availableTasks", tasks)
                .put("fk_idGinasio", chosen)
                .put("allGyms", allGyms)
                .put("limites", limits);
    }

    private static JSONObject suggestionReply(Store store, JSONObject row) throws JSONException {
        return new JSONObject()
                .put("id", row.getInt("id"))
                .put("dataInicio", row.getString("dataInicio"))
                .put("dataOriginal", row.has("dataOriginal") ? row.getString("dataOriginal") : "null")
                .put("dataAtivacao", row.getString("dataAtivacao"))
                .put("idDuracao", row.getInt("duracao"))
                .put("duracao", row.getInt("duracao"))
                .put("state", row.getInt("state"))
                .put("fk_numSocio", row.getInt("fk_numSocio"))
                .put("fk_numFuncionario", row.getInt("fk_numFuncionario"))
                .put("nickname", nickname(store, row.get("fk_numFuncionario")))
                .put("fk_idTarefas", row.has("fk_idTarefas") ? row.get("fk_idTarefas").toString() : "null")
                .put("fk_idStatusTarefa", row.has("fk_idStatusTarefa") ? row.get("fk_idStatusTarefa").toString() : "null");
    }

    private JSONObject getEmployeeAvailability(Request r) throws Exception {
        JSONObject client = r.member();
        dateSeedRows(r.store);
        int gym = Integer.parseInt(r.get("fk_idGinasio"));
        int task = Integer.parseInt(r.get("fk_idTipoTarefa"));
        String tiposHorario = r.get("tiposHorario");
        LocalDate day = LocalDate.parse(r.get("inicio"));

        List<Integer> trainers = new ArrayList<>();
        for (JSONObject row : schedules(r.store, gym, tiposHorario, null)) {
            if (!trainers.contains(row.getInt("fk_numFuncionario"))) {
                trainers.add(row.getInt("fk_numFuncionario"));
            }
        }
        // The trainer asked for, else the member's trainer when he does this task.
        Integer chosen = null;
        if (!r.get("numFuncionario").isEmpty() && trainers.contains(Integer.parseInt(r.get("numFuncionario")))) {
            chosen = Integer.parseInt(r.get("numFuncionario"));
        } else {
            for (JSONObject manager : r.store.rows("clientManagers", "numSocio", client.getString("numSocio"))) {
                if (manager.getInt("fk_idAreaResponsavel") == 3 && trainers.contains(manager.getInt("fk_numFuncionario"))) {
                    chosen = manager.getInt("fk_numFuncionario");
                }
            }
        }

        JSONObject reply = new JSONObject().put("successGetEmployeeAvailabilityForTaskAndClient", 1)
                .put("numFuncionario", chosen == null ? "null" : String.valueOf(chosen));
        if (!r.get("getFilters").equals("0")) {
            JSONArray durations = new JSONArray();
            for (JSONObject duration : r.store.rows("ptDurations", "fk_idTipoTarefa", task)) {
                durations.put(new JSONObject().put("duracao", duration.getInt("duracao")).put("descricao", duration.getString("descricao")));
            }
            JSONArray employees = new JSONArray();
            JSONArray options = new JSONArray();
            for (int trainer : trainers) {
                String name = nickname(r.store, trainer);
                employees.put(new JSONObject().put("numFuncionario", trainer).put("nickname", name));
                options.put(new JSONObject().put("id", trainer).put("desc", name).put("selected", chosen != null && chosen == trainer));
            }
            reply.put("durations", durations).put("getEmployees", employees)
                    .put("filters", new JSONArray().put(new JSONObject()
                            .put("id", 2).put("desc", "Profissional").put("type", 3).put("order", 2).put("listOptions", options)));
        }

        int shown = chosen != null ? chosen : trainers.isEmpty() ? 0 : trainers.get(0);
        JSONArray availability = new JSONArray();
        for (JSONObject row : schedules(r.store, gym, tiposHorario, shown)) {
            availability.put(new JSONObject().put("start", format(at(day, row.getString("horaInicio"))))
                    .put("end", format(at(day, row.getString("horaFim"))))
                    .put("idHorarioFuncionarios", row.getInt("idHorarioFuncionarios")));
        }
        JSONArray requests = new JSONArray();
        for (JSONObject row : r.store.rows("ptSuggestions", "fk_numFuncionario", shown)) {
            boolean mine = row.get("fk_numSocio").toString().equals(client.getString("numSocio"));
            if (parse(row.getString("dataInicio")).toLocalDate().equals(day) && (mine || row.getInt("state") != 4)) {
                requests.put(suggestionReply(r.store, row));
            }
        }
        return reply.put("getAvailability", availability).put("reservations", requests);
    }

    /**
     * Why a trainer session at that time can't be asked for, or null: it must be a duration of the
     * task, inside the trainer's working hours and the booking window, not over an accepted
     * session of the trainer nor over another request of the member to him.
     */
    private static String refusalOfSlot(Store store, String numSocio, int trainer, int task, int gym,
                                        LocalDateTime start, int minutes, int exceptId) throws JSONException {
        boolean duration = false;
        for (JSONObject row : store.rows("ptDurations", "fk_idTipoTarefa", task)) {
            duration |= row.getInt("duracao") == minutes;
        }
        JSONObject taskType = store.find("ptTaskTypes", "fk_idTipoTarefa", task);
        if (!duration || taskType == null) {
            return "Essa duração não está disponível para esta tarefa.";
        }
        LocalDateTime end = start.plusMinutes(minutes);
        boolean working = false;
        for (JSONObject row : schedules(store, gym, taskType.getString("tiposHorario"), trainer)) {
            working |= !start.isBefore(at(start.toLocalDate(), row.getString("horaInicio")))
                    && !end.isAfter(at(start.toLocalDate(), row.getString("horaFim")));
        }
        if (!working) {
            return "O profissional não está disponível a essa hora.";
        }
        LocalDateTime now = LocalDateTime.now();
        JSONObject limits = limits(store);
        if (start.isBefore(now.plusMinutes(limits.getInt("limiteMinutosPreReservas")))
                || end.isAfter(now.plusHours(limits.getInt("limiteHorasPreReservas")))) {
            return "Essa hora está fora do período de pedidos.";
        }
        for (JSONObject row : store.rows("ptSuggestions", "fk_numFuncionario", trainer)) {
            LocalDateTime otherStart = parse(row.getString("dataInicio"));
            int state = row.getInt("state");
            boolean mine = row.get("fk_numSocio").toString().equals(numSocio);
            if (row.getInt("id") != exceptId && overlaps(start, end, otherStart, otherStart.plusMinutes(row.getInt("duracao")))) {
                if (state == 1 || state == -4) {
                    return "Esse horário já está ocupado.";
                }
                if (mine && state == 2) {
                    return "Já pediu uma sessão a essa hora.";
                }
            }
        }
        return null;
    }

    private JSONObject addClientTaskSugestion(Request r) throws Exception {
        String flag = "successAddClientTaskSugestion";
        String numSocio = r.member().getString("numSocio");
        dateSeedRows(r.store);
        int trainer = Integer.parseInt(r.get("fk_numFuncionario"));
        int task = Integer.parseInt(r.get("fk_idTipoTarefa"));
        int gym = Integer.parseInt(r.get("fk_idGinasio"));
        int minutes = Integer.parseInt(r.get("duracao"));
        LocalDateTime start = parse(r.get("data_tarefa") + " " + r.get("hora_tarefa"));
        String refusal = refusalOfSlot(r.store, numSocio, trainer, task, gym, start, minutes, 0);
        if (refusal != null) {
            return refusal(flag, "Pedido de sessão", refusal);
        }
        r.store.insert("ptSuggestions", new JSONObject()
                .put("id", r.store.nextId("ptSuggestions", "id"))
                .put("fk_numSocio", Integer.parseInt(numSocio))
                .put("fk_numFuncionario", trainer)
                .put("fk_idTipoTarefa", task)
                .put("fk_idGinasio", gym)
                .put("dataInicio", format(start))
                .put("duracao", minutes)
                .put("state", 2)
                .put("dataAtivacao", Store.now()));
        return new JSONObject().put(flag, 1).put("title", "Pedido de sessão")
                .put("message", "O seu pedido foi enviado a " + nickname(r.store, trainer) + ", que o vai aceitar ou recusar.");
    }

    /** Changes the time or length of a pending request, or cancels it (4) or asks for it again (2). */
    private JSONObject changeSugestionState(Request r) throws Exception {
        String flag = "successChangeSugestionState";
        String numSocio = r.member().getString("numSocio");
        dateSeedRows(r.store);
        JSONObject row = r.store.find("ptSuggestions", "id", r.get("idSugestion"));
        if (row == null || !row.get("fk_numSocio").toString().equals(numSocio)) {
            return refusal(flag, "Pedido de sessão", "Este pedido já não existe.");
        }
        int state = row.getInt("state");
        int asked = Integer.parseInt(r.get("fk_idStatusSugestaoTarefa"));
        boolean edit = !r.get("data_tarefa").isEmpty();
        if ((edit && state != 2) || (!edit && !(state == 2 && asked == 4) && !(state == 4 && asked == 2))) {
            return refusal(flag, "Pedido de sessão", "Este pedido já foi respondido e não pode ser alterado.");
        }
        LocalDateTime start = edit ? parse(r.get("data_tarefa") + " " + r.get("hora_tarefa")) : parse(row.getString("dataInicio"));
        int minutes = edit ? Integer.parseInt(r.get("duracao")) : row.getInt("duracao");
        if (asked == 2) {
            String refusal = refusalOfSlot(r.store, numSocio, row.getInt("fk_numFuncionario"), row.getInt("fk_idTipoTarefa"),
                    row.getInt("fk_idGinasio"), start, minutes, row.getInt("id"));
            if (refusal != null) {
                return refusal(flag, "Pedido de sessão", refusal);
            }
        }
        row.put("dataInicio", format(start)).put("duracao", minutes).put("state", asked);
        return new JSONObject().put(flag, 1).put("title", "Pedido de sessão")
                .put("message", asked == 4 ? "O pedido foi cancelado." : "O pedido foi alterado.");
    }
}
