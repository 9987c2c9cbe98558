package com.ibm.ws.commsvc.servlet.jaxb;

/**
 * The kinds of event that a client's event poll returns.
 */
public enum EventType {
    /**
     * Clients see the constant names, so renaming one changes the wire format.
     */
    CALL_STATUS_EVENT,
    COLLAB_STATUS_EVENT,
    FAILOVER_EVENT,
    DATA_EVENT
}
