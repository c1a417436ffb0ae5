// Stand-in for the app's backend server: the HTTP server the app posts its calls to.
package backend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers the app's POSTs to http://backend.host.example/index.php?r=appJSON/&lt;action&gt; from a
 * data directory of JSON files (see data/README.md). Each action lives in one of AppActions,
 * PostActions, OrderActions and AlertActions; this class does HTTP, the app id and the key.
 */
public final class BackendServer {

    /** The error message for a wrong key; the app's Utility.incorrectKey recognises it. */
    public static final String WRONG_KEY = "Incorrect key";

    private final HttpServer server;
    private final Store store;

    private BackendServer(File dataDir) throws IOException {
        this.store = new Store(dataDir);
        this.server = HttpServer.create(new InetSocketAddress(java.net.InetAddress.getByName("backend.host.example"), 80), 0);
        this.server.createContext("/", this::handle);
    }

    /** Starts a server on port 80 of the address the hosts file gives backend.host.example (127.0.0.1) that answers from the given data directory. */
    public static BackendServer start(File dataDir) throws IOException {
        BackendServer s = new BackendServer(dataDir);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    /** stubs/backend/data under the working directory (the project root). */
    public static File defaultDataDir() {
        return new File("stubs" + File.separator + "backend" + File.separator + "data");
    }

    public static void main(String[] args) throws IOException {
        File dir = args.length > 0 ? new File(args[0]) : defaultDataDir();
        start(dir);
        System.out.println("Backend stand-in serving " + dir.getAbsolutePath() + " on http://127.0.0.1:80/index.php");
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Map<String, String> params = Request.newParams();
            Request.parseForm(ex.getRequestURI().getRawQuery(), "UTF-8", params);
            String query = params.remove("r");
            Request.parseForm(readBody(ex.getRequestBody()), charset(ex), params);
            String action = query != null && query.startsWith("appJSON/") ? query.substring(8) : "";
            if (!ex.getRequestURI().getPath().equals("/index.php")) {
                reply = Reply.notFound();
            } else {
                synchronized (this) {
                    reply = dispatch(new Request(action, params, store));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.serverError();
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.code, reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
        ex.close();
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        in.transferTo(b);
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    /** The form's charset: ISO-8859-1 unless the Content-Type names another. */
    private static String charset(HttpExchange ex) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null) {
            for (String part : type.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    return part.substring(8).trim();
                }
            }
        }
        return "ISO-8859-1";
    }

    // ---------------------------------------------------------------- actions

    private Reply dispatch(Request r) throws Exception {
        String appId = r.settings.optString("appId");
        if (r.has("appid") && !r.get("appid").trim().equals(appId)) {
            return Reply.json(Request.error("Unknown app"));
        }
        if (!r.action.equals("isAppActive") && r.requiresKey()
                && !Store.strings(r.settings.optJSONArray("keys")).contains(r.key())) {
            return Reply.json(Request.error(WRONG_KEY));
        }
        switch (r.action) {
            case "isAppActive": return Reply.json(AppActions.isAppActive(r));
            case "login": return Reply.json(AppActions.login(r));
            case "setGcmRegId": return Reply.json(AppActions.setGcmRegId(r));
            case "getUff": return Reply.json(AppActions.getUff(r));
            case "checkinCheckout": return Reply.json(AppActions.checkinCheckout(r));
            case "stopGeoNot": return Reply.json(AppActions.stopGeoNot(r));

            case "getPosts": return Reply.json(PostActions.getPosts(r, false));
            case "getPostsByKeyword": return Reply.json(PostActions.getPosts(r, true));
            case "getLatestPost": return Reply.json(PostActions.getLatestPost(r));
            case "getSpecificPost": return Reply.json(PostActions.getSpecificPost(r, false));
            case "getSpecificPostByKeyword": return Reply.json(PostActions.getSpecificPost(r, true));
            case "getPostImage": return PostActions.getPostImage(r);
            case "getFlexiPostImage": return PostActions.getFlexiPostImage(r);
            case "createUserComment": return Reply.json(PostActions.createUserComment(r));
            case "createUserRating": return Reply.json(PostActions.createUserRating(r));

            case "getOrderableItems": return Reply.json(OrderActions.getOrderableItems(r));
            case "getPastOrders": return Reply.json(OrderActions.getPastOrders(r));
            case "submitOrder": return Reply.json(OrderActions.submitOrder(r));
            case "getLoyaltyPointEarnBurnLog": return Reply.json(OrderActions.getLoyaltyLog(r));

            case "customerInquiry": return Reply.json(AlertActions.customerInquiry(r));
            case "getAllNots": return Reply.json(AlertActions.getAllNots(r));
            case "hideNotForUser": return Reply.json(AlertActions.hideNotForUser(r));
            case "sendFollowupNots": return Reply.json(AlertActions.sendFollowupNots(r));
            case "sendAllUsersNotification": return Reply.json(AlertActions.sendAllUsersNotification(r));
            default: return Reply.json(404, Request.error("Unknown action: " + r.action));
        }
    }

    /** What goes back: JSON text, or an image's bytes. */
    static final class Reply {
        final int code;
        final String contentType;
        final byte[] body;

        private Reply(int code, String contentType, byte[] body) {
            this.code = code;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(JSONObject o) {
            return json(200, o);
        }

        static Reply json(int code, JSONObject o) {
            return new Reply(code, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply png(byte[] bytes) {
            return new Reply(200, "image/png", bytes);
        }

        static Reply serverError() {
            return new Reply(500, "application/json; charset=utf-8",
                    "{\"status\":\"error\",\"message\":\"Server error\"}".getBytes(StandardCharsets.UTF_8));
        }

        static Reply notFound() {
            return new Reply(404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }
}
