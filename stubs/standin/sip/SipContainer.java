/*
 * Stand-in for the host's SIP servlet container, within this JVM: application and SIP sessions, the container's
 * thread, message routing as the network and the container would do it, and the failover of an application session
 * as the host's replication does it. Nothing goes on the network; outside endpoints are servlets that stand in for
 * them.
 */
package standin.sip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;
import javax.servlet.sip.ConvergedHttpSession;
import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipApplicationSessionActivationListener;
import javax.servlet.sip.SipApplicationSessionEvent;
import javax.servlet.sip.SipFactory;
import javax.servlet.sip.SipServlet;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipSessionsUtil;

import standin.Facade;

public class SipContainer {

    /** The URI parameter by which encodeURI ties a URI to an application session. */
    static final String SESSION_PARAMETER = "ibmsid";

    /** The HTTP session attribute that keeps the id of its SIP application session. */
    private static final String APPLICATION_SESSION_ID = SipContainer.class.getName() + ".applicationSessionId";

    private static final Logger logger = Logger.getLogger(SipContainer.class.getName());
    private static SipContainer instance = null;

    private final ServletContext context;
    private final String applicationName;
    private final SipURIImpl outboundInterface;
    private final Map<String, SipServlet> servlets = new ConcurrentHashMap<String, SipServlet>();
    private String mainServletName = null;
    private final Map<String, SipApplicationSessionImpl> applicationSessions = new ConcurrentHashMap<String, SipApplicationSessionImpl>();
    private final List<SipApplicationSessionActivationListener> activationListeners = new CopyOnWriteArrayList<SipApplicationSessionActivationListener>();
    private final ExecutorService containerThread = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "sip-container");
        thread.setDaemon(true);
        return thread;
    });

    /** The container of one application, over its servlet context, with one TCP outbound interface. */
    public SipContainer(ServletContext context, String applicationName, String host, int port) {
        this.context = context;
        this.applicationName = applicationName;
        outboundInterface = new SipURIImpl(null, host);
        outboundInterface.setPort(port);
        outboundInterface.setTransportParam("tcp");
        context.setAttribute(SipServlet.SIP_FACTORY, Facade.of(SipFactory.class, new SipFactoryImpl(this)));
        context.setAttribute(SipServlet.SIP_SESSIONS_UTIL, Facade.of(SipSessionsUtil.class, this));
        context.setAttribute(SipServlet.OUTBOUND_INTERFACES, Collections.singletonList(outboundInterface.facade));
        instance = this;
    }

    public static SipContainer getInstance() {
        return instance;
    }

    /** Initialises a SIP servlet of the application; the first one is the main servlet that new sessions go to. */
    public void addServlet(String name, SipServlet servlet) throws ServletException {
        register(name, servlet);
        if (mainServletName == null) {
            mainServletName = name;
        }
    }

    /** An outside endpoint: initial requests to that host and port go to the servlet that stands in for it. */
    public void addEndpoint(String host, int port, SipServlet servlet) throws ServletException {
        register(host + ":" + port, servlet);
    }

    public void addActivationListener(SipApplicationSessionActivationListener listener) {
        activationListeners.add(listener);
    }

    /** Runs the work on the container's thread, after the work and the messages handed to it before. */
    public void dispatch(Runnable work) {
        containerThread.execute(work);
    }

    public SipApplicationSession getApplicationSessionById(String id) {
        SipApplicationSessionImpl appSession = applicationSessions.get(id);
        return appSession == null ? null : appSession.facade;
    }

    /** The HTTP session as the converged container gives it, tied to a SIP application session that it keeps by id. */
    public ConvergedHttpSession convergedSession(HttpSession httpSession) {
        return Facade.of(ConvergedHttpSession.class, new Object() {
            public SipApplicationSession getApplicationSession() {
                String id = (String) httpSession.getAttribute(APPLICATION_SESSION_ID);
                SipApplicationSessionImpl appSession = id == null ? null : applicationSessions.get(id);
                if (appSession == null) {
                    appSession = createApplicationSession();
                    httpSession.setAttribute(APPLICATION_SESSION_ID, appSession.getId());
                }
                return appSession.facade;
            }
        }, httpSession);
    }

    /**
     * Fails the application session over, as the host's replication does when its server dies: its attributes are
     * serialized and read back into a new application session of the same id, its SIP sessions move there, and the
     * activation listeners are told. The old objects stay behind, detached.
     */
    public void failover(String id) throws Exception {
        containerThread.submit(() -> {
            SipApplicationSessionImpl old = applicationSessions.get(id);
            SipApplicationSessionImpl replica = new SipApplicationSessionImpl(this, id, copy(old.attributes));
            for (SipSessionImpl session : old.sessions) {
                session.appSession = replica;
                replica.sessions.add(session);
            }
            old.sessions.clear();
            applicationSessions.put(id, replica);
            SipApplicationSessionEvent event = new SipApplicationSessionEvent(replica.facade);
            for (SipApplicationSessionActivationListener listener : activationListeners) {
                listener.sessionDidActivate(event);
            }
            return null;
        }).get();
    }

    SipApplicationSessionImpl createApplicationSession() {
        SipApplicationSessionImpl appSession = new SipApplicationSessionImpl(this, UUID.randomUUID().toString(), new HashMap<String, Object>());
        applicationSessions.put(appSession.getId(), appSession);
        return appSession;
    }

    void removeApplicationSession(SipApplicationSessionImpl appSession) {
        applicationSessions.remove(appSession.getId(), appSession);
    }

    String getApplicationName() {
        return applicationName;
    }

    String getMainServletName() {
        return mainServletName;
    }

    boolean hasServlet(String name) {
        return servlets.containsKey(name);
    }

    /** An initial request opens a dialog with the session it is routed to; a request in a dialog goes to the other side. */
    void send(SipServletRequestImpl request) {
        SipSessionImpl target = request.isInitial() ? route(request) : request.session.peer;
        if (target == null) {
            deliver(request.session, new SipServletResponseImpl(request, SipServletResponse.SC_NOT_FOUND));
        } else {
            deliver(target, new SipServletRequestImpl(request, target));
        }
    }

    void send(SipServletResponseImpl response) {
        SipSessionImpl target = response.session.peer;
        deliver(target, new SipServletResponseImpl(response, target));
    }

    /**
     * To this machine's outbound interface, a request goes to a new SIP session of the application session that its
     * URI encodes (a new application session when it encodes none); to another address, to the endpoint there.
     */
    private SipSessionImpl route(SipServletRequestImpl request) {
        SipURIImpl uri = request.to.uri;
        String handler = mainServletName;
        SipApplicationSessionImpl appSession;
        if (uri.getHost().equals(outboundInterface.getHost()) && uri.getPort() == outboundInterface.getPort()) {
            String id = uri.getParameter(SESSION_PARAMETER);
            appSession = id == null ? createApplicationSession() : applicationSessions.get(id);
        } else {
            handler = uri.getHost() + ":" + uri.getPort();
            appSession = servlets.containsKey(handler) ? createApplicationSession() : null;
        }
        if (appSession == null) {
            return null;
        }
        SipSessionImpl target = new SipSessionImpl(this, appSession, handler, request.to, request.from);
        target.peer = request.session;
        request.session.peer = target;
        return target;
    }

    private void deliver(SipSessionImpl target, SipServletMessageImpl message) {
        SipServlet servlet = servlets.get(target.handler);
        dispatch(() -> {
            try {
                if (message instanceof SipServletRequestImpl) {
                    servlet.service(((SipServletRequestImpl) message).facade, null);
                } else {
                    servlet.service(null, ((SipServletResponseImpl) message).facade);
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "SIP servlet " + target.handler + " failed on " + message.method, e);
            }
        });
    }

    private void register(String name, SipServlet servlet) throws ServletException {
        servlet.init(new ServletConfig() {
            public String getServletName() {
                return name;
            }

            public ServletContext getServletContext() {
                return context;
            }

            // Init parameters are always absent here, unlike a deployed servlet's.
            public String getInitParameter(String parameter) {
                return null;
            }

            public Enumeration<String> getInitParameterNames() {
                return Collections.emptyEnumeration();
            }
        });
        servlets.put(name, servlet);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> copy(Map<String, Object> attributes) throws IOException, ClassNotFoundException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new HashMap<String, Object>(attributes));
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return (Map<String, Object>) in.readObject();
        }
    }
}
