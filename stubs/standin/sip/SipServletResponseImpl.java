/* Part of the SIP container stand-in: a response, which goes back to the session that sent its request. */
package standin.sip;

import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;

import standin.Facade;

class SipServletResponseImpl extends SipServletMessageImpl {

    final SipServletResponse facade = Facade.of(SipServletResponse.class, this);
    private final int status;

    SipServletResponseImpl(SipServletRequestImpl request, int status) {
        super(request.session, request.method, request.from, request.to);
        this.status = status;
    }

    SipServletResponseImpl(SipServletResponseImpl sent, SipSessionImpl session) {
        super(sent, session);
        status = sent.status;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Any response yields an ACK here, where the API throws IllegalStateException for provisional
     * responses or non-INVITE requests.
     */
    public SipServletRequest createAck() {
        return session.createRequest("ACK");
    }

    public boolean isBranchResponse() {
        return false;
    }

    public void send() {
        session.container.send(this);
    }
}
