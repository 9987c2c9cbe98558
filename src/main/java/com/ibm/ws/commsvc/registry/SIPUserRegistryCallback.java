package com.ibm.ws.commsvc.registry;

/**
 * What the SIPUserRegistry tells its user.
 */
public interface SIPUserRegistryCallback {

    /**
     * Called once the address of record is registered with this encoded URI.
     */
    void registrationComplete(String addressOfRecord, String encodedURI);

    /**
     * @param encodedURI - null when the address of record is not registered
     */
    void encodedURIRetrieved(String peerAddressOfRecord, String encodedURI);

    /**
     * The registry's coordinator has changed: registrations are to be made again.
     */
    void failoverOccurred();
}
