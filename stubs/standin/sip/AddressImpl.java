/* Part of the SIP container stand-in: a SIP address, a bare SIP URI whose parameters all belong to the URI. */
package standin.sip;

import javax.servlet.sip.Address;
import javax.servlet.sip.ServletParseException;

import standin.Facade;

class AddressImpl {

    final Address facade = Facade.of(Address.class, this);
    final SipURIImpl uri;

    private AddressImpl(SipURIImpl uri) {
        this.uri = uri;
    }

    static AddressImpl parse(String text) throws ServletParseException {
        // Display names or angle brackets throw here.
        return new AddressImpl(SipURIImpl.parse(text.trim()));
    }

    @Override
    public String toString() {
        return "<" + uri + ">";
    }
}
