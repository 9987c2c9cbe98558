/* Stand-in for the host server's core group stack: gives its group manager. */
package com.ibm.wsspi.hamanager.corestack;

import com.ibm.wsspi.hamanager.GroupManager;

public class CoreStack {

    private final GroupManager groupManager = new GroupManager();

    public GroupManager getGroupManager() {
        return groupManager;
    }
}
