/* Stand-in for the host server's group messaging: the quality of service of a message. */
package com.ibm.wsspi.hamanager.datastack;

public enum MsgQoS {
    /** Delivered to every other member of the group, not to the sender. */
    NORMAL_NOSELF
}
