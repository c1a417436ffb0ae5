// Stand-in for the app's backend server: start-up, registration, forms, check-in and geo actions.
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppActions {

    /** The settings keys that isAppActive hands to the app as they are. */
    private static final String[] APP_SETTINGS = {
        "so", "hideAddItemBtn", "smo", "startActivity", "phone", "supportsCheckin", "checkinRadius",
        "loyaltyEnabled", "inRestaurantTabEmailIds", "hasMyw", "mywPg", "appHasDashboard", "dashboardPage",
        "activityBgType", "activityBgValue", "gLat", "gLong", "gRadius",
        "deactivateOlderVersions", "earlierThan", "deactivatedText"
    };

    /** The outlet keys the app reads. */
    private static final String[] OUTLET_KEYS = {
        "id", "name", "currency", "sortOrder", "phone", "gLat", "gLong", "gRadius",
        "supportsCheckin", "checkinRadius", "loyaltyEnabled", "inRestaurantTabEmailIds", "restaurantTables"
    };

    private AppActions() {
    }

    static JSONObject isAppActive(Request r) throws Exception {
        JSONObject s = r.settings;
        if (!Store.flag(s, "active")) {
            return Request.error(s.optString("inactiveMessage", "This app is not active."));
        }
        JSONObject out = Request.success();
        for (String k : APP_SETTINGS) {
            if (s.has(k)) {
                out.put(k, s.get(k));
            }
        }
        JSONArray outlets = new JSONArray();
        for (JSONObject o : Store.list(r.outlets())) {
            JSONObject x = new JSONObject().put("appId", s.optString("appId"));
            for (String k : OUTLET_KEYS) {
                if (o.has(k)) {
                    x.put(k, o.get(k));
                }
            }
            outlets.put(x);
        }
        out.put("outlets", outlets);
        JSONObject main = r.outlet();
        out.put("restaurantTables", main == null ? new JSONArray() : main.optJSONArray("restaurantTables"));

        JSONObject pages = r.store.obj("pages.json");
        JSONArray dps = new JSONArray();
        for (JSONObject dp : Store.list(pages.optJSONArray("dynamicPages"))) {
            dps.put(new JSONObject(dp.toString()).put("appId", s.optString("appId")));
        }
        out.put("dynamicPages", dps);
        out.put("imageSwitcherImages", pages.optJSONArray("imageSwitcherImages") == null
                ? new JSONArray() : pages.optJSONArray("imageSwitcherImages"));
        out.put("geoNots", r.store.arr("geonots.json"));
        return out;
    }

    static JSONObject login(Request r) throws Exception {
        // A wrong key was already answered by the server; what gets here is a known key.
        if (!r.gcmId().isEmpty()) {
            Users.findOrCreate(r);
        }
        return Request.success().put("message", "login successful");
    }

    static JSONObject setGcmRegId(Request r) throws Exception {
        if (r.gcmId().isEmpty()) {
            return Request.error("Missing registration id");
        }
        Users.findOrCreate(r);
        return Request.success().put("message", "registration id stored");
    }

    /**
     * The form of a page (formFor home/about/contact/policy/not; post with a post id for a
     * post's inquiry form; post with no post id for the cart's checkout form), plus the
     * make-it-your-way menu and the dashboard on the pages the settings name for them.
     */
    static JSONObject getUff(Request r) throws Exception {
        String formFor = r.get("formFor").trim();
        String pid = r.get("pid").trim();
        JSONObject forms = r.store.obj("forms.json");
        JSONObject form = null;
        if (formFor.equals("post")) {
            if (pid.isEmpty()) {
                form = forms.optJSONObject("cart");
            } else {
                JSONObject post = Store.find(r.store.arr("posts.json"), "id", pid);
                if (post != null && Store.flag(post, "formEnabled")) {
                    form = forms.optJSONObject("post");
                }
            }
        } else {
            form = forms.optJSONObject(formFor);
        }

        JSONObject out = Request.success();
        if (form != null && Store.flag(form, "supportsForm")) {
            out.put("message", "form details");
            for (String k : Store.strings(form.names())) {
                out.put(k, form.get(k));
            }
        } else {
            out.put("message", "no form");
            out.put("supportsForm", "0");
        }

        JSONObject s = r.settings;
        if (Store.flag(s, "hasMyw") && s.optString("mywPg").equals(formFor)) {
            out.put("hasMyw", "1");
            out.put("myw", r.store.obj("myw.json"));
        }
        if (Store.flag(s, "appHasDashboard") && s.optString("dashboardPage").equals(formFor)) {
            JSONArray items = new JSONArray();
            for (JSONObject item : Store.list(r.store.obj("dashboard.json").optJSONArray("items"))) {
                // A page has no tile pointing at itself.
                if (!item.optString("pointsTo").equals(formFor)) {
                    items.put(item);
                }
            }
            out.put("hasDashboard", "1");
            out.put("dbJson", new JSONObject().put("items", items));
        }
        return out;
    }

    static JSONObject checkinCheckout(Request r) throws Exception {
        String status = r.get("status").trim();
        if (!status.equals("checked-in") && !status.equals("checked-out")) {
            return Request.error("Unknown check-in status");
        }
        if (!r.outletValue("supportsCheckin").trim().equals("1")) {
            return Request.error("Check-in is not supported here");
        }
        JSONObject outlet = r.outlet();
        String tableId = r.get("rTblId").trim();
        String tableName = "";
        if (!tableId.isEmpty() && !tableId.equals("-1")) {
            JSONObject table = outlet == null ? null
                    : Store.find(outlet.optJSONArray("restaurantTables") == null ? new JSONArray()
                            : outlet.optJSONArray("restaurantTables"), "id", tableId);
            if (table == null) {
                return Request.error("Unknown table");
            }
            tableName = table.optString("name");
        }
        JSONObject user = Users.findOrCreate(r);
        JSONArray checkins = r.store.arr("checkins.json");
        checkins.put(new JSONObject()
                .put("id", String.valueOf(Store.nextId(checkins)))
                .put("auId", Users.auId(user))
                .put("outletId", r.outletId())
                .put("tableId", tableId.isEmpty() ? "-1" : tableId)
                .put("tableName", tableName)
                .put("ppl", r.get("ppl").trim())
                .put("name", r.get("name").trim())
                .put("mobile", r.get("mobile").trim())
                .put("status", status)
                .put("date", Store.now()));
        r.store.save("checkins.json", checkins);
        return Request.success().put("message", status);
    }

    /**
     * The device reports that a geo notification fired: the user is linked to the geo alert
     * (a notification-user link), which then shows in the user's alerts.
     */
    static JSONObject stopGeoNot(Request r) throws Exception {
        JSONObject geo = Store.find(r.store.arr("geonots.json"), "geoNotId", r.get("geoNotId").trim());
        if (geo == null) {
            return Request.error("Unknown geo notification");
        }
        JSONObject user = Users.findOrCreate(r);
        JSONArray nuls = r.store.arr(AlertActions.NULS);
        for (JSONObject nul : Store.list(nuls)) {
            if (nul.optString("notId").equals(geo.optString("notId")) && nul.optString("auId").equals(Users.auId(user))) {
                return Request.success().put("message", "already delivered");
            }
        }
        nuls.put(new JSONObject()
                .put("id", String.valueOf(Store.nextId(nuls)))
                .put("notId", geo.optString("notId"))
                .put("geoNotId", geo.optString("geoNotId"))
                .put("auId", Users.auId(user))
                .put("date", Store.now()));
        r.store.save(AlertActions.NULS, nuls);
        return Request.success().put("message", "geo notification delivered");
    }
}
