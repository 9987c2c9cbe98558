/*
 * Gives the container one listener object for all application session activations, reached through
 * getCEAActivationListener(). On activation it reads the CEASession stored under
 * CEASession.ATTRIBUTE_CEA_SESSION and hands it the activated app session to rebuild from.
 * Passivation does nothing.
 */
package com.ibm.ws.commsvc.servlet;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipApplicationSessionActivationListener;
import javax.servlet.sip.SipApplicationSessionEvent;

/**
 * Told by the container when an application session is activated on this server, as after a
 * failover: the CEASession stored in it rebuilds its transient state.
 */
public class CEAActivationListener implements SipApplicationSessionActivationListener {

    private static String className = CEAActivationListener.class.getSimpleName();
    private static Logger logger = Logger.getLogger(CEAActivationListener.class.getName());

    /**
     * One instance serves every app session, since the class keeps no per-instance state.
     */
    private static CEAActivationListener listener = new CEAActivationListener();

    public static CEAActivationListener getCEAActivationListener() {
        return listener;
    }

    /**
     * Nothing is done before passivation; all rebuilding happens in sessionDidActivate.
     */
    public void sessionWillPassivate(SipApplicationSessionEvent event) {
    }

    public void sessionDidActivate(SipApplicationSessionEvent event) {
        SipApplicationSession appSession = event.getApplicationSession();
        CEASession ceaSession = (CEASession) appSession.getAttribute(CEASession.ATTRIBUTE_CEA_SESSION);
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest(className + ": app session " + appSession.getId() + " activated, CEASession " + ceaSession);
        }
        // An app session without a CEASession attribute is skipped, though the log line above
        // still records it with null.
        if (ceaSession != null) {
            ceaSession.activate(appSession);
        }
    }
}
