/*
 * Carries every field a REST answer can hold, set piece by piece by the managers. CallManager
 * fills returnCode, infoMsg, callStatus and callFailureReason after the CEASession's prefill. JAXB
 * reads the fields directly, and Parser's Jackson mapper reads the same annotations and skips
 * nulls, so a field left null is absent from both XML and JSON.
 */
package com.ibm.ws.commsvc.servlet.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The answer to a REST request, in XML or in JSON. A field left unset is left out of the answer.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class CommRestResponse {

    /**
     * Set by every CallManager answer; the client reads the outcome of its request here.
     */
    private ReturnCode returnCode;
    private String infoMsg;
    private String ceaVersion;
    /**
     * EventList hands out its live list, so events added to it after setEventList still appear
     * when the answer is marshalled.
     */
    private EventList eventList;
    private String callerAddressOfRecord;
    private String calleeAddressOfRecord;
    /**
     * Copied from the CEASession, whose status CTISession sets to a CALL_STATUS_ name mapped from
     * the gateway's event.
     */
    private String callStatus;
    /**
     * Holds the cause text that CTISession took from a FailedEvent.
     */
    private String callFailureReason;
    private String eventUri;
    private String callNotifyUri;
    private String callServiceUri;
    private String collaborationStatus;
    private String collaborationId;
    private String collaborationServiceUri;
    private String forPeerCollaborationUri;
    private String peerCollaborationUri;

    public void setReturnCode(ReturnCode returnCode) {
        this.returnCode = returnCode;
    }

    public void setInfoMsg(String infoMsg) {
        this.infoMsg = infoMsg;
    }

    public void setCeaVersion(String ceaVersion) {
        this.ceaVersion = ceaVersion;
    }

    public void setEventList(EventList eventList) {
        this.eventList = eventList;
    }

    public void setCallerAddressOfRecord(String callerAddressOfRecord) {
        this.callerAddressOfRecord = callerAddressOfRecord;
    }

    public void setCalleeAddressOfRecord(String calleeAddressOfRecord) {
        this.calleeAddressOfRecord = calleeAddressOfRecord;
    }

    public void setCallStatus(String callStatus) {
        this.callStatus = callStatus;
    }

    public void setCallFailureReason(String callFailureReason) {
        this.callFailureReason = callFailureReason;
    }

    public void setEventUri(String eventUri) {
        this.eventUri = eventUri;
    }

    public void setCallNotifyUri(String callNotifyUri) {
        this.callNotifyUri = callNotifyUri;
    }

    public void setCallServiceUri(String callServiceUri) {
        this.callServiceUri = callServiceUri;
    }

    /**
     * This is the only getter, so the collaboration status is the only field that can be read back
     * after it is set.
     */
    public String getCollaborationStatus() {
        return collaborationStatus;
    }

    public void setCollaborationStatus(String collaborationStatus) {
        this.collaborationStatus = collaborationStatus;
    }

    public void setCollaborationId(String collaborationId) {
        this.collaborationId = collaborationId;
    }

    public void setCollaborationServiceUri(String collaborationServiceUri) {
        this.collaborationServiceUri = collaborationServiceUri;
    }

    public void setForPeerCollaborationUri(String forPeerCollaborationUri) {
        this.forPeerCollaborationUri = forPeerCollaborationUri;
    }

    public void setPeerCollaborationUri(String peerCollaborationUri) {
        this.peerCollaborationUri = peerCollaborationUri;
    }
}
