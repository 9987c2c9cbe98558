package com.ibm.ws.commsvc.ctisession;

import com.ibm.ws.commsvc.ConfigUtil;
import com.ibm.ws.commsvc.servlet.CEASession;
import com.ibm.ws.commsvc.webcollab.WebCollabSession;
import com.ibm.ws.commsvc.webcollab.impl.WebCollabSessionImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipServletMessage;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipSession;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The session of one CEASession with the CTI gateway: uaCSTA, CSTA XML (ECMA-323) in the bodies of
 * SIP INFO requests. The requests go from the user's name to the configured gateway; the gateway's
 * events become the CEASession's call state. It is serialized with the CEASession, so its SIP
 * references are transient and activate() finds them again.
 */
public class CTISession implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String CSTA_CONTENT_TYPE = "application/csta+xml";
    private static final String CSTA_NAMESPACE = "http://www.ecma-international.org/standards/ecma-323/csta/ed3";
    /**
     * Marks the SIP session with the gateway among the app session's sessions, so activate() can
     * find it again.
     */
    private static final String CTI_SESSION_ATTRIBUTE = "CTI_SESSION_ATTRIBUTE";

    // the call status that each CSTA event gives
    private static final Map<String, String> EVENT_CALL_STATUS = Map.of(
            "DeliveredEvent", "CALL_STATUS_ALERTING",
            "EstablishedEvent", "CALL_STATUS_ESTABLISHED",
            "ConnectionClearedEvent", "CALL_STATUS_CLEARED",
            "FailedEvent", "CALL_STATUS_FAILED");

    private static String className = CTISession.class.getSimpleName();
    private static Logger logger = Logger.getLogger(CTISession.class.getName());

    private String userName;
    /**
     * Set only by a MonitorStartResponse. While it is null, monitorStop() sends nothing.
     */
    private String monitorCrossRefId = null;
    private transient CEASession ceaSession;
    private transient SipApplicationSession appSession;
    /**
     * Made by the first send(). Every later request goes in the same dialog.
     */
    private transient SipSession sipSession = null;

    public CTISession(CEASession ceaSession, String userName) {
        this.ceaSession = ceaSession;
        this.appSession = ceaSession.getAppSession();
        this.userName = userName;
    }

    public void makeCall(String callingDevice, String calledDirectoryNumber) throws ServletException, IOException {
        send("MakeCall", element("callingDevice", callingDevice) + element("calledDirectoryNumber", calledDirectoryNumber));
    }

    public void clearConnection(String callId, String deviceId) throws ServletException, IOException {
        send("ClearConnection", "<connectionToBeCleared>" + element("callID", callId) + element("deviceID", deviceId) + "</connectionToBeCleared>");
    }

    public void monitorStart(String device) throws ServletException, IOException {
        send("MonitorStart", "<monitorObject>" + element("deviceObject", device) + "</monitorObject>");
    }

    /**
     * Stops the monitor that the gateway has confirmed, if any.
     */
    public void monitorStop() throws ServletException, IOException {
        if (monitorCrossRefId != null) {
            send("MonitorStop", element("monitorCrossRefID", monitorCrossRefId));
            // Cleared only after send() returns. If sending throws, the id stays for a later stop.
            monitorCrossRefId = null;
        }
    }

    /**
     * Ends the session with the gateway: its monitor is stopped and its SIP session invalidated.
     */
    public void closeSession() throws ServletException, IOException {
        // The MonitorStop goes out before invalidation, in the existing dialog. Once sipSession is
        // null, send() would open a new dialog instead.
        monitorStop();
        if (sipSession != null) {
            sipSession.invalidate();
            sipSession = null;
        }
    }

    /**
     * After a failover: the new objects, and the SIP session with the gateway among the app session's.
     */
    public void activate(CEASession ceaSession, SipApplicationSession appSession) {
        this.ceaSession = ceaSession;
        this.appSession = appSession;
        // Only SIP sessions are searched. If several carry the attribute, the last one found wins.
        // If none does, sipSession stays null and the next send() opens a new dialog.
        Iterator<?> sessions = appSession.getSessions("SIP");
        while (sessions.hasNext()) {
            SipSession session = (SipSession) sessions.next();
            if (session.getAttribute(CTI_SESSION_ATTRIBUTE) != null) {
                sipSession = session;
            }
        }
    }

    /**
     * An event from the gateway: the call's id, parties and status go to the CEASession. When the other
     * party becomes known and collaboration is enabled, the peer's collaboration URI is looked up.
     */
    public void doInfo(SipServletRequest request) throws IOException {
        // Answered with 200 OK before the body is parsed, so the gateway gets its answer even when
        // parsing throws an IOException.
        request.createResponse(SipServletResponse.SC_OK).send();

        Element event = parse(request);
        String callStatus = EVENT_CALL_STATUS.get(event.getTagName());
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest(className + ".doInfo: " + event.getTagName() + " gives " + callStatus);
        }
        // Events missing from EVENT_CALL_STATUS are acknowledged but change nothing.
        if (callStatus == null) {
            return;
        }
        // The call id is set even when callID is absent, as null. The parties are set only when
        // present, so an event without them keeps the earlier ones.
        ceaSession.setCallId(text(event, "callID"));
        String callingDevice = text(event, "callingDevice");
        if (callingDevice != null) {
            ceaSession.setCallerAddressOfRecord(callingDevice);
        }
        String calledDevice = text(event, "calledDevice");
        if (calledDevice != null) {
            ceaSession.setCalleeAddressOfRecord(calledDevice);
        }
        if (callStatus.equals("CALL_STATUS_FAILED")) {
            // null when the FailedEvent carries no cause.
            ceaSession.setCallFailureReason(text(event, "cause"));
        }

        WebCollabSession webCollabSession = ceaSession.getWebCollabSession();
        String peerAddressOfRecord = ceaSession.getPeerAddressOfRecord();
        if (webCollabSession != null && webCollabSession.isEnabled() && peerAddressOfRecord != null
                && ceaSession.getPeerCollaborationUri() == null) {
            webCollabSession.lookupPeerCollabUri(peerAddressOfRecord);
        }

        // last, as a status that ends the call may end the session
        ceaSession.setCallStatus(callStatus);
    }

    /**
     * The gateway's answer to a request: the call id of a MakeCall, the cross reference of a monitor.
     */
    public void doResponse(SipServletResponse response) throws IOException {
        // Any other status, provisional ones included, is ignored and leaves monitorCrossRefId as
        // it was.
        if (response.getStatus() != SipServletResponse.SC_OK) {
            return;
        }
        Element answer = parse(response);
        if (answer.getTagName().equals("MakeCallResponse")) {
            ceaSession.setCallId(text(answer, "callID"));
        } else if (answer.getTagName().equals("MonitorStartResponse")) {
            monitorCrossRefId = text(answer, "monitorCrossRefID");
        }
    }

    private void send(String name, String content) throws ServletException, IOException {
        SipServletRequest request;
        // The first request opens the dialog. For example, user u, gateway a, port 5060 and
        // protocol TCP give From sip:u@a and To sip:a:5060;transport=tcp.
        if (sipSession == null) {
            ConfigUtil config = ConfigUtil.getInstance();
            String gatewayAddress = config.getGatewayAddress();
            request = WebCollabSessionImpl.getSipFactory().createRequest(appSession, "INFO",
                    "sip:" + userName + "@" + gatewayAddress,
                    "sip:" + gatewayAddress + ":" + config.getGatewayPort() + ";transport=" + config.getGatewayProtocol().toLowerCase());
            sipSession = request.getSession();
            // Without this mark, activate() could not find the dialog after a failover.
            sipSession.setAttribute(CTI_SESSION_ATTRIBUTE, Boolean.TRUE);
        } else {
            request = sipSession.createRequest("INFO");
        }
        // The content is inserted as is, so every value in it has to pass through element() first.
        request.setContent("<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + name + " xmlns=\"" + CSTA_NAMESPACE + "\">"
                + content + "</" + name + ">", CSTA_CONTENT_TYPE);
        request.send();
    }

    /**
     * The & is escaped before <, so the & of a new &lt; is not escaped again. For example, "a<b&c"
     * becomes "a&lt;b&amp;c". The value must not be null.
     */
    private static String element(String name, String value) {
        return "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;") + "</" + name + ">";
    }

    /**
     * A new factory is made for each message. Parser failures reach the caller as an IOException.
     */
    private static Element parse(SipServletMessage message) throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(message.getRawContent())).getDocumentElement();
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException(e);
        }
    }

    /**
     * @return the text of the first element of that name, or null
     */
    private static String text(Element parent, String name) {
        // getElementsByTagName searches all descendants in document order. The default
        // DocumentBuilderFactory is not namespace aware, so names match as written, with any
        // prefix.
        NodeList elements = parent.getElementsByTagName(name);
        return elements.getLength() == 0 ? null : elements.item(0).getTextContent();
    }
}
