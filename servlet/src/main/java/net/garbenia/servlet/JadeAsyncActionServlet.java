/*
 * Handles an asynchronous action POST. It reads the caller's session, window id and target element
 * node id from the request, then passes them and the form data to the session's actionEnhanced
 * together with the root element and resource manager given at construction. Only the result
 * WINDOW_DOES_NOT_EXIST changes the response, setting 400 and logging; any other result leaves the
 * status unset.
 */
package net.garbenia.servlet;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.UUID;

final class JadeAsyncActionServlet extends HttpServlet {

    /**
     * Both fields are set once in the constructor and shared by every request this servlet
     * handles.
     */
    private final ResourceManager resourceManager;
    private final RootElement rootElement;

    JadeAsyncActionServlet(final ResourceManager resourceManager, final RootElement rootElement) {
        this.resourceManager = resourceManager;
        this.rootElement = rootElement;
    }

    @Override
    public void doPost(final HttpServletRequest request, final HttpServletResponse response) {
        // The parameters are parsed without checks. A missing or malformed window id or element id
        // throws before any action runs.
        final JadeSession session = SessionExt.getJadeSession(request.getSession());

        final var windowId = UUID.fromString(request.getParameter(JadeFormParams.WINDOW_ID_PARAM));
        final var elementNodeId = Long.parseLong(request.getParameter(JadeFormParams.TARGET_ELEMENT_NODE_ID_PARAM));
        final var actionData = new HttpServletRequestFormActionData(request);
        // Both getSession calls return the same session within this request, because the first
        // call creates one if none existed.
        final var result = session.actionEnhanced(
                windowId,
                elementNodeId,
                actionData,
                rootElement,
                resourceManager,
                request.getServletContext(),
                request.getSession().getAccessor());
        // An unknown window is logged and answers 400, as a failed navigation does.
        if (result == JadeSession.ActionEnhancedResult.WINDOW_DOES_NOT_EXIST) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            log("Action execution failed because window with id " + windowId + " was referenced by the client, but " +
                        "no window by that id exists. This might means the session expired while the client was still " +
                        "using the application. It might also be that the client exhausted its window capacity. " +
                        "Consider extending the session timeout or raising the window capacity. This action was " +
                        "attempted asynchronously over fetch. ");
        }
    }
}
