/*
 * Names the exec commands with descriptions; the admin listing prints these names, while POST
 * commands go to the connector without a lookup here.
 */
package org.drareria.webservice.resources;

public enum ExecCommands {
    startTransaction("Start a transaction"),
    updateTransaction("Update a transaction"),
    finishTransaction("Finish a transaction"),
    exportData("Export TSE data into a tar file");

    private String desc;

    ExecCommands(String description) {
        this.desc = description;
    }

    public String getDescription() {
        return desc;
    }
}
