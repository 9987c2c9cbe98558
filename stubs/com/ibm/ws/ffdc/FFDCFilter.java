/* Stand-in for the host server's first failure data capture: logs the exception with its source and probe ids. */
package com.ibm.ws.ffdc;

import java.util.logging.Level;
import java.util.logging.Logger;

public class FFDCFilter {

    private static final Logger logger = Logger.getLogger(FFDCFilter.class.getName());

    public static void processException(Throwable throwable, String sourceId, String probeId, Object callerThis) {
        logger.log(Level.INFO, "FFDC " + sourceId + " probe " + probeId, throwable);
    }
}
