/*
 * Maps attribute names to sets of listeners and notifies those listeners when an attribute
 * changes. All three methods synchronize on the bus, so registration and dispatch are serialized.
 */
package net.garbenia.servlet;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

final class SessionAttributeEventBus {
    private final Map<String, Set<Listener>> map = new HashMap<>();

    /**
     * An attribute with no listeners does nothing; listeners are called while the bus monitor is
     * held.
     */
    synchronized void dispatchAttributeChanged(String name) {
        Set<Listener> set = this.map.get(name);
        if (set == null) {
            return;
        }
        for (Listener listener : set) {
            listener.handleSessionAttributeChanged();
        }
    }

    synchronized void addListener(String attribute, Listener listener) {
        if (!this.map.containsKey(attribute)) {
            // Membership uses identity, so two listeners that are equal but distinct are both
            // kept, while adding the same instance twice keeps one.
            this.map.put(attribute, Collections.newSetFromMap(new IdentityHashMap<>()));
        }
        this.map.get(attribute).add(listener);
    }

    synchronized void removeListener(String attribute, Listener listener) {
        if (!this.map.containsKey(attribute)) {
            return;
        }
        Set<Listener> set = this.map.get(attribute);
        set.remove(listener);
        // Dropping empty sets means the map only holds names that still have listeners.
        if (set.isEmpty()) {
            this.map.remove(attribute);
        }
    }

    interface Listener {
        void handleSessionAttributeChanged();
    }
}
