/*
 * Lets arbor list tools thread UseEffectHookListNode objects into an effect queue through their
 * nextQueueSibling and prevQueueSibling fields. These links are separate from the hook list links,
 * so a hook can sit in the queue and in its component's hook list at once.
 */
package net.garbenia.servlet;

import net.garbenia.arbor.ListAccess;

import org.jspecify.annotations.Nullable;

final class EffectQueueAccess implements ListAccess<UseEffectHookListNode> {

    static final EffectQueueAccess INSTANCE = new EffectQueueAccess();

    private EffectQueueAccess() {
    }

    @Override
    public @Nullable UseEffectHookListNode getNextSibling(UseEffectHookListNode target) {
        return target.nextQueueSibling;
    }

    @Override
    public @Nullable UseEffectHookListNode getPrevSibling(UseEffectHookListNode target) {
        return target.prevQueueSibling;
    }

    @Override
    public void setNextSibling(UseEffectHookListNode target, @Nullable UseEffectHookListNode nextSibling) {
        target.nextQueueSibling = nextSibling;
    }

    @Override
    public void setPrevSibling(UseEffectHookListNode target, @Nullable UseEffectHookListNode prevSibling) {
        target.prevQueueSibling = prevSibling;
    }
}
