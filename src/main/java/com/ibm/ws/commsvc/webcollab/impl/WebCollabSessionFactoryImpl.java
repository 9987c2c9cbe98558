/*
 * Builds web collaboration sessions. Each call makes a new WebCollabSessionImpl and initializes it
 * with the caller's address of record and CEASession before returning it, so callers never receive
 * an uninitialized session.
 */
package com.ibm.ws.commsvc.webcollab.impl;

import com.ibm.ws.commsvc.servlet.CEASession;
import com.ibm.ws.commsvc.webcollab.WebCollabSession;
import com.ibm.ws.commsvc.webcollab.WebCollabSessionFactory;

/**
 * Makes initialized WebCollabSessionImpl sessions.
 */
public class WebCollabSessionFactoryImpl extends WebCollabSessionFactory {

    @Override
    public WebCollabSession createWebCollabSession(String addressOfRecord, String appSessionId, CEASession ceaSession) {
        WebCollabSessionImpl webCollabSession = new WebCollabSessionImpl();
        webCollabSession.initialize(addressOfRecord, ceaSession);
        return webCollabSession;
    }
}
