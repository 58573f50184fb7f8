/*
 * Creates the element node matching a child element's kind and sets its newNode flag. The
 * JadeElement overload accepts only ChildElement implementations and throws
 * UnexpectedImplException for anything else. The switch has no default, so it must cover every
 * permitted ChildElement kind.
 */
package net.garbenia.servlet;

import net.garbenia.jade.JadeElement;
import net.garbenia.jade.UnexpectedImplException;

final class ElementNodeFactory {

    static ElementNodeFactory INSTANCE = new ElementNodeFactory();

    private ElementNodeFactory() {
    }

    ChildElementNode createNode(JadeElement element) {
        if (element instanceof ChildElement impl) {
            return createNode(impl);
        }
        throw new UnexpectedImplException();
    }

    ChildElementNode createNode(ChildElement element) {
        ChildElementNode node = switch (element) {
            case ComponentElement<?> componentElement -> new ComponentElementNode(componentElement);
            case FragmentElement fragmentElement -> new FragmentElementNode(fragmentElement);
            case KeyElement keyElement -> new KeyElementNode(keyElement);
            case TagElement tagElement -> new TagElementNode(tagElement);
            case TextElement textElement -> new TextElementNode(textElement);
        };
        node.setNewNode(true);
        return node;
    }
}
