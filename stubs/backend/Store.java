// Stand-in for the app's backend server: reads and writes the JSON files of its data directory.
package backend;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data directory. Every file is plain JSON and is read afresh on each use, so a test may
 * change a file between requests. Files written by the server (users, orders, alerts...) start
 * out missing and are then treated as empty lists.
 */
final class Store {

    final File dir;

    Store(File dir) {
        this.dir = dir;
    }

    File file(String name) {
        return new File(dir, name);
    }

    JSONObject obj(String name) throws IOException, JSONException {
        File f = file(name);
        return f.exists() ? new JSONObject(read(f)) : new JSONObject();
    }

    JSONArray arr(String name) throws IOException, JSONException {
        File f = file(name);
        return f.exists() ? new JSONArray(read(f)) : new JSONArray();
    }

    void save(String name, JSONArray data) throws IOException, JSONException {
        Files.write(file(name).toPath(), data.toString(2).getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- small JSON helpers

    /** The first object of the list whose key has this value (compared as text), or null. */
    static JSONObject find(JSONArray list, String key, String value) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            if (o.optString(key).equals(value)) {
                return o;
            }
        }
        return null;
    }

    static List<JSONObject> list(JSONArray arr) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                l.add(arr.getJSONObject(i));
            }
        }
        return l;
    }

    static List<String> strings(JSONArray arr) throws JSONException {
        List<String> l = new ArrayList<>();
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                l.add(arr.getString(i));
            }
        }
        return l;
    }

    /** One more than the largest integer id of the list (1 for an empty list). */
    static int nextId(JSONArray list) throws JSONException {
        int max = 0;
        for (int i = 0; i < list.length(); i++) {
            max = Math.max(max, toInt(list.getJSONObject(i).optString("id"), 0));
        }
        return max + 1;
    }

    static int toInt(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    static boolean flag(JSONObject o, String key) {
        return o != null && o.optString(key).trim().equals("1");
    }

    // ---------------------------------------------------------------- money and dates

    static BigDecimal money(String s) {
        try {
            return new BigDecimal(s.trim()).setScale(2, RoundingMode.HALF_UP);
        } catch (RuntimeException e) {
            return BigDecimal.ZERO.setScale(2);
        }
    }

    static String money(BigDecimal d) {
        return d.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
    }

    static Date date(String s) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(s);
        } catch (Exception e) {
            return new Date(0);
        }
    }
}
