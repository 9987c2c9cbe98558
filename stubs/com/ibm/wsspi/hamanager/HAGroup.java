/* Stand-in for the host server's high availability manager: this JVM's membership of a group. */
package com.ibm.wsspi.hamanager;

import com.ibm.wsspi.hamanager.datastack.DataStackException;
import com.ibm.wsspi.hamanager.datastack.MsgQoS;

public class HAGroup {

    private final GroupManager manager;
    final GroupName groupName;
    final GroupMemberId memberName;
    final HAGroupCallback callback;

    HAGroup(GroupManager manager, GroupName groupName, GroupMemberId memberName, HAGroupCallback callback) {
        this.manager = manager;
        this.groupName = groupName;
        this.memberName = memberName;
        this.callback = callback;
    }

    public GroupMemberId getMemberName() {
        return memberName;
    }

    public void sendMessage(MsgQoS qos, byte[] message) throws DataStackException, HAException {
        manager.send(this, qos, message);
    }

    public void leave() throws HAException {
        manager.leave(this);
    }
}
