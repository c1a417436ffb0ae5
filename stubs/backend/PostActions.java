// Stand-in for the app's backend server: posts, their images, comments and ratings.
package backend;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Posts (posts.json) are content posts (text, small text, image, video and playlist blocks) and
 * menu posts (orderable, priced, some with sizes, toppings and extras, each in a section of
 * sections.json). The listing order is: content posts, then menu sections in their order, each
 * by sortOrder. Posts limited to some outlets show only there; static-page posts (the menu's
 * Updates pages) are reached by id only.
 */
final class PostActions {

    static final String COMMENTS = "comments.json";
    static final String RATINGS = "ratings.json";

    private PostActions() {
    }

    // ---------------------------------------------------------------- lists

    /** Active posts of this outlet, in listing order (static-page posts included). */
    static List<JSONObject> visiblePosts(Request r) throws Exception {
        JSONArray sections = r.store.arr("sections.json");
        List<JSONObject> posts = new ArrayList<>();
        for (JSONObject p : Store.list(r.store.arr("posts.json"))) {
            if (Store.flag(p, "active") && r.atOutlet(p)) {
                posts.add(p);
            }
        }
        posts.sort(Comparator
                .comparingInt((JSONObject p) -> sectionOrder(sections, p))
                .thenComparingInt(p -> Store.toInt(p.optString("sortOrder"), 0))
                .thenComparingInt(p -> Store.toInt(p.optString("id"), 0)));
        return posts;
    }

    /** The posts a listing shows: the visible ones without static-page posts, maybe searched. */
    static List<JSONObject> listing(Request r, boolean byKeyword) throws Exception {
        String keyword = r.get("keyword").trim().toLowerCase(Locale.ENGLISH);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : visiblePosts(r)) {
            if (!Store.flag(p, "belongsToStaticPage") && (!byKeyword || matches(p, keyword))) {
                out.add(p);
            }
        }
        return out;
    }

    /** The keyword occurs in the title, body, text blocks or tags (case-insensitive). */
    static boolean matches(JSONObject p, String keyword) throws Exception {
        StringBuilder text = new StringBuilder();
        text.append(p.optString("title")).append(' ').append(p.optString("body")).append(' ');
        for (JSONObject c : Store.list(p.optJSONArray("content"))) {
            String type = c.optString("type");
            if (type.equals("1") || type.equals("2")) {
                text.append(c.optString("content")).append(' ');
            }
        }
        for (String tag : Store.strings(p.optJSONArray("tags"))) {
            text.append(tag).append(' ');
        }
        return text.toString().toLowerCase(Locale.ENGLISH).contains(keyword);
    }

    private static int sectionOrder(JSONArray sections, JSONObject post) {
        try {
            JSONObject s = Store.find(sections, "id", post.optString("section"));
            return s == null ? 0 : Store.toInt(s.optString("sortOrder"), 0);
        } catch (Exception e) {
            return 0;
        }
    }

    static String currency(Request r) throws Exception {
        return r.outletValue("currency");
    }

    // ---------------------------------------------------------------- getPosts, getPostsByKeyword

    static JSONObject getPosts(Request r, boolean byKeyword) throws Exception {
        List<JSONObject> posts = listing(r, byKeyword);
        JSONObject out = Request.success().put("usesGridLayout", Store.flag(r.settings, "usesGridLayout") ? "1" : "0");
        if (posts.isEmpty()) {
            return out.put("message", "no posts").put("posts", new JSONArray());
        }
        JSONArray sections = r.store.arr("sections.json");
        String currency = currency(r);
        JSONArray items = new JSONArray();
        String lastSection = "";
        for (int i = 0; i < posts.size(); i++) {
            JSONObject p = posts.get(i);
            JSONObject item = new JSONObject()
                    .put("id", p.optString("id"))
                    .put("title", p.optString("title"))
                    .put("hasImage", flag(p, "hasImage"))
                    .put("date", p.optString("updateDate"))
                    .put("iso", flag(p, "isOrderable"))
                    .put("price", Store.money(Store.money(p.optString("price", "0"))))
                    .put("currency", currency)
                    .put("so", String.valueOf(i + 1))
                    .put("hasVariablePricing", flag(p, "hasVariablePricing"))
                    .put("priceVaries", flag(p, "priceVaries"))
                    .put("iconImageEmbeddedinApk", "0")
                    .put("iconImageName", "")
                    .put("iconTags", p.optString("iconTags"));
            // The section band goes on the first post of each section.
            String section = p.optString("section");
            JSONObject s = Store.find(sections, "id", section);
            if (s != null && !section.equals(lastSection)) {
                item.put("plsTxt", s.optString("name")).put("plsColor", s.optString("color"));
            } else {
                item.put("plsTxt", "").put("plsColor", "");
            }
            lastSection = section;
            items.put(item);
        }
        return out.put("message", "all posts").put("posts", items);
    }

    // ---------------------------------------------------------------- one post

    static JSONObject getLatestPost(Request r) throws Exception {
        List<JSONObject> posts = listing(r, false);
        JSONObject latest = null;
        for (JSONObject p : posts) {
            if (latest == null || Store.date(p.optString("updateDate")).after(Store.date(latest.optString("updateDate")))) {
                latest = p;
            }
        }
        if (latest == null) {
            return Request.success().put("message", "no active posts");
        }
        return postReply(r, latest, posts);
    }

    static JSONObject getSpecificPost(Request r, boolean byKeyword) throws Exception {
        String id = r.get("postid").trim();
        JSONObject post = null;
        for (JSONObject p : visiblePosts(r)) {
            if (p.optString("id").equals(id)) {
                post = p;
            }
        }
        if (post == null) {
            return Request.error("Post not found");
        }
        return postReply(r, post, listing(r, byKeyword));
    }

    /** One post with its blocks, sizes, toppings, extras, comments and ratings. */
    static JSONObject postReply(Request r, JSONObject p, List<JSONObject> sequence) throws Exception {
        String id = p.optString("id");
        String prev = "0";
        String next = "0";
        for (int i = 0; i < sequence.size(); i++) {
            if (sequence.get(i).optString("id").equals(id)) {
                prev = i > 0 ? sequence.get(i - 1).optString("id") : "0";
                next = i + 1 < sequence.size() ? sequence.get(i + 1).optString("id") : "0";
            }
        }
        JSONObject json = new JSONObject()
                .put("id", id)
                .put("title", p.optString("title"))
                .put("body", p.optString("body"))
                .put("hasImage", flag(p, "hasImage"))
                .put("createDate", p.optString("createDate"))
                .put("updateDate", p.optString("updateDate"))
                .put("isOrderable", flag(p, "isOrderable"))
                .put("price", Store.money(Store.money(p.optString("price", "0"))))
                .put("hasVariablePricing", flag(p, "hasVariablePricing"))
                .put("priceVaries", flag(p, "priceVaries"))
                .put("variablePricingText", p.optString("variablePricingText"))
                .put("hasToppings", flag(p, "hasToppings"))
                .put("postType", p.optString("postType"))
                .put("hasExtraPricingItems", flag(p, "hasExtraPricingItems"))
                .put("extraPricingText", p.optString("extraPricingText"))
                .put("belongsToStaticPage", flag(p, "belongsToStaticPage"));

        boolean commentsOn = Store.flag(p, "commentsEnabled");
        boolean ratingsOn = Store.flag(p, "ratingsEnabled");
        return Request.success()
                .put("message", "individual post")
                .put("json", json)
                .put("content", orEmpty(p.optJSONArray("content")))
                .put("next", next)
                .put("prev", prev)
                .put("commentsEnabled", commentsOn ? "1" : "0")
                .put("comments", commentsOn ? comments(r, id) : new JSONArray())
                .put("ratingsEnabled", ratingsOn ? "1" : "0")
                .put("ratingType", p.optString("ratingType", "1"))
                .put("ratings", ratings(r, id))
                .put("positiveRatingText", p.optString("positiveRatingText"))
                .put("negativeRatingText", p.optString("negativeRatingText"))
                .put("currency", currency(r))
                .put("vpps", orEmpty(p.optJSONArray("vpps")))
                .put("toppings", orEmpty(p.optJSONArray("toppings")))
                .put("extras", orEmpty(p.optJSONArray("extras")))
                .put("so", r.settings.optString("so", "1"));
    }

    /** The post's active comments, newest first. */
    private static JSONArray comments(Request r, String postId) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject c : Store.list(r.store.arr(COMMENTS))) {
            if (c.optString("postId").equals(postId) && Store.flag(c, "active")) {
                list.add(c);
            }
        }
        list.sort(Comparator.comparing((JSONObject c) -> Store.date(c.optString("date"))).reversed());
        JSONArray out = new JSONArray();
        for (JSONObject c : list) {
            out.put(new JSONObject()
                    .put("id", c.optString("id"))
                    .put("alias", c.optString("alias"))
                    .put("comment", c.optString("comment"))
                    .put("date", c.optString("date"))
                    .put("active", "1"));
        }
        return out;
    }

    private static JSONObject ratings(Request r, String postId) throws Exception {
        JSONArray pos = new JSONArray();
        JSONArray neg = new JSONArray();
        for (JSONObject x : Store.list(r.store.arr(RATINGS))) {
            if (x.optString("postId").equals(postId)) {
                JSONObject who = new JSONObject().put("alias", x.optString("alias"));
                if (x.optString("rating").equals("1")) {
                    pos.put(who);
                } else {
                    neg.put(who);
                }
            }
        }
        return new JSONObject()
                .put("positiveRatingCount", String.valueOf(pos.length()))
                .put("negativeRatingCount", String.valueOf(neg.length()))
                .put("positiveRatings", pos)
                .put("negativeRatings", neg);
    }

    // ---------------------------------------------------------------- comments and ratings

    static JSONObject createUserComment(Request r) throws Exception {
        JSONObject post = Store.find(r.store.arr("posts.json"), "id", r.get("pid").trim());
        if (post == null) {
            return Request.error("Post not found");
        }
        if (!Store.flag(post, "commentsEnabled")) {
            return Request.error("Comments are not enabled for this post");
        }
        String alias = r.get("alias").trim();
        String comment = r.get("comm").trim();
        if (alias.isEmpty() || comment.isEmpty()) {
            return Request.error("Alias and comment are required");
        }
        JSONArray comments = r.store.arr(COMMENTS);
        comments.put(new JSONObject()
                .put("id", String.valueOf(Store.nextId(comments)))
                .put("postId", post.optString("id"))
                .put("alias", alias)
                .put("email", r.get("email").trim())
                .put("comment", comment)
                .put("date", Store.now())
                .put("active", "1"));
        r.store.save(COMMENTS, comments);
        return Request.success().put("message", "comment added");
    }

    /** One rating per person and post (by e-mail, else by alias); a new one replaces the old. */
    static JSONObject createUserRating(Request r) throws Exception {
        JSONObject post = Store.find(r.store.arr("posts.json"), "id", r.get("pid").trim());
        if (post == null) {
            return Request.error("Post not found");
        }
        if (!Store.flag(post, "ratingsEnabled")) {
            return Request.error("Ratings are not enabled for this post");
        }
        String rating = r.get("rating").trim();
        if (!rating.equals("1") && !rating.equals("-1")) {
            return Request.error("Invalid rating");
        }
        String alias = r.get("alias").trim();
        String email = r.get("email").trim();
        if (alias.isEmpty()) {
            return Request.error("Alias is required");
        }
        String voter = email.isEmpty() ? "alias:" + alias : email.toLowerCase(Locale.ENGLISH);
        JSONArray old = r.store.arr(RATINGS);
        JSONArray ratings = new JSONArray();
        for (JSONObject x : Store.list(old)) {
            if (!(x.optString("postId").equals(post.optString("id")) && x.optString("voter").equals(voter))) {
                ratings.put(x);
            }
        }
        ratings.put(new JSONObject()
                .put("id", String.valueOf(Store.nextId(old)))
                .put("postId", post.optString("id"))
                .put("voter", voter)
                .put("alias", alias)
                .put("email", email)
                .put("rating", rating)
                .put("date", Store.now()));
        r.store.save(RATINGS, ratings);
        return Request.success().put("message", "rating added");
    }

    // ---------------------------------------------------------------- images

    /** A post's picture (the listing icon), as raw PNG bytes. */
    static BackendServer.Reply getPostImage(Request r) throws Exception {
        JSONObject post = Store.find(r.store.arr("posts.json"), "id", r.get("postid").trim());
        if (post == null || !Store.flag(post, "hasImage") || post.optString("image").isEmpty()) {
            return BackendServer.Reply.notFound();
        }
        return image(r, post.optString("image"));
    }

    /** An image block of a post (its content names the image), as raw PNG bytes. */
    static BackendServer.Reply getFlexiPostImage(Request r) throws Exception {
        String img = r.get("img").trim();
        return image(r, img.endsWith(".png") ? img : img + ".png");
    }

    private static BackendServer.Reply image(Request r, String name) throws Exception {
        File f = new File(r.store.file("images"), new File(name).getName());
        if (name.isEmpty() || !f.isFile()) {
            return BackendServer.Reply.notFound();
        }
        return BackendServer.Reply.png(Files.readAllBytes(f.toPath()));
    }

    // ---------------------------------------------------------------- helpers

    private static String flag(JSONObject o, String key) {
        return Store.flag(o, key) ? "1" : "0";
    }

    private static JSONArray orEmpty(JSONArray a) {
        return a == null ? new JSONArray() : a;
    }
}
