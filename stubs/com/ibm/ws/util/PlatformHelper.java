/* Stand-in for the host server's platform helper: z/OS is told by the os.name property. */
package com.ibm.ws.util;

public class PlatformHelper {

    public boolean isZOS() {
        return System.getProperty("os.name").contains("z/OS");
    }
}
