package com.sollenor.tasks2.sign.models;

/**
 * The Sign and FinalizeSigning response, filled by Gson under these field names.
 */
public class DlxSigningResult {

    private boolean Success;
    private String Message;

    public boolean isSuccess() {
        return Success;
    }

    public String getMessage() {
        return Message;
    }
}
