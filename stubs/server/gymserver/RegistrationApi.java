/*
 * Stand-in for the gym's REST server (not part of the app): registration of app accounts with a
 * registration code, codes sent by e-mail (kept in the sentEmails table, nothing is sent), and
 * sign-up of leads (apiUsers.php, apiLeads.php).
 */
package gymserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RegistrationApi implements GymServer.Area {

    @Override
    public void register(GymServer server) {
        server.on("apiUsers.php?method=registClient", this::registClient);
        server.on("apiUsers.php?method=verifyStateOfClient", this::verifyStateOfClient);
        server.on("apiUsers.php?method=sendRegisterCodeToClient", this::sendRegisterCodeToClient);
        server.on("apiLeads.php?method=registerLead", this::registerLead);
    }

    private static boolean registered(JSONObject client) {
        return !client.optString("username", "").isEmpty();
    }

    private static String newCode(Store store) throws JSONException {
        String code;
        do {
            code = Store.randomCode(8);
        } while (store.find("clients", "codRegisto", code) != null);
        return code;
    }

    /** success: 1 = registered, 2 = unknown code, 3 = code already used, 4 = username taken. */
    private JSONObject registClient(Request r) throws JSONException {
        String username = r.get("username").trim();
        String code = r.get("codigoRegisto").trim().toUpperCase();
        JSONObject reply = new JSONObject().put("getUser", new JSONArray());
        JSONObject client = code.isEmpty() ? null : r.store.find("clients", "codRegisto", code);
        if (client == null) {
            return reply.put("success", 2).put("message", "O código de registo não é válido.");
        }
        if (registered(client)) {
            return reply.put("success", 3).put("message", "Este código de registo já foi usado.");
        }
        if (!r.store.rows("clients", "username", username).isEmpty()) {
            return reply.put("success", 4).put("message", "Este nome de utilizador já existe. Escolha outro.");
        }
        client.put("username", username).put("password", r.get("password")).put("dataRegistoApp", Store.now());

        Object lastPlan = JSONObject.NULL;
        Object lastScheme = JSONObject.NULL;
        for (JSONObject plan : r.store.rows("trainingPlans", "numSocio", client.getString("numSocio"))) {
            if (lastPlan == JSONObject.NULL || plan.getInt("id_planoTreino") > (Integer) lastPlan) {
                lastPlan = plan.getInt("id_planoTreino");
            }
            if (lastScheme == JSONObject.NULL || plan.optInt("numEsquema") > (Integer) lastScheme) {
                lastScheme = plan.optInt("numEsquema");
            }
        }
        reply.getJSONArray("getUser").put(new JSONObject()
                .put("numSocio", client.getString("numSocio"))
                .put("nome", client.optString("nome", ""))
                .put("email", client.optString("email", ""))
                .put("MAX(id_planoTreino)", lastPlan)
                .put("MAX(numEsquema)", lastScheme));
        return reply.put("success", 1);
    }

    /** 0 = no such member, 1 = may register (masked e-mail), 2 = already registered, 3 = no e-mail. */
    private JSONObject verifyStateOfClient(Request r) throws JSONException {
        JSONObject client = r.store.find("clients", "numSocio", r.get("numSocio").trim());
        JSONObject reply = new JSONObject();
        if (client == null) {
            return reply.put("successVerifyStateOfClient", 0);
        }
        if (registered(client)) {
            return reply.put("successVerifyStateOfClient", 2);
        }
        String email = Store.maskEmail(client.optString("email", ""));
        if (email.isEmpty()) {
            return reply.put("successVerifyStateOfClient", 3);
        }
        return reply.put("successVerifyStateOfClient", 1)
                .put("verifyStateOfClient", new JSONArray().put(new JSONObject().put("encEmail", email)));
    }

    /** E-mails the member's registration code (a new one when none is on file). */
    private JSONObject sendRegisterCodeToClient(Request r) throws JSONException {
        JSONObject client = r.store.find("clients", "numSocio", r.get("numSocio").trim());
        String email = r.get("email").trim();
        JSONObject reply = new JSONObject().put("successSendRegisterCodeToClient", 0).put("errorTitle", "Código de registo");
        if (client == null || registered(client)) {
            return reply.put("errorMessage", "Não é possível pedir um código de registo para este número de sócio.");
        }
        if (email.isEmpty() || !client.optString("email", "").equalsIgnoreCase(email)) {
            return reply.put("errorMessage", "O e-mail não corresponde ao da sua ficha de cliente.");
        }
        String code = client.optString("codRegisto", "");
        if (code.isEmpty()) {
            code = newCode(r.store);
            client.put("codRegisto", code);
        }
        r.store.insert("sentEmails", new JSONObject()
                .put("to", client.getString("email"))
                .put("numSocio", client.getString("numSocio"))
                .put("subject", "Código de registo")
                .put("body", "O seu código de registo na aplicação é " + code)
                .put("codRegisto", code)
                .put("gymName", r.get("gymName"))
                .put("dataRegisto", Store.now()));
        return new JSONObject().put("successSendRegisterCodeToClient", 1);
    }

    /** Stores the lead and a provisional client (status 6) whose registration code is returned. */
    private JSONObject registerLead(Request r) throws JSONException {
        String title = "Registo";
        String nome = r.get("nome").trim();
        String email = r.get("email").trim();
        if (nome.isEmpty() || email.isEmpty()) {
            return new JSONObject().put("successRegisterLead", 0).put("title", title).put("message", "Preencha o nome e o e-mail.");
        }
        if (r.store.find("gyms", "idGinasio", r.get("idGinasio")) == null) {
            return new JSONObject().put("successRegisterLead", 0).put("title", title).put("message", "Ginásio desconhecido.");
        }
        JSONArray clients = r.store.table("clients");
        for (int i = 0; i < clients.length(); i++) {
            if (clients.getJSONObject(i).optString("email").equalsIgnoreCase(email)) {
                return new JSONObject().put("successRegisterLead", 0).put("title", title)
                        .put("message", "Já existe uma ficha de cliente com este e-mail. Peça o código de registo.");
            }
        }
        String numSocio = String.valueOf(r.store.nextId("clients", "numSocio"));
        String code = newCode(r.store);
        r.store.insert("leads", new JSONObject()
                .put("idLead", r.store.nextId("leads", "idLead"))
                .put("numSocio", numSocio)
                .put("nome", nome)
                .put("numeroTelemovel", r.get("numeroTelemovel"))
                .put("email", email)
                .put("idGinasio", r.body.optInt("idGinasio"))
                .put("dataDeNascimento", r.get("dataDeNascimento"))
                .put("sexo", r.get("sexo"))
                .put("contribuinte", r.get("contribuinte"))
                .put("cidade", r.get("cidade"))
                .put("codRegisto", code)
                .put("dataRegisto", Store.now()));
        r.store.insert("clients", new JSONObject()
                .put("numSocio", numSocio)
                .put("nome", nome)
                .put("email", email)
                .put("numeroTelemovel", r.get("numeroTelemovel"))
                .put("sexo", r.get("sexo"))
                .put("dataDeNascimentoCompleta", r.get("dataDeNascimento"))
                .put("fk_idStatusClientes", "6")
                .put("fk_idGinasio", r.body.optInt("idGinasio"))
                .put("codRegisto", code)
                .put("username", "")
                .put("password", ""));
        return new JSONObject()
                .put("successRegisterLead", 1)
                .put("codRegisto", code)
                .put("title", title)
                .put("message", "Obrigado, " + nome + ". Use o código " + code + " para criar a sua conta.");
    }
}
