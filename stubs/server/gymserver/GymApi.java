/*
 * Stand-in for the gym's REST server (not part of the app): gym-level settings and the global
 * gym lookup by club code (api.php, getGym.php).
 */
package gymserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GymApi implements GymServer.Area {

    @Override
    public void register(GymServer server) {
        server.on("api.php?method=getSendEmailToClients", this::getSendEmailToClients);
        server.on("getGym.php?method=getGymNameByGymId", this::getGymNameByGymId);
    }

    private JSONObject getSendEmailToClients(Request r) throws JSONException {
        return new JSONObject().put("successGetSendEmailToClients", r.store.config().optInt("sendEmailToClients", 0));
    }

    /** gymId is the club code typed in the app. */
    private JSONObject getGymNameByGymId(Request r) throws JSONException {
        String code = r.get("gymId").trim();
        JSONArray gyms = r.store.table("gyms");
        for (int i = 0; i < gyms.length() && !code.isEmpty(); i++) {
            JSONObject gym = gyms.getJSONObject(i);
            if (gym.optString("clubCode").equalsIgnoreCase(code)) {
                return new JSONObject()
                        .put("successGetGymNameByGymId", "1")
                        .put("getGymNameByGymId", new JSONArray().put(new JSONObject()
                                .put("GYM_NAME", gym.getString("GYM_NAME"))
                                .put("GYM_NAME_LONG", gym.getString("GYM_NAME_LONG"))));
            }
        }
        return new JSONObject().put("successGetGymNameByGymId", "0").put("message", "Código de clube desconhecido.");
    }
}
