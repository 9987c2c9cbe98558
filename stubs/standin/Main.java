/*
 * Stand-in for the host application server's start: it does the host's part and no more. It registers the host's
 * services, starts the SIP container stand-in with the application's SIP servlet, the CTI gateway stand-in and the
 * activation listener, and serves CommServlet at /cea/* on Jetty, behind the converged request filter.
 * Settings (system properties): cea.http.port (8080), cea.sip.port (5060), cea.config.dir (src/main/config).
 */
package standin;

import com.ibm.ws.commsvc.ConfigUtil;
import com.ibm.ws.commsvc.servlet.CEAActivationListener;
import com.ibm.ws.commsvc.servlet.CommServlet;
import com.ibm.ws.cti.csta.impl.CTIControlServlet;
import com.ibm.wsspi.hamanager.corestack.CoreStack;
import com.ibm.wsspi.runtime.config.ConfigService;
import com.ibm.wsspi.runtime.service.WsServiceRegistry;

import java.io.File;
import java.net.InetAddress;
import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import standin.cti.CtiGateway;
import standin.sip.SipContainer;
import standin.web.ConvergedRequestFilter;

public class Main {

    public static void main(String[] args) throws Exception {
        Server server = start(Integer.getInteger("cea.http.port", 8080));
        System.out.println("Serving http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/cea");
        server.join();
    }

    public static Server start(int httpPort) throws Exception {
        WsServiceRegistry.addService(ConfigService.class, new ConfigService(new File(System.getProperty("cea.config.dir", "src/main/config"))));
        WsServiceRegistry.addService(CoreStack.class, new CoreStack());

        Server server = new Server(httpPort);
        ServletContextHandler web = new ServletContextHandler(ServletContextHandler.SESSIONS);
        server.setHandler(web);

        SipContainer sip = new SipContainer(web.getServletContext(), "commsvc",
                InetAddress.getLoopbackAddress().getHostAddress(), Integer.getInteger("cea.sip.port", 5060));
        sip.addServlet("CTIControlServlet", new CTIControlServlet());
        ConfigUtil config = ConfigUtil.getInstance();
        sip.addEndpoint(config.getGatewayAddress(), config.getGatewayPort(), new CtiGateway());
        sip.addActivationListener(CEAActivationListener.getCEAActivationListener());

        FilterHolder convergedRequests = new FilterHolder(new ConvergedRequestFilter(sip));
        convergedRequests.setAsyncSupported(true);
        web.addFilter(convergedRequests, "/cea/*", EnumSet.of(DispatcherType.REQUEST));
        ServletHolder commServlet = new ServletHolder(new CommServlet());
        commServlet.setAsyncSupported(true);
        commServlet.setInitOrder(1);
        web.addServlet(commServlet, "/cea/*");
        server.start();
        return server;
    }
}
