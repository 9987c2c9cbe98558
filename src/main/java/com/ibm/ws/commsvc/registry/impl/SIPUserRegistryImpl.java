/*
 * Keeps a cluster-wide map from SIP addresses of record to encoded URIs, held only on the one
 * server that is the active member of a high-availability group. Other servers reach that map
 * through custom SIP requests (IBMUSERREGISTER, IBMUSERLOOKUP) sent to the active member's URI,
 * and the replies come back through the doIBM*Response handlers, which finish the work through the
 * user callback. Which server is active is set by group activation callbacks, by serialized group
 * messages sent between members, or by an IBMCEASETCOORDINATOR request. init must run before
 * getInstance returns anything, and stop resets the singleton so a later init builds a new one.
 */
package com.ibm.ws.commsvc.registry.impl;

import com.ibm.ws.commsvc.registry.SIPUserRegistry;
import com.ibm.ws.commsvc.registry.SIPUserRegistryCallback;
import com.ibm.ws.util.PlatformHelper;
import com.ibm.ws.util.PlatformHelperFactory;
import com.ibm.wsspi.hamanager.AsynchOperationComplete;
import com.ibm.wsspi.hamanager.GroupManager;
import com.ibm.wsspi.hamanager.GroupMemberId;
import com.ibm.wsspi.hamanager.GroupName;
import com.ibm.wsspi.hamanager.HAException;
import com.ibm.wsspi.hamanager.HAGroup;
import com.ibm.wsspi.hamanager.HAGroupCallback;
import com.ibm.wsspi.hamanager.HAParameterRejectedException;
import com.ibm.wsspi.hamanager.corestack.CoreStack;
import com.ibm.wsspi.hamanager.datastack.DataStackException;
import com.ibm.wsspi.hamanager.datastack.MsgQoS;
import com.ibm.wsspi.runtime.service.WsServiceRegistry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipFactory;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipSession;
import javax.servlet.sip.SipURI;

/**
 * Process-wide singleton that acts as registry API, group-membership listener and expiry listener
 * for its own entries at once; the SIP servlet is expected to route the custom requests and
 * responses to the doIBM* methods.
 */
public class SIPUserRegistryImpl implements SIPUserRegistry, HAGroupCallback, SIPRegistryEntryListener {
	
    /** -----------------------------------------------------------------------------------------------
    /*   Class Variables
     -----------------------------------------------------------------------------------------------*/
    private static String componentName = SIPUserRegistryImpl.class.getName();
    private static Logger logger = Logger.getLogger(componentName);
    private static String className = SIPUserRegistryImpl.class.getSimpleName();
    /**
     * Shared instance created by init and cleared by stop; getInstance returns null outside that
     * window.
     */
    private static SIPUserRegistryImpl registry = null;
    private static PlatformHelper helper = null;
    /**
     * Marker searched in a coordinator URI by doIBMCEASetCoordinator to pick out the server part
     * that is compared with localURI.
     */
    private static String serverString = "ibmsid=";
    /**
     * Lock used only to make creation of the singleton atomic in init.
     */
    private static Object syncObject = new Object();

	
	
    /** -----------------------------------------------------------------------------------------------
    /*   Instance Variables
     -----------------------------------------------------------------------------------------------*/

    private SIPUserRegistryCallback userCallback = null;
    private GroupName groupName = null;
    private HAGroup haGroup = null;
    private String localURI = null;
    private SipFactory sipFactory = null;
    /**
     * Starts true, so a server acts as the holder of the map until a group message or a
     * set-coordinator request says another member is active.
     */
    private boolean activeMember = true;
    /**
     * Group id of the member believed active; compared with sender ids in onMessage to ignore
     * repeats and with localMemberID in membershipChanged.
     */
    private GroupMemberId activeMemberID = null;
    /**
     * SIP URI that register and lookup requests are sent to while this server is not active; null
     * until some coordinator is announced.
     */
    private String activeMemberURI = null;
    /**
     * Net count of registerUser minus unregisterUser calls on this server, whether or not the
     * request reached the active member; only a count above zero triggers failoverOccurred.
     */
    private int localRegistrations = 0;
    /**
     * Address of record to entry map; every access locks on the map itself because SIP handlers,
     * the HA callbacks and entry expiry can touch it from different threads.
     */
    private HashMap<String, SIPRegistryEntry> registrationMap = new HashMap<String, SIPRegistryEntry>();
    private SipApplicationSession localAppSession = null;
    /**
     * Membership list from the previous membershipChanged call, used to spot members that joined
     * since then; null before the first call.
     */
    private GroupMemberId[] membersOfHAGroup = null;
    private GroupMemberId localMemberID = null;
    /**
     * Set to true only when the Core Stack cannot be obtained; the join attempt in the constructor
     * runs before that can happen.
     */
    private boolean standAlone = false;
    private String servletName = null;
    
    /** -----------------------------------------------------------------------------------------------
    /*   Class Constants
     -----------------------------------------------------------------------------------------------*/
    private static final short OPERATION_NEW_ACTIVE_MEMBER = 1;
    
	
	/**
	 * Creates the singleton on first call under syncObject; later calls ignore all their arguments
	 * and return the existing instance, so the first caller's cluster name, URI and callback win.
	 */
	public static SIPUserRegistryImpl init(String clusterName, SipURI localURI, SipFactory factory, String servletName, SIPUserRegistryCallback callback) {
		
		if (logger.isLoggable(Level.FINEST)) 
			logger.entering(className, "init - 1.13");

		synchronized (syncObject) {
			if (registry == null){
				registry = new SIPUserRegistryImpl(clusterName, localURI, factory, servletName, callback);
			}
		}
		
		if (logger.isLoggable(Level.FINEST))
			logger.exiting(className, "init");
		
		return registry; 

	}

	
	
	/**
	 * Returns the instance made by init, or null if init has not run or stop has since cleared it.
	 */
	public static SIPUserRegistryImpl getInstance() {
		
		return registry; 

	}
	
	
	
	/**
	 * Builds the local contact URI, then joins the cluster's HA group unless the platform helper
	 * reports z/OS; the group join registers this object as the group callback, so activation and
	 * message callbacks can arrive before the constructor returns.
	 */
	SIPUserRegistryImpl(String clusterName, SipURI tempLocalURI, SipFactory factory, String servletName, SIPUserRegistryCallback callback) {
		
		if (logger.isLoggable(Level.FINEST))
			logger.entering(className, "constructor");
		
		//  make note of the servlet that is calling us.  we'll use this when creating/sending a sip request in the future
		this.servletName = servletName;

		//  save the userCallback callback object
		userCallback = callback;

		//  save the SipFactory
		sipFactory = factory;
		
		//  determine the local URI
		if (localAppSession ==  null) {
			// A dedicated application session is created so the local URI can be encoded to route
			// incoming requests back to it.
			localAppSession = factory.createApplicationSession();
			localAppSession.setExpires(0);
			// Copies user, host and port of the given URI and forces TCP transport; for example
			// user "reg" on host h, port 5060 gives a URI like sip:reg@h:5060;transport=tcp plus
			// the session parameter added by encodeURI.
			SipURI tempAppSessionURI = factory.createSipURI(tempLocalURI.getUser(), tempLocalURI.getHost());
			tempAppSessionURI.setPort(tempLocalURI.getPort());
			tempAppSessionURI.setTransportParam("tcp");
			localAppSession.encodeURI(tempAppSessionURI);
			// The string form, including the encoding added above, is what other members receive
			// as the address for IBM requests.
			localURI = tempAppSessionURI.toString();
			if (logger.isLoggable(Level.FINE))
				logger.fine("localURI =   " + localURI);
		}
		
		//  obtain our local servers OS name so we know if we are running on ZOS
		if (helper == null) {
			try {
				// A failure here leaves helper null, which the test below treats as not z/OS, so
				// the group join is still tried.
				helper = PlatformHelperFactory.getPlatformHelper();	
			}
			catch (Exception exception) {
				if (logger.isLoggable(Level.FINE))
					logger.fine("Unable to determine local OS");
			}
		}
		
		//  the users registration information is synchronized across the cluster through an HAGroup,
		//  unless our local server is running on native ZOS environment or we run in a stand-alone mode
		if ((helper == null || !helper.isZOS()) && !standAlone) {

			GroupManager groupManager = null;
			CoreStack coreStack = null;
			try {
				//  acquire the Core Stack
				coreStack = (CoreStack)WsServiceRegistry.getService(this, CoreStack.class);
				
				//  acquire the HA Group Manager
				groupManager = coreStack.getGroupManager();
				if (groupManager == null)
					if (logger.isLoggable(Level.FINE))
						logger.fine("GroupManager is null. failed getting the group manager");
			}
			catch (Exception e) {
				// When the Core Stack lookup fails, groupManager stays null and the join below
				// fails inside its own catch, leaving haGroup and localMemberID null.
				standAlone = true;
				if (logger.isLoggable(Level.FINE))
					logger.fine("exception accessing Core Stack:  " + e);
			}
			
			try {

				//  try to join our HAGroup to create the SIPUserRegistry group
				HashMap<String, String> properties = new HashMap<String, String>(3);
				// These three properties form the group name; every server passing the same
				// cluster name lands in the same group, and the one-of-N policy lets one member be
				// activated at a time.
				properties.put("Cluster", clusterName);
				properties.put("WMContextRoot", "SIPUserRegistry");
				properties.put("policy", "DefaultNoQuorumOneOfNPolicy");

				groupName = groupManager.createGroupName(properties);
				// Passing this as the callback is what routes memberIsActivated, membershipChanged
				// and onMessage to this instance.
				haGroup = groupManager.joinGroup(groupName, new HashMap<Object, Object>(), this);

				localMemberID = haGroup.getMemberName();
				
			    if (logger.isLoggable(Level.FINE))
			        logger.fine("Successfully joined HAGroup:  " + clusterName);	

			}
			catch (Exception e) {
				if (logger.isLoggable(Level.FINE))
					logger.fine("unexpected exception: " + e);
			}
			
		}
		
		if (logger.isLoggable(Level.FINEST))
			logger.exiting(className, "constructor");
		
	}

	
	
	public void stop() {
		
		if (logger.isLoggable(Level.FINE))
			logger.fine("Leaving the HAGroup");
		
		// haGroup is cleared before leaving, so the group reference is dropped even if leave
		// throws.
		HAGroup tempHAGroup = haGroup;
		haGroup = null;
		
		// If leave throws, the singleton, callback and map below are not reset; only the exception
		// is logged.
		try {
			//  there is no HAGroup to leave on ZOS, in stand-alone mode or after a failed join
			if (tempHAGroup != null)
				tempHAGroup.leave();
			
			//  null our objects
			registry = null;
			userCallback = null;

			//  clear the registration map
			synchronized (registrationMap) {
				registrationMap.clear();
			}
		}
		catch (Exception e) {
			if (logger.isLoggable(Level.FINE))
				logger.fine("excepion leaving the HAGroup: " + e);			
		}
		
	}
	
	
	
	/**
	 * On the active member the entry is stored and registrationComplete fires before returning
	 * true; elsewhere an IBMUSERREGISTER request carrying "aor,encodedURI" goes to the active
	 * member, false is returned, and completion arrives later in doIBMUserRegisterResponse.
	 */
	public boolean registerUser(SipApplicationSession appSession, String aor, String encodedURI) {
		
		if (logger.isLoggable(Level.FINEST)) 
			logger.entering(className, "registerUser: AOR = " + aor + "   encodedURI = " + encodedURI);
		
		boolean result = false;
		
		localRegistrations++;
		
		if (activeMember) {
			// The same comma body the remote path sends, so a local call and a forwarded request
			// update the map through the same parser.
			parseRegistrationBody(aor + "," + encodedURI);
			result = true;
			userCallback.registrationComplete(aor, encodedURI);
		} else {
			if (logger.isLoggable(Level.FINE))
				logger.fine("Sending request to coordinator");			
			try {

				// The caller's application session is used for the request, and the session
				// handler is set to the servlet name so the reply is dispatched to that servlet.
				SipServletRequest request = sipFactory.createRequest(appSession, "IBMUSERREGISTER", localURI, activeMemberURI);

				request.getSession().setHandler(servletName);
				request.setContent(aor + "," + encodedURI, "application/octet-stream");
				request.send();
				
			}
			catch (Exception e) {
				if (logger.isLoggable(Level.FINE))
					logger.fine("unexpected exception creating and sending a SIP request: " + e);
			}
		}
		
		if (logger.isLoggable(Level.FINEST))
			logger.exiting(className, "registerUser");
		
		return result;
		
	}
	
	
	
	/**
	 * The body "aor," has a single token, which parseRegistrationBody treats as a removal; no
	 * callback is made on either path, and the remote path returns false.
	 */
	public boolean unregisterUser(SipApplicationSession appSession, String aor) {
		
		if (logger.isLoggable(Level.FINEST)) 
			logger.entering(className, "unregisterUser");
		
		boolean result = false;
		
		localRegistrations--;
		
		if (activeMember) {
			parseRegistrationBody(aor + ",");
			result = true;
		} else {
			try {

				SipServletRequest request = sipFactory.createRequest(appSession, "IBMUSERREGISTER", localURI, activeMemberURI);
				request.setContent(aor + ",", "application/octet-stream");
				request.getSession().setHandler(servletName);
				request.send();
				
			}
			catch (Exception e) {
				if (logger.isLoggable(Level.FINE))
					logger.fine("exception while creating and sending a SIP request: " + e);
			}
		}
		
		if (logger.isLoggable(Level.FINEST))
			logger.exiting(className, "unregisterUser");
		
		return result;
		
	}
	
	
	
	/**
	 * On the active member the lookup is answered at once, both by return value and through
	 * encodedURIRetrieved, with null for an unknown address; otherwise an IBMUSERLOOKUP request is
	 * sent, null is returned, and the answer reaches the callback through doIBMUserLookupResponse.
	 */
	public String requestEncodedURI(SipApplicationSession appSession, String aor) {

		SIPRegistryEntry entry = null;
		String encodedURI = null;

		if (logger.isLoggable(Level.FINE))
			logger.fine("requestEncodedURI:   activeMember =" + activeMember);

		if (activeMember) {
			synchronized (registrationMap) {
				entry = registrationMap.get(aor);
			}
			if (entry != null)
				encodedURI = entry.getEncodedURI();
			userCallback.encodedURIRetrieved(aor, encodedURI);
			

		} else {
			try {
				
				if (logger.isLoggable(Level.FINE))
					logger.fine("requestUser: 1  appSession = " + appSession + "    localURI = " + localURI + "   activeMemberURI = " + activeMemberURI);
				SipServletRequest request = sipFactory.createRequest(appSession, "IBMUSERLOOKUP", localURI, activeMemberURI);

				request.getSession().setHandler(servletName);
				request.setContent(aor, "application/octet-stream");

				request.send();
				
			}
			catch (Exception e) {
				if (logger.isLoggable(Level.FINE))
					logger.fine("exception while creating and sending a SIP request:: " + e);
			}
		}

		return encodedURI;
	}
	
	
	
	/**
	 * Only logged; activation itself is handled in memberIsActivated.
	 */
	public void memberMayActivate(GroupName groupName) {

		if (logger.isLoggable(Level.FINE))
			logger.fine("memberMayActivate: ");
		
	}

	

	public void memberMayActivateCancelled(GroupName groupName) {
		if (logger.isLoggable(Level.FINE))
			logger.fine("memberMayActivateCancelled: ");
		
	}

	

	/**
	 * Called when the HA manager activates this member: it marks itself active, announces its URI
	 * to the other members (NOSELF, so this member does not get its own message), confirms
	 * activation, and tells the callback about the failover if it has registrations.
	 */
	public void memberIsActivated(GroupName groupName, AsynchOperationComplete callback, Object callbackContext) {
		
		if (logger.isLoggable(Level.FINEST))
			logger.entering(className, "memberIsActivated: ");
		
		activeMember = true;
		activeMemberURI = localURI;
		activeMemberID = localMemberID;
		
		sendMsg(OPERATION_NEW_ACTIVE_MEMBER, localURI, MsgQoS.NORMAL_NOSELF);
		
		try {
			
			// Completing the asynchronous operation reports the activation as done to the HA
			// manager.
			callback.success(callbackContext, null);
			
		} catch (HAParameterRejectedException e ) {

			if (logger.isLoggable(Level.FINE))
				logger.fine("error.exception.ha.param.reject:  " + e);
			
		}

		if (localRegistrations > 0) {
			if (logger.isLoggable(Level.FINE))
				logger.fine("issuing failoverOccurred call");
			userCallback.failoverOccurred();
		}

		
		if (logger.isLoggable(Level.FINEST))
			logger.exiting(className, "memberIsActivated: ");
		
	}

	

	/**
	 * Only acknowledges deactivation; activeMember stays as it is until another member's
	 * announcement or a set-coordinator request changes it.
	 */
	public void memberDeactivate(GroupName groupName, AsynchOperationComplete callback, Object callbackContext) {

		if (logger.isLoggable(Level.FINEST))
			logger.entering(className, "memberDeactivate: ");

		try {
			
			callback.success(callbackContext, null);
			
		} catch (HAParameterRejectedException e) {

			if (logger.isLoggable(Level.FINE))
				logger.fine("unexpected exception calling -success:  " + e);			
			
		}

		if (logger.isLoggable(Level.FINEST))
			logger.exiting(className, "memberDeactivate: ");
		
	}

	

	/**
	 * Only the active member reacts: if any ids are not in the previous list it resends its URI so
	 * newcomers learn where to send requests. The stored list is updated on every call, so each
	 * member counts as new only once.
	 */
	public void membershipChanged(GroupName groupName, GroupMemberId[] ids) {
		
		if (logger.isLoggable(Level.FINEST))
			logger.entering(className, "membershipChanged: ");
		
		// localMemberID is the receiver of equals, so it must have been set by a successful join
		// before this callback runs.
		if (localMemberID.equals(activeMemberID)) {
			GroupMemberId[] newMembers = findNewMembers(ids);
			if (newMembers != null) {
				if (logger.isLoggable(Level.FINE))
					logger.fine("membershipChanged:  newMembers [" + newMembers.toString() + "]");

				sendMsg(OPERATION_NEW_ACTIVE_MEMBER, localURI, MsgQoS.NORMAL_NOSELF);
			}
		}

		membersOfHAGroup = ids;
		
		if (logger.isLoggable(Level.FINEST))
			logger.exiting(className, "membershipChanged: ");
		
	}

	

	public boolean isAlive(GroupName groupName) {
		
		return true;
		
	}

	

	/**
	 * Decodes what msgToByteArray wrote: a short operation code followed by one serialized object,
	 * which for a new active member is that member's URI string.
	 */
	public void onMessage(GroupMemberId id, byte[] arr) {
		
		if (logger.isLoggable(Level.FINEST))
			logger.entering(className, "onMessage: ");
		
		try {
			ByteArrayInputStream bin = new ByteArrayInputStream(arr);
			ObjectInputStream oin = new ObjectInputStream(bin);
			
			short operation = oin.readShort();

			Object obj = oin.readObject();

			switch (operation) {
				case OPERATION_NEW_ACTIVE_MEMBER:
					//  we are already aware of this active member
					if (id.equals(activeMemberID)) {
						break;
					} else {
						//  the active member has changed
						activeMember = false;
						activeMemberID = id;
						activeMemberURI = (String)obj;

						if (logger.isLoggable(Level.FINE))
							logger.fine("OPERATION_NEW_ACTIVE_MEMBER:  new active member = " + activeMemberURI);
						
						//  inform the callback that a failover has occurred
						if (localRegistrations > 0) {
							if (logger.isLoggable(Level.FINE))
								logger.fine("issuing failoverOccurred call");
							userCallback.failoverOccurred();
						}
					}
					break;
				default:
					if (logger.isLoggable(Level.FINE))
						logger.fine("Invalid operation requested = " + operation);
					break;
			}
		} catch (Exception e) {
			// Any decoding or cast failure is logged and the message is dropped, leaving the
			// current active member unchanged.
			if (logger.isLoggable(Level.FINE))
				logger.fine("exception processing message: " + e);						
		}
		
		if (logger.isLoggable(Level.FINEST))
			logger.exiting(className, "onMessage: ");
		
	}
	
	

	/**
	 * Runs on the active member for an incoming IBMUSERREGISTER: applies the "aor,encodedURI" or
	 * "aor," body to the map and echoes the same body in a 200 OK, so the sender can complete with
	 * the same values.
	 */
	public void doIBMUserRegister(SipServletRequest req) throws ServletException, IOException {
		
		if (logger.isLoggable(Level.FINEST))
			logger.entering(className, "doIBMUserRegister");
		
		String bodyString = new String(req.getRawContent());

		parseRegistrationBody(bodyString);

		SipServletResponse response = req.createResponse(SipServletResponse.SC_OK);
		response.setContent(bodyString, "application/octet-stream");
		response.send();

		SipSession session = req.getSession();
		// Invalidated after the reply is sent; each register exchange uses its own session.
		session.invalidate();
		
		if (logger.isLoggable(Level.FINEST))
			logger.exiting(className, "doIBMUserRegister");
		
	}
	
	
	
	/**
	 * Answers an IBMUSERLOOKUP on the active member with "aor,encodedURI", or "aor," when the
	 * address is unknown or has no URI, the shape that doIBMUserLookupResponse parses.
	 */
	public void doIBMUserLookup(SipServletRequest request) throws ServletException, IOException {
		
		if (logger.isLoggable(Level.FINEST))
			logger.entering(className, "doIBMUserLookup");
		
		request.getContent();
		String key = new String(request.getRawContent());
		SIPRegistryEntry value = null;
		
		synchronized (registrationMap) {
			value = registrationMap.get(key);
		}
		
		SipServletResponse response = request.createResponse(SipServletResponse.SC_OK);
		String responseString = null;
		if (value == null || value.getEncodedURI() == null) {
			responseString = key + ",";
		} else {
			responseString = key + "," +  value.getEncodedURI();
		}
		
		response.setContent(responseString, "application/octet-stream");
		response.send();
		
		SipSession session = request.getSession();
		session.invalidate();

		if (logger.isLoggable(Level.FINEST))
			logger.exiting(className, "doIBMUserLookup");
		
	}
	
	
	
	/**
	 * Handles an IBMCEASETCOORDINATOR request whose content is the new coordinator's URI; this
	 * server becomes active only if its own localURI contains the server part taken from that URI.
	 */
	public void doIBMCEASetCoordinator(SipServletRequest request) throws ServletException, IOException {
		
		if (logger.isLoggable(Level.FINEST))
			logger.entering(className, "doIBMCEASetCoordinator");
		
		String key = (String)request.getContent();
		
        // Takes the text after the last "ibmsid=" and cuts it at the first underscore, so
        // "…;ibmsid=abc_1" yields "abc".
        int tempIndex = key.lastIndexOf(serverString);
        String tempString = key.substring(tempIndex + serverString.length());
        if (tempString.contains("_"))
            tempString = tempString.substring(0,tempString.indexOf("_"));
        
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("localURI = " + localURI);
			logger.fine("tempString = " + tempString);
			logger.fine("new Coordinator = " + key);
		}

        if (localURI.contains(tempString)) {
        	activeMember = true;
        } else {
        	activeMember = false;
        }

        // Stored even when this server is the one chosen, so activeMemberURI then holds the given
        // URI rather than localURI.
        activeMemberURI = key;

        if (logger.isLoggable(Level.FINE))
			logger.fine("activeMember = " + activeMember);

        SipServletResponse response = request.createResponse(SipServletResponse.SC_OK);
		response.send();
		
		if (localRegistrations > 0) {
			if (logger.isLoggable(Level.FINE))
				logger.fine("issuing failoverOccurred call");
			userCallback.failoverOccurred();
		}

		if (logger.isLoggable(Level.FINEST))
			logger.exiting(className, "doIBMCEASetCoordinator");

	}
	
	
	
	/**
	 * For a 200 reply, splits "aor,encodedURI" and passes the parts to encodedURIRetrieved; a
	 * reply of "aor," gives a null URI. Other statuses reach no callback, and the session is
	 * invalidated either way.
	 */
	public void doIBMUserLookupResponse(SipServletResponse response) throws ServletException, IOException {
		
		if (logger.isLoggable(Level.FINEST))
			logger.entering(className, "doIBMUserLookupResponse");
		
		if (response.getStatus() == SipServletResponse.SC_OK) {
			StringTokenizer tokenizer = new StringTokenizer(new String(response.getRawContent()), ",");
			String aor = tokenizer.nextToken();
			String encodedURI = null;
			if (tokenizer.hasMoreTokens())
				encodedURI = tokenizer.nextToken();
			userCallback.encodedURIRetrieved(aor, encodedURI);
		}
		
		response.getSession().invalidate();
		
		if (logger.isLoggable(Level.FINEST))
			logger.exiting(className, "doIBMUserLookupResponse");

	}
	
	
	
	/**
	 * Mirrors the lookup reply: a 200 echo of the register body calls registrationComplete, with a
	 * null URI when the body was an unregister "aor,".
	 */
	public void doIBMUserRegisterResponse(SipServletResponse response) throws ServletException, IOException {
		
		if (logger.isLoggable(Level.FINEST))
			logger.entering(className, "doIBMUserRegisterResponse");

		if (response.getStatus() == SipServletResponse.SC_OK) {
			StringTokenizer tokenizer = new StringTokenizer(new String(response.getRawContent()), ",");
			String aor = tokenizer.nextToken();
			String encodedURI = null;
			if (tokenizer.hasMoreTokens())
				encodedURI = tokenizer.nextToken();
			userCallback.registrationComplete(aor, encodedURI);
		}

		response.getSession().invalidate();
		
		if (logger.isLoggable(Level.FINEST))
			logger.exiting(className, "doIBMUserRegisterResponse");
		
	}
	
	
	
    /**
     * Reads the body as address/URI pairs: each full pair puts a new entry, and a lone last token
     * removes that address and stops. For example "a,u1,b" stores a→u1 then removes b, and an
     * empty body changes nothing.
     */
    private void parseRegistrationBody(String body) {
    	 
		boolean continueLoop = true;
		StringTokenizer t = new StringTokenizer(body, ",");
		while (t.hasMoreTokens() && continueLoop) {
			String key = t.nextToken();
			if (!t.hasMoreTokens()) {

				if (logger.isLoggable(Level.FINE))
					logger.fine("parseRegistrationBody: removing AOR from list:  " + key);

				continueLoop = false;
				SIPRegistryEntry entry = null;

				//  remove the user from our private list
				synchronized (registrationMap) {
					// Get and remove happen under one lock so the entry cleared below is the one
					// actually taken out of the map.
					entry = registrationMap.get(key);
					registrationMap.remove(key);
				}
				
				//  clear the removed entry
				if (entry != null)
					entry.clear();
				
			} else {
				String value = t.nextToken();

				if (logger.isLoggable(Level.FINE))
					logger.fine("parseRegistrationBody: creating AOR for: " + key + " with encodedURI: " + value);

				// Passing this as listener makes the entry call registrationExpired when it
				// expires; an existing entry under the same key is replaced here without being
				// cleared.
				SIPRegistryEntry entry = new SIPRegistryEntry(key, value, this);
				synchronized (registrationMap) {
					registrationMap.put(key, entry);
				}

			}
				
		}

    }



	/**
	 * Returns the ids not found in the previous membership list, or null if there are none; with
	 * no previous list, every id counts as new.
	 */
	private GroupMemberId[] findNewMembers(GroupMemberId[] ids) {

		if (logger.isLoggable(Level.FINEST))
			logger.entering(className, "findNewMembers:  " + new Object[]{ids});		

		ArrayList<GroupMemberId> newMembers = new ArrayList<GroupMemberId>();
		boolean found = false;
		for (int i = 0; i < ids.length; i++) {
			found = false;
			for (int j = 0; membersOfHAGroup != null && j < membersOfHAGroup.length; j++) {
				if (ids[i].equals(membersOfHAGroup[j]))
					found = true;
			}
			if (!found) {
				newMembers.add(ids[i]);
			}
		}
		
		if (logger.isLoggable(Level.FINEST))
			logger.fine("findNewMembers:  " + newMembers);

		if (newMembers.isEmpty())
			return null;
		
		return newMembers.toArray(new GroupMemberId[newMembers.size()]);
	}


	
	/**
	 * Removes whatever entry is currently stored under the address, without comparing it to the
	 * expired URI.
	 */
	public void registrationExpired(String aor, String encodedURI) {
		
		if (logger.isLoggable(Level.FINE))
			logger.fine("registration expired:   removing " + aor);

		synchronized (registrationMap) {
			registrationMap.remove(aor);
		}
		
	}

	

	/**
	 * Layout read back by onMessage: the short operation code, then the message object in Java
	 * serialization.
	 */
	private byte[] msgToByteArray(short operation, Object msg) throws IOException {

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bout);
		
		out.writeShort(operation);
		out.writeObject(msg);
		
		return bout.toByteArray();
	}

	

	/**
	 * Sends are best-effort: serialization and group errors are logged and swallowed, so callers
	 * never learn whether the announcement went out.
	 */
	private void sendMsg(short operation, Object msg, MsgQoS qos) {

		try {
			byte[] arr = msgToByteArray(operation, msg);
			haGroup.sendMessage(qos, arr);			

		} catch (IOException e) {

			if (logger.isLoggable(Level.FINE))
				logger.fine("error.exception.io.deserialize:  " + e);

		} catch (DataStackException e) {
			
			if (logger.isLoggable(Level.FINE))
				logger.fine("com.ibm.ws.sip.hamanagment.ha.SIPHAGroupCallback:  sendMsg [3] " + e.getMessage());			
			
		} catch (HAException e) {
			
			if (logger.isLoggable(Level.FINE))
				logger.fine("error.exception.ha:  " + e);
			
		}

	}

	

	/**
	 * Serializes one object to bytes, returning an empty array for null.
	 */
	public static byte[] getByteArray(Object _obj) throws IOException
	{
		byte[] byteArray = new byte[0];

		if (_obj != null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream objectOut = new ObjectOutputStream(bos);
			objectOut.writeObject(_obj);
			byteArray = bos.toByteArray();
		}

		return byteArray;
	}

}
