/*
 * An immutable description of one HTML tag: its element kind, attributes, children, and three
 * optional modifiers for actions, routes and form ids. The constructor copies the attribute map
 * and child list, so later changes to the caller's collections do not show through.
 */
package net.garbenia.servlet;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.garbenia.servlet.htmlspec.HtmlElement;

import org.jspecify.annotations.Nullable;

final class TagElement implements ChildElement {
    private final HtmlElement htmlElement;
    private final Map<String, @Nullable String> attrs;
    private final List<ChildElement> children;
    private final @Nullable JActionHtmlModifier jActionModifier;
    private final @Nullable RouteHtmlModifier routeModifier;
    private final @Nullable FormIdHtmlModifier formIdModifier;

    TagElement(
            HtmlElement htmlElement,
            Map<String, @Nullable String> attrs,
            List<ChildElement> children,
            @Nullable JActionHtmlModifier jActionModifier,
            @Nullable RouteHtmlModifier routeModifier,
            @Nullable FormIdHtmlModifier formIdModifier
    ) {
        this.htmlElement = htmlElement;
        // Copying into a HashMap keeps null attribute values, which Map.copyOf would reject; the
        // wrapper rejects any change.
        this.attrs = Collections.unmodifiableMap(new HashMap<>(attrs));
        // List.copyOf makes an unmodifiable copy and throws NullPointerException if any child is
        // null.
        this.children = List.copyOf(children);
        this.jActionModifier = jActionModifier;
        this.routeModifier = routeModifier;
        this.formIdModifier = formIdModifier;
    }

    HtmlElement getHtmlElement() {
        return this.htmlElement;
    }

    /**
     * Always null, so a tag element never carries a key.
     */
    @Override
    public @Nullable String getKey() {
        return null;
    }

    Map<String, @Nullable String> getAttrs() {
        return this.attrs;
    }

    List<ChildElement> getChildren() {
        return this.children;
    }

    @Nullable
    JActionHtmlModifier getJActionModifier() {
        return this.jActionModifier;
    }

    @Nullable RouteHtmlModifier getRouteModifier() {
        return this.routeModifier;
    }

    @Nullable FormIdHtmlModifier getFormIdModifier() {
        return this.formIdModifier;
    }
}
