/*
 * Handles a POST asking an open window to navigate. It reads the window id, an optional target
 * element node id, the route, a back flag and the scroll position from request parameters. It then
 * passes them with the root element and resource manager to the session's navigate call. The reply
 * is 200 when navigate returns true and 400 otherwise.
 */
package net.garbenia.servlet;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Optional;
import java.util.UUID;

final class JadeAsyncNavigateServlet extends HttpServlet {

    /**
     * Each parameter name is this class's canonical name plus a suffix.
     */
    static final String WINDOW_ID_PARAM = JadeAsyncNavigateServlet.class.getCanonicalName() + ".WINDOW_ID_PARAM";

    static final String TARGET_ELEMENT_NODE_ID_PARAM = JadeAsyncNavigateServlet.class.getCanonicalName() + ".TARGET_ELEMENT_NODE_ID_PARAM";

    static final String ROUTE_PARAM = JadeAsyncNavigateServlet.class.getCanonicalName() + ".ROUTE_PARAM";

    static final String OMIT_PAGE_PUSH_EVENT_PARAM = JadeAsyncNavigateServlet.class.getCanonicalName() + ".OMIT_PAGE_PUSH_EVENT_PARAM";

    static final String SCROLL_X_PARAM = JadeAsyncNavigateServlet.class.getCanonicalName() + ".SCROLL_X_PARAM";

    static final String SCROLL_Y_PARAM = JadeAsyncNavigateServlet.class.getCanonicalName() + ".SCROLL_Y_PARAM";

    private final RootElement rootElement;
    private final ResourceManager resourceManager;

    JadeAsyncNavigateServlet(final RootElement rootElement, final ResourceManager resourceManager) {
        this.rootElement = rootElement;
        this.resourceManager = resourceManager;
    }

    // This method is very plain - no fancy response or exception handling.
    @Override
    public void doPost(final HttpServletRequest request, final HttpServletResponse response) {
        // request.getSession() creates an HTTP session if none exists yet.
        final JadeSession session = SessionExt.getJadeSession(request.getSession());

        // get window id
        final var windowId = UUID.fromString(request.getParameter(WINDOW_ID_PARAM));

        // get attributes
        final var elementNodeId = Optional.ofNullable(request.getParameter(TARGET_ELEMENT_NODE_ID_PARAM))
                .map(Long::parseLong)
                .orElse(null);
        // A missing scroll value defaults to 0; a present but non-numeric one makes parseFloat
        // throw.
        final var scrollX = Optional.ofNullable(request.getParameter(SCROLL_X_PARAM))
                .map(Float::parseFloat)
                .orElse(0f);
        final var scrollY = Optional.ofNullable(request.getParameter(SCROLL_Y_PARAM))
                .map(Float::parseFloat)
                .orElse(0f);
        final var route = request.getParameter(ROUTE_PARAM);
        // parseBoolean gives false for null or any value other than "true" (ignoring case), so
        // back is true only when the parameter says so.
        final var back = Boolean.parseBoolean(request.getParameter(OMIT_PAGE_PUSH_EVENT_PARAM));

        // make navigation
        final var result = session.navigate(
                rootElement,
                resourceManager,
                windowId,
                elementNodeId,
                route,
                back,
                request.getServletContext(),
                request.getSession().getAccessor(),
                scrollX,
                scrollY);
        // No body is written; the caller learns the outcome from the status alone.
        response.setStatus(result ? HttpServletResponse.SC_OK : HttpServletResponse.SC_BAD_REQUEST);
    }
}
