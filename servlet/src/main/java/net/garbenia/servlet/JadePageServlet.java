/*
 * Handles every request that reaches the catch-all page mapping and forwards it to the
 * per-HTTP-session object returned by SessionExt. GET opens a new window for the requested route,
 * and POST submits a form action to an element in an existing window. In both cases the route is
 * the servlet path with its leading slash removed, so "/products/42" becomes "products/42". The
 * endpoint paths given at construction are passed through so the session can render pages that
 * reference those endpoints.
 */
package net.garbenia.servlet;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.UUID;

final class JadePageServlet extends HttpServlet {
    private final ResourceManager resourceManager;
    private final RootElement rootElement;
    private final String eventStreamPath;
    private final String navigateCommandPath;
    private final String enhancedActionPath;
    private final String jsBundlePath;

    JadePageServlet(final ResourceManager resourceManager, final RootElement rootElement, final String eventStreamPath,
                    final String navigateCommandPath, final String enhancedActionPath, final String jsBundlePath) {
        this.resourceManager = resourceManager;
        this.rootElement = rootElement;
        this.eventStreamPath = eventStreamPath;
        this.navigateCommandPath = navigateCommandPath;
        this.enhancedActionPath = enhancedActionPath;
        this.jsBundlePath = jsBundlePath;
    }

    @Override
    public void init(final ServletConfig config) throws ServletException {
        super.init(config);
    }

    @Override
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        final var session = SessionExt.getJadeSession(request.getSession());
        // The window id and target node id are required. A missing or malformed value makes
        // UUID.fromString or Long.parseLong throw before anything is written. The form id may be
        // absent, in which case getParameter returns null and it is passed on as is.
        final var windowId = UUID.fromString(request.getParameter(JadeFormParams.WINDOW_ID_PARAM));
        final var elementNodeId = Long.parseLong(request.getParameter(JadeFormParams.TARGET_ELEMENT_NODE_ID_PARAM));
        final var formId = request.getParameter(JadeFormParams.FORM_ID_PARAM);
        final var actionData = new HttpServletRequestFormActionData(request);
        // The content type is set before the session writes so that it is in place before any
        // output, and the session then writes to the response itself.
        response.setContentType("text/html");
        final var route = new StringBuilder(request.getServletPath());
        if (route.charAt(0) != '/') {
            throw new IllegalStateException();
        }
        route.deleteCharAt(0);
        session.action(windowId, elementNodeId, actionData, rootElement, resourceManager, eventStreamPath, request.getContextPath(), navigateCommandPath, enhancedActionPath, jsBundlePath, request.getServletContext(), request.getSession().getAccessor(), request, response, route.toString(), formId);
    }

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        // Browsers request the favicon automatically. Returning an empty response here avoids
        // creating a session and opening a window for it.
        if (request.getServletPath().equals("/favicon.ico")) {
            return;
        }
        doGetNewWindow(request, response);
    }

    private void doGetNewWindow(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        // getSession creates an HTTP session if the request has none, so a first visit starts a
        // new session.
        final var session = SessionExt.getJadeSession(request.getSession());
        final var route = new StringBuilder(request.getServletPath());
        if (route.charAt(0) != '/') {
            throw new IllegalStateException();
        }
        route.deleteCharAt(0);
        // The content type must be set before getWriter is called, because the writer's character
        // encoding is fixed once it has been obtained.
        response.setContentType("text/html");
        session.openNewWindow(rootElement, response.getWriter(), resourceManager, eventStreamPath, request.getContextPath(), route.toString(), this.navigateCommandPath, this.enhancedActionPath, jsBundlePath, request.getServletContext(), request.getSession().getAccessor());
    }
}
