/* Part of the SIP container stand-in: a SIP URI, sip:user@host:port;name=value... */
package standin.sip;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.sip.ServletParseException;
import javax.servlet.sip.SipURI;

import standin.Facade;

class SipURIImpl {

    final SipURI facade = Facade.of(SipURI.class, this);
    private final String user;
    private final String host;
    private int port = -1;
    private final Map<String, String> parameters = new LinkedHashMap<String, String>();

    SipURIImpl(String user, String host) {
        this.user = user;
        this.host = host;
    }

    /**
     * Only the sip: scheme is accepted, so a sips: URI throws here, and no escaping or ?header
     * part is handled, unlike a container's URI parser.
     */
    static SipURIImpl parse(String text) throws ServletParseException {
        if (!text.startsWith("sip:")) {
            throw new ServletParseException("Not a SIP URI: " + text);
        }
        String[] parts = text.substring(4).split(";");
        int at = parts[0].lastIndexOf('@');
        String hostPort = parts[0].substring(at + 1);
        int colon = hostPort.lastIndexOf(':');
        boolean hasPort = colon > hostPort.lastIndexOf(']');
        SipURIImpl uri = new SipURIImpl(at < 0 ? null : parts[0].substring(0, at), hasPort ? hostPort.substring(0, colon) : hostPort);
        if (hasPort) {
            uri.setPort(Integer.parseInt(hostPort.substring(colon + 1)));
        }
        for (int i = 1; i < parts.length; i++) {
            int equals = parts[i].indexOf('=');
            uri.setParameter(equals < 0 ? parts[i] : parts[i].substring(0, equals), equals < 0 ? "" : parts[i].substring(equals + 1));
        }
        return uri;
    }

    public String getUser() {
        return user;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getTransportParam() {
        return parameters.get("transport");
    }

    public void setTransportParam(String transport) {
        parameters.put("transport", transport);
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public void setParameter(String name, String value) {
        parameters.put(name, value);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("sip:");
        if (user != null) {
            text.append(user).append('@');
        }
        text.append(host);
        if (port >= 0) {
            text.append(':').append(port);
        }
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            text.append(';').append(parameter.getKey());
            if (!parameter.getValue().isEmpty()) {
                text.append('=').append(parameter.getValue());
            }
        }
        return text.toString();
    }
}
