package com.ibm.ws.commsvc.registry.impl;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One registration of the SIPUserRegistry: an address of record and its encoded URI. The registration
 * lapses after REGISTRATION_LIFETIME, and the entry then tells its listener; clear() stops that.
 */
public class SIPRegistryEntry {

    /** 24 hours in milliseconds */
    public static final long REGISTRATION_LIFETIME = 24 * 60 * 60 * 1000L;

    /**
     * One daemon timer for all entries, so pending expiries never keep the JVM alive. Its tasks
     * run one at a time on its thread.
     */
    private static Timer expiryTimer = new Timer("SIPRegistryEntry expiry", true);

    private final String encodedURI;
    private final TimerTask expiry;

    public SIPRegistryEntry(final String aor, final String encodedURI, final SIPRegistryEntryListener listener) {
        this.encodedURI = encodedURI;
        expiry = new TimerTask() {
            public void run() {
                listener.registrationExpired(aor, encodedURI);
            }
        };
        // An entry that is not cleared tells its listener once, 86,400,000 ms after it was made.
        expiryTimer.schedule(expiry, REGISTRATION_LIFETIME);
    }

    public String getEncodedURI() {
        return encodedURI;
    }

    public void clear() {
        // Has no effect once the expiry has already run.
        expiry.cancel();
    }
}
