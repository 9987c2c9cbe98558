/* Stand-in for the host server's high availability manager: a rejected parameter. */
package com.ibm.wsspi.hamanager;

public class HAParameterRejectedException extends HAException {

    private static final long serialVersionUID = 1L;

    public HAParameterRejectedException(String message) {
        super(message);
    }
}
