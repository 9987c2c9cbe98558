/* Stand-in for the host server's high availability manager: how a member reports that an activation is done. */
package com.ibm.wsspi.hamanager;

public interface AsynchOperationComplete {

    void success(Object callbackContext, Object result) throws HAParameterRejectedException;
}
