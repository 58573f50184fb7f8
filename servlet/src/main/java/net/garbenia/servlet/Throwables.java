/*
 * Builds the exception used on code paths that should never be reached.
 */
package net.garbenia.servlet;

final class Throwables {

  static RuntimeException unreachable() {
    return new RuntimeException("unreachable");
  }

  private Throwables() {
    throw new UnsupportedOperationException();
  }
}
