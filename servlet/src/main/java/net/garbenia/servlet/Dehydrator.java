/*
 * Turns a live element tree into a detached StateTreeNode tree that keeps component states, tag
 * attributes and text. dehydrate first closes every AutoCloseable registered by effect hooks, then
 * forwards any navigation requested during that closing to the channel and router. It then runs
 * one reconcile pass, and finally walks the tree again to build the state tree while disposing
 * each component's hooks. The walker and list builder fields are shared mutable state reused by
 * every call, so calls on one instance must not overlap.
 */
package net.garbenia.servlet;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpSession;

import net.garbenia.arbor.ListBuilder;
import net.garbenia.arbor.TreeWalker;

final class Dehydrator {

    private final Reconciler reconciler = new Reconciler();

    StateTreeNode dehydrate(RootElementNode rootElementNode,
                            ElementNodeIdSequence elementNodeIdSeq,
                            ElementNodeLut elementNodeLut,
                            SSEChannel channel,
                            ResourceManager resourceManager,
                            ConnectionManager connectionManager,
                            WindowScheduler scheduler,
                            Router router,
                            ServletContext servletContext,
                            HttpSession.Accessor servletSessionAccessor,
                            SessionAttributeEventBus sessionAttributeEventBus,
                            NavigatorImpl navigator,
                            FormIdLut formIdLut) {

        // Close everything registered by effects (without running the effects themselves)

        deaden(rootElementNode, servletContext);

        // A navigation may have been requested while closing; log it and push it to the client.

        String destination = navigator.destination;

        // Cleared before acting on it, so the same destination is not left pending on the
        // navigator after this method has handled it.
        navigator.destination = null;

        if (destination != null) {

            servletContext.log(
                "A navigation was requested during the closure of an AutoCloseable registered by " +
                "an effect. This window is being dehydrated (perhaps the session is inactive, or " +
                "maybe the window is being garbage collected? Maybe the session is being migrated?). " +
                "Navigations within this position are only visible to clients which are push-capable " +
                "(this one may or may not be). To ensure the web application is compatible with clients " +
                "which are not push capable, consider moving this navigation from an effect to an action."
            );

            channel.pushPage(destination);

            // The route is updated before the reconcile below, which receives this same router.
            router.setRoute(destination);
        }

        // Reconciles after the closures and any navigation, so treeify captures the tree as it
        // stands after them.
        reconciler.reconcile(
            rootElementNode,
            elementNodeIdSeq,
            elementNodeLut,
            channel,
            resourceManager,
            null,
            connectionManager,
            scheduler,
            router,
            servletContext,
            servletSessionAccessor,
            sessionAttributeEventBus,
            navigator,
            formIdLut
        );

        // Turn whatever is left into a tree

        return treeify(rootElementNode, resourceManager, router);
    }

    /**
     * Shared by deaden and treeify; each calls init before its walk and reset after, so the two
     * walks run one after the other and never interleave.
     */
    private final TreeWalker<ElementNode> walker = new TreeWalker<>(ElementTreeAccess.INSTANCE);

    /**
     * Only closes what effects registered; it neither runs effects nor sets their disposed flag.
     * After it, every effect hook's registered list is empty.
     */
    private void deaden(RootElementNode root, ServletContext servletContext) {

        walker.init(root);

        while (walker.next()) {
            // Acting on EXIT visits handles a component's descendants before the component itself.
            if (walker.getVisitType() == TreeWalker.VisitType.EXIT
                && walker.getNode() instanceof ComponentElementNode node) {
                for (HookListNode hook = node.hooks; hook != null; hook = hook.getNextSibling()) {
                    if (hook instanceof UseEffectHookListNode effectHook) {
                        while (!effectHook.registered.isEmpty()) {
                            // removeLast closes in reverse registration order: if A then B were
                            // registered, B is closed first, then A.
                            AutoCloseable removed = effectHook.registered.removeLast();
                            try {
                                removed.close();
                            }
                            catch (Exception caught) {
                                // A failing close is logged and the loop goes on, so one exception
                                // does not leave the remaining closeables open.
                                servletContext.log(
                                    "An AutoCloseable registered within an effect threw an exception during closure.",
                                    caught
                                );
                            }
                        }
                    }
                }
            }
        }

        // Releases the walker so treeify can init it again.
        walker.reset();
    }

    /**
     * Reused for every component: init(null) starts an empty list and reset runs after its head is
     * taken.
     */
    private final ListBuilder<StateListNode<?>> stateListBuilder = new ListBuilder<>(StateListAccess.INSTANCE);

    /**
     * Builds a StateTreeNode per element node in walk order. On ENTER the new node is appended as
     * the last child of the current parent and becomes the parent; on EXIT the parent moves up
     * unless it is the root. Example: root R holding tag T holding text X gives ENTER R, T, X then
     * EXIT X to T, EXIT T to R, EXIT R stays at R, so R is returned.
     */
    private StateTreeNode treeify(RootElementNode rootElementNode, ResourceManager resourceManager, Router router) {

        StateTreeNode parent = null;

        walker.init(rootElementNode);

        while (walker.next()) {
            ElementNode elementNode = walker.getNode();
            switch (walker.getVisitType()) {
                case ENTER -> {
                    StateTreeNode stateTreeNode = new StateTreeNode();
                    if (elementNode instanceof ComponentElementNode componentNode) {
                        stateTreeNode.component = componentNode.element.component;
                        // Collect the states of the component's hooks, in hook order.
                        stateListBuilder.init(null);
                        for (HookListNode hook = componentNode.hooks; hook != null; hook = hook.getNextSibling()) {
                            // The three checks are independent ifs, so states are appended in hook
                            // order, one per matching type.
                            if (hook instanceof UseStateHookListNode<?> stateHook) {
                                stateListBuilder.append(stateHook.toStateListNode());
                            }
                            if (hook instanceof UseReaderHookListNode<?> readableHook) {
                                stateListBuilder.append(readableHook.toStateListNode());
                            }
                            if (hook instanceof UseImpureHookListNode<?> impureHook) {
                                stateListBuilder.append(impureHook.toStateListNode());
                            }
                        }
                        // Taken before disposeHooks below runs, because that call sets
                        // componentNode.hooks to null. The null queue passed there means effect
                        // hooks are only marked disposed.
                        stateTreeNode.states = stateListBuilder.getHead();
                        stateListBuilder.reset();
                        // Dispose of all the hooks:
                        // - If the hook has registered a resource, remove that resource from the resource
                        //   manager.
                        // - If the hook is a UseEffect, set the disposed flag to true.
                        // - If the hook is a UseReaderHook, unregister it from its controller.
                        // - If the hook is a UseRoute, unregister the UseRoute from the router.
                        DisposeHooks.disposeHooks(componentNode, resourceManager, null, router);
                    }
                    // attrs is assigned by reference from the element node.
                    if (elementNode instanceof TagElementNode tagElementNode) {
                        stateTreeNode.htmlElementName = tagElementNode.htmlElement.name();
                        stateTreeNode.attrs = tagElementNode.attrs;
                        stateTreeNode.isDomRepresented = true;
                        stateTreeNode.isActionAttached = tagElementNode.isActionAttached;
                        stateTreeNode.attachedRoute = tagElementNode.attachedRoute;
                    }
                    if (elementNode instanceof TextElementNode textElementNode) {
                        stateTreeNode.isDomRepresented = true;
                        stateTreeNode.text = textElementNode.element.value;
                    }
                    // Every node kind keeps its element node id, including component nodes that
                    // have no DOM representation.
                    stateTreeNode.id = elementNode.getId();
                    // The root's state node has no parent; appending after lastChild keeps
                    // children in the walker's order.
                    if (parent != null) {
                        StateTreeSupport.insertAfter(parent, parent.lastChild, stateTreeNode);
                    }
                    parent = stateTreeNode;
                }
                case EXIT -> {
                    // Staying on the root at its EXIT leaves parent pointing at the root state
                    // node, which is the return value.
                    if (parent.parent != null) {
                        parent = parent.parent;
                    }
                }
            }
        }

        walker.reset();

        return parent;
    }
}
