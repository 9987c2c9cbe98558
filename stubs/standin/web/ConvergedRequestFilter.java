/*
 * Stand-in for what the host's converged web container gives a converged servlet: the request that the servlet
 * receives can be held open (IExtendedRequest), its HTTP session is tied to a SIP application session, and its path
 * info keeps path parameters such as ";ibmappid=...", which Jetty drops.
 */
package standin.web;

import com.ibm.wsspi.webcontainer.servlet.AsyncContext;
import com.ibm.wsspi.webcontainer.servlet.IExtendedRequest;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

import standin.Facade;
import standin.sip.SipContainer;

public class ConvergedRequestFilter implements Filter {

    private final SipContainer container;

    public ConvergedRequestFilter(SipContainer container) {
        this.container = container;
    }

    @Override
    public void init(FilterConfig config) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        chain.doFilter(new ConvergedRequest((HttpServletRequest) request), response);
    }

    @Override
    public void destroy() {
    }

    private class ConvergedRequest extends HttpServletRequestWrapper implements IExtendedRequest {

        ConvergedRequest(HttpServletRequest request) {
            super(request);
        }

        /** Holds the request open, with no time-out of the container's, until complete() is called. */
        @Override
        public AsyncContext getAsyncContext() {
            javax.servlet.AsyncContext async = startAsync();
            async.setTimeout(0);
            return Facade.of(AsyncContext.class, async);
        }

        @Override
        public HttpSession getSession() {
            return getSession(true);
        }

        @Override
        public HttpSession getSession(boolean create) {
            HttpSession session = super.getSession(create);
            return session == null ? null : container.convergedSession(session);
        }

        @Override
        public String getPathInfo() {
            // This comes from the undecoded request URI, so escapes stay, unlike getPathInfo,
            // which decodes.
            String path = getRequestURI().substring(getContextPath().length() + getServletPath().length());
            return path.isEmpty() ? null : path;
        }
    }
}
