/*
 * Stores an attribute name lowercased with the root locale, so the stored name depends on neither
 * the input's case nor the default locale.
 */
package net.garbenia.servlet;

import java.util.Locale;

final class BooleanAttrHtmlModifier implements HtmlModifierImpl, AttrHtmlModifier {
	private final String name;

	BooleanAttrHtmlModifier(String name) {
		this.name = name.toLowerCase(Locale.ROOT);
	}

	@Override
	public String getName() {
		return name;
	}
}
