/* Stand-in for the host server's high availability manager: a member of a group. */
package com.ibm.wsspi.hamanager;

public class GroupMemberId {

    private final String name;

    GroupMemberId(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof GroupMemberId && ((GroupMemberId) other).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
