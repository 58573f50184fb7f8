/*
 * Holds a text leaf element, with a mutable string value and never a key.
 */
package net.garbenia.servlet;

import org.jspecify.annotations.Nullable;

final class TextElement implements ChildElement {

  String value;

  TextElement(String value) {
    this.value=value;
  }

  @Override
  public @Nullable String getKey() {
    return null;
  }
}
