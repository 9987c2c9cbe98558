/* Stand-in for the host's asynchronous work on an application session: runs on the SIP container stand-in's thread. */
package com.ibm.websphere.sip;

import java.io.Serializable;

import standin.sip.SipContainer;

public abstract class AsynchronousWork implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The work of that application session; this stand-in's one container holds them all. */
    public AsynchronousWork(String appSessionId) {
    }

    public abstract Serializable doAsyncTask();

    /** Runs doAsyncTask on the container's thread; this stand-in reports to no listener. */
    public void dispatch(Object listener) {
        SipContainer.getInstance().dispatch(this::doAsyncTask);
    }
}
