// Stand-in for the app's backend server: alerts (notifications), their replies, and inquiries.
package backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Alerts (nots.json) are made by users (inquiries, orders: recipientType "owner") or by the owner
 * (notify-all: "all"; geo notifications: "geo", reaching a user once the device reports it
 * through stopGeoNot, which links them in nuls.json). A thread is an alert plus the replies
 * (followups.json) between the owner and one user, the followupTargetAuId. A user sees the
 * threads that are theirs; the owner sees every user's alerts and one entry per thread of their
 * own alerts. hidden.json holds the threads each viewer has deleted.
 */
final class AlertActions {

    static final String NOTS = "nots.json";
    static final String FOLLOWUPS = "followups.json";
    static final String HIDDEN = "hidden.json";
    static final String NULS = "nuls.json";

    /** The order statuses, moved on by the owner's responses 2, 3 and 4. */
    private static final String[] ORDER_STEPS = {"order-placed", "order-in-process", "out-for-delivery", "order-processed"};
    private static final String[] STEP_TITLES = {"", "Order accepted", "Order dispatched", "Order delivered"};

    private AlertActions() {
    }

    // ---------------------------------------------------------------- making alerts

    /** A new alert by this user, not yet stored (see add); the caller may set more fields. */
    static JSONObject newAlert(Request r, JSONObject creator, String title, String message,
            String recipientType, String specificType, String isResponsive) throws Exception {
        return new JSONObject()
                .put("id", String.valueOf(Store.nextId(r.store.arr(NOTS))))
                .put("outletId", recipientType.equals("all") ? notifyAllOutlet(r) : r.outletId())
                .put("title", title)
                .put("message", message)
                .put("creatorAuId", Users.auId(creator))
                .put("creatorIsOwner", Users.isOwner(r, creator) ? "1" : "0")
                .put("creatorDisplayName", first(r.get("dispName"), creator.optString("name")))
                .put("mobile", first(r.get("mobile"), creator.optString("mobile")))
                .put("address", first(r.get("address"), creator.optString("address")))
                .put("customField1", first(r.get("customField1"), creator.optString("customField1")))
                .put("recipientType", recipientType)
                .put("isResponsive", isResponsive)
                .put("specificNotType", specificType)
                .put("isOrder", "0")
                .put("orderStatus", "")
                .put("orderId", "")
                .put("date", Store.now())
                .put("active", "1");
    }

    static void add(Request r, JSONObject alert) throws Exception {
        JSONArray nots = r.store.arr(NOTS);
        nots.put(alert);
        r.store.save(NOTS, nots);
    }

    /** A notify-all goes to the outlet named by oid, or to every outlet ("0"). */
    private static String notifyAllOutlet(Request r) throws Exception {
        return Store.find(r.outlets(), "id", r.get("oid").trim()) == null ? "0" : r.get("oid").trim();
    }

    static JSONObject customerInquiry(Request r) throws Exception {
        String from = r.get("from").trim();
        String title;
        if (from.equals("post")) {
            JSONObject post = Store.find(r.store.arr("posts.json"), "id", r.get("pid").trim());
            if (post == null) {
                return Request.error("Post not found");
            }
            title = "Question about " + post.optString("title");
        } else if (from.isEmpty()) {
            title = "Message";
        } else {
            title = "Message from the " + Character.toUpperCase(from.charAt(0)) + from.substring(1) + " page";
        }
        JSONObject user = Users.findOrCreate(r);
        String msg = r.get("msg").trim();
        JSONObject alert = newAlert(r, user, title, msg.isEmpty() ? "(no message)" : msg, "owner", "inquiry", "1");
        add(r, alert);
        return Request.success().put("message", "inquiry sent");
    }

    static JSONObject sendAllUsersNotification(Request r) throws Exception {
        JSONObject user = Users.findOrCreate(r);
        if (!Users.isOwner(r, user)) {
            return Request.error("Only the app owner can notify all users");
        }
        String title = r.get("title").trim();
        String msg = r.get("msg").trim();
        if (title.isEmpty() && msg.isEmpty()) {
            return Request.error("Title and message are required");
        }
        String responsive = r.get("isResponsive").trim().equals("1") ? "1" : "0";
        add(r, newAlert(r, user, title, msg, "all", "notify-all", responsive));
        return Request.success().put("message", "notification sent");
    }

    // ---------------------------------------------------------------- getAllNots

    static JSONObject getAllNots(Request r) throws Exception {
        JSONObject viewer = Users.findOrCreate(r);
        boolean owner = Users.isOwner(r, viewer);
        String me = Users.auId(viewer);
        JSONArray followups = r.store.arr(FOLLOWUPS);
        JSONArray hidden = r.store.arr(HIDDEN);
        JSONArray nuls = r.store.arr(NULS);

        List<JSONObject> entries = new ArrayList<>();
        for (JSONObject n : Store.list(r.store.arr(NOTS))) {
            String outlet = n.optString("outletId", "0");
            if (!Store.flag(n, "active") || !(outlet.equals("0") || outlet.equals(r.outletId()))) {
                continue;
            }
            List<String[]> threads = new ArrayList<>(); // {target user, notification-user link}
            if (owner) {
                if (!Store.flag(n, "creatorIsOwner")) {
                    threads.add(new String[] {n.optString("creatorAuId"), ""});
                } else {
                    for (JSONObject f : Store.list(followups)) {
                        if (f.optString("originNotId").equals(n.optString("id")) && !hasThread(threads, f)) {
                            threads.add(new String[] {f.optString("followupTargetAuId"), f.optString("originNulId")});
                        }
                    }
                    if (threads.isEmpty()) {
                        threads.add(new String[] {"", ""});
                    }
                }
            } else if (!Store.flag(n, "creatorIsOwner") && n.optString("creatorAuId").equals(me)) {
                threads.add(new String[] {me, ""});
            } else if (Store.flag(n, "creatorIsOwner") && n.optString("recipientType").equals("all")) {
                threads.add(new String[] {me, ""});
            } else if (n.optString("recipientType").equals("geo")) {
                JSONObject nul = nulFor(nuls, n.optString("id"), me);
                if (nul != null) {
                    threads.add(new String[] {me, nul.optString("id")});
                }
            }
            for (String[] t : threads) {
                if (!isHidden(hidden, me, n.optString("id"), t[0])) {
                    entries.add(entry(n, t[0], t[1], followups));
                }
            }
        }
        entries.sort((a, b) -> Store.date(b.optString("date")).compareTo(Store.date(a.optString("date"))));
        JSONObject out = Request.success()
                .put("isAppOwner", owner ? "1" : "0")
                .put("showTrail", Store.flag(r.settings, "showTrail") ? "1" : "0");
        if (entries.isEmpty()) {
            return out.put("message", "no notifications").put("nots", new JSONArray());
        }
        return out.put("message", "all notifications").put("nots", new JSONArray(entries));
    }

    private static boolean hasThread(List<String[]> threads, JSONObject f) {
        for (String[] t : threads) {
            if (t[0].equals(f.optString("followupTargetAuId")) && t[1].equals(f.optString("originNulId"))) {
                return true;
            }
        }
        return false;
    }

    /** One alert as the app reads it, with its thread's replies oldest first. */
    private static JSONObject entry(JSONObject n, String target, String nulId, JSONArray followups) throws Exception {
        JSONArray fun = new JSONArray();
        for (JSONObject f : Store.list(followups)) {
            if (f.optString("originNotId").equals(n.optString("id")) && !target.isEmpty()
                    && f.optString("followupTargetAuId").equals(target)
                    && (nulId.isEmpty() || f.optString("originNulId").equals(nulId))) {
                fun.put(f);
            }
        }
        return new JSONObject()
                .put("id", n.optString("id"))
                .put("nulId", nulId)
                .put("title", n.optString("title"))
                .put("message", n.optString("message"))
                .put("active", n.optString("active"))
                .put("creatorDisplayName", n.optString("creatorDisplayName"))
                .put("mobile", n.optString("mobile"))
                .put("address", n.optString("address"))
                .put("customField1", n.optString("customField1"))
                .put("creatorAuId", n.optString("creatorAuId"))
                .put("creatorIsOwner", n.optString("creatorIsOwner"))
                .put("recipientType", n.optString("recipientType"))
                .put("isResponsive", n.optString("isResponsive"))
                .put("isOriginNot", "1")
                .put("specificNotType", n.optString("specificNotType"))
                .put("followupTargetAuId", target)
                .put("isOrder", n.optString("isOrder", "0"))
                .put("orderStatus", n.optString("orderStatus"))
                .put("date", n.optString("date"))
                .put("fun", fun);
    }

    private static JSONObject nulFor(JSONArray nuls, String notId, String auId) throws Exception {
        for (JSONObject nul : Store.list(nuls)) {
            if (nul.optString("notId").equals(notId) && nul.optString("auId").equals(auId)) {
                return nul;
            }
        }
        return null;
    }

    private static boolean isHidden(JSONArray hidden, String viewer, String notId, String target) throws Exception {
        for (JSONObject h : Store.list(hidden)) {
            if (h.optString("auId").equals(viewer) && h.optString("notId").equals(notId)
                    && h.optString("targetAuId").equals(target)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- threads

    /**
     * The thread a call is about. A user only ever talks in their own thread. The owner names the
     * user (targetAuId); a name that is no thread of this alert (the app may send a stale one)
     * falls back to the alert's creator, or to no one for the owner's own alert.
     */
    private static String threadTarget(Request r, JSONObject n, boolean owner, String me) throws Exception {
        if (!owner) {
            return me;
        }
        String t = r.get("targetAuId").trim();
        boolean known = !t.isEmpty() && !Store.flag(n, "creatorIsOwner") && t.equals(n.optString("creatorAuId"));
        for (JSONObject f : Store.list(r.store.arr(FOLLOWUPS))) {
            known = known || (!t.isEmpty() && f.optString("originNotId").equals(n.optString("id"))
                    && f.optString("followupTargetAuId").equals(t));
        }
        if (known) {
            return t;
        }
        return Store.flag(n, "creatorIsOwner") ? "" : n.optString("creatorAuId");
    }

    /** Whether a (non-owner) user may see this alert. */
    private static boolean visibleTo(Request r, JSONObject n, String me) throws Exception {
        if (!Store.flag(n, "creatorIsOwner")) {
            return n.optString("creatorAuId").equals(me);
        }
        if (n.optString("recipientType").equals("all")) {
            return true;
        }
        return n.optString("recipientType").equals("geo") && nulFor(r.store.arr(NULS), n.optString("id"), me) != null;
    }

    static JSONObject hideNotForUser(Request r) throws Exception {
        JSONObject viewer = Users.findOrCreate(r);
        boolean owner = Users.isOwner(r, viewer);
        JSONObject n = Store.find(r.store.arr(NOTS), "id", r.get("notId").trim());
        if (n == null || (!owner && !visibleTo(r, n, Users.auId(viewer)))) {
            return Request.error("Notification not found");
        }
        JSONArray hidden = r.store.arr(HIDDEN);
        hidden.put(new JSONObject()
                .put("auId", Users.auId(viewer))
                .put("notId", n.optString("id"))
                .put("targetAuId", threadTarget(r, n, owner, Users.auId(viewer)))
                .put("date", Store.now()));
        r.store.save(HIDDEN, hidden);
        return Request.success().put("message", "notification hidden");
    }

    /**
     * A reply in a thread (notificationResponseType 1), or the owner moving an order on:
     * 2 accept (order-in-process), 3 dispatch (out-for-delivery), 4 deliver (order-processed).
     */
    static JSONObject sendFollowupNots(Request r) throws Exception {
        JSONObject sender = Users.findOrCreate(r);
        boolean owner = Users.isOwner(r, sender);
        String me = Users.auId(sender);
        JSONArray nots = r.store.arr(NOTS);
        JSONObject n = Store.find(nots, "id", r.get("notId").trim());
        if (n == null || (!owner && !visibleTo(r, n, me))) {
            return Request.error("Notification not found");
        }
        String target = threadTarget(r, n, owner, me);
        if (target.isEmpty()) {
            return Request.error("No one to reply to yet");
        }
        String nulId = "";
        if (n.optString("recipientType").equals("geo")) {
            JSONObject nul = nulFor(r.store.arr(NULS), n.optString("id"), target);
            nulId = nul == null ? "" : nul.optString("id");
        }

        int step = Store.toInt(r.get("notificationResponseType"), 1);
        String title = "Re: " + n.optString("title");
        if (step >= 2 && step <= 4) {
            if (!owner || !Store.flag(n, "isOrder")) {
                return Request.error("Only the owner can move an order on");
            }
            n.put("orderStatus", ORDER_STEPS[step - 1]);
            title = STEP_TITLES[step - 1] + " (" + n.optString("title") + ")";
            JSONArray orders = r.store.arr(OrderActions.ORDERS);
            JSONObject order = Store.find(orders, "id", n.optString("orderId"));
            if (order != null) {
                order.put("status", ORDER_STEPS[step - 1]);
                n.put("message", OrderActions.summary(order)); // the alert's text shows the new status
                r.store.save(OrderActions.ORDERS, orders);
            }
            r.store.save(NOTS, nots);
        } else if (step != 1) {
            return Request.error("Unknown response type");
        }

        String msg = r.get("msg").trim();
        JSONArray followups = r.store.arr(FOLLOWUPS);
        followups.put(new JSONObject()
                .put("id", String.valueOf(Store.nextId(followups)))
                .put("title", title)
                .put("message", msg.isEmpty() ? title : msg)
                .put("active", "1")
                .put("date", Store.now())
                .put("creatorDisplayName", first(r.get("dispName"), sender.optString("name")))
                .put("mobile", first(r.get("mobile"), sender.optString("mobile")))
                .put("address", first(r.get("address"), sender.optString("address")))
                .put("customField1", first(r.get("customField1"), sender.optString("customField1")))
                .put("creatorIsOwner", owner ? "1" : "0")
                .put("creatorAuId", me)
                .put("followupTargetAuId", target)
                .put("originNotId", n.optString("id"))
                .put("originNulId", nulId)
                .put("specificNotType", step == 1 ? "reply" : ORDER_STEPS[step - 1]));
        r.store.save(FOLLOWUPS, followups);
        return Request.success().put("message", "response sent");
    }

    private static String first(String a, String b) {
        return a != null && !a.trim().isEmpty() ? a.trim() : (b == null ? "" : b);
    }
}
