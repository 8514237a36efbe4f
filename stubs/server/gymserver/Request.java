/*
 * Stand-in for the gym's REST server (not part of the app): one request as a handler sees it.
 */
package gymserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

final class Request {

    /** Thrown by member() for an unknown or expired token; answered with {"status":401}. */
    static final class Unauthorized extends Exception {
    }

    final Store store;
    final Map<String, String> query;
    final JSONObject body;
    final String token;
    /** The raw request body. */
    byte[] bytes = new byte[0];
    /** The app's language (Accept-Language), e.g. "pt_PT". */
    String language = "";
    /** A page's path, e.g. "AnswersSurvey/5/6/token". */
    String path = "";

    Request(Store store, Map<String, String> query, JSONObject body, String token) {
        this.store = store;
        this.query = query;
        this.body = body;
        this.token = token;
    }

    /** A value from the JSON body, else from the query string, as text ("" when absent). */
    String get(String name) {
        if (body.has(name) && !body.isNull(name)) {
            return body.optString(name, "");
        }
        String value = query.get(name);
        return value == null ? "" : value;
    }

    /** The client the Bearer token was issued to. */
    JSONObject member() throws JSONException, Unauthorized {
        JSONObject row = token.isEmpty() ? null : store.find("tokens", "token", token);
        if (row == null || row.optInt("expired", 0) == 1) {
            throw new Unauthorized();
        }
        JSONObject client = store.find("clients", "numSocio", row.getString("numSocio"));
        if (client == null) {
            throw new Unauthorized();
        }
        return client;
    }
}
