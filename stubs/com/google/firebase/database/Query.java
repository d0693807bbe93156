// Replacement of the Firebase Realtime Database client's Query, written for this project: the
// children of a location in key order, or ordered by a child's value, within the bounds and the
// limit asked, and the listeners that hear them.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each builder returns a changed copy, so a Query is never altered after it is made. Listeners are
 * registered under the database lock and hear the current result at once. The children method
 * filters the map under the path, sorts it and keeps the last entries. Unlike the Firebase client,
 * no builder here rejects a second order or bound or a bad child path, and only String bounds are
 * accepted.
 */
public class Query {
    final FirebaseDatabase db;
    final String path;
    private String orderBy;
    private Object start, end;
    private boolean hasStart, hasEnd;
    private int limitLast;

    Query(FirebaseDatabase db, String path) {
        this.db = db;
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(db, path);
        q.orderBy = orderBy;
        q.start = start;
        q.end = end;
        q.hasStart = hasStart;
        q.hasEnd = hasEnd;
        q.limitLast = limitLast;
        return q;
    }

    public Query orderByChild(String path) {
        Query q = copy();
        q.orderBy = path;
        return q;
    }

    public Query startAt(String value) {
        Query q = copy();
        q.start = value;
        q.hasStart = true;
        return q;
    }

    public Query endAt(String value) {
        Query q = copy();
        q.end = value;
        q.hasEnd = true;
        return q;
    }

    public Query equalTo(String value) {
        Query q = startAt(value);
        q.end = value;
        q.hasEnd = true;
        return q;
    }

    /**
     * A limit of zero or less means no limit here, while the Firebase client throws
     * IllegalArgumentException for it.
     */
    public Query limitToLast(int limit) {
        Query q = copy();
        q.limitLast = limit;
        return q;
    }

    /**
     * Does nothing here, whereas the Firebase client keeps this location's data fresh in its local
     * cache.
     */
    public void keepSynced(boolean keepSynced) {
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        listen(listener, true);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        listen(listener, false);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        listen(listener, true);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        unlisten(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        unlisten(listener);
    }

    private void listen(Object listener, boolean keep) {
        synchronized (db) {
            Registration r = new Registration(this, listener);
            if (keep) db.registrations.add(r);
            r.update();
        }
    }

    private void unlisten(Object listener) {
        synchronized (db) {
            for (Iterator<Registration> it = db.registrations.iterator(); it.hasNext(); ) {
                Registration r = it.next();
                if (r.listener == listener && r.query.path.equals(path)) {
                    r.active = false;
                    it.remove();
                }
            }
        }
    }

    private boolean filtered() {
        return orderBy != null || hasStart || hasEnd || limitLast > 0;
    }

    /** The children of node that this query holds, in its order. */
    LinkedHashMap<String, Object> children(Object node) {
        List<Map.Entry<String, Object>> list = new ArrayList<>();
        if (node instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> m = (Map<String, Object>) node;
            for (Map.Entry<String, Object> e : m.entrySet()) {
                Object v = orderBy == null ? e.getKey() : FirebaseDatabase.nodeAt(e.getValue(), orderBy);
                if ((!hasStart || FirebaseDatabase.compareValues(v, start) >= 0)
                        && (!hasEnd || FirebaseDatabase.compareValues(v, end) <= 0)) list.add(e);
            }
        }
        if (orderBy != null) {
            Collections.sort(list, new Comparator<Map.Entry<String, Object>>() {
                @Override
                public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                    int c = FirebaseDatabase.compareValues(FirebaseDatabase.nodeAt(a.getValue(), orderBy),
                            FirebaseDatabase.nodeAt(b.getValue(), orderBy));
                    return c != 0 ? c : FirebaseDatabase.KEYS.compare(a.getKey(), b.getKey());
                }
            });
        }
        if (limitLast > 0 && list.size() > limitLast) list = list.subList(list.size() - limitLast, list.size());
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : list) out.put(e.getKey(), e.getValue());
        return out;
    }

    /** One listener on one query; remembers what it last heard so that it hears only changes. */
    static final class Registration {
        final Query query;
        final Object listener;
        volatile boolean active = true;
        private Object heard;
        private boolean started;

        Registration(Query query, Object listener) {
            this.query = query;
            this.listener = listener;
        }

        /** Called with the database locked, at registration and after each write near the path. */
        void update() {
            Object node = FirebaseDatabase.nodeAt(query.db.root, query.path);
            final List<Runnable> events = new ArrayList<>();
            if (listener instanceof ValueEventListener) {
                Object v = node;
                if (query.filtered()) {
                    LinkedHashMap<String, Object> c = query.children(node);
                    v = c.isEmpty() ? null : c;
                }
                if (started && (v == null ? heard == null : v.equals(heard))) return;
                final DataSnapshot s = new DataSnapshot(new DatabaseReference(query.db, query.path), v);
                events.add(new Runnable() {
                    @Override
                    public void run() {
                        ((ValueEventListener) listener).onDataChange(s);
                    }
                });
                heard = v;
            } else {
                LinkedHashMap<String, Object> now = query.children(node);
                @SuppressWarnings("unchecked")
                Map<String, Object> old = started ? (Map<String, Object>) heard : new LinkedHashMap<String, Object>();
                childEvents(old, now, events);
                heard = now;
            }
            started = true;
            if (events.isEmpty()) return;
            FirebaseDatabase.post(new Runnable() {
                @Override
                public void run() {
                    for (Runnable e : events) if (active && query.db.alive) e.run();
                }
            });
        }

        /** Removed, then in the new order: added, moved (only a changed child moves), changed. */
        private void childEvents(Map<String, Object> old, LinkedHashMap<String, Object> now, List<Runnable> events) {
            List<String> list = new ArrayList<>();
            for (Map.Entry<String, Object> e : old.entrySet()) {
                if (now.containsKey(e.getKey())) list.add(e.getKey());
                else events.add(childEvent(3, e.getKey(), e.getValue(), null));
            }
            Set<String> changed = new HashSet<>();
            for (String k : list) if (!old.get(k).equals(now.get(k))) changed.add(k);
            String prev = null;
            for (Map.Entry<String, Object> e : now.entrySet()) {
                String k = e.getKey();
                if (!old.containsKey(k)) {
                    list.add(list.indexOf(prev) + 1, k);
                    events.add(childEvent(0, k, e.getValue(), prev));
                } else if (changed.remove(k)) {
                    int i = list.indexOf(prev) + 1;
                    while (i < list.size() && changed.contains(list.get(i))) i++;
                    if (i == list.size() || !list.get(i).equals(k)) {
                        list.remove(k);
                        list.add(list.indexOf(prev) + 1, k);
                        events.add(childEvent(2, k, e.getValue(), prev));
                    }
                    events.add(childEvent(1, k, e.getValue(), prev));
                }
                prev = k;
            }
        }

        private Runnable childEvent(final int type, String key, Object value, final String prev) {
            final DataSnapshot s = new DataSnapshot(new DatabaseReference(query.db, FirebaseDatabase.join(query.path, key)), value);
            final ChildEventListener l = (ChildEventListener) listener;
            return new Runnable() {
                @Override
                public void run() {
                    if (type == 0) l.onChildAdded(s, prev);
                    else if (type == 1) l.onChildChanged(s, prev);
                    else if (type == 2) l.onChildMoved(s, prev);
                    else l.onChildRemoved(s);
                }
            };
        }
    }
}
