/*
 * Stand-in for the gym's REST server (not part of the app): its data, kept in memory as named
 * tables of JSON rows plus a "config" object, loaded from the seed file.
 */
package gymserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

final class Store {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final JSONObject db;

    private Store(JSONObject db) {
        this.db = db;
    }

    /** Loads the seed file, then each area's "seed-*.json" beside it: their tables add rows, their config adds keys. */
    static Store load(Path seedFile) throws IOException, JSONException {
        Store store = new Store(read(seedFile));
        try (DirectoryStream<Path> parts = Files.newDirectoryStream(seedFile.toAbsolutePath().getParent(), "seed-*.json")) {
            for (Path part : parts) {
                JSONObject more = read(part);
                for (Iterator<String> keys = more.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (key.equals("config")) {
                        JSONObject config = more.getJSONObject(key);
                        for (Iterator<String> names = config.keys(); names.hasNext(); ) {
                            String name = names.next();
                            store.config().put(name, config.get(name));
                        }
                    } else {
                        JSONArray rows = more.getJSONArray(key);
                        for (int i = 0; i < rows.length(); i++) {
                            store.table(key).put(rows.get(i));
                        }
                    }
                }
            }
        }
        return store;
    }

    private static JSONObject read(Path file) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    JSONObject config() throws JSONException {
        if (!db.has("config")) {
            db.put("config", new JSONObject());
        }
        return db.getJSONObject("config");
    }

    JSONArray table(String name) throws JSONException {
        if (!db.has(name)) {
            db.put(name, new JSONArray());
        }
        return db.getJSONArray(name);
    }

    /** Rows whose field, as text, equals the value as text. */
    List<JSONObject> rows(String table, String field, Object value) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        JSONArray rows = table(table);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.has(field) && row.get(field).toString().equals(String.valueOf(value))) {
                found.add(row);
            }
        }
        return found;
    }

    JSONObject find(String table, String field, Object value) throws JSONException {
        List<JSONObject> found = rows(table, field, value);
        return found.isEmpty() ? null : found.get(0);
    }

    JSONObject insert(String table, JSONObject row) throws JSONException {
        table(table).put(row);
        return row;
    }

    /** One more than the largest numeric value of the field in the table (1 for an empty table). */
    long nextId(String table, String field) throws JSONException {
        long max = 0;
        JSONArray rows = table(table);
        for (int i = 0; i < rows.length(); i++) {
            try {
                max = Math.max(max, Long.parseLong(rows.getJSONObject(i).optString(field, "0")));
            } catch (NumberFormatException e) {
                // not a numeric id
            }
        }
        return max + 1;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static String randomCode(int length) {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < length; i++) {
            code.append(letters.charAt(RANDOM.nextInt(letters.length())));
        }
        return code.toString();
    }

    /** "joao@x.pt" -> "j**o@x.pt": the mask the app builds itself to compare (RegistCodeConfirmEmail). */
    static String maskEmail(String email) {
        int at = email.indexOf('@');
        if (at < 1) {
            return "";
        }
        StringBuilder mask = new StringBuilder().append(email.charAt(0));
        for (int i = 0; i < at - 2; i++) {
            mask.append('*');
        }
        return mask.append(email.charAt(at - 1)).append(email.substring(at)).toString();
    }
}
