// Stand-in for Firebase Realtime Database's DataSnapshot (see FirebaseDatabase): a node of the tree
// as it was when the snapshot was taken.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    /** Firebase's key order: keys that are 32-bit integers first, by value, then the others by text. */
    private static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = integerKey(a), y = integerKey(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (x != null || y != null) {
            return x != null ? -1 : 1;
        }
        return a.compareTo(b);
    };

    private final String key;
    private final Object node;

    DataSnapshot(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return node != null;
    }

    public DataSnapshot child(String path) {
        Object child = node;
        String childKey = key;
        for (String part : path.split("/")) {
            child = child instanceof Map ? ((Map<?, ?>) child).get(part) : null;
            childKey = part;
        }
        return new DataSnapshot(childKey, child);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            List<String> keys = new ArrayList<>(((Map<String, Object>) node).keySet());
            keys.sort(KEY_ORDER);
            for (String childKey : keys) {
                children.add(new DataSnapshot(childKey, ((Map<?, ?>) node).get(childKey)));
            }
        }
        return children;
    }

    /** String, Boolean, Long, Double, a HashMap, or an ArrayList where Firebase makes one. */
    public Object getValue() {
        return toJava(node);
    }

    /** Like Firebase, gives a List for a node whose keys are integers filling more than half of 0..max. */
    private static Object toJava(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> map = (Map<String, Object>) node;
        int max = -1;
        for (String childKey : map.keySet()) {
            Integer index = integerKey(childKey);
            max = index == null || index < 0 ? Integer.MAX_VALUE : Math.max(max, index);
        }
        if (max < 2 * map.size() - 1) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) {
                list.add(toJava(map.get(Integer.toString(i))));
            }
            return list;
        }
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            copy.put(entry.getKey(), toJava(entry.getValue()));
        }
        return copy;
    }

    private static Integer integerKey(String key) {
        try {
            Integer value = Integer.valueOf(key);
            return key.equals(value.toString()) ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
