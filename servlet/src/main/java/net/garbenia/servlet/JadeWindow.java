/*
 * Holds one browser window's component tree in one of two forms: a dehydrated form (stateTree plus
 * the serializable fields) or a live form (node tree, lookups, effect queue, helpers) that prepare
 * builds. Callers run prepare before action, navigate, reconcile, render or runEffects, since
 * those read fields that are null until then. Most changes follow one path: mutate state (an
 * action or a route change), reconcile into channel deltas, commit, then runEffects, which
 * alternates effect passes with reconciles until the queue is empty. passivate undoes prepare by
 * dehydrating the live tree into stateTree and clearing initialized, so the next prepare hydrates
 * again.
 */
package net.garbenia.servlet;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.UUID;

import net.garbenia.arbor.ListBuilder;
import net.garbenia.jade.FormActionData;

import org.jspecify.annotations.Nullable;

/**
 * Only the non-transient fields are serialized with the session: windowUUID, elementNodeIdSeq,
 * stateTree, channel and router.
 */
final class JadeWindow implements Serializable {

	final UUID windowUUID;

	/**
	 * Serialized with the window and passed to hydrate, reconcile and dehydrate, so node ids come
	 * from the same sequence before and after passivation.
	 */
	private final ElementNodeIdSequence elementNodeIdSeq = new ElementNodeIdSequence();

	// Root element tree, node ids, and listeners

	private @Nullable StateTreeNode stateTree;

	/**
	 * Null before the first prepare and after passivate; prepare rebuilds it from the given
	 * RootElement.
	 */
	private transient @Nullable RootElementNode rootElementNode = null;

	/**
	 * False after construction, after deserialization (a transient boolean) and after passivate;
	 * it gates the one-time hydration in prepare.
	 */
	transient boolean initialized = false;

	private transient @Nullable ElementNodeLut elementNodeLut;

	// State change reconciliation event log/queue

	final SSEChannel channel = new SSEChannel();

	// Asset reference data

	private transient @Nullable ResourceManager resourceManager;

	// Effects to be run after reconcile

	private transient ListBuilder<UseEffectHookListNode> effectQueue;

	// Effect runner and reconciler

	private transient Effecter effecter;
	private transient Reconciler reconciler;

	// UseContext

	transient ConnectionManager connectionManager;
	private transient WindowScheduler scheduler;
	final Router router;

	// Services

	transient ServletContext servletContext;
	private transient HttpSession.Accessor servletSessionAccessor;

	private transient SessionAttributeEventBus sessionAttributeEventBus;

	// Navigation

	transient NavigatorImpl navigator;

	// Id-based queries

	transient FormIdLut formIdLut;

	/**
	 * Only the id and the initial route are set here; everything else is built by prepare.
	 */
	JadeWindow(
			UUID windowUUID,
			String initialRoute
	) {
		this.windowUUID = windowUUID;
		this.router = new Router(initialRoute);
	}

	void prepare(RootElement rootElement, Hydrator hydrator, ResourceManager resourceManager, Scheduler scheduler, ServletContext servletContext, HttpSession.Accessor servletSessionAccessor, SessionAttributeEventBus sessionAttributeEventBus) {
		// Repeated calls do nothing until passivate clears initialized, so each request handler
		// can call prepare unconditionally.
		if (!initialized) {
			// Hydrate the window from the dehydrated state tree, if any

			router.init();
			this.navigator = new NavigatorImpl(router);

			this.connectionManager = new ConnectionManager();

			this.resourceManager = resourceManager;

			this.elementNodeLut = new ElementNodeLut();

			this.rootElementNode = new RootElementNode(rootElement);

			this.effectQueue = new ListBuilder<>(EffectQueueAccess.INSTANCE);

			this.effecter = new Effecter();
			this.reconciler = new Reconciler();

			this.scheduler = new WindowScheduler(scheduler, this);

			this.servletContext = servletContext;
			this.servletSessionAccessor = servletSessionAccessor;
			this.sessionAttributeEventBus = sessionAttributeEventBus;

			this.formIdLut = new FormIdLut();
			// stateTree is null for a new window, and holds the dehydrated tree when the window
			// was passivated earlier.
			hydrator.hydrate(
					rootElementNode,
					stateTree,
					elementNodeIdSeq,
					elementNodeLut,
					channel,
					resourceManager,
					effectQueue,
					connectionManager,
					this.scheduler,
					this.router,
					servletContext,
					servletSessionAccessor,
					this.sessionAttributeEventBus,
					this.navigator,
					formIdLut
			);
			// The live tree now holds the state; passivate writes a fresh stateTree the next time
			// it runs.
			this.stateTree = null;
			this.initialized = true;
		}
	}

	void action(long elementNodeId, FormActionData actionData) {
		if (elementNodeLut == null) {
			throw new IllegalStateException();
		}
		if (rootElementNode == null) {
			throw new IllegalStateException();
		}
		if (resourceManager == null) {
			throw new IllegalStateException();
		}
		// An unknown id, a non-tag node or a tag with no action modifier skips the action, but the
		// reconcile below still runs.
		ElementNode targetElementNode = elementNodeLut.getElementById(elementNodeId);
		if (targetElementNode != null) {
			if (targetElementNode instanceof TagElementNode tagNode) {
				JActionHtmlModifier jActionModifier = tagNode.element.getJActionModifier();
				if (jActionModifier != null) {
					try {
						jActionModifier.getAction().action(actionData);
					} catch (Exception caught) {
						// The application's exception is logged and swallowed, so the state
						// changes made before it are still reconciled.
						servletContext.log("An exception was thrown by FormAction#action of " + jActionModifier.getAction() + ".", caught);
					}
				}
			}
		}
		reconcile();
	}

	/**
	 * Must follow prepare: before it, the node tree, lookups and helpers passed here are null.
	 */
	void reconcile() {
		this.reconciler.reconcile(
				this.rootElementNode,
				this.elementNodeIdSeq,
				this.elementNodeLut,
				this.channel,
				this.resourceManager,
				this.effectQueue,
				this.connectionManager,
				this.scheduler,
				this.router,
				this.servletContext,
				this.servletSessionAccessor,
				this.sessionAttributeEventBus,
				this.navigator,
				this.formIdLut
		);
	}

	void render(
			@Nullable String eventStreamPath,
			String pagePath,
			String navigateCommandPath,
			String enhancedActionPath,
			@Nullable String jsBundlePath,
			PrintWriter writer,
			Renderer renderer
	) throws IOException {
		if (rootElementNode == null) {
			throw new IllegalStateException();
		}

		// Commit any pending deltas so that order is preserved.
		this.channel.commit();

		// On the first render, freeze the current event id as the
		// origin for the window channel.
		this.channel.initialRenderCompletedAtId.compareAndSet(
				-1L,
				this.channel.nextEventId.get()
		);

		// The page is written for the router's current route, after the pending deltas were
		// committed and the channel origin fixed.
		renderer.render(
				this.rootElementNode,
				this.windowUUID,
				eventStreamPath,
				pagePath,
				navigateCommandPath,
				enhancedActionPath,
				jsBundlePath,
				this.router.getRoute(),
				writer
		);
	}

	void runEffects() {
		if (elementNodeLut == null) {
			throw new IllegalStateException();
		}
		if (rootElementNode == null) {
			throw new IllegalStateException();
		}
		if (resourceManager == null) {
			throw new IllegalStateException();
		}
		// Run effects until there are no more effects. Why:
		//   1. Effects can mutate client state.
		//   2. Effects can themselves enqueue cascading effects.
		while (effectQueue.getHead() != null) {
			// Each pass runs the queued effects; the loop ends only once a reconcile enqueues no
			// further effects.
			effecter.run(effectQueue, servletContext);

			// Reconcile the state changes made by this pass of effects.
			reconcile();
		}
	}

	void passivate(Dehydrator dehydrator) {
		// A window never prepared or already passivated is left as it is, so enforceWindowLimits
		// and session passivation can both call this without dehydrating twice.
		if (!initialized) {
			return;
		}
		// Cleared before the checks, so the next prepare hydrates from stateTree.
		this.initialized = false;
		if (this.resourceManager == null) {
			throw new IllegalStateException();
		}
		if (this.rootElementNode == null) {
			throw new IllegalStateException();
		}
		if (this.elementNodeLut == null) {
			throw new IllegalStateException();
		}
		this.stateTree = dehydrator.dehydrate(
				this.rootElementNode,
				this.elementNodeIdSeq,
				this.elementNodeLut,
				this.channel,
				this.resourceManager,
				this.connectionManager,
				this.scheduler,
				this.router,
				this.servletContext,
				this.servletSessionAccessor,
				this.sessionAttributeEventBus,
				this.navigator,
				this.formIdLut
		);
		// The live structures are released here; the next prepare rebuilds them from stateTree.
		this.elementNodeLut = null;
		this.rootElementNode = null;
		// The open SSE connection is terminated, but the channel keeps its reference until connect
		// replaces it.
		if (this.channel.connection != null) {
			this.channel.connection.terminate();
		}
		this.connectionManager = null;
	}

	/**
	 * A route modifier on the given node overrides route. back marks back/forward: the page is not
	 * pushed and the given scroll position is restored. With no route, nothing changes and nothing
	 * is reconciled.
	 */
	void navigate(@Nullable Long elementNodeId, @Nullable String route, boolean back, float scrollX, float scrollY) {
		if (elementNodeLut == null) {
			throw new IllegalStateException();
		}
		if (rootElementNode == null) {
			throw new IllegalStateException();
		}
		if (resourceManager == null) {
			throw new IllegalStateException();
		}
		// A route modifier on the clicked node wins over the route the client sent.
		if (elementNodeId != null) {
			ElementNode targetElementNode = elementNodeLut.getElementById(elementNodeId);
			if (targetElementNode != null) {
				if (targetElementNode instanceof TagElementNode tagNode) {
					RouteHtmlModifier routeModifier = tagNode.element.getRouteModifier();
					if (routeModifier != null) {
						route = routeModifier.getRoute();
					}
				}
			}
		}

		// With no route, no reconcile, commit or effect run happens.
		if (route == null) {
			return;
		}

		router.setRoute(route);
		// Reconcile the tree for the new route
		reconcile();
		// Back/forward leaves the history as it is, so no page is pushed.
		if (!back) {
			this.channel.pushPage(route);
		}
		// Forward/back navigation restores the given scroll position;
		// any other navigation scrolls to the top.
		this.channel.scrollTo(
				back ? scrollX : 0,
				back ? scrollY : 0
		);
		this.channel.commit();
		this.runEffects();
		this.channel.commit();
		// Each destination set by an effect is pushed as a new page at scroll 0,0; the loop
		// repeats while effects keep setting one.
		while (this.navigator.destination != null) {
			// Follow navigations requested by effects
			String destination = this.navigator.destination;
			this.navigator.destination = null;
			this.servletContext.log(
					"The client navigated to a page (" +
							"via forward/back " +
							"or link interaction), " +
							"then an *effect* " +
							"performed a server-initiated navigation " +
							"from the requested page to a different " +
							"page. " +
							"Navigations within effects are observable " +
							"by clients which are push-capable (this one " +
							"may or may not be). " +
							"To make sure this web application is " +
							"compatible with clients which are not " +
							"push-capable, consider moving this navigation " +
							"from an effect to an action.");

			// Example: back to "/a" at scroll (0, 300) whose effect sets "/b": the channel gets
			// scrollTo(0, 300), then pushPage("/b") and scrollTo(0, 0), and the router ends on
			// "/b".
			router.setRoute(destination);
			reconcile();
			this.channel.pushPage(destination);
			// default scroll to top, always
			this.channel.scrollTo(0f, 0f);
			this.channel.commit();
			this.runEffects();
			this.channel.commit();
		}
	}

}
