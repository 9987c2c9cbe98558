/* Stand-in for the host server's admin service factory. */
package com.ibm.websphere.management;

public class AdminServiceFactory {

    public static AdminService getAdminService() {
        return new AdminService();
    }
}
