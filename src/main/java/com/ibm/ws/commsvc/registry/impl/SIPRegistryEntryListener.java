package com.ibm.ws.commsvc.registry.impl;

/**
 * Told when a registration lapses.
 */
public interface SIPRegistryEntryListener {

    /**
     * Runs on the expiry timer's thread, not on a request thread.
     */
    void registrationExpired(String aor, String encodedURI);
}
