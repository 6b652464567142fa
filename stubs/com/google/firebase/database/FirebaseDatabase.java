// Stand-in for Firebase Realtime Database, which no registry here serves: an in-process JSON tree,
// one per process, started from firebase-seed.json on the class path.
package com.google.firebase.database;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private static Application process;

    private Object root;
    private final List<Query.Listener> listeners = new ArrayList<>();
    private Logger.Level logLevel;

    private FirebaseDatabase() {
        try (InputStream in = FirebaseDatabase.class.getResourceAsStream("/firebase-seed.json")) {
            root = normalize(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("firebase-seed.json is unreadable", e);
        }
    }

    /** The running process's database: a new process, or Robolectric's new application, starts from the seed. */
    public static synchronized FirebaseDatabase getInstance() {
        Application current = ActivityThread.currentApplication();
        if (instance == null || process != current) {
            instance = new FirebaseDatabase();
            process = current;
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(new ArrayList<>());
    }

    /**
     * Can be called at any time here, and only DEBUG logs anything, unlike Firebase, which throws
     * once the database is in use.
     */
    public void setLogLevel(Logger.Level level) {
        logLevel = level;
    }

    Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    Task<Void> write(List<String> path, Object value) {
        root = put(root, path, 0, normalize(value));
        if (logLevel == Logger.Level.DEBUG) {
            Log.d("FirebaseDatabase", "set /" + String.join("/", path) + " = " + value);
        }
        for (Query.Listener listener : new ArrayList<>(listeners)) {
            if (isPrefix(listener.query.path, path) || isPrefix(path, listener.query.path)) {
                deliver(listener);
            }
        }
        // The task is complete at once, unlike Firebase, whose setValue task completes only when
        // the server has taken the write.
        return Tasks.forResult(null);
    }

    void listen(Query.Listener listener) {
        if (!listener.once) {
            listeners.add(listener);
        }
        deliver(listener);
    }

    void unlisten(ValueEventListener callback) {
        listeners.removeIf(listener -> listener.callback == callback);
    }

    /** Like Firebase, hands the listener a snapshot of the data as it is now, on the main thread, unless it was removed. */
    private void deliver(Query.Listener listener) {
        DataSnapshot snapshot = listener.query.snapshot(this);
        // Only onDataChange is ever called here; Firebase also calls onCancelled, for example when
        // security rules deny the read.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener.once || listeners.contains(listener)) {
                listener.callback.onDataChange(snapshot);
            }
        });
    }

    private static boolean isPrefix(List<String> prefix, List<String> path) {
        return prefix.size() <= path.size() && prefix.equals(path.subList(0, prefix.size()));
    }

    private static Object put(Object node, List<String> path, int depth, Object value) {
        if (depth == path.size()) {
            return value;
        }
        // Copied on write, so the snapshots already handed out keep the data they were taken from.
        Map<String, Object> map = node instanceof Map ? new HashMap<>((Map<String, Object>) node) : new HashMap<>();
        Object child = put(map.get(path.get(depth)), path, depth + 1, value);
        if (child == null) {
            map.remove(path.get(depth));
        } else {
            map.put(path.get(depth), child);
        }
        return map.isEmpty() ? null : map;
    }

    /** Stores values as Firebase does: whole numbers as Long, lists as maps keyed by index, empty nodes dropped. */
    private static Object normalize(Object value) {
        Map<String, Object> map = new HashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), normalize(entry.getValue()));
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                map.put(Integer.toString(i), normalize(list.get(i)));
            }
        } else if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, normalize(json.opt(key)));
            }
        } else if (value instanceof JSONArray) {
            JSONArray json = (JSONArray) value;
            for (int i = 0; i < json.length(); i++) {
                map.put(Integer.toString(i), normalize(json.opt(i)));
            }
        } else if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return Long.valueOf(((Number) value).longValue());
        } else if (value instanceof Number) {
            return ((Number) value).doubleValue();
        } else if (value instanceof String || value instanceof Boolean || value == null) {
            return value;
        } else if (value == JSONObject.NULL) {
            return null;
        } else {
            // Firebase maps other classes by their getters and public fields; this stub rejects
            // every class not listed above.
            throw new IllegalArgumentException("Cannot store " + value.getClass().getName());
        }
        map.values().removeIf(v -> v == null);
        return map.isEmpty() ? null : map;
    }
}
