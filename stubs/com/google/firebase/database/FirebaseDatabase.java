// Replacement of the Firebase Realtime Database (server and client), written for this project:
// one tree per process, kept in memory and seeded from server.json (the server-side settings);
// listeners hear every change on the main looper, as the real client delivers them.
// Tree nodes are String, Long, Double, Boolean or a non-empty TreeMap; they are never changed
// in place (a write copies the maps along its path), so snapshots can share them.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static FirebaseDatabase instance;

    /** Keys order as the database orders them: 32-bit integer keys first, by value, then strings. */
    static final Comparator<String> KEYS = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer x = asInt(a), y = asInt(b);
            if (x != null && y != null) return x.compareTo(y);
            if (x != null || y != null) return x != null ? -1 : 1;
            return a.compareTo(b);
        }
    };

    Object root;
    volatile boolean alive = true;
    final List<Query.Registration> registrations = new ArrayList<>();
    private final Random random = new Random();
    private final int[] pushRandom = new int[12];
    private long pushTime;

    private FirebaseDatabase() {
        try (InputStream in = FirebaseDatabase.class.getResourceAsStream("server.json")) {
            root = normalize(new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()));
        } catch (Exception e) {
            throw new IllegalStateException("server.json", e);
        }
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    /** A fresh server and a fresh client, as a new process has; old listeners never hear again. */
    public static synchronized void resetForTests() {
        if (instance != null) instance.alive = false;
        instance = null;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    /** Applies the writes (absolute path to normalized value) at once, then tells the listeners. */
    synchronized void write(Map<String, Object> writes) {
        for (Map.Entry<String, Object> w : writes.entrySet())
            root = setAt(root, w.getKey().isEmpty() ? new String[0] : w.getKey().split("/"), 0, w.getValue());
        for (Query.Registration r : new ArrayList<>(registrations)) {
            for (String p : writes.keySet()) {
                String q = r.query.path;
                if (q.isEmpty() || p.isEmpty() || q.equals(p) || q.startsWith(p + "/") || p.startsWith(q + "/")) {
                    r.update();
                    break;
                }
            }
        }
    }

    private static Object setAt(Object node, String[] keys, int i, Object value) {
        if (i == keys.length) return value;
        @SuppressWarnings("unchecked")
        TreeMap<String, Object> m = node instanceof TreeMap ? new TreeMap<>((TreeMap<String, Object>) node) : new TreeMap<String, Object>(KEYS);
        Object child = setAt(m.get(keys[i]), keys, i + 1, value);
        if (child == null) m.remove(keys[i]);
        else m.put(keys[i], child);
        return m.isEmpty() ? null : m;
    }

    /** 20 characters: the time in ms, then 12 random ones counted up within the same ms. */
    synchronized String pushKey() {
        long now = System.currentTimeMillis();
        if (now > pushTime) {
            pushTime = now;
            for (int i = 0; i < 12; i++) pushRandom[i] = random.nextInt(64);
        } else {
            int i = 11;
            while (i > 0 && pushRandom[i] == 63) pushRandom[i--] = 0;
            pushRandom[i]++;
        }
        char[] key = new char[20];
        long t = pushTime;
        for (int i = 7; i >= 0; i--, t /= 64) key[i] = PUSH_CHARS.charAt((int) (t % 64));
        for (int i = 0; i < 12; i++) key[8 + i] = PUSH_CHARS.charAt(pushRandom[i]);
        return new String(key);
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static String join(String path, String child) {
        // Keys are not checked here: '.', '#', '$', '[' and ']' pass, where the client throws a
        // DatabaseException.
        StringBuilder b = new StringBuilder();
        for (String k : (path + "/" + child).split("/")) {
            if (k.isEmpty()) continue;
            if (b.length() > 0) b.append('/');
            b.append(k);
        }
        return b.toString();
    }

    static Object nodeAt(Object node, String path) {
        for (String k : path.split("/"))
            if (!k.isEmpty()) node = node instanceof Map ? ((Map<?, ?>) node).get(k) : null;
        return node;
    }

    private static Integer asInt(String s) {
        if (!s.matches("-?(0|[1-9][0-9]{0,9})") || s.equals("-0")) return null;
        long l = Long.parseLong(s);
        return l == (int) l ? (int) l : null;
    }

    /** Order of values: null, false, true, numbers, strings, objects. */
    static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return ra < rb ? -1 : 1;
        if (a instanceof Long && b instanceof Long) return ((Long) a).compareTo((Long) b);
        if (ra == 3) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return ra == 4 ? ((String) a).compareTo((String) b) : 0;
    }

    private static int rank(Object v) {
        return v == null ? 0 : Boolean.FALSE.equals(v) ? 1 : Boolean.TRUE.equals(v) ? 2
                : v instanceof Number ? 3 : v instanceof String ? 4 : 5;
    }

    /** A written value as the server keeps it: numbers Long when whole, models by their getters, no empty maps. */
    static Object normalize(Object v) {
        if (v == null || v == JSONObject.NULL) return null;
        if (v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9e18 ? (Object) (long) d : (Object) d;
        }
        if (v instanceof Number) return ((Number) v).longValue();
        Map<?, ?> in = v instanceof Map ? (Map<?, ?>) v : toMap(v);
        // Filled from this device's clock, where the real server writes its own time.
        if (ServerValue.TIMESTAMP.equals(in)) return System.currentTimeMillis();
        TreeMap<String, Object> out = new TreeMap<>(KEYS);
        for (Map.Entry<?, ?> e : in.entrySet()) {
            Object c = normalize(e.getValue());
            if (c != null) out.put(String.valueOf(e.getKey()), c);
        }
        return out.isEmpty() ? null : out;
    }

    private static Map<String, Object> toMap(Object o) {
        Map<String, Object> m = new HashMap<>();
        try {
            if (o instanceof JSONObject) {
                for (Iterator<String> it = ((JSONObject) o).keys(); it.hasNext(); ) {
                    String k = it.next();
                    m.put(k, ((JSONObject) o).get(k));
                }
                return m;
            }
            for (Method g : o.getClass().getMethods()) {
                String n = g.getName();
                if (g.getParameterTypes().length > 0 || Modifier.isStatic(g.getModifiers()) || g.getDeclaringClass() == Object.class) continue;
                if (n.startsWith("get") && n.length() > 3) m.put(property(n.substring(3)), g.invoke(o));
                else if (n.startsWith("is") && n.length() > 2 && g.getReturnType() == boolean.class) m.put(property(n.substring(2)), g.invoke(o));
            }
            for (Field f : o.getClass().getFields())
                if (!Modifier.isStatic(f.getModifiers())) m.put(f.getName(), f.get(o));
        } catch (Exception e) {
            throw new DatabaseException("Could not serialize " + o.getClass().getName() + ": " + e);
        }
        return m;
    }

    static String property(String name) {
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    /** A node as getValue() gives it: leaves as they are, objects as a HashMap of their children. */
    static Object publicForm(Object v) {
        if (!(v instanceof Map)) return v;
        Map<String, Object> m = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.put((String) e.getKey(), publicForm(e.getValue()));
        return m;
    }
}
