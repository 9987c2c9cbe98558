/* Stand-in for the host server's installed product record: its id and version. */
package com.ibm.websphere.product;

public class WASProductInfo {

    private final String id;
    private final String version;

    WASProductInfo(String id, String version) {
        this.id = id;
        this.version = version;
    }

    public String getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }
}
