/*
 * Stand-in for the CTI gateway that fronts a telephone switch, registered with the SIP container stand-in as the
 * outside endpoint at the configured gateway address. It speaks uaCSTA: CSTA XML (ECMA-323) in SIP INFO requests.
 * MakeCall answers with a new call id; the called phone answers at once, so the calling session and every session
 * that monitors the called device get DeliveredEvent and EstablishedEvent. A call to a device that is in a call fails
 * (FailedEvent, cause busy). ClearConnection ends a call with ConnectionClearedEvent to every session in it.
 * MonitorStart and MonitorStop start and stop a device's monitor. Everything runs on the container's one thread.
 */
package standin.cti;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.sip.SipServlet;
import javax.servlet.sip.SipServletMessage;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipSession;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CtiGateway extends SipServlet {

    private static final long serialVersionUID = 1L;
    private static final String CSTA_CONTENT_TYPE = "application/csta+xml";

    private record Call(String callingDevice, String calledDevice, List<SipSession> sessions) {
    }

    private record Monitor(String device, SipSession session) {
    }

    private final Map<String, Call> calls = new HashMap<String, Call>();
    private final Map<String, Monitor> monitors = new HashMap<String, Monitor>();
    private int lastId = 0;

    @Override
    protected void doInfo(SipServletRequest request) throws ServletException, IOException {
        Element csta = parse(request);
        String id = String.valueOf(++lastId);
        switch (csta.getTagName()) {
        case "MakeCall":
            makeCall(request, id, text(csta, "callingDevice"), text(csta, "calledDirectoryNumber"));
            break;
        case "ClearConnection":
            Call call = calls.remove(text(csta, "callID"));
            if (call == null) {
                request.createResponse(SipServletResponse.SC_NOT_FOUND).send();
                break;
            }
            answer(request, "ClearConnectionResponse", "");
            notify(call.sessions(), "ConnectionClearedEvent", "<droppedConnection>" + connection(text(csta, "callID"), text(csta, "deviceID"))
                    + "</droppedConnection><cause>normalClearing</cause>");
            break;
        case "MonitorStart":
            monitors.put(id, new Monitor(text(csta, "deviceObject"), request.getSession()));
            answer(request, "MonitorStartResponse", "<monitorCrossRefID>" + id + "</monitorCrossRefID>");
            break;
        case "MonitorStop":
            monitors.remove(text(csta, "monitorCrossRefID"));
            answer(request, "MonitorStopResponse", "");
            break;
        default:
            request.createResponse(SipServletResponse.SC_NOT_IMPLEMENTED).send();
        }
    }

    private void makeCall(SipServletRequest request, String callId, String callingDevice, String calledDevice) throws IOException {
        answer(request, "MakeCallResponse", "<callingDevice>" + connection(callId, callingDevice) + "</callingDevice>");
        String parties = "<callingDevice><deviceIdentifier>" + callingDevice + "</deviceIdentifier></callingDevice>"
                + "<calledDevice><deviceIdentifier>" + calledDevice + "</deviceIdentifier></calledDevice>";
        boolean busy = calls.values().stream()
                .anyMatch(call -> call.callingDevice().equals(calledDevice) || call.calledDevice().equals(calledDevice));
        if (busy) {
            notify(List.of(request.getSession()), "FailedEvent", "<failedConnection>" + connection(callId, calledDevice)
                    + "</failedConnection>" + parties + "<cause>busy</cause>");
            return;
        }
        List<SipSession> sessions = new ArrayList<SipSession>();
        sessions.add(request.getSession());
        // Only monitors of the called device join the call. A CSTA device monitor also reports
        // calls its own device makes, which a monitor of the calling device misses here.
        for (Monitor monitor : monitors.values()) {
            if (monitor.device().equals(calledDevice)) {
                sessions.add(monitor.session());
            }
        }
        calls.put(callId, new Call(callingDevice, calledDevice, sessions));
        notify(sessions, "DeliveredEvent", "<connection>" + connection(callId, calledDevice) + "</connection>" + parties + "<cause>newCall</cause>");
        notify(sessions, "EstablishedEvent", "<establishedConnection>" + connection(callId, calledDevice) + "</establishedConnection>"
                + parties + "<cause>normal</cause>");
    }

    private static String connection(String callId, String deviceId) {
        return "<callID>" + callId + "</callID><deviceID>" + deviceId + "</deviceID>";
    }

    private static void answer(SipServletRequest request, String name, String content) throws IOException {
        SipServletResponse response = request.createResponse(SipServletResponse.SC_OK);
        response.setContent(csta(name, content), CSTA_CONTENT_TYPE);
        response.send();
    }

    private static void notify(List<SipSession> sessions, String event, String content) throws IOException {
        for (SipSession session : sessions) {
            SipServletRequest info = session.createRequest("INFO");
            info.setContent(csta(event, content), CSTA_CONTENT_TYPE);
            info.send();
        }
    }

    private static String csta(String name, String content) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + name
                + " xmlns=\"http://www.ecma-international.org/standards/ecma-323/csta/ed3\">" + content + "</" + name + ">";
    }

    private static Element parse(SipServletMessage message) throws ServletException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(message.getRawContent())).getDocumentElement();
        } catch (Exception e) {
            throw new ServletException("Not CSTA XML", e);
        }
    }

    private static String text(Element parent, String name) {
        NodeList elements = parent.getElementsByTagName(name);
        return elements.getLength() == 0 ? null : elements.item(0).getTextContent();
    }
}
