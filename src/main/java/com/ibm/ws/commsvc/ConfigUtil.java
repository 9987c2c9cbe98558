package com.ibm.ws.commsvc;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.websphere.product.WASDirectory;
import com.ibm.websphere.product.WASProductInfo;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.wsspi.runtime.config.ConfigObject;
import com.ibm.wsspi.runtime.config.ConfigScope;
import com.ibm.wsspi.runtime.config.ConfigService;
import com.ibm.wsspi.runtime.service.WsServiceRegistry;

import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigUtil  {

	//Tracing facilities
	private static final TraceComponent tc = Tr.register(ConfigUtil.class, "CEA", "com.ibm.ws.commsvc.resources.commsvc");
	private static String className = ConfigUtil.class.getSimpleName();
	private static Logger logger = Logger.getLogger(ConfigUtil.class.getName());

	//default config file names
	private static String CEA_CONFIG_FILE_NAME = "cea-extension.xml"; 

	public static String clusterName = null;
	public static String cellName = null;

	// these settings are getting overridden by values from the cea-extension.xml
	private List ceaSettingsList;
	private String telephonyAccessMethod;
	private String gatewayAddress;
	private int gatewayPort;
	private String gatewayProtocol;
	private String superUsername;
	
	private boolean extractUsernameFromRequest;
	private int maxRequestHoldTime;
	private String thirdPartyWSDLProvider;

	// custom properties note: there could be custom properties at the CEASettings level and then also within
	// the CTIGateway node or the Commsvc node.
	private Properties ceaSettingsCustomProperties;
	private Properties ctiGatewayCustomProperties;
	private Properties commsvcCustomProperties;
	
	// installed build version
	private String ceaVersion;

	/**
	 * Default Constructor.
	 * Loads and parses the CEA settings from cea-extension.xml and makes the values available to the
	 * rest of the app. Falls back to default values if the settings cannot be read.
	 */
	
	protected ConfigUtil() {

		logger.entering(className, " Constructor");
		boolean caughtException = false;

		// Any failure in these steps, including an empty settings list from get(0) or a missing
		// child node, is caught below and replaced by defaults. Fields that parseCEASettings had
		// already set before the failure are overwritten only where the fallback block sets them.
		try {
			// load the CEA configs - by setting ceaSettingsList
			getCeaSettingsList();

			// parse them into member variables
			parseCEASettings((ConfigObject) ceaSettingsList.get(0));

			// This runs after parsing, so it checks the configured address. It may also rewrite
			// that address with brackets, and any failure here also drops the constructor into the
			// default values below.
			validateGatewayAddr();

			// read the build version
			getCeaVersion();
			
		} catch (FileNotFoundException fnfe) {
			Tr.warning(tc, "CWSPA0001W");
			caughtException = true;
		} catch (Exception configException) {
			// the exception is not rethrown; defaults are used instead
			Tr.warning(tc, "CWSPA0002W", configException.getMessage());
			caughtException = true;
			FFDCFilter.processException(configException, className + ".constructor", "74", null);
		}

		// in the event the configs aren't created, lets at least set up the min params for the internal cti feature.
		if(caughtException) {
			telephonyAccessMethod = "SIP_CTI_GATEWAY";
			gatewayAddress = "localhost";
			gatewayPort = 5060;
			gatewayProtocol = "TCP";
			
			superUsername = "ceauser";
			extractUsernameFromRequest = false;
			maxRequestHoldTime = 30;
			thirdPartyWSDLProvider = "";
		}

		logger.exiting(className, " Constructor");
	}
	
	/**
	 * singleton instance, provided by getInstance()
	 */
	private static ConfigUtil _instance = null;
	
	/**
	 * Lazily creates the single instance under the class lock. The instance is assigned before
	 * logCeaSettings runs because that method only prints the settings once _instance is non-null.
	 */
	public synchronized static ConfigUtil getInstance() {

		if(null == _instance) {
			_instance = new ConfigUtil();
			_instance.logCeaSettings();
		}
		return _instance;
	}
	
	  // ================================================
	 //  ==== Public Getter Methods for the CEA settings
	// ===============================================
	
	/**
	 * @return the user specified telephonyAccessMethod property value
	 */
	public String getTelephonyAccessMethod() {
		return telephonyAccessMethod;
	}
	
	/**
	 * @return true if the user has chosen to use the SIP_CTI_GATEWAY as the access method
	 * false if the user has chosen any other one of the options provided.
	 */
	public boolean useCTItelephonyAccessMethod() {	
		// Exact, case-sensitive match against the same value used as the default access method.
		if ( telephonyAccessMethod.equals("SIP_CTI_GATEWAY") ) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * @return the value for the user specified gatewayAddress property
	 */
	public String getGatewayAddress() {
		return gatewayAddress;
	}
	
	/**
	 * @return the user specified property gatewayPort value
	 */
	public int getGatewayPort() {
		return gatewayPort;
	}
	
	/**
	 * @return gatewayProtocol value
	 */
	public String getGatewayProtocol() {
		return gatewayProtocol;
	}


	/**
	 * @return superUsername value
	 */
	public String getSuperUsername() {
		return superUsername;
	}

	public boolean isExtractUsernameFromRequest() {
		return extractUsernameFromRequest;
	}
	
	
	/**
	 * @return user specified value for the maxRequestHoldTime
	 */
	public int getMaxRequestHoldTime() {
		return maxRequestHoldTime;
	}
	
	public String getThirdPartyWSDLProvider() {
		return thirdPartyWSDLProvider;
	}
	
	public Properties getCeaSettingsCustomProperties() {
		return ceaSettingsCustomProperties;
	}
	
	public Properties getCtiGatewayCustomProperties() {
		return ctiGatewayCustomProperties;
	}
	
	public Properties getCommsvcCustomProperties() {
		return commsvcCustomProperties;
	}
	
	
	// from the CEA settings custom property "com.ibm.ws.commsvc.maxEventQueueSize"; -1 if unset or invalid
	public int getMaxEventQueueSize() {
		// This is recomputed on every call rather than cached, in a local so that concurrent calls
		// on the singleton do not see each other's -1. For example, a value of "abc" logs
		// CWSPA0003W and returns -1, and an absent property also gives -1.
		int maxEventQueueSize = -1;
		if (ceaSettingsCustomProperties != null) {
			String maxEventQueueSizeString = ceaSettingsCustomProperties.getProperty("com.ibm.ws.commsvc.maxEventQueueSize");
			if (null != maxEventQueueSizeString) {
				try {
					// The Integer is unboxed into the int. A value outside the int range
					// throws NumberFormatException, so it also ends as -1.
					maxEventQueueSize = new Integer(maxEventQueueSizeString);
					if(logger.isLoggable(Level.FINEST)) {
						logger.finest("getMaxEventQueueSize maxEventQueueSize set to [" + maxEventQueueSize + "]");
					}
				} catch (NumberFormatException nfe) {
					Tr.warning(tc, "CWSPA0003W", maxEventQueueSizeString);
					FFDCFilter.processException(nfe, className + ".getMaxEventQueueSize", "147", null);
					maxEventQueueSize = -1;
				}
			}
		}
		return maxEventQueueSize;
	} 
	
	
	  //  ====================================================================
	 //  ==== Internal Methods
	//  ====================================================================
	
	// Make sure we can actually resolve the Gateway Address IP
	private void validateGatewayAddr() throws Exception {

		logger.entering(className, "validateGatewayAddr");
		boolean exceptionThrown = false;
		try {
			/* Check if a valid Gateway Address has been provided by the user */
			InetAddress.getByName(gatewayAddress);

		} catch (Exception e) {
			// Resolution failure is rethrown with the address in the message, so the constructor
			// falls back to defaults.
			exceptionThrown = true;
			String message = "Gateway Address [" + gatewayAddress + "] is invalid.";
			throw new Exception(message, e);
		}
		
		/* we need to update the gatewayAddress if this will be used in the sip uri. */
		if ( ! exceptionThrown ) {
			/* If its a Ipv6 address the presence of two colons should suffice */
			if (gatewayAddress.indexOf(':') < gatewayAddress.lastIndexOf(':')) {
				logger.finest("gatewAddress contains 2 colons, must be IPV6");
				/* if two colons, put square brackets around it */
				if ( ! gatewayAddress.startsWith("[") && ! gatewayAddress.endsWith("]"))
					gatewayAddress = "[" + gatewayAddress + "]";
			}
		}
		
	
		logger.exiting(className, "validateGatewayAddr");
	}
	

	// simple method to spit the settings into the trace file to see what was parsed in
	public void logCeaSettings() {
		// Prints nothing useful until getInstance has assigned the singleton.
		if ( null != _instance ) {
			logger.finest( "CEASettings:");
			logger.finest( "   telephonyAccessMethod..........[" + telephonyAccessMethod +"]");
			logger.finest( "   ceaSettingsCustomProperties....[" + ceaSettingsCustomProperties +"]");
			logger.finest( "   CEASettings.CTIGateway:");
			logger.finest( "      gatewayAddress..............[" + gatewayAddress + "]");
			logger.finest( "      gatewayPort.................[" + gatewayPort + "]");
			logger.finest( "      gatewayProtocol.............[" + gatewayProtocol + "]");
			logger.finest( "      superUsername...............[" + superUsername +"]");
			logger.finest( "      extractUsernameFromRequest..[" + extractUsernameFromRequest +"]");
			logger.finest( "      ctiGatewayCustomProperties..[" + ctiGatewayCustomProperties + "]");
			logger.finest( "   CEASettings.Commsvc:");
			logger.finest( "      maxRequestHoldTime..........[" + maxRequestHoldTime + "]");
			logger.finest( "      thridPartyWSDLProvider......[" + thirdPartyWSDLProvider +"]");
			logger.finest( "      commsvcCustomProperties.....[" + commsvcCustomProperties + "]");
		} else {
			logger.finest( className +" ConfigUtil not instantiated yet");
		}
	}
	

	
	/***
	 * This method updates the private fields for the configuration based on the cea-extension.xml settings 
	 * @param ceaSettings
	 */
	private void parseCEASettings(ConfigObject ceaSettings){
		logger.entering(className, "parseCEASettings");


		ceaSettingsCustomProperties = parseProperties(ceaSettings.getObjectList("properties"));

		
		// Each read supplies the same default value that the constructor's fallback uses, so a
		// missing attribute and a failed load give matching values.
		telephonyAccessMethod = ceaSettings.getString("telephonyAccessMethod", "SIP_CTI_GATEWAY");
		
		// get the CTI child node
		ConfigObject ctiGateway = ceaSettings.getObject("ctiGateway");
		gatewayAddress = ctiGateway.getString("gatewayAddress", "localhost");
		gatewayPort = ctiGateway.getInt("gatewayPort", 5060);
		gatewayProtocol = ctiGateway.getString("gatewayProtocol", "TCP");
		superUsername = ctiGateway.getString("superUsername", "ceauser");
		extractUsernameFromRequest  = ctiGateway.getBoolean("extractUsernameFromRequest", false);
		// grab all of the properties which were specific to the ctiGateway and parse them into a properties object
		ctiGatewayCustomProperties = parseProperties(ctiGateway.getObjectList("properties"));
		
		
		// get Commsvc information
		ConfigObject commsvc = ceaSettings.getObject("commsvc");
		maxRequestHoldTime = commsvc.getInt("maxRequestHoldTime", 30);
		thirdPartyWSDLProvider = commsvc.getString("thirdPartyWSDLProvider", "");
		commsvcCustomProperties = parseProperties(commsvc.getObjectList("properties"));

		logger.exiting(className, "parseCEASettings");
	}
	
	/**
	 * This is called for its side effect of filling ceaSettingsList. The documents are read from
	 * whichever scope getConfigScope chooses.
	 */
	public void getCeaSettingsList() throws Exception{
		logger.entering(className, "getCeaSettings");
		
		ConfigService configService = (ConfigService) WsServiceRegistry.getService(this, ConfigService.class);
		ConfigScope configScope = configService.getScope(getConfigScope(configService));
		ceaSettingsList = configService.getDocumentObjects(configScope, CEA_CONFIG_FILE_NAME);		
		
		logger.exiting(className, "getCeaSettings");
	}
	
	// scope 2 is the cluster scope, scope 4 the server scope
	private int getConfigScope(ConfigService configService) throws Exception{
		logger.entering(className, "getConfigScope");

		// Reads the first server.xml object at scope 4. An empty list throws here.
		List list = configService.getDocumentObjects(configService.getScope(4), "server.xml");
		ConfigObject configObject = (ConfigObject) list.get(0);
		
		// An absent attribute gives null: the server is not in a cluster.
		String clusterName = configObject.getString("clusterName", null);
		
		// Any non-empty string selects scope 2. Only null or "" selects scope 4.
		if ( clusterName != null && !clusterName.isEmpty() ){
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest(className 
								+ ".ConfigUtil.getConfigScope:Commsvc Config Root set to Cluster Scope; returning scope=" 
								+ 2);
			}
			return 2;
		} else {
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest(className 
								+ ".ConfigUtil.getConfigScope:Commsvc Config Root set to Server Scope; returning scope=" 
								+ 4);
			}
			return 4;
		}
		
	}
	


	
	/***
	 * This method is used by parseCEASettings() to parse the properties objects
	 * @param list
	 */
	private Properties parseProperties(List list) {
		logger.entering(className, "parseProperties"); 

		// A missing properties list yields null, not an empty Properties object, so callers of the
		// three getters must handle null.
		if (list == null) return null;
		
		Properties properties = new Properties();
		String name, value;
		
		Iterator i = list.iterator();
		while( i.hasNext() ) {
			ConfigObject cObject = (ConfigObject) i.next();
			// get the <property> name and value
			name = cObject.getString("name", "__null__");
			value = cObject.getString("value", "__null__");
			
			// When two properties share a name, the later one replaces the earlier one.
			properties.put(name, value);
		}

		logger.exiting(className, "parseProperties");
		
		return properties;
	}
	



	private String getClusterNameNonStatic() throws Exception {
		
		String clusterName = null;
		
		logger.entering(className, "getClusterName");
		
		ConfigService configService = (ConfigService) WsServiceRegistry.getService(this, ConfigService.class);
		List list = configService.getDocumentObjects(configService.getScope(4), "server.xml");
		ConfigObject configObject = (ConfigObject) list.get(0);
		
		// An absent attribute, or an empty string, gives a null cluster name.
		clusterName = configObject.getString("clusterName", null);
		
		if ( clusterName != null && !clusterName.isEmpty() ){
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest(className + "CEA APP is running in a cluster [" + clusterName + "]");
			}
		} else {
			clusterName = null;
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest(className + "CEA APP NOT running in a cluster.");
			}
		}
		
		return clusterName;
	}
	
	public static String getClusterName() {

		// The cached value is reused once it is non-null. A null result, or a failure that is only
		// logged, causes a new lookup on the next call.
		if ( clusterName == null ) {
			try {
				clusterName = ConfigUtil.getInstance().getClusterNameNonStatic();
			} catch (Exception e) {
				if (logger.isLoggable(Level.FINE)) {
					logger.fine(className + " Caught exception while trying to get clusterName");
				}
			}
		}
		
		return clusterName;
	}

	public static String getCellName() {
		// After the first successful lookup, the cell name is cached in a static field and the
		// admin service is not queried again.
		if ( cellName != null ) {
			return cellName;
		}
		
		AdminService as = AdminServiceFactory.getAdminService();
		cellName = as.getCellName();
		if ( tc.isDebugEnabled() ) {
			Tr.debug(tc, "cellName = [" + cellName + "]");
		}

		return cellName;
	}
	
	
	/**
	 * Read the installed build version
	 * @return String build version
	 */
	public String getCeaVersion() {
		if(ceaVersion == null) {
			// default version
			ceaVersion = "1.0.0.1";	
			
			 WASDirectory dir = new WASDirectory(System.getProperty("was.install.root"));
		     WASProductInfo[] prodInfo = dir.getWASProductInfoInstances();
	
		     for (int i = 0; i < prodInfo.length; i++)
		     {
		       // When more than one entry matches, the last matching entry's version wins.
		       if ("CEA".equals(prodInfo[i].getId())) {
		    	   ceaVersion = prodInfo[i].getVersion();
		       }
		     }	
		     if(logger.isLoggable(Level.FINEST)) {
		    	 logger.finest(className + "CEA version: " + ceaVersion);
		     }
		}
		return ceaVersion;
	}
	
}
