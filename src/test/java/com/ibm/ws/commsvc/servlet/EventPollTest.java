/*
 * Checks how held event polls behave under the test settings, which hold a poll for 2 seconds and
 * queue at most 5 events. A poll with no event waits out the hold time, and a held poll is
 * answered as soon as an event arrives. A second poll is refused unless it asks to replace the
 * held one. Events come one per poll unless all are asked for, and those past the queue size are
 * dropped. The last test covers the answer format chosen by the Accept header and bodies that are
 * neither JSON nor XML.
 */
package com.ibm.ws.commsvc.servlet;

import com.fasterxml.jackson.databind.JsonNode;
import com.ibm.ws.commsvc.Program;
import com.ibm.ws.commsvc.Program.Client;

import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import static com.ibm.ws.commsvc.Program.events;
import static com.ibm.ws.commsvc.Program.expect;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EventPollTest {

    @Test
    void aPollIsHeldUntilTheNextEventOrTheHoldTime() throws Exception {
        Client a = new Client();
        JsonNode enabled = a.enableCollaboration();
        String events = enabled.get("eventUri").asText();

        long start = System.nanoTime();
        expect("NO_DATA_AVAILABLE", a.get(events));
        // More than 1.5 seconds shows the empty answer came only after the 2-second hold, with
        // some slack for timing.
        assertTrue(System.nanoTime() - start > 1_500_000_000L);

        CompletableFuture<JsonNode> held = a.getLater(events);
        Thread.sleep(500);
        // Half a second in, the poll is still held; the peer linking on the next line ends it with
        // the ESTABLISHED event.
        assertFalse(held.isDone());
        new Client().get(enabled.get("forPeerCollaborationUri").asText());
        assertEquals("COLLAB_STATUS_EVENT ESTABLISHED", events(expect("OK", held.get())));
    }

    @Test
    void aSecondPollIsRedundantUnlessItReplacesTheHeldOne() throws Exception {
        Client a = new Client();
        String events = a.enableCollaboration().get("eventUri").asText();
        CompletableFuture<JsonNode> first = a.getLater(events);
        Thread.sleep(500);
        // A second poll while one is held is refused at once, and the first poll stays held.
        expect("REDUNDANT_REQUEST", a.get(events));
        assertFalse(first.isDone());

        // With replaceRequest, the held poll is answered REDUNDANT_REQUEST and the new poll takes
        // its place, waiting out the hold with no event.
        CompletableFuture<JsonNode> replacing = a.getLater(events + "?replaceRequest=true");
        expect("REDUNDANT_REQUEST", first.get());
        expect("NO_DATA_AVAILABLE", replacing.get());

        // a client of version 1.0.0.0 always replaces, and is not told READY
        Client old = new Client();
        String oldEvents = expect("OK", old.send("PUT", "cea/collaborationSession", null)).get("eventUri").asText();
        CompletableFuture<JsonNode> oldFirst = old.getLater(oldEvents);
        Thread.sleep(500);
        CompletableFuture<JsonNode> oldSecond = old.getLater(oldEvents);
        expect("REDUNDANT_REQUEST", oldFirst.get());
        expect("NO_DATA_AVAILABLE", oldSecond.get());
    }

    @Test
    void eventsComeOneOrAllAtATimeAndPastTheQueueSizeAreDropped() throws Exception {
        Client a = new Client();
        Client b = new Client();
        JsonNode aEnabled = a.enableCollaboration();
        expect("OK", b.get(aEnabled.get("forPeerCollaborationUri").asText()));
        a.awaitEvent(aEnabled.get("eventUri").asText(), "COLLAB_STATUS_EVENT ESTABLISHED");
        for (int data = 1; data <= 5; data++) {
            expect("OK", a.send("POST", "cea/event", "{\"collaborationData\": \"" + data + "\"}"));
        }
        // Waits until the SIP container has handled the five posted messages before b polls.
        Program.drain();

        // b's queue holds STARTING, ESTABLISHED and DATA 1 to 3, which fills all 5 places, so DATA
        // 4 and 5 were dropped; a poll without returnAllEvents takes only the oldest event.
        assertEquals("COLLAB_STATUS_EVENT STARTING", events(b.get("cea/event")));
        assertEquals("COLLAB_STATUS_EVENT ESTABLISHED, DATA_EVENT 1, DATA_EVENT 2, DATA_EVENT 3",
                events(b.get("cea/event?returnAllEvents=true")));
    }

    @Test
    void answersAreXmlUnlessJsonIsAcceptedAndBodiesMustBeEither() throws Exception {
        Client client = new Client();
        // With no Accept header, the answer is XML.
        String xml = client.send("GET", "cea/call", null, null).body();
        assertTrue(xml.startsWith("<?xml") && xml.contains("<returnCode>NO_SESSION_STATE</returnCode>"), xml);

        expect("OK", client.send("PUT", "cea/collaborationSession", null));
        // A form-encoded body is neither JSON nor XML; the event resource answers PARSE_ERROR,
        // while the call resource answers INVALID_REST_REQUEST.
        expect("PARSE_ERROR", client.send("POST", "cea/event", "collaborationData=hello"));
        expect("INVALID_REST_REQUEST", client.send("PUT", "cea/call", "collaborationData=hello"));
    }
}
