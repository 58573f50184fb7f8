/*
 * Applies a new element tree to the retained ElementNode tree and sends the resulting DOM changes
 * over an SSEChannel. The public reconcile walks the tree depth first and re-evaluates dirty
 * nodes: components are re-invoked when state, component or props changed, tags and text are
 * diffed against what was last sent, and children are matched by key or by position before a
 * longest common subsequence pass marks moved ones. Nodes dropped from the tree are torn down
 * bottom up, releasing channel state, form ids, lookup entries and hooks. The id sequence and node
 * lookup table live in fields only during the public reconcile call.
 */
package net.garbenia.servlet;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpSession;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

import net.garbenia.arbor.ListBuilder;
import net.garbenia.arbor.TreeWalker;
import net.garbenia.jade.JadeElement;
import net.garbenia.jade.Navigator;
import net.garbenia.jade.UnexpectedImplException;
import net.garbenia.jade.spi.JadeScope;

import org.jspecify.annotations.Nullable;

final class Reconciler {

    private final TreeWalker<ElementNode> walker = new TreeWalker<>(ElementTreeAccess.INSTANCE);
    private final ComponentScopeImpl componentScope = new ComponentScopeImpl();
    private final DomPositionUpdater domPositionUpdater = new DomPositionUpdater();

    /**
     * Set only while the public reconcile runs; createNode and disposeNode depend on them.
     */
    private @Nullable ElementNodeIdSequence elementNodeIdSeq;
    private @Nullable ElementNodeLut elementNodeLut;

    void reconcile(
            RootElementNode rootElementNode,
            ElementNodeIdSequence elementNodeIdSeq,
            ElementNodeLut elementNodeLut,
            SSEChannel channel,
            ResourceManager resourceManager,
            @Nullable ListBuilder<UseEffectHookListNode> effectQueue,
            ConnectionManager connectionManager,
            WindowScheduler scheduler,
            Router router,
            ServletContext servletContext,
            HttpSession.Accessor servletSessionAccessor,
            SessionAttributeEventBus sessionAttributeEventBus,
            Navigator navigator,
            FormIdLut formIdLut
    ) {
        this.elementNodeLut = elementNodeLut;
        this.elementNodeIdSeq = elementNodeIdSeq;

        // Both helpers are fields reused across calls, hence initialised here and reset at the
        // end.
        walker.init(rootElementNode);
        domPositionUpdater.init();

        while (walker.next()) {
            // The position updater sees each ENTER and EXIT event before the node itself is
            // handled.
            domPositionUpdater.visit(walker);
            switch (walker.getVisitType()) {
                case ENTER -> {
                    // A moved DOM node is moved on the client directly; a moved node without its
                    // own DOM element passes the move to each child and marks itself
                    // descendant-dirty so the walker descends to them.
                    if (walker.getNode().isMoved()) {
                        if (walker.getNode() instanceof DomElementNode node) {
                            channel.move(node);
                        } else if (walker.getNode() instanceof ParentElementNode node) {
                            for (ChildElementNode child = node.getChild(); child != null; child = child.getNextSibling()) {
                                child.setMoved(true);
                            }
                            node.setDescendentDirty(true);
                        }
                    }
                    // Reconciling may set descendentDirty on this node through prepareChild or
                    // prepareChildren, so the check below has to come after it.
                    if (walker.getNode().isDirty()) {
                        reconcile(channel, resourceManager, effectQueue, connectionManager, scheduler, router, servletContext, servletSessionAccessor, sessionAttributeEventBus, navigator, formIdLut);
                    }
                    // When nothing below needs work, exit skips the whole subtree, so unchanged
                    // branches are not visited.
                    if (!walker.getNode().isDescendentDirty()) {
                        walker.exit();
                    }
                }

                case EXIT -> {
                    // All per-pass flags are cleared on the way out so the next pass starts with
                    // none set; children exit first, so theirs are already cleared.
                    walker.getNode().setDirty(false);
                    walker.getNode().setNewNode(false);
                    if (walker.getNode() instanceof ParentElementNode node) {
                        node.setDescendentDirty(false);
                    }
                    if (walker.getNode() instanceof ChildElementNode node) {
                        node.setMoved(false);
                    }
                }
            }
        }

        // With these cleared, a disposeTree call outside reconcile throws IllegalStateException
        // instead of using stale tables.
        this.elementNodeLut = null;
        this.elementNodeIdSeq = null;

        walker.reset();
        domPositionUpdater.reset();
    }

    private void reconcile(SSEChannel channel, ResourceManager resourceManager,
                           @Nullable ListBuilder<UseEffectHookListNode> effectQueue,
                           ConnectionManager connectionManager, WindowScheduler scheduler, Router router,
                           ServletContext servletContext, HttpSession.Accessor servletSessionAccessor, SessionAttributeEventBus sessionAttributeEventBus, Navigator navigator,
                           FormIdLut formIdLut) {
        // Pattern switch without a default, which compiles only because these cases cover every
        // permitted ElementNode type.
        switch (walker.getNode()) {
            case ComponentElementNode node -> reconcileComponentNode(node, channel, resourceManager, effectQueue, connectionManager, scheduler, router, servletContext, servletSessionAccessor, sessionAttributeEventBus, navigator, formIdLut);
            case FragmentElementNode node -> reconcileFragmentNode(node, channel, resourceManager, effectQueue, router, formIdLut);
            case KeyElementNode node -> reconcileKeyNode(node, channel, resourceManager, effectQueue, router, formIdLut);
            case RootElementNode node -> reconcileRootNode(node, channel, resourceManager, effectQueue, router, formIdLut);
            case TagElementNode node -> reconcileTagNode(node, channel, resourceManager, effectQueue, router, formIdLut);
            case TextElementNode node -> reconcileTextNode(node, channel, router);
        }
    }

    private void reconcileComponentNode(ComponentElementNode node, SSEChannel channel, ResourceManager resourceManager,
                                        @Nullable ListBuilder<UseEffectHookListNode> effectQueue,
                                        ConnectionManager connectionManager, WindowScheduler scheduler, Router router,
                                        ServletContext servletContext, HttpSession.Accessor servletSessionAccessor, SessionAttributeEventBus sessionAttributeEventBus, Navigator navigator,
                                        FormIdLut formIdLut) {
        // A different component on the element counts as a fresh mount, so hooks of the previous
        // component are disposed before the new one runs.
        boolean mounting = !Objects.equals(node.component, node.element.component);
        node.component = node.element.component;
        if (mounting) {
            DisposeHooks.disposeHooks(node, resourceManager, effectQueue, router);
        }

        // Props compare shallowly through RecordExt, so props holding a new but equal List still
        // count as different and force a re-render.
        boolean propsDifferent = !RecordExt.shallowEqualsUnchecked(node.props, node.element.props);
        node.props = node.element.props;

        // Read and cleared before invoking, so a state change flagged after this point stays set
        // for a later pass.
        boolean dirtyState = node.dirtyState;
        node.dirtyState = false;

        // The scope is filled even when the component is not re-invoked; the hook list builder
        // starts from the node's existing hooks and its head is written back afterwards.
        componentScope.componentNode = node;
        componentScope.resourceManager = resourceManager;
        componentScope.hookListBuilder.init(node.hooks);
        componentScope.effectQueue = effectQueue;
        componentScope.connectionManager = connectionManager;
        componentScope.scheduler = scheduler;
        componentScope.router = router;
        componentScope.servletContext = servletContext;
        componentScope.servletSessionAccessor = servletSessionAccessor;
        componentScope.sessionAttributeEventBus = sessionAttributeEventBus;
        componentScope.navigator = navigator;

        // Re-invoked only when state, component or props changed; otherwise the existing child
        // subtree is left as it is.
        if (dirtyState || mounting || propsDifferent) {
            JadeElement childElement = null;
            // Both scopes are set just before invoke and removed right after, so code running
            // inside the component can reach this node's context.
            JadeScope.VALUE.set(JadeScopeImpl.INSTANCE);
            ComponentScopeImpl.VALUE.set(componentScope);
            try {
                childElement = node.element.invoke();
            } catch (Exception caught) {
                servletContext.log("An exception was thrown by Component#component of " + node.element.component + ". This component's child will not be mounted.", caught);
            }
            JadeScope.VALUE.remove();
            ComponentScopeImpl.VALUE.remove();

            // An element that is not this module's ChildElement raises UnexpectedImplException; a
            // null result passes the cast.
            final ChildElement impl;
            try {
                impl = (ChildElement) childElement;
            } catch (ClassCastException caught) {
                throw new UnexpectedImplException(caught);
            }

            prepareChild(node, impl, channel, resourceManager, effectQueue, router, formIdLut);
        }

        // Writing back the builder head keeps the hook list built in this pass; resetting frees
        // the shared builder for the next component node.
        node.hooks = componentScope.hookListBuilder.getHead();
        componentScope.hookListBuilder.reset();

        // The scope is reused for every component node, so it is emptied to hold no references
        // from this node between visits.
        componentScope.componentNode = null;
        componentScope.resourceManager = null;
        componentScope.effectQueue = null;
        componentScope.connectionManager = null;
        componentScope.scheduler = null;
        componentScope.router = null;
        componentScope.servletContext = null;
        componentScope.servletSessionAccessor = null;
        componentScope.sessionAttributeEventBus = null;
        componentScope.navigator = null;
    }

    private void reconcileFragmentNode(FragmentElementNode node, SSEChannel channel, ResourceManager resourceManager,
                                       @Nullable ListBuilder<UseEffectHookListNode> effectQueue,
                                       Router router, FormIdLut formIdLut) {
        prepareChildren(node, node.element.children, channel, resourceManager, effectQueue, router, formIdLut);
    }

    private void reconcileKeyNode(KeyElementNode node, SSEChannel channel, ResourceManager resourceManager,
                                  @Nullable ListBuilder<UseEffectHookListNode> effectQueue,
                                  Router router, FormIdLut formIdLut) {
        prepareChild(node, node.element.child, channel, resourceManager, effectQueue, router, formIdLut);
    }

    private void reconcileRootNode(RootElementNode node, SSEChannel channel, ResourceManager resourceManager,
                                   @Nullable ListBuilder<UseEffectHookListNode> effectQueue,
                                   Router router, FormIdLut formIdLut) {
        prepareChild(node, node.element.child, channel, resourceManager, effectQueue, router, formIdLut);
    }

    private void reconcileTagNode(TagElementNode node, SSEChannel channel, ResourceManager resourceManager,
                                  @Nullable ListBuilder<UseEffectHookListNode> effectQueue,
                                  Router router, FormIdLut formIdLut) {
        // Three cases: a new tag is mounted with its attributes, action and route; the same HTML
        // element is diffed in place; a different HTML element is torn down and remounted.
        if (node.isNewNode()) {
            channel.mountElement(node);
            for (var attr : node.element.getAttrs().entrySet()) {
                channel.setAttribute(node.id, attr.getKey(), attr.getValue());
            }
            if (node.element.getJActionModifier() != null) {
                channel.attachAction(node.id);
            }
            if (node.element.getRouteModifier() != null) {
                channel.attachRoute(node.id, node.element.getRouteModifier().getRoute());
            }
        } else if (Objects.equals(node.htmlElement, node.element.getHtmlElement())) {
            // Attribute diff, e.g. old {a=1, b=2} and new {b=3, c=4}: a is removed, b is set to 3
            // and c is set; a value that did not change sends nothing.
            for (var attr : node.attrs.entrySet()) {
                if (!node.element.getAttrs().containsKey(attr.getKey())) {
                    channel.removeAttribute(node.id, attr.getKey());
                }
            }
            for (var attr : node.element.getAttrs().entrySet()) {
                if (node.attrs.containsKey(attr.getKey())) {
                    boolean same = Objects.equals(node.attrs.get(attr.getKey()), attr.getValue());
                    if (!same) {
                        channel.setAttribute(node.id, attr.getKey(), attr.getValue());
                    }
                } else {
                    channel.setAttribute(node.id, attr.getKey(), attr.getValue());
                }
            }
            if (!node.isActionAttached && node.element.getJActionModifier() != null) {
                channel.attachAction(node.id);
            }
            if (node.isActionAttached && node.element.getJActionModifier() == null) {
                channel.detachAction(node.id);
            }
            // Routes compare as Optionals so a null route is handled like any other: /a to none
            // only detaches, none to /b only attaches, /a to /b does both.
            Optional<String> currRoute = Optional.ofNullable(node.attachedRoute);
            Optional<String> nextRoute = Optional.ofNullable(node.element.getRouteModifier()).map(RouteHtmlModifier::getRoute);
            if (!currRoute.equals(nextRoute)) {
                if (currRoute.isPresent()) {
                    channel.detachRoute(node.id);
                }
                if (nextRoute.isPresent()) {
                    channel.attachRoute(node.id, nextRoute.get());
                }
            }
        } else {
            // The children are unlinked and each of them disposed, then the old route, action and
            // attributes are removed before the element is unmounted. It is then mounted again as
            // if new.
            for (ChildElementNode child = ElementTreeSupport.replaceChildren(node, null); child != null; child = child.getNextSibling()) {
                disposeTree(child, channel, resourceManager, effectQueue, router, formIdLut);
            }
            if (node.isRouteAttached()) {
                channel.detachRoute(node.id);
            }
            if (node.isActionAttached) {
                channel.detachAction(node.id);
            }
            for (String attr : node.attrs.keySet()) {
                channel.removeAttribute(node.id, attr);
            }
            channel.unmountElement(node.id);
            channel.mountElement(node);
            for (var attr : node.element.getAttrs().entrySet()) {
                channel.setAttribute(node.id, attr.getKey(), attr.getValue());
            }
            if (node.element.getJActionModifier() != null) {
                channel.attachAction(node.id);
            }
            if (node.element.getRouteModifier() != null) {
                channel.attachRoute(node.id, node.element.getRouteModifier().getRoute());
            }
        }

        // The node now records what was sent, for the next diff and for disposeNode.
        node.isActionAttached = node.element.getJActionModifier() != null;
        node.htmlElement = node.element.getHtmlElement();
        node.attrs = node.element.getAttrs();
        node.attachedRoute = node.element.getRouteModifier() == null ? null : node.element.getRouteModifier().getRoute();

        // The form id is unregistered and registered again on every pass, so the lookup table
        // follows the current element even when the id changed or was dropped.
        if (node.formId != null) {
            formIdLut.unregister(node.formId);
            node.formId = null;
        }
        if (node.element.getFormIdModifier() != null) {
            String formId = node.getElement().getFormIdModifier().getFormId();
            node.formId = formId;
            formIdLut.register(formId, node.id);
        }

        // Children are prepared last; the walker reaches them after this node's ENTER handling
        // returns.
        prepareChildren(node, node.element.getChildren(), channel, resourceManager, effectQueue, router, formIdLut);
    }

    private void reconcileTextNode(TextElementNode node, SSEChannel channel, Router router) {
        // Changed text is replaced by unmounting and mounting the text node, not updated in place.
        if (node.isNewNode()) {
            channel.mountText(node);
        } else if (!Objects.equals(node.text, node.element.value)) {
            channel.unmountText(node.id);
            channel.mountText(node);
        }
        node.text = node.element.value;
    }

    /**
     * Uses the id sequence and lookup table held in fields, so it works only inside the public
     * reconcile.
     */
    private ChildElementNode createNode(ChildElement element) {
        ChildElementNode node = ElementNodeFactory.INSTANCE.createNode(element);
        node.setId(elementNodeIdSeq.pop());

        elementNodeLut.put(node.getId(), node);

        return node;
    }

    private void prepareChild(ParentElementNode node, @Nullable ChildElement childElement, SSEChannel channel,
                              ResourceManager resourceManager, @Nullable ListBuilder<UseEffectHookListNode> effectQueue,
                              Router router, FormIdLut formIdLut) {
        // Three cases: no old child, so a present element gets a fresh dirty node; the old child
        // matches the element type and is reused with the new element; otherwise the old subtree
        // is disposed and a node is created if an element is present.
        if (node.getChild() == null) {
            if (childElement != null) {
                ChildElementNode childNode = createNode(childElement);

                ElementTreeSupport.replaceChildren(node, childNode);

                node.getChild().setDirty(true);
                node.setDescendentDirty(true);
            }
        } else if (ElementType.match(node.getChild(), childElement)) {
            boolean dirty = node.getElement() != childElement;
            node.getChild().setElementUnchecked(childElement);
            node.getChild().setDirty(dirty);
            node.setDescendentDirty(dirty);
        } else {
            disposeTree(node.getChild(), channel, resourceManager, effectQueue, router, formIdLut);
            ElementTreeSupport.replaceChildren(node, null);

            if (childElement != null) {
                ChildElementNode childNode = createNode(childElement);

                ElementTreeSupport.replaceChildren(node, childNode);

                node.setDescendentDirty(true);
                childNode.setDirty(true);
            }
        }
    }

    private final TreeMap<String, ChildElementNode> keys = new TreeMap<>();
    private final ListBuilder<ChildElementNode> siblingsBuilder = new ListBuilder<>(ElementTreeSiblingsAccess.INSTANCE);

    private void prepareChildren(ParentElementNode node, List<ChildElement> childElements, SSEChannel channel,
                                 ResourceManager resourceManager, @Nullable ListBuilder<UseEffectHookListNode> effectQueue,
                                 Router router, FormIdLut formIdLut) {
        // Old keyed children are indexed by key; when two share a key only the first is indexed
        // and the others stay in the list as positional candidates.
        for (ChildElementNode child = node.getChild(); child != null; child = child.getNextSibling()) {
            if (child.getElement().getKey() != null) {
                if (!keys.containsKey(child.getElement().getKey())) {
                    keys.put(child.getElement().getKey(), child);
                }
            }
        }

        // Unlinking the indexed nodes leaves only positional candidates under the parent.
        for (ChildElementNode child : keys.values()) {
            ElementTreeSupport.remove(child);
        }
        // We keep keyless elements in the tree, and exhaust them as new elements are emitted

        // Then the new listing is constructed
        for (ChildElement childElement : childElements) {
            // For old [A key x, B, C] and new [D, E key x]: D takes B by position, E takes A by
            // key, and C is left over and disposed further down.
            ChildElementNode correspondingNode;
            if (childElement.getKey() == null) {
                correspondingNode = ElementTreeSupport.removeChild(node);
            } else {
                correspondingNode = keys.remove(childElement.getKey());
            }

            final ChildElementNode childNode;
            boolean clean = false;
            // No candidate means a new node; a candidate of another type is replaced and its
            // subtree disposed; a matching one is reused and counts as unchanged only when it
            // already holds this very element instance.
            if (correspondingNode == null) {
                childNode = createNode(childElement);
            } else if (ElementType.match(correspondingNode, childElement)) {
                childNode = correspondingNode;
                clean = correspondingNode.getElement() == childElement;
                childNode.setElementUnchecked(childElement);
            } else {
                childNode = createNode(childElement);
                disposeTree(correspondingNode, channel, resourceManager, effectQueue, router, formIdLut);
            }

            if (!clean) {
                childNode.setDirty(true);
                node.setDescendentDirty(true);
            }

            siblingsBuilder.append(childNode);
        }

        // Rank algorithm -- determine LCS then mark elements not in LCS as moved
        ArrayList<ChildElementNode> newOrder = new ArrayList<>();

        // Only reused nodes take part in move detection, since new nodes have no old position.
        for (ChildElementNode child = siblingsBuilder.getHead(); child != null; child = child.getNextSibling()) {
            if (!child.isNewNode()) {
                newOrder.add(child);
            }
        }

        // oldOrder holds the same nodes by previous position. Their LCS with the new order is a
        // largest set that kept its relative order, and only the rest are marked moved. E.g. old
        // A0 B1 C2, new C A B: the LCS is A B, so only C moves.
        ArrayList<ChildElementNode> oldOrder = new ArrayList<>(newOrder);
        oldOrder.sort(Comparator.comparing(ChildElementNode::getPosition));

        HashSet<@Nullable ChildElementNode> unmoved = new HashSet<>(Lcs.lcs(newOrder, oldOrder));

        int i = 0;
        for (ChildElementNode child = siblingsBuilder.getHead(); child != null; child = child.getNextSibling()) {
            // Positions are renumbered from 0 for every child, new ones included, so the next pass
            // compares against this order.
            child.setPosition(i);
            if (!child.isNewNode() && !unmoved.contains(child)) {
                child.setMoved(true);
                node.setDescendentDirty(true);
            }
            i++;
        }

        // replace children with new listing
        ChildElementNode unusedPositionalChildren = ElementTreeSupport.replaceChildren(node, siblingsBuilder.getHead());
        siblingsBuilder.reset();

        // The list returned by replaceChildren holds the old positional candidates that no new
        // element consumed.
        for (ChildElementNode child = unusedPositionalChildren; child != null; child = child.getNextSibling()) {
            disposeTree(child, channel, resourceManager, effectQueue, router, formIdLut);
        }

        for (ChildElementNode child : keys.values()) {
            disposeTree(child, channel, resourceManager, effectQueue, router, formIdLut);
        }

        // keys is a shared field and has to be empty before the next prepareChildren call.
        keys.clear();
    }

    private final TreeWalker<ElementNode> disposeWalker = new TreeWalker<>(ElementTreeAccess.INSTANCE);

    /**
     * Uses its own walker so the main traversal keeps its place, and disposes on EXIT so children
     * are torn down before their parent.
     */
    void disposeTree(ElementNode tree, SSEChannel channel, ResourceManager resourceManager, @Nullable ListBuilder<UseEffectHookListNode> effectQueue, Router router, FormIdLut formIdLut) {
        if (elementNodeLut == null) {
            throw new IllegalStateException();
        }
        disposeWalker.init(tree);
        while (disposeWalker.next()) {
            if (disposeWalker.getVisitType() == TreeWalker.VisitType.EXIT) {
                disposeNode(disposeWalker.getNode(), channel, resourceManager, effectQueue, router, formIdLut);
            }
        }
        disposeWalker.reset();
    }

    private void disposeNode(ElementNode node, SSEChannel channel, ResourceManager resourceManager,
                             @Nullable ListBuilder<UseEffectHookListNode> effectQueue,
                             Router router, FormIdLut formIdLut) {
        if (elementNodeLut == null) {
            throw new IllegalStateException();
        }

        // Each node leaves the lookup table; text nodes are then unmounted, tag nodes release
        // route, action, attributes and form id before being unmounted, and components dispose
        // their hooks.
        elementNodeLut.remove(node.getId());

        if (node instanceof TextElementNode textElementNode) {
            channel.unmountText(textElementNode.id);
        }
        if (node instanceof TagElementNode tagElementNode) {
            if (tagElementNode.attachedRoute != null) {
                channel.detachRoute(tagElementNode.id);
                tagElementNode.attachedRoute = null;
            }
            if (tagElementNode.isActionAttached) {
                channel.detachAction(tagElementNode.id);
                tagElementNode.isActionAttached = false;
            }
            for (String attr : tagElementNode.attrs.keySet()) {
                channel.removeAttribute(tagElementNode.id, attr);
            }
            if (tagElementNode.formId != null) {
                formIdLut.unregister(tagElementNode.formId);
                tagElementNode.formId = null;
            }
            channel.unmountElement(tagElementNode.id);
        }
        if (node instanceof ComponentElementNode componentElementNode) {
            DisposeHooks.disposeHooks(componentElementNode, resourceManager, effectQueue, router);
        }
    }
}
