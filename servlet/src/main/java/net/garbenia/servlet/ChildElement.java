/*
 * Sealed contract for the five permitted child element kinds, each of which reports a key that may
 * be null.
 */
package net.garbenia.servlet;

import net.garbenia.jade.JadeElement;

import org.jspecify.annotations.Nullable;

sealed interface ChildElement extends Element, JadeElement, HtmlModifierImpl
		permits ComponentElement, FragmentElement, KeyElement, TagElement, TextElement {
	@Nullable String getKey();
}
