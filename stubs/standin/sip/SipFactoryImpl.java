/* Part of the SIP container stand-in: the SIP factory. A request that it makes opens a new SIP session. */
package standin.sip;

import javax.servlet.sip.Address;
import javax.servlet.sip.ServletParseException;
import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipURI;

import standin.Facade;

class SipFactoryImpl {

    private final SipContainer container;

    SipFactoryImpl(SipContainer container) {
        this.container = container;
    }

    public SipApplicationSession createApplicationSession() {
        return container.createApplicationSession().facade;
    }

    public SipURI createSipURI(String user, String host) {
        return new SipURIImpl(user, host).facade;
    }

    public Address createAddress(String address) throws ServletParseException {
        return AddressImpl.parse(address).facade;
    }

    public SipServletRequest createRequest(SipApplicationSession appSession, String method, String from, String to) throws ServletParseException {
        return createRequest(appSession, method, createAddress(from), createAddress(to));
    }

    /**
     * Any method is accepted here, ACK and CANCEL included, where the API throws
     * IllegalArgumentException for those two.
     */
    public SipServletRequest createRequest(SipApplicationSession appSession, String method, Address from, Address to) {
        AddressImpl fromAddress = (AddressImpl) Facade.target(from);
        AddressImpl toAddress = (AddressImpl) Facade.target(to);
        SipSessionImpl session = new SipSessionImpl(container, (SipApplicationSessionImpl) Facade.target(appSession),
                container.getMainServletName(), fromAddress, toAddress);
        return new SipServletRequestImpl(session, method, fromAddress, toAddress, true).facade;
    }
}
