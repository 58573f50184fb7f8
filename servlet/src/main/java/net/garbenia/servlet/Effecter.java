/*
 * Drains an effect queue. Each hook is deleted from the queue, then its earlier registered
 * AutoCloseables are closed in reverse order. Unless the hook is disposed, its effect then runs
 * with the shared scope installed in EffectScope.VALUE and aimed at the hook's list, so new
 * registrations land there. Failures from closing or from the effect are logged and the loop
 * continues. The scope is detached and VALUE removed after each effect.
 */
package net.garbenia.servlet;

import jakarta.servlet.ServletContext;

import net.garbenia.arbor.ListBuilder;
import net.garbenia.jade.spi.EffectScope;

final class Effecter {

    private final EffectScopeImpl effectScope = new EffectScopeImpl();

    public void run(
        ListBuilder<UseEffectHookListNode> effectQueue,
        ServletContext servletContext
    ) {
        effectQueue.init(effectQueue.getHead());
        while (effectQueue.next()) {
            final UseEffectHookListNode effectHook = effectQueue.getNode();
            effectQueue.delete();
            while (!effectHook.registered.isEmpty()) {
                AutoCloseable registered = effectHook.registered.removeLast();
                try {
                    registered.close();
                } catch (Exception caught) {
                    servletContext.log(
                        "An AutoCloseable registered within an effect threw an exception during closure.",
                        caught);
                }
            }
            if (!effectHook.disposed) {
                EffectScope.VALUE.set(effectScope);
                effectScope.registered = effectHook.registered;
                try {
                    effectHook.effect.effect();
                } catch (Exception caught) {
                    servletContext.log("An effect threw an exception.", caught);
                }
                effectScope.registered = null;
                EffectScope.VALUE.remove();
            }
        }
    }
}
