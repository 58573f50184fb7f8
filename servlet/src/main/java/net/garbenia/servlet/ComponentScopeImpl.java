/*
 * Implements the hook calls a component makes while rendering, storing one node per hook call in
 * hookListBuilder. Each hook calls next(); when that returns false it appends a fresh node of its
 * kind. It then reads the current node and throws IllegalStateException if the node's kind or
 * stored type differs, so a component must call the same hooks in the same order on every render.
 * State, reader, impure and id hooks may take their first value from the next node of
 * stateListBuilder when that node's type matches. The servlet, routing and scheduling fields must
 * be set before the hooks that need them run, or those hooks throw IllegalStateException.
 */
package net.garbenia.servlet;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpSession;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import net.garbenia.arbor.ListBuilder;
import net.garbenia.jade.Component;
import net.garbenia.jade.Effect;
import net.garbenia.jade.InvalidateController;
import net.garbenia.jade.ListenableReadable;
import net.garbenia.jade.Navigator;
import net.garbenia.jade.State;
import net.garbenia.jade.UnexpectedImplException;
import net.garbenia.jade.spi.ComponentScope;
import net.garbenia.jadex.servlet.spi.ServletComponentScope;
import net.garbenia.type.ReifiedType;
import net.garbenia.type.ReifiedTypeLike;
import net.garbenia.type.ReifiedTypes;
import net.garbenia.type.Reify;

import org.jspecify.annotations.Nullable;

final class ComponentScopeImpl implements ComponentScope, ServletComponentScope {
	@Nullable ResourceManager resourceManager;
	@Nullable ComponentElementNode componentNode;
	/**
	 * Source of recovered values for tryRecoverState; it advances independently of
	 * hookListBuilder, and only when a recovery is attempted.
	 */
	final ListBuilder<StateListNode<?>> stateListBuilder = new ListBuilder<>(StateListAccess.INSTANCE);
	final ListBuilder<HookListNode> hookListBuilder = new ListBuilder<>(HookListAccess.INSTANCE);
	/**
	 * Effect hooks whose deps changed are appended here; when this is null, changed effects are
	 * only stored on their nodes and not queued.
	 */
	@Nullable ListBuilder<UseEffectHookListNode> effectQueue;
	@Nullable ConnectionManager connectionManager;
	@Nullable WindowScheduler scheduler;
	@Nullable Router router;
	@Nullable ServletContext servletContext;
	HttpSession.@Nullable Accessor servletSessionAccessor;
	/**
	 * Read only by useImpure, which compares a recovered value with the current one only while
	 * this is true.
	 */
	boolean hydrating;
	/**
	 * Set to true by useImpure when a recovered impure value differs from the current one; nothing
	 * in this class resets it.
	 */
	boolean invalidateChildStateTree = false;
	@Nullable SessionAttributeEventBus sessionAttributeEventBus;
	@Nullable Navigator navigator;

	/**
	 * The initializer runs only when the hook node is created and no matching value is recovered;
	 * later renders return the stored value and ignore the initializer.
	 */
	public <T extends @Nullable Object> State<T> useStateLazy(Supplier<T> initializer, ReifiedTypeLike<T> type) {
		if (this.componentNode == null) {
			throw new IllegalStateException();
		}

		if (!hookListBuilder.next()) {
			final RecoveredState<T> recoveredState = tryRecoverState(type.getReifiedType());
			final T value = recoveredState == null
					? initializer.get()
					: recoveredState.state;
			hookListBuilder.append(new UseStateHookListNode<>(type.getReifiedType(), value, componentNode));
		}

		HookListNode hook = hookListBuilder.getNode();
		if (hook == null) {
			throw new IllegalStateException();
		}

		if (hook instanceof UseStateHookListNode<?> untypedStateHook) {
			// tryCast returns null when the stored type differs from the requested one, so a hook
			// used at the same position with another type throws instead of returning a value of
			// the wrong type.
			final UseStateHookListNode<T> stateHook = untypedStateHook.tryCast(type.getReifiedType());
			if (stateHook == null) {
				throw new IllegalStateException();
			}

			return new StateImpl<>(stateHook.value, stateHook);
		} else {
			throw new IllegalStateException();
		}
	}

	/**
	 * initial is evaluated by the caller on every render, even though only the render that creates
	 * the hook uses it.
	 */
	public <T extends @Nullable Object> State<T> useState(T initial, ReifiedTypeLike<T> type) {
		return useStateLazy(() -> initial, type);
	}

	@SuppressWarnings("unchecked")
	public <T extends @Nullable Object> T useMemo(Supplier<T> supplier, @Nullable Object... deps) {
		if (!hookListBuilder.next()) {
			hookListBuilder.append(new UseMemoHookListNode());
		}

		if (hookListBuilder.getNode() instanceof UseMemoHookListNode node) {
			// holdsValue forces the first call to compute even if the deps happen to equal the
			// node's initial deps.
			if (!(node.holdsValue && ArrayExt.fastEquals(deps, node.deps))) {
				node.value = supplier.get();
				node.deps = deps;
				node.holdsValue = true;
			}

			return (T)node.value;
		} else {
			throw new IllegalStateException();
		}
	}

	/**
	 * The supplier only returns the captured value, so the first value passed is returned until
	 * the deps change, and the value from that render is returned after that.
	 */
	public <T extends @Nullable Object> T useStable(T value, @Nullable Object... deps) {
		return useMemo(() -> value, deps);
	}

	public String useResource(String resourceName, String contentType) {
		if (this.componentNode == null) {
			throw new IllegalStateException();
		}

		if (resourceManager == null) {
			throw new IllegalStateException();
		}

		Component<?> component = this.componentNode.element.component;

		if (!hookListBuilder.next()) {
			hookListBuilder.append(new UseResourceHookListNode());
		}

		if (hookListBuilder.getNode() instanceof UseResourceHookListNode node) {
			final boolean isRegisteredBefore = node.registered;
			// Registers on every render before releasing the name stored by the previous render,
			// so the new registration exists before the old one is unregistered.
			final @Nullable String url = resourceManager.register(component, resourceName, contentType);

			if (isRegisteredBefore) {
				resourceManager.unregister(component, node.resourceName);
			}

			// A failed registration is recorded as not registered, so the next render does not
			// unregister a name that never registered; the node is updated before the exception
			// below is thrown.
			node.registered = url != null;
			node.resourceName = resourceName;

			if (url == null) {
				throw new IllegalArgumentException("Resource \"" + resourceName + "\" of component \"" + component + "\" cannot be published. No such resource exists.");
			}

			return url;
		} else {
			throw new IllegalStateException();
		}
	}

	public void useEffect(Effect effect, Object... deps) {
		if (!hookListBuilder.next()) {
			hookListBuilder.append(new UseEffectHookListNode());
		}

		if (hookListBuilder.getNode() instanceof UseEffectHookListNode effectHook) {
			if (!ArrayExt.fastEquals(effectHook.deps, deps)) {
				// A hook that is the queue head, or that already has a previous queue sibling, is
				// not appended again, so a hook already linked into the queue is not appended
				// twice.
				if (effectQueue != null && effectQueue.getHead() != effectHook) {
					if (effectHook.prevQueueSibling == null) {
						effectQueue.append(effectHook);
					}
				}
			}

			// deps and effect are stored on every render, queued or not, so the node always holds
			// the effect from the latest render.
			effectHook.deps = deps;
			effectHook.effect = effect;
		} else {
			throw new IllegalStateException();
		}
	}

	public <T extends @Nullable Object> T useRead(net.garbenia.jade.Readable<T> readable, ReifiedTypeLike<T> type, @Nullable InvalidateController controller) {
		return useRead(readable, type, controller, false);
	}

	public <T extends @Nullable Object> T useReadListen(ListenableReadable<T> readable, ReifiedTypeLike<T> type, @Nullable InvalidateController controller) {
		return useRead(readable, type, controller, true);
	}

	@SuppressWarnings("unchecked")
	public <T extends @Nullable Object> T useRead(net.garbenia.jade.Readable<T> readable, ReifiedTypeLike<T> type, @Nullable InvalidateController controller, boolean listen) {
		if (this.componentNode == null) {
			throw new IllegalStateException();
		}

		if (!hookListBuilder.next()) {
			final RecoveredState<T> recoveredState = tryRecoverState(type.getReifiedType());
			final T value = recoveredState == null
					? readable.read()
					: recoveredState.state;
			final UseReaderHookListNode<T> node = new UseReaderHookListNode<>(type.getReifiedType(), value, readable, this.componentNode);
			hookListBuilder.append(node);
		}

		HookListNode hook = hookListBuilder.getNode();
		if (hook instanceof UseReaderHookListNode<?> untypedReadableHook) {
			final UseReaderHookListNode<T> readableHook = untypedReadableHook.tryCast(type.getReifiedType());
			if (readableHook == null) {
				throw new IllegalStateException();
			}

			// Switching controllers first unregisters the hook from the old one. Only
			// InvalidateControllerImpl instances can be registered, and any other implementation
			// throws UnexpectedImplException.
			if (readableHook.controller != controller) {
				if (readableHook.controller != null) {
					readableHook.controller.unregister(readableHook);
					readableHook.controller = null;
				}

				if (controller != null) {
					if (!(controller instanceof InvalidateControllerImpl controllerImpl)) {
						throw new UnexpectedImplException();
					}

					controllerImpl.register(readableHook);
				}
			}

			// Compares by identity: a different readable instance is read again at once even if it
			// is equal, while the same instance keeps the stored value.
			if (readableHook.readable != readable) {
				readableHook.value = readable.read();
				readableHook.readable = readable;
			}

			if (readable instanceof ListenableReadable && listen) {
				// Copied into locals so the effect lambda captures the references that were
				// checked as non-null at render time.
				final @Nullable ConnectionManager connectionManager = this.connectionManager;
				if (connectionManager == null) {
					throw Throwables.unreachable();
				}

				final @Nullable WindowScheduler scheduler = this.scheduler;
				if (scheduler == null) {
					throw Throwables.unreachable();
				}

				final ListenableReadable<T> listenable = (ListenableReadable<T>) readable;
				// The effect's only dep is the listenable, so a new ListenableReadableHandler is
				// created and initialised only when fastEquals reports a different readable; the
				// handler is then passed to Effect.register.
				useEffect(() -> {
					final ListenableReadableHandler handler = new ListenableReadableHandler(connectionManager, scheduler, readableHook, listenable);
					handler.init();
					Effect.register(handler);
				}, listenable);
			}

			return readableHook.value;
		} else {
			throw new IllegalStateException();
		}
	}

	public Executor useScheduler() {
		if (this.scheduler == null) {
			throw new IllegalStateException();
		}

		return this.scheduler;
	}

	public String useRoute() {
		if (this.router == null) {
			throw new IllegalStateException();
		}

		if (this.componentNode == null) {
			throw new IllegalStateException();
		}

		if (!hookListBuilder.next()) {
			hookListBuilder.append(new UseRouteHookListNode(this.componentNode));
		}

		if (hookListBuilder.getNode() instanceof UseRouteHookListNode routeHook) {
			// Registers this component with the router once per hook node, then returns the
			// router's current route on every render.
			if (!routeHook.registered) {
				this.router.register(this.componentNode);
				routeHook.registered = true;
			}

			return this.router.getRoute();
		} else {
			throw new IllegalStateException();
		}
	}

	public <T extends @Nullable Object> void useImpure(T value, ReifiedTypeLike<T> type) {
		if (this.componentNode == null) {
			throw new IllegalStateException();
		}

		final WindowScheduler scheduler = this.scheduler;
		if (scheduler == null) {
			throw new IllegalStateException();
		}

		if (!hookListBuilder.next()) {
			// if hydrating, recover that value
			if (hydrating) {
				final RecoveredState<T> recoveredState = tryRecoverState(type.getReifiedType());
				final boolean same = recoveredState != null && Objects.equals(recoveredState.state, value);

				// if not equal, drop the remaining state and invalidate the child state tree
				if (!same) {
					// clear all remaining state
					while (stateListBuilder.next()) {
						stateListBuilder.delete();
					}

					invalidateChildStateTree = true;
				}
			}

			final UseImpureHookListNode<T> node = new UseImpureHookListNode<>(type.getReifiedType(), value, this.componentNode);
			hookListBuilder.append(node);
		}

		HookListNode hook = hookListBuilder.getNode();
		if (hook instanceof UseImpureHookListNode<?> untypedImpureHook) {
			final UseImpureHookListNode<T> impureHook = untypedImpureHook.tryCast(type.getReifiedType());
			if (impureHook == null) {
				throw new IllegalStateException();
			}

			// The value is overwritten on every render, so the node always holds the latest impure
			// input.
			impureHook.value = value;
		} else {
			throw new IllegalStateException();
		}
	}

	public String useId() {
		// The UUID is generated only when the state hook is created and nothing is recovered, so
		// the id stays the same across this component's renders.
		State<UUID> state = useStateLazy(UUID::randomUUID, ReifiedTypes.UUID);

		return state.value().toString();
	}

	public Navigator useNavigator() {
		if (this.navigator == null) {
			throw new IllegalStateException();
		}

		return this.navigator;
	}

	public ServletContext useServletContext() {
		if (this.servletContext == null) {
			throw new IllegalStateException();
		}

		return this.servletContext;
	}

	public HttpSession.Accessor useSession() {
		if (this.servletSessionAccessor == null) {
			throw new IllegalStateException();
		}

		return this.servletSessionAccessor;
	}

	public @Nullable Object useSessionAttributeImmediately(String attribute) {
		final SessionAttributeEventBus eventBus = this.sessionAttributeEventBus;
		if (eventBus == null) {
			throw new IllegalStateException();
		}

		final HttpSession.Accessor servletSessionAccessor = this.servletSessionAccessor;
		if (servletSessionAccessor == null) {
			throw new IllegalStateException();
		}

		final WindowScheduler scheduler = this.scheduler;
		if (scheduler == null) {
			throw new IllegalStateException();
		}

		// AtomicReference serves as a mutable holder that the access lambda can write into.
		final AtomicReference<@Nullable Object> currentRef = new AtomicReference<>();
		servletSessionAccessor.access(servletSession -> currentRef.setPlain(servletSession.getAttribute(attribute)));
		final Object currentValue = currentRef.getPlain();

		// record the attribute value as an impure input of this component
		useImpure(currentValue, ReifiedTypes.OBJECT);

		// Each set passes a new Signal, which compares by identity and so always differs from the
		// current value whenever the listener fires.
		final State<Signal> signal = useState(new Signal(), new Reify<Signal>() {}.getReifiedType());

		// The effect's dep is the attribute name, so the listener is added again only when another
		// attribute is watched; its removal is handed to Effect.register.
		useEffect(() -> {
			final SessionAttributeEventBus.Listener listener = () -> scheduler.schedule(() -> signal.set(new Signal()));
			eventBus.addListener(attribute, listener);

			// check current value again in case there is change between render and effect
			final AtomicReference<@Nullable Object> checkRef = new AtomicReference<>();
			servletSessionAccessor.access(servletSession -> checkRef.setPlain(servletSession.getAttribute(attribute)));
			final Object check = checkRef.getPlain();
			// Catches a change made after the render-time read but before the listener was added.
			if (!ObjectExt.fastEquals(currentValue, check)) {
				signal.set(new Signal());
			}

			Effect.register(() -> eventBus.removeListener(attribute, listener));
		}, attribute);

		return currentValue;
	}

	/**
	 * Has no equals override, so two Signal instances are never equal.
	 */
	private static final class Signal implements Serializable {}

	/**
	 * Wrapping the value lets a recovered null be told apart from no recovery, which
	 * tryRecoverState signals by returning null.
	 */
	private static final class RecoveredState<T extends @Nullable Object> {
		final T state;

		RecoveredState(T state) {
			this.state = state;
		}
	}

	/**
	 * Advances stateListBuilder by one step when it can. On a type mismatch it returns null, but
	 * the step is still consumed, so the next recovery looks at the following node.
	 */
	private <T extends @Nullable Object> @Nullable RecoveredState<T> tryRecoverState(ReifiedType<T> type) {
		if (this.stateListBuilder.next()) {
			final StateListNode<?> stateListNode = this.stateListBuilder.getNode();
			if (stateListNode == null) {
				throw new IllegalStateException();
			}
			final StateListNode<T> cast = stateListNode.tryCast(type);
			if (cast != null) {
				return new RecoveredState<>(cast.value);
			}
		}

		return null;
	}
}
