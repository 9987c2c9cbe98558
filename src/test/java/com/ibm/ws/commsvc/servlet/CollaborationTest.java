/*
 * Exercises web collaboration between browser clients and the SIP user registry behind it. One
 * client enables collaboration and gets a forPeerCollaborationUri carrying its collaboration id
 * and a nonce. A second client following that URI links the two. Data posted to cea/event by one
 * then arrives as a DATA_EVENT at the other, and a DELETE ends the link for both. Other tests show
 * the refusals for a wrong or missing nonce and for a session without collaboration. The last test
 * sends the registry's own SIP methods to the application through a probe servlet and checks the
 * answer bodies.
 */
package com.ibm.ws.commsvc.servlet;

import com.fasterxml.jackson.databind.JsonNode;
import com.ibm.ws.commsvc.Program.Client;
import com.ibm.ws.commsvc.webcollab.impl.WebCollabSessionImpl;

import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.sip.SipFactory;
import javax.servlet.sip.SipServlet;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;

import org.junit.jupiter.api.Test;

import standin.sip.SipContainer;

import static com.ibm.ws.commsvc.Program.events;
import static com.ibm.ws.commsvc.Program.expect;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CollaborationTest {

    @Test
    void twoClientsLinkSendEachOtherDataAndEndTheLink() throws Exception {
        Client a = new Client();
        Client b = new Client();
        JsonNode enabled = expect("OK", a.send("PUT", "cea/collaborationSession?ceaVersion=1.0.0.1", null));
        String aEvents = enabled.get("eventUri").asText();
        // The URI is relative and names a's collaboration id as addressOfRecord, followed by the
        // nonce that linking needs.
        assertTrue(enabled.get("forPeerCollaborationUri").asText()
                .startsWith("cea/collaborationSession?addressOfRecord=" + enabled.get("collaborationId").asText() + "&nonce="), enabled.toString());
        // A single poll right after enabling gives exactly the READY event.
        assertEquals("COLLAB_STATUS_EVENT READY", events(a.get(aEvents)));
        assertEquals("READY", expect("OK", a.get("cea/collaborationSession")).get("collaborationStatus").asText());

        JsonNode started = expect("OK", b.get(enabled.get("forPeerCollaborationUri").asText()));
        assertEquals("Session link started.", started.get("infoMsg").asText());
        String bEvents = started.get("eventUri").asText();
        a.awaitEvent(aEvents, "COLLAB_STATUS_EVENT ESTABLISHED");
        // The joining side sees STARTING before ESTABLISHED, while the enabling side sees only
        // ESTABLISHED.
        b.awaitEvent(bEvents, "COLLAB_STATUS_EVENT STARTING, COLLAB_STATUS_EVENT ESTABLISHED");

        expect("OK", a.send("POST", "cea/event", "{\"collaborationData\": \"from A\"}"));
        b.awaitEvent(bEvents, "DATA_EVENT from A");
        // Bodies may be JSON or XML with a commRestRequest root, and both deliver the data.
        expect("OK", b.send("POST", "cea/event", "<commRestRequest><collaborationData>from B</collaborationData></commRestRequest>"));
        a.awaitEvent(aEvents, "DATA_EVENT from B");
        // A JSON body without collaborationData is refused.
        expect("MISSING_PARAMETERS", a.send("POST", "cea/event", "{}"));

        // The DELETE answer already reports NOT_ESTABLISHED, and b is told the same by an event.
        assertEquals("NOT_ESTABLISHED", expect("OK", a.send("DELETE", "cea/collaborationSession", null)).get("collaborationStatus").asText());
        b.awaitEvent(bEvents, "COLLAB_STATUS_EVENT NOT_ESTABLISHED");
        // B's session has delivered its last event and ended
        expect("NO_SESSION_STATE", b.get("cea/collaborationSession"));
    }

    @Test
    void aLinkIsRefusedWithoutThePeersNonce() throws Exception {
        String forPeer = new Client().enableCollaboration().get("forPeerCollaborationUri").asText();
        // Cuts the URI just before "&nonce=", keeping the addressOfRecord part.
        String withoutNonce = forPeer.substring(0, forPeer.indexOf("&nonce="));

        // A wrong nonce is refused as COLLAB_NOT_ENABLED, and the status stays NOT_ESTABLISHED.
        JsonNode refused = expect("COLLAB_NOT_ENABLED", new Client().get(withoutNonce + "&nonce=wrong"));
        assertEquals("NOT_ESTABLISHED", refused.get("collaborationStatus").asText());
        // With no nonce at all, the answer is UNEXPECTED_ERROR instead, again with
        // NOT_ESTABLISHED.
        refused = expect("UNEXPECTED_ERROR", new Client().get(withoutNonce + "&ceaVersion=1.0.0.1"));
        assertEquals("NOT_ESTABLISHED", refused.get("collaborationStatus").asText());
    }

    @Test
    void aSessionWithoutCollaborationSaysSo() throws Exception {
        Client client = new Client();
        // The session exists through caller notification, but collaboration was never enabled on
        // it, so both the status request and sending data are refused.
        expect("OK", client.send("PUT", "cea/callerNotification", "{\"addressOfRecord\": \"sip:nobody@example.com\"}"));
        expect("COLLAB_NOT_ENABLED", client.get("cea/collaborationSession"));
        expect("COLLAB_NOT_ENABLED", client.send("POST", "cea/event", "{\"collaborationData\": \"lost\"}"));
    }

    /**
     * A servlet that only collects responses; the blocking queue lets the test wait up to a
     * timeout for each response.
     */
    static class Probe extends SipServlet {
        private static final long serialVersionUID = 1L;
        final BlockingQueue<SipServletResponse> responses = new LinkedBlockingQueue<SipServletResponse>();

        @Override
        protected void doResponse(SipServletResponse response) {
            responses.add(response);
        }
    }

    @Test
    void theUserRegistryAnswersItsSipRequests() throws Exception {
        JsonNode enabled = new Client().enableCollaboration();
        String aor = enabled.get("collaborationId").asText();
        String forPeer = enabled.get("forPeerCollaborationUri").asText();
        Probe probe = new Probe();
        // Registered under the name "probe", so requests whose session handler is set to it below
        // have their responses delivered here.
        SipContainer.getInstance().addServlet("probe", probe);

        String found = registry(probe, "IBMUSERLOOKUP", aor);
        String nonce = forPeer.substring(forPeer.indexOf("&nonce=") + "&nonce=".length());
        // Looking up a collaborating address gives "address,contact"; the contact is this
        // servlet's SIP URI with ibmsid set to the address and the same nonce as a's
        // forPeerCollaborationUri.
        assertTrue(found.startsWith(aor + ",sip:CTIControlServlet@") && found.endsWith(";ibmsid=" + aor + ";nonce=" + nonce), found);

        // Register answers with the pair it stored, and a later lookup of the address gives that
        // pair back.
        assertEquals("sip:x@example.com,sip:x@host", registry(probe, "IBMUSERREGISTER", "sip:x@example.com,sip:x@host"));
        assertEquals("sip:x@example.com,sip:x@host", registry(probe, "IBMUSERLOOKUP", "sip:x@example.com"));
        // Registering with an empty contact replaces the earlier one, so a lookup returns the
        // address and a bare comma.
        registry(probe, "IBMUSERREGISTER", "sip:x@example.com,");
        assertEquals("sip:x@example.com,", registry(probe, "IBMUSERLOOKUP", "sip:x@example.com"));
    }

    /** Sends the request to the application's SIP URI, as another server's registry would; gives the answer's body. */
    private static String registry(Probe probe, String method, String content) throws Exception {
        SipFactory factory = WebCollabSessionImpl.getSipFactory();
        // The request URI targets CTIControlServlet on the loopback address, port 5060 over TCP,
        // so the request enters the application the way a message from another server would.
        SipServletRequest request = factory.createRequest(factory.createApplicationSession(), method, "sip:probe@example.com",
                "sip:CTIControlServlet@" + InetAddress.getLoopbackAddress().getHostAddress() + ":5060;transport=tcp");
        request.getSession().setHandler("probe");
        request.setContent(content, "application/octet-stream");
        request.send();
        // Waits at most 5 seconds; with no response, poll gives null and the status check fails
        // with a NullPointerException.
        SipServletResponse response = probe.responses.poll(5, TimeUnit.SECONDS);
        assertEquals(200, response.getStatus());
        // The raw body bytes are decoded with the platform's default charset.
        return new String(response.getRawContent());
    }
}
