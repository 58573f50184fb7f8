/*
 * Registers a counter page with a form whose action adds a posted amount and sets a note, and a
 * page whose form action navigates, then checks both over plain HTTP. The tests inspect the
 * rendered markup and decoded host data, post forms as a browser without the script would, and
 * cover an unknown window id and the per-session window limit. Every client is new, so each test
 * starts in its own session.
 */
package net.garbenia.servlet;

import static net.garbenia.servlet.HarnessApplication.hooks;
import static net.garbenia.servlet.HarnessApplication.scope;
import static net.garbenia.servlet.HarnessApplication.tag;
import static net.garbenia.servlet.HarnessApplication.text;
import static net.garbenia.servlet.HarnessApplication.attr;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.garbenia.type.Reify;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Start, page and native form action, over HTTP through JadeInitializer in Tomcat.
 */
class PageTest {
    static WebHarness server;

    @BeforeAll
    static void start() throws Exception {
        server = WebHarness.shared();
        HarnessApplication.PAGES.put("counter", props -> {
            final var count = hooks().useState(0, new Reify<Integer>() {});
            // The note starts as "€" so the tests see that a character outside ASCII survives
            // rendering and a form post.
            final var note = hooks().useState("€", new Reify<String>() {});
            return tag("div",
                    tag("h1", text("Count: " + count.value() + " " + note.value())),
                    tag("form", attr("id", "add"), scope().newFormIdModifier("counter"),
                            scope().newJavaActionModifier(data -> {
                                final var by = data.getParameter("by");
                                // Without a "by" field the count grows by one; with by=2 it goes
                                // from 0 to 2, and a non-numeric value makes parseInt throw.
                                count.set(count.value() + (by == null ? 1 : Integer.parseInt(by)));
                                if (data.getParameter("note") != null) {
                                    note.set(data.getParameter("note"));
                                }
                            }),
                            tag("input", attr("name", "by"))));
        });
        HarnessApplication.PAGES.put("redirect", props -> {
            final var navigator = hooks().useNavigator();
            // Navigating inside the action makes the native post answer 302 with Location
            // /counter.
            return tag("form", attr("id", "go"), scope().newJavaActionModifier(data -> navigator.navigateTo("counter")));
        });
    }

    @Test
    void theContainerStartsTheRuntimeAndAGetRendersAWholePageForANewWindow() throws Exception {
        final var response = server.new Client().get("/counter");
        assertEquals(200, response.statusCode());
        assertEquals("text/html;charset=UTF-8", response.headers().firstValue("Content-Type").orElseThrow());
        // No client is needed because only the markup is read; submit, act and connect on this
        // page would fail on the null client.
        final var page = new WebHarness.Page(null, response.body());
        assertTrue(page.html().startsWith("<!DOCTYPE html><div data-jade-id="), page.html());
        assertTrue(page.html().contains("<!--jade-text-start jade-id="), page.html());
        assertTrue(page.html().contains("Count: 0 €"), page.html());
        // The event stream path ends in this window's id, so each window has its own stream.
        assertTrue(page.hostData().contains("<entry key=\"eventStreamPath\">/_jade/event-stream/" + page.windowId() + "</entry>"));
        assertTrue(page.hostData().contains("<entry key=\"route\">counter</entry>"));
        assertTrue(page.html().endsWith("<script type=\"application/javascript\" src=\"/_jade/bundle.js\"></script>"));
    }

    @Test
    void theFaviconGetsAnEmptyAnswer() throws Exception {
        final var response = server.new Client().get("/favicon.ico");
        assertEquals(200, response.statusCode());
        assertEquals("", response.body());
    }

    @Test
    void aNativePostRunsTheFormActionAndAnswersWithThePageAsItNowIs() throws Exception {
        final var page = server.new Client().open("counter");
        // Fields alternate name and value: by=2 and the note "€uro ü", which URL-encodes as
        // %E2%82%ACuro+%C3%BC.
        final var after = page.submitAndRead("counter", "id=\"add\"", "by", "2", "note", "€uro ü");
        assertTrue(after.html().contains("Count: 2 €uro ü"), after.html());
        // The answer renders the same window, not a new one.
        assertEquals(page.windowId(), after.windowId());
    }

    @Test
    void anActionThatNavigatesAnswersWithARedirect() throws Exception {
        final var response = server.new Client().open("redirect").submit("redirect", "id=\"go\"");
        assertEquals(302, response.statusCode());
        assertEquals("/counter", response.headers().firstValue("Location").orElseThrow());
    }

    @Test
    void aPostForAWindowTheSessionLacksOpensANewOneAndFindsTheFormByItsFormId() throws Exception {
        final var client = server.new Client();
        final var unknown = UUID.randomUUID().toString();
        // A random window id with an element id no page has: the form id alone lets the action
        // run, so the count reads 1.
        final var withFormId = client.post("/counter", WebHarness.form(unknown, 9999, JadeFormParams.FORM_ID_PARAM, "counter"));
        assertEquals(200, withFormId.statusCode());
        assertTrue(withFormId.body().contains("Count: 1 €"), withFormId.body());
        // Without the form id no action runs and the new window shows count 0.
        final var without = client.post("/counter", WebHarness.form(unknown, 9999));
        assertEquals(200, without.statusCode());
        assertTrue(without.body().contains("Count: 0 €"), without.body());
    }

    @Test
    void pastTheWindowLimitTheOldestWindowIsDropped() throws Exception {
        final var client = server.new Client();
        final var first = client.open("counter");
        // One window plus MAX_WINDOWS more makes four, one past the limit of three, so the first
        // is dropped and its stream answers 204.
        for (int i = 0; i < WebHarness.MAX_WINDOWS; i++) {
            client.open("counter");
        }
        assertNull(client.connect(first.windowId(), null));
        // Opened after the others, this window is the newest and still connects.
        final var second = client.open("counter");
        final var events = client.connect(second.windowId(), null);
        assertNotNull(events);
        events.close();
    }
}
