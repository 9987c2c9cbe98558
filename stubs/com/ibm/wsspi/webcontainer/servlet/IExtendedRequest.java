/* Stand-in for the host web container's extended request: a request that can be held open. */
package com.ibm.wsspi.webcontainer.servlet;

public interface IExtendedRequest {

    AsyncContext getAsyncContext();
}
