// Stand-in for the app's backend server: the app's users (users.json), told apart by gcm id.
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A user is known by the gcm registration id the app sends (with a key required, by the key and
 * the gcm id together). Each gets an id (auId) on first sight. The owner is a user whose e-mail,
 * stored by setGcmRegId, is listed in settings' ownerEmails.
 */
final class Users {

    static final String FILE = "users.json";

    private Users() {
    }

    static String identity(Request r) {
        return r.requiresKey() ? r.key() + "|" + r.gcmId() : r.gcmId();
    }

    /** The calling user, or null if this device never called before. */
    static JSONObject find(Request r) throws Exception {
        return Store.find(r.store.arr(FILE), "identity", identity(r));
    }

    /** The calling user, made and stored if new; fields sent beside it are remembered. */
    static JSONObject findOrCreate(Request r) throws Exception {
        JSONArray users = r.store.arr(FILE);
        JSONObject u = Store.find(users, "identity", identity(r));
        if (u == null) {
            u = new JSONObject()
                    .put("id", String.valueOf(Store.nextId(users)))
                    .put("identity", identity(r))
                    .put("gcmId", r.gcmId())
                    .put("key", r.key())
                    .put("email", "")
                    .put("mobile", "")
                    .put("name", "")
                    .put("address", "")
                    .put("customField1", "")
                    .put("created", Store.now());
            users.put(u);
        }
        remember(u, "email", r.get("email"));
        remember(u, "mobile", r.get("mobile"));
        remember(u, "name", r.get("dispName"));
        remember(u, "name", r.get("name"));
        remember(u, "address", r.get("address"));
        remember(u, "customField1", r.get("customField1"));
        r.store.save(FILE, users);
        return u;
    }

    private static void remember(JSONObject u, String key, String value) throws Exception {
        if (value != null && !value.trim().isEmpty()) {
            u.put(key, value.trim());
        }
    }

    static String auId(JSONObject user) {
        return user == null ? "" : user.optString("id");
    }

    static boolean isOwner(Request r, JSONObject user) throws Exception {
        if (user == null) {
            return false;
        }
        String email = user.optString("email").trim();
        for (String owner : Store.strings(r.settings.optJSONArray("ownerEmails"))) {
            if (!email.isEmpty() && owner.trim().equalsIgnoreCase(email)) {
                return true;
            }
        }
        return false;
    }
}
