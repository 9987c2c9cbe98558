/* Part of the SIP container stand-in: what requests and responses share. Text content reads back as a String. */
package standin.sip;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipSession;

abstract class SipServletMessageImpl {

    final SipSessionImpl session;
    final String method;
    final AddressImpl from;
    final AddressImpl to;
    private final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    private byte[] content = null;
    private String contentType = null;

    SipServletMessageImpl(SipSessionImpl session, String method, AddressImpl from, AddressImpl to) {
        this.session = session;
        this.method = method;
        this.from = from;
        this.to = to;
    }

    /** The sent message as it reaches the session on the other side. */
    SipServletMessageImpl(SipServletMessageImpl sent, SipSessionImpl session) {
        this(session, sent.method, sent.from, sent.to);
        headers.putAll(sent.headers);
        content = sent.content;
        contentType = sent.contentType;
    }

    public SipSession getSession() {
        return session.facade;
    }

    public SipApplicationSession getApplicationSession() {
        return session.appSession.facade;
    }

    public String getMethod() {
        return method;
    }

    public String getHeader(String name) {
        return headers.get(name);
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setContent(Object content, String contentType) {
        // Strings are always encoded as UTF-8, whatever charset the content type names, and
        // getContent decodes text the same way.
        this.content = content instanceof byte[] ? (byte[]) content : content.toString().getBytes(StandardCharsets.UTF_8);
        this.contentType = contentType;
    }

    public Object getContent() {
        return content != null && contentType.startsWith("text/") ? new String(content, StandardCharsets.UTF_8) : content;
    }

    public byte[] getRawContent() {
        return content;
    }

    public String getContentType() {
        return contentType;
    }
}
