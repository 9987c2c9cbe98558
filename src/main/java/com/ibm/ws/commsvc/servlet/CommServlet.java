package com.ibm.ws.commsvc.servlet;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.commsvc.ConfigUtil;
import com.ibm.ws.commsvc.servlet.jaxb.CommRestRequest;
import com.ibm.ws.commsvc.servlet.jaxb.CommRestResponse;
import com.ibm.ws.commsvc.servlet.jaxb.ReturnCode;
import com.ibm.ws.cti.csta.impl.CTIControlServlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.Principal;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.sip.ConvergedHttpSession;
import javax.servlet.sip.SipApplicationSession;

/**
 * Routes REST requests by HTTP method and path info to CallManager or WebCollabSessionManager.
 * Per-client state is a CEASession kept under the "CEASession" attribute of a SIP application
 * session.
 */
public class CommServlet extends ConvergedHttpServlet {

    private static final long serialVersionUID = 1L;

    // Key for the session id encoded as a URL path parameter.
    public static final String COMMSVC_ENCODING_KEY = "ibmappid";

    // REST requests
    public static final String SERVICE_CALL_MAKE = "/call";
    /**
     * Several service constants share one path, so the path alone never picks the operation. The
     * HTTP method does that, and changing one value changes which requests each handler matches.
     */
    public static final String SERVICE_CALL_END = "/call";
    public static final String SERVICE_CALL_GET = "/call";

    public static final String SERVICE_CALL_NOTIFY_REGISTER = "/callerNotification";
    public static final String SERVICE_CALL_NOTIFY_UNREGISTER = "/callerNotification";
    public static final String SERVICE_CALL_NOTIFY_POLL = "/callerNotification";

    public static final String SERVICE_COLLAB_ENABLE = "/collaborationSession";
    public static final String SERVICE_COLLAB_GET_OR_START = "/collaborationSession";
    public static final String SERVICE_EVENT = "/event";
    public static final String SERVICE_COLLAB_END = "/collaborationSession";

    // Call message manager
    private CallManager callMgr = null;
    // Collaboration manager
    private WebCollabSessionManager webCollabSessionMgr = null;

    // Trace facilities
    private static String className = CommServlet.class.getSimpleName();
    private static Logger logger = Logger.getLogger(CommServlet.class.getName());
    /**
     * Tr reports the configuration error in init, while the java.util.logging logger carries
     * FINEST entry, exit and path tracing.
     */
    private static final TraceComponent tc = Tr.register(CommServlet.class,
                                                         "CEA",
                                                         "com.ibm.ws.commsvc.resources.commsvc");

    // If true, the user name is taken from the request's user principal;
    // default value is false, config parameter can override this value
    private static boolean extractUserFromRequest = false;

    // Stored superuser name
    private static String superUserName = null;

    /**
     * Before gets and posts are processed, set up the storage mechanism for the
     * collaboration objects and retrieve any config parameters.
     */
    public void init(ServletConfig config) throws ServletException {

        // Run the parent initialization.
        super.init();

        // Get the collab session manager singleton
        webCollabSessionMgr = WebCollabSessionManager.getSingleton();

        // Retrieve config parameters and determine which identification method is being used
        ConfigUtil ceaConfig = ConfigUtil.getInstance();
        extractUserFromRequest = ceaConfig.isExtractUsernameFromRequest();
        superUserName = ceaConfig.getSuperUsername();
        CEAActivationListener.getCEAActivationListener();

        // Either extractUserFromRequest has to be true or superUserName has to not be null
        if (!extractUserFromRequest && superUserName == null) {
            Tr.error(tc, "CWSPA0004E");
            throw new ServletException("Configuration of CEA super user is not correct.");
        }

        // Call message manager
        callMgr = CallManager.getSingleton();
    }

    /**
     * This method is called for all GETs to the CEA servlet. Depending on
     * the service in the request, it returns the status of a call, pending call
     * notifications, the collaboration session (starting one if needed) or
     * web collaboration events.
     */
    @Override
    public boolean doConvergedGet(HttpServletRequest httpRequest,
                                  HttpServletResponse httpResponse) throws ServletException, IOException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.entering(className, "doConvergedGet");
        }

        boolean returnValue = true;
        CommRestResponse restResponse = null;
        CEASession ceaSession;
        String sService = getServiceFromPath(httpRequest);

        // A collaboration GET that carries addressOfRecord may create the CEA session, using the
        // HTTP session's SIP app session ID as its address of record.
        if (sService.equals(SERVICE_COLLAB_GET_OR_START) && (httpRequest.getParameterValues("addressOfRecord") != null)) {

            // Find pre-existing application SIP session
            SipApplicationSession appSession = ((ConvergedHttpSession) httpRequest.getSession())
                                                 .getApplicationSession();
            ceaSession = findExpectedCeaSession(httpRequest, appSession.getId(), true);
        } else {
            // No session is created here. If the HTTP session's app session has no CEASession, the
            // lookup invalidates that app session and this yields null.
            ceaSession = findExpectedCeaSession(httpRequest, null, false);
        }

        if (ceaSession != null) {
            if (ceaSession.isActivated()) {
                // Determine what service is being invoked
                if (sService.equals(SERVICE_CALL_GET)) {
                    // Get the call state (connecting, connected, ended, etc.)
                    restResponse = callMgr.getCallStatus(httpRequest, ceaSession);
                } else if (sService.equals(SERVICE_CALL_NOTIFY_POLL)) {
                    // Poll for call notifications
                    restResponse = callMgr.getCallNotification(httpRequest, ceaSession);
                } else if (sService.equals(SERVICE_COLLAB_GET_OR_START)) {
                    // Returns collab session ID or starts a new one
                    restResponse = webCollabSessionMgr.getOrStartCollaboration(httpRequest, ceaSession);
                } else if (sService.equals(SERVICE_EVENT)) {
                    // Check to see if there is a pending event
                    returnValue = webCollabSessionMgr.getCeaEvent(httpRequest, httpResponse, ceaSession);
                } else {
                    // The given service is unknown.
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.finest("No match to REST interface: " + httpRequest.getPathInfo());
                    }
                    // The unknown-service case sets only the status and writes no body. The method
                    // still returns true.
                    httpResponse.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.exiting(className, "doGet");
                    }
                    return true;
                }
            } else {
                // Event polling is still served when the session is not activated. Every other GET
                // gets UNEXPECTED_ERROR in that state.
                if (sService.equals(SERVICE_EVENT)) {
                    returnValue = webCollabSessionMgr.getCeaEvent(httpRequest, httpResponse, ceaSession);
                } else { // CEA Session exists but is not activated.
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.finest("Error.  CEA Session exist but is not activated. Could be due to failover recovery.");
                    }
                    restResponse = new CommRestResponse();
                    restResponse.setReturnCode(ReturnCode.UNEXPECTED_ERROR);
                    restResponse.setInfoMsg("Error.  CEA Session exist but is not activated. Could be due to failover recovery.");
                }
            }
        } else {
            // No service path given; no REST interface matches.
            if (sService.equals("")) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("No match to REST interface: " + httpRequest.getPathInfo());
                }
                httpResponse.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                if (logger.isLoggable(Level.FINEST)) {
                    logger.exiting(className, "doGet");
                }
                return true;
            }

            restResponse = new CommRestResponse();
            restResponse.setReturnCode(ReturnCode.NO_SESSION_STATE);
            restResponse.setInfoMsg("Error.  Collaboration information not found.");
        }

        // restResponse stays null only on the event branches, where getCeaEvent writes to
        // httpResponse itself and its result becomes the return value.
        if (restResponse != null) {
            sendResponse(httpRequest, httpResponse, restResponse);
        } else {
            // Do not output trace messages for the normal code path of the GET event.
            if (!sService.equals(SERVICE_EVENT)) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("No rest response associated with this request.");
                }
            }
        }

        if (logger.isLoggable(Level.FINEST)) {
            logger.exiting(className, "doConvergedGet");
        }

        // This is true unless an event branch returned something else from getCeaEvent.
        return returnValue;
    }

    /**
     * Handles POST requests. Only the event service is supported; the parsed
     * request data is sent on through the collaboration session manager.
     */
    @Override
    public boolean doConvergedPost(HttpServletRequest httpRequest,
                                   HttpServletResponse httpResponse) throws ServletException, IOException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.entering(className, "doConvergedPost");
        }

        CommRestResponse restResponse = null;
        // POST, like GET and DELETE, only finds an existing session and never creates one.
        CEASession ceaSession = findExpectedCeaSession(httpRequest, null, false);
        String sService = getServiceFromPath(httpRequest);

        if (ceaSession != null) {
            if (ceaSession.isActivated()) {
                // Get REST request parameters
                CommRestRequest restRequest = getRestRequest(httpRequest);

                if (restRequest != null) {
                    // Determine what service is being invoked
                    if (sService.equals(SERVICE_EVENT)) {
                        restResponse = webCollabSessionMgr.sendData(restRequest, ceaSession);
                    } else {
                        // The given service is unknown.
                        if (logger.isLoggable(Level.FINEST)) {
                            logger.finest("No match to REST interface: " + httpRequest.getPathInfo());
                        }
                        httpResponse.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                        if (logger.isLoggable(Level.FINEST)) {
                            logger.exiting(className, "doPost");
                        }
                        return true;
                    }
                } else {
                    restResponse = new CommRestResponse();
                    restResponse.setReturnCode(ReturnCode.PARSE_ERROR);
                    restResponse.setInfoMsg("Error.  Unable to parse request.");
                }
            } else { // CEA Session exists but is not activated.
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("Error.  CEA Session exist but is not activated. Could be due to failover recovery.");
                }
                restResponse = new CommRestResponse();
                restResponse.setReturnCode(ReturnCode.UNEXPECTED_ERROR);
                restResponse.setInfoMsg("Error.  CEA Session exist but is not activated. Could be due to failover recovery.");
            }
        } else {
            // No service path given; no REST interface matches.
            if (sService.equals("")) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("No match to REST interface: " + httpRequest.getPathInfo());
                }
                httpResponse.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                if (logger.isLoggable(Level.FINEST)) {
                    logger.exiting(className, "doPost");
                }
                return true;
            }

            restResponse = new CommRestResponse();
            restResponse.setReturnCode(ReturnCode.NO_SESSION_STATE);
            restResponse.setInfoMsg("Error.  Collaboration information not found.");
        }

        sendResponse(httpRequest, httpResponse, restResponse);

        if (logger.isLoggable(Level.FINEST)) {
            logger.exiting(className, "doConvergedPost");
        }

        // POST always writes a response body and returns true, except for the 405 exits above.
        return true;
    }

    /**
     * Handles PUT requests: making a call, enabling collaboration and
     * registering for call notifications.
     */
    @Override
    public boolean doConvergedPut(HttpServletRequest httpRequest,
                                  HttpServletResponse httpResponse) throws ServletException, IOException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.entering(className, "doConvergedPut");
        }

        CommRestResponse restResponse = null;
        /*
         * The request body is read and parsed here, and the resulting
         * CommRestRequest is passed explicitly to the handlers that
         * need the parsed data.
         */
        String sService = getServiceFromPath(httpRequest);
        // The body is read once here, before dispatch, because the request reader cannot be read a
        // second time by a handler.
        CommRestRequest restRequest = getRestRequest(httpRequest);
        String userName = null;
        CEASession ceaSession = null;

        if (restRequest == null) {
            // Without a request body only the collab session request can be handled.
            if (sService.equals(SERVICE_COLLAB_ENABLE)) {
                // Find pre-existing application SIP session
                SipApplicationSession appSession = ((ConvergedHttpSession) httpRequest.getSession())
                                                     .getApplicationSession();
                // Without a body, collaboration enable is the only PUT that can proceed. It
                // creates the session keyed by the app session ID, as the collaboration GET does.
                ceaSession = findExpectedCeaSession(httpRequest, appSession.getId(), true);
            } else {
                // The given service is unknown.
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("No match to REST interface: " + httpRequest.getPathInfo());
                }

                // Make sure its one of the PUTs we know about but is having a parsing problem
                if (sService.equals(SERVICE_CALL_MAKE) ||
                    sService.equals(SERVICE_COLLAB_ENABLE) ||
                    sService.equals(SERVICE_CALL_NOTIFY_REGISTER)) {
                    // Set invalid rest request
                    restResponse = new CommRestResponse();
                    restResponse.setReturnCode(ReturnCode.INVALID_REST_REQUEST);
                    restResponse.setInfoMsg("Invalid REST request");
                } else {
                    httpResponse.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.exiting(className, "doPut");
                    }
                    return true;
                }
            }
        } else {
            // With a body, the address of record comes from the parsed request and may be null. A
            // session is created when none is found.
            ceaSession = findExpectedCeaSession(httpRequest, restRequest.getAddressOfRecord(), true);
        }

        if (ceaSession != null) {
            if (ceaSession.isActivated()) {
                // Only making a call and registering for notifications need a user name.
                // Collaboration enable runs without one.
                if (sService.equals(SERVICE_CALL_MAKE) ||
                    sService.equals(SERVICE_CALL_NOTIFY_REGISTER)) {
                    //set userName to superUsername from config, or for default to real auth user name
                    try {
                        userName = getUserName(httpRequest);
                    } catch (Exception e) {
                        restResponse = new CommRestResponse();
                        restResponse.setReturnCode(ReturnCode.INVALID_USER_NAME);
                        restResponse.setInfoMsg("Error.  Cannot determine user name for request.");
                    }
                }

                // Determine what service is being invoked
                if (restResponse != null) {
                    // The user name could not be determined; send the error response.
                } else if (sService.equals(SERVICE_CALL_MAKE)) {
                    restResponse = callMgr.makeCall(httpRequest, restRequest, ceaSession, userName);
                } else if (sService.equals(SERVICE_COLLAB_ENABLE)) {
                    restResponse = webCollabSessionMgr.enableCollaboration(ceaSession);
                } else if (sService.equals(SERVICE_CALL_NOTIFY_REGISTER)) {
                    restResponse = callMgr.registerCallNotification(httpRequest, restRequest, ceaSession, userName);
                } else {
                    // The given service is unknown.
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.finest("No match to REST interface: " + httpRequest.getPathInfo());
                    }
                    httpResponse.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.exiting(className, "doPut");
                    }
                    return true;
                }
            } else { // CEA Session exists but is not activated.
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("Error.  CEA Session exist but is not activated. Could be due to failover recovery.");
                }
                restResponse = new CommRestResponse();
                restResponse.setReturnCode(ReturnCode.UNEXPECTED_ERROR);
                restResponse.setInfoMsg("Error.  CEA Session exist but is not activated. Could be due to failover recovery.");
            }
        } else if (restResponse == null) {
            restResponse = new CommRestResponse();
            restResponse.setReturnCode(ReturnCode.NO_SESSION_STATE);
            restResponse.setInfoMsg("Error.  Unable to create CEA session.");
        }

        sendResponse(httpRequest, httpResponse, restResponse);

        if (logger.isLoggable(Level.FINEST)) {
            logger.exiting(className, "doConvergedPut");
        }

        return true;
    }

    /**
     * Handles DELETE requests: ending a call, ending collaboration and
     * unregistering from call notifications.
     */
    @Override
    public boolean doConvergedDelete(HttpServletRequest httpRequest,
                                     HttpServletResponse httpResponse) throws ServletException, IOException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.entering(className, "doConvergedDelete");
        }

        CommRestResponse restResponse = null;
        // DELETE only ends or unregisters on an existing session, so a missing one is reported
        // instead of created.
        CEASession ceaSession = findExpectedCeaSession(httpRequest, null, false);
        String sService = getServiceFromPath(httpRequest);

        if (ceaSession != null) {
            if (ceaSession.isActivated()) {
                // Determine what service is being invoked
                if (sService.equals(SERVICE_CALL_END)) {
                    restResponse = callMgr.endCall(httpRequest, ceaSession);
                } else if (sService.equals(SERVICE_COLLAB_END)) {
                    restResponse = webCollabSessionMgr.endCollaboration(ceaSession);
                } else if (sService.equals(SERVICE_CALL_NOTIFY_UNREGISTER)) {
                    restResponse = callMgr.unregisterCallNotification(httpRequest, ceaSession);
                } else {
                    // The given service is unknown.
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.finest("No match to REST interface: " + httpRequest.getPathInfo());
                    }
                    httpResponse.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.exiting(className, "doDelete");
                    }
                    return true;
                }
            } else { // CEA Session exists but is not activated.
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("Error.  CEA Session exist but is not activated. Could be due to failover recovery.");
                }
                restResponse = new CommRestResponse();
                restResponse.setReturnCode(ReturnCode.UNEXPECTED_ERROR);
                restResponse.setInfoMsg("Error.  CEA Session exist but is not activated. Could be due to failover recovery.");
            }
        } else {
            // No service path given; no REST interface matches.
            if (sService.equals("")) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("No match to REST interface: " + httpRequest.getPathInfo());
                }
                httpResponse.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                if (logger.isLoggable(Level.FINEST)) {
                    logger.exiting(className, "doDelete");
                }
                return true;
            }

            // A missing session on a non-empty path is reported in the body, not as an HTTP
            // status.
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("CEASession information not found.");
            }
            restResponse = new CommRestResponse();
            restResponse.setReturnCode(ReturnCode.NO_SESSION_STATE);
            restResponse.setInfoMsg("CEASession information not found.");
        }

        sendResponse(httpRequest, httpResponse, restResponse);

        if (logger.isLoggable(Level.FINEST)) {
            logger.exiting(className, "doConvergedDelete");
        }

        return true;
    }

    /**
     * Marshals the response with the Parser and writes it back to the client.
     *
     * @param httpRequest - Used by the Parser to marshal the response
     * @param httpResponse - To output the response to
     * @param restResponse - The response that should be sent back
     * @throws IOException
     */
    private void sendResponse(HttpServletRequest httpRequest,
                              HttpServletResponse httpResponse,
                              CommRestResponse restResponse) throws IOException {

        // The Parser picks the output format using the request. Only output that starts with "{"
        // is labelled as JSON below, and otherwise the content type is left unset.
        String content = Parser.marshalRestResponse(httpRequest, restResponse);

        // Determine MIME type of response
        // If the marshalled response is JSON formatted, set the content type to
        // application/json
        if (content.startsWith("{")) {
            httpResponse.setContentType("application/json; charset=utf-8");
        }

        // Send the response to the client.
        PrintWriter out = httpResponse.getWriter();
        // println appends a line separator after the marshalled content.
        out.println(content);
    }

    /**
     * Returns the path info of the request with any path parameters
     * (everything from the first ';') removed. A missing path yields "".
     *
     * @param request - REST request that we are trying to determine the service from
     * @return - The base path that identifies the service.
     */
    private String getServiceFromPath(HttpServletRequest request) {
        String service = request.getPathInfo();
        if (null == service) {
            service = "";
        }

        // Path parameters are not part of the service name. For example, "/call;ibmappid=A1"
        // becomes "/call", and a null path info becomes "".
        int semicolonIndex = service.indexOf(";");

        if (-1 != semicolonIndex) {
            service = service.substring(0, semicolonIndex);
        }

        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Path: " + request.getPathInfo());
            logger.finest("Service from path: " + service);
        }

        return service;
    }

    /**
     * Find or create a CEASession object for the request. If an app session ID is
     * encoded in the URL path, the session stored in that app session is returned;
     * otherwise the app session of the HTTP session is used.
     *
     * @param httpRequest The HTTPRequest we are trying to parse for the session ID
     * @param addressOfRecord
     * @param createCEASession
     * @return ceaSession
     */
    private CEASession findExpectedCeaSession(HttpServletRequest httpRequest,
                                              String addressOfRecord,
                                              boolean createCEASession) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.entering(className, "findExpectedCeaSession");
        }
        CEASession ceaSession = null;
        // A session ID encoded in the path takes precedence over the HTTP session. When it is
        // present, the HTTP session is never consulted or created here.
        String appSessionId = getSessionIdFromRequest(httpRequest);

        if (appSessionId == null) {
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("ID not encoded in request.");
            }

            // Fall back to session tracking through the HTTP session.
            HttpSession httpSession = httpRequest.getSession();
            SipApplicationSession appSession = ((ConvergedHttpSession) httpSession).getApplicationSession();
            // Use the same app session so as not to create a new app
            // session for each HTTP request.
            ceaSession = (CEASession) appSession.getAttribute("CEASession");
            if (ceaSession != null) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("State object found in session for app session " + appSession.getId());
                }

                // If the CEASession object is not open, treat it as expired and create a new one.
                CEASession.CEASessionState ceaSessionState = ceaSession.getState();
                // A session that is not OPEN is replaced even when createCEASession is false, so a
                // read-only lookup can still produce a new session object.
                if (ceaSessionState != CEASession.CEASessionState.OPEN) {
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.finest("State object not in open state.  Create new one.");
                    }
                    // Kill the old timer task associated with this CEASession object.
                    ceaSession.cancelCleanupTimerTask();
                    ceaSession = new CEASession(httpRequest, addressOfRecord, appSession);
                }
            } else {
                if (createCEASession) {
                    ceaSession = new CEASession(httpRequest, addressOfRecord, appSession);
                } else {
                    // Not sure if this is needed.
                    appSession.invalidate();
                }
            }
        } else {
            // Get existing session for REST Client
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("ID found encoded in request, " + appSessionId);
            }
            // The encoded-ID branch never creates a session and never checks the state. It returns
            // null when the app session is unknown or holds no "CEASession" attribute.
            SipApplicationSession appSession = CTIControlServlet.sipSessionUtil.getApplicationSessionById(appSessionId);

            if (appSession != null) {
                ceaSession = (CEASession) appSession.getAttribute("CEASession");
            }
        }

        if (logger.isLoggable(Level.FINEST)) {
            logger.exiting(className, "findExpectedCeaSession");
        }
        return ceaSession;
    }

    /**
     * If a session parameter was encoded into the URL path this routine will read it out.
     *
     * @param httpRequest The HTTPRequest we are trying to parse for the session ID
     * @return A string containing the session ID that is encoded in the URL or null
     */
    private String getSessionIdFromRequest(HttpServletRequest httpRequest) {
        String value = httpRequest.getPathInfo();
        // The key only matches as a path parameter with its leading ';'. For example,
        // "/event;ibmappid=A1;b=2" yields "A1", and a path without the tag yields null.
        String tag = ";" + COMMSVC_ENCODING_KEY + "=";
        int index = (value == null) ? -1 : value.indexOf(tag);

        if (index != -1) {
            value = value.substring(index + tag.length());

            // Strip out any additional values added to the URL.
            if (value.contains(";")) {
                // Only the text up to the next ';' is the ID. "/event;ibmappid=" yields an empty,
                // non-null value, which still bypasses the HTTP-session fallback.
                value = value.substring(0, value.indexOf(";"));
            }
        } else {
            value = null;
        }

        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("getSessionIdFromRequest: " + value);
        }

        return value;
    }

    /**
     * Reads the request body and lets the Parser turn it into a
     * CommRestRequest. Returns null if the body is empty or cannot
     * be read or parsed.
     *
     * @param request
     * @return the CommRestRequest object if one needs to be processed
     */
    public CommRestRequest getRestRequest(HttpServletRequest request) {
        CommRestRequest restRequest = null;

        // Read the whole body first so that an empty body is not parsed.
        try {
            BufferedReader reader = request.getReader();

            String sBody = "";
            // readLine drops line terminators, so lines are joined with no separator. For example,
            // "a\nb" becomes "ab".
            for (String sLine = reader.readLine(); sLine != null; sLine = reader.readLine()) {
                sBody += sLine;
            }

            reader.close();

            // A whitespace-only body never reaches the Parser and yields null, the same as an
            // empty body.
            if (sBody.trim().length() > 0) {
                restRequest = Parser.parseRestRequest(sBody);
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("getRestRequest: returning null restReq");
            }
            restRequest = null;
        }

        return restRequest;
    }

    /**
     * This method will determine whether to use superUserName from config,
     * or to get the name of the authenticated user
     *
     * @param request
     * @return userName
     */
    private String getUserName(HttpServletRequest request) throws Exception {
        String userName = null;

        //If configured to extract the user from the request..
        if (extractUserFromRequest) {
            Principal userPrincipal = request.getUserPrincipal();
            if (userPrincipal != null) {
                userName = userPrincipal.getName();
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("User name " + userName + " was pulled from the user principal");
                }
            } else {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("Cannot find userName.  User principal was null, about to throw exception");
                }
            }
        } else { // If configured to use the super user from the config...
            userName = superUserName;
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("User name " + userName + " was pulled from the super user in config");
            }
        }

        // Both sources can yield null: a missing principal or an unset super user. The PUT handler
        // maps the resulting exception to INVALID_USER_NAME.
        if (userName == null) {
            throw new Exception("Unable to get user name for request.");
        }

        return userName;
    }

}
