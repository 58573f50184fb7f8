package net.garbenia.jade;

/**
 * Something that shapes a tag: an attribute, an action, a route, a form id or a child element.
 */
public interface HtmlModifier {
}
