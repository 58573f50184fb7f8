/*
 * A child element with no key that groups a list of children. The list is stored as passed and is
 * not copied.
 */
package net.garbenia.servlet;

import java.util.List;

import org.jspecify.annotations.Nullable;

final class FragmentElement implements ChildElement {
  List<ChildElement> children;

  FragmentElement(List<ChildElement> children) {
    this.children = children;
  }

  @Override
  public @Nullable String getKey() {
    return null;
  }

  List<ChildElement> getChildren() {
    return children;
  }
}
