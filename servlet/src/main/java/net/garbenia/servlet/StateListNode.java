/*
 * A node of a doubly linked list that holds one value with its reified type. tryCast returns this
 * same node under the requested type when the types are equal, and null otherwise.
 */
package net.garbenia.servlet;

import java.io.Serializable;

import net.garbenia.type.ReifiedType;

import org.jspecify.annotations.Nullable;

final class StateListNode<T extends @Nullable Object> implements Serializable {
    ReifiedType<T> type;
    T value;
    @Nullable StateListNode<?> nextSibling;
    @Nullable StateListNode<?> prevSibling;

    StateListNode(ReifiedType<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    <D extends @Nullable Object> @Nullable StateListNode<D> tryCast(ReifiedType<D> type) {
        // The equality check makes the unchecked cast below match the type the node was built
        // with.
        if (this.type.equals(type)) {
            @SuppressWarnings("unchecked")
            StateListNode<D> casted = (StateListNode<D>) this;
            return casted;
        }
        return null;
    }
}
