/* Stand-in for the host server's high availability manager: its exception. */
package com.ibm.wsspi.hamanager;

public class HAException extends Exception {

    private static final long serialVersionUID = 1L;

    public HAException(String message) {
        super(message);
    }
}
