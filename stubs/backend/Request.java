// Stand-in for the app's backend server: one request, with its action and form fields.
package backend;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One call of the app: the action (from r=appJSON/&lt;action&gt;), the posted form fields, and the
 * data directory with its settings, which every action needs.
 */
final class Request {

    final String action;
    final Map<String, String> params;
    final Store store;
    final JSONObject settings;

    Request(String action, Map<String, String> params, Store store) throws Exception {
        this.action = action;
        this.params = params;
        this.store = store;
        this.settings = store.obj("settings.json");
    }

    /** Parses a form-urlencoded text (the app sends ISO-8859-1, Apache's default). */
    static Map<String, String> parseForm(String body, String charset, Map<String, String> into)
            throws UnsupportedEncodingException {
        if (body == null || body.isEmpty()) {
            return into;
        }
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            // A field sent with a null value arrives as its name alone.
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, charset), URLDecoder.decode(value, charset));
        }
        return into;
    }

    static Map<String, String> newParams() {
        return new LinkedHashMap<>();
    }

    /** The field's value, "" when it was not sent. */
    String get(String name) {
        String v = params.get(name);
        return v == null ? "" : v;
    }

    boolean has(String name) {
        return params.containsKey(name);
    }

    /** The sent key, with the app's null markers read as no key. */
    String key() {
        String k = get("key").trim();
        return k.equalsIgnoreCase("null") ? "" : k;
    }

    String gcmId() {
        String g = get("gcm_registration_id").trim();
        return g.equalsIgnoreCase("null") ? "" : g;
    }

    boolean requiresKey() {
        return Store.flag(settings, "requiresKey");
    }

    // ---------------------------------------------------------------- outlets

    JSONArray outlets() throws Exception {
        return store.arr("outlets.json");
    }

    /**
     * The outlet the call is about: the one named by oid, else the main outlet (settings'
     * mainOutletId, else the first). Null only when the data has no outlets.
     */
    JSONObject outlet() throws Exception {
        JSONArray all = outlets();
        JSONObject o = Store.find(all, "id", get("oid").trim());
        if (o == null) {
            o = Store.find(all, "id", settings.optString("mainOutletId"));
        }
        if (o == null && all.length() > 0) {
            o = all.getJSONObject(0);
        }
        return o;
    }

    String outletId() throws Exception {
        JSONObject o = outlet();
        return o == null ? "0" : o.optString("id");
    }

    /** An outlet value, falling back to the app-wide setting of the same name. */
    String outletValue(String key) throws Exception {
        JSONObject o = outlet();
        if (o != null && o.has(key)) {
            return o.optString(key);
        }
        return settings.optString(key);
    }

    /** True when an item limited to some outlets (an "outlets" list) is offered at this one. */
    boolean atOutlet(JSONObject item) throws Exception {
        JSONArray only = item.optJSONArray("outlets");
        if (only == null || only.length() == 0) {
            return true;
        }
        return Store.strings(only).contains(outletId());
    }

    static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("status", "error").put("message", message);
    }

    static JSONObject success() throws JSONException {
        return new JSONObject().put("status", "success");
    }
}
