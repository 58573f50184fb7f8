/*
 * Answers GET with the bundle.js resource found beside this class on the classpath, sent as
 * text/javascript. A missing resource throws IllegalStateException, and try-with-resources closes
 * the stream after the copy.
 */
package net.garbenia.servlet;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

final class JadeJsBundleServlet extends HttpServlet {
    public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        response.setContentType("text/javascript");
        final var bundle = JadeJsBundleServlet.class.getResourceAsStream("bundle.js");
        if (bundle == null) {
            throw new IllegalStateException();
        }
        try (bundle) {
            bundle.transferTo(response.getOutputStream());
        }
    }
}
