package com.ibm.ws.commsvc.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The HTTP side of a converged HTTP and SIP servlet. GET, POST, PUT and DELETE go to the converged
 * handlers, which answer whether the response is complete or held open for a long poll; a held
 * response is completed later by whoever answers it.
 */
public abstract class ConvergedHttpServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /**
     * Returns true when the response is complete, and false when it is held open for a long poll.
     */
    public abstract boolean doConvergedGet(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws ServletException, IOException;

    public abstract boolean doConvergedPost(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws ServletException, IOException;

    public abstract boolean doConvergedPut(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws ServletException, IOException;

    public abstract boolean doConvergedDelete(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws ServletException, IOException;

    @Override
    protected void doGet(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws ServletException, IOException {
        // HttpServlet's doHead calls doGet, so HEAD requests also reach doConvergedGet.
        complete(doConvergedGet(httpRequest, httpResponse), httpResponse);
    }

    @Override
    protected void doPost(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws ServletException, IOException {
        complete(doConvergedPost(httpRequest, httpResponse), httpResponse);
    }

    @Override
    protected void doPut(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws ServletException, IOException {
        complete(doConvergedPut(httpRequest, httpResponse), httpResponse);
    }

    @Override
    protected void doDelete(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws ServletException, IOException {
        complete(doConvergedDelete(httpRequest, httpResponse), httpResponse);
    }

    private void complete(boolean isCompleted, HttpServletResponse httpResponse) throws IOException {
        // A held response belongs to whoever answers it later and is not touched here.
        if (isCompleted) {
            // Commits the status and headers and sends whatever is buffered. After this the
            // response can no longer be reset.
            httpResponse.flushBuffer();
        }
    }
}
