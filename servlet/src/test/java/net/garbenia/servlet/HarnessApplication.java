/*
 * Routes each request to a page component that a test stored in PAGES under the route's first
 * segment, and gives the tests short helpers for building elements. The root looks up the page
 * through the route hook and renders it with its own props, or renders nothing when no page is
 * stored. Every helper reads the current scope from JadeScope.VALUE or ComponentScope.VALUE at
 * each call instead of holding one.
 */
package net.garbenia.servlet;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.garbenia.jade.Component;
import net.garbenia.jade.HtmlModifier;
import net.garbenia.jade.JadeApplication;
import net.garbenia.jade.JadeElement;
import net.garbenia.jade.spi.ComponentScope;
import net.garbenia.jade.spi.JadeScope;

import org.jspecify.annotations.Nullable;

/**
 * The one application of the tests. Tomcat finds it through @HandlesTypes; its root renders the
 * page that a test put under the route's first segment.
 */
public final class HarnessApplication implements JadeApplication {
    record NoProps() {
    }

    /**
     * Filled by the setup of each test class and read by every request, so keys must differ
     * between classes; a concurrent map lets renders read while tests put.
     */
    static final Map<String, Component<NoProps>> PAGES = new ConcurrentHashMap<>();

    @Override
    public JadeElement createRootElement() {
        return JadeScope.VALUE.get().newComponentElement(HarnessApplication::root, new NoProps());
    }

    static @Nullable JadeElement root(final NoProps props) {
        // A route such as "counter/x" splits to "counter"; a route whose first segment has no
        // entry renders null.
        final var page = PAGES.get(hooks().useRoute().split("/")[0]);
        return page == null ? null : scope().newComponentElement(page, props);
    }

    static JadeScope scope() {
        return JadeScope.VALUE.get();
    }

    static ComponentScope hooks() {
        return ComponentScope.VALUE.get();
    }

    static JadeElement tag(final String name, final @Nullable HtmlModifier... modifiers) {
        return scope().newTagElement(name, Arrays.asList(modifiers));
    }

    static JadeElement text(final String value) {
        return scope().newTextElement(value);
    }

    static HtmlModifier attr(final String name, final @Nullable Object value) {
        return scope().newValueAttrModifier(name, value);
    }
}
