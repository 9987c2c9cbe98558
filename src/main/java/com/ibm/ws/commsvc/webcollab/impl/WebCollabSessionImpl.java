package com.ibm.ws.commsvc.webcollab.impl;

import com.ibm.ws.commsvc.ConfigUtil;
import com.ibm.ws.commsvc.registry.SIPUserRegistryCallback;
import com.ibm.ws.commsvc.registry.impl.SIPUserRegistryImpl;
import com.ibm.ws.commsvc.servlet.CEASession;
import com.ibm.ws.commsvc.servlet.jaxb.Event;
import com.ibm.ws.commsvc.servlet.jaxb.EventType;
import com.ibm.ws.commsvc.webcollab.WebCollabException;
import com.ibm.ws.commsvc.webcollab.WebCollabSession;
import com.ibm.ws.ffdc.FFDCFilter;

import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.sip.Address;
import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipFactory;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipSession;
import javax.servlet.sip.SipURI;

/**
 * This class is the implementation of a WebCollabSession component
 * 
 */
public class WebCollabSessionImpl implements WebCollabSession, SIPUserRegistryCallback, Serializable {
	// if you change anything in here and it can't deserialize then
	// update following serialVersionUID
    private static final String WEB_COLLAB_SESSION_ATTRIBUTE = "WEB_COLLAB_SESSION_ATTRIBUTE";
    private static final String CLUSTER_NAME = "Cluster-CEA";
    private static final long serialVersionUID = 123456789123L;

    private static SIPUserRegistryImpl registry = null;
    private static String className = WebCollabSessionImpl.class.getSimpleName();
    private static Logger logger = Logger.getLogger(WebCollabSessionImpl.class.getName());
    private static SipURI localSipUri = null;
    private static ServletContext servletContext = null;
    private static String servletName = null;
    private static SipFactory sipFactory = null;

    /**
     * The map is keyed by local AOR and holds one session per AOR; a second initialize with the
     * same AOR replaces the first. failoverOccurred re-registers every entry.
     */
    private static HashMap<String, WebCollabSessionImpl> localSessionMap = new HashMap<String, WebCollabSessionImpl>();	// localSessionMap is keyed by local session address-of-record
    private static HashMap<String, WebCollabSessionImpl> pendingUserRequests = new HashMap<String, WebCollabSessionImpl>();
    private static HashMap<String, WebCollabSessionImpl> pendingRegisterRequests = new HashMap<String, WebCollabSessionImpl>();

    public final static String COMMSIPSERVLET_HEADER = "CommSipServlet-param";
    public final static String COMMSIPSERVLET_RESYNC_HEADER = "CommSipServlet-resync";
    private static SecureRandom rand = null;

    private String addressOfRecord = null; // answering site"s address of record (may be Tel URI, i.e. nonce part)
    private String peerAddressOfRecord = null; // 'other' site"s address of record (may be Tel URI, i.e. nonce part)
    private String myNonce = null;
    private String myPeersNonce = null;
    private boolean caller = false;
    private WebCollabSessionLinkState linkState = WebCollabSessionLinkState.SESSION_NOT_ACTIVE;
    private boolean enabled = false;
    private boolean terminated = false;
    private transient CEASession ceaSession = null;
    private transient SipApplicationSession sipAppSession = null;
    private transient SipSession sipSession = null;
    private transient ArrayList<String> dataQueue = null;
    private transient SipURI appSessionUri = null;

    // This value gets set when either the local RESYNC gets sent to the
    // remote site or the local RESYNC is received from the remote site.
    // This value is reset when a remote data message is received.
    private transient boolean failoverMessageSent = false;

    /**
     * 
     * initialize
     * 
     * @param addressOfRecord
     * @param ceaSession
     */
    public void initialize(String addressOfRecord, CEASession ceaSession) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.entering(className, "initialize - 1.29");
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("initialize:  AOR = " + addressOfRecord);
        }

        subInitialize();
        if (addressOfRecord != null) {
            dataQueue = new ArrayList<String>();
            // Add reference to global map (keyed by AOR)
            synchronized (localSessionMap) {
                localSessionMap.put(addressOfRecord, this);
            }

            this.addressOfRecord = addressOfRecord;
            this.ceaSession = ceaSession;

            if (!ceaSession.getCeaVersion().equals("1.0.0.0")) {
                this.myNonce = generateNonce();
                ceaSession.appendNonceToForPeerCollaborationUri(this.myNonce);
            }

            sipAppSession = ceaSession.getAppSession();
            createAppSessionURI();
        }

        if (logger.isLoggable(Level.FINEST)) {
            logger.exiting(className, "initialize");
        }
    }

    /**
     * 
     * subInitialize
     * 
     * 
     */
    private void subInitialize() {
        if (logger.isLoggable(Level.FINEST)) {
            logger.entering(className, "subInitialize");
        }
        // localSipUri will be constant across all Collab servlet sessions (just like sipFactory)
        if (localSipUri == null) {
            findLocalSipUri();
        }
        
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("subInitialize: localSipUri=["+localSipUri+"]");
        }

        // The registry, localSipUri and sipFactory are static and set up once per JVM. Later
        // sessions, and activate after failover, skip this block once registry is set.
        // setServletContext and setServletName must be called before the first session.
        if (registry == null) {
            // Log in to registry
            // Use clusterName for REFERENCE AREA NAME for Subscription Cluster
            String clusterName = ConfigUtil.getClusterName();
            if (clusterName == null) {
                clusterName = CLUSTER_NAME;
            }
            
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("subInitialize: clusterName=["+clusterName+"]");
            }
            
            // The callback instance is a throwaway. encodedURIRetrieved, registrationComplete and
            // failoverOccurred work only through the static maps, so any instance can receive the
            // callbacks.
            registry = SIPUserRegistryImpl.init(clusterName, localSipUri, getSipFactory(), servletName, new WebCollabSessionImpl());

            // Pause to give the User Registry time to complete its startup
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("subInitialize:  waiting for User Registry to complete startup");
            }
            try
            {
            	// This blocks the calling thread for 3000 ms, and only for the first session on
            	// this JVM. An interrupt ends the wait early and is swallowed.
            	java.lang.Thread.sleep(3000);
            }
            catch (Exception e)
            {
            	//  No action needed.
            }
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("subInitialize:  wait completed");
            }
        }

        if (logger.isLoggable(Level.FINEST)) {
            logger.exiting(className, "subInitialize");
        }
    }

    /**
     * 
     * isEnabled
     * 
     * @return
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * 
     * setEnabled
     * 
     * @param value
     */
    public void setEnabled(boolean value) {

        if (value != enabled) {
            if (value) {
                String encodeUriWithMyNonce = appSessionUri.toString();
                if (myNonce != null) {
                    encodeUriWithMyNonce += ";nonce=" + myNonce;
                }
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("setEnabled encodeUriWithMyNonce=[" + encodeUriWithMyNonce + "]");
                }

                // Turning the registration on, old registration will just get over-ridden
                synchronized (pendingRegisterRequests) {
                    pendingRegisterRequests.put(addressOfRecord, this);
                }
                registry.registerUser(sipAppSession, addressOfRecord, encodeUriWithMyNonce);
            }
            else {
                // Turning the registration off
                // ...unregister
                registry.unregisterUser(sipAppSession, addressOfRecord);
            }

            // enabled changes only when the value differs. Repeated calls with the same value
            // neither register nor unregister again.
            enabled = value;
        }
    }

    /**
     * 
     * This is invoked by the caller to initiate a communication link
     * 
     * @param peerAddressOfRecord
     * @param nonceStr
     * @throws WebCollabException
     */
    public void createLinkWithPeer(String peerAddressOfRecord, String nonceStr) throws WebCollabException {

        if (logger.isLoggable(Level.FINEST)) {
            logger.entering(className, "createLinkWithPeer: pAOR=[" + peerAddressOfRecord + "] nonceStr=[" + nonceStr + "]");
        }

        // A new link is allowed only from SESSION_NOT_ACTIVE. Any STARTING, ESTABLISHED or
        // SHUTTING_DOWN state makes the call throw.
        if (linkState != WebCollabSessionLinkState.SESSION_NOT_ACTIVE) {
            throw new WebCollabException("Unable to create link.  Session is currently active");
        }

        this.peerAddressOfRecord = peerAddressOfRecord;
        this.myPeersNonce = nonceStr;
        caller = true;
        linkState = WebCollabSessionLinkState.SESSION_STARTING;

        // Lookup encodedURI and then start SIP Session in encodedURIRetrieved callback
        synchronized (pendingUserRequests) {
            pendingUserRequests.put(peerAddressOfRecord, this);
        }

        registry.requestEncodedURI(sipAppSession, peerAddressOfRecord);

        if (logger.isLoggable(Level.FINEST)) {
            logger.exiting(className, "createLinkWithPeer: pAOR=[" + peerAddressOfRecord + "] nonceStr=[" + nonceStr + "]");
        }
    }

    /**
     * 
     * terminateLink
     * 
     */
    public void terminateLink() throws WebCollabException {

        if (logger.isLoggable(Level.FINEST)) {
            logger.entering(className, "terminateLink");
        }

        if (linkState != WebCollabSessionLinkState.SESSION_ESTABLISHED) {
            throw new WebCollabException("Unable to terminate session.  Session is not established");
        }
        try {
            // The state moves to SHUTTING_DOWN before the BYE is sent. The session is actually
            // torn down when the BYE response reaches doResponse.
            linkState = WebCollabSessionLinkState.SESSION_SHUTTING_DOWN;
            SipServletRequest request = sipSession.createRequest("BYE");
            request.send();
        }
        catch (Exception ex) {
            // If exception is caught, sipSession was probably in a bad state: no BYE response
            // will come, so it is shut down here.
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Caught (recoverable) exception sending BYE message:  " + ex);
            }
            shutdownSIPSession();
        }
        if (logger.isLoggable(Level.FINEST)) {
            logger.exiting(className, "terminateLink");
        }
    }

    /**
     * 
     * doInvite - handle incoming INVITE for this WebCollabSession instance
     * 
     * @param request
     *            should be an INVITE
     * @param localPeerAddressOfRecord
     */
    public void doInvite(SipServletRequest request, String localPeerAddressOfRecord) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.entering(className, "doInvite");
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("doInvite:  hash = " + this.hashCode() + "   AOR = " + addressOfRecord + "   peer = " + peerAddressOfRecord);
        }

        // An INVITE is answered 486 Busy Here unless this session is idle. An established or
        // starting link is never replaced by a second caller.
        int responseCode = SipServletResponse.SC_BUSY_HERE;
        try {
            if (linkState == WebCollabSessionLinkState.SESSION_NOT_ACTIVE) {
                sipSession = request.getSession();
                // The handler and the marker attribute let activate find this SIP session again
                // after failover.
                sipSession.setHandler(servletName);
                // Set a common attribute for safety
                sipSession.setAttribute(WEB_COLLAB_SESSION_ATTRIBUTE, new Boolean(true));

                caller = false;
                linkState = WebCollabSessionLinkState.SESSION_STARTING;
                peerAddressOfRecord = localPeerAddressOfRecord;

                // Broadcast this session over the intersite cluster so it maybe included in any future failover operations.
                // At the least, we need to make sure the Web Collab Status and the Data Queue get replicated.
                this.ceaSession.forceReplication();

                responseCode = SipServletResponse.SC_OK;
            }

            SipServletResponse response = request.createResponse(responseCode);
            response.send();
        }
        catch (Exception e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("exception:  " + e.getMessage());
            }
        }
        if (logger.isLoggable(Level.FINEST)) {
            logger.exiting(className, "doInvite");
        }
    }

    /**
     * 
     * doAck - handle incoming INVITE-ACK
     * 
     * @param request
     *            should be an ACK
     */
    public void doAck(SipServletRequest request) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.entering(className, "doAck");
        }
        // This is the non-caller's way to get notified of link completion.
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("doAck:  hash = " + this.hashCode() + "   AOR = " + addressOfRecord + "   peer = " + peerAddressOfRecord);
        }

        // On the callee side the ACK is what moves the link to ESTABLISHED. Data queued while the
        // state was STARTING is flushed only after this.
        linkState = WebCollabSessionLinkState.SESSION_ESTABLISHED;
        ceaSession.setWebCollaborationStatus("ESTABLISHED");
        ceaSession.forceReplication();

        // send any queued data
        flushDataQueue();
        if (logger.isLoggable(Level.FINEST)) {
            logger.exiting(className, "doAck");
        }
    }

    /**
     * 
     * doInfo - handle incoming INFO
     * 
     * @param request
     *            should be an INFO request
     */
    public void doInfo(SipServletRequest request) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.entering(className, "doInfo");
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("doInfo:  hash = " + this.hashCode() + "   AOR = " + addressOfRecord + "   peer = " + peerAddressOfRecord);
        }

        int responseCode = SipServletResponse.SC_NOT_FOUND;
        try {
            // INFO on a link that is not established gets 404 and its body is dropped.
            if (linkState == WebCollabSessionLinkState.SESSION_ESTABLISHED) {
                responseCode = SipServletResponse.SC_OK;

                // Check for the RESYNC header which would indicate that we had the wrong data on the local site
                String resyncHeader = request.getHeader(COMMSIPSERVLET_RESYNC_HEADER);
                if (resyncHeader != null) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine("RESYNC received from remote site");
                    }
                    // Ignoring the peer's RESYNC while our own is outstanding stops the two sites
                    // from triggering each other's failover events. Only a data INFO clears the
                    // flag.
                    if (this.failoverMessageSent) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.fine("Disregarding RESYNC, failoverMessageSent flag is set");
                        }
                    }
                    else {
                        this.ceaSession.generateFailoverEvent();
                    }
                }
                else {
                    request.getContent();
                    String tempData = new String(request.getRawContent());
                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine("received data from peer = " + tempData);
                    }
                    // send contents to WebCollabAdapter
                    Event event = new Event();
                    event.setType(EventType.DATA_EVENT);
                    event.setData(tempData);
                    event.setInfoMsg("Successfully fetched data.");

                    // A data INFO is passed to the CEA session as a DATA_EVENT with the raw body
                    // decoded in the platform default charset.
                    ceaSession.putCommsvcEvent(event, false);
                    if (this.failoverMessageSent) {
                        // Data message was received from remote site, can reset the flag
                        if (logger.isLoggable(Level.FINE)) {
                            logger.fine("Resetting failoverMessageSent flag");
                        }
                        this.failoverMessageSent = false;
                    }
                }
            }
            SipServletResponse response = request.createResponse(responseCode);
            response.send();
        }
        catch (Exception e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("exception sending INFO response");
            }
        }
        if (logger.isLoggable(Level.FINEST)) {
            logger.exiting(className, "doInfo");
        }
    }

    /**
     * 
     * doBye - handle incoming BYE
     * 
     * @param request
     *            should be a BYE request
     */
    public void doBye(SipServletRequest request) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.entering(className, "doBye");
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("doBye:  hash = " + this.hashCode() + "   AOR = " + addressOfRecord + "   peer = " + peerAddressOfRecord);
        }

        int responseCode = SipServletResponse.SC_NOT_FOUND;

        // A BYE is answered 404 when the link is not established, but the SIP session is still
        // shut down. Only a failure to send the response skips the shutdown.
        if (linkState == WebCollabSessionLinkState.SESSION_ESTABLISHED) {
            responseCode = SipServletResponse.SC_OK;
        }
        try {
            SipServletResponse response = request.createResponse(responseCode);
            response.send();
        }
        catch (Exception e) {
            return;
        }

        shutdownSIPSession();

        if (logger.isLoggable(Level.FINEST)) {
            logger.exiting(className, "doBye");
        }
    }

    /**
     * 
     * doResponse
     * 
     * @param response
     */
    public void doResponse(SipServletResponse response) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.entering(className, "doResponse");
        }
        if (response.getMethod().compareTo("BYE") == 0) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("doResponse:  BYE: hash = " + this.hashCode() + "   AOR = " + addressOfRecord + "   peer = "
                        + peerAddressOfRecord);
            }
            shutdownSIPSession();
        }
        else if (response.getMethod().compareTo("INVITE") == 0) {
            doInviteResponse(response);
        }

        if (logger.isLoggable(Level.FINEST)) {
            logger.exiting(className, "doResponse");
        }
    }

    /**
     * 
     * doInviteResponse - handle incoming INVITE response
     * 
     * 
     * @param response
     *            should be an INVITE response
     */
    private void doInviteResponse(SipServletResponse response) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.entering(className, "doInviteResponse");
        }

        // 1xx is ignored and 2xx is ACKed. Only 4xx and above, or a failed ACK, tear the session
        // down. A 3xx sets none of the flags and leaves the state unchanged.
        int status = response.getStatus();
        boolean provisional = ((status >= 100) && (status <= 199));
        boolean success = ((status >= 200) && (status <= 299));
        boolean error = (status >= 400);

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("doInviteResponse:  hash = " + this.hashCode() + "   AOR = " + addressOfRecord + "   peer = " + peerAddressOfRecord);
        }

        if (provisional == true) {
            return;
        }
        else if (success) {
            SipServletRequest ack = response.createAck();
            try {
                ack.send();
                linkState = WebCollabSessionLinkState.SESSION_ESTABLISHED;
                ceaSession.setWebCollaborationStatus("ESTABLISHED");
                ceaSession.forceReplication();
                flushDataQueue();
            }
            catch (Exception ex) {
                // If we catch an exception on the ack send, fall through below and clean up
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("doInviteResponse:  Exception caught on ack send");
                }
                error = true;
            }
        }

        if (error) {
            shutdownSIPSession();
        }
        if (logger.isLoggable(Level.FINEST)) {
            logger.exiting(className, "doInviteResponse");
        }
    }

    /**
     * 
     * acceptLinkFromPeer
     * 
     * @throws WebCollabException
     */
    public void acceptLinkFromPeer() throws WebCollabException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.entering(className, "acceptLinkFromPeer");
        }

        linkState = WebCollabSessionLinkState.SESSION_ESTABLISHED;
        if (logger.isLoggable(Level.FINEST)) {
            logger.exiting(className, "acceptLinkFromPeer");
        }
    }

    /**
     * 
     * rejectLinkFromPeer
     * 
     * @throws WebCollabException
     */
    public void rejectLinkFromPeer() throws WebCollabException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.entering(className, "rejectLinkFromPeer");
        }

        linkState = WebCollabSessionLinkState.SESSION_NOT_ACTIVE;
        if (logger.isLoggable(Level.FINEST)) {
            logger.exiting(className, "rejectLinkFromPeer");
        }
    }

    /**
     * 
     * terminate
     * 
     * @throws WebCollabException
     */
    public void terminate() throws WebCollabException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.entering(className, "terminate:  ");
        }

        // The check-and-set under the lock makes terminate run its cleanup only once, even with
        // concurrent calls.
        synchronized (this) {
            if (terminated) {
                return;
            }
            terminated = true;
        }

        // Deregister any local address self(s) with SIP User Registry
        setEnabled(false);

        // Manage link state
        if (linkState != WebCollabSessionLinkState.SESSION_NOT_ACTIVE) {
            // terminateLink throws unless the state is ESTABLISHED, for example while STARTING.
            // That path then shuts the SIP session down directly.
            try {
                terminateLink();
            }
            catch (WebCollabException ex) {
                // We must assume the SIP Session was bad, just shut it down hard.
                shutdownSIPSession();
            }
        }

        // proactively remove ourselves from the local session map
        synchronized (localSessionMap) {
            localSessionMap.remove(addressOfRecord);
        }

        // Still need to clean up all the little stuff
        synchronized (this) {
            dataQueue.clear();
        }

        // do last, as we use this var for logging
        addressOfRecord = null;

        if (logger.isLoggable(Level.FINEST)) {
            logger.exiting(className, "terminate:  ");
        }
    }

    /**
     * 
     * sendData
     * 
     * @param data
     * @return
     * @throws WebCollabException
     */
    public synchronized boolean sendData(String data) throws WebCollabException {

        if (logger.isLoggable(Level.FINEST)) {
            logger.entering(className, "sendData");
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("sendData:  hash = " + this.hashCode());
        }

        // Data is accepted while the link is STARTING and held in the queue until the link is
        // established. The method returns true even when nothing could be sent.
        if ((linkState != WebCollabSessionLinkState.SESSION_ESTABLISHED) && (linkState != WebCollabSessionLinkState.SESSION_STARTING)) {
            throw new WebCollabException("Can not send data.   No SIP session exists");
        }

        // Add data to persistent queue
        if (data != null) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("sendData:  adding data to queue");
            }

            dataQueue.add(data);
        }

        // Flush the entire queue, this way we buy an extra shot at sending data if a SIP session was down
        if (linkState == WebCollabSessionLinkState.SESSION_ESTABLISHED) {
            flushDataQueue();
        }

        if (logger.isLoggable(Level.FINEST)) {
            logger.exiting(className, "sendData");
        }

        return true;
    }

    /**
     * 
     * flushDataQueue - send each queued item as an INFO request; on failure the queue is cleared
     */
    private synchronized void flushDataQueue() {
        if (logger.isLoggable(Level.FINEST)) {
            logger.entering(className, "flushDataQueue");
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("flushDataQueue:  hash = " + this.hashCode());
        }

        // This is reentrant from the synchronized sendData. On the caller side it runs only after
        // the ACK is sent, so sipSession is set.
        while (!dataQueue.isEmpty()) {
            try {
                SipServletRequest request = sipSession.createRequest("INFO");
                // Each item leaves the queue before it is sent, in first-in first-out order. One
                // failure drops that item and everything still queued, with no retry.
                request.setContent(dataQueue.remove(0), "application/octet-stream");
                request.send();
            }
            catch (Exception ex) {
                FFDCFilter.processException(ex, className + ".flushDataQueue", "505", null);
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("caught exception setting the content on a request");
                }
                dataQueue.clear();
                break;
            }
        }
        if (logger.isLoggable(Level.FINEST)) {
            logger.exiting(className, "flushDataQueue");
        }
    }

    /**
     * 
     * reregisterUser - at init and at failover, this routine re-registers the address of record associated with this session
     * 
     */
    private void reregisterUser() {

        if (logger.isLoggable(Level.FINEST)) {
            logger.entering(className, "reregisterUser");
        }

        if (addressOfRecord != null) {
            String encodeUriWithMyNonce = appSessionUri.toString();
            if (myNonce != null) {
                encodeUriWithMyNonce += ";nonce=" + myNonce;
            }
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("reregisterUser encodeUriWithMyNonce=[" + encodeUriWithMyNonce + "]");
            }

            registry.registerUser(sipAppSession, addressOfRecord, encodeUriWithMyNonce);

        }

        if (logger.isLoggable(Level.FINEST)) {
            logger.exiting(className, "reregisterUser");
        }

    }

    /**
     * 
     * encodedURIRetrieved
     * 
     * @param peerAddressOfRecord
     * @param encodedURI
     */
    public void encodedURIRetrieved(String peerAddressOfRecord, String encodedURI) {

        if (logger.isLoggable(Level.FINEST)) {
            logger.entering(className, "encodedURIRetrieved");
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("encodedURIRetrieved:  key = " + peerAddressOfRecord + "   - value = " + encodedURI);
        }
        WebCollabSessionImpl session = null;

        synchronized (pendingUserRequests) {
            session = pendingUserRequests.get(peerAddressOfRecord);
        }
        if (session != null) {
            if (logger.isLoggable(Level.FINE)) {
                logger.finest("encodedURIRetrieved:  session.addressOfRecord=[" + session.addressOfRecord + "]  session.linkState=["
                        + session.linkState + "]");
            }

            // The entry is removed whatever the outcome, so each lookup is handled at most once. A
            // late or duplicate callback for the same peer falls through to the log below.
            synchronized (pendingUserRequests) {
                pendingUserRequests.remove(peerAddressOfRecord);
            }
            if (encodedURI != null) {
                String nonceVal = null;
                // The nonce is whatever follows "nonce=" up to the end of the string. That works
                // because setEnabled and reregisterUser always append ";nonce=<n>" last. For
                // example, "...;transport=tcp;nonce=-1234" gives nonceVal "-1234", because indexOf
                // returns the position of "n" and adding 6 skips "nonce=".
                int nonceIndex = encodedURI.indexOf("nonce=");
                if (nonceIndex != -1) {
                    nonceVal = encodedURI.substring(nonceIndex + 6);
                }

                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("encodedURIRetrieved:  found peer in pending list=[" + peerAddressOfRecord + "]" + "] nonceVal=["
                            + nonceVal + "]");
                }

                // save the collab uri for the peer so we don't have to look it up every time
                session.ceaSession.setPeerCollaborationUriWithNonce(peerAddressOfRecord, nonceVal);

                //  If no nonce in the encodedUri and this side has no myPeersNonce
                if (nonceVal == null && session.myPeersNonce == null)
                {
                	if ((session.linkState == WebCollabSessionLinkState.SESSION_STARTING))
                	{
                		try
                		{
                			session.startSIPSession(peerAddressOfRecord, encodedURI);
                		}
                		catch (WebCollabException exception)
                		{
                			if (logger.isLoggable(Level.FINE))
                			{
                				logger.fine("encodedURIRetrieved:  error starting SIP Session");
                			}
                			session.shutdownSIPSession();
                		}
                	}
                }
                //  If only one of the two sides has a nonce then the clients are incompatible.
                else if ((nonceVal == null && session.myPeersNonce != null) ||
                		(nonceVal != null && session.myPeersNonce == null))
                {
                	String errorString = "encodedURIRetrieved: incompatible clients, " +
                			"encodedUri nonceVal=[" + nonceVal + "] does not match myPeersNonce=[" + session.myPeersNonce +
                			"]";
                	if (logger.isLoggable(Level.FINE))
                	{
                		logger.fine(errorString);
                	}
                    Exception ex = new Exception(errorString);
                    FFDCFilter.processException(ex, className + ".encodedURIRetrieved", "661", null);
                    session.shutdownSIPSession();
                }
                //  Valid nonce/myPeersNonce match
                else if (nonceVal.equals(session.myPeersNonce))
                {
                	if ((session.linkState == WebCollabSessionLinkState.SESSION_STARTING))
                	{
                		try
                		{
                			session.startSIPSession(peerAddressOfRecord, encodedURI);
                		}
                		catch (WebCollabException exception)
                		{
                			if (logger.isLoggable(Level.FINE))
                			{
                				logger.fine("encodedURIRetrieved:  error starting SIP Session");
                			}
                			session.shutdownSIPSession();
                		}
                	}
                }
                else
                {
                	if (logger.isLoggable(Level.FINE))
                	{
                		logger.fine("encodedURIRetrieved: encodedUri nonceVal=[" + nonceVal
                				+ "] does not match myPeersNonce=[" + session.myPeersNonce + "]");
                	}
                	session.shutdownSIPSession();
                }
            }
            else {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("encodedURIRetrieved:   peer addr was not found");
                }
                // No such peer or address, shutdown this session
                session.shutdownSIPSession();
            }
        }
        else {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("unable to find peerAddressOfRecord in pending list = " + peerAddressOfRecord);
            }
        }
        if (logger.isLoggable(Level.FINEST)) {
            logger.exiting(className, "encodedURIRetrieved");
        }
    }

    /**
     * 
     * registrationComplete
     * 
     * @param addressOfRecord
     * @param encodedURI
     */
    public void registrationComplete(String addressOfRecord, String encodedURI) {

        if (logger.isLoggable(Level.FINEST)) {
            logger.entering(className, "registrationComplete");
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("registrationComplete: key = " + addressOfRecord + "   - value = " + encodedURI);
        }

        // Separate sets for caller & non-caller lists on the assumption that same AOR will not be caller and receiver for 2 separate requests at the
        // same time the danger is that on the first registration... both sets will come back hitting in the same set of pending requests
        // If that does turn out to be a problem could include a 'type' setting in pending requests
        WebCollabSessionImpl session;
        synchronized (pendingRegisterRequests) {
            // remove both finds and consumes the entry, so a duplicate completion for the same AOR
            // is only logged.
            session = pendingRegisterRequests.remove(addressOfRecord);
        }

        if (session != null) {
            if (logger.isLoggable(Level.FINE)) {
                logger.finest("registrationComplete: session.addressOfRecord=[" + session.addressOfRecord + "]  session.linkState=["
                        + session.linkState + "]");
            }

            if (session.addressOfRecord != null) {
                session.ceaSession.setWebCollaborationStatus("READY");
            }
        }
        else {

            if (logger.isLoggable(Level.FINE)) {
                logger.fine("registrationComplete: unable to find session in pending list = " + addressOfRecord);
            }
        }
        if (logger.isLoggable(Level.FINEST)) {
            logger.exiting(className, "registrationComplete");
        }
    }

    /**
     * 
     * failoverOccurred
     * 
     */

    public void failoverOccurred() {

    	// Need to make a temp copy of localSessionMap so that reregisterUser() can complete and update localSessionMap
    	ArrayList<WebCollabSessionImpl> tempArray = new ArrayList<WebCollabSessionImpl>();

        // clear our pending requests and force a re-register of the registries from known CEA data
        if (logger.isLoggable(Level.FINEST)) {
            logger.entering(className, "failoverOccurred");
        }

        // Outstanding peer lookups are dropped. Their callbacks, if they arrive, will find no
        // pending session.
        synchronized (pendingUserRequests) {
            pendingUserRequests.clear();
        }

        synchronized (localSessionMap) {
            Iterator<WebCollabSessionImpl> tempIterator = localSessionMap.values().iterator();
        	while (tempIterator.hasNext())
  		          tempArray.add(tempIterator.next());

		}
	    // The registry calls run after the map lock is released, so reregisterUser never holds
	    // localSessionMap.
	    for (int i = 0; i < tempArray.size(); i++)
	    	tempArray.get(i).reregisterUser();

        if (logger.isLoggable(Level.FINEST)) {
            logger.exiting(className, "failoverOccurred");
        }
    }

    /**
     * 
     * startSIPSession
     * 
     * @param peerAddressOfRecord
     * @param peerSipUri
     * @throws WebCollabException
     */
    private void startSIPSession(String peerAddressOfRecord, String peerSipUri) throws WebCollabException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.entering(className, "startSIPSession");
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("startSIPSession:  peerAOR=[ " + peerAddressOfRecord + "] hash=[" + hashCode() + "]");
        }

        try {
            Address toAddress = getSipFactory().createAddress(peerSipUri);

            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("startSIPSession:  appName = " + sipAppSession.getApplicationName());
                logger.finest("startSIPSession:  toAddress = " + toAddress);
            }
            // From and To are both the peer address. The peer learns both AORs only from the
            // CommSipServlet-param header.
            SipServletRequest initialRequest = getSipFactory().createRequest(sipAppSession, "INVITE", toAddress, toAddress);

            // maintain our local AOR + the peer AOR
            initialRequest.setHeader(COMMSIPSERVLET_HEADER, addressOfRecord + ";" + peerAddressOfRecord);
            sipSession = initialRequest.getSession();
            sipSession.setHandler(servletName);
            // Set a common attribute for safety
            sipSession.setAttribute(WEB_COLLAB_SESSION_ATTRIBUTE, new Boolean(true));
            initialRequest.send();
        }
        catch (Exception e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("exception on INVITE:  " + e.getMessage());
            }
            throw new WebCollabException("Error creating SIP Session");

        }

        if (logger.isLoggable(Level.FINEST)) {
            logger.exiting(className, "startSIPSession");
        }
    }

    /**
     * 
     * shutdownSIPSession
     * 
     */
    private void shutdownSIPSession() {
        if (logger.isLoggable(Level.FINEST)) {
            logger.entering(className, "shutdownSIPSession");
        }

        SipSession tempSipSession = null;
        // sipSession is cleared under the lock, so only one caller gets a non-null reference to
        // invalidate. The invalidation itself happens outside the lock.
        synchronized (this) {
            if (sipSession != null) {
                tempSipSession = sipSession;
                sipSession = null;
            }
            dataQueue.clear();
        }

        if (tempSipSession != null) {
            tempSipSession.invalidate();
        }
        peerAddressOfRecord = null;

        // The status is changed and replicated only on the first move to NOT_ACTIVE. Repeated
        // shutdowns do no more than clear the queue and the peer AOR.
        if (linkState != WebCollabSessionLinkState.SESSION_NOT_ACTIVE) {
            linkState = WebCollabSessionLinkState.SESSION_NOT_ACTIVE;
            ceaSession.setWebCollaborationStatus("NOT_ESTABLISHED");
            ceaSession.forceReplication();
        }

        if (logger.isLoggable(Level.FINEST)) {
            logger.exiting(className, "shutdownSIPSession");
        }
    }

    /**
     * 
     * findLocalSipUri
     * 
     */
    private static void findLocalSipUri() {
        // Use the first TCP outbound interface
        List<?> tempList = (List<?>) servletContext.getAttribute("javax.servlet.sip.outboundInterfaces");
        // The first outbound interface whose transport contains "tcp" wins. If none matches,
        // localSipUri stays null and createAppSessionURI will fail on it.
        for (int i = 0; i < tempList.size(); i++) {
            SipURI uri = (SipURI) tempList.get(i);
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("findLocalSipUri:  uri = " + uri);
            }

            if (uri.getTransportParam().contains("tcp")) {
                localSipUri = uri;
                // The local URI has the servlet name as its user part, with the interface's host
                // and port and transport forced to tcp.
                localSipUri = getSipFactory().createSipURI(servletName, uri.getHost());
                localSipUri.setPort(uri.getPort());
                localSipUri.setTransportParam("tcp");
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("findLocalSipUri:  localSipUri = " + localSipUri);
                }
                break;
            }
        }
    }

    /**
     * 
     * activate - activates SIP Session
     * 
     * @param tempCEASession
     * @param tempAppSession
     *            - SIP Application Session
     */
    public void activate(CEASession tempCEASession, SipApplicationSession tempAppSession) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.entering(className, "activateSipSession");
        }

        // Refresh our CEA session, and SIP Application Session object references
        ceaSession = tempCEASession;
        sipAppSession = tempAppSession;

        // Find the SIP session and re-establish SIP session reference
        Iterator<?> iterator = sipAppSession.getSessions("SIP");
        while (iterator.hasNext()) {
            SipSession tempSipSession = (SipSession) iterator.next();

            // Only a SIP session carrying the marker set in doInvite or startSIPSession is taken.
            // If several carry it, the last one wins.
            if (tempSipSession.getAttribute(WEB_COLLAB_SESSION_ATTRIBUTE) != null) {
                // The SIP Session exists and is good.
                this.sipSession = tempSipSession;
            }
        }

        // Restore the static state (local SIP URI, registry) on this server
        subInitialize();

        createAppSessionURI();

        synchronized (localSessionMap) {
            // The existing mapping is kept if this AOR is already present on this server.
            if (!localSessionMap.containsKey(addressOfRecord)) {
                localSessionMap.put(addressOfRecord, this);
            }
        }
        reregisterUser();

        // The queue is not serialized, so anything queued before failover is lost and the resync
        // below is used instead.
        if (dataQueue == null) {
            dataQueue = new ArrayList<String>();
        }

        // The flag is set before the RESYNC INFO is sent, so a RESYNC the peer sends back in the
        // meantime is ignored. Without that, both sites could keep asking each other to resync. If
        // sipSession was not found above, createRequest fails, the exception is swallowed, and the
        // flag stays set until a data INFO arrives.
        try {
            // Send INFO with resync header to instruct the remote site that we need a data refresh - they will do that
            // if their failoverMessageSent flag is not set
            this.failoverMessageSent = true;
            SipServletRequest request = sipSession.createRequest("INFO");
            request.setHeader(COMMSIPSERVLET_RESYNC_HEADER, "");
            request.send();
        }
        catch (Exception ex) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("caught exception setting the resync header");
            }
        }

        if (logger.isLoggable(Level.FINEST)) {
            logger.exiting(className, "activateSipSession");
        }
    }

    /**
     * 
     * getLinkState
     * 
     * @return
     */
    public WebCollabSessionLinkState getLinkState() {
        return linkState;
    }

    /**
     * 
     * isCaller
     * 
     * @return
     */
    public boolean isCaller() {
        return caller;
    }

    /**
     * 
     * getSessionURI
     * 
     * @return
     */
    public SipURI getSessionURI() {
        return localSipUri;
    }

    /**
     * 
     * getAddressOfRecord
     * 
     * @return
     */
    public String getAddressOfRecord() {
        return addressOfRecord;
    }

    /**
     * 
     * getCEASession
     * 
     * @return
     */
    public CEASession getCEASession() {
        return ceaSession;
    }

    /**
     * 
     * getPeerAddressOfRecord
     * 
     * @return
     */
    public String getPeerAddressOfRecord() {
        return peerAddressOfRecord;
    }

    /**
     * 
     * setServletContext
     * 
     * @param context
     */
    public static void setServletContext(ServletContext context) {
        servletContext = context;
    }

    /**
     * 
     * setServletName
     * 
     * @param tempServletName
     */
    public static void setServletName(String tempServletName) {
        servletName = tempServletName;
    }

    /**
     * 
     * getSipFactory
     * 
     * @return
     */
    public static SipFactory getSipFactory() {
        // The factory is cached on first use. servletContext must already be set by then.
        if (sipFactory == null) {
            sipFactory = (SipFactory) servletContext.getAttribute("javax.servlet.sip.SipFactory");
        }
        return sipFactory;
    }

    /**
     * 
     * createAppSessionURI
     * 
     */
    private void createAppSessionURI() {
        appSessionUri = getSipFactory().createSipURI(localSipUri.getUser(), localSipUri.getHost());
        appSessionUri.setTransportParam("tcp");
        appSessionUri.setPort(localSipUri.getPort());

        // encodeURI ties the URI to this application session, so an INVITE the peer sends to the
        // registered URI is routed back to this session.
        sipAppSession.encodeURI(appSessionUri);
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("createAppSessionURI:  registering user, encodeURI = " + appSessionUri);
        }
    }

    /**
     * 
     * generateNonce - generate a random nonce value
     * 
     */
    private static String generateNonce() {

        // The generator is created once and shared by all sessions. SHA1PRNG is preferred, with
        // the platform default SecureRandom as the fallback.
        if (null == rand) {
            try
            {
                rand = SecureRandom.getInstance("SHA1PRNG");
            }
            catch (NoSuchAlgorithmException e)
            {
            	//  Fall back to the default SecureRandom().
                if (logger.isLoggable(Level.FINEST)) {
	                logger.finest("makeNonceOnce() caught NoSuchAlgorithmException for getInstance('SHA1PRNG'). Using java.security.SecureRandom() instead.");
                }
                rand = new SecureRandom();
            }
        }

        // The nonce is the decimal form of a random int and may be negative, for example "-1234".
        // It is created once per session in initialize and appended to the registered URI.
        String newNonce = "" + rand.nextInt();
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("getNonce returning newNonce=[" + newNonce + "]");
        }

        return newNonce;
    }

    public String getMyNonce(){
    	return myNonce;
    }
    
    /**
     * 
     * lookupPeerCollabUri - look up the peer's Collaboration URI by the peer's AOR
     * 
     */
    public void lookupPeerCollabUri( String argPeerAOR ) {
    	
    	if (logger.isLoggable(Level.FINEST)) {
    		logger.finest("lookupPeerCollabUri for argPeerAOR=[" + argPeerAOR + "]");
    	}
        synchronized (pendingUserRequests) {
            // This is the same lookup as createLinkWithPeer but without changing linkState. When
            // the URI arrives only the peer URI is stored, unless a link is already STARTING.
            pendingUserRequests.put(argPeerAOR, this);
        }
        registry.requestEncodedURI(sipAppSession, argPeerAOR);	
    }

	
}
