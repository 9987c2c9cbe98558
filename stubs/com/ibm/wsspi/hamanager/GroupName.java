/* Stand-in for the host server's high availability manager: a group, named by its properties. */
package com.ibm.wsspi.hamanager;

import java.util.Map;

public class GroupName {

    private final Map<String, String> properties;

    GroupName(Map<String, String> properties) {
        this.properties = Map.copyOf(properties);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof GroupName && ((GroupName) other).properties.equals(properties);
    }

    @Override
    public int hashCode() {
        return properties.hashCode();
    }
}
