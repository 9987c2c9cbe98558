/* Stand-in for the host server's platform helper factory. */
package com.ibm.ws.util;

public class PlatformHelperFactory {

    public static PlatformHelper getPlatformHelper() {
        return new PlatformHelper();
    }
}
