/*
 * Carries one failure to NetworkResponseListener.onError: a title, the HTTP status (or -1 from
 * NetworkManager) and a message. Only the code and message have getters.
 */
package com.pridalor.sdk.net;

public class ErrorMessage {

    private final String errorTitle;
    private final int errorCode;
    private final String errorMessage;

    public ErrorMessage(String errorTitle, int errorCode, String errorMessage) {
        this.errorTitle = errorTitle;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
