package com.ibm.ws.commsvc.servlet.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The body of a REST request, in XML or in JSON.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class CommRestRequest {

    /**
     * With field access, JAXB and Jackson both read these fields by name, with no setters. A field
     * missing from the body stays null.
     */
    private String addressOfRecord;
    private String peerAddressOfRecord;
    private String collaborationData;

    public String getAddressOfRecord() {
        return addressOfRecord;
    }

    /**
     * @return the called party of a call
     */
    public String getPeerAddressOfRecord() {
        return peerAddressOfRecord;
    }

    public String getCollaborationData() {
        return collaborationData;
    }
}
