/*
 * Limits the HtmlModifier implementations to the listed permitted types, which include child
 * elements.
 */
package net.garbenia.servlet;

import net.garbenia.jade.HtmlModifier;

sealed interface HtmlModifierImpl extends HtmlModifier permits BooleanAttrHtmlModifier, ChildElement, FormIdHtmlModifier, JActionHtmlModifier, NoopHtmlModifier, RouteHtmlModifier, ValueAttrHtmlModifier {
}
