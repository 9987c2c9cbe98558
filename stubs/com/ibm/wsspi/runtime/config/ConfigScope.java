/* Stand-in for the host server's configuration scope (2 cluster, 4 server); every scope reads the one configuration folder. */
package com.ibm.wsspi.runtime.config;

public class ConfigScope {
}
