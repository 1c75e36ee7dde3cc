package com.sollenor.tasks2.sign.models;

/**
 * The ControlCode response, filled by Gson under these field names.
 */
public class DlxControlCode {

    private boolean Success;
    private String ControlCode;
    private String Message;

    public boolean isSuccess() {
        return Success;
    }

    public String getControlCode() {
        return ControlCode;
    }

    public String getMessage() {
        return Message;
    }
}
