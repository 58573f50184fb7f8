package net.garbenia.jade;

/**
 * An element of the UI tree. Elements are also modifiers, so they can be given as the children of
 * a tag among its other modifiers.
 */
public interface JadeElement extends HtmlModifier {
}
