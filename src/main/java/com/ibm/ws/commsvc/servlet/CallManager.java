/*
 * Serves the REST call requests of one CEASession by sending CSTA requests through that session's
 * CTISession. makeCall and registerCallNotification create the CTISession on first use through
 * getCTISession. endCall and unregisterCallNotification only use an existing CTISession and report
 * UNEXPECTED_ERROR when there is none. The status getters only read the CEASession, whose call
 * state the CTISession updates from gateway events. Every result is built by answer(), and
 * exceptions go through failure(), which logs them to FFDC and turns them into UNEXPECTED_ERROR.
 */
package com.ibm.ws.commsvc.servlet;

import com.ibm.ws.commsvc.ConfigUtil;
import com.ibm.ws.commsvc.ctisession.CTISession;
import com.ibm.ws.commsvc.servlet.jaxb.CommRestRequest;
import com.ibm.ws.commsvc.servlet.jaxb.CommRestResponse;
import com.ibm.ws.commsvc.servlet.jaxb.ReturnCode;
import com.ibm.ws.ffdc.FFDCFilter;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * CallManager
 * <p/>
 * Description: Class manages calls and caller notification through the CEASession's CTISession with
 * the CTI gateway. Every answer carries the session's call information, its call status and the
 * reason of a failed call.
 */
public class CallManager {

    /**
     * Created eagerly and holds no per-client state; that state lives in the CEASession passed to
     * each method.
     */
    private static CallManager singleton = new CallManager();

    private static String CLASS_NAME_ = CallManager.class.getSimpleName();
    private static Logger logger_ = Logger.getLogger(CallManager.class.getName());

    private CallManager() {
    }

    /**
     * Static method to get the CallManager singleton
     *
     * @return CallManager singleton
     */
    public static CallManager getSingleton() {
        return singleton;
    }

    /**
     * Calls the peer of the request from the session's address of record.
     */
    public CommRestResponse makeCall(HttpServletRequest httpRequest, CommRestRequest restRequest, CEASession ceaSession, String userName) {
        try {
            String peerAddressOfRecord = restRequest.getPeerAddressOfRecord();
            if (peerAddressOfRecord == null) {
                return answer(ceaSession, ReturnCode.MISSING_PARAMETERS, "Error.  No peerAddressOfRecord found in request.");
            }
            if (logger_.isLoggable(Level.FINEST)) {
                logger_.finest(CLASS_NAME_ + ".makeCall " + ceaSession.getAddressOfRecord() + " calls " + peerAddressOfRecord);
            }
            // The session's own address of record is the calling device and the request's peer is
            // the called number. The call id arrives later in the gateway's MakeCallResponse or
            // events, so OK here means only that the request was sent.
            getCTISession(ceaSession, userName).makeCall(ceaSession.getAddressOfRecord(), peerAddressOfRecord);
            return answer(ceaSession, ReturnCode.OK, "Call initiated.");
        } catch (Exception e) {
            return failure(e, ceaSession, ".makeCall");
        }
    }

    public CommRestResponse getCallStatus(HttpServletRequest httpRequest, CEASession ceaSession) {
        // The status is only read here; it changes when the CTISession handles the gateway's
        // events.
        return answer(ceaSession, ReturnCode.OK, "Call status: " + ceaSession.getCallStatus());
    }

    /**
     * Ends the session's call.
     */
    public CommRestResponse endCall(HttpServletRequest httpRequest, CEASession ceaSession) {
        try {
            CTISession ctiSession = ceaSession.getCTISession();
            // Without a CTISession or a call id there is nothing to clear, so no request is sent.
            if (ctiSession == null || ceaSession.getCallId() == null) {
                return answer(ceaSession, ReturnCode.UNEXPECTED_ERROR, "Error.  No call to end.");
            }
            // The connection cleared is the session's own address of record in the call; the
            // cleared status arrives later with a ConnectionClearedEvent.
            ctiSession.clearConnection(ceaSession.getCallId(), ceaSession.getAddressOfRecord());
            return answer(ceaSession, ReturnCode.OK, "Call end requested.");
        } catch (Exception e) {
            return failure(e, ceaSession, ".endCall");
        }
    }

    /**
     * Monitors the address of record of the request for calls that reach it.
     */
    public CommRestResponse registerCallNotification(HttpServletRequest httpRequest, CommRestRequest restRequest, CEASession ceaSession, String userName) {
        try {
            String addressOfRecord = restRequest.getAddressOfRecord();
            if (addressOfRecord == null) {
                return answer(ceaSession, ReturnCode.MISSING_PARAMETERS, "Error.  No addressOfRecord found in request.");
            }
            getCTISession(ceaSession, userName).monitorStart(addressOfRecord);
            // The flag is set once MonitorStart is sent, before the gateway confirms it.
            // monitorStop sends nothing until a MonitorStartResponse has stored the cross
            // reference.
            ceaSession.setRegisteredForCallNotification(true);
            return answer(ceaSession, ReturnCode.OK, "Successfully registered for call notification.");
        } catch (Exception e) {
            return failure(e, ceaSession, ".registerCallNotification");
        }
    }

    public CommRestResponse getCallNotification(HttpServletRequest httpRequest, CEASession ceaSession) {
        // Unlike getCallStatus, this needs a prior registerCallNotification, but it returns the
        // same session-wide status.
        if (!ceaSession.isRegisteredForCallNotification()) {
            return answer(ceaSession, ReturnCode.UNEXPECTED_ERROR, "Error.  Not registered for call notification.");
        }
        return answer(ceaSession, ReturnCode.OK, "Call status: " + ceaSession.getCallStatus());
    }

    public CommRestResponse unregisterCallNotification(HttpServletRequest httpRequest, CEASession ceaSession) {
        try {
            CTISession ctiSession = ceaSession.getCTISession();
            if (ctiSession == null || !ceaSession.isRegisteredForCallNotification()) {
                return answer(ceaSession, ReturnCode.UNEXPECTED_ERROR, "Error.  Not registered for call notification.");
            }
            ctiSession.monitorStop();
            // The flag is cleared even when monitorStop sent nothing because no cross reference
            // had been confirmed yet.
            ceaSession.setRegisteredForCallNotification(false);
            return answer(ceaSession, ReturnCode.OK, "Successfully unregistered from call notification.");
        } catch (Exception e) {
            return failure(e, ceaSession, ".unregisterCallNotification");
        }
    }

    /**
     * The session's CTISession, made for the user on first use. Only the SIP_CTI_GATEWAY access method
     * is served.
     */
    private CTISession getCTISession(CEASession ceaSession, String userName) throws Exception {
        ConfigUtil ceaConfig = ConfigUtil.getInstance();
        // The check comes before the lookup, so with another access method no CTISession is made
        // and the caller's catch turns this message into UNEXPECTED_ERROR.
        if (!ceaConfig.useCTItelephonyAccessMethod()) {
            throw new Exception("Telephony access method " + ceaConfig.getTelephonyAccessMethod() + " is not supported.");
        }
        CTISession ctiSession = ceaSession.getCTISession();
        // The new CTISession is stored in the CEASession so later requests reuse it. userName
        // counts only when it is created, so a different name on a later request is not used.
        if (ctiSession == null) {
            ctiSession = new CTISession(ceaSession, userName);
            ceaSession.setCTISession(ctiSession);
        }
        return ctiSession;
    }

    private CommRestResponse answer(CEASession ceaSession, ReturnCode returnCode, String infoMsg) {
        // The common fields come from the CEASession's prefill. The call status and failure reason
        // are added on top, and when they are null they are left out of the answer.
        CommRestResponse restResponse = ceaSession.prefillRestResponse(true);
        restResponse.setCallStatus(ceaSession.getCallStatus());
        restResponse.setCallFailureReason(ceaSession.getCallFailureReason());
        restResponse.setReturnCode(returnCode);
        restResponse.setInfoMsg(infoMsg);
        return restResponse;
    }

    private CommRestResponse failure(Exception e, CEASession ceaSession, String methodName) {
        // The FFDC source id is the class name plus the method name. The exception's message,
        // which can be null, becomes the info message.
        FFDCFilter.processException(e, CLASS_NAME_ + methodName, "1", null);
        return answer(ceaSession, ReturnCode.UNEXPECTED_ERROR, e.getMessage());
    }
}
