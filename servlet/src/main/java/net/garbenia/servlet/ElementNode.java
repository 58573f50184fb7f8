package net.garbenia.servlet;

import org.jspecify.annotations.Nullable;

/**
 * A node of the element tree, linked to its parent, children and siblings.
 */
sealed interface ElementNode permits ChildElementNode, ParentElementNode {

    /**
     * {@return the element which this node was created from}
     */
    Element getElement();

    void setElementUnchecked(Element element);

    @Nullable ParentElementNode getParent();

    @Nullable ChildElementNode getChild();

    @Nullable ChildElementNode getLastChild();

    @Nullable ChildElementNode getNextSibling();

    @Nullable ChildElementNode getPrevSibling();

    /**
     * {@return whether a descendant of this node has changed} Used by the {@link DomPositionUpdater}.
     */
    boolean isDescendentDirty();

    /**
     * {@return the dirty flag}
     */
    boolean isDirty();

    void setDirty(boolean dirty);

    /**
     * The value -1 means the node has no id.
     */
    long getId();

    void setId(long id);

    /**
     * {@return the newNode flag, which is set on nodes created by the {@link ElementNodeFactory}}
     */
    boolean isNewNode();

    /**
     * Set by ElementNodeFactory on every node it creates.
     */
    void setNewNode(boolean newNode);

    /**
     * {@return the last DOM addressable node of this node's subtree}
     */
    @Nullable DomElementNode getLastDomAddressableNode();

    /**
     * Null when the subtree holds no DOM node and no DOM node precedes it.
     */
    void setLastDomAddressableNode(@Nullable DomElementNode lastDomAddressableNode);

    /**
     * {@return the moved flag}
     */
    boolean isMoved();

    /**
     * {@return the previous DOM sibling of this node}
     */
    @Nullable DomElementNode getPrevDomSibling();

    @Nullable DomElementNode getDomParent();
}
