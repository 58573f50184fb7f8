package net.garbenia.servlet;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.garbenia.arbor.ListBuilder;
import net.garbenia.arbor.TreeWalker;
import net.garbenia.jade.Component;
import net.garbenia.jade.JadeElement;
import net.garbenia.jade.Navigator;
import net.garbenia.jade.spi.JadeScope;

import org.jspecify.annotations.Nullable;

// walks the element tree, reconciles it with the prior state tree and sends the resulting DOM changes to the channel
final class Hydrator {

    private final TreeWalker<ElementNode> walker = new TreeWalker<>(ElementTreeAccess.INSTANCE);

    private final ComponentScopeImpl componentScope = new ComponentScopeImpl();

    /**
     * The top entry is the next unmatched state sibling at the current depth, or null when there
     * is no prior state there. ENTER always pushes once and EXIT always pops once, so the depth is
     * the walker depth plus one.
     */
    private final LinkedList<@Nullable StateTreeNode> stateTreeCursorStack = new LinkedList<>();

    private final DomPositionUpdater domPositionUpdater = new DomPositionUpdater();

    void hydrate(final RootElementNode rootNode,
                 final @Nullable StateTreeNode stateTree,
                 final ElementNodeIdSequence elementNodeIdSequence,
                 final ElementNodeLut elementNodeLut,
                 final SSEChannel channel,
                 final ResourceManager resourceManager,
                 final ListBuilder<UseEffectHookListNode> effectQueue,
                 final ConnectionManager connectionManager,
                 final WindowScheduler scheduler,
                 final Router router,
                 final ServletContext servletContext,
                 final HttpSession.Accessor servletSessionAccessor,
                 final SessionAttributeEventBus sessionAttributeEventBus,
                 final Navigator navigator,
                 final FormIdLut formIdLut) {
        // iterate element tree depth-first

        // initialize the stack and the position updater
        stateTreeCursorStack.push(stateTree);
        domPositionUpdater.init();
        walker.init(rootNode);
        while (walker.next()) {
            // Every visit goes to the position updater, ENTER and EXIT alike, before any mount or
            // unmount is sent.
            domPositionUpdater.visit(walker);
            switch (walker.getVisitType()) {
                case ENTER -> {
                    // get the state node at the cursor
                    @Nullable StateTreeNode stateTreeNode = null;
                    final var stateTreeCursor = stateTreeCursorStack.peek();
                    // No prior state at this position, so every descendant gets null as well and
                    // is mounted fresh.
                    if (stateTreeCursor == null) {
                        stateTreeCursorStack.push(null);
                    }
                    else {
                        stateTreeNode = stateTreeCursor;
                        // move the state cursor to the next sibling
                        LinkedListExt.replaceFirst(stateTreeCursorStack, stateTreeCursor.nextSibling);
                        stateTreeCursorStack.push(stateTreeNode.child);
                    }

                    // initialize the id -> either read from state tree or create a new one
                    final long elementNodeId = stateTreeNode == null
                            ? elementNodeIdSequence.pop()
                            : stateTreeNode.id;
                    walker.getNode().setId(elementNodeId);

                    // make this node available for external event processing
                    elementNodeLut.put(elementNodeId, walker.getNode());

                    // initialize fields, mount, etc., by node type
                    switch (walker.getNode()) {
                        case final ComponentElementNode node ->
                                enterComponentNode(
                                        node,
                                        stateTreeNode,
                                        channel,
                                        resourceManager,
                                        effectQueue,
                                        connectionManager,
                                        scheduler,
                                        router,
                                        servletContext,
                                        servletSessionAccessor,
                                        sessionAttributeEventBus,
                                        navigator);
                        case final FragmentElementNode node -> enterFragmentNode(node, stateTreeNode, channel);
                        case final KeyElementNode node -> enterKeyNode(node, stateTreeNode, channel);
                        case final RootElementNode node -> enterRootNode(node, stateTreeNode, channel);
                        case final TagElementNode node -> enterTagNode(node, stateTreeNode, channel, formIdLut);
                        case final TextElementNode node -> enterTextNode(node, stateTreeNode, channel);
                    }
                }
                case EXIT -> {
                    // unmount unused tail of state tree
                    unmountUnusedTail(channel);

                    // pop state tree stack
                    stateTreeCursorStack.pop();

                    // the node is no longer new
                    walker.getNode().setNewNode(false);
                }
            }
        }

        // unset the stack and the position updater
        stateTreeCursorStack.pop();
        domPositionUpdater.reset();
    }

    /**
     * A component is not a DOM node. It is invoked inside a component scope that gives hooks the
     * prior states, and its single resulting element becomes its child.
     */
    private void enterComponentNode(
            final ComponentElementNode node,
            final @Nullable StateTreeNode stateTreeNode,
            final SSEChannel channel,
            final ResourceManager resourceManager,
            final ListBuilder<UseEffectHookListNode> effectQueue,
            final ConnectionManager connectionManager,
            final WindowScheduler scheduler,
            final Router router,
            final ServletContext servletContext,
            final HttpSession.Accessor servletSessionAccessor,
            final SessionAttributeEventBus sessionAttributeEventBus,
            final Navigator navigator) {
        // update transient fields
        node.component = node.element.component;
        node.props = node.element.props;

        // skip if this node is new
        @Nullable StateListNode<?> priorStates = null;
        if (stateTreeNode != null) {
            // if the existing implementation is still compatible with the new one, we may keep the states of the node
            if (stateTreeNode.component != null && sameImplementation(stateTreeNode.component,
                    node.element.component)) {
                // the state list builder is initiated with them below, so users can retrieve their data
                priorStates = stateTreeNode.states;
            }
        }

        // evaluate the component
        @Nullable JadeElement element = null;
        // enter component scope
        componentScope.resourceManager = resourceManager;
        componentScope.componentNode = node;
        componentScope.stateListBuilder.init(priorStates);
        componentScope.effectQueue = effectQueue;
        componentScope.connectionManager = connectionManager;
        componentScope.scheduler = scheduler;
        componentScope.router = router;
        componentScope.servletContext = servletContext;
        componentScope.servletSessionAccessor = servletSessionAccessor;
        componentScope.sessionAttributeEventBus = sessionAttributeEventBus;
        componentScope.navigator = navigator;
        componentScope.hydrating = true;
        // The scope values are set only for the duration of invoke, so hooks called outside of
        // rendering do not see this component.
        JadeScope.VALUE.set(JadeScopeImpl.INSTANCE);
        ComponentScopeImpl.VALUE.set(componentScope);
        try {
            element = node.element.invoke();
        }
        catch (final Exception caught) {
            servletContext.log("An exception was thrown by Component#component of " +
                                       node.element.component + ". This component's child will not be mounted.",
                               caught);
        }

        // exit component scope
        JadeScope.VALUE.remove();
        ComponentScopeImpl.VALUE.remove();

        componentScope.stateListBuilder.reset();
        // The hook list head must be read before the builder is reset.
        node.hooks = componentScope.hookListBuilder.getHead();
        componentScope.hookListBuilder.reset();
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
        componentScope.hydrating = false;

        // evaluate the element to a node
        final @Nullable ChildElementNode childNode = Optional.ofNullable(element)
                .map(ElementNodeFactory.INSTANCE::createNode)
                .orElse(null);

        // replace our child with the new one
        ElementTreeSupport.replaceChildren(node, childNode);

        var unmountedDomTree = false;
        // unmount if necessary
        // if the prior state is representing DOM nodes, it was a text node or tag
        // this always means it is a new type of node and must be unmounted and replaced
        if (stateTreeNode != null && stateTreeNode.isDomRepresented) {
            unmountDomTree(stateTreeNode, channel);
            unmountedDomTree = true;
        }

        // drop the child state tree if the component requested it
        if (stateTreeNode != null && componentScope.invalidateChildStateTree) {
            final StateTreeNode child = stateTreeCursorStack.peek();
            LinkedListExt.replaceFirst(stateTreeCursorStack, null);
            // A subtree already unmounted above is not walked a second time.
            if (!unmountedDomTree && child != null) {
                unmountDomTree(child, channel);
            }
        }

        // The scope is shared by every component in the walk, so the flag must be cleared before
        // the next component is entered.
        componentScope.invalidateChildStateTree = false;
    }

    /**
     * A restored lambda or method reference never equals the live one, so components that are not
     * equal are compared by their serialized forms: the same implementation with the same captured
     * values.
     */
    private static boolean sameImplementation(final Component<?> prior, final Component<?> next) {
        if (prior.equals(next)) {
            return true;
        }
        final var priorBytes = new ByteArrayOutputStream();
        final var nextBytes = new ByteArrayOutputStream();
        try (var priorOut = new ObjectOutputStream(priorBytes); var nextOut = new ObjectOutputStream(nextBytes)) {
            priorOut.writeObject(prior);
            nextOut.writeObject(next);
        } catch (final IOException caught) {
            return false;
        }
        return Arrays.equals(priorBytes.toByteArray(), nextBytes.toByteArray());
    }

    private void enterFragmentNode(
            final FragmentElementNode node,
            final @Nullable StateTreeNode stateTreeNode,
            final SSEChannel channel) {
        prepareChildren(node, node.element.getChildren());

        // if the prior state was dom represented -> unmount
        if (stateTreeNode != null && stateTreeNode.isDomRepresented) {
            unmountDomTree(stateTreeNode, channel);
        }
    }

    private void enterKeyNode(final KeyElementNode node, final @Nullable StateTreeNode stateTreeNode,
                              final SSEChannel channel) {
        // create our child
        final ChildElementNode childNode = ElementNodeFactory.INSTANCE.createNode(node.element.child);
        // replace our child with the new one
        ElementTreeSupport.replaceChildren(node, childNode);

        // if they are not the same type of node -> unmount
        if (stateTreeNode != null && stateTreeNode.isDomRepresented) {
            unmountDomTree(stateTreeNode, channel);
        }
    }

    private void enterRootNode(final RootElementNode node, final @Nullable StateTreeNode stateTreeNode,
                               final SSEChannel channel) {
        // update our child to the new one
        final ChildElementNode childNode = ElementNodeFactory.INSTANCE.createNode(node.element.child);
        // The root must arrive without children. A second call with the same root throws here.
        final ChildElementNode prevChildren = ElementTreeSupport.replaceChildren(node, childNode);
        // assert expected state
        if (prevChildren != null) {
            throw new IllegalStateException();
        }

        // if they are not the same type of node -> unmount
        if (stateTreeNode != null && stateTreeNode.isDomRepresented) {
            unmountDomTree(stateTreeNode, channel);
        }
    }

    private void enterTagNode(final TagElementNode node, final @Nullable StateTreeNode stateTreeNode,
                              final SSEChannel channel, final FormIdLut formIdLut) {
        // diff if necessary
        if (stateTreeNode != null && stateTreeNode.isDomRepresented) {
            // Same tag name: the element is patched in place. Keys missing from the new attributes
            // are removed, and new or changed values are sent. Equal values send nothing.
            if (Objects.equals(stateTreeNode.htmlElementName, node.element.getHtmlElement().name())) {
                // diff
                // remove unused dom attributes
                for (final var attr : stateTreeNode.attrs.entrySet()) {
                    if (!node.element.getAttrs().containsKey(attr.getKey())) {
                        channel.removeAttribute(stateTreeNode.id, attr.getKey());
                    }
                }

                // change or add dom attributes
                for (final var attr : node.element.getAttrs().entrySet()) {
                    if (stateTreeNode.attrs.containsKey(attr.getKey())) {
                        final boolean same =
                                Objects.equals(stateTreeNode.attrs.get(attr.getKey()), attr.getValue());

                        // only set if it's different
                        if (!same) {
                            channel.setAttribute(stateTreeNode.id, attr.getKey(), attr.getValue());
                        }
                    }
                    else {
                        channel.setAttribute(stateTreeNode.id, attr.getKey(), attr.getValue());
                    }
                }

                // unregister and register actions and routes
                if (!stateTreeNode.isActionAttached && node.element.getJActionModifier() != null) {
                    // node.id equals stateTreeNode.id here because the id was taken from the state
                    // at ENTER.
                    channel.attachAction(node.id);
                }
                if (stateTreeNode.isActionAttached && node.element.getJActionModifier() == null) {
                    channel.detachAction(node.id);
                }
                final var currRoute = Optional.ofNullable(stateTreeNode.attachedRoute);
                final var nextRoute = Optional.ofNullable(node.element.getRouteModifier())
                        .map(RouteHtmlModifier::getRoute);
                // Routes are compared as Optionals, so null against null means no change. A
                // changed route is detached before the new one is attached.
                if (!currRoute.equals(nextRoute)) {
                    if (currRoute.isPresent()) {
                        channel.detachRoute(stateTreeNode.id);
                    }
                    if (nextRoute.isPresent()) {
                        channel.attachRoute(stateTreeNode.id, nextRoute.get());
                    }
                }
            }
            else {
                // mount
                // the element type changed -> unmount the prior dom tree
                unmountDomTree(stateTreeNode, channel);
                channel.mountElement(node);
                // apply dom attributes
                for (final var attr : node.element.getAttrs().entrySet()) {
                    channel.setAttribute(node.id, attr.getKey(), attr.getValue());
                }
                if (node.element.getJActionModifier() != null) {
                    channel.attachAction(node.id);
                }
                if (node.element.getRouteModifier() != null) {
                    channel.attachRoute(node.id, node.element.getRouteModifier().getRoute());
                }
            }
        }
        else {
            // mount
            channel.mountElement(node);
            // apply dom attributes
            for (final var attr : node.element.getAttrs().entrySet()) {
                channel.setAttribute(node.id, attr.getKey(), attr.getValue());
            }
            if (node.element.getJActionModifier() != null) {
                channel.attachAction(node.id);
            }
            if (node.element.getRouteModifier() != null) {
                channel.attachRoute(node.id, node.element.getRouteModifier().getRoute());
            }
        }

        // set transient fields
        node.isActionAttached = node.element.getJActionModifier() != null;
        node.htmlElement = node.element.getHtmlElement();
        node.attrs = node.element.getAttrs();
        node.attachedRoute = node.element.getRouteModifier() == null
                ? null
                : node.element.getRouteModifier().getRoute();
        // Only tags with a form id modifier are registered in the form id lookup table.
        if (node.element.getFormIdModifier() != null) {
            node.formId = node.element.getFormIdModifier().getFormId();
            formIdLut.register(node.formId, node.id);
        }

        // fill with children
        prepareChildren(node, node.element.getChildren());
    }

    private void enterTextNode(
            final TextElementNode node,
            final @Nullable StateTreeNode stateTreeNode,
            final SSEChannel diffChannel) {
        // if the prior state is dom represented, diff
        if (stateTreeNode != null && stateTreeNode.isDomRepresented) {
            // if this is a text node -> diff
            if (stateTreeNode.htmlElementName == null) {
                // if the texts are not the same -> change
                if (!Objects.equals(stateTreeNode.text, node.element.value)) {
                    // Text is changed by unmounting and remounting under the same id. Nothing is
                    // sent when the text is equal.
                    diffChannel.unmountText(node.id);
                    diffChannel.mountText(node);
                }
            }
            else {
                unmountDomTree(stateTreeNode, diffChannel);
                diffChannel.mountText(node);
            }
        }
        else {
            // mount
            diffChannel.mountText(node);
        }

        // update transient fields
        node.text = node.element.value;
    }

    private final ListBuilder<ChildElementNode> siblingsBuilder = new ListBuilder<>(
            ElementTreeSiblingsAccess.INSTANCE);

    /**
     * Builds fresh child nodes with positions 0, 1, 2 and so on in list order. The builder is a
     * shared field, so it is reset after each use.
     */
    private void prepareChildren(final ParentElementNode node, final List<ChildElement> childElements) {
        var i = 0;
        for (final ChildElement childElement : childElements) {
            // create element
            final ChildElementNode childNode = ElementNodeFactory.INSTANCE.createNode(childElement);
            childNode.setPosition(i);
            siblingsBuilder.append(childNode);

            i++;
        }

        // wire up
        final var prevChildren = ElementTreeSupport.replaceChildren(node, siblingsBuilder.getHead());
        // The parent must have had no children before this call.
        if (prevChildren != null) {
            throw new IllegalStateException();
        }

        // reset
        siblingsBuilder.reset();
    }

    // walker over the state subtrees that get unmounted
    private final TreeWalker<StateTreeNode> unmountTreeWalker = new TreeWalker<>(StateTreeAccess.INSTANCE);

    private void unmountUnusedTail(final SSEChannel channel) {
        while (true) {
            // if stateCursor is null, we don't have anything to unmount
            final var peeked = stateTreeCursorStack.peek();
            if (peeked == null) {
                break;
            }

            // advance the cursor, then unmount the unused state
            LinkedListExt.replaceFirst(stateTreeCursorStack, peeked.nextSibling);
            unmountDomTree(peeked, channel);
        }
    }

    private void unmountDomTree(final StateTreeNode subtree, final SSEChannel channel) {
        unmountTreeWalker.init(subtree);
        while (unmountTreeWalker.next()) {
            final StateTreeNode node = unmountTreeWalker.getNode();
            // Work happens only on EXIT, so descendants are unmounted before their parents.
            if (unmountTreeWalker.getVisitType() == TreeWalker.VisitType.EXIT) {
                // only tag or text states are represented in the dom
                if (!node.isDomRepresented) {
                    // Component, fragment, key and root states send nothing, but their descendants
                    // are still visited.
                    continue;
                }
                // Clearing the flag makes a later walk over the same state a no-op for this node.
                node.isDomRepresented = false;

                if (node.htmlElementName == null) {
                    channel.unmountText(node.id);
                }
                else {
                    // Route, action and attributes are cleared before the element itself is
                    // unmounted.
                    if (node.attachedRoute != null) {
                        channel.detachRoute(node.id);
                        node.attachedRoute = null;
                    }
                    if (node.isActionAttached) {
                        channel.detachAction(node.id);
                        node.isActionAttached = false;
                    }
                    if (node.attrs != null) {
                        for (final var attr : node.attrs.keySet()) {
                            channel.removeAttribute(node.id, attr);
                        }
                    }
                    channel.unmountElement(node.id);
                }
            }
        }
    }
}
