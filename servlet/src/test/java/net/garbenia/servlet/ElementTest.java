/*
 * start registers five pages, under the routes model, keyed, props, swap and resource. They are
 * built from the harness helpers and the components held in the static fields. Tests open a page
 * on the shared WebHarness, read its HTML or connect to the event stream, click buttons with act,
 * and assert on markup, event batches, LOG or CHILD_RENDERS. Those two are static and shared, so
 * the assertions check contents or deltas rather than exact totals. The last test calls
 * JadeScopeImpl directly, with no request, to check the rules enforced while elements are built.
 */
package net.garbenia.servlet;

import static net.garbenia.servlet.AsyncTest.names;
import static net.garbenia.servlet.HarnessApplication.attr;
import static net.garbenia.servlet.HarnessApplication.hooks;
import static net.garbenia.servlet.HarnessApplication.scope;
import static net.garbenia.servlet.HarnessApplication.tag;
import static net.garbenia.servlet.HarnessApplication.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import net.garbenia.jade.Component;
import net.garbenia.jade.Effect;
import net.garbenia.jade.JadeElement;
import net.garbenia.type.Reify;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The element model and published resources, through the container.
 */
class ElementTest {
    static WebHarness server;
    /**
     * A synchronized list, so that writes from effects and actions and the tests' reads do not
     * race.
     */
    static final List<String> LOG = Collections.synchronizedList(new ArrayList<>());
    /**
     * Tests compare against a snapshot taken before acting rather than an absolute count.
     */
    static final AtomicInteger CHILD_RENDERS = new AtomicInteger();

    record Label(String text) {
    }

    /**
     * Counts each call, so tests can see when the runtime skips it. Label is a record, so equal
     * text gives equal props.
     */
    static final Component<Label> CHILD = label -> {
        CHILD_RENDERS.incrementAndGet();
        return tag("b", text(label.text()));
    };

    /**
     * A child whose effect registers a closeable, and which has an action.
     */
    static final Component<Label> LOGGED = label -> {
        // The closeable logs when it is closed, so LOG shows when the runtime disposes this
        // instance.
        hooks().useEffect(() -> Effect.register(() -> LOG.add(label.text() + " closed")));
        // The button's id is the label text, so tests can find each instance, and acting on it
        // logs the label.
        return tag("button", attr("id", label.text()), scope().newJavaActionModifier(data -> LOG.add(label.text() + " acted")));
    };

    /**
     * Publishes bundle.js beside this class, then asks for an absent resource. The link's title
     * records that the expected IllegalArgumentException was thrown; null is returned only if it
     * was not.
     */
    static final Component<HarnessApplication.NoProps> RESOURCE = props -> {
        final var url = hooks().useResource("bundle.js", "text/javascript");
        try {
            hooks().useResource("no-such.css", "text/css");
        } catch (final IllegalArgumentException expected) {
            return tag("link", attr("href", url), attr("title", "missing threw"));
        }
        return null;
    };

    @BeforeAll
    static void start() throws Exception {
        server = WebHarness.shared();
        // Covers a boolean attribute, a null value that must be left out, a non-string value,
        // escaped text, a fragment with a null entry, and text inside textarea, iframe and
        // template.
        HarnessApplication.PAGES.put("model", props -> tag("div",
                tag("input", attr("type", "checkbox"), scope().newBooleanAttrModifier("checked"), attr("title", null), attr("value", 5)),
                scope().newFragmentElement(Arrays.asList(text("a<b"), null, tag("span", text("in fragment")))),
                tag("textarea", text("bare")),
                tag("iframe", attr("title", "frame")),
                tag("template", tag("b", text("templated")))));
        HarnessApplication.PAGES.put("keyed", props -> {
            // The list order is state; each rotation by one moves the last item first, so a, b, c
            // becomes c, a, b.
            final var order = hooks().useState(List.of("a", "b", "c"), new Reify<List<String>>() {});
            // Each li is keyed by its letter, so items can be matched across renders.
            final var items = order.value().stream().map(key -> scope().newKeyElement(key, tag("li", text(key)))).toList();
            return tag("div",
                    tag("button", attr("id", "rotate"), scope().newJavaActionModifier(data -> {
                        // The initial List.of value is immutable, so the rotation works on a copy
                        // and set receives a new list.
                        final var rotated = new ArrayList<>(order.value());
                        Collections.rotate(rotated, 1);
                        order.set(rotated);
                    })),
                    tag("ul", scope().newFragmentElement(new ArrayList<JadeElement>(items))));
        });
        // n feeds CHILD's props while m changes only the parent's text, which separates parent
        // renders from child renders.
        HarnessApplication.PAGES.put("props", props -> {
            final var n = hooks().useState(0, new Reify<Integer>() {});
            final var m = hooks().useState(0, new Reify<Integer>() {});
            return tag("div",
                    text("m=" + m.value()),
                    scope().newComponentElement(CHILD, new Label("n=" + n.value())),
                    tag("button", attr("id", "n"), scope().newJavaActionModifier(data -> n.set(n.value() + 1))),
                    tag("button", attr("id", "m"), scope().newJavaActionModifier(data -> m.set(m.value() + 1))));
        });
        // Setting section switches the wrapper from div to section while both LOGGED children keep
        // the same props.
        HarnessApplication.PAGES.put("swap", props -> {
            final var section = hooks().useState(false, new Reify<Boolean>() {});
            return tag("main",
                    tag("button", attr("id", "swap"), scope().newJavaActionModifier(data -> section.set(true))),
                    tag(section.value() ? "section" : "div",
                            scope().newComponentElement(LOGGED, new Label("first")),
                            scope().newComponentElement(LOGGED, new Label("second"))));
        });
        // Hiding removes the only component that uses bundle.js.
        HarnessApplication.PAGES.put("resource", props -> {
            final var shown = hooks().useState(true, new Reify<Boolean>() {});
            return tag("div",
                    tag("button", attr("id", "hide"), scope().newJavaActionModifier(data -> shown.set(false))),
                    shown.value() ? scope().newComponentElement(RESOURCE, props) : null);
        });
    }

    @Test
    void tagsRenderTheirAttributesTextFragmentsAndBareText() throws Exception {
        final var html = server.new Client().open("model").html();
        final var input = WebHarness.find("(<input [^>]*>)", html);
        assertTrue(input.contains(" type=\"checkbox\"") && input.contains(" checked") && input.contains(" value=\"5\""), input);
        // title was given a null value, so it must not appear at all.
        assertFalse(input.contains("title"), input);
        // Text is escaped and wrapped in jade-text comment markers that carry ids.
        assertTrue(html.matches("(?s).*\"><!--jade-text-start jade-id=\\d+-->a&lt;b<!--jade-text-end jade-id=\\d+--><span .*"), html);
        // Text inside textarea gets no comment markers; instead the element carries a bare-text
        // id, and a newline follows its opening tag.
        assertTrue(html.matches("(?s).*<textarea data-jade-id=\"\\d+\" data-jade-bare-text-id=\"\\d+\"\n>bare</textarea>.*"), html);
        assertTrue(html.matches("(?s).*<iframe [^>]*title=\"frame\"></iframe><template [^>]*><b [^>]*>.*templated.*</b></template></div>.*"), html);
    }

    @Test
    void reorderedKeyedChildrenAreMovedNotRemounted() throws Exception {
        final var page = server.new Client().open("keyed");
        final var events = page.connect();
        page.act("id=\"rotate\"");
        final var batch = events.batch();
        // Rotating keyed items yields a single moveElement rather than unmounting and mounting
        // them.
        assertEquals(List.of("reset", "moveElement", "commit"), names(batch));
        final var c = WebHarness.find("<li data-jade-id=\"(\\d+)\"><!--jade-text-start jade-id=\\d+-->c<", page.html());
        final var ul = WebHarness.find("<ul data-jade-id=\"(\\d+)\"", page.html());
        // The moveElement data lead with the node of c's li and then the ul's node.
        assertEquals(List.of(c, ul, "-1"), batch.get(1).data());
        events.close();
    }

    @Test
    void aComponentRunsAgainOnlyWhenItsPropsChange() throws Exception {
        final var page = server.new Client().open("props");
        final var before = CHILD_RENDERS.get();
        // Clicking m re-renders only the parent; CHILD gets an equal Label, so it does not run.
        // Clicking n changes the label and gives exactly one more render.
        page.act("id=\"m\"");
        assertEquals(before, CHILD_RENDERS.get());
        page.act("id=\"n\"");
        assertEquals(before + 1, CHILD_RENDERS.get());
    }

    @Test
    void aTagThatChangesTypeDisposesAllItsChildren() throws Exception {
        final var page = server.new Client().open("swap");
        final var events = page.connect();
        final var second = page.id("id=\"second\"");
        page.act("id=\"swap\"");
        final var batch = events.batch();
        // After the tag type changes, the old node of the second button is unmounted and both
        // effects' closeables have run.
        assertTrue(batch.stream().anyMatch(e -> e.name().equals("unmountElement") && e.data().equals(List.of(String.valueOf(second)))), batch.toString());
        assertTrue(LOG.containsAll(List.of("first closed", "second closed")), LOG.toString());
        // An action posted to the disposed node id must no longer reach its handler.
        page.client().post("/_jade/action", WebHarness.form(page.windowId(), second));
        assertFalse(LOG.contains("second acted"), LOG.toString());
        events.close();
    }

    @Test
    void tagNamesStayAsciiUnderATurkishDefaultLocale() throws Exception {
        final var locale = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("tr"));
        try {
            final var page = server.new Client().open("swap");
            assertTrue(page.html().contains("<main data-jade-id="), page.html());
            final var events = page.connect();
            page.act("id=\"swap\"");
            final var mounted = events.batch().stream().filter(e -> e.name().equals("mountElement")).findFirst().orElseThrow();
            assertEquals("section", mounted.text(0));
            events.close();
        } finally {
            // Restored in finally, since the default locale is JVM-wide and other tests depend on
            // it.
            Locale.setDefault(locale);
        }
    }

    @Test
    void aResourceIsPublishedWhileAComponentUsesIt() throws Exception {
        final var client = server.new Client();
        final var page = client.open("resource");
        final var url = WebHarness.find("<link [^>]*href=\"([^\"]+)\"", page.html());
        // Published resources are served under /_jade/resources/ with long-lived immutable
        // caching.
        assertTrue(url.startsWith("/_jade/resources/"), url);
        assertTrue(page.html().contains("title=\"missing threw\""), page.html());
        final var resource = client.get(url);
        assertEquals(200, resource.statusCode());
        assertEquals("public, max-age=" + WebHarness.RESOURCE_MAX_AGE + ", immutable", resource.headers().firstValue("Cache-Control").orElseThrow());
        assertEquals("text/javascript", resource.headers().firstValue("Content-Type").orElseThrow());
        assertTrue(resource.body().contains("EventSource"));
        // A name that was never published gives 404.
        assertEquals(404, client.get("/_jade/resources/unknown").statusCode());
        page.act("id=\"hide\"");
        // Once no mounted component uses the resource, its URL returns 404.
        assertEquals(404, client.get(url).statusCode());
    }

    @Test
    void jadeScopeRejectsElementsThatHtmlDoesNotAllow() {
        // Uses the singleton directly; these checks fail while the elements are being built,
        // without a render or a server.
        final var scope = JadeScopeImpl.INSTANCE;
        final var text = scope.newTextElement("x");
        // Rejected, in order: a child in the void br, text in style and script, an element or two
        // texts in title, a repeated attribute name, and an unknown tag.
        assertThrows(IllegalArgumentException.class, () -> scope.newTagElement("br", List.of(text)));
        assertThrows(IllegalArgumentException.class, () -> scope.newTagElement("style", List.of(text)));
        assertThrows(IllegalArgumentException.class, () -> scope.newTagElement("script", List.of(text)));
        assertThrows(IllegalArgumentException.class, () -> scope.newTagElement("title", List.of(scope.newTagElement("b", List.of()))));
        assertThrows(IllegalArgumentException.class, () -> scope.newTagElement("title", List.of(text, text)));
        assertThrows(IllegalArgumentException.class, () -> scope.newTagElement("p", List.of(scope.newValueAttrModifier("id", "a"), scope.newBooleanAttrModifier("id"))));
        assertThrows(IllegalArgumentException.class, () -> scope.newTagElement("blink", List.of()));
    }
}
