/*
 * Starts an embedded Tomcat that serves the test web application on a free port with a window
 * limit and resource max age set as context parameters, and optionally a session store file.
 * Client acts as a browser with its own cookies and so its own session; Page parses a rendered
 * page to find its window id, host data and element ids and posts forms or actions; Events reads
 * an event stream on a background thread into a queue that tests drain one commit at a time. One
 * shared instance serves most tests, and a test that needs persistence builds its own.
 */
package net.garbenia.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.catalina.Context;
import org.apache.catalina.session.StandardManager;
import org.apache.catalina.startup.Tomcat;

import org.jspecify.annotations.Nullable;

/**
 * Embedded Tomcat running the test web application as a container runs any web application, and
 * an HTTP client with its own session.
 */
final class WebHarness {
    /**
     * Passed as a context parameter; tests expect "max 3" and the oldest window dropped once a
     * fourth opens.
     */
    static final int MAX_WINDOWS = 3;
    static final int RESOURCE_MAX_AGE = 60;

    /**
     * Created on first use and never stopped, so every test class reuses one server and its pages.
     */
    private static @Nullable WebHarness shared;

    final Tomcat tomcat = new Tomcat();
    final Context context;

    /**
     * The server the tests share; it lives as long as the test JVM.
     */
    static synchronized WebHarness shared() throws Exception {
        if (shared == null) {
            shared = new WebHarness(null);
        }
        return shared;
    }

    /**
     * With a session store, sessions are written there when the context stops and read back when
     * it starts.
     */
    WebHarness(final @Nullable Path sessionStore) throws Exception {
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        // Port 0 lets the system choose a free port; uri reads it back from the connector.
        tomcat.setPort(0);
        // Called for its effect of creating the connector before start.
        tomcat.getConnector();
        tomcat.setAddDefaultWebXmlToWebapp(false);
        // An empty context path puts the application at the root, so routes are "/counter" and so
        // on.
        context = tomcat.addWebapp("", Files.createTempDirectory("webapp").toString());
        context.addParameter(ServletContextExt.INIT_PARAMETER_MAX_WINDOWS_PER_SESSION, String.valueOf(MAX_WINDOWS));
        context.addParameter(ServletContextExt.INIT_PARAMETER_RESOURCE_MAX_AGE, String.valueOf(RESOURCE_MAX_AGE));
        // Without a store the default manager of the context is used.
        if (sessionStore != null) {
            final var manager = new StandardManager();
            manager.setPathname(sessionStore.toString());
            context.setManager(manager);
        }
        tomcat.start();
    }

    URI uri(final String path) {
        return URI.create("http://localhost:" + tomcat.getConnector().getLocalPort() + path);
    }

    /**
     * A browser: its own cookies, so its own session.
     */
    final class Client {
        /**
         * Each client keeps its own JSESSIONID cookie, so separate clients get separate sessions
         * and one client's requests share one.
         */
        final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        final HttpClient http = HttpClient.newBuilder().cookieHandler(cookies).build();

        HttpResponse<String> get(final String path) throws IOException, InterruptedException {
            return http.send(HttpRequest.newBuilder(uri(path)).build(), HttpResponse.BodyHandlers.ofString());
        }

        HttpResponse<String> post(final String path, final Map<String, String> fields) throws IOException, InterruptedException {
            // Keys and values are URL-encoded as UTF-8 and joined with "&", in the map's iteration
            // order.
            final var body = fields.entrySet().stream()
                    .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                    .collect(Collectors.joining("&"));
            return http.send(HttpRequest.newBuilder(uri(path))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        }

        /**
         * This client's session as the container holds it.
         */
        org.apache.catalina.Session session() throws IOException {
            // Throws NoSuchElementException until a response has set JSESSIONID.
            final var id = cookies.getCookieStore().getCookies().stream()
                    .filter(cookie -> cookie.getName().equals("JSESSIONID")).findFirst().orElseThrow().getValue();
            return context.getManager().findSession(id);
        }

        JadeSession jadeSession() throws IOException {
            // The JadeSession is stored in the HttpSession under the canonical name of its class.
            return (JadeSession) session().getSession().getAttribute(JadeSession.class.getCanonicalName());
        }

        Page open(final String route) throws IOException, InterruptedException {
            final var response = get("/" + route);
            assertEquals(200, response.statusCode(), response.body());
            return new Page(this, response.body());
        }

        /**
         * Opens the window's event stream; null when the server answers 204.
         */
        @Nullable Events connect(final String windowId, final @Nullable Long lastEventId) throws IOException, InterruptedException {
            final var request = HttpRequest.newBuilder(uri("/_jade/event-stream/" + windowId));
            if (lastEventId != null) {
                // Sends the last seen event id so the server can resume after it.
                request.header("Last-Event-Id", lastEventId.toString());
            }
            // Lines are read lazily as the server writes them, so the stream stays open.
            final var response = http.send(request.build(), HttpResponse.BodyHandlers.ofLines());
            if (response.statusCode() == 204) {
                return null;
            }
            assertEquals(200, response.statusCode());
            final var events = new Events(response.body());
            // A virtual thread fills the queue so batch can wait with a timeout.
            Thread.startVirtualThread(events::read);
            return events;
        }
    }

    /**
     * A rendered page: its window id and the ids of its elements.
     */
    record Page(Client client, String html) {
        String windowId() {
            // Matches the entry in the decoded host data, e.g. "windowId">abc< yields abc.
            return find("\"windowId\">([^<]+)<", hostData());
        }

        String hostData() {
            // The host data is Base64 text inside the element whose type is jade-host-data,
            // decoded as UTF-8.
            return new String(Base64.getDecoder().decode(find("type=\"jade-host-data\"[^>]*>([^<]+)<", html)), StandardCharsets.UTF_8);
        }

        /**
         * The data-jade-id of the first element that carries this attribute text, such as
         * id="add".
         */
        long id(final String attribute) {
            // Because [^>]* cannot cross a tag's end, the attribute must follow data-jade-id in
            // the same tag: <form data-jade-id="12" id="add" gives 12.
            return Long.parseLong(find("data-jade-id=\"(\\d+)\"[^>]*" + Pattern.quote(attribute), html));
        }

        /**
         * A native post of the form, as the browser sends it without the script.
         */
        HttpResponse<String> submit(final String route, final String formAttribute, final String... fields) throws IOException, InterruptedException {
            return client.post("/" + route, form(windowId(), id(formAttribute), fields));
        }

        Page submitAndRead(final String route, final String formAttribute, final String... fields) throws IOException, InterruptedException {
            final var response = submit(route, formAttribute, fields);
            assertEquals(200, response.statusCode(), response.body());
            return new Page(client, response.body());
        }

        /**
         * The asynchronous action that the script sends.
         */
        HttpResponse<String> act(final String elementAttribute, final String... fields) throws IOException, InterruptedException {
            return client.post("/_jade/action", form(windowId(), id(elementAttribute), fields));
        }

        Events connect() throws IOException, InterruptedException {
            final var events = client.connect(windowId(), null);
            assertNotNull(events);
            return events;
        }
    }

    /**
     * A LinkedHashMap keeps the window and target parameters first; a later field with the same
     * key replaces the earlier value.
     */
    static Map<String, String> form(final String windowId, final long elementId, final String... fields) {
        final var map = new java.util.LinkedHashMap<String, String>();
        map.put(JadeFormParams.WINDOW_ID_PARAM, windowId);
        map.put(JadeFormParams.TARGET_ELEMENT_NODE_ID_PARAM, String.valueOf(elementId));
        // Fields come in name, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            map.put(fields[i], fields[i + 1]);
        }
        return map;
    }

    /**
     * Returns group 1 of the first match and fails the test when nothing matches.
     */
    static String find(final String regex, final String text) {
        final var matcher = Pattern.compile(regex).matcher(text);
        if (!matcher.find()) {
            throw new AssertionError("no " + regex + " in " + text);
        }
        return matcher.group(1);
    }

    /**
     * One event as SSEChannel writes it; strings are shown decoded.
     */
    record Event(long id, String name, List<String> data) {
        String text(final int index) {
            return new String(Base64.getDecoder().decode(data.get(index)), StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            return name + data;
        }
    }

    /**
     * Reads an event stream in the background.
     */
    static final class Events {
        private final Stream<String> lines;
        final BlockingQueue<Event> queue = new LinkedBlockingQueue<>();

        Events(final Stream<String> lines) {
            this.lines = lines;
        }

        void read() {
            // The id is not reset between events, so an event without an id line carries the
            // previous one.
            long id = -1;
            String name = null;
            final var data = new ArrayList<String>();
            try {
                for (final var line : (Iterable<String>) lines::iterator) {
                    if (line.startsWith("id: ")) {
                        id = Long.parseLong(line.substring(4));
                    } else if (line.startsWith("event: ")) {
                        name = line.substring(7);
                    } else if (line.startsWith("data: ")) {
                        data.add(line.substring(6));
                    } else if (line.isEmpty() && name != null) {
                        queue.add(new Event(id, name, List.copyOf(data)));
                        name = null;
                        data.clear();
                    }
                }
            } catch (final UncheckedIOException closed) {
                // The test closed the stream.
            }
        }

        /**
         * The events up to and including the next commit.
         */
        List<Event> batch() throws InterruptedException {
            final var batch = new ArrayList<Event>();
            while (true) {
                // Each event is awaited for at most ten seconds, so a missing commit fails instead
                // of hanging.
                final var event = queue.poll(10, TimeUnit.SECONDS);
                if (event == null) {
                    throw new AssertionError("no commit; got " + batch);
                }
                batch.add(event);
                if (event.name().equals("commit")) {
                    return batch;
                }
            }
        }

        void close() {
            // Closing the line stream ends the iteration in read.
            lines.close();
        }
    }
}
