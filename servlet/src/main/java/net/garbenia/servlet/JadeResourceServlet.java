/*
 * Serves resources from the shared ResourceManager, looked up by the full request URI, context
 * path included. An unknown URI gets a 404 with no body. A found resource is sent with its content
 * type and a public, immutable Cache-Control header, for example "public, max-age=3600, immutable"
 * when the context setting is 3600.
 */
package net.garbenia.servlet;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

final class JadeResourceServlet extends HttpServlet {

    private final ResourceManager resourceManager;

    JadeResourceServlet(final ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }
    public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        final var path = request.getRequestURI();
        final var resource = resourceManager.getResource(path);
        if (resource == null) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        long maxAge = ServletContextExt.getResourceMaxAge(request.getServletContext());
        response.setHeader("Cache-Control", "public, max-age=" + maxAge + ", immutable");
        response.setHeader("Content-Type", resource.contentType);
        response.getOutputStream().write(resource.data);
    }
}
