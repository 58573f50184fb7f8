/*
 * Serves the server-sent event stream for one window, named by the UUID in the path info. It sets
 * the event-stream headers and wraps the response writer in an SSEConnection. It hands that
 * connection to the session's connect call together with the configured paths. If connect refuses,
 * the reply is 204. Otherwise the request thread blocks until the connection terminates, while a
 * virtual thread pings it.
 */
package net.garbenia.servlet;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;

final class JadeEventStreamServlet extends HttpServlet {

    private final ResourceManager resourceManager;

    private final RootElement rootElement;

    private final String pagePath;

    private final String navigateCommandPath;

    private final String enhancedActionPath;

    JadeEventStreamServlet(
            final ResourceManager resourceManager,
            final RootElement rootElement,
            final String pagePath,
            final String navigateCommandPath,
            final String enhancedActionPath) {
        this.resourceManager = resourceManager;
        this.rootElement = rootElement;
        this.pagePath = pagePath;
        this.navigateCommandPath = navigateCommandPath;
        this.enhancedActionPath = enhancedActionPath;
    }

    // This method is very plain - no fancy response or exception handling.
    // It handles the entire SSE event stream for a particular window.
    @Override
    public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        // A path info of "/" plus the UUID loses its slash through substring(1); a null path info
        // or a malformed UUID throws.
        final var windowId = UUID.fromString(request.getPathInfo().substring(1));
        // An EventSource sends Last-Event-Id when it reconnects; null means a fresh stream,
        // otherwise its numeric value is given to connect.
        final var lastEventId = Optional.ofNullable(request.getHeader("Last-Event-Id"))
                .map(Long::parseLong)
                .orElse(null);
        log("Opening SSE connection to window " + windowId + " (last event id: " + lastEventId + ")");

        // set headers
        response.setHeader("content-type", "text/event-stream");
        response.setCharacterEncoding(StandardCharsets.UTF_8);
        response.setStatus(HttpServletResponse.SC_OK);

        // prepare connection
        final var connection = new SSEConnection(response.getWriter());

        // hand the connection to the session
        final JadeSession session = SessionExt.getJadeSession(request.getSession());
        final var connected = session.connect(
                windowId,
                rootElement,
                resourceManager,
                lastEventId,
                connection,
                pagePath,
                navigateCommandPath,
                enhancedActionPath,
                request.getServletContext(),
                request.getSession().getAccessor());
        if (!connected) {
            // An EventSource that gets 204 stops reconnecting.
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
            return;
        }
        log("Opened SSE connection to window " + windowId);

        // keep the connection alive while waiting for it to terminate
        final var pinger = Thread.startVirtualThread(new SSEPinger(connection));
        try {
            // Blocks this request thread for the stream's whole life, keeping the response open.
            connection.awaitTermination();
        }
        catch (final InterruptedException caught) {
            log("SSE channel to window " + windowId + " interrupted", caught);
        }
        finally {
            // Interrupt, then wait for the pinger to finish even if interrupted, so it has stopped
            // before the method returns.
            pinger.interrupt();
            ThreadExt.joinUninterruptibly(pinger);
        }

        log("SSE connection to window " + windowId + " closed");
    }
}
