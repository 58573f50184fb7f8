/*
 * Singleton adapter that lets list code from the arbor library read and relink StateListNode
 * sibling fields. Each method reads or assigns one field and does no other checks or updates.
 */
package net.garbenia.servlet;

import net.garbenia.arbor.ListAccess;

import org.jspecify.annotations.Nullable;

final class StateListAccess implements ListAccess<StateListNode<?>> {
    static final StateListAccess INSTANCE = new StateListAccess();

    private StateListAccess() {
    }

    @Override
    public @Nullable StateListNode<?> getNextSibling(StateListNode<?> target) {
        return target.nextSibling;
    }

    @Override
    public @Nullable StateListNode<?> getPrevSibling(StateListNode<?> target) {
        return target.prevSibling;
    }

    @Override
    public void setNextSibling(StateListNode<?> target, @Nullable StateListNode<?> nextSibling) {
        target.nextSibling = nextSibling;
    }

    @Override
    public void setPrevSibling(StateListNode<?> target, @Nullable StateListNode<?> prevSibling) {
        target.prevSibling = prevSibling;
    }
}
