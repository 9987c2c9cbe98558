/* Stand-in for the host server's group messaging: its exception. */
package com.ibm.wsspi.hamanager.datastack;

public class DataStackException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataStackException(String message) {
        super(message);
    }
}
