/*
 * Implements the JadeScope factory that application code calls while building its element tree,
 * turning the arguments into this module's element and modifier types. Most methods only wrap
 * their arguments. newTagElement sorts a mixed list of modifiers into attributes, children and
 * single action, route and form-id slots, then enforces HTML rules before building a TagElement.
 * Those rules reject duplicate attributes, children on void elements, inline style or script, and
 * anything but one text child in text-only elements. JadeInitializer binds INSTANCE while the
 * application builds its root element.
 */
package net.garbenia.servlet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.garbenia.jade.Component;
import net.garbenia.jade.FormAction;
import net.garbenia.jade.HtmlModifier;
import net.garbenia.jade.InvalidateController;
import net.garbenia.jade.JadeElement;
import net.garbenia.jade.UnexpectedImplException;
import net.garbenia.jade.spi.JadeScope;
import net.garbenia.servlet.htmlspec.HtmlElement;

import org.jspecify.annotations.Nullable;

final class JadeScopeImpl implements JadeScope {
    static JadeScopeImpl INSTANCE = new JadeScopeImpl();

    private JadeScopeImpl() {}

    @Override
    public HtmlModifier newJavaActionModifier(final FormAction action) {
        return new JActionHtmlModifier(action);
    }

    @Override
    public HtmlModifier newBooleanAttrModifier(final String name) {
        return new BooleanAttrHtmlModifier(name);
    }

    @Override
    public HtmlModifier newValueAttrModifier(final String name, final @Nullable Object value) {
        // A null value gives a no-op modifier, which newTagElement skips, so the attribute is left
        // out entirely rather than rendered empty.
        if (value == null) {
            return NoopHtmlModifier.INSTANCE;
        } else {
            return new ValueAttrHtmlModifier(name, value);
        }
    }

    @Override
    public HtmlModifier newRouteModifier(final String route) {
        return new RouteHtmlModifier(route);
    }

    @Override
    public JadeElement newTagElement(final String tag, final List<@Nullable HtmlModifier> modifiers) {
        // Upper-casing with Locale.ROOT makes "div" match DIV whatever the default locale is. A
        // tag with no HtmlElement constant makes valueOf throw IllegalArgumentException.
        final var htmlElement = HtmlElement.valueOf(tag.toUpperCase(Locale.ROOT));
        final var attrs = new HashMap<String, @Nullable String>();
        final var children = new ArrayList<ChildElement>();
        @Nullable JActionHtmlModifier jActionModifier = null;
        @Nullable RouteHtmlModifier routeModifier = null;
        @Nullable FormIdHtmlModifier formIdModifier = null;
        for (final var modifier: modifiers) {
            // Null entries are skipped, so callers can pass a conditional modifier as null.
            if (modifier == null) {
                continue;
            }
            if (modifier instanceof HtmlModifierImpl impl) {
                if (modifier instanceof AttrHtmlModifier attr) {
                    // containsKey is used instead of get because boolean attributes are stored
                    // with a null value. For example, two "class" modifiers on one tag make the
                    // second one throw here.
                    if (attrs.containsKey(attr.getName())) {
                        throw new IllegalArgumentException("HTML attribute \"" + attr.getName() + " \" is " +
                                " already defined for this element. An attribute must be declared at most once. See" +
                                " 'Attributes' in the HTML 5 spec " +
                                "https://html.spec.whatwg.org/multipage/syntax.html#attributes-2.");
                    }
                }
                // This pattern switch has no default branch, so the compiler requires its cases to
                // cover every permitted subtype of HtmlModifierImpl.
                switch (impl) {
                    case ValueAttrHtmlModifier valueAttrModifier -> {
                        // The value is turned into a string with toString when the element is
                        // built, not when it is rendered.
                        attrs.put(valueAttrModifier.getName(), valueAttrModifier.getValue().toString());
                    }
                    case BooleanAttrHtmlModifier booleanAttrModifier -> {
                        // A null map value marks an attribute that is present without a value.
                        attrs.put(booleanAttrModifier.getName(), null);
                    }
                    case JActionHtmlModifier jAction -> {
                        // The action and route slots keep the last matching modifier in the list.
                        jActionModifier = jAction;
                    }
                    case NoopHtmlModifier ignore -> {
                    }
                    case ChildElement childElement -> {
                        // Children arrive in the same list as modifiers, and their list order
                        // becomes document order.
                        children.add(childElement);
                    }
                    case RouteHtmlModifier route -> {
                        routeModifier = route;
                    }
                    case FormIdHtmlModifier formId -> {
                        // Only one form id per element is allowed, and a second one throws.
                        if (formIdModifier != null) {
                            throw new IllegalArgumentException();
                        }
                        formIdModifier = formId;
                        // The hidden input is placed among the children at the point where the
                        // form-id modifier appeared. Because it counts as a child, the checks
                        // below also apply to it: a form id on a void element such as input fails
                        // the void-element check.
                        children.add(newFormIdHiddenInput(formIdModifier));
                    }
                }
            } else {
                throw new UnexpectedImplException();
            }
        }
        // Void Elements
        if (htmlElement.isVoid() && !children.isEmpty()) {
            throw new IllegalArgumentException("HTML element \"" + tag + "\" is a void element. Void elements must" +
                    " not have children. See 'Elements' in the HTML 5 spec https://html.spec.whatwg.org/#elements-2");
        }

        // Embedded Javascript and style
        if (htmlElement == HtmlElement.STYLE && !children.isEmpty()) {
            throw new IllegalArgumentException("Embedded CSS is not supported. Consider moving these styles to an" +
                    " external stylesheet and including them with a link tag.");
        }
        if (htmlElement == HtmlElement.SCRIPT && !children.isEmpty()) {
            throw new IllegalArgumentException("Embedded Javascript is not supported. Consider moving this script to" +
                    " an external Javascript file and importing it using the src attribute.");
        }

        // Text children
        if (htmlElement.isTextContainer()) {
            for (final var child: children) {
                if (!(child instanceof TextElement)) {
                    throw new IllegalArgumentException("HTML element \"" + tag + "\" accepts text content only." +
                            " The element " + child + " is not necessarily text content.");
                }
            }
            if (children.size() > 1) {
                throw new IllegalArgumentException("HTML element \"" + tag + "\" accepts text content only. It should" +
                        " have zero or one text child, but " + children.size() + " text children were present." +
                        " (You must combine these text nodes into a single text node.)");
            }
        }
        // Slots for which no modifier was given are passed as null.
        return new TagElement(htmlElement, attrs, children, jActionModifier, routeModifier, formIdModifier);
    }

    private TagElement newFormIdHiddenInput(final FormIdHtmlModifier formIdModifier) {
        // Map.of throws NullPointerException if getFormId returns null. The input has no children
        // and no action, route or form-id modifiers of its own.
        return new TagElement(HtmlElement.INPUT, Map.of(
                "type", "hidden",
                "name", JadeFormParams.FORM_ID_PARAM,
                "value", formIdModifier.getFormId()), Collections.emptyList(),
                null, null, null);
    }

    @Override
    public JadeElement newTextElement(final String value) {
        return new TextElement(value);
    }

    @Override
    public <Props extends Record> JadeElement newComponentElement(final Component<Props> component, final Props props) {
        return new ComponentElement<>(component, props);
    }

    @Override
    public JadeElement newFragmentElement(final List<@Nullable JadeElement> elements) {
        // Null elements are dropped, and the fragment holds its own unmodifiable list, so later
        // changes to the caller's list do not reach it.
        final var copy = new ArrayList<ChildElement>();
        for (final var element: elements) {
            if (element == null) {
                continue;
            }
            if (element instanceof ChildElement impl) {
                copy.add(impl);
            } else {
                throw new UnexpectedImplException();
            }
        }
        return new FragmentElement(Collections.unmodifiableList(copy));
    }

    @Override
    public JadeElement newKeyElement(final String key, final JadeElement child) {
        // Only this module's element types can be keyed, and any other JadeElement throws
        // UnexpectedImplException.
        if (child instanceof ChildElement impl) {
            return new KeyElement(key, impl);
        }
        throw new UnexpectedImplException();
    }

    @Override
    public HtmlModifier newFormIdModifier(final String formId) {
        return new FormIdHtmlModifier(formId);
    }

    @Override
    public InvalidateController newInvalidateController() {
        return new InvalidateControllerImpl();
    }
}
