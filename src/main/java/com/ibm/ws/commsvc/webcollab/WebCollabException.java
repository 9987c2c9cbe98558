package com.ibm.ws.commsvc.webcollab;

/**
 * A failure to link, use or end a web collaboration session.
 */
public class WebCollabException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * A checked exception that carries only a message, with no cause.
     */
    public WebCollabException(String message) {
        super(message);
    }
}
