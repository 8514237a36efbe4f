/*
 * Stand-in for the gym's REST server (not part of the app): log-in, access tokens, usage log,
 * password recovery and crash reports (apiUsers.php).
 */
package gymserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

final class LoginApi implements GymServer.Area {

    private GymServer server;

    @Override
    public void register(GymServer server) {
        this.server = server;
        server.on("apiUsers.php?method=loginUserClient", this::loginUserClient);
        server.on("apiUsers.php?method=generateTokenByClient", this::generateTokenByClient);
        server.on("apiUsers.php?method=addUserOperation", this::addUserOperation);
        server.on("apiUsers.php?method=sendCrashingErrorToJira", this::sendCrashingErrorToJira);
        server.on("apiUsers.php?method=generateTokenToRecoverPassword",
                r -> recoverPassword(r, "username", "successGenerateTokenToRecoverPassword"));
        server.on("apiUsers.php?method=generateTokenToRecoverPasswordWithEmail",
                r -> recoverPassword(r, "email", "successGenerateTokenToRecoverPasswordWithEmail"));
    }

    /** The registered client with these credentials, or null. */
    static JSONObject byCredentials(Store store, String username, String password) throws JSONException {
        if (username.isEmpty()) {
            return null;
        }
        for (JSONObject client : store.rows("clients", "username", username)) {
            if (client.optString("password").equals(password)) {
                return client;
            }
        }
        return null;
    }

    private static String issueToken(Request r, JSONObject client) throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        r.store.insert("tokens", new JSONObject()
                .put("token", token)
                .put("numSocio", client.getString("numSocio"))
                .put("deviceID", r.get("deviceID"))
                .put("typeOS", r.get("typeOS"))
                .put("dataCriacao", Store.now())
                .put("expired", 0));
        return token;
    }

    private static JSONObject failure(String flag, String title, String message) throws JSONException {
        return new JSONObject().put(flag, 0).put("title", title).put("message", message);
    }

    private JSONObject loginUserClient(Request r) throws Exception {
        Store store = r.store;
        JSONObject client = byCredentials(store, r.get("username"), r.get("password"));
        if (client == null) {
            return failure("successLoginUserClient", "Login", "Utilizador ou palavra-passe incorretos.");
        }
        String numSocio = client.getString("numSocio");
        JSONObject config = store.config();

        JSONObject reply = new JSONObject()
                .put("successLoginUserClient", 1)
                .put("token", issueToken(r, client))
                .put("versaoMinima", String.valueOf(config.optInt("versaoMinima", 0)))
                .put("hourToClosePlans", config.optInt("hourToClosePlans", 24))
                .put("canEditAccount", config.optInt("canEditAccount", 1))
                .put("getSupplementationType", config.getJSONObject("getSupplementationType"))
                .put("getClientManagers", managers(store, numSocio))
                .put("getMobileMenuTitles", menu(store, numSocio))
                .put("loginUserClient", new JSONArray().put(profile(store, client)));
        if (config.has("socialNetworks")) {
            reply.put("socialNetworks", config.getJSONObject("socialNetworks"));
        }
        for (GymServer.LoginPart part : server.loginParts()) {
            part.addTo(reply, client, store);
        }
        return reply;
    }

    private static JSONArray managers(Store store, String numSocio) throws JSONException {
        JSONArray managers = new JSONArray();
        for (JSONObject row : store.rows("clientManagers", "numSocio", numSocio)) {
            JSONObject employee = store.find("employees", "numFuncionario", row.get("fk_numFuncionario"));
            managers.put(new JSONObject()
                    .put("fk_idAreaResponsavel", row.getInt("fk_idAreaResponsavel"))
                    .put("areaResponsabilidade", row.getString("areaResponsabilidade"))
                    .put("fk_numFuncionario", row.get("fk_numFuncionario"))
                    .put("nickname", employee == null ? "" : employee.getString("nickname")));
        }
        return managers;
    }

    /** The menu options, each with the client's bottom-bar position ("favorito") or null. */
    private static JSONArray menu(Store store, String numSocio) throws JSONException {
        List<JSONObject> options = new ArrayList<>();
        JSONArray rows = store.table("menuOptions");
        for (int i = 0; i < rows.length(); i++) {
            options.add(rows.getJSONObject(i));
        }
        options.sort(Comparator.comparingInt(o -> o.optInt("idTituloOpcoesMenuMobile")));
        List<JSONObject> favourites = store.rows("menuFavourites", "numSocio", numSocio);

        JSONArray menu = new JSONArray();
        for (JSONObject option : options) {
            JSONObject item = new JSONObject(option.toString()).put("favorito", JSONObject.NULL);
            for (JSONObject fav : favourites) {
                if (fav.getInt("idTituloOpcoesMenuMobile") == option.getInt("idTituloOpcoesMenuMobile")) {
                    item.put("favorito", fav.getInt("order"));
                }
            }
            menu.put(item);
        }
        return menu;
    }

    private static JSONObject profile(Store store, JSONObject client) throws JSONException {
        String numSocio = client.getString("numSocio");
        JSONObject config = store.config();
        String birth = client.optString("dataDeNascimentoCompleta", "");
        String age = "";
        try {
            age = String.valueOf(Period.between(LocalDate.parse(birth), LocalDate.now()).getYears());
        } catch (Exception e) {
            // no birth date on file
        }
        String managerName = "";
        String managerNumber = "";
        JSONObject manager = null;
        for (JSONObject row : store.rows("clientManagers", "numSocio", numSocio)) {
            if (row.getInt("fk_idAreaResponsavel") == 0) {
                manager = store.find("employees", "numFuncionario", row.get("fk_numFuncionario"));
            }
        }
        if (manager != null) {
            managerName = manager.getString("nickname");
            managerNumber = manager.get("numFuncionario").toString();
        }

        return new JSONObject()
                .put("numSocio", numSocio)
                .put("email", client.optString("email", ""))
                .put("nome", client.optString("nome", ""))
                .put("sexo", client.optString("sexo", ""))
                .put("idade", age)
                .put("numeroTelemovel", client.optString("numeroTelemovel", ""))
                .put("dataDeNascimentoCompleta", birth)
                .put("gestorCliente", managerName)
                .put("numGestorCliente", managerNumber)
                .put("fk_idStatusClientes", client.optString("fk_idStatusClientes", "1"))
                .put("numberUnreadNotifications", String.valueOf(count(store, "messages", "numSocioDestino", numSocio, "statusLeitura")))
                .put("numUnreadedInquiries", String.valueOf(count(store, "clientInquiries", "numSocio", numSocio, "statusLeituraCliente")))
                .put("countUnReaded", String.valueOf(count(store, "trainingPlans", "numSocio", numSocio, "lido")))
                .put("linkPartilha", client.optString("linkPartilha", config.optString("linkPartilha", "")))
                .put("linkPartilhaMensagem", client.optString("linkPartilhaMensagem", config.optString("linkPartilhaMensagem", "")))
                .put("fk_idGinasio", client.getInt("fk_idGinasio"));
    }

    /** Rows of the client that are still unread (flag 0). */
    private static int count(Store store, String table, String clientField, String numSocio, String readFlag) throws JSONException {
        int unread = 0;
        for (JSONObject row : store.rows(table, clientField, numSocio)) {
            if (row.optInt(readFlag, 1) == 0) {
                unread++;
            }
        }
        return unread;
    }

    private JSONObject generateTokenByClient(Request r) throws JSONException {
        JSONObject client = byCredentials(r.store, r.get("username"), r.get("password"));
        if (client == null) {
            return failure("successGenerateTokenByClient", "Login", "Utilizador ou palavra-passe incorretos.");
        }
        return new JSONObject().put("successGenerateTokenByClient", 1).put("token", issueToken(r, client));
    }

    /** Usage log; answers the client's pending satisfaction surveys (ovgInquiries not yet answered). */
    private JSONObject addUserOperation(Request r) throws JSONException {
        String numSocio = r.get("numSocio");
        if (r.store.find("clients", "numSocio", numSocio) == null) {
            return new JSONObject().put("successAddUserOperation", 0);
        }
        r.store.insert("userOperations", new JSONObject()
                .put("numSocio", numSocio)
                .put("fk_idOperacoesUtilizador", r.body.optInt("fk_idOperacoesUtilizador"))
                .put("typeOS", r.body.optInt("typeOS"))
                .put("versionOS", r.body.optInt("versionOS"))
                .put("dataRegisto", Store.now()));

        JSONArray pending = new JSONArray();
        JSONArray surveys = r.store.table("ovgInquiries");
        for (int i = 0; i < surveys.length(); i++) {
            JSONObject survey = surveys.getJSONObject(i);
            boolean answered = false;
            for (JSONObject answer : r.store.rows("ovgAnswers", "numSocio", numSocio)) {
                answered |= answer.getInt("idQuestionariosOVG") == survey.getInt("idQuestionariosOVG");
            }
            if (survey.optInt("active", 1) == 1 && !answered) {
                pending.put(new JSONObject()
                        .put("idQuestionariosOVG", survey.getInt("idQuestionariosOVG"))
                        .put("fk_idAberturaQuestionarioOVG", survey.getInt("fk_idAberturaQuestionarioOVG")));
            }
        }
        return new JSONObject().put("successAddUserOperation", 1).put("userInquiries", pending);
    }

    private JSONObject sendCrashingErrorToJira(Request r) throws JSONException {
        r.store.insert("crashReports", new JSONObject()
                .put("id", r.store.nextId("crashReports", "id"))
                .put("title", r.get("title"))
                .put("message", r.get("message"))
                .put("labels", r.body.optJSONArray("labels") == null ? new JSONArray() : r.body.getJSONArray("labels"))
                .put("dataRegisto", Store.now()));
        return new JSONObject().put("successSendCrashingErrorToJira", 1);
    }

    /** Finds the registered client by username or e-mail and e-mails them a recovery link. */
    private JSONObject recoverPassword(Request r, String field, String flag) throws JSONException {
        String title = "Recuperar palavra-passe";
        String value = r.get(field).trim();
        JSONObject client = null;
        JSONArray clients = r.store.table("clients");
        for (int i = 0; i < clients.length() && !value.isEmpty(); i++) {
            JSONObject c = clients.getJSONObject(i);
            boolean same = field.equals("email") ? c.optString("email").equalsIgnoreCase(value) : c.optString("username").equals(value);
            if (same && !c.optString("username").isEmpty()) {
                client = c;
                break;
            }
        }
        if (client == null) {
            return failure(flag, title, field.equals("email")
                    ? "Não existe nenhuma conta com este e-mail."
                    : "Não existe nenhuma conta com este nome de utilizador.");
        }
        String email = client.optString("email", "");
        if (email.isEmpty()) {
            return failure(flag, title, "A sua conta não tem e-mail associado. Contacte a receção.");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        r.store.insert("passwordRecoveries", new JSONObject()
                .put("numSocio", client.getString("numSocio"))
                .put("token", token)
                .put("dataRegisto", Store.now())
                .put("used", 0));
        r.store.insert("sentEmails", new JSONObject()
                .put("to", email)
                .put("numSocio", client.getString("numSocio"))
                .put("subject", "Recuperação da palavra-passe")
                .put("body", "Para definir uma nova palavra-passe use o código " + token)
                .put("dataRegisto", Store.now()));
        return new JSONObject()
                .put(flag, 1)
                .put("title", title)
                .put("message", "Enviámos para " + Store.maskEmail(email) + " as instruções para definir uma nova palavra-passe.");
    }
}
