/*
 * Drives the call and caller-notification REST resources end to end through separate HTTP clients,
 * with each test using fresh device addresses. A call is made with PUT cea/call, followed through
 * the events at its eventUri, read back with GET and ended with DELETE. The notification side
 * registers with PUT cea/callerNotification and sees the same call states. Other tests cover
 * failover of a call's session, the refusals for missing parameters, for a missing user and for
 * another access method, a busy called party, and the collaboration URIs given to two
 * collaborating parties.
 */
package com.ibm.ws.commsvc.servlet;

import com.fasterxml.jackson.databind.JsonNode;
import com.ibm.ws.commsvc.ConfigUtil;
import com.ibm.ws.commsvc.Program.Client;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import standin.sip.SipContainer;

import static com.ibm.ws.commsvc.Program.expect;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CallTest {

    /**
     * The two events each party sees once a call is set up, in order; awaitEvent matches them
     * against the end of what it has polled.
     */
    private static final String ALERTING_ESTABLISHED = "CALL_STATUS_EVENT CALL_STATUS_ALERTING, CALL_STATUS_EVENT CALL_STATUS_ESTABLISHED";

    /** A device of its own for each test, as the gateway stand-in keeps its calls. */
    private static String device(String name) {
        return "sip:" + name + "-" + UUID.randomUUID() + "@example.com";
    }

    private static String call(String callingDevice, String calledDevice) {
        // Values go into the JSON unescaped; the device strings built here contain no quotes.
        return "{\"addressOfRecord\": \"" + callingDevice + "\", \"peerAddressOfRecord\": \"" + calledDevice + "\"}";
    }

    private static String notification(String device) {
        return "{\"addressOfRecord\": \"" + device + "\"}";
    }

    @Test
    void aCallIsMadeFollowedAndEnded() throws Exception {
        String alice = device("alice");
        String bob = device("bob");
        Client client = new Client();
        // The answer carries the call's service URI and the event URI used for all the polling
        // below.
        JsonNode made = expect("OK", client.send("PUT", "cea/call", call(alice, bob)));
        assertTrue(made.has("callServiceUri"), made.toString());
        String events = made.get("eventUri").asText();
        client.awaitEvent(events, ALERTING_ESTABLISHED);

        // Read after ESTABLISHED, so the status names both parties in the order of the PUT body.
        JsonNode status = expect("OK", client.get("cea/call"));
        assertEquals(List.of("CALL_STATUS_ESTABLISHED", alice, bob), List.of(status.get("callStatus").asText(),
                status.get("callerAddressOfRecord").asText(), status.get("calleeAddressOfRecord").asText()));

        expect("OK", client.send("DELETE", "cea/call", null));
        client.awaitEvent(events, "CALL_STATUS_EVENT CALL_STATUS_CLEARED");
        // Once the call is cleared, the session no longer holds call state.
        expect("NO_SESSION_STATE", client.get("cea/call"));
    }

    @Test
    void aCallIsEndedAfterAFailoverOfItsSession() throws Exception {
        Client client = new Client();
        String events = expect("OK", client.send("PUT", "cea/call", call(device("alice"), device("bob")))).get("eventUri").asText();
        client.awaitEvent(events, ALERTING_ESTABLISHED);

        // The text after the first '=' of the event URI is handed to the container as the id of
        // the session to fail over.
        SipContainer.getInstance().failover(events.substring(events.indexOf("=") + 1));
        // The client is told of the failover, and the call can still be ended afterwards.
        client.awaitEvent(events, "FAILOVER_EVENT");
        expect("OK", client.send("DELETE", "cea/call", null));
        client.awaitEvent(events, "CALL_STATUS_EVENT CALL_STATUS_CLEARED");
    }

    @Test
    void aCallNeedsTheCalledPartyAUserNameAndTheGateway() throws Exception {
        // The body has no peerAddressOfRecord, so the call is refused.
        expect("MISSING_PARAMETERS", new Client().send("PUT", "cea/call", notification(device("alice"))));

        // as set from extractUsernameFromRequest="true"; these requests carry no authenticated user
        Field extractUser = CommServlet.class.getDeclaredField("extractUserFromRequest");
        extractUser.setAccessible(true);
        // set(null, ...) writes a static field; the finally block puts false back so later tests,
        // which share the one running program, are unaffected.
        extractUser.set(null, true);
        try {
            expect("INVALID_USER_NAME", new Client().send("PUT", "cea/call", call(device("alice"), device("bob"))));
        } finally {
            extractUser.set(null, false);
        }

        Field accessMethod = ConfigUtil.class.getDeclaredField("telephonyAccessMethod");
        // telephonyAccessMethod is an instance field, so it is set on the ConfigUtil singleton and
        // reset in finally for the same reason.
        accessMethod.setAccessible(true);
        accessMethod.set(ConfigUtil.getInstance(), "THIRD_PARTY_WEB_SERVICE");
        try {
            JsonNode refused = expect("UNEXPECTED_ERROR", new Client().send("PUT", "cea/call", call(device("alice"), device("bob"))));
            // The refusal names the access method that was set.
            assertTrue(refused.get("infoMsg").asText().contains("THIRD_PARTY_WEB_SERVICE"), refused.toString());
        } finally {
            accessMethod.set(ConfigUtil.getInstance(), "SIP_CTI_GATEWAY");
        }
    }

    @Test
    void theCalledPartyIsNotifiedAndABusyPartyFailsTheNextCall() throws Exception {
        String alice = device("alice");
        String bob = device("bob");
        Client bobClient = new Client();
        // Bob registers to be told of calls to his device before any call is made.
        JsonNode registered = expect("OK", bobClient.send("PUT", "cea/callerNotification", notification(bob)));
        assertTrue(registered.has("callNotifyUri"), registered.toString());
        String bobEvents = registered.get("eventUri").asText();

        Client aliceClient = new Client();
        expect("OK", aliceClient.send("PUT", "cea/call", call(alice, bob)));
        // Bob's notification sees the same alerting and established events as the caller.
        bobClient.awaitEvent(bobEvents, ALERTING_ESTABLISHED);
        JsonNode notified = expect("OK", bobClient.get("cea/callerNotification"));
        assertEquals(alice, notified.get("callerAddressOfRecord").asText());
        assertEquals("CALL_STATUS_ESTABLISHED", notified.get("callStatus").asText());

        Client carol = new Client();
        String carolEvents = expect("OK", carol.send("PUT", "cea/call", call(device("carol"), bob))).get("eventUri").asText();
        carol.awaitEvent(carolEvents, "CALL_STATUS_EVENT CALL_STATUS_FAILED");
        // A second call to Bob while he is in a call fails, with busy as the reason.
        assertEquals("busy", expect("OK", carol.get("cea/call")).get("callFailureReason").asText());

        expect("OK", aliceClient.send("DELETE", "cea/call", null));
        bobClient.awaitEvent(bobEvents, "CALL_STATUS_EVENT CALL_STATUS_CLEARED");
        // Bob's notification is removed after the first call has cleared.
        expect("OK", bobClient.send("DELETE", "cea/callerNotification", null));
        Client dave = new Client();
        String daveEvents = expect("OK", dave.send("PUT", "cea/call", call(device("dave"), bob))).get("eventUri").asText();
        dave.awaitEvent(daveEvents, ALERTING_ESTABLISHED);
        // Dave's call to Bob still reaches ESTABLISHED, yet Bob's old event URI has nothing; the
        // poll waits out the hold time before answering.
        expect("NO_DATA_AVAILABLE", bobClient.get(bobEvents));
    }

    @Test
    void collaboratingPartiesOfACallAreGivenEachOthersCollaborationUri() throws Exception {
        String alice = device("alice");
        String bob = device("bob");
        Client aliceClient = new Client();
        Client bobClient = new Client();
        String bobEvents = expect("OK", bobClient.send("PUT", "cea/callerNotification?ceaVersion=1.0.0.1", notification(bob))).get("eventUri").asText();
        String aliceEvents = expect("OK", aliceClient.send("PUT", "cea/callerNotification?ceaVersion=1.0.0.1", notification(alice))).get("eventUri").asText();
        bobClient.enableCollaboration();
        aliceClient.enableCollaboration();

        expect("OK", aliceClient.send("PUT", "cea/call", call(alice, bob)));
        aliceClient.awaitEvent(aliceEvents, ALERTING_ESTABLISHED);
        bobClient.awaitEvent(bobEvents, ALERTING_ESTABLISHED);
        // Each side's peerCollaborationUri names the other party's address followed by a nonce, so
        // either side can start the link.
        String aliceToBob = expect("OK", aliceClient.get("cea/call")).get("peerCollaborationUri").asText();
        assertTrue(aliceToBob.contains("addressOfRecord=" + bob + "&nonce="), aliceToBob);
        String bobToAlice = expect("OK", bobClient.get("cea/callerNotification")).get("peerCollaborationUri").asText();
        assertTrue(bobToAlice.contains("addressOfRecord=" + alice + "&nonce="), bobToAlice);

        // Alice follows Bob's URI in her own HTTP session, after which both are told ESTABLISHED.
        assertEquals("Session link started.", expect("OK", aliceClient.get(aliceToBob)).get("infoMsg").asText());
        aliceClient.awaitEvent(aliceEvents, "COLLAB_STATUS_EVENT ESTABLISHED");
        bobClient.awaitEvent(bobEvents, "COLLAB_STATUS_EVENT ESTABLISHED");
    }
}
