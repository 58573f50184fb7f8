/*
 * Registers pages that use state, memos, stable values, ids, effects, invalidated and listened
 * reads, and the scheduler, then drives them through the shared server by opening pages, posting
 * actions and reading event batches. Components append to LOG, which is cleared before each test
 * and compared in order, so the tests assert which render steps ran and in what sequence. Static
 * references carry a scheduler and a state out of a render, so the test thread can act on them
 * later.
 */
package net.garbenia.servlet;

import static net.garbenia.servlet.AsyncTest.mountedText;
import static net.garbenia.servlet.HarnessApplication.attr;
import static net.garbenia.servlet.HarnessApplication.hooks;
import static net.garbenia.servlet.HarnessApplication.scope;
import static net.garbenia.servlet.HarnessApplication.tag;
import static net.garbenia.servlet.HarnessApplication.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import net.garbenia.jade.Component;
import net.garbenia.jade.Effect;
import net.garbenia.jade.ListenableReadable;
import net.garbenia.jade.Readable;
import net.garbenia.jade.State;
import net.garbenia.type.Reify;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * State, effects, reads and background work, through the container.
 */
class HookTest {
    static WebHarness server;
    /**
     * Synchronized because components append on the server's request threads while the test thread
     * reads and clears it.
     */
    static final List<String> LOG = Collections.synchronizedList(new ArrayList<>());

    record Label(String text) {
    }

    /**
     * The lazy initializer, the memo and the stable value each log or depend on count / 2, so the
     * test can tell which ones rerun: at count 1 the half stays 0 and nothing recomputes, at count
     * 2 the half becomes 1 and both the memo and the stable value take new values.
     */
    static final Component<Label> COUNTER = label -> {
        final var name = label.text();
        final var count = hooks().useStateLazy(() -> {
            LOG.add(name + " init");
            return 0;
        }, new Reify<Integer>() {});
        final var half = hooks().useMemo(() -> {
            LOG.add(name + " memo");
            return count.value() / 2;
        }, count.value() / 2);
        final var stable = hooks().useStable("first " + count.value(), count.value() / 2);
        LOG.add(name + " render");
        // The action adds one to this instance's count; the text joins count, half, stable value
        // and the id, which the test matches as 36 hex digits and dashes.
        return tag("p", attr("id", name), scope().newJavaActionModifier(data -> count.set(count.value() + 1)),
                text(name + " " + count.value() + " " + half + " " + stable + " " + hooks().useId()));
    };

    /**
     * Two states, but the effect depends only on n, so clicking m rerenders without running the
     * effect again.
     */
    static final Component<Label> EFFECT = label -> {
        final var n = hooks().useState(0, new Reify<Integer>() {});
        final var m = hooks().useState(0, new Reify<Integer>() {});
        LOG.add("render " + n.value());
        hooks().useEffect(() -> {
            LOG.add("run " + n.value());
            // The registered closeable logs the n captured by the run that made it, which is why
            // the test sees "close 0" before "run 1".
            Effect.register(() -> LOG.add("close " + n.value()));
        }, n.value());
        return tag("div",
                tag("button", attr("id", "n"), scope().newJavaActionModifier(data -> n.set(n.value() + 1))),
                tag("button", attr("id", "m"), scope().newJavaActionModifier(data -> m.set(m.value() + 1))));
    };

    static final AtomicInteger SOURCE = new AtomicInteger();
    /**
     * Reads SOURCE on every call; the read page shows a changed value only after its controller is
     * invalidated.
     */
    static final Readable<Integer> READ = SOURCE::get;

    /**
     * A value that tells its listeners when it changes, or changes silently.
     */
    static final class Listened implements ListenableReadable<String> {
        /**
         * Volatile because the test thread writes it and request threads read it; writing the
         * field directly changes it without signalling any listener.
         */
        volatile String value = "one";
        final Set<Listener> listeners = ConcurrentHashMap.newKeySet();

        @Override
        public String read() {
            return value;
        }

        @Override
        public void addListener(final Listener listener) {
            listeners.add(listener);
        }

        @Override
        public void removeListener(final Listener listener) {
            listeners.remove(listener);
        }

        void set(final String value) {
            this.value = value;
            // Every listener registered at this moment is signalled after the value is stored, so
            // a render it triggers reads the new value.
            listeners.forEach(Listener::signal);
        }
    }

    static final Listened LISTENED = new Listened();
    /**
     * Both are overwritten on each render of the task page, so they hold the scheduler and state
     * of the latest render.
     */
    static final AtomicReference<Executor> EXECUTOR = new AtomicReference<>();
    static final AtomicReference<State<Integer>> TASK_STATE = new AtomicReference<>();

    @BeforeAll
    static void start() throws Exception {
        server = WebHarness.shared();
        // Two counters on one page, so the test can check that a set in A rerenders only A.
        HarnessApplication.PAGES.put("state", props -> tag("div",
                scope().newComponentElement(COUNTER, new Label("A")),
                scope().newComponentElement(COUNTER, new Label("B"))));
        // Hiding renders null where EFFECT was, which removes it and closes its effect.
        HarnessApplication.PAGES.put("effect", props -> {
            final var shown = hooks().useState(true, new Reify<Boolean>() {});
            return tag("div",
                    tag("button", attr("id", "hide"), scope().newJavaActionModifier(data -> shown.set(false))),
                    shown.value() ? scope().newComponentElement(EFFECT, new Label("")) : null);
        });
        HarnessApplication.PAGES.put("read", props -> {
            // The controller is kept stable, so the action invalidates the same controller that
            // useRead was given; the action sets SOURCE to 7 first, so the reread sees 7.
            final var controller = hooks().useStable(scope().newInvalidateController());
            final var value = hooks().useRead(READ, new Reify<Integer>() {}, controller);
            return tag("p", attr("id", "reread"), text("read " + value), scope().newJavaActionModifier(data -> {
                SOURCE.set(7);
                controller.invalidate();
            }));
        });
        HarnessApplication.PAGES.put("listen", props -> tag("p", text("listen " + hooks().useReadListen(LISTENED, new Reify<String>() {}, null))));
        HarnessApplication.PAGES.put("task", props -> {
            final var count = hooks().useState(0, new Reify<Integer>() {});
            EXECUTOR.set(hooks().useScheduler());
            TASK_STATE.set(count);
            return tag("p", text("task " + count.value()));
        });
    }

    @BeforeEach
    void clear() {
        LOG.clear();
    }

    /**
     * On the first render each counter logs init, memo and render in that order, A before B.
     */
    @Test
    void stateMemoStableAndIdKeepTheirValuesAndASetRerendersOnlyItsComponent() throws Exception {
        final var page = server.new Client().open("state");
        assertEquals(List.of("A init", "A memo", "A render", "B init", "B memo", "B render"), LOG);
        // Captures the useId value so later renders can be checked to keep it.
        final var id = WebHarness.find("A 0 0 first 0 ([-0-9a-f]{36})", page.html());
        final var events = page.connect();
        LOG.clear();
        // Count 0 to 1: half stays 0, so only A renders, the memo does not rerun and the stable
        // value stays "first 0".
        page.act("id=\"A\"");
        assertEquals("A 1 0 first 0 " + id, mountedText(events.batch()));
        assertEquals(List.of("A render"), LOG);
        LOG.clear();
        // Count 1 to 2: half becomes 1, so the memo reruns and the stable value is rebuilt as
        // "first 2".
        page.act("id=\"A\"");
        assertEquals("A 2 1 first 2 " + id, mountedText(events.batch()));
        assertEquals(List.of("A memo", "A render"), LOG);
        events.close();
    }

    @Test
    void anEffectRunsAfterRenderAgainOnlyWhenItsDepsChangeAndItsCloseablesAreClosed() throws Exception {
        final var page = server.new Client().open("effect");
        assertEquals(List.of("render 0", "run 0"), LOG);
        LOG.clear();
        page.act("id=\"m\"");
        assertEquals(List.of("render 0"), LOG);
        LOG.clear();
        page.act("id=\"n\"");
        // The rerender comes first, then the old run's closeable, then the new run.
        assertEquals(List.of("render 1", "close 0", "run 1"), LOG);
        LOG.clear();
        page.act("id=\"hide\"");
        // Removing the component closes its last run without rendering it again.
        assertEquals(List.of("close 1"), LOG);
    }

    @Test
    void aReadIsReadAgainWhenItsControllerIsInvalidated() throws Exception {
        final var page = server.new Client().open("read");
        assertTrue(page.html().contains("read 0"), page.html());
        final var events = page.connect();
        page.act("id=\"reread\"");
        assertEquals("read 7", mountedText(events.batch()));
        events.close();
    }

    @Test
    void aListenedReadPushesItsChangesWhileConnectedAndOnReconnect() throws Exception {
        final var page = server.new Client().open("listen");
        final var events = page.connect();
        // While connected, set signals the listener, so "listen two" is pushed.
        LISTENED.set("two");
        final var batch = events.batch();
        assertEquals("listen two", mountedText(batch));
        events.close();
        // Changed without a signal while disconnected; reconnecting after the commit id of the
        // last batch must still deliver "three".
        LISTENED.value = "three";
        final var again = page.client().connect(page.windowId(), batch.getLast().id());
        assertEquals("listen three", mountedText(again.batch()));
        again.close();
    }

    @Test
    void aTaskGivenToTheSchedulerRunsUnderTheSessionLockAndItsChangesArePushed() throws Exception {
        final var page = server.new Client().open("task");
        final var session = page.client().jadeSession();
        final var events = page.connect();
        final var locked = new AtomicBoolean();
        EXECUTOR.get().execute(() -> {
            // Records whether the task runs while holding the monitor of this client's
            // JadeSession.
            locked.set(Thread.holdsLock(session));
            TASK_STATE.get().set(41);
        });
        assertEquals("task 41", mountedText(events.batch()));
        assertTrue(locked.get());
        events.close();
    }
}
