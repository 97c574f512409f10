// Stand-in for Firebase's com.google.firebase.database.DatabaseReference: a path in the in-memory tree; setValue writes there, get reads back.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String[] path;

    DatabaseReference(FirebaseDatabase database, String[] path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        List<String> parts = new ArrayList<>(Arrays.asList(path));
        for (String part : pathString.split("/")) if (!part.isEmpty()) parts.add(part);
        return new DatabaseReference(database, parts.toArray(new String[0]));
    }

    /** Writes a copy of the value (maps become nodes); null removes the node. */
    @SuppressWarnings("unchecked")
    public Task<Void> setValue(Object value) {
        synchronized (database) {
            Map<String, Object> node = database.root;
            for (int i = 0; i < path.length - 1; i++) {
                Object next = node.get(path[i]);
                if (!(next instanceof Map)) node.put(path[i], next = new LinkedHashMap<String, Object>());
                node = (Map<String, Object>) next;
            }
            if (path.length == 0) {
                node.clear();
                if (value instanceof Map) node.putAll((Map<String, Object>) copy(value));
            } else if (value == null) {
                node.remove(path[path.length - 1]);
            } else {
                node.put(path[path.length - 1], copy(value));
            }
        }
        // The task is already complete and the write already done, while Firebase completes it
        // only after the server confirms the write.
        return Tasks.forResult(null);
    }

    public Task<DataSnapshot> get() {
        synchronized (database) {
            Object node = database.root;
            for (String part : path) node = node instanceof Map ? ((Map<?, ?>) node).get(part) : null;
            return Tasks.forResult(new DataSnapshot(path.length == 0 ? null : path[path.length - 1], copy(node)));
        }
    }

    /**
     * Copies only nested maps; a model object or list is kept as the same object, while Firebase
     * stores it as plain JSON data.
     */
    private static Object copy(Object value) {
        if (!(value instanceof Map)) return value;
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) copy.put(String.valueOf(e.getKey()), copy(e.getValue()));
        return copy;
    }
}
