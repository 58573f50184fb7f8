package net.garbenia.servlet;

import java.io.Serializable;
import java.util.Map;

import net.garbenia.jade.Component;

import org.jspecify.annotations.Nullable;

/**
 * One node of a tree of component state, with parent, child and sibling links. It also holds the
 * component, its state list and the element data used for the DOM.
 */
final class StateTreeNode implements Serializable {
    @Nullable StateTreeNode parent;
    @Nullable StateTreeNode child;
    @Nullable StateTreeNode lastChild;
    @Nullable StateTreeNode prevSibling;
    @Nullable StateTreeNode nextSibling;
    /**
     * New nodes start as orphans until tree code clears the flag through StateTreeAccess.
     */
    boolean orphan = true;
    boolean isActionAttached;
    @Nullable Component<?> component;
    @Nullable StateListNode states;
    @Nullable String htmlElementName;
    @Nullable Map<String, @Nullable String> attrs;
    boolean isDomRepresented;
    @Nullable String text;
    long id;
    @Nullable String attachedRoute;

    /**
     * A route counts as attached exactly when attachedRoute is non-null.
     */
    boolean isRouteAttached() {
        return this.attachedRoute != null;
    }
}
