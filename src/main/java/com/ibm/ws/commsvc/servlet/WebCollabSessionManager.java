package com.ibm.ws.commsvc.servlet;

import com.ibm.ws.commsvc.servlet.jaxb.CommRestRequest;
import com.ibm.ws.commsvc.servlet.jaxb.CommRestResponse;
import com.ibm.ws.commsvc.servlet.jaxb.ReturnCode;
import com.ibm.ws.commsvc.webcollab.WebCollabException;
import com.ibm.ws.commsvc.webcollab.WebCollabSession;
import com.ibm.ws.commsvc.webcollab.WebCollabSessionFactory;
import com.ibm.ws.ffdc.FFDCFilter;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * WebCollabSessionManager
 * <p/>
 * Description: Class manages the web collaboration session.  Parses rest requests
 * and send REST responses to their destination.
 */
public class WebCollabSessionManager {
    public static final String PARAMETER_ADDRESS_OF_RECORD = "addressOfRecord";
    public static final String PARAMETER_RETURN_ALL_EVENTS = "returnAllEvents";
    public static final String PARAMETER_REPLACE_REQUEST = "replaceRequest";
    public static final String PARAMETER_CEA_VERSION = "ceaVersion";

    public static final String NONCE = "nonce";

    /**
     * Created eagerly during class initialisation, so the factory lookup runs once; a failure
     * there is only reported through FFDC and leaves the factory null for every later call.
     */
    private static WebCollabSessionManager singleton = new WebCollabSessionManager();

    private static String CLASS_NAME_ = WebCollabSessionManager.class.getSimpleName();
    private static Logger logger_ = Logger.getLogger(WebCollabSessionManager.class.getName());
    private static WebCollabSessionFactory webCollabSessionFactory_;

    /**
     * Constructor
     */
    private WebCollabSessionManager() {
        // Any exception from the factory lookup is swallowed so class initialisation does not
        // fail; the methods that use the factory then fail individually.
        try {

            //
            // Get the web collaboration factory
            //
            webCollabSessionFactory_ = WebCollabSessionFactory.getWebCollabSessionFactory("com.ibm.ws.commsvc.webcollab.impl.WebCollabSessionFactoryImpl");

        } catch (Exception e)
        {
            FFDCFilter.processException(e, CLASS_NAME_ + "constructor",
                    "71", null);
        }
    }

    /**
     * Static method to get the WebCollabSessionManager singleton
     * 
     * @return WebCollabSessionManager singleton
     */
    public static WebCollabSessionManager getSingleton() {
        return singleton;
    }

    /**
     * Method to create and enable web collaboration.
     * 
     * @param ceaSession The session to setup the web collaboration for
     * 
     * @return a REST response.
     */
    public CommRestResponse enableCollaboration(CEASession ceaSession) {
        //
        // Trace the entry to this method.
        //
        if (logger_.isLoggable(Level.FINEST)) {
            logger_.entering(CLASS_NAME_, "enableCollaboration");
        }

        CommRestResponse restResponse = null;

        try {
            // The factory is null if creation failed in the constructor; the resulting
            // NullPointerException is reported as UNEXPECTED_ERROR.
            WebCollabSession webCollabSession = webCollabSessionFactory_.createWebCollabSession(ceaSession.getAddressOfRecord(), ceaSession.getAppSessionId(), ceaSession);
            webCollabSession.setEnabled(true);
            // The session is attached only after it is enabled, so a failure before this line
            // leaves the CEA session without a collaboration session.
            ceaSession.setWebCollabSession(webCollabSession);

            restResponse = ceaSession.prefillRestResponse(false);
            restResponse.setReturnCode(ReturnCode.OK);
            restResponse.setInfoMsg("Successfully enabled collaboration");

        } catch (Exception e)
        {
            FFDCFilter.processException(e, CLASS_NAME_ + ".enableCollaboration",
                    "71", null);

            // A bare response is always used here, even when ceaSession is non-null, unlike the
            // other methods.
            restResponse = new CommRestResponse();
            restResponse.setReturnCode(ReturnCode.UNEXPECTED_ERROR);
            restResponse.setInfoMsg(e.getMessage());
        }

        //
        // Trace the exit from this method.
        //
        if (logger_.isLoggable(Level.FINEST)) {
            logger_.exiting(CLASS_NAME_, "enableCollaboration");
        }

        return restResponse;
    }

    /**
     * Gets or starts a web collaborator session.  If passed in parms contain addressOfRecord then 
     * a new session link with that peer will be started.  Otherwise the collaboration status
     * of the session is returned.
     * 
     * @return a REST response.
     */
    public CommRestResponse getOrStartCollaboration(HttpServletRequest httpRequest, CEASession ceaSession) {
        //
        // Trace the entry to this method.
        //
        if (logger_.isLoggable(Level.FINEST)) {
            logger_.entering(CLASS_NAME_, "getOrStartCollaboration");
        }

        CommRestResponse restResponse = null;
        String peerAddressOfRecord = null;

        try {

            //
            // Get addressOfRecord parameter
            //
            String[] paramValues = httpRequest.getParameterValues(PARAMETER_ADDRESS_OF_RECORD);
            // Only the first value is used when addressOfRecord is repeated. An empty string is
            // still non-null and takes the start path.
            if (null != paramValues) {
                peerAddressOfRecord = paramValues[0];
            }

            // 
            //If addressOfRecord was passed in, then start a collaboration session with the peer.  If not
            // then return collaboration status
            // 
            if (null == peerAddressOfRecord)
            {
                restResponse = getCollaborationStatus(httpRequest, ceaSession);
            } else {
                restResponse = startCollaboration(httpRequest, peerAddressOfRecord, ceaSession);
            }

        } catch (Exception e)
        {
            FFDCFilter.processException(e, CLASS_NAME_ + ".getOrStartCollaboration",
                    "138", null);

            // The session may be null when the failure came from a null session, so a bare
            // response is built instead of a prefilled one.
            if (null != ceaSession) {
                restResponse = ceaSession.prefillRestResponse(false);
            } else {
                restResponse = new CommRestResponse();
            }

            restResponse.setReturnCode(ReturnCode.UNEXPECTED_ERROR);
            restResponse.setInfoMsg(e.getMessage());
        }

        //
        // Trace the exit from this method.
        //
        if (logger_.isLoggable(Level.FINEST)) {
            logger_.exiting(CLASS_NAME_, "getOrStartCollaboration");
        }

        return restResponse;
    }

    /**
     * Returns the collaboration status of the session, or an error if web
     * collaboration is not enabled.
     * 
     * @return a REST response.
     */
    private CommRestResponse getCollaborationStatus(HttpServletRequest httpRequest, CEASession ceaSession) {
        //
        // Trace the entry to this method.
        //
        if (logger_.isLoggable(Level.FINEST)) {
            logger_.entering(CLASS_NAME_, "getCollaborationStatus");
        }

        CommRestResponse restResponse = null;

        try {

            //
            // collaboration must be enabled or linked for us to return status.
            //
            WebCollabSession webCollabSession = ceaSession.getWebCollabSession();
            // Status is refused only when there is no collaboration session, or when it is both
            // disabled and not linked. A disabled session that is still linked still reports its
            // status.
            if (webCollabSession == null ||
                    (!webCollabSession.isEnabled() && webCollabSession.getLinkState() == WebCollabSession.WebCollabSessionLinkState.SESSION_NOT_ACTIVE))
            {
                restResponse = new CommRestResponse();
                restResponse.setReturnCode(ReturnCode.COLLAB_NOT_ENABLED);
                restResponse.setInfoMsg("Error.  Web collaboration not enabled.");
            } else {
                restResponse = ceaSession.prefillRestResponse(false);
                restResponse.setReturnCode(ReturnCode.OK);
                restResponse.setInfoMsg("Collaboration status: " + restResponse.getCollaborationStatus());
            }

        } catch (Exception e)
        {
            FFDCFilter.processException(e, CLASS_NAME_ + ".getCollaborationStatus",
                    "170", null);

            if (null != ceaSession) {
                restResponse = ceaSession.prefillRestResponse(false);
            } else {
                restResponse = new CommRestResponse();
            }

            restResponse.setReturnCode(ReturnCode.UNEXPECTED_ERROR);
            restResponse.setInfoMsg(e.getMessage());
        }

        //
        // Trace the exit from this method.
        //
        if (logger_.isLoggable(Level.FINEST)) {
            logger_.exiting(CLASS_NAME_, "getCollaborationStatus");
        }

        return restResponse;
    }

    /**
     * Start a web collaborator session.
     * 
     * @param peerAddressOfRecord peer to link with
     * @return a REST response.
     */
    private CommRestResponse startCollaboration(HttpServletRequest httpRequest, String peerAddressOfRecord, CEASession ceaSession) {
        //
        // Trace the entry to this method.
        //
        if (logger_.isLoggable(Level.FINEST)) {
            logger_.entering(CLASS_NAME_, "startCollaboration");
        }

        CommRestResponse restResponse = null;

        try {

            //
            // create the web collaboration session if it doesn't exist yet.
            //
            WebCollabSession webCollabSession = ceaSession.getWebCollabSession();
            // An existing collaboration session is reused, so calling this again with a different
            // peer links the same WebCollabSession rather than creating a new one.
            if (webCollabSession == null) {
                webCollabSession = webCollabSessionFactory_.createWebCollabSession(ceaSession.getAddressOfRecord(), ceaSession.getAppSessionId(), ceaSession);
                ceaSession.setWebCollabSession(webCollabSession);
            }

            // The status is set to STARTING before the nonce check, so a refused or failed link
            // still leaves it as STARTING on the session; only the response carries
            // NOT_ESTABLISHED.
            ceaSession.setWebCollaborationStatus("STARTING");

            String nonceStr = null;
            String[] paramValues = httpRequest.getParameterValues(NONCE);
            // Only the first nonce value is used; absence leaves nonceStr null, which the version
            // check below relies on.
            if (null != paramValues) {
                nonceStr = paramValues[0];
            }

            if (logger_.isLoggable(Level.FINEST)) {
                logger_.finest("startCollaboration " + "peerAddressOfRecord=" + "[" + peerAddressOfRecord + "] " + "nonceStr=" + "[" + nonceStr + "]");
            }

            //
            //check if nonce doesn't exist, then this is an old version and it only applies to sessions initiated
            //by new clients. 
            //
            if (nonceStr == null && !ceaSession.getCeaVersion().equals("1.0.0.0")) {
                if (logger_.isLoggable(Level.FINEST)) {
                    logger_.finest("startCollaboration " + "incompatible clients");
                }

                restResponse = ceaSession.prefillRestResponse(false);
                restResponse.setReturnCode(ReturnCode.UNEXPECTED_ERROR);
                restResponse.setCollaborationStatus("NOT_ESTABLISHED");
                restResponse.setInfoMsg("Unable to link sessions.");
            } else {
                webCollabSession.createLinkWithPeer(peerAddressOfRecord, nonceStr);

                // createLinkWithPeer may return without throwing yet leave the link inactive; the
                // link state is checked afterwards to report COLLAB_NOT_ENABLED instead of OK.
                if (webCollabSession.getLinkState() == WebCollabSession.WebCollabSessionLinkState.SESSION_NOT_ACTIVE)
                {
                    restResponse = ceaSession.prefillRestResponse(false);
                    restResponse.setReturnCode(ReturnCode.COLLAB_NOT_ENABLED);
                    restResponse.setCollaborationStatus("NOT_ESTABLISHED");
                    restResponse.setInfoMsg("Unable to link sessions.");
                } else {
                    restResponse = ceaSession.prefillRestResponse(false);
                    restResponse.setReturnCode(ReturnCode.OK);
                    restResponse.setInfoMsg("Session link started.");
                }
            }

        } catch (WebCollabException e)
        {
            //
            // This must be a link problem or peer problem.
            //
            restResponse = new CommRestResponse();
            restResponse.setReturnCode(ReturnCode.UNEXPECTED_ERROR);
            restResponse.setInfoMsg("Error.  Failed to link session: " + e.toString());
        }

        //
        // Trace the exit from this method.
        //
        if (logger_.isLoggable(Level.FINEST)) {
            logger_.exiting(CLASS_NAME_, "startCollaboration");
        }

        return restResponse;
    }

    /**
     * Request to send data.
     * 
     * @return a REST response.
     */
    public CommRestResponse sendData(CommRestRequest restRequest, CEASession ceaSession) {
        //
        // Trace the entry to this method.
        //
        if (logger_.isLoggable(Level.FINEST)) {
            logger_.entering(CLASS_NAME_, "sendData");
        }

        CommRestResponse restResponse = null;

        try {

            // Prefilled first so every branch that keeps this response carries the session's
            // current state; the no-collaboration branch replaces it with a bare response.
            restResponse = ceaSession.prefillRestResponse(false);

            //
            // check session state
            //
            WebCollabSession webCollabSession = ceaSession.getWebCollabSession();
            if (webCollabSession != null) {
                //Retrieve the message data from the request
                if (null != restRequest) {
                    String data = restRequest.getCollaborationData();

                    //
                    // send data
                    //
                    if (null != data) {
                        if (logger_.isLoggable(Level.FINEST)) {
                            logger_.finest("Sending data to peer: " + data);
                        }
                        webCollabSession.sendData(data);

                        restResponse.setReturnCode(ReturnCode.OK);
                        restResponse.setInfoMsg("Successfully sent data.");
                    } else {
                        restResponse.setReturnCode(ReturnCode.MISSING_PARAMETERS);
                        restResponse.setInfoMsg("Error.  No data found in request.");
                    }
                } else {
                    restResponse.setReturnCode(ReturnCode.PARSE_ERROR);
                    restResponse.setInfoMsg("Error.  Unable to parse the REST request.");
                }

            } else {
                // A bare response is used here, so COLLAB_NOT_ENABLED replies carry no session
                // fields.
                restResponse = new CommRestResponse();
                restResponse.setReturnCode(ReturnCode.COLLAB_NOT_ENABLED);
                restResponse.setInfoMsg("Error.  Web collaboration not enabled.");
            }

        } catch (Exception e)
        {
            FFDCFilter.processException(e, CLASS_NAME_ + ".sendData",
                    "202", null);

            if (null != ceaSession) {
                restResponse = ceaSession.prefillRestResponse(false);
            } else {
                restResponse = new CommRestResponse();
            }

            restResponse.setReturnCode(ReturnCode.UNEXPECTED_ERROR);
            restResponse.setInfoMsg(e.getMessage());
        }

        //
        // Trace the exit from this method.
        //
        if (logger_.isLoggable(Level.FINEST)) {
            logger_.exiting(CLASS_NAME_, "sendData");
        }

        return restResponse;
    }

    /**
     * Method to disable collaboration
     *
     * Return a REST object reflecting the new state of the collaboration session.
     * 
     * @param ceaSession
     * @return a REST response.
     */
    public CommRestResponse endCollaboration(CEASession ceaSession) {
        //
        // Trace the entry to this method.
        //
        if (logger_.isLoggable(Level.FINEST)) {
            logger_.entering(CLASS_NAME_, "endCollaboration");
        }

        CommRestResponse restResponse = null;

        try {

            //
            // check session state
            //
            WebCollabSession webCollabSession = ceaSession.getWebCollabSession();
            if (webCollabSession != null) {
                webCollabSession.terminate();

                //
                // close the cea session also unless registered for call notification
                // or a call is established.
                //
                if (!ceaSession.isRegisteredForCallNotification() &&
                        !ceaSession.getCallStatus().equals("CALL_STATUS_ESTABLISHED"))
                {
                    ceaSession.close();
                }

                //
                // return the session state
                //
                restResponse = ceaSession.prefillRestResponse(false);
                restResponse.setReturnCode(ReturnCode.OK);
                restResponse.setInfoMsg("Successfully terminated sessions.");
                restResponse.setCollaborationStatus("NOT_ESTABLISHED");

            } else {
                restResponse = new CommRestResponse();
                restResponse.setReturnCode(ReturnCode.COLLAB_NOT_ENABLED);
                restResponse.setInfoMsg("Error.  Web collaboration not enabled.");
            }
        } catch (Exception e)
        {
            FFDCFilter.processException(e, CLASS_NAME_ + ".endCollaboration",
                    "319", null);
            if (null != ceaSession) {
                restResponse = ceaSession.prefillRestResponse(false);
            } else {
                restResponse = new CommRestResponse();
            }

            restResponse.setReturnCode(ReturnCode.UNEXPECTED_ERROR);
            restResponse.setInfoMsg(e.getMessage());
        }

        //
        // Trace the exit from this method.
        //
        if (logger_.isLoggable(Level.FINEST)) {
            logger_.exiting(CLASS_NAME_, "endCollaboration");
        }

        return restResponse;
    }

    /**
     * This method supports long polling where requester stays connected until a
     * new event occurs.
     * 
     * @param httpRequest
     * @param httpResponse
     * @param ceaSession
     * @return true if the request was completed, false if servicing this request has been postponed.
     * @throws IOException
     */
    public boolean getCeaEvent(HttpServletRequest httpRequest, HttpServletResponse httpResponse, CEASession ceaSession) throws IOException {
        //
        // Trace the entry to this method.
        //
        if (logger_.isLoggable(Level.FINEST)) {
            logger_.entering(CLASS_NAME_, "getCeaEvent");
        }

        // Returns false when the reply is postponed for long polling; the caller must then not
        // complete or write the HTTP response itself.
        boolean isCompleted = ceaSession.getCommsvcEvent(httpRequest, httpResponse);

        //
        // Trace the exit from this method.
        //
        if (logger_.isLoggable(Level.FINEST)) {
            logger_.exiting(CLASS_NAME_, "getCeaEvent");
        }

        return isCompleted;
    }

}
