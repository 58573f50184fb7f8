/*
 * Builds a two-route demo from two components. createRootElement wraps page in a component
 * element. page asks its hooks for the stylesheet URL and the current route, renders a nav bar,
 * and embeds either an about section or the counter component. counter keeps a count in state and
 * renders two forms whose Java actions add to it or navigate to about. The helpers at the bottom
 * read JadeScope from its thread-local, so they work only while the runtime has set it.
 */
package net.garbenia.example;

import java.util.Arrays;

import net.garbenia.jade.HtmlModifier;
import net.garbenia.jade.JadeApplication;
import net.garbenia.jade.JadeElement;
import net.garbenia.jade.spi.ComponentScope;
import net.garbenia.jade.spi.JadeScope;
import net.garbenia.type.Reify;

import org.jspecify.annotations.Nullable;

/**
 * A counter form and an about page, with links between the two routes and a stylesheet.
 */
public final class ExampleApplication implements JadeApplication {

    /**
     * Empty props, shared by both components.
     */
    record NoProps() {
    }

    @Override
    public JadeElement createRootElement() {
        return JadeScope.VALUE.get().newComponentElement(ExampleApplication::page, new NoProps());
    }

    static JadeElement page(final NoProps props) {
        // Hooks are matched by call order, so these calls must stay unconditional and in this
        // order on every render.
        final var hooks = ComponentScope.VALUE.get();
        final var stylesheet = hooks.useResource("style.css", "text/css");
        // Every route other than "about" shows the counter.
        final var route = hooks.useRoute();
        return tag("html",
                tag("head",
                        tag("title", text("Example")),
                        tag("link", attr("rel", "stylesheet"), attr("href", stylesheet))),
                tag("body",
                        tag("nav",
                                tag("a", scope().newRouteModifier("counter"), text("Counter")),
                                text(" | "),
                                tag("a", scope().newRouteModifier("about"), text("About"))),
                        route.equals("about")
                                ? tag("main", tag("h1", text("About")), tag("p", text("A page on the route \"about\".")))
                                : scope().newComponentElement(ExampleApplication::counter, new NoProps())));
    }

    static JadeElement counter(final NoProps props) {
        final var hooks = ComponentScope.VALUE.get();
        final var count = hooks.useState(0, new Reify<Integer>() {});
        final var navigator = hooks.useNavigator();
        return tag("main",
                tag("h1", text("Count: " + count.value())),
                tag("form",
                        scope().newFormIdModifier("counter"),
                        scope().newJavaActionModifier(data -> {
                            final var by = data.getParameter("by");
                            // A missing or blank field adds 1; otherwise by is parsed, so count 2
                            // with by=5 becomes 7, and non-numeric input throws
                            // NumberFormatException.
                            count.set(count.value() + (by == null || by.isBlank() ? 1 : Integer.parseInt(by)));
                        }),
                        tag("input", attr("type", "number"), attr("name", "by"), attr("value", "1")),
                        tag("button", text("Add"))),
                tag("form",
                        scope().newJavaActionModifier(data -> navigator.navigateTo("about")),
                        tag("button", text("Done, show the about page"))));
    }

    private static JadeScope scope() {
        return JadeScope.VALUE.get();
    }

    /**
     * Null modifiers are passed through and skipped by newTagElement; element modifiers become the
     * tag's children.
     */
    private static JadeElement tag(final String name, final @Nullable HtmlModifier... modifiers) {
        return scope().newTagElement(name, Arrays.asList(modifiers));
    }

    private static JadeElement text(final String value) {
        return scope().newTextElement(value);
    }

    private static HtmlModifier attr(final String name, final String value) {
        return scope().newValueAttrModifier(name, value);
    }
}
