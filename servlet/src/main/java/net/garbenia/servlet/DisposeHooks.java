/*
 * Releases what each hook of one component node holds, in a single pass over its hook list.
 * Registered resource hooks are unregistered from the resource manager, effect hooks are marked
 * disposed and queued when a queue is given, route hooks are unregistered from the router, and
 * reader hooks from their controller. Finally the hook list is set to null, so a second call finds
 * no hooks.
 */
package net.garbenia.servlet;

import net.garbenia.arbor.ListBuilder;
import net.garbenia.jade.Component;

import org.jspecify.annotations.Nullable;

/**
 * Releases everything held by the hooks of a component element node.
 */
final class DisposeHooks {

    static void disposeHooks(ComponentElementNode componentElementNode,
                             ResourceManager resourceManager,
                             @Nullable ListBuilder<UseEffectHookListNode> effectQueue,
                             Router router) {
        Component<?> component = componentElementNode.element.component;
        for (HookListNode hook = componentElementNode.hooks; hook != null; hook = hook.getNextSibling()) {
            // A registered resource hook is required to have a resource name.
            if (hook instanceof UseResourceHookListNode resourceHook && resourceHook.registered) {
                if (resourceHook.resourceName == null) {
                    throw new IllegalStateException(); // unreachable.
                }
                resourceManager.unregister(component, resourceHook.resourceName);
                resourceHook.registered = false;
            }
            if (hook instanceof UseEffectHookListNode effectHook) {
                effectHook.disposed = true;
                // Without a queue, the effect is only marked as disposed.
                if (effectQueue != null) {
                    // A hook is already queued if it is the head or has a previous queue sibling;
                    // both checks are needed because the head's prevQueueSibling is null.
                    if (effectQueue.getHead() != effectHook && effectHook.prevQueueSibling == null) {
                        effectQueue.append(effectHook);
                    }
                }
            }
            if (hook instanceof UseRouteHookListNode routeHook) {
                // Every route hook is expected to be registered at disposal; an unregistered one
                // throws.
                if (!routeHook.registered) {
                    throw new IllegalStateException(); // unreachable
                }
                router.unregister(routeHook.componentNode);
                routeHook.registered = false;
            }
            if (hook instanceof UseReaderHookListNode<?> readerHook) {
                // A null controller means the reader is already unregistered, so it is skipped.
                if (readerHook.controller != null) {
                    readerHook.controller.unregister(readerHook);
                    readerHook.controller = null;
                }
            }
        }
        componentElementNode.hooks = null;
    }

    private DisposeHooks() {
        throw new UnsupportedOperationException();
    }
}
