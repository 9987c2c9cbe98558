/*
 * Receives the application's SIP requests and responses and routes each one. Three registry
 * methods (IBMUSERREGISTER, IBMUSERLOOKUP, IBMCEASETCOORDINATOR) go to the SIPUserRegistryImpl
 * singleton. Other requests go through SipServlet's per-method dispatch to the INVITE, ACK, INFO
 * and BYE handlers here, which look up the CEASession stored as an attribute of the message's
 * application session. A message whose content type starts with the CSTA type goes to that
 * CEASession's CTI session. Otherwise its web collaboration session takes the message. init
 * publishes the SipSessionsUtil and passes the servlet context and name to WebCollabSessionImpl,
 * which the sessions use later.
 */
package com.ibm.ws.cti.csta.impl;

import com.ibm.ws.commsvc.ctisession.CTISession;
import com.ibm.ws.commsvc.registry.impl.SIPUserRegistryImpl;
import com.ibm.ws.commsvc.servlet.CEASession;
import com.ibm.ws.commsvc.webcollab.WebCollabSession;
import com.ibm.ws.commsvc.webcollab.impl.WebCollabSessionImpl;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.sip.SipServlet;
import javax.servlet.sip.SipServletMessage;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipSessionsUtil;

/**
 * The application's SIP servlet. It hands each SIP message to the part that it belongs to: the
 * web collaboration session or the CTI session of the CEASession stored in the message's application
 * session (CSTA messages are application/csta+xml), or the SIP user registry.
 */
public class CTIControlServlet extends SipServlet {

    private static final long serialVersionUID = 1L;

    /**
     * Public and static so other classes can reach the SipSessionsUtil without a servlet
     * reference; it stays null until init has run.
     */
    public static SipSessionsUtil sipSessionUtil = null;

    private static String className = CTIControlServlet.class.getSimpleName();
    private static Logger logger = Logger.getLogger(CTIControlServlet.class.getName());

    @Override
    public void init() throws ServletException {
        // SIP_SESSIONS_UTIL is the context attribute name, inherited from SipServlet, under which
        // the container publishes its SipSessionsUtil.
        sipSessionUtil = (SipSessionsUtil) getServletContext().getAttribute(SIP_SESSIONS_UTIL);
        // Passed to WebCollabSessionImpl's static setters, so web collaboration sessions created
        // later depend on init having run first.
        WebCollabSessionImpl.setServletContext(getServletContext());
        WebCollabSessionImpl.setServletName(getServletName());
    }

    @Override
    protected void doRequest(SipServletRequest request) throws ServletException, IOException {
        String method = request.getMethod();
        // Checked before super.doRequest so the three registry methods reach the registry; any
        // other method goes to SipServlet's per-method dispatch, which calls the do* handlers
        // below.
        if (method.equals("IBMUSERREGISTER")) {
            SIPUserRegistryImpl.getInstance().doIBMUserRegister(request);
        } else if (method.equals("IBMUSERLOOKUP")) {
            SIPUserRegistryImpl.getInstance().doIBMUserLookup(request);
        } else if (method.equals("IBMCEASETCOORDINATOR")) {
            SIPUserRegistryImpl.getInstance().doIBMCEASetCoordinator(request);
        } else {
            super.doRequest(request);
        }
    }

    /**
     * An INVITE from a peer's web collaboration session carries "caller's AOR;callee's AOR".
     */
    @Override
    protected void doInvite(SipServletRequest request) throws ServletException, IOException {
        String param = request.getHeader(WebCollabSessionImpl.COMMSIPSERVLET_HEADER);
        WebCollabSession webCollabSession = getWebCollabSession(request);
        // Both the header and a CEASession holding a web collaboration session are needed; if
        // either is missing, the sender gets 404.
        if (param == null || webCollabSession == null) {
            request.createResponse(SipServletResponse.SC_NOT_FOUND).send();
        } else {
            // The header holds "callerAOR;calleeAOR", and split(";")[0] hands the session the
            // caller's part, e.g. "sip:a@x;sip:b@y" gives "sip:a@x"; a header with no ';' is
            // passed whole.
            webCollabSession.doInvite(request, param.split(";")[0]);
        }
    }

    @Override
    protected void doAck(SipServletRequest request) {
        // An ACK gets no response, so an ACK for an unknown session is dropped silently.
        WebCollabSession webCollabSession = getWebCollabSession(request);
        if (webCollabSession != null) {
            webCollabSession.doAck(request);
        }
    }

    @Override
    protected void doInfo(SipServletRequest request) throws ServletException, IOException {
        CTISession ctiSession = getCTISession(request);
        WebCollabSession webCollabSession = getWebCollabSession(request);
        // The CTI session is tried first, and getCTISession only returns one for CSTA content, so
        // a CSTA INFO goes to CTI and any other INFO goes to collaboration.
        if (ctiSession != null) {
            ctiSession.doInfo(request);
        } else if (webCollabSession != null) {
            webCollabSession.doInfo(request);
        } else {
            // SC_CALL_LEG_DONE is 481, telling the sender that the dialog or transaction is
            // unknown here.
            request.createResponse(SipServletResponse.SC_CALL_LEG_DONE).send();
        }
    }

    @Override
    protected void doBye(SipServletRequest request) throws ServletException, IOException {
        WebCollabSession webCollabSession = getWebCollabSession(request);
        if (webCollabSession != null) {
            webCollabSession.doBye(request);
        } else {
            request.createResponse(SipServletResponse.SC_CALL_LEG_DONE).send();
        }
    }

    @Override
    protected void doResponse(SipServletResponse response) throws ServletException, IOException {
        String method = response.getMethod();
        // Register and lookup responses are taken out first and never reach the session lookup;
        // responses to IBMCEASETCOORDINATOR are not matched here and go through the session lookup
        // below.
        if (method.equals("IBMUSERREGISTER")) {
            SIPUserRegistryImpl.getInstance().doIBMUserRegisterResponse(response);
            return;
        }
        if (method.equals("IBMUSERLOOKUP")) {
            SIPUserRegistryImpl.getInstance().doIBMUserLookupResponse(response);
            return;
        }
        CTISession ctiSession = getCTISession(response);
        WebCollabSession webCollabSession = getWebCollabSession(response);
        if (ctiSession != null) {
            ctiSession.doResponse(response);
        } else if (webCollabSession != null) {
            webCollabSession.doResponse(response);
        } else if (logger.isLoggable(Level.FINE)) {
            logger.fine(className + ": no session for the " + response.getStatus() + " response to " + method);
        }
    }

    private static CEASession getCEASession(SipServletMessage message) {
        // Null when the application session has no CEASession attribute, which makes both lookups
        // below return null.
        return (CEASession) message.getApplicationSession().getAttribute(CEASession.ATTRIBUTE_CEA_SESSION);
    }

    /**
     * @return the CTI session that a CSTA message belongs to, or null
     */
    private static CTISession getCTISession(SipServletMessage message) {
        CEASession ceaSession = getCEASession(message);
        String contentType = message.getContentType();
        // startsWith rather than equals lets a content type with parameters, such as a charset
        // suffix, still count as CSTA; a message without a content type gets null.
        return ceaSession != null && contentType != null && contentType.startsWith(CTISession.CSTA_CONTENT_TYPE)
                ? ceaSession.getCTISession() : null;
    }

    private static WebCollabSession getWebCollabSession(SipServletMessage message) {
        CEASession ceaSession = getCEASession(message);
        return ceaSession == null ? null : ceaSession.getWebCollabSession();
    }
}
