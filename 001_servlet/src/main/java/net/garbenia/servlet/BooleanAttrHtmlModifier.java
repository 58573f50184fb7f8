package net.garbenia.servlet;

final class BooleanAttrHtmlModifier implements HtmlModifierImpl, AttrHtmlModifier {
	private final String name;

	BooleanAttrHtmlModifier(String name) {
		// Stored lowercased, so getName always returns the lowercase form.
		this.name = name.toLowerCase();
	}

	@Override
	public String getName() {
		return name;
	}
}
