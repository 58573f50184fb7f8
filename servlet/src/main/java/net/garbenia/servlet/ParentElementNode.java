/*
 * Sealed view of the node types that own children, with setters the reconciler uses to relink
 * first and last child and to flag pending work below.
 */
package net.garbenia.servlet;

import org.jspecify.annotations.Nullable;

sealed interface ParentElementNode extends ElementNode permits RootElementNode, ComponentElementNode, FragmentElementNode, KeyElementNode, TagElementNode {
    void setDescendentDirty(boolean descendentDirty);
    void setChild(@Nullable ChildElementNode child);
    void setLastChild(@Nullable ChildElementNode lastChild);
}
