package com.ibm.ws.commsvc.registry;

import javax.servlet.sip.SipApplicationSession;

/**
 * Keeps, for the cluster, the encoded SIP URI by which each registered address of record is reached.
 * The results come back through the SIPUserRegistryCallback.
 */
public interface SIPUserRegistry {

    boolean registerUser(SipApplicationSession appSession, String aor, String encodedURI);

    boolean unregisterUser(SipApplicationSession appSession, String aor);

    /**
     * The answer arrives through encodedURIRetrieved, with null when aor is not registered.
     */
    String requestEncodedURI(SipApplicationSession appSession, String aor);
}
