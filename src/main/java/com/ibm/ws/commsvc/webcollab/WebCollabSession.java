package com.ibm.ws.commsvc.webcollab;

import com.ibm.ws.commsvc.servlet.CEASession;

import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;

/**
 * A web collaboration session: the link of one client's CEASession with a peer's, over a SIP
 * session, through which the two send each other data.
 */
public interface WebCollabSession {

    /**
     * The link states, from not active through starting and established to shutting down.
     */
    enum WebCollabSessionLinkState {
        SESSION_NOT_ACTIVE, SESSION_STARTING, SESSION_ESTABLISHED, SESSION_SHUTTING_DOWN
    }

    /**
     * CTISession looks up the peer's collaboration URI only while this is true.
     */
    boolean isEnabled();

    /**
     * Enabling registers the session's address of record, so that peers can link with it.
     */
    void setEnabled(boolean value);

    WebCollabSessionLinkState getLinkState();

    /**
     * nonceStr is passed through as given.
     */
    void createLinkWithPeer(String peerAddressOfRecord, String nonceStr) throws WebCollabException;

    /**
     * Looks up the peer's collaboration URI by the peer's address of record, without linking.
     */
    void lookupPeerCollabUri(String argPeerAOR);

    boolean sendData(String data) throws WebCollabException;

    void terminate() throws WebCollabException;

    /**
     * Rebuilds the transient state after the session has moved to this server.
     */
    void activate(CEASession ceaSession, SipApplicationSession appSession);

    // The SIP messages of the link, handed on by the application's SIP servlet

    void doInvite(SipServletRequest request, String localPeerAddressOfRecord);

    void doAck(SipServletRequest request);

    void doInfo(SipServletRequest request);

    void doBye(SipServletRequest request);

    /**
     * Responses to the requests of this session's link.
     */
    void doResponse(SipServletResponse response);
}
