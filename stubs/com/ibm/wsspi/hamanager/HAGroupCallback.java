/* Stand-in for the host server's high availability manager: what a group member is told. */
package com.ibm.wsspi.hamanager;

public interface HAGroupCallback {

    void memberIsActivated(GroupName groupName, AsynchOperationComplete callback, Object callbackContext);

    void membershipChanged(GroupName groupName, GroupMemberId[] ids);

    void onMessage(GroupMemberId id, byte[] message);
}
