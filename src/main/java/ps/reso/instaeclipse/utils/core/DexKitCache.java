/*
 * Persists DexKit results as one JSON object in a file. init reads the file and keeps it only when
 * its "__version" entry equals the current host version, and the load methods rebuild Methods by
 * name through a ClassLoader. Each save adds one entry and rewrites the whole file through
 * AtomicFiles. file, entries and valid are static state shared by every method under the class
 * lock; init must run first, since until then saves change only memory.
 */
package ps.reso.instaeclipse.utils.core;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import ps.reso.instaeclipse.utils.log.ModuleLog;

/**
 * What DexKit found in the host, kept across launches so a later start needs no search. The cache
 * belongs to one host build: opened for another, it is emptied and reports itself invalid until
 * the next launch. Each method is kept as its declaring class, name and parameter type names.
 */
public final class DexKitCache {

    private static final String VERSION = "__version";

    /**
     * Null until init, and put skips the disk write while it is null.
     */
    private static File file;
    /**
     * The whole cache including the version entry; init replaces it as a whole.
     */
    private static JSONObject entries = new JSONObject();
    private static boolean valid;

    private DexKitCache() {}

    /** Opens the cache file for the given host build. */
    public static synchronized void init(File cacheFile, String hostVersion) {
        file = cacheFile;
        JSONObject stored = null;
        try {
            if (cacheFile.isFile()) {
                stored = new JSONObject(new String(Files.readAllBytes(cacheFile.toPath()), StandardCharsets.UTF_8));
            }
        } catch (Throwable t) {
            ModuleLog.line("(InstaEclipse) ⚠️ DexKit cache unreadable: " + t);
        }
        // A missing version key gives null, so an unversioned or unreadable file counts as
        // invalid; e.g. a file saved for build A opened for build B gives valid false.
        valid = stored != null && hostVersion.equals(stored.optString(VERSION, null));
        if (valid) {
            entries = stored;
        } else {
            // The stale file is not deleted here; the first save overwrites it, and valid stays
            // false for the rest of this process even after saves.
            entries = new JSONObject();
            try {
                entries.put(VERSION, hostVersion);
            } catch (Throwable ignored) {
                // A string value cannot fail.
            }
        }
    }

    public static synchronized boolean isCacheValid() {
        return valid;
    }

    /** Null when absent or when the method no longer resolves. */
    public static synchronized Method loadMethod(String key, ClassLoader cl) {
        JSONObject o = entries.optJSONObject(key);
        // optJSONObject gives null for a missing key or a non-object value, so a key written by
        // saveMethods reads as absent here.
        return o == null ? null : resolve(o, cl);
    }

    /** Null (not empty) when the key is absent or any method no longer resolves. */
    public static synchronized List<Method> loadMethods(String key, ClassLoader cl) {
        JSONArray a = entries.optJSONArray(key);
        // Likewise, a key written by saveMethod or saveString reads as absent here.
        if (a == null) return null;
        List<Method> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            Method m = resolve(a.optJSONObject(i), cl);
            // One unresolved method drops the whole list, so callers never get a shorter list than
            // was saved.
            if (m == null) return null;
            out.add(m);
        }
        return out;
    }

    public static synchronized String loadString(String key) {
        return entries.optString(key, null);
    }

    public static synchronized void saveMethod(String key, Method m) {
        put(key, describe(m));
    }

    public static synchronized void saveMethods(String key, List<Method> methods) {
        JSONArray a = new JSONArray();
        for (Method m : methods) a.put(describe(m));
        put(key, a);
    }

    public static synchronized void saveString(String key, String value) {
        put(key, value);
    }

    /**
     * Stores Class.getName forms, e.g. "int" for a primitive and "[Ljava.lang.String;" for a
     * String[] parameter, which type() reads back.
     */
    private static JSONObject describe(Method m) {
        JSONObject o = new JSONObject();
        try {
            o.put("class", m.getDeclaringClass().getName());
            o.put("name", m.getName());
            JSONArray params = new JSONArray();
            for (Class<?> p : m.getParameterTypes()) params.put(p.getName());
            o.put("params", params);
        } catch (Throwable ignored) {
            // Plain strings cannot fail.
        }
        return o;
    }

    private static Method resolve(JSONObject o, ClassLoader cl) {
        if (o == null) return null;
        try {
            JSONArray params = o.getJSONArray("params");
            Class<?>[] types = new Class<?>[params.length()];
            // Every parameter type must load through cl, or the catch below turns the whole entry
            // into null.
            for (int i = 0; i < types.length; i++) types[i] = type(params.getString(i), cl);
            // The stored class is the declaring class, so getDeclaredMethod finds even inherited
            // methods; the class is loaded without initialisation.
            Method m = Class.forName(o.getString("class"), false, cl)
                    .getDeclaredMethod(o.getString("name"), types);
            // Made accessible so private or package-private methods can be invoked directly by
            // callers.
            m.setAccessible(true);
            return m;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Class.forName cannot load the eight primitive names, so they are mapped by hand; primitive
     * arrays such as "[I" go through forName, which accepts them.
     */
    private static Class<?> type(String name, ClassLoader cl) throws ClassNotFoundException {
        switch (name) {
            case "boolean": return boolean.class;
            case "byte": return byte.class;
            case "char": return char.class;
            case "short": return short.class;
            case "int": return int.class;
            case "long": return long.class;
            case "float": return float.class;
            case "double": return double.class;
            default: return Class.forName(name, false, cl);
        }
    }

    /**
     * Failures are logged and swallowed, so the new entry stays in memory but may be missing from
     * disk.
     */
    private static void put(String key, Object value) {
        try {
            entries.put(key, value);
            // Every save rewrites the whole JSON, so n saves cost n full file writes.
            if (file != null) AtomicFiles.write(file, entries.toString());
        } catch (Throwable t) {
            ModuleLog.line("(InstaEclipse) ⚠️ DexKit cache not saved: " + t);
        }
    }
}
