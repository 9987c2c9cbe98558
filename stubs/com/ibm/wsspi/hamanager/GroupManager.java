/*
 * Stand-in for the host server's high availability group manager, within this JVM: a group holds the members that
 * joined it here. The first member is made active. Members are told on the manager's own thread, a moment after
 * joinGroup has returned, as the host's core group does it.
 */
package com.ibm.wsspi.hamanager;

import com.ibm.wsspi.hamanager.datastack.MsgQoS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class GroupManager {

    private static final long CALLBACK_DELAY_MILLIS = 100;

    private final Map<GroupName, List<HAGroup>> groups = new HashMap<GroupName, List<HAGroup>>();
    private final ScheduledExecutorService callbacks = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "ha-group-callbacks");
        thread.setDaemon(true);
        return thread;
    });
    private int joined = 0;

    public GroupName createGroupName(Map<String, String> properties) {
        return new GroupName(properties);
    }

    public synchronized HAGroup joinGroup(GroupName groupName, Map<Object, Object> properties, HAGroupCallback callback) {
        List<HAGroup> members = groups.computeIfAbsent(groupName, name -> new ArrayList<HAGroup>());
        HAGroup member = new HAGroup(this, groupName, new GroupMemberId("member" + ++joined), callback);
        members.add(member);
        if (members.size() == 1) {
            later(() -> callback.memberIsActivated(groupName, (context, result) -> { }, null));
        }
        GroupMemberId[] ids = members.stream().map(HAGroup::getMemberName).toArray(GroupMemberId[]::new);
        for (HAGroup each : members) {
            later(() -> each.callback.membershipChanged(groupName, ids));
        }
        return member;
    }

    synchronized void send(HAGroup sender, MsgQoS qos, byte[] message) {
        for (HAGroup member : groups.get(sender.groupName)) {
            if (member != sender || qos != MsgQoS.NORMAL_NOSELF) {
                later(() -> member.callback.onMessage(sender.memberName, message));
            }
        }
    }

    synchronized void leave(HAGroup member) {
        groups.get(member.groupName).remove(member);
    }

    private void later(Runnable callback) {
        callbacks.schedule(callback, CALLBACK_DELAY_MILLIS, TimeUnit.MILLISECONDS);
    }
}
