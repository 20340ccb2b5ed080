/*
 * Lists the outcomes of a web service call, each pairing a fixed numeric code with a readable
 * message.
 */
package org.drareria.webservice.resources;

public enum ReturnCodes {
    OK(0, "OK"),
    command_not_found(1, "Command not found"),
    exception_thrown(2, "An exception was thrown");

    private final int code;
    private final String message;

    ReturnCodes(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
