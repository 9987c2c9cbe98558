/* Part of the SIP container stand-in: one side of a dialog, and the servlet that handles what reaches it. */
package standin.sip;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipSession;

import standin.Facade;

class SipSessionImpl {

    final SipSession facade = Facade.of(SipSession.class, this);
    final SipContainer container;
    SipApplicationSessionImpl appSession;
    SipSessionImpl peer = null;
    String handler;
    private final AddressImpl local;
    private final AddressImpl remote;
    private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
    private volatile boolean valid = true;

    SipSessionImpl(SipContainer container, SipApplicationSessionImpl appSession, String handler, AddressImpl local, AddressImpl remote) {
        this.container = container;
        this.appSession = appSession;
        this.handler = handler;
        this.local = local;
        this.remote = remote;
        appSession.sessions.add(this);
    }

    public SipServletRequest createRequest(String method) {
        return new SipServletRequestImpl(this, method, local, remote, false).facade;
    }

    public SipApplicationSession getApplicationSession() {
        return appSession.facade;
    }

    public void setHandler(String name) throws ServletException {
        if (!container.hasServlet(name)) {
            throw new ServletException("No SIP servlet named " + name);
        }
        handler = name;
    }

    /**
     * Attributes can still be read and written after invalidate here, where the API throws
     * IllegalStateException.
     */
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * A second call does nothing here; the API throws IllegalStateException.
     */
    public void invalidate() {
        valid = false;
        appSession.sessions.remove(this);
    }
}
