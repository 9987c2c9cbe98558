/* Stand-in for the host web container's async context of a held request: the servlet 3.0 one. */
package com.ibm.wsspi.webcontainer.servlet;

public interface AsyncContext extends javax.servlet.AsyncContext {
}
