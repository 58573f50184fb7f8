package net.garbenia.servlet;

import java.util.Locale;

final class ValueAttrHtmlModifier implements HtmlModifierImpl, AttrHtmlModifier {

  private final String name;
  private final Object value;

  ValueAttrHtmlModifier(String name, Object value) {
    // The name is lower-cased once here, independent of the default locale, so getName always
    // returns the lower-cased form.
    this.name=name.toLowerCase(Locale.ROOT);
    this.value=value;
  }

  @Override
  public String getName() {
    return name;
  }

  Object getValue() {
    return value;
  }
}
