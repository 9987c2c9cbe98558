package com.ibm.ws.commsvc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

import standin.Main;
import standin.sip.SipContainer;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The program as the tests reach it: started once, from the README's start class, with the test
 * settings (events held 2 seconds, at most 5 queued), and browser clients that each keep their own
 * HTTP session.
 */
public final class Program {

    private static final ObjectMapper json = new ObjectMapper();
    private static String base = null;

    /**
     * Synchronized so concurrent getLater calls start the server only once. Port 0 lets the system
     * pick a free port, which is read back from the first connector.
     */
    private static synchronized String base() throws Exception {
        if (base == null) {
            // Must be set before Main.start, so the test settings are the ones read.
            System.setProperty("cea.config.dir", "src/test/resources/config");
            Server server = Main.start(0);
            base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
        }
        return base;
    }

    /** Waits until the SIP container has handled the messages handed to it so far. */
    public static void drain() throws InterruptedException {
        // The countdown is queued behind the messages already handed to the container, so it runs
        // after they are handled.
        CountDownLatch handled = new CountDownLatch(1);
        SipContainer.getInstance().dispatch(handled::countDown);
        handled.await();
    }

    /** Asserts the answer's return code and gives the answer. */
    public static JsonNode expect(String returnCode, JsonNode answer) {
        assertEquals(returnCode, answer.path("returnCode").asText(), answer.toString());
        return answer;
    }

    /** "TYPE data" of each event of an answer to an event poll. */
    public static String events(JsonNode answer) {
        StringBuilder events = new StringBuilder();
        for (JsonNode event : answer.path("eventList").path("events")) {
            // Events are joined with ", ". Data follows its type after a space, e.g. "DATA_EVENT
            // from A".
            events.append(events.length() == 0 ? "" : ", ").append(event.path("type").asText());
            if (event.has("data")) {
                events.append(' ').append(event.get("data").asText());
            }
        }
        return events.toString();
    }

    public static class Client {

        /**
         * Each Client has its own cookie store, so two Clients are two HTTP sessions.
         */
        private final HttpClient http = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1).cookieHandler(new CookieManager()).build();

        public HttpResponse<String> send(String method, String path, String body, String accept) throws Exception {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base() + path))
                    .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
            if (accept != null) {
                request.header("Accept", accept);
            }
            return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        }

        public JsonNode send(String method, String path, String body) throws Exception {
            return json.readTree(send(method, path, body, "application/json").body());
        }

        public JsonNode get(String path) throws Exception {
            return send("GET", path, null);
        }

        public CompletableFuture<JsonNode> getLater(String path) {
            return CompletableFuture.supplyAsync(() -> {
                try {
                    return get(path);
                } catch (Exception e) {
                    // The supplier cannot throw checked exceptions. A failure comes out of the
                    // future's get as an ExecutionException.
                    throw new IllegalStateException(e);
                }
            });
        }

        /** Enables collaboration on the client's session (made for a 1.0.0.1 client) and takes its READY event. */
        public JsonNode enableCollaboration() throws Exception {
            JsonNode enabled = expect("OK", send("PUT", "cea/collaborationSession?ceaVersion=1.0.0.1", null));
            awaitEvent(enabled.get("eventUri").asText(), "COLLAB_STATUS_EVENT READY");
            return enabled;
        }

        /** Links with the peer through its forPeerCollaborationUri, until both are told ESTABLISHED. */
        public JsonNode linkWith(Client peer, JsonNode peerEnabled) throws Exception {
            JsonNode started = expect("OK", get(peerEnabled.get("forPeerCollaborationUri").asText()));
            awaitEvent(started.get("eventUri").asText(), "COLLAB_STATUS_EVENT ESTABLISHED");
            peer.awaitEvent(peerEnabled.get("eventUri").asText(), "COLLAB_STATUS_EVENT ESTABLISHED");
            return started;
        }

        /** Polls the event URI until the events so far end with the given one; gives all of them. */
        public String awaitEvent(String eventUri, String event) throws Exception {
            String seen = "";
            // At most 5 polls, each held up to the 2-second hold time. Events from all polls are
            // gathered in order.
            for (int poll = 0; poll < 5 && !seen.endsWith(event); poll++) {
                String events = events(get(eventUri + "?returnAllEvents=true"));
                seen += seen.isEmpty() || events.isEmpty() ? events : ", " + events;
            }
            // Only the tail is compared, so the failure message shows every event seen.
            assertEquals(event, seen.substring(Math.max(0, seen.length() - event.length())), seen);
            return seen;
        }
    }
}
