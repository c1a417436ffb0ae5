// Stand-in for the app's backend server: the cart's items and taxes, orders and loyalty points.
package backend;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Orders (orders.json) are parsed from the app's order string, priced from the data (posts.json,
 * myw.json, taxes.json), stored, and each becomes an order alert for the owner. Loyalty points
 * (loyalty.json, one line per earn or burn) are earned at settings' loyaltyRate points per unit
 * of currency paid, and burned one point per unit by an order's pointsRedeemed.
 */
final class OrderActions {

    static final String ORDERS = "orders.json";
    static final String LOYALTY = "loyalty.json";

    private static final String[] ORDER_TYPES = {"Delivery", "Take away", "Dine in"};

    private OrderActions() {
    }

    // ---------------------------------------------------------------- reading

    /** The values every order screen reads: currency, opening state, minimum, landmarks, points. */
    private static JSONObject orderingInfo(Request r, JSONObject user) throws Exception {
        JSONObject outlet = r.outlet();
        return Request.success()
                .put("currency", r.outletValue("currency"))
                .put("hideAddItemBtn", Store.flag(r.settings, "hideAddItemBtn") ? "1" : "0")
                .put("isOpen", r.outletValue("isOpen").trim().equals("0") ? "0" : "1")
                .put("openText", r.outletValue("openText"))
                .put("closedText", r.outletValue("closedText"))
                .put("minOrderValue", String.valueOf(Store.toInt(r.outletValue("minOrderValue"), 0)))
                .put("landmarks", outlet == null || outlet.optJSONArray("landmarks") == null
                        ? new JSONArray() : outlet.optJSONArray("landmarks"))
                .put("points", String.valueOf(balance(r, Users.auId(user))));
    }

    /** The cart's menu: the orderable single-price posts of this outlet, and the taxes. */
    static JSONObject getOrderableItems(Request r) throws Exception {
        JSONObject out = orderingInfo(r, Users.find(r));
        JSONArray sections = r.store.arr("sections.json");
        JSONArray items = new JSONArray();
        for (JSONObject p : PostActions.listing(r, false)) {
            if (Store.flag(p, "isOrderable") && !Store.flag(p, "hasVariablePricing")) {
                JSONObject s = Store.find(sections, "id", p.optString("section"));
                items.put(new JSONObject()
                        .put("id", p.optString("id"))
                        .put("title", (s == null ? "" : s.optString("name") + ": ") + p.optString("title"))
                        .put("price", Store.money(Store.money(p.optString("price"))))
                        .put("so", String.valueOf(items.length() + 1)));
            }
        }
        JSONArray taxes = new JSONArray();
        for (JSONObject t : taxes(r)) {
            taxes.put(new JSONObject()
                    .put("id", t.optString("id"))
                    .put("name", t.optString("name"))
                    .put("type", t.optString("type"))
                    .put("isOptional", Store.flag(t, "isOptional") ? "1" : "0")
                    .put("amount", Store.money(Store.money(t.optString("amount"))))
                    .put("so", t.optString("so", "0")));
        }
        return out.put("count", String.valueOf(items.length())).put("items", items).put("taxes", taxes);
    }

    /** The user's orders at this outlet, newest first, each with a summary and its lines. */
    static JSONObject getPastOrders(Request r) throws Exception {
        JSONObject user = Users.find(r);
        JSONObject out = orderingInfo(r, user);
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject o : Store.list(r.store.arr(ORDERS))) {
            if (user != null && o.optString("auId").equals(Users.auId(user)) && o.optString("outletId").equals(r.outletId())) {
                mine.add(o);
            }
        }
        Collections.reverse(mine);
        JSONArray orders = new JSONArray();
        for (JSONObject o : mine) {
            JSONArray items = new JSONArray();
            for (JSONObject line : Store.list(o.optJSONArray("lines"))) {
                JSONObject item = new JSONObject()
                        .put("id", line.optString("postId"))
                        .put("title", line.optString("cartTitle", line.optString("title")))
                        .put("price", line.optString("cartPrice", line.optString("unitPrice")))
                        .put("qty", line.optString("qty"))
                        .put("totalPrice", line.optString("totalPrice"))
                        .put("vppId", line.optString("vppId", "-1"))
                        .put("isMyw", line.optString("type").equals("myw") ? "1" : "0");
                // What the app needs to rebuild a sized or make-it-your-way line.
                for (String key : new String[] {"toppings", "extras", "isVeg", "instructions", "sections"}) {
                    if (line.has(key)) {
                        item.put(key, line.get(key));
                    }
                }
                items.put(item);
            }
            orders.put(new JSONObject()
                    .put("id", o.optString("id"))
                    .put("additionalInfo", o.optString("msg"))
                    .put("orderSummary", summary(o))
                    .put("items", items));
        }
        return out.put("orders", orders);
    }

    static JSONObject getLoyaltyLog(Request r) throws Exception {
        JSONObject user = Users.find(r);
        List<JSONObject> lines = new ArrayList<>();
        for (JSONObject l : Store.list(r.store.arr(LOYALTY))) {
            if (user != null && l.optString("auId").equals(Users.auId(user))) {
                lines.add(l);
            }
        }
        Collections.reverse(lines);
        JSONArray log = new JSONArray();
        for (JSONObject l : lines) {
            log.put(new JSONObject()
                    .put("date", l.optString("date"))
                    .put("earnBurn", l.optString("earnBurn"))
                    .put("points", l.optString("points")));
        }
        return Request.success()
                .put("currentLoyaltyPointTotal", String.valueOf(balance(r, Users.auId(user))))
                .put("log", log);
    }

    static int balance(Request r, String auId) throws Exception {
        int total = 0;
        for (JSONObject l : Store.list(r.store.arr(LOYALTY))) {
            if (!auId.isEmpty() && l.optString("auId").equals(auId)) {
                int pts = Store.toInt(l.optString("points"), 0);
                total += l.optString("earnBurn").equals("Redeemed") ? -pts : pts;
            }
        }
        return total;
    }

    private static List<JSONObject> taxes(Request r) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject t : Store.list(r.store.arr("taxes.json"))) {
            if (r.atOutlet(t)) {
                out.add(t);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- submitOrder

    /** Thrown for an order that cannot be taken; its message goes back to the app. */
    static final class OrderError extends Exception {
        OrderError(String message) {
            super(message);
        }
    }

    static JSONObject submitOrder(Request r) throws Exception {
        JSONObject outlet = r.outlet();
        if (r.outletValue("isOpen").trim().equals("0")) {
            return Request.error("Sorry, we are closed right now");
        }
        List<JSONObject> lines = new ArrayList<>();
        try {
            for (String part : splitItems(r.get("selectedItems").trim())) {
                lines.add(part.startsWith("{") ? mywLine(r, part) : postLine(r, part));
            }
        } catch (OrderError e) {
            return Request.error(e.getMessage());
        }
        if (lines.isEmpty()) {
            return Request.error("Your cart is empty");
        }
        BigDecimal itemsTotal = BigDecimal.ZERO.setScale(2);
        for (JSONObject l : lines) {
            itemsTotal = itemsTotal.add(Store.money(l.optString("totalPrice")));
        }
        JSONArray taxLines = new JSONArray();
        BigDecimal taxTotal = BigDecimal.ZERO.setScale(2);
        for (JSONObject t : taxes(r)) {
            if (Store.flag(t, "isOptional")) {
                continue;
            }
            BigDecimal amount = Store.money(t.optString("amount"));
            BigDecimal tax = t.optString("type").equals("percentage")
                    ? itemsTotal.multiply(amount).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP)
                    : amount;
            taxTotal = taxTotal.add(tax);
            taxLines.put(new JSONObject().put("id", t.optString("id")).put("name", t.optString("name"))
                    .put("amount", Store.money(tax)));
        }
        BigDecimal total = itemsTotal.add(taxTotal);

        // Checked-in guests (a table) have no minimum.
        String tableId = r.get("rTblId").trim().isEmpty() ? "-1" : r.get("rTblId").trim();
        if (!tableId.equals("-1")) {
            JSONArray tables = outlet == null || outlet.optJSONArray("restaurantTables") == null
                    ? new JSONArray() : outlet.optJSONArray("restaurantTables");
            if (Store.find(tables, "id", tableId) == null) {
                return Request.error("Unknown table");
            }
        } else {
            int min = Store.toInt(r.outletValue("minOrderValue"), 0);
            if (total.compareTo(new BigDecimal(min)) < 0) {
                return Request.error("The minimum order is " + r.outletValue("currency") + " " + min);
            }
        }

        JSONObject user = Users.findOrCreate(r);
        boolean loyaltyOn = r.outletValue("loyaltyEnabled").trim().equals("1");
        int redeemed = Math.max(0, Store.toInt(r.get("pointsRedeemed"), 0));
        if (redeemed > 0 && !loyaltyOn) {
            return Request.error("Loyalty points are not accepted here");
        }
        if (redeemed > balance(r, Users.auId(user))) {
            return Request.error("You do not have that many loyalty points");
        }
        int wholeTotal = total.setScale(0, RoundingMode.DOWN).intValue();
        redeemed = Math.min(redeemed, wholeTotal);
        // zeroValueOrder: the points cover the order, the fraction under one point as well.
        boolean zeroValue = r.get("zeroValueOrder").trim().equals("1") && redeemed > 0 && redeemed == wholeTotal;
        BigDecimal grandTotal = zeroValue ? BigDecimal.ZERO : total.subtract(new BigDecimal(redeemed)).max(BigDecimal.ZERO);
        int earned = 0;
        if (loyaltyOn) {
            BigDecimal rate;
            try {
                rate = new BigDecimal(r.settings.optString("loyaltyRate", "0").trim());
            } catch (NumberFormatException e) {
                rate = BigDecimal.ZERO;
            }
            earned = grandTotal.multiply(rate).setScale(0, RoundingMode.DOWN).intValue();
        }

        int type = Store.toInt(r.get("orderType"), 0);
        JSONArray orders = r.store.arr(ORDERS);
        String orderId = String.valueOf(Store.nextId(orders));
        JSONObject order = new JSONObject()
                .put("id", orderId)
                .put("auId", Users.auId(user))
                .put("outletId", r.outletId())
                .put("date", Store.now())
                .put("orderType", String.valueOf(type))
                .put("rTblId", tableId)
                .put("name", r.get("dispName").trim())
                .put("mobile", r.get("mobile").trim())
                .put("address", r.get("address").trim())
                .put("customField1", r.get("customField1").trim())
                .put("msg", r.get("msg").trim())
                .put("currency", r.outletValue("currency"))
                .put("lines", new JSONArray(lines))
                .put("itemsTotal", Store.money(itemsTotal))
                .put("taxes", taxLines)
                .put("taxTotal", Store.money(taxTotal))
                .put("pointsRedeemed", String.valueOf(redeemed))
                .put("pointsEarned", String.valueOf(earned))
                .put("grandTotal", Store.money(grandTotal))
                .put("status", "order-placed");

        JSONObject alert = AlertActions.newAlert(r, user, "Order #" + orderId, summary(order), "owner", "order", "1");
        alert.put("isOrder", "1").put("orderStatus", "order-placed").put("orderId", orderId);
        AlertActions.add(r, alert);
        order.put("notId", alert.optString("id"));
        orders.put(order);
        r.store.save(ORDERS, orders);

        JSONArray loyalty = r.store.arr(LOYALTY);
        if (redeemed > 0) {
            loyalty.put(loyaltyLine(loyalty, user, orderId, "Redeemed", redeemed));
        }
        if (earned > 0) {
            loyalty.put(loyaltyLine(loyalty, user, orderId, "Earned", earned));
        }
        r.store.save(LOYALTY, loyalty);
        return Request.success().put("message", "order placed").put("orderId", orderId);
    }

    private static JSONObject loyaltyLine(JSONArray loyalty, JSONObject user, String orderId, String what, int points)
            throws Exception {
        return new JSONObject()
                .put("id", String.valueOf(Store.nextId(loyalty)))
                .put("auId", Users.auId(user))
                .put("orderId", orderId)
                .put("date", Store.now())
                .put("earnBurn", what)
                .put("points", String.valueOf(points));
    }

    /** Splits the order string on '|' outside make-it-your-way braces. */
    static List<String> splitItems(String s) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        StringBuilder cur = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '{') {
                depth++;
            } else if (c == '}') {
                depth = Math.max(0, depth - 1);
            }
            if (c == '|' && depth == 0) {
                parts.add(cur.toString().trim());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        parts.add(cur.toString().trim());
        parts.removeIf(String::isEmpty);
        return parts;
    }

    /**
     * A post line: "postId,qty,total", or with sizes "postId,vppId,toppingAndExtraIds,qty,total"
     * (the ids joined by '^'). The price is the post's, or the size's plus its toppings and extras;
     * a post with sizes needs its size.
     */
    private static JSONObject postLine(Request r, String part) throws Exception {
        String[] f = part.split(",", -1);
        if (f.length != 3 && f.length != 5) {
            throw new OrderError("Invalid order item: " + part);
        }
        JSONObject post = null;
        for (JSONObject p : PostActions.listing(r, false)) {
            if (p.optString("id").equals(f[0].trim()) && Store.flag(p, "isOrderable")) {
                post = p;
            }
        }
        if (post == null) {
            throw new OrderError("This item is not available: " + f[0].trim());
        }
        if (f.length == 3 && Store.flag(post, "hasVariablePricing")) {
            throw new OrderError("Pick a size for " + post.optString("title"));
        }
        int qty = quantity(f[f.length - 2]);
        JSONObject line = new JSONObject().put("postId", post.optString("id")).put("qty", String.valueOf(qty));
        if (f.length == 3) {
            BigDecimal unit = Store.money(post.optString("price"));
            return line.put("type", "item").put("vppId", "-1").put("title", post.optString("title"))
                    .put("unitPrice", Store.money(unit))
                    .put("totalPrice", Store.money(unit.multiply(new BigDecimal(qty))));
        }
        JSONObject vpp = post.optJSONArray("vpps") == null ? null
                : Store.find(post.optJSONArray("vpps"), "id", f[1].trim());
        if (vpp == null) {
            throw new OrderError("This size is not available: " + f[1].trim());
        }
        boolean priceVaries = Store.flag(post, "priceVaries");
        BigDecimal unit = Store.money(vpp.optString("price"));
        List<String> names = new ArrayList<>();
        JSONArray toppings = new JSONArray();
        JSONArray extras = new JSONArray();
        for (String id : f[2].split("\\^")) {
            if (id.trim().isEmpty()) {
                continue;
            }
            JSONObject t = addOn(post, "toppings", id.trim(), vpp, priceVaries);
            JSONObject e = t == null ? addOn(post, "extras", id.trim(), vpp, priceVaries) : null;
            JSONObject x = t != null ? t : e;
            if (x == null) {
                throw new OrderError("This topping or extra is not available: " + id.trim());
            }
            (t != null ? toppings : extras).put(x);
            names.add(x.optString("name"));
            unit = unit.add(Store.money(x.optString("price")));
        }
        String title = post.optString("title") + " - " + vpp.optString("name")
                + (names.isEmpty() ? "" : " (" + String.join(", ", names) + ")");
        return line.put("type", "vpp").put("vppId", vpp.optString("id")).put("title", title)
                .put("cartTitle", post.optString("title") + " - " + vpp.optString("name"))
                .put("cartPrice", Store.money(Store.money(vpp.optString("price"))))
                .put("toppings", toppings).put("extras", extras)
                .put("unitPrice", Store.money(unit))
                .put("totalPrice", Store.money(unit.multiply(new BigDecimal(qty))));
    }

    private static JSONObject addOn(JSONObject post, String list, String id, JSONObject vpp, boolean priceVaries)
            throws Exception {
        boolean enabled = list.equals("toppings") ? Store.flag(post, "hasToppings") : Store.flag(post, "hasExtraPricingItems");
        JSONArray items = post.optJSONArray(list);
        JSONObject x = items == null || !enabled ? null : Store.find(items, "id", id);
        if (x != null && priceVaries && !x.optString("pricingType").equals(vpp.optString("vppType"))) {
            return null;
        }
        return x;
    }

    /**
     * A make-it-your-way line: "{mywId,qty,isVeg,instructions,total,SEC~SEC...}" with SEC =
     * "sectionId^ingredientId-ingredientId...^extraPrice". Priced from myw.json: the veg or
     * non-veg base, plus, in a soft-cutoff section, the cheapest picks beyond the cutoff.
     */
    private static JSONObject mywLine(Request r, String part) throws Exception {
        if (!part.endsWith("}")) {
            throw new OrderError("Invalid order item: " + part);
        }
        String[] f = part.substring(1, part.length() - 1).split(",", -1);
        JSONObject myw = r.store.obj("myw.json");
        if (f.length < 6 || !Store.flag(r.settings, "hasMyw") || !f[0].trim().equals(myw.optString("id"))) {
            throw new OrderError("Invalid make-it-your-way item");
        }
        int qty = quantity(f[1]);
        // The instructions may hold commas: they are everything between the 3rd and the last two fields.
        List<String> ai = new ArrayList<>();
        for (int i = 3; i < f.length - 2; i++) {
            ai.add(f[i]);
        }
        String instructions = unescape(String.join(",", ai)).trim();

        java.util.Map<String, List<String>> picks = new java.util.HashMap<>();
        for (String sec : f[f.length - 1].split("~")) {
            String[] s = sec.split("\\^", -1);
            List<String> ids = new ArrayList<>();
            if (s.length > 1) {
                for (String id : s[1].split("-")) {
                    if (!id.trim().isEmpty()) {
                        ids.add(id.trim());
                    }
                }
            }
            picks.put(s[0].trim(), ids);
        }

        boolean veg = true;
        BigDecimal extras = BigDecimal.ZERO.setScale(2);
        List<String> details = new ArrayList<>();
        JSONArray sections = new JSONArray();
        for (JSONObject sec : Store.list(myw.optJSONArray("mywSections"))) {
            List<String> ids = picks.get(sec.optString("id"));
            String type = sec.optString("sectionType");
            int cutoff = Store.toInt(sec.optString("cutoff"), 0);
            if (ids == null || ids.isEmpty()) {
                throw new OrderError("You did not pick a " + sec.optString("billTitle"));
            }
            boolean multi = type.equals("select-any-number") || type.startsWith("select-specific-number");
            if ((!multi && ids.size() > 1) || (type.equals("select-specific-number-hard-cutoff") && ids.size() > cutoff)) {
                throw new OrderError("Too many picks for " + sec.optString("billTitle"));
            }
            List<BigDecimal> prices = new ArrayList<>();
            List<String> names = new ArrayList<>();
            JSONArray picked = new JSONArray();
            for (String id : ids) {
                JSONObject ing = sec.optJSONArray("ingredients") == null ? null
                        : Store.find(sec.optJSONArray("ingredients"), "id", id);
                if (ing == null) {
                    throw new OrderError("Unknown pick " + id + " for " + sec.optString("billTitle"));
                }
                veg = veg && Store.flag(ing, "isVeg");
                prices.add(Store.money(ing.optString("extraPrice")));
                names.add(ing.optString("title"));
                picked.put(ing);
            }
            BigDecimal sectionExtra = BigDecimal.ZERO.setScale(2);
            if (type.equals("select-specific-number-soft-cutoff") && ids.size() > cutoff) {
                Collections.sort(prices);
                for (int i = 0; i < ids.size() - cutoff; i++) {
                    sectionExtra = sectionExtra.add(prices.get(i));
                }
            }
            extras = extras.add(sectionExtra);
            sections.put(new JSONObject().put("id", sec.optString("id")).put("billTitle", sec.optString("billTitle"))
                    .put("sortOrder", sec.optString("sortOrder")).put("extraPrice", Store.money(sectionExtra))
                    .put("picks", picked));
            details.add(sec.optString("billTitle") + ": " + String.join(", ", names));
        }
        BigDecimal unit = Store.money(myw.optString(veg ? "vegPrice" : "nonVegPrice")).add(extras);
        String title = myw.optString(veg ? "vegBillTitle" : "nonVegBillTitle") + " (" + String.join("; ", details) + ")"
                + (instructions.isEmpty() ? "" : " [" + instructions + "]");
        return new JSONObject().put("type", "myw").put("postId", myw.optString("id")).put("vppId", "-1")
                .put("qty", String.valueOf(qty)).put("title", title).put("isVeg", veg ? "1" : "0")
                .put("instructions", instructions).put("sections", sections)
                .put("cartTitle", myw.optString(veg ? "vegBillTitle" : "nonVegBillTitle"))
                .put("unitPrice", Store.money(unit))
                .put("totalPrice", Store.money(unit.multiply(new BigDecimal(qty))));
    }

    private static int quantity(String s) throws OrderError {
        int q = Store.toInt(s, 0);
        if (q < 1) {
            throw new OrderError("Invalid quantity: " + s);
        }
        return q;
    }

    /** Undoes HTML-style escaping of free text (numeric and the common named entities). */
    static String unescape(String s) {
        StringBuilder out = new StringBuilder();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|amp|quot|apos|lt|gt);").matcher(s);
        int last = 0;
        while (m.find()) {
            out.append(s, last, m.start());
            String e = m.group(1);
            switch (e) {
                case "amp": out.append('&'); break;
                case "quot": out.append('"'); break;
                case "apos": out.append('\''); break;
                case "lt": out.append('<'); break;
                case "gt": out.append('>'); break;
                default:
                    out.appendCodePoint(e.startsWith("#x") ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1)));
            }
            last = m.end();
        }
        return out.append(s.substring(last)).toString();
    }

    /** The HTML summary of an order, as past orders and the order alert show it. */
    static String summary(JSONObject o) throws Exception {
        String cur = o.optString("currency");
        StringBuilder b = new StringBuilder();
        int type = Store.toInt(o.optString("orderType"), 0);
        b.append("<b>Order #").append(o.optString("id")).append("</b> - ").append(o.optString("date")).append("<br/>");
        b.append(type >= 0 && type < ORDER_TYPES.length ? ORDER_TYPES[type] : "Delivery").append("<br/>");
        for (JSONObject l : Store.list(o.optJSONArray("lines"))) {
            b.append(l.optString("qty")).append(" x ").append(l.optString("title")).append(": ")
                    .append(cur).append(' ').append(l.optString("totalPrice")).append("<br/>");
        }
        for (JSONObject t : Store.list(o.optJSONArray("taxes"))) {
            b.append(t.optString("name")).append(": ").append(cur).append(' ').append(t.optString("amount")).append("<br/>");
        }
        if (Store.toInt(o.optString("pointsRedeemed"), 0) > 0) {
            b.append("Points redeemed: -").append(o.optString("pointsRedeemed")).append("<br/>");
        }
        b.append("<b>Total: ").append(cur).append(' ').append(o.optString("grandTotal")).append("</b><br/>");
        b.append("Status: ").append(o.optString("status").replace('-', ' '));
        return b.toString();
    }
}
