package com.ibm.ws.commsvc.servlet.jaxb;

/**
 * The outcome of a REST request, as the client reads it in returnCode.
 */
public enum ReturnCode {
    /**
     * Clients see the constant names, so renaming one changes the wire format.
     */
    OK,
    NO_DATA_AVAILABLE,
    REDUNDANT_REQUEST,
    UNEXPECTED_ERROR,
    NO_SESSION_STATE,
    PARSE_ERROR,
    INVALID_REST_REQUEST,
    INVALID_USER_NAME,
    COLLAB_NOT_ENABLED,
    MISSING_PARAMETERS
}
