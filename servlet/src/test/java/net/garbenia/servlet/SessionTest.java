/*
 * Covers the servlet-specific hooks, session persistence across a context restart, and ending a
 * session while its scheduler has tasks. Components log to LOG and read IMPURE and SWAPPED, which
 * tests change between renders or across a restart to see what the restored session keeps. The end
 * test holds the JadeSession monitor on its own thread while another thread expires the session,
 * and the timeout turns a deadlock into a failure.
 */
package net.garbenia.servlet;

import static net.garbenia.servlet.AsyncTest.mountedText;
import static net.garbenia.servlet.HarnessApplication.attr;
import static net.garbenia.servlet.HarnessApplication.hooks;
import static net.garbenia.servlet.HarnessApplication.scope;
import static net.garbenia.servlet.HarnessApplication.tag;
import static net.garbenia.servlet.HarnessApplication.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

import net.garbenia.jade.Component;
import net.garbenia.jade.Effect;
import net.garbenia.jadex.servlet.spi.ServletComponentScope;
import net.garbenia.type.Reify;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Servlet hooks, session persistence and the end of a session, through the container.
 */
class SessionTest {
    static WebHarness server;
    static final List<String> LOG = Collections.synchronizedList(new ArrayList<>());
    /**
     * Its value is passed to useImpure; the restart test changes it before the context comes back.
     */
    static final AtomicReference<String> IMPURE = new AtomicReference<>("before");
    /**
     * Written on each render of the end page, so it holds the scheduler of the latest window.
     */
    static final AtomicReference<Executor> EXECUTOR = new AtomicReference<>();

    record Label(String text) {
    }

    static final Component<Label> PERSISTED = label -> {
        if (label.text().equals("impure")) {
            // Called before useState only for the "impure" instance; after a restart with a
            // different IMPURE value the test expects this instance's count back at 0 while "kept"
            // keeps its own.
            hooks().useImpure(IMPURE.get(), new Reify<String>() {});
        }
        final var count = hooks().useState(0, new Reify<Integer>() {});
        return tag("p", attr("id", label.text()), scope().newJavaActionModifier(data -> count.set(count.value() + 1)),
                text(label.text() + " " + count.value() + " " + hooks().useId()));
    };
    /**
     * Read on each render of the persist page, so the restart test can put a different component
     * in the "swapped" slot.
     */
    static final AtomicReference<Component<Label>> SWAPPED = new AtomicReference<>(PERSISTED);

    @BeforeAll
    static void start() throws Exception {
        server = WebHarness.shared();
        HarnessApplication.PAGES.put("servlet", props -> {
            // The cast relies on the hooks being a ServletComponentScope here; any other scope
            // would throw ClassCastException.
            final var servlet = (ServletComponentScope) hooks();
            final var session = servlet.useSession();
            // The tests show this value rerenders the page when the attribute is set from another
            // window or set or removed directly on the HttpSession.
            final var color = servlet.useSessionAttributeImmediately("color");
            final var id = new AtomicReference<String>();
            // The HttpSession is reached only through access, so its id is copied out through a
            // reference.
            session.access(s -> id.set(s.getId()));
            return tag("p", attr("id", "set"),
                    text("max " + servlet.useServletContext().getInitParameter(ServletContextExt.INIT_PARAMETER_MAX_WINDOWS_PER_SESSION)
                            + " session " + id + " color " + color),
                    scope().newJavaActionModifier(data -> session.access(s -> s.setAttribute("color", data.getParameter("color")))));
        });
        HarnessApplication.PAGES.put("persist", props -> tag("div",
                scope().newComponentElement(PERSISTED, new Label("kept")),
                scope().newComponentElement(PERSISTED, new Label("impure")),
                scope().newComponentElement(SWAPPED.get(), new Label("swapped"))));
        HarnessApplication.PAGES.put("end", props -> {
            EXECUTOR.set(hooks().useScheduler());
            // The closeable logs "end closed", which the end test expects once the session has
            // ended.
            hooks().useEffect(() -> Effect.register(() -> LOG.add("end closed")));
            return tag("p", text("end"));
        });
    }

    @Test
    void servletHooksGiveTheContextTheSessionAndASessionAttributeThatRerendersWhenItChanges() throws Exception {
        final var client = server.new Client();
        final var page = client.open("servlet");
        final var id = client.session().getId();
        assertTrue(page.html().contains("max 3 session " + id + " color null"), page.html());
        final var events = page.connect();
        page.act("id=\"set\"", "color", "red");
        assertEquals("max 3 session " + id + " color red", mountedText(events.batch()));
        // A second window of the same session sets blue, and the first window's stream receives it
        // because the attribute belongs to the session.
        client.open("servlet").act("id=\"set\"", "color", "blue");
        assertEquals("max 3 session " + id + " color blue", mountedText(events.batch()));
        client.session().getSession().setAttribute("color", "green");
        assertEquals("max 3 session " + id + " color green", mountedText(events.batch()));
        client.session().getSession().removeAttribute("color");
        assertEquals("max 3 session " + id + " color null", mountedText(events.batch()));
        events.close();
    }

    @Test
    void aSessionRestoredAfterARestartKeepsItsWindowsIdsAndStates() throws Exception {
        // A separate server with a session file, so stopping its context writes the sessions and
        // starting it reads them back.
        final var persisting = new WebHarness(Files.createTempDirectory("sessions").resolve("sessions.ser"));
        final var page = persisting.new Client().open("persist");
        final var kept = WebHarness.find("(kept 0 [-0-9a-f]{36})", page.html());
        final var events = page.connect();
        page.act("id=\"kept\"");
        page.act("id=\"impure\"");
        page.act("id=\"swapped\"");
        // Three actions give three batches; the commit id of the last one is where the reconnect
        // resumes.
        events.batch();
        events.batch();
        final var last = events.batch().getLast().id();
        IMPURE.set("after");
        SWAPPED.set(label -> tag("p", text("other " + hooks().useState(0, new Reify<Integer>() {}).value())));
        persisting.context.stop();
        persisting.context.start();
        final var again = page.client().connect(page.windowId(), last);
        final var restored = again.batch();
        assertEquals("impure 0 ", mountedText(restored).substring(0, 9));
        // The decoded fifth data item of the last mountText event is the swapped component's text.
        assertEquals("other 0", restored.stream().filter(e -> e.name().equals("mountText")).toList().getLast().text(4));
        page.act("id=\"kept\"");
        // "kept" was at 1 before the restart; one more click gives 2 with the same id as before.
        assertEquals(kept.replace("kept 0", "kept 2"), mountedText(again.batch()));
        again.close();
        // Stops only this server; the shared one stays up.
        persisting.tomcat.stop();
    }

    /**
     * The session ends while a request holds the session's lock and schedules a task inline;
     * another thread queues a task before or after the end begins.
     */
    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void endingASessionWhileItsSchedulerHasTasksQueuedReturnsAndDehydratesItsWindows(final boolean queuedFirst) throws Exception {
        final var client = server.new Client();
        client.open("end");
        final var session = client.jadeSession();
        final var ended = new Thread(() -> {
            try {
                // Expires the session from its own thread, so it can start while the test thread
                // holds the session monitor.
                client.session().expire();
            } catch (final Exception failed) {
                throw new IllegalStateException(failed);
            }
        });
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            // The session monitor is held for the whole block; both sleeps give the other threads
            // time to reach their blocking point.
            synchronized (session) {
                if (queuedFirst) {
                    queueFromAnotherThread();
                }
                ended.start();
                Thread.sleep(200);
                if (!queuedFirst) {
                    queueFromAnotherThread();
                }
                // This task is given to the scheduler while the test thread still holds the
                // monitor, as a request would.
                EXECUTOR.get().execute(() -> LOG.add("inline task ran"));
            }
            ended.join();
            // Given to the scheduler only after the session has ended.
            EXECUTOR.get().execute(() -> LOG.add("late task ran"));
        });
        assertTrue(LOG.contains("end closed"), LOG.toString());
    }

    static void queueFromAnotherThread() throws InterruptedException {
        // Queues from a thread that does not hold the monitor; join waits until execute returns,
        // then the sleep lets any resulting work start.
        Thread.startVirtualThread(() -> EXECUTOR.get().execute(() -> LOG.add("queued task ran"))).join();
        Thread.sleep(200);
    }
}
