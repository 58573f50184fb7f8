/*
 * Holds the current route and the components listening for changes to it. init must run before
 * register, unregister or setRoute, because those throw IllegalStateException while the listener
 * set is null. The set is transient, so it also needs init again after deserialisation. A route
 * change marks every listener dirty and flags each of its ancestors as having a dirty descendant.
 */
package net.garbenia.servlet;

import java.io.Serializable;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.jspecify.annotations.Nullable;

final class Router implements Serializable {
    /**
     * Uses an identity set, so listeners are matched by reference, not by equals. It stays null
     * until init runs.
     */
    private transient @Nullable Set<ComponentElementNode> listeningComponents;

    String route;

    Router(
            String initialRoute
    ) {
        this.route = initialRoute;
    }

    String getRoute() {
        return route;
    }

    void init() {
        this.listeningComponents = Collections.newSetFromMap(new IdentityHashMap<>());
    }

    void register(ComponentElementNode listeningComponent) {
        if (this.listeningComponents == null) throw new IllegalStateException();

        this.listeningComponents.add(listeningComponent);
    }

    void unregister(ComponentElementNode listeningComponent) {
        if (this.listeningComponents == null) throw new IllegalStateException();

        this.listeningComponents.remove(listeningComponent);
    }

    void setRoute(String route) {
        if (this.listeningComponents == null) throw new IllegalStateException();

        // Setting the same route again returns early and marks nothing dirty.
        if (this.route.equals(route)) return;
        this.route = route;

        for (var listeningComponent : this.listeningComponents) {
            listeningComponent.setDirty(true);
            listeningComponent.dirtyState = true;

            // Climbs through the parents until getParent returns null, so every ancestor up to the
            // top is flagged.
            ParentElementNode ancestor = listeningComponent.parent;
            while (ancestor != null) {
                ancestor.setDescendentDirty(true);

                ancestor = ancestor.getParent();
            }
        }
    }
}
