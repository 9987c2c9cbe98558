/*
 * Drives the running program over HTTP through Program.Client and reaches its SIP side through
 * SipContainer and CTIControlServlet.sipSessionUtil. The tests cover a plain probe of /cea, a
 * failover of two linked collaboration sessions, idle-session cleanup and the cluster-name lookup
 * outside a cluster. The cleanup test runs the session's private timer task by reflection instead
 * of waiting out the timeout. After work that happens off the request thread, each test calls
 * Program.drain before it checks any state.
 */
package com.ibm.ws.commsvc.servlet;

import com.fasterxml.jackson.databind.JsonNode;
import com.ibm.ws.commsvc.ConfigUtil;
import com.ibm.ws.commsvc.Program;
import com.ibm.ws.commsvc.Program.Client;
import com.ibm.ws.cti.csta.impl.CTIControlServlet;
import com.ibm.wsspi.runtime.config.ConfigService;
import com.ibm.wsspi.runtime.service.WsServiceRegistry;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;

import javax.servlet.sip.SipApplicationSession;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.sip.SipContainer;

import static com.ibm.ws.commsvc.Program.expect;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

class HostTest {

    @Test
    void theStartedProgramAnswersOnItsPort() throws Exception {
        Client client = new Client();
        // GET on the bare /cea path is refused with 405. With no session yet, cea/call reports
        // NO_SESSION_STATE.
        assertEquals(405, client.send("GET", "cea", null, null).statusCode());
        expect("NO_SESSION_STATE", client.get("cea/call"));
    }

    @Test
    void afterAFailoverTheClientAndItsLinkedPeerAreToldAndTheLinkWorks() throws Exception {
        Client a = new Client();
        Client b = new Client();
        JsonNode aEnabled = a.enableCollaboration();
        // b links with a using a's enable answer. The eventUri returned is b's own event feed,
        // which b polls below.
        String bEvents = b.linkWith(a, aEnabled).get("eventUri").asText();

        // The collaborationId also serves as the SIP application session id, as the next test
        // relies on, so the container fails over that session.
        SipContainer.getInstance().failover(aEnabled.get("collaborationId").asText());

        a.awaitEvent(aEnabled.get("eventUri").asText(), "FAILOVER_EVENT");
        b.awaitEvent(bEvents, "FAILOVER_EVENT");
        // Data that a posts after the failover must still reach b, which shows the link survived
        // it.
        expect("OK", a.send("POST", "cea/event", "{\"collaborationData\": \"after the failover\"}"));
        b.awaitEvent(bEvents, "DATA_EVENT after the failover");
    }

    @Test
    void anIdleSessionIsCleanedUp() throws Exception {
        Client client = new Client();
        String id = expect("OK", client.send("PUT", "cea/collaborationSession", null)).get("collaborationId").asText();
        SipApplicationSession appSession = CTIControlServlet.sipSessionUtil.getApplicationSessionById(id);
        CEASession ceaSession = (CEASession) appSession.getAttribute(CEASession.ATTRIBUTE_CEA_SESSION);

        // what the session timer runs once the session has been idle for SESSION_TIMEOUT_INTERVAL
        Field cleanup = CEASession.class.getDeclaredField("sessionCleanupTimerTask");
        // The field is read reflectively, so access checks are switched off first. The same Field
        // is reused for the second session below.
        cleanup.setAccessible(true);
        ((TimerTask) cleanup.get(ceaSession)).run();
        Program.drain();

        // The cleanup ends both sides: the CEA session is TERMINATED and its SIP application
        // session is invalidated.
        assertEquals(CEASession.CEASessionState.TERMINATED, ceaSession.getState());
        assertFalse(appSession.isValid());
        expect("NO_SESSION_STATE", client.get("cea/collaborationSession"));

        // the timer fires just as the client's poll is held: the poll is answered and the session still ends
        Client polling = new Client();
        JsonNode enabled = expect("OK", polling.send("PUT", "cea/collaborationSession", null));
        CEASession pollingSession = (CEASession) CTIControlServlet.sipSessionUtil
                .getApplicationSessionById(enabled.get("collaborationId").asText()).getAttribute(CEASession.ATTRIBUTE_CEA_SESSION);
        TimerTask idle = (TimerTask) cleanup.get(pollingSession);
        CompletableFuture<JsonNode> held = polling.getLater(enabled.get("eventUri").asText());
        // The pause gives the held GET time to reach the server and be parked before the cleanup
        // runs. Without it, the poll could arrive after the session has already ended.
        Thread.sleep(500);
        idle.run();
        Program.drain();

        // The parked poll is answered with NO_DATA_AVAILABLE rather than left hanging, and the
        // session still ends.
        expect("NO_DATA_AVAILABLE", held.get());
        assertEquals(CEASession.CEASessionState.TERMINATED, pollingSession.getState());
    }

    @Test
    void aServerOutsideAClusterHasNoClusterName(@TempDir Path folder) throws Exception {
        new Client().get("cea/call"); // the started program holds the one ConfigUtil
        // The registered ConfigService is saved here so that the finally block can put it back for
        // the other tests.
        Object programSettings = WsServiceRegistry.getService(this, ConfigService.class);
        // The server.xml names only the server and has no cluster element.
        Files.writeString(folder.resolve("server.xml"), "<Server name=\"server1\"/>");
        WsServiceRegistry.addService(ConfigService.class, new ConfigService(folder.toFile()));
        try {
            assertNull(ConfigUtil.getClusterName());
        } finally {
            WsServiceRegistry.addService(ConfigService.class, programSettings);
            // ConfigUtil keeps clusterName in a static field. It is cleared so that the value read
            // from this temporary configuration is not seen later.
            ConfigUtil.clusterName = null;
        }
    }
}
