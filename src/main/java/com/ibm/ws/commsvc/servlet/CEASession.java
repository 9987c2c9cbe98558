/*
 * Keeps the per-client state of a communication service session bound to a SIP application
 * session: address-of-record values, service URIs carrying the app session id, call and
 * collaboration status, and a queue of events for the client. Clients long-poll through
 * getCommsvcEvent. It either returns queued events at once or parks the request in an async
 * context, to be answered later by putCommsvcEvent, which is fed by the status setters and
 * generateFailoverEvent. A shared daemon timer runs two kinds of tasks: one answers a parked
 * request after maxRequestHoldTime, the other tears the session down through terminate after an
 * idle or termination timeout. Queue access, the parked-request fields and the scheduling of timer
 * tasks happen while holding the lock on commsvcEventQueue. After deserialization, activate must
 * run before polling, since it rebuilds the transient queue and app session references and sets
 * activated.
 */
package com.ibm.ws.commsvc.servlet;

import com.ibm.websphere.sip.AsynchronousWork;
import com.ibm.ws.commsvc.ConfigUtil;
import com.ibm.ws.commsvc.ctisession.CTISession;
import com.ibm.ws.commsvc.servlet.jaxb.CommRestResponse;
import com.ibm.ws.commsvc.servlet.jaxb.Event;
import com.ibm.ws.commsvc.servlet.jaxb.EventList;
import com.ibm.ws.commsvc.servlet.jaxb.EventType;
import com.ibm.ws.commsvc.servlet.jaxb.ReturnCode;
import com.ibm.ws.commsvc.webcollab.WebCollabSession;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.util.PlatformHelper;
import com.ibm.ws.util.PlatformHelperFactory;
import com.ibm.wsspi.webcontainer.servlet.AsyncContext;
import com.ibm.wsspi.webcontainer.servlet.IExtendedRequest;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.sip.SipApplicationSession;

/**
 * Serializable state. The transient fields (queue, app session, parked request, timer tasks,
 * activated flag) come back as null or false after deserialization, and activate restores the
 * queue and the app session references.
 */
public class CEASession  implements Serializable{
	private static String className = CEASession.class.getSimpleName();
	private static Logger logger = Logger.getLogger(CEASession.class.getName());

	/**
	 * Idle timeout in milliseconds (300000, five minutes) after which SessionCleanupTimerTask
	 * terminates the session. It restarts on finished polls and on status reads.
	 */
	public final static int  SESSION_TIMEOUT_INTERVAL = 300000;
	/**
	 * Shorter timeout (30000, thirty seconds) requested once a terminating event is posted, so the
	 * session still ends if the client never polls for that event.
	 */
	public final static int  SESSION_TERMINATE_TIMEOUT_INTERVAL = 30000;

	/**
	 * Attribute name under which the session stores itself on its SipApplicationSession;
	 * forceReplication sets it again and terminate removes it.
	 */
	public final static String ATTRIBUTE_CEA_SESSION = "CEASession";

	public final static String COLLABORATION_ESTABLISHED = "ESTABLISHED";
	public final static String COLLABORATION_NOT_ESTABLISHED = "NOT_ESTABLISHED";
	public final static String COLLABORATION_STARTING = "STARTING";
	public final static String COLLABORATION_READY = "READY";

	/**
	 * TERMINATE_PENDING makes the status setters ignore updates. It also makes the next poll that
	 * leaves the queue empty, or the next event delivered to a parked poll, call terminate.
	 */
	public enum CEASessionState {OPEN, CLOSED, TERMINATE_PENDING,  TERMINATED};

	/**
	 * Read once at class initialization. Zero or less means the queue is unbounded, since
	 * putCommsvcEvent only checks the limit when it is positive.
	 */
	private static int maxEventQueueSize = 
			ConfigUtil.getInstance().getMaxEventQueueSize();
	/**
	 * Configured in seconds and held in milliseconds, e.g. 30 becomes 30000. Zero or less disables
	 * parking of poll requests.
	 */
	private static int maxRequestHoldTime = 
				ConfigUtil.getInstance().getMaxRequestHoldTime() * 1000;

	/**
	 * One daemon timer thread shared by every CEASession for both hold-time and cleanup tasks, so
	 * tasks from all sessions run one after another on it.
	 */
	private static Timer ceaSessionTimer = new Timer(true);
	/**
	 * Counts cancelled tasks across all sessions, guarded by the ceaSessionTimer lock; past 10000
	 * the timer is purged.
	 */
	private static int  countCanceledTimerTasks = 0;
	
	/**
	 * Servlet path without its leading slash, used as the prefix of every URI built here.
	 */
	private String servletPath = null;

	/**
	 * Defaults to the app session id when the creating request gives none; prefillRestResponse
	 * also sends it as the collaboration id.
	 */
	private String addressOfRecord = null;  
	private String peerAddressOfRecord = null;
	private boolean registeredForCallNotification = false;
	private String calleeAddressOfRecord = null;
	private String callerAddressOfRecord = null;

	private String callServiceUri = null;
	private String callNotifyUri = null;

	private String collaborationServiceUri = null;
	private String forPeerCollaborationUri = null;
	private String peerCollaborationUri = null;

	private String eventUri = null;
	
	private String  webCollabStatus = COLLABORATION_NOT_ESTABLISHED;
	private String  callStatus = "CALL_STATUS_CLEARED";
	// ";ibmappid=" + app session id, appended to the service URIs
	private String _encoding = null;
	
	private String callFailureReason = null;
	private String callId = null;
	private CEASessionState ceaSessionState = CEASessionState.OPEN;
	private WebCollabSession webCollabSession = null;
	private CTISession ctiSession = null;
	private String ceaVersion = "1.0.0.0";
 
	/**
	 * Events waiting for the next poll, and also the lock object for the queue, the parked request
	 * and timer scheduling. Being transient and unset by deserialization, it stays null until
	 * activate recreates it.
	 */
	private transient Queue<Event> commsvcEventQueue = new LinkedList<Event>();

	private transient SipApplicationSession appSession = null;
	private transient String appSessionID = null;

	/**
	 * The parked long-poll request. A non-null context means a poll is waiting for an event; the
	 * three fields are set and cleared together.
	 */
	private transient AsyncContext getEventAsyncContext = null;
	private transient HttpServletRequest getEventHttpRequest = null;
	private transient HttpServletResponse getEventHttpResponse = null;

	
	/**
	 * Non-null while a parked poll's hold timer is pending. While it is set,
	 * startSessionTimeoutTimer schedules no cleanup task.
	 */
	private transient ClearHeldRequestTimerTask clearHeldRequestTimerTask = null;
	/**
	 * Pending idle or termination timeout task, replaced each time startSessionTimeoutTimer
	 * schedules a new one.
	 */
	private transient SessionCleanupTimerTask sessionCleanupTimerTask = null;
	
	/**
	 * False after deserialization until activate runs; getCommsvcEvent answers NO_DATA_AVAILABLE
	 * while it is false.
	 */
	private transient boolean activated = false;
	
	
	/* serialVersionUID of this class */
	private static final long serialVersionUID = -7198334192227570218L;
	
	/**
	 * Builds the session's URIs, binds the session to the app session and starts the idle timer.
	 * With servlet path "/svc", session id "42" and no address of record, the address of record
	 * becomes "42", collaborationServiceUri becomes "svc/collaborationSession;ibmappid=42", and
	 * forPeerCollaborationUri becomes "svc/collaborationSession?addressOfRecord=42", without the
	 * id.
	 */
	public CEASession (HttpServletRequest httpRequest, String addressOfRecord, SipApplicationSession appSession)
	{
		if (logger.isLoggable(Level.FINEST))
    	{
			logger.entering(className,  "Constructor");
    	}
		if (logger.isLoggable(Level.FINEST))
    	{
			logger.finest("CEASession created for app session id: " + appSession.getId());
    	}

		servletPath = httpRequest.getServletPath().substring(1);
		String servletRequest = servletPath + "/collaborationSession";

		if (addressOfRecord != null)
			this.addressOfRecord = addressOfRecord;
		else
			this.addressOfRecord = appSession.getId();

		forPeerCollaborationUri = servletRequest + "?addressOfRecord=" + this.addressOfRecord;

		this.appSession = appSession;
		this.appSessionID = appSession.getId();

		this._encoding = ";ibmappid=" + appSession.getId();
		this.collaborationServiceUri = this.servletPath + "/collaborationSession" + _encoding;
		this.callServiceUri = this.servletPath + "/call" + _encoding;
		this.callNotifyUri = this.servletPath + "/callerNotification" + _encoding;
		this.eventUri = this.servletPath + "/event" + _encoding;

		appSession.setAttribute(ATTRIBUTE_CEA_SESSION, this);

		startSessionTimeoutTimer(SESSION_TIMEOUT_INTERVAL);

		String[] paramValues = httpRequest.getParameterValues("ceaVersion");
		if (null != paramValues) {
			ceaVersion = paramValues[0];
		}

		activated = true;

		if (logger.isLoggable(Level.FINEST))
    	{
			logger.exiting(className,  "Constructor");
    	}
	}
		
	/**
	 * Stops the idle or termination timer without scheduling another; does nothing when none is
	 * pending.
	 */
	public void cancelCleanupTimerTask ()
	{
		if (logger.isLoggable(Level.FINEST))
    	{
			logger.entering(className,  "cancelCleanupTimerTask");

    	}
		
		if ( sessionCleanupTimerTask != null){
			
			if (logger.isLoggable(Level.FINEST))
	    	{
				logger.finest("canceling cleanup timer task for id: " + appSession.getId());
			}
			
			sessionCleanupTimerTask.cancel();
			sessionCleanupTimerTask = null;	
		}

		
		if (logger.isLoggable(Level.FINEST))
    	{
			logger.exiting(className,  "cancelCleanupTimerTask");

    	}
	}

	/**
	 * Final teardown: answers any parked poll, stops both timers, clears address, URI and status
	 * fields, closes media sessions, unbinds and invalidates the app session, and marks the state
	 * TERMINATED. It is reached from a poll or a delivered event while termination is pending, and
	 * from the cleanup timeout through SessionCleanupAsyncWork.
	 */
	public void terminate ()
	{
		if (logger.isLoggable(Level.FINEST))
    	{
			logger.entering(className,  "terminate");

    	}
		
		try {
			
			if (clearHeldRequestTimerTask != null){
				// The hold timer is cancelled, then the held request is answered so the client is
				// not left hanging. The run() call also clears the held request fields.
				clearHeldRequestTimerTask.cancel();
				clearHeldRequestTimerTask.run();
			}
			
			// Cancelled so a pending timeout cannot dispatch another terminate for this session.
			if ( sessionCleanupTimerTask != null){
				sessionCleanupTimerTask.cancel();
				sessionCleanupTimerTask = null;	
			}
		
			clearState();
			shutdownMediaSessions (); 

			if (appSession != null)
			{
				if (logger.isLoggable(Level.FINEST))
		    	{
					logger.finest("terminate: Cleaning up appSession: " + appSession.getId());

		    	}

				// The assert only fires when assertions are enabled; the check below handles a
				// missing attribute either way by logging it.
				assert appSession.getAttribute(ATTRIBUTE_CEA_SESSION) != null; 
				if ( appSession.getAttribute(ATTRIBUTE_CEA_SESSION) != null ) { 
					appSession.removeAttribute(ATTRIBUTE_CEA_SESSION);
				}
				else {	
					if (logger.isLoggable(Level.FINEST))
			    	{
						logger.finest("terminate: null CEA Session attribute found for appSession: " + appSession.getId());

			    	}
				}

				
				if (appSession != null && appSession.isValid())
				{
					appSession.invalidate();
					appSession = null;
				}
			}
			
			ceaSessionState = CEASessionState.TERMINATED;
			
		}
		catch (Exception e)
		{
			// On any failure the app session is still unbound and invalidated, but the state is
			// not set to TERMINATED.
			FFDCFilter.processException ( e, className + ".terminate", "560", null);
			if (logger.isLoggable(Level.FINEST))
	    	{
				logger.finest("terminate: Exception when terminating: " + e.toString());
				logger.finest("terminate: Continue with cleanup.");
	    	}
			if (appSession != null)
			{
				if ( appSession.getAttribute(ATTRIBUTE_CEA_SESSION) != null ) { 
					appSession.removeAttribute(ATTRIBUTE_CEA_SESSION);
				}
				
				if (appSession.isValid())
				{
					appSession.invalidate();
				}
				appSession = null;
			}
		}
		
		
		if (logger.isLoggable(Level.FINEST))
    	{
			logger.exiting(className,  "terminate");

    	}
	}
	
	/**
	 * Marks the session CLOSED and drops queued events under the queue lock. Timers and any parked
	 * poll are left as they are.
	 */
	public void close() 
	{
		if (logger.isLoggable(Level.FINEST))
    	{
			logger.entering(className,  "close");

    	}

		synchronized(commsvcEventQueue){
			ceaSessionState = CEASessionState.CLOSED;
			commsvcEventQueue.clear();
		}
		
		if (logger.isLoggable(Level.FINEST))
    	{
			logger.exiting(className,  "close");

    	}
	}
	
	/**
	 * Reattaches a deserialized session. It recreates the queue, restores the app session
	 * references, restarts the idle timer and reactivates the web collaboration and CTI sessions.
	 * It then queues a FAILOVER_EVENT for the client.
	 */
	public void activate (SipApplicationSession appSession)
	{
		if (logger.isLoggable(Level.FINEST))
    	{
			logger.entering(className,  "activate");

    	}

		// Must come before startSessionTimeoutTimer and generateFailoverEvent, which synchronize
		// on the queue and use it; after deserialization it is null.
		if ( commsvcEventQueue == null)
			commsvcEventQueue = new LinkedList<Event> ();
		
		this.appSession = appSession;
		this.appSessionID = appSession.getId();

		/* Start the session cleanup timer */
		startSessionTimeoutTimer(SESSION_TIMEOUT_INTERVAL);

		if (null != webCollabSession)
		{
			this.webCollabSession.activate(this,appSession);
		}
		
		if (null != ctiSession)
			this.ctiSession.activate(this,appSession);

		generateFailoverEvent() ;
		activated = true;
		
		if (logger.isLoggable(Level.FINEST))
    	{
			logger.exiting(className,  "activate");

    	}
	
	}
	
	public CEASessionState getState ()
	{
		return ceaSessionState;
	}
	
	
	/**
	 * Resets addresses, URIs, statuses and the notification flag. callId, callFailureReason,
	 * ceaVersion and the media session references are left as they are.
	 */
	private void clearState ()
	{
		addressOfRecord = null;
		peerAddressOfRecord = null;
		calleeAddressOfRecord = null;
		callerAddressOfRecord = null;
		callServiceUri = null;
		callNotifyUri = null;
		collaborationServiceUri = null;
		forPeerCollaborationUri = null;
		peerCollaborationUri = null;
		eventUri = null;
		
		webCollabStatus = COLLABORATION_NOT_ESTABLISHED;
		callStatus = "CALL_STATUS_CLEARED";
		
		registeredForCallNotification = false;

	}

	
	/**
	 * While web collaboration is enabled, a caller other than this session's own address of record
	 * also becomes the peer. E.g. own "alice" with caller "bob" sets the peer to "bob", while
	 * caller "alice" leaves the peer unchanged.
	 */
	public  void setCallerAddressOfRecord(java.lang.String value)
	{
		callerAddressOfRecord = value;
		
		if (webCollabSession != null && webCollabSession.isEnabled()) {
			if (callerAddressOfRecord != null && !callerAddressOfRecord.equals(addressOfRecord))
				this.setPeerAddressOfRecord(callerAddressOfRecord);
		}
	}
	public  java.lang.String getCallerAddressOfRecord()
	{
		return callerAddressOfRecord; 
	}

	/**
	 * Same peer rule as setCallerAddressOfRecord, applied to the callee.
	 */
	public void setCalleeAddressOfRecord(java.lang.String value)
	{
		calleeAddressOfRecord = value;

		if (webCollabSession != null && webCollabSession.isEnabled()) {
			if (calleeAddressOfRecord != null && !calleeAddressOfRecord.equals(addressOfRecord))
				this.setPeerAddressOfRecord(calleeAddressOfRecord);
		}		
	}
	
	public java.lang.String getCalleeAddressOfRecord()
	{
		return calleeAddressOfRecord; 
	}
	
	public  java.lang.String getAddressOfRecord()
	{
		return addressOfRecord; 
	}
	
	public void  setAddressOfRecord(String sValue)
	{
		addressOfRecord = sValue;
	}

	public  java.lang.String getPeerAddressOfRecord()
	{
		return peerAddressOfRecord; 
	}
	
	public void  setPeerAddressOfRecord(String sValue)
	{
		peerAddressOfRecord = sValue;
	}
	
	

	/**
	 * Reads the id from the live app session rather than the cached appSessionID, so appSession
	 * must be set.
	 */
	public String getAppSessionId()
	{
		return appSession.getId();
	}
	
	public SipApplicationSession getAppSession()
	{
		return appSession;
	}
		
	
	
	
	public void setRegisteredForCallNotification(boolean value) 
	{
		registeredForCallNotification = value;
	}

	public boolean isRegisteredForCallNotification()
	{
		return registeredForCallNotification;
	}

	
	public void setCallFailureReason(String callFailureReason) 
	{
		this.callFailureReason = callFailureReason;
	}
	
	public String getCallFailureReason() 
	{
		return this.callFailureReason;
	}

	public void setCallId(String callId) 
	{
		this.callId = callId;
	}
	
	public String getCallId() 
	{
		return this.callId;
	}
	

	public String  getPeerCollaborationUri() {
			return peerCollaborationUri;
	}
	

	public String getCallNotifyUri() {
		return callNotifyUri;
	}


	public boolean isActivated() {
		return activated;
	}

	
	public void setCeaVersion(String value) {
		ceaVersion = value;
	}
	
	public String getCeaVersion() {
		return ceaVersion;
	}


	/**
	 * Builds the peer URI from this session's own collaboration path and encoding plus the peer's
	 * address. E.g. path "svc", encoding ";ibmappid=42", peer "bob" and nonce "n1" give
	 * "svc/collaborationSession;ibmappid=42?addressOfRecord=bob&nonce=n1"; a null nonce leaves off
	 * the nonce part.
	 */
	public void setPeerCollaborationUriWithNonce(String peerAddressOfRecord,
			String nonce) {
		peerCollaborationUri = servletPath + "/collaborationSession" + _encoding + "?addressOfRecord=" + peerAddressOfRecord;
		if (nonce != null)
			peerCollaborationUri += "&nonce=" + nonce;
		
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("setPeerCollaborationUriWithNonce, peerCollaborationUri=[" + peerCollaborationUri + "]");
		}
	}
	
	/**
	 * Answers a long-poll for events. Returns true when a response has already been written, and
	 * false when the request was parked in its async context for putCommsvcEvent, the hold timer
	 * or terminate to answer later.
	 */
	public boolean getCommsvcEvent (HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException{
		CommRestResponse restResponse = null;
		Event commsvcEvent = null;
		boolean terminate = false;
		boolean threadOutstanding = false;
		
		if (logger.isLoggable(Level.FINEST))
    	{
			logger.entering(className,  "getCommsvcEvent");

    	}

		if (activated)
		{
			// A live poll stops the idle timeout, but a pending termination timer is kept so the
			// session still ends if the client stops polling.
			if (sessionCleanupTimerTask != null && ceaSessionState != CEASessionState.TERMINATE_PENDING)
			{
				if (logger.isLoggable(Level.FINEST))
				{
					logger.finest("getCommsvcEvent: sessionCleanupTimerTask being canceled");
				}
				sessionCleanupTimerTask.cancel();
				sessionCleanupTimerTask = null;
			}

			
			synchronized(commsvcEventQueue){
				/* Take the next queued event, if any */
				commsvcEvent  = null;
				
				if ( !commsvcEventQueue.isEmpty() ) {
					commsvcEvent  = commsvcEventQueue.remove();
				}
			
				if ( null != commsvcEvent ) {
					restResponse = new CommRestResponse ();
					restResponse.setReturnCode(ReturnCode.OK);
					restResponse.setInfoMsg("Successfully fetched events. ");
					restResponse.setCeaVersion(ConfigUtil.getInstance().getCeaVersion());

					/* Add the first event to the response */
					EventList eventList = new EventList ();
					eventList.getEvents().add(commsvcEvent);
					restResponse.setEventList(eventList);

					
					/*
					 * Allow upper level apps
					 * to pull all waiting events from the queue
					 */
					boolean returnAllEvents = false;
					// returnAllEvents=true, matched case-insensitively by Boolean.parseBoolean,
					// drains the rest of the queue into the same response; otherwise one event is
					// sent per poll.
					String[] paramValues = httpRequest.getParameterValues("returnAllEvents");
					if (null != paramValues) {
						String param = paramValues[0];
						if (param != null) {
							returnAllEvents = Boolean.parseBoolean(param);
						}
					}
					
					if (logger.isLoggable(Level.FINEST))
			    	{
						logger.finest("getCommsvcEvent: returnAllEvents=" + returnAllEvents + ", queueSize=" + commsvcEventQueue.size());

			    	}

					/* Send all queued events, if client wants them */
					if (returnAllEvents) {
						if (!commsvcEventQueue.isEmpty()) {
							while (!commsvcEventQueue.isEmpty()) {
								commsvcEvent  = commsvcEventQueue.remove();
								eventList.getEvents().add(commsvcEvent);
							}
						}
					}

					
					if (logger.isLoggable(Level.FINEST))
			    	{
						logger.finest("getCommsvcEvent found data, sending response=[" + restResponse + "]");
			    	}
					

					sendResponse (httpRequest, httpResponse, restResponse);
				}
				else if (maxRequestHoldTime <= 0 || currentlyOnZ()) {
					if (logger.isLoggable(Level.FINEST))
			    	{
						logger.finest("getCommsvcEvent: maxRequestHoldTime <=0 or on z/OS, returning no data.");

			    	}			
					 restResponse = new CommRestResponse ();		
					 restResponse.setEventList(new EventList());
					 restResponse.setInfoMsg("No data available");
					 restResponse.setCeaVersion(ConfigUtil.getInstance().getCeaVersion());
					 restResponse.setReturnCode(ReturnCode.NO_DATA_AVAILABLE);
					 sendResponse (httpRequest, httpResponse, restResponse);
				}
				else {
					if (null == getEventAsyncContext) {

						if (logger.isLoggable(Level.FINEST))
				    	{
							logger.finest("getCommsvcEvent: found no data, saving asyncContext.");

				    	}			
							
							// The cast requires the web container's IExtendedRequest. The request,
							// response and context are kept so another thread can write the answer
							// later.
							this.getEventAsyncContext = ((IExtendedRequest) httpRequest).getAsyncContext();
							this.getEventHttpRequest = httpRequest;
							this.getEventHttpResponse = httpResponse;
							
							/*
							 * Kick off max request hold time timer
							 */
							
							 ceaSessionTimer.schedule(clearHeldRequestTimerTask = new ClearHeldRequestTimerTask(), maxRequestHoldTime);
							 // Marks the request as parked, so no idle timer is started below and
							 // false is returned.
							 threadOutstanding = true;
							 if (logger.isLoggable(Level.FINEST))
						     {
									logger.finest("getCommsvcEvent, schedule maxRequestHoldTimeTimer at ["
							        		+ System.currentTimeMillis() + "] for [" + maxRequestHoldTime + "] milliSeconds");
							  }
							 
						
					}
					else
					{
						/*
						 * There is already an outstanding request: either replace it,
						 * or answer the new one with a redundant request error code
						 */
						
						if (logger.isLoggable(Level.FINEST))
				    	{
							logger.finest("getCommsvcEvent found no data, asyncContext already exists.");

				    	}	
						
						boolean replaceRequest = false;
						// check for parameter replaceRequest
						String[] paramValues = httpRequest.getParameterValues("replaceRequest");
						if (null != paramValues) {
							String replaceRequestString = paramValues[0];
							if (replaceRequestString != null && replaceRequestString.equals("true")) {
								if (logger.isLoggable(Level.FINEST))
						    	{
									logger.finest("getCommsvcEvent found parameter replaceRequest=true");

						    	}	
								replaceRequest = true;
							}
						}
						
						if (ceaVersion.equals("1.0.0.0")) {
							if (logger.isLoggable(Level.FINEST))
					    	{
								logger.finest("getCommsvcEvent 1.0.0.0 client, set replaceRequest=true");

					    	}	
							replaceRequest = true;
						}
						
						if (!replaceRequest) {
							if (logger.isLoggable(Level.FINEST))
					    	{
								logger.finest("getCommsvcEvent: do not replace request, return redundant");

					    	}	
							restResponse = new CommRestResponse ();		
							restResponse.setReturnCode(ReturnCode.REDUNDANT_REQUEST);
							restResponse.setInfoMsg("No new data.  Outstanding request replaced.");
							restResponse.setCeaVersion(ConfigUtil.getInstance().getCeaVersion());
							restResponse.setEventList(new EventList());
							sendResponse (httpRequest, httpResponse, restResponse);
						}
						else {		
							restResponse = new CommRestResponse ();		
							restResponse.setReturnCode(ReturnCode.REDUNDANT_REQUEST);
							restResponse.setInfoMsg("No new data.  Outstanding request replaced.");
							restResponse.setCeaVersion(ConfigUtil.getInstance().getCeaVersion());
							restResponse.setEventList(new EventList());
							// A write failure on the old poll is recorded and does not stop its
							// context from being completed before the new request takes its place.
							try{
								sendResponse (getEventHttpRequest, getEventHttpResponse, restResponse);
							}
							catch (IOException e) {
								FFDCFilter.processException ( e, className + ".putCommsvcEvent", "528", null);
							}
							
							this.getEventAsyncContext.complete();
							this.getEventAsyncContext  = null;
							this.getEventHttpRequest = null;
							this.getEventHttpResponse = null;
							// The old hold timer must not fire, because its run would act on
							// whatever request is parked at that moment and would end the new poll
							// early.
							if (clearHeldRequestTimerTask != null){
								clearHeldRequestTimerTask.cancel();
								clearHeldRequestTimerTask = null;
							}
							
							this.getEventAsyncContext = ((IExtendedRequest) httpRequest).getAsyncContext();
							this.getEventHttpRequest = httpRequest;
							this.getEventHttpResponse = httpResponse;
							
							/*
							 * Kick off max request hold time timer
							 */
							
							 ceaSessionTimer.schedule(clearHeldRequestTimerTask = new ClearHeldRequestTimerTask(), maxRequestHoldTime);
							 threadOutstanding = true;
							 if (logger.isLoggable(Level.FINEST))
						     {
									logger.finest("getCommsvcEvent, schedule maxRequestHoldTimeTimer at ["
							        		+ System.currentTimeMillis() + "] for [" + maxRequestHoldTime + "] milliSeconds");
							  }
										
						}

					}
				}
				
				/* If commsvcEventQueue is empty and we are teminate pendind then we can do actual termination */
				if ( commsvcEventQueue.isEmpty() && ceaSessionState == CEASessionState.TERMINATE_PENDING) {
					terminate = true;
				}
			} // end synchronized
			
			// Runs after the queue lock is released. If this poll was just parked, terminate's
			// call to the hold task's run answers it with NO_DATA_AVAILABLE.
			if (terminate)
			{
				terminate ();		
			}
			else if (!threadOutstanding)
			{
				// Only a finished request restarts the idle timer; a parked one is covered by its
				// hold timer.
				startSessionTimeoutTimer(SESSION_TIMEOUT_INTERVAL);
			}
		

		}
		else {
			if (logger.isLoggable(Level.FINEST))
	    	{
				logger.finest("getCommsvcEvent CEASession is not activated, returning no data.");

	    	}			
			 restResponse = new CommRestResponse ();		
			 restResponse.setEventList(new EventList());
			 restResponse.setInfoMsg("No data available");
			 restResponse.setCeaVersion(ConfigUtil.getInstance().getCeaVersion());
			 restResponse.setReturnCode(ReturnCode.NO_DATA_AVAILABLE);
			 sendResponse (httpRequest, httpResponse, restResponse);

		}
			
		if (logger.isLoggable(Level.FINEST))
    	{
			logger.exiting(className,  "getCommsvcEvent");

    	}
		
		return  !threadOutstanding;
	}

	/*
	 * put event on the queue
	 * We need to do this if
	 *  - no outstanding CommsvcEvent 
	 *  - queue size less than max event count list size
     *
	 * We can return response imediately if
	 *  -CommsvcEvent is outstanding
	 */
	public boolean putCommsvcEvent(Event commsvcEvent, boolean terminate) {
		if (logger.isLoggable(Level.FINEST))
    	{
			logger.entering(className,  "putCommsvcEvent");

    	}
		
		CommRestResponse  restResponse = null;
		
		// success turns false only when the bounded queue is full or writing to a parked poll
		// fails; a dropped READY event still counts as success.
		boolean success = true;
		boolean initiateTerminate = false;
		synchronized(commsvcEventQueue)
		{ 

			// terminate=true sets TERMINATE_PENDING before the event is handled. While a poll is
			// parked, startSessionTimeoutTimer skips scheduling the 30 second timer, and teardown
			// instead follows the delivery below.
			if (terminate)
			{
				if (logger.isLoggable(Level.FINE))
		    	{
					logger.fine("putCommsvcEvent, terminating after event is delivered.");
		    	}
				this.ceaSessionState = CEASessionState.TERMINATE_PENDING;
				
				/* Start the session termination timer, this will remove session from memory in case we don't get acknowledgement 
				   from the CEA */
				startSessionTimeoutTimer(SESSION_TERMINATE_TIMEOUT_INTERVAL);
			}
			
			if ((EventType.COLLAB_STATUS_EVENT == commsvcEvent.getType()) &&
					commsvcEvent.getData().equals(COLLABORATION_READY) 
					&&	ceaVersion.equals("1.0.0.0")) {
					if (logger.isLoggable(Level.FINEST))
					{
						logger.finest("putCommsvcEvent, 1.0.0.0 ceaVersion, so not adding READY event");
					}
			}
			else {
				// With no parked poll the event waits in the queue. E.g. with maxEventQueueSize 50
				// and 50 events already queued, the new event is dropped and false returned.
				if( null == this.getEventAsyncContext ) // no outstanding CommGetEvent(s)
				{
						
						/* check for max queue size before queueing the event */
						if (maxEventQueueSize > 0 && commsvcEventQueue.size() >= maxEventQueueSize) {
							if (logger.isLoggable(Level.FINEST)) {
								logger.finest("putCommsvcEvent, commsvcEventQueue.size()=[" + commsvcEventQueue.size() 
										+ "] exceeds maxEventQueueSize {" + maxEventQueueSize + "]");
							}
							success = false;
						}
						else {
							/* enQueue event */
							if (logger.isLoggable(Level.FINEST))
							{
								logger.finest("putCommsvcEvent, enQueueing commsvcEvent=[type: " + commsvcEvent.getType() + ", data: " + commsvcEvent.getData() + "]");
							}
							commsvcEventQueue.add( commsvcEvent);
						}
				}
				else {
					
					/* Send the response to outstanding CommsvcEventRequest right now */
					if (logger.isLoggable(Level.FINEST))
					{
						logger.finest("putCommsvcEvent, sending response for outstanding httpRequest sessionId=[" + getEventHttpRequest.getSession().getId() + "]");
					}
					
					
					// A parked poll is answered directly with this single event, bypassing the
					// queue; its context is then completed and its hold timer cancelled.
					restResponse = new CommRestResponse ();
					restResponse.setReturnCode(ReturnCode.OK);
					restResponse.setInfoMsg("Successfully fetched events. ");

					/* Add the commsvcEvent to the response */
					EventList eventList = new EventList ();
					eventList.getEvents().add(commsvcEvent);
					restResponse.setEventList(eventList);
					
					try {
						sendResponse (getEventHttpRequest, getEventHttpResponse, restResponse);
	
					}
					catch (IOException e) {
						success = false;
						FFDCFilter.processException ( e, className + ".putCommsvcEvent", "560", null);

					}
	
					// Completed even when the write failed, so the parked request is ended either
					// way.
					getEventAsyncContext.complete();
					getEventAsyncContext  = null;
					getEventHttpRequest = null;
					getEventHttpResponse = null;
					if (clearHeldRequestTimerTask != null){
						clearHeldRequestTimerTask.cancel();
						clearHeldRequestTimerTask = null;
					}

					// With termination pending, the session is torn down after the lock is
					// released; otherwise the idle timer restarts now that no poll is parked.
					if (ceaSessionState == CEASessionState.TERMINATE_PENDING) {
						initiateTerminate = true;
					}
					else {
						startSessionTimeoutTimer(SESSION_TIMEOUT_INTERVAL);
					}
				}
			}
			
		}

		if (initiateTerminate) {
			terminate();
		}
		
		if (logger.isLoggable(Level.FINEST))
    	{
			logger.exiting(className,  "putCommsvcEvent");

    	}
		return success;
	}
	
	
	 /* Marshals the response entity and writes it to the supplied HTTP response */
    private void sendResponse (HttpServletRequest httpRequest,
    							HttpServletResponse httpResponse, 
    							CommRestResponse restResponse)
        throws IOException
    {
    	
    	String content = Parser.marshalRestResponse(httpRequest, restResponse);
		// Output starting with "{" is labelled as UTF-8 JSON; any other output leaves the
		// response's content type unchanged.
		if (content.startsWith("{"))
			httpResponse.setContentType("application/json; charset=utf-8");
			
		// The writer is neither flushed nor closed here.
		PrintWriter out = httpResponse.getWriter();
		out.println(content);
    }


	/**
	 * Starts a response with the CEA version, caller and callee addresses, and the event and
	 * notify URIs; includeCallInfo adds the call service URI. Collaboration fields are added only
	 * when a web collaboration session exists and is enabled, established or starting.
	 */
	public CommRestResponse  prefillRestResponse (boolean includeCallInfo) {
			
	    CommRestResponse response = new CommRestResponse();
			
	    if (logger.isLoggable(Level.FINEST))
    	{
			logger.entering(className,  "prefillRestResponse");

    	}
	
		response.setCeaVersion(ConfigUtil.getInstance().getCeaVersion());
		
	
	    response.setCallerAddressOfRecord(this.callerAddressOfRecord);
		response.setCalleeAddressOfRecord(this.calleeAddressOfRecord);
		response.setEventUri(this.eventUri);
	    response.setCallNotifyUri(this.callNotifyUri);
	
	
		
	    if (logger.isLoggable(Level.FINEST))
    	{
			logger.finest("callerAddressOfRecord: " + this.callerAddressOfRecord);
			logger.finest("calleeAddressOfRecord: " + this.calleeAddressOfRecord);
			logger.finest("eventUri: " + this.eventUri);
    	}

		
    	if ( includeCallInfo )
    	{
    		response.setCallServiceUri(this.callServiceUri);
    		
    	    if (logger.isLoggable(Level.FINEST))
		    	{
					logger.finest("callServiceUri: " + this.callServiceUri);
		    	}
    	
    	}
    	
	    
		if ((null != this.webCollabSession) && 
				(this.webCollabSession.isEnabled() ||
				 this.webCollabSession.getLinkState() ==  
				   WebCollabSession.WebCollabSessionLinkState.SESSION_ESTABLISHED ||	
				 this.webCollabSession.getLinkState() == 
				   WebCollabSession.WebCollabSessionLinkState.SESSION_STARTING)
				)
		{	    
		    	String collabStatus = this.getWebCollaborationStatus();
		    	if (this.ceaVersion.equals("1.0.0.0") && collabStatus.equals(COLLABORATION_READY)) {
		    		collabStatus = COLLABORATION_NOT_ESTABLISHED;
		    		
		    	}
		    	
				response.setCollaborationStatus(collabStatus);
		    	response.setCollaborationId(this.addressOfRecord);

		    	
		    	response.setCollaborationServiceUri(this.collaborationServiceUri);
		    	response.setForPeerCollaborationUri(this.forPeerCollaborationUri);
		    	response.setPeerCollaborationUri(this.peerCollaborationUri);
		    	
		    	if (logger.isLoggable(Level.FINEST))
		    	{
					logger.finest("collabServiceUri: " + this.collaborationServiceUri);
					logger.finest("forPeerUri: " + this.forPeerCollaborationUri);		
					logger.finest("peerCollaborationUri: " + this.peerCollaborationUri);
					logger.finest("collaborationStatus: " + this.getWebCollaborationStatus());

		    	}
		    	
		    	response.setCalleeAddressOfRecord(this.calleeAddressOfRecord);
	}
	    
	    if (logger.isLoggable(Level.FINEST))
    	{
			logger.exiting(className,  "prefillRestResponse");

    	}
		
	    return response;

	}

	
	
	/**
	 * Ignored once termination is pending or done. Otherwise it stores and replicates the status
	 * and posts a CALL_STATUS_EVENT. If an established call ends as CLEARED or FAILED, with no
	 * established collaboration and no call-notification registration, it also closes the media
	 * sessions and posts the event as terminating. E.g. ESTABLISHED to CLEARED with collaboration
	 * NOT_ESTABLISHED ends the session once the client receives the event or the 30 second timer
	 * fires.
	 */
	public void setCallStatus(String callStatus)
	{
		boolean terminatePending = false;
		if (logger.isLoggable(Level.FINEST))
    	{
			logger.entering(className,  "setCallStatus");

    	}

		if ( ceaSessionState != CEASessionState.TERMINATE_PENDING && 
				ceaSessionState != CEASessionState.TERMINATED)
		{
			String prevCallStatus = this.callStatus;
			
			this.callStatus = callStatus;
			forceReplication();

			if (prevCallStatus.equals("CALL_STATUS_ESTABLISHED") && 
				(callStatus.equals("CALL_STATUS_CLEARED") || callStatus.equals("CALL_STATUS_FAILED")) 
				&& (!this.webCollabStatus.equals(COLLABORATION_ESTABLISHED))
				&& !this.registeredForCallNotification
				) {
				// tell media sessions to close
				shutdownMediaSessions ();
				terminatePending = true;
			}
			
			Event event = new Event();
			event.setType(EventType.CALL_STATUS_EVENT);
			event.setData(callStatus);
			event.setInfoMsg("Call Status change occured.");

			putCommsvcEvent(event, terminatePending);

			if (logger.isLoggable(Level.FINEST))
	    	{
				logger.exiting(className,  "setCallStatus");

	    	}
		}
		else
		{
			if (logger.isLoggable(Level.FINE))
	    	{
				logger.fine("setCallStatus: session is terminated. Ignoring this update.");

	    	}
		}

	}

	/**
	 * A status read counts as activity and restarts the idle timer, unless a hold timer is
	 * pending.
	 */
	public String getCallStatus()
	{
		startSessionTimeoutTimer(SESSION_TIMEOUT_INTERVAL);
		return callStatus;
	}
	
	/**
	 * Collaboration counterpart of setCallStatus. Leaving ESTABLISHED, with the collaboration
	 * session disabled, no call-notification registration and no established call, closes the
	 * media sessions and makes the COLLAB_STATUS_EVENT terminating. That check dereferences
	 * webCollabSession, so it must be set whenever the previous status was ESTABLISHED and the new
	 * one differs.
	 */
	public  void setWebCollaborationStatus(String webCollabStatus)
	{
		boolean terminatePending = false;
		if (logger.isLoggable(Level.FINEST))
    	{
			logger.entering(className,  "setWebCollaborationStatus");

    	}

		if ( ceaSessionState != CEASessionState.TERMINATE_PENDING && 
				ceaSessionState != CEASessionState.TERMINATED)
		{
			
			String prevCollabStatus = this.webCollabStatus;
			this.webCollabStatus  = webCollabStatus;
			forceReplication();
			
			if (prevCollabStatus.equals(COLLABORATION_ESTABLISHED)  && 
						!this.webCollabStatus.equals(COLLABORATION_ESTABLISHED) &&
						!this.webCollabSession.isEnabled() &&				
						!this.registeredForCallNotification &&
						!this.callStatus.equals("CALL_STATUS_ESTABLISHED")
			) {
						
				// tell media sessions to close
				shutdownMediaSessions ();
				terminatePending = true;
			}
			
			Event event = new Event();
			event.setType(EventType.COLLAB_STATUS_EVENT);
			event.setData(webCollabStatus);
			event.setInfoMsg("Collaboration status change occured.");

			putCommsvcEvent(event, terminatePending);

			if (logger.isLoggable(Level.FINEST))
	    	{
				logger.exiting(className,  "setWebCollaborationStatus");

	    	}
		}
		else
		{
			if (logger.isLoggable(Level.FINE))
	    	{
				logger.fine("setWebCollaborationStatus: session is terminate. Ignoring this update.");

	    	}
		}

	}
	
	/**
	 * Like getCallStatus, a read here restarts the idle timer unless a hold timer is pending.
	 */
	public String getWebCollaborationStatus()
	{
		startSessionTimeoutTimer(SESSION_TIMEOUT_INTERVAL);
		return webCollabStatus;
	}

	public void setWebCollabSession(WebCollabSession webCollabSession) {
		this.webCollabSession = webCollabSession;
	}

	public WebCollabSession getWebCollabSession() {
		return webCollabSession;
	}

	public void setCTISession(CTISession ctiSession) {
		this.ctiSession = ctiSession;
	}

	public CTISession getCTISession() {
		return ctiSession;
	}

	public void forceReplication ()
	{
		/*
		 * Make sure WAS replicates new session state
		 */
		if (appSession != null) {
			appSession.setAttribute(ATTRIBUTE_CEA_SESSION, this);
		}
	}

	
	/**
	 * Queues a FAILOVER_EVENT with no data and no termination so the client learns a failover
	 * occurred; activate calls it after reattaching the session.
	 */
	public void generateFailoverEvent () {
		if (logger.isLoggable(Level.FINEST))
    	{
			logger.entering(className,  "generateFailoverEvent");

    	}
		if (logger.isLoggable(Level.FINEST))
		{
			logger.finest("generateFailoverEvent: failover event generated for for app session id: " + appSession.getId());
    	}
		Event event = new Event();
		event.setType(EventType.FAILOVER_EVENT);
		event.setData(null);
		event.setInfoMsg("Failover occured.");
		putCommsvcEvent(event, false);

		if (logger.isLoggable(Level.FINEST))
    	{
			logger.exiting(className,  "generateFailoverEvent");

    	}
	}

	
	/**
	 * Replaces any pending cleanup task with a new one due in timeoutInterval milliseconds, but
	 * does nothing while a hold timer is pending. The queue lock is reentrant, so callers already
	 * holding it, such as putCommsvcEvent, can call this.
	 */
	private void startSessionTimeoutTimer(int timeoutInterval) {
		if (logger.isLoggable(Level.FINEST))
    	{
			logger.entering(className,  "startSessionTimeoutTimer: timeoutInterval = " + timeoutInterval);
    	}
	
		synchronized(commsvcEventQueue) {
			if (clearHeldRequestTimerTask == null) {
				if ( sessionCleanupTimerTask != null){
					sessionCleanupTimerTask.cancel();
				}
				
				ceaSessionTimer.schedule(sessionCleanupTimerTask = new SessionCleanupTimerTask(), timeoutInterval);
			}
		}
		
		if (logger.isLoggable(Level.FINEST))
    	{
			logger.exiting(className,  "startSessionTimeoutTimer");
    	}
		
	}

	/**
	 * Work item keyed by the app session id; its doAsyncTask runs terminate on the enclosing
	 * CEASession. SessionCleanupTimerTask creates and dispatches it.
	 */
	private class SessionCleanupAsyncWork extends AsynchronousWork {
		
		private static final long serialVersionUID = -389589576390362143L;
	
		public SessionCleanupAsyncWork(String appSessionID) {		
			super(appSessionID);		
			if (logger.isLoggable(Level.FINEST))
	    	{
				logger.entering("SessionCleanupAsyncWork",  "Constructor++++++++++");
	    	}
			if (logger.isLoggable(Level.FINEST))
	    	{
				logger.exiting("SessionCleanupAsyncWork",  "Constructor");

	    	}
		}
		
		@Override
		public Serializable doAsyncTask() {
			if (logger.isLoggable(Level.FINEST))
	    	{
				logger.entering("SessionCleanupAsyncWork",  "doAsyncTask");
	    	}
			terminate();
			
			if (logger.isLoggable(Level.FINEST))
	    	{
				logger.exiting("SessionCleanupAsyncWork",  "doAsyncTask----------");
	    	}
			return null;
		}
	}

																							
	/**
	 * Fires on idle or termination timeout. Rather than calling terminate on the timer thread, it
	 * clears the outer task reference and dispatches SessionCleanupAsyncWork with the cached
	 * appSessionID. Exceptions are only logged, at FINEST.
	 */
	private class SessionCleanupTimerTask extends TimerTask {
		public void run() {
			if (logger.isLoggable(Level.FINEST))
	    	{
				if(appSession!=null) 
	    			logger.finest("Running SessionCleanupTimerTask at [" + System.currentTimeMillis() + "]: terminating session: " + appSession.getId());
				else
					logger.finest("Running SessionCleanupTimerTask at [" + System.currentTimeMillis() + "]: terminating null session");
	    	}
			
			try {
	
				if (sessionCleanupTimerTask != null){
					sessionCleanupTimerTask = null;
				}
				
				SessionCleanupAsyncWork asyncWork = new SessionCleanupAsyncWork(appSessionID);
				
				// terminate the session asynchronously through the SIP container
				asyncWork.dispatch(null);
				
			} catch (Exception e)
			{
				if (logger.isLoggable(Level.FINEST))
		    	{
					logger.finest("Exception occured while terminating CESSession: e = " + e.toString());
		    	}

			}

		}

		/**
		 * Each cancel increments the shared counter. When it passes 10000, Timer.purge removes
		 * cancelled tasks from the timer's queue and the count restarts at zero.
		 */
		@Override   
		public boolean cancel () {
			synchronized (ceaSessionTimer) {
				countCanceledTimerTasks++;
				
				if (countCanceledTimerTasks > 10000) {
					if (logger.isLoggable(Level.FINEST))
					{
						logger.finest("Purging ceaSessionTimer");
				}
					ceaSessionTimer.purge();	
					countCanceledTimerTasks = 0;
				}
			}
			
			return super.cancel();
		}
	}

	/**
	 * Ends a parked poll when maxRequestHoldTime passes with no event. It answers
	 * NO_DATA_AVAILABLE, completes the context, and clears the parked fields and its own
	 * reference. It does not schedule a new idle timer; terminate also runs it directly.
	 */
	private class ClearHeldRequestTimerTask extends TimerTask {
		public void run() {
			if (logger.isLoggable(Level.FINEST))
	    	{
				logger.finest("Running ClearHeldRequestTimerTask at [" + System.currentTimeMillis() + "]");
	    	}
			
			try {

				synchronized(commsvcEventQueue) {
					if( null != getEventAsyncContext)
					{					
						if (logger.isLoggable(Level.FINEST))
				    	{
							logger.finest("ClearHeldRequest maxRequestHoldTime expired for request with session[" + getEventHttpRequest.getSession() + "]");
				    	}

						/*
						 * Send Response for previous request
						 */
						
						CommRestResponse restResponse = new CommRestResponse ();	
						restResponse.setInfoMsg("maxRequestHoldTime expired");
						restResponse.setReturnCode(ReturnCode.NO_DATA_AVAILABLE);

						try {
							sendResponse (getEventHttpRequest, getEventHttpResponse, restResponse);
						}
						catch (IOException e) {
							FFDCFilter.processException ( e, className + ".ClearHeldRequest", "590", null);
						}
						
						getEventAsyncContext.complete();
						getEventAsyncContext  = null;
						getEventHttpRequest = null;
						getEventHttpResponse = null;
						clearHeldRequestTimerTask = null;
					}
					else {
						if (logger.isLoggable(Level.FINEST))
				    	{
							logger.finest("ClearHeldRequest maxRequestHoldTime expired with no outstanding request");

				    	}
					}
				}
	
			} 
			catch (Exception e) {
				FFDCFilter.processException ( e, className + ".ClearHeldRequest", "590", null);
			}
		}

		/**
		 * Same purge counting as SessionCleanupTimerTask.cancel.
		 */
		@Override
		public boolean cancel () {
			synchronized (ceaSessionTimer) {
				countCanceledTimerTasks++;
				
				if (countCanceledTimerTasks > 10000) {
					if (logger.isLoggable(Level.FINEST))
					{
						logger.finest("Purging ceaSessionTimer");
					}
					ceaSessionTimer.purge();	
					countCanceledTimerTasks = 0;
				}
			}
			
			return super.cancel();
		}

	}
	
	/**
	 * True only when a platform helper exists and reports z/OS; a missing helper counts as not
	 * z/OS.
	 */
	private boolean currentlyOnZ() {
		PlatformHelper ph = PlatformHelperFactory.getPlatformHelper();
		if (ph != null)
			return ph.isZOS();
		else {
			if (logger.isLoggable(Level.FINEST))
			{
				logger.finest("PlatformHelperFactory.getPlatformHelper() returned NULL!");
			}
			return false;
		}
	}

	/**
	 * Closes the CTI session and terminates the web collaboration session, clearing each reference
	 * before closing it so later calls skip it. A failure is recorded by FFDC and not rethrown,
	 * and a CTI failure skips the web collaboration step.
	 */
	private void shutdownMediaSessions () {
		if (logger.isLoggable(Level.FINEST))
    	{
			logger.entering(className,  "shutdownMediaSessions");
    	}
		
		try {
			if ( null != getCTISession()) 
			{
				CTISession tempSession = getCTISession();
				setCTISession(null);
				tempSession.closeSession();
			}
				
			if (null != getWebCollabSession()) 
			{
				WebCollabSession tempWCSession = getWebCollabSession();
				setWebCollabSession(null);
				tempWCSession.terminate();
			}			
		}	
		catch (Exception e) 
		{ 				
			FFDCFilter.processException ( e, className + ".terminate", "560", null);
			if (logger.isLoggable(Level.FINEST))
	    	{
				logger.finest("setTerminatePending: Exception : " + e.toString());
	    	}
		}
		 
		if (logger.isLoggable(Level.FINEST))
    	{
			logger.exiting(className,  "shutdownMediaSessions");
    	}

	}

	/**
	 * Replaces any nonce on forPeerCollaborationUri by dropping everything from the first
	 * "&nonce=" and appending the new one. E.g.
	 * "svc/collaborationSession?addressOfRecord=alice&nonce=a1" with "b2" becomes
	 * "svc/collaborationSession?addressOfRecord=alice&nonce=b2"; null just strips the old nonce.
	 */
	public void appendNonceToForPeerCollaborationUri(String nonceVal) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.entering(className,  "appendNonceToForPeerCollaborationUri: forPeerCollaborationUri=[" + forPeerCollaborationUri + "]");
		}
		forPeerCollaborationUri = forPeerCollaborationUri.split("&nonce=")[0];
		if (nonceVal != null) {
			forPeerCollaborationUri += "&nonce=" + nonceVal;
		}
		if (logger.isLoggable(Level.FINEST)) {
			logger.exiting(className,  "appendNonceToForPeerCollaborationUri: forPeerCollaborationUri=[" + forPeerCollaborationUri + "]");
		}
	}

}
