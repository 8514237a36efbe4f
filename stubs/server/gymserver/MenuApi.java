/*
 * Stand-in for the gym's REST server (not part of the app): the main menu, the member's profile, sharing and settings (menu favourites, notification settings, profile photo).
 * Also the member's card in the log-in reply (the QR code entry of the menu).
 */
package gymserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

final class MenuApi implements GymServer.Area {

    @Override
    public void register(GymServer server) {
        server.on("apiUsers.php?method=getNotificationTypesWithClient", this::getNotificationTypesWithClient);
        server.on("apiUsers.php?method=updateNotificationTypesOfClient", this::updateNotificationTypesOfClient);
        server.on("apiUsers.php?method=updateClientMenuFavs", this::updateClientMenuFavs);
        server.on("aws_sdk/aws-php-sample/sample_update_user_mobile_photo.php", this::updateUserMobilePhoto);
        server.onLogin(MenuApi::memberCard);
    }

    /** The QR code entry of the menu encodes the member's card; a member without a card gets no entry. */
    private static void memberCard(JSONObject reply, JSONObject client, Store store) throws JSONException {
        JSONObject card = store.find("memberCards", "numSocio", client.getString("numSocio"));
        JSONArray menu = reply.getJSONArray("getMobileMenuTitles");
        for (int i = menu.length() - 1; i >= 0; i--) {
            JSONObject item = menu.getJSONObject(i);
            if (item.getString("tagAndroid").equals("title_qr_code")) {
                if (card == null || item.optInt("active", 1) == 0) {
                    menu.remove(i);
                } else {
                    item.put("webViewLink", card.getString("codigo"));
                }
            }
        }
    }

    private static JSONObject failure(String flag, String title, String message) throws JSONException {
        return new JSONObject().put(flag, "0").put("title", title).put("message", message);
    }

    /** All the gym's notification types, and those the member receives. */
    private JSONObject getNotificationTypesWithClient(Request r) throws Exception {
        String numSocio = r.member().getString("numSocio");
        JSONArray types = new JSONArray();
        JSONArray rows = r.store.table("notificationTypes");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject type = rows.getJSONObject(i);
            types.put(new JSONObject()
                    .put("idTipoNotificacoes", type.get("idTipoNotificacoes").toString())
                    .put("titulo", type.getString("titulo"))
                    .put("descricao", type.getString("descricao")));
        }
        JSONArray ofClient = new JSONArray();
        for (JSONObject row : r.store.rows("clientNotificationTypes", "numSocio", numSocio)) {
            ofClient.put(new JSONObject().put("fk_idTipoNotificacoes", row.get("fk_idTipoNotificacoes").toString()));
        }
        return new JSONObject()
                .put("successGetNotificationTypesWithClient", "1")
                .put("getNotificationsTypes", types)
                .put("getNotificationsTypesOfClient", ofClient);
    }

    /** status "1" subscribes the member to the type, "0" unsubscribes. */
    private JSONObject updateNotificationTypesOfClient(Request r) throws Exception {
        String numSocio = r.member().getString("numSocio");
        String type = r.get("idTipoNotificacoes");
        String flag = "successUpdateNotificationTypesOfClient";
        if (r.store.find("notificationTypes", "idTipoNotificacoes", type) == null) {
            return failure(flag, "Notificações", "Este tipo de notificação não existe.");
        }
        JSONArray rows = r.store.table("clientNotificationTypes");
        for (int i = rows.length() - 1; i >= 0; i--) {
            JSONObject row = rows.getJSONObject(i);
            if (row.getString("numSocio").equals(numSocio) && row.get("fk_idTipoNotificacoes").toString().equals(type)) {
                rows.remove(i);
            }
        }
        if (r.get("status").equals("1")) {
            r.store.insert("clientNotificationTypes", new JSONObject()
                    .put("numSocio", numSocio)
                    .put("fk_idTipoNotificacoes", Integer.parseInt(type)));
        }
        return new JSONObject().put(flag, "1");
    }

    /** Replaces the member's bottom-bar favourites: 1 to 3 menu entries, in positions 1 to 3. */
    private JSONObject updateClientMenuFavs(Request r) throws Exception {
        String numSocio = r.member().getString("numSocio");
        String flag = "successUpdateClientMenuFavs";
        String title = "Menu";
        JSONArray favs = r.body.optJSONArray("allFav");
        if (favs == null || favs.length() < 1 || favs.length() > 3) {
            return failure(flag, title, "Escolha entre 1 e 3 favoritos.");
        }
        Set<Integer> orders = new HashSet<>();
        Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < favs.length(); i++) {
            JSONObject fav = favs.getJSONObject(i);
            JSONObject option = r.store.find("menuOptions", "idTituloOpcoesMenuMobile", fav.opt("idTituloOpcoesMenuMobile"));
            int order = fav.optInt("order");
            if (option == null || option.optInt("active") != 1 || option.getString("tagAndroid").equals("title_qr_code")
                    || order < 1 || order > 3 || !orders.add(order) || !ids.add(option.getInt("idTituloOpcoesMenuMobile"))) {
                return failure(flag, title, "Os favoritos escolhidos não são válidos.");
            }
        }
        JSONArray rows = r.store.table("menuFavourites");
        for (int i = rows.length() - 1; i >= 0; i--) {
            if (rows.getJSONObject(i).getString("numSocio").equals(numSocio)) {
                rows.remove(i);
            }
        }
        for (int i = 0; i < favs.length(); i++) {
            JSONObject fav = favs.getJSONObject(i);
            r.store.insert("menuFavourites", new JSONObject()
                    .put("numSocio", numSocio)
                    .put("idTituloOpcoesMenuMobile", fav.getInt("idTituloOpcoesMenuMobile"))
                    .put("order", fav.getInt("order")));
        }
        return new JSONObject().put(flag, "1");
    }

    /** The member's new photo, a JPEG as the whole body; kept (base64) in userPhotos. */
    private JSONObject updateUserMobilePhoto(Request r) throws Exception {
        String numSocio = r.member().getString("numSocio");
        String flag = "successUpdateUserMobilePhoto";
        String title = "Fotografia";
        if (r.store.config().optInt("canEditAccount", 1) != 1) {
            return failure(flag, title, "O clube não permite alterar a conta na aplicação.");
        }
        byte[] photo = r.bytes;
        if (photo.length < 3 || (photo[0] & 0xff) != 0xff || (photo[1] & 0xff) != 0xd8) {
            return failure(flag, title, "A imagem enviada não é uma fotografia JPEG.");
        }
        JSONArray rows = r.store.table("userPhotos");
        for (int i = rows.length() - 1; i >= 0; i--) {
            if (rows.getJSONObject(i).getString("numSocio").equals(numSocio)) {
                rows.remove(i);
            }
        }
        r.store.insert("userPhotos", new JSONObject()
                .put("numSocio", numSocio)
                .put("foto", Base64.getEncoder().encodeToString(photo))
                .put("dataRegisto", Store.now()));
        return new JSONObject().put(flag, 1).put("title", title).put("message", "A sua fotografia foi atualizada.");
    }
}
