/*
 * Reads everything behind a URI into memory, in one checked and one unchecked form.
 */
package net.garbenia.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;

final class URIExt {

  static byte[] readAllBytes(URI uri) throws IOException {
    // The stream is closed on every exit path by try-with-resources.
    try (InputStream stream=uri.toURL().openStream()) {
      return stream.readAllBytes();
    }
  }

  static byte[] readAllBytesUnchecked(URI uri) {
    try {
      return readAllBytes(uri);
    } catch (IOException caught) {
      // Turns the checked IOException into an unchecked one.
      throw new UncheckedIOException(caught);
    }
  }

  private URIExt() {
    throw new UnsupportedOperationException();
  }
}
