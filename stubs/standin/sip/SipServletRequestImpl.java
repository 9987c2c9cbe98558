/* Part of the SIP container stand-in: a request. */
package standin.sip;

import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;

import standin.Facade;

class SipServletRequestImpl extends SipServletMessageImpl {

    final SipServletRequest facade = Facade.of(SipServletRequest.class, this);
    private final boolean initial;

    SipServletRequestImpl(SipSessionImpl session, String method, AddressImpl from, AddressImpl to, boolean initial) {
        super(session, method, from, to);
        this.initial = initial;
    }

    SipServletRequestImpl(SipServletRequestImpl sent, SipSessionImpl session) {
        super(sent, session);
        initial = sent.initial;
    }

    public boolean isInitial() {
        return initial;
    }

    public SipServletResponse createResponse(int status) {
        return new SipServletResponseImpl(this, status).facade;
    }

    /**
     * The reason phrase is dropped here; the API puts it in the response.
     */
    public SipServletResponse createResponse(int status, String reasonPhrase) {
        return createResponse(status);
    }

    public void send() {
        session.container.send(this);
    }
}
