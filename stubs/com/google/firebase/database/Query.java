// Stand-in for Firebase Realtime Database's Query (see FirebaseDatabase): a path, optionally
// narrowed to one child by orderByKey().equalTo(key).
package com.google.firebase.database;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Query {
    final List<String> path;
    private final String equalTo;

    Query(List<String> path, String equalTo) {
        this.path = path;
        this.equalTo = equalTo;
    }

    /** Snapshots list children in key order already. */
    public Query orderByKey() {
        return this;
    }

    /**
     * Matches by key even without orderByKey, unlike Firebase, which then matches by priority.
     */
    public Query equalTo(String key) {
        return new Query(path, key);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.getInstance().listen(new Listener(this, listener, false));
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.getInstance().listen(new Listener(this, listener, true));
    }

    /**
     * Drops the callback from all queries, not just this one as in Firebase.
     */
    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.getInstance().unlisten(listener);
    }

    DataSnapshot snapshot(FirebaseDatabase database) {
        Object node = database.read(path);
        if (equalTo != null) {
            Object child = node instanceof Map ? ((Map<?, ?>) node).get(equalTo) : null;
            node = child == null ? null : Collections.singletonMap(equalTo, child);
        }
        return new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), node);
    }

    static class Listener {
        final Query query;
        final ValueEventListener callback;
        final boolean once;

        Listener(Query query, ValueEventListener callback, boolean once) {
            this.query = query;
            this.callback = callback;
            this.once = once;
        }
    }
}
