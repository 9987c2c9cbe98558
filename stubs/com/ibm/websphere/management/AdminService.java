/* Stand-in for the host server's admin service: the cell that this one server forms, named by the setting cea.cell.name. */
package com.ibm.websphere.management;

public class AdminService {

    public String getCellName() {
        return System.getProperty("cea.cell.name", "localCell");
    }
}
