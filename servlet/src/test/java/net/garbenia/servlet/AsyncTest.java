/*
 * start registers a "nav" page whose state counter, link to nav/b and navigate button drive every
 * test. Each test opens the page through a harness client, sometimes connects to the event stream
 * first, then triggers an action or posts to /_jade/navigate. It checks the names and data of the
 * next event batch or the HTTP status. names and mountedText reduce a batch to the parts the
 * assertions compare.
 */
package net.garbenia.servlet;

import static net.garbenia.servlet.HarnessApplication.attr;
import static net.garbenia.servlet.HarnessApplication.hooks;
import static net.garbenia.servlet.HarnessApplication.scope;
import static net.garbenia.servlet.HarnessApplication.tag;
import static net.garbenia.servlet.HarnessApplication.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.garbenia.type.Reify;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The client script, the event stream, asynchronous actions and navigations, over HTTP.
 */
class AsyncTest {
    static WebHarness server;

    @BeforeAll
    static void start() throws Exception {
        server = WebHarness.shared();
        // Registered once for the class; the tests reach this component at the routes nav and
        // nav/b.
        HarnessApplication.PAGES.put("nav", props -> {
            final var count = hooks().useState(0, new Reify<Integer>() {});
            final var navigator = hooks().useNavigator();
            return tag("div",
                    tag("p", text("at " + hooks().useRoute() + " count " + count.value())),
                    tag("a", attr("id", "to-b"), scope().newRouteModifier("nav/b"), text("b")),
                    tag("button", attr("id", "count"), scope().newJavaActionModifier(data -> count.set(count.value() + 1))),
                    tag("button", attr("id", "away"), scope().newJavaActionModifier(data -> navigator.navigateTo("nav/b"))));
        });
    }

    static List<String> names(final List<WebHarness.Event> batch) {
        return batch.stream().map(WebHarness.Event::name).toList();
    }

    static String mountedText(final List<WebHarness.Event> batch) {
        // Throws if the batch mounts no text, so a missing re-render fails the test at this point.
        return batch.stream().filter(e -> e.name().equals("mountText")).findFirst().orElseThrow().text(4);
    }

    @Test
    void theClientScriptIsServedAsJavascript() throws Exception {
        final var response = server.new Client().get("/_jade/bundle.js");
        assertEquals(200, response.statusCode());
        assertTrue(response.headers().firstValue("Content-Type").orElseThrow().startsWith("text/javascript"));
        assertTrue(response.body().contains("new EventSource(host.eventStreamPath)"));
    }

    @Test
    void aClientThatIsBehindIsRepaintedAndAnUnknownWindowGets204() throws Exception {
        final var page = server.new Client().open("nav");
        // Acting before any stream is open leaves the client behind, so the later connect gets a
        // full repaint (discard, replaceAll, replaceRoute, commit) instead of a diff.
        assertEquals(200, page.act("id=\"count\"").statusCode());
        final var batch = page.connect().batch();
        assertEquals(List.of("discard", "replaceAll", "replaceRoute", "commit"), names(batch));
        assertTrue(batch.get(1).text(0).contains("at nav count 1"), batch.get(1).text(0));
        assertEquals("nav", batch.get(2).text(0));
        // A random window id is unknown to the server; connect returns null for the 204 it answers
        // with.
        assertNull(page.client().connect(UUID.randomUUID().toString(), null));
    }

    @Test
    void anAsyncActionPushesItsChangesAndTheNavigationItAsksFor() throws Exception {
        final var page = server.new Client().open("nav");
        // Connecting before acting makes the change arrive as an incremental batch on this stream.
        final var events = page.connect();
        page.act("id=\"count\"");
        final var counted = events.batch();
        assertEquals(List.of("reset", "unmountText", "mountText", "commit"), names(counted));
        assertEquals("at nav count 1", mountedText(counted));
        page.act("id=\"away\"");
        // Navigating from an action arrives in two batches: the action's own reset and commit,
        // then the page push with the new text. The count stays 1 across the route change.
        final var moved = events.batch();
        assertEquals(List.of("reset", "commit"), names(moved));
        final var navigated = events.batch();
        assertEquals("pushPage", navigated.getFirst().name());
        assertEquals("nav/b", navigated.getFirst().text(0));
        assertEquals("at nav/b count 1", mountedText(navigated));
        events.close();
    }

    @Test
    void anAsyncNavigationPushesThePageTheChangesAndScrollsToTheTop() throws Exception {
        final var page = server.new Client().open("nav");
        final var events = page.connect();
        // Names the link's node id instead of a route, so the target comes from the link's route
        // modifier.
        final var response = page.client().post("/_jade/navigate", Map.of(
                JadeAsyncNavigateServlet.WINDOW_ID_PARAM, page.windowId(),
                JadeAsyncNavigateServlet.TARGET_ELEMENT_NODE_ID_PARAM, String.valueOf(page.id("id=\"to-b\""))));
        assertEquals(200, response.statusCode());
        final var batch = events.batch();
        assertEquals(List.of("unmountText", "mountText", "pushPage", "scrollTo", "commit"), names(batch));
        // Count is 0 because no action ran in this window before navigating.
        assertEquals("at nav/b count 0", mountedText(batch));
        assertEquals("nav/b", batch.get(2).text(0));
        // A fresh navigation scrolls to 0, 0, sent as decimal strings.
        assertEquals(List.of("0.0", "0.0"), batch.get(3).data());
        events.close();
    }

    @Test
    void backAndForwardRestoreTheScrollWithoutAPagePushAndAnUnknownWindowGets400() throws Exception {
        final var page = server.new Client().open("nav/b");
        final var events = page.connect();
        // Acts like history back: the page push is left out and the given scroll is restored, with
        // "3" coming back as 3.0.
        final var response = page.client().post("/_jade/navigate", Map.of(
                JadeAsyncNavigateServlet.WINDOW_ID_PARAM, page.windowId(),
                JadeAsyncNavigateServlet.ROUTE_PARAM, "nav",
                JadeAsyncNavigateServlet.OMIT_PAGE_PUSH_EVENT_PARAM, "true",
                JadeAsyncNavigateServlet.SCROLL_X_PARAM, "3",
                JadeAsyncNavigateServlet.SCROLL_Y_PARAM, "40.5"));
        assertEquals(200, response.statusCode());
        final var batch = events.batch();
        assertEquals(List.of("unmountText", "mountText", "scrollTo", "commit"), names(batch));
        assertEquals(List.of("3.0", "40.5"), batch.get(2).data());
        // An unknown window gets 400 here, where the event stream answers with 204.
        final var unknown = page.client().post("/_jade/navigate", Map.of(JadeAsyncNavigateServlet.WINDOW_ID_PARAM, UUID.randomUUID().toString()));
        assertEquals(400, unknown.statusCode());
        events.close();
    }
}
