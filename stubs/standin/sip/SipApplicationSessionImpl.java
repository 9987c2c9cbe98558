/* Part of the SIP container stand-in: an application session. Its sessions never expire here. */
package standin.sip;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipSession;
import javax.servlet.sip.URI;

import standin.Facade;

class SipApplicationSessionImpl {

    final SipApplicationSession facade = Facade.of(SipApplicationSession.class, this);
    final Map<String, Object> attributes;
    final List<SipSessionImpl> sessions = new CopyOnWriteArrayList<SipSessionImpl>();
    private final SipContainer container;
    private final String id;
    private volatile boolean valid = true;

    SipApplicationSessionImpl(SipContainer container, String id, Map<String, Object> attributes) {
        this.container = container;
        this.id = id;
        this.attributes = new ConcurrentHashMap<String, Object>(attributes);
    }

    public String getId() {
        return id;
    }

    public String getApplicationName() {
        return container.getApplicationName();
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    public Iterator<?> getSessions(String protocol) {
        List<SipSession> result = new ArrayList<SipSession>();
        // HTTP sessions are never listed, and an unknown protocol gives an empty iterator here
        // instead of the API's IllegalArgumentException.
        if ("SIP".equals(protocol)) {
            for (SipSessionImpl session : sessions) {
                result.add(session.facade);
            }
        }
        return result.iterator();
    }

    /** Ties the URI to this application session: a request sent to it later is routed here. */
    public void encodeURI(URI uri) {
        uri.setParameter(SipContainer.SESSION_PARAMETER, id);
    }

    /**
     * The requested minutes come straight back and no timer is set, so the session never expires
     * here, unlike the SIP Servlet API, whose container schedules expiry.
     */
    public int setExpires(int deltaMinutes) {
        return deltaMinutes;
    }

    public boolean isValid() {
        return valid;
    }

    public void invalidate() {
        valid = false;
        for (SipSessionImpl session : sessions) {
            session.invalidate();
        }
        attributes.clear();
        container.removeApplicationSession(this);
    }
}
