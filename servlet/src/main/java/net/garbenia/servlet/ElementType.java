/*
 * Sorts elements and element nodes into one shared set of kinds, so that a node can be checked
 * against an element. Both switches have no default branch, so the compiler requires every case to
 * be covered.
 */
package net.garbenia.servlet;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

enum ElementType {
  ROOT,
  COMPONENT,
  KEY,
  TAG,
  FRAGMENT,
  TEXT;

  static ElementType ofElement(Element element) {
    Objects.requireNonNull(element);

    return switch (element) {
      case ComponentElement c -> COMPONENT;
      case FragmentElement f -> FRAGMENT;
      case KeyElement k -> KEY;
      case RootElement r -> ROOT;
      case TagElement t -> TAG;
      case TextElement te -> TEXT;
    };
  }

  static ElementType ofNode(ElementNode node) {
    Objects.requireNonNull(node);

    return switch (node) {
      case ComponentElementNode c -> COMPONENT;
      case FragmentElementNode f -> FRAGMENT;
      case KeyElementNode k -> KEY;
      case RootElementNode r -> ROOT;
      case TagElementNode t -> TAG;
      case TextElementNode te -> TEXT;
    };
  }

  /**
   * Returns false for a null element. Otherwise it returns true only when both sides map to the
   * same kind, for example a FragmentElementNode against a FragmentElement.
   */
  static boolean match(ElementNode node, @Nullable Element element) {
    if (element == null) {
      return false;
    }

    return ofNode(node) == ofElement(element);
  }
}
