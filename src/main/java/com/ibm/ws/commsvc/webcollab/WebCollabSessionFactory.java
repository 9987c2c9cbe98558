package com.ibm.ws.commsvc.webcollab;

import com.ibm.ws.commsvc.servlet.CEASession;

/**
 * Makes the web collaboration sessions of one implementation.
 */
public abstract class WebCollabSessionFactory {

    /**
     * @param className - the factory implementation
     * @return a new factory of that class
     */
    public static WebCollabSessionFactory getWebCollabSessionFactory(String className) throws ReflectiveOperationException {
        // Every call makes a new factory, so the class needs an accessible no-argument
        // constructor. Reflection failures come as ReflectiveOperationException. A class of
        // another type gives ClassCastException.
        return (WebCollabSessionFactory) Class.forName(className).getDeclaredConstructor().newInstance();
    }

    public abstract WebCollabSession createWebCollabSession(String addressOfRecord, String appSessionId, CEASession ceaSession) throws WebCollabException;
}
