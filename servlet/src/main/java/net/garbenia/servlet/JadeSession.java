package net.garbenia.servlet;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpSessionActivationListener;
import jakarta.servlet.http.HttpSessionBindingEvent;
import jakarta.servlet.http.HttpSessionBindingListener;
import jakarta.servlet.http.HttpSessionEvent;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.garbenia.jade.FormActionData;

import org.jspecify.annotations.Nullable;

/**
 * Per-session state: the windows plus transient helpers that init rebuilds on construction and on
 * activation. Every non-private method is synchronized on this object, so requests, connects and
 * lifecycle events for one session run one at a time; valueUnbound and sessionWillPassivate take
 * the lock only after the scheduler has stopped.
 */
final class JadeSession implements Serializable, HttpSessionActivationListener, HttpSessionBindingListener {

	// A session may own several windows (e.g. one per browser tab). Windows
	// are identified by a random UUID and kept in insertion order, so the
	// oldest windows are evicted first when the window limit is exceeded.
	final LinkedHashMap<UUID, JadeWindow> windows = new LinkedHashMap<>();

	// Each session creates its own Hydrator.
	private transient @Nullable Hydrator hydrator;

	// Each session creates its own Dehydrator.
	private transient @Nullable Dehydrator dehydrator;

	// Each session creates its own Renderer.
	private transient @Nullable Renderer renderer;

	// Each session creates and starts its own scheduler.
	private transient @Nullable Scheduler scheduler;

	/**
	 * Set by sessionWillPassivate so that later connect calls return false. Being transient, it
	 * reads false in a deserialized copy.
	 */
	private transient boolean passivated;

	transient SessionAttributeEventBus sessionAttributeEventBus;

	JadeSession() {
		init();
	}

	/**
	 * Transient fields are null after deserialization, so sessionDidActivate runs this again. The
	 * scheduler is started only after every helper field is set.
	 */
	private synchronized void init() {
		hydrator = new Hydrator();
		dehydrator = new Dehydrator();
		renderer = new Renderer();
		scheduler = new Scheduler(this);
		sessionAttributeEventBus = new SessionAttributeEventBus();
		scheduler.start();
	}

	/**
	 * Stops and drains the scheduler before any window is dehydrated. Unlike sessionWillPassivate,
	 * this leaves passivated false.
	 */
	public void valueUnbound(HttpSessionBindingEvent event) {
		if (scheduler == null) {
			throw new IllegalStateException();
		}
		// Stopped before the session lock is taken: stop waits for the running batch, which
		// holds or waits for that lock.
		scheduler.stop();
		synchronized (this) {
			scheduler.drain();
			if (dehydrator == null) {
				throw new IllegalStateException();
			}
			for (JadeWindow window : windows.values()) {
				window.passivate(dehydrator);
			}
		}
	}

	/**
	 * Same teardown as valueUnbound, then marks the session passivated so connect refuses new
	 * connections.
	 */
	public void sessionWillPassivate(HttpSessionEvent event) {
		if (scheduler == null) {
			throw new IllegalStateException();
		}
		scheduler.stop();
		synchronized (this) {
			scheduler.drain();
			if (dehydrator == null) {
				throw new IllegalStateException();
			}
			for (JadeWindow window : windows.values()) {
				window.passivate(dehydrator);
			}
			passivated = true;
		}
	}

	public synchronized void sessionDidActivate(HttpSessionEvent event) {
		init();
	}

	/**
	 * Attaches an event-stream connection to an existing window. Returns false when the session is
	 * passivated or the window id is unknown; no replacement window is created here.
	 */
	synchronized boolean connect(UUID windowId, RootElement rootElement, ResourceManager resourceManager, @Nullable Long lastEventId, SSEConnection connection, String pagePath, String navigateCommandPath, String enhancedActionPath, ServletContext servletContext, HttpSession.Accessor servletSessionAccessor) throws IOException {
		if (passivated) {
			return false;
		}
		JadeWindow window = this.windows.get(windowId);
		if (window == null) {
			servletContext.log("Client requested SSE connection to window " + windowId + " but no window with that id exists. This might means the session expired while the client was still using the application. It might also be that the client exhausted its window capacity, and this window was garbage collected. Consider extending the session timeout or raising the window capacity. This was likely  disruptive/jarring to the user.");
			return false;
		}
		// A window holds at most one connection, so a reconnect replaces the old one.
		if (window.channel.connection != null) {
			// Terminate any existing connection.
			window.channel.connection.terminate();
			window.channel.connection = null;
		}
		// The client's next expected event id. Example: a last event id of 41 means it expects 42;
		// with none it resumes from the id frozen at the first render. If the server's next id is
		// also 42, no repaint is needed.
		long clientNextEventId = Optional.ofNullable(lastEventId)
				.map(eventId -> eventId + 1L)
				.orElseGet(window.channel.initialRenderCompletedAtId::get);
		long serverNextEventId = window.channel.nextEventId.get();
		boolean upToDate = clientNextEventId == serverNextEventId;
		if (upToDate) {
			// The client has every event, so attach the connection right away
			window.channel.connection = connection;
			window.channel.connection.ping();
		}
		if (hydrator == null) {
			throw new IllegalStateException();
		}
		if (scheduler == null) {
			throw new IllegalStateException();
		}
		// Must run before render and runEffects, which throw unless the window has been prepared.
		window.prepare(rootElement, hydrator, resourceManager, scheduler, servletContext, servletSessionAccessor, sessionAttributeEventBus);

		// If the client is behind the server, repaint the whole window
		// for the current route.
		if (!upToDate) {
			StringWriter buf = new StringWriter();

			window.render(
					null,
					pagePath,
					navigateCommandPath,
					enhancedActionPath,
					null,
					new PrintWriter(buf),
					renderer
			);

			// render has already committed pending deltas. Anything still uncommitted is discarded
			// below, since the full document supersedes it.
			window.channel.connection = connection;
			window.channel.connection.ping();

			// Replace the client's document and route with the current state
			window.channel.discard();
			window.channel.replaceAll(buf.toString());
			window.channel.replaceRoute(window.router.route);
			window.channel.commit();
		}
		// Marked connected once the client is up to date. Listeners that reread on connect mark
		// their components dirty, so the window is reconciled before pending effects run (these
		// may reconcile and enqueue further effects); the termination handler set below marks it
		// disconnected again.
		window.connectionManager.setConnected();
		window.reconcile();
		window.channel.commit();
		window.runEffects();
		window.channel.commit();

		connection.setTerminationHandler(window.connectionManager::setDisconnected);

		return true;
	}

	/**
	 * Returns false for an unknown window; unlike action, no replacement window is created.
	 */
	synchronized boolean navigate(RootElement rootElement, ResourceManager resourceManager, UUID windowId, @Nullable Long elementNodeId, @Nullable String route, boolean back, ServletContext servletContext, HttpSession.Accessor servletSessionAccessor, float scrollX, float scrollY) {
		if (!this.windows.containsKey(windowId)) {
			return false;
		}
		JadeWindow window = this.windows.get(windowId);
		if (hydrator == null) {
			throw new IllegalStateException();
		}
		if (scheduler == null) {
			throw new IllegalStateException();
		}
		window.prepare(
				rootElement,
				hydrator,
				resourceManager,
				scheduler,
				servletContext,
				servletSessionAccessor,
				sessionAttributeEventBus
		);
		window.navigate(elementNodeId, route, back, scrollX, scrollY);
		return true;
	}

	enum ActionEnhancedResult {
		EXECUTED,
		WINDOW_DOES_NOT_EXIST
	}

	/**
	 * Action from a push-capable client: results are committed to the channel instead of written
	 * to a response, so navigations requested by effects can still be followed.
	 */
	synchronized ActionEnhancedResult actionEnhanced(UUID windowId, long elementNodeId, FormActionData actionData, RootElement rootElement, ResourceManager resourceManager, ServletContext servletContext, HttpSession.Accessor servletSessionAccessor) {
		if (!this.windows.containsKey(windowId)) {
			return ActionEnhancedResult.WINDOW_DOES_NOT_EXIST;
		}
		JadeWindow window = this.windows.get(windowId);

		// Reset the channel for the element that triggered the action
		window.channel.reset(elementNodeId);

		if (hydrator == null) {
			throw new IllegalStateException();
		}
		if (scheduler == null) {
			throw new IllegalStateException();
		}
		window.prepare(rootElement, hydrator, resourceManager, scheduler, servletContext, servletSessionAccessor, sessionAttributeEventBus);
		window.action(elementNodeId, actionData);

		// Commit the deltas produced by the action
		window.channel.commit();

		window.runEffects();
		window.channel.commit();

		// Follow any navigations requested by the action or its effects
		while (window.navigator.destination != null) {
			String destination = window.navigator.destination;
			// Cleared before following, so the loop ends unless the new route's reconcile or
			// effects request another navigation.
			window.navigator.destination = null;
			window.channel.pushPage(destination);
			window.router.setRoute(destination);
			window.reconcile();
			window.channel.commit();
			window.runEffects();
			window.channel.commit();
		}
		return ActionEnhancedResult.EXECUTED;
	}

	/**
	 * Native form post. An unknown window id gets a fresh window on the submitted route. The
	 * response is either a redirect or the rendered page, and effects run after it is written.
	 */
	synchronized void action(UUID windowId, @Nullable Long elementNodeId, FormActionData actionData, RootElement rootElement, ResourceManager resourceManager, String eventStreamPath, String pagePath, String navigateCommandPath, String asyncActionPath, String jsBundlePath, ServletContext servletContext, HttpSession.Accessor servletSessionAccessor, HttpServletRequest request, HttpServletResponse response, String route, @Nullable String formId) throws IOException {
		boolean isNewWindow = false;
		if (!this.windows.containsKey(windowId)) {
			request.getServletContext().log("Action executed against non-existent window: " + windowId + ".  This might means the session expired while the client was still using the application. It might also be that the client exhausted its window capacity. Consider extending the session timeout or raising the window capacity. This was likely disruptive/jarring to the client. Creating a new window...");
			enforceWindowLimits(servletContext);
			UUID newWindowId = UUID.randomUUID();
			JadeWindow window = new JadeWindow(newWindowId, route);
			this.windows.put(newWindowId, window);
			// Later log lines and lookups use the new window's id.
			windowId = newWindowId;
			isNewWindow = true;
		}
		JadeWindow window = this.windows.get(windowId);
		if (hydrator == null) {
			throw new IllegalStateException();
		}
		if (scheduler == null) {
			throw new IllegalStateException();
		}
		window.prepare(rootElement, hydrator, resourceManager, scheduler, servletContext, servletSessionAccessor, sessionAttributeEventBus);

		if (isNewWindow) {
			// This is a nonexistent or stale window.  Do not assume
			// the element node id is accurate.  Instead allow the
			// client to specify a form id, indicating which form the
			// client believes it is interacting with.  This allows
			// the application server to locate the form by its stable
			// form id.
			elementNodeId = null;

			if (formId == null) {
				request.getServletContext().log("Unable to execute action against new window because no form id was included. Consider setting a form id on the offending form. This was likely disruptive/jarring to the client.");
			} else {
				// Look up the form by its stable form id
				Long value = window.formIdLut.lookupNodeIdByFormId(formId);
				if (value == null) {
					servletContext.log(
							"Attempted to execute action against new window using stable form id: " +
									formId +
									" however no form with that form id exists in the component tree."
									+ " This is indicative of an application programming error."
									+ " Form ids are meant to be stable, but this one is not."
									+ " Action was dropped."
									+ " This was likely disruptive/jarring to the client.");
				} else {
					elementNodeId = value;
				}
			}
		}
		// With no usable node id the action is skipped, but the page is still rendered below.
		if (elementNodeId != null) {
			window.action(elementNodeId, actionData);
		}

		if (renderer == null) {
			throw new IllegalStateException();
		}

		if (window.navigator.destination != null) {
			// The action requested a navigation, so redirect the client
			window.channel.commit();
			// Example: context path "/app" and destination "cart" redirect to "/app/cart". The
			// destination is cleared afterwards, so the check below sees only navigations
			// requested by effects.
			response.sendRedirect(
					request.getContextPath() +
							"/" +
							window.navigator.destination);
			window.navigator.destination = null;
		} else {
			window.render(
					eventStreamPath,
					pagePath,
					navigateCommandPath,
					asyncActionPath,
					jsBundlePath,
					response.getWriter(),
					renderer
			);
		}

		window.runEffects();
		window.channel.commit();
		if (window.navigator.destination != null) {
			// The window was already repainted (or redirected) after
			// action(), so navigations requested by effects are dropped.
			servletContext.log("Window " + windowId +
					" executed a native form action (perhaps the client" +
					" is not push-capable?)" +
					" which resulted in the execution of an *effect* which" +
					" attempted to navigate the client to a new route." +
					" The requested navigation cannot be fulfilled because the" +
					" window has  already been repainted. This has" +
					" negatively impacted user experience." +
					" Consider moving the navigation from the effect to the" +
					" action."
			);
			window.navigator.destination = null;
		}
	}

	/**
	 * Evicts the oldest windows so that one more fits. Example: a limit of 10 with 10 windows
	 * gives overflow 1 and removes the first-inserted window; with 3 windows overflow is 0. This
	 * method takes no lock, so callers must hold the session lock.
	 */
	private void enforceWindowLimits(ServletContext servletContext) {
		int maxWindowsPerSession =
				ServletContextExt.getMaxWindowsPerSession(
						servletContext
				);
		int overflow =
				Math.max(
						0,
						this.windows.size() + 1 - maxWindowsPerSession);
		Iterator<Map.Entry<UUID, JadeWindow>>
				iterator = this.windows.entrySet().iterator();
		for (int i = 0; i < overflow; i++) {
			JadeWindow window = iterator.next().getValue();
			// Passivated before removal, which also terminates its connection.
			window.passivate(this.dehydrator);
			iterator.remove();
			servletContext.log("Destroying window " + window.windowUUID +
					" because client has exceeded the maximum " +
					" number of windows allowed per session (" +
					maxWindowsPerSession +
					"). This was likely disruptive/jarring" +
					" to the user." +
					" To improve user experience consider raising the" +
					" maximum number of windows allowed per session."
			);
		}
	}

	/**
	 * Creates a window, renders its first page into writer and returns its id. Effects run only
	 * after the page is written.
	 */
	synchronized UUID openNewWindow(
			RootElement rootElement,
			PrintWriter writer,
			ResourceManager resourceManager,
			String eventStreamPath,
			String pagePath,
			String route,
			String navigateCommandPath,
			String enhancedActionPath,
			String jsBundlePath,
			ServletContext servletContext,
			HttpSession.Accessor servletSessionAccessor
	) throws IOException {
		// Evict before inserting, so the new window cannot be the one removed.
		enforceWindowLimits(servletContext);
		UUID windowUUID = UUID.randomUUID();
		JadeWindow window = new JadeWindow(windowUUID, route);
		windows.put(windowUUID, window);
		if (hydrator == null) {
			throw new IllegalStateException();
		}
		if (scheduler == null) {
			throw new IllegalStateException();
		}
		window.prepare(
				rootElement,
				hydrator,
				resourceManager,
				scheduler,
				servletContext,
				servletSessionAccessor,
				sessionAttributeEventBus
		);
		if (renderer == null) {
			throw new IllegalStateException();
		}
		window.render(
				eventStreamPath,
				pagePath,
				navigateCommandPath,
				enhancedActionPath,
				jsBundlePath,
				writer,
				renderer
		);

		window.runEffects();
		window.channel.commit();

		if (window.navigator.destination != null) {

			// The window has already been painted, so navigations
			// requested by effects cannot be fulfilled.
			servletContext.log("Opening new window (" + windowUUID +
					") resulted in the execution of a " +
					"*effect* which attempted to navigate " +
					"the client to a new route. The requested " +
					"navigation cannot be fulfilled because " +
					"the window has already been repainted (it is " +
					"impossible to paint this window and redirect " +
					"to another window simultaneously)."
			);
			window.navigator.destination = null;
		}

		return windowUUID;
	}


}
