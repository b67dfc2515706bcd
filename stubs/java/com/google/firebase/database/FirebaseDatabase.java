package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase Realtime Database (a cloud service, not rebuilt here). The "server" is an
 * in-process tree kept in this class: a value written at a path through setValue reaches every
 * listener of that path, on the main thread, as the service delivers its events.
 */
public final class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, List<ValueEventListener>> listeners = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, normalize(path));
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    static String normalize(String path) {
        String p = path == null ? "" : path.trim();
        while (p.startsWith("/")) p = p.substring(1);
        while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p;
    }

    synchronized Object read(String path) {
        if (values.containsKey(path)) {
            return values.get(path);
        }
        // A parent path reads as a map of its children.
        Map<String, Object> children = null;
        String prefix = path.isEmpty() ? "" : path + "/";
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (entry.getKey().startsWith(prefix) && !entry.getKey().equals(path)) {
                String rest = entry.getKey().substring(prefix.length());
                int slash = rest.indexOf('/');
                String child = slash < 0 ? rest : rest.substring(0, slash);
                if (children == null) children = new HashMap<>();
                if (!children.containsKey(child)) children.put(child, read(prefix + child));
            }
        }
        return children;
    }

    void write(String path, Object value) {
        synchronized (this) {
            String prefix = path + "/";
            for (Iterator<String> it = values.keySet().iterator(); it.hasNext(); ) {
                String key = it.next();
                if (key.startsWith(prefix)) it.remove();
            }
            if (value == null) {
                values.remove(path);
            } else {
                // A Map written here is kept as one value, so reading a path inside it gives null,
                // unlike the service, which stores the written tree node by node.
                values.put(path, value);
            }
        }
        // Listeners of the path and of its parents see the change.
        List<String> affected = new ArrayList<>();
        affected.add(path);
        for (String p = path; p.contains("/"); ) {
            p = p.substring(0, p.lastIndexOf('/'));
            affected.add(p);
        }
        // Only the written path and its ancestors are notified in this stub; the service also
        // tells listeners on paths below the written one.
        for (String p : affected) {
            notifyListeners(p);
        }
    }

    void addListener(String path, ValueEventListener listener) {
        synchronized (this) {
            List<ValueEventListener> list = listeners.get(path);
            if (list == null) {
                list = new ArrayList<>();
                listeners.put(path, list);
            }
            list.add(listener);
        }
        // The current value is delivered at once, as the service does on attach.
        deliver(path, listener);
    }

    synchronized void removeListener(String path, ValueEventListener listener) {
        List<ValueEventListener> list = listeners.get(path);
        if (list != null) list.remove(listener);
    }

    private void notifyListeners(String path) {
        List<ValueEventListener> copy;
        synchronized (this) {
            List<ValueEventListener> list = listeners.get(path);
            if (list == null) return;
            copy = new ArrayList<>(list);
        }
        for (ValueEventListener listener : copy) {
            deliver(path, listener);
        }
    }

    private void deliver(String path, ValueEventListener listener) {
        String key = path.contains("/") ? path.substring(path.lastIndexOf('/') + 1) : path;
        mainHandler.post(() -> {
            boolean attached;
            synchronized (this) {
                List<ValueEventListener> list = listeners.get(path);
                attached = list != null && list.contains(listener);
            }
            if (attached) {
                listener.onDataChange(new DataSnapshot(key, read(path)));
            }
        });
    }
}
