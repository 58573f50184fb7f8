package net.garbenia.jade.spi;

import java.util.List;

import net.garbenia.jade.Component;
import net.garbenia.jade.FormAction;
import net.garbenia.jade.HtmlModifier;
import net.garbenia.jade.InvalidateController;
import net.garbenia.jade.JadeElement;

import org.jspecify.annotations.Nullable;

/**
 * Builds elements and modifiers. The runtime sets VALUE while the root element is created and
 * while a component renders.
 */
public interface JadeScope {
    ThreadLocal<JadeScope> VALUE = new ThreadLocal<>();

    HtmlModifier newJavaActionModifier(FormAction action);

    HtmlModifier newBooleanAttrModifier(String name);

    /**
     * A null value leaves the attribute out.
     */
    HtmlModifier newValueAttrModifier(String name, @Nullable Object value);

    HtmlModifier newRouteModifier(String route);

    /**
     * Null modifiers are skipped; elements among the modifiers become the tag's children.
     */
    JadeElement newTagElement(String tag, List<@Nullable HtmlModifier> modifiers);

    JadeElement newTextElement(String value);

    <Props extends Record> JadeElement newComponentElement(Component<Props> component, Props props);

    JadeElement newFragmentElement(List<@Nullable JadeElement> elements);

    JadeElement newKeyElement(String key, JadeElement child);

    HtmlModifier newFormIdModifier(String formId);

    InvalidateController newInvalidateController();
}
