package com.soldanor.javameclient.midp;

/**
 * The state of a message sent through {@link LSClient#sendMessage(String)}: it holds the code and
 * the message of the server's error answer, once one has come.
 */
public class MessageState {

    private int errorCode = 0;
    private String errorMessage = null;

    synchronized void setError(int code, String message) {
        this.errorCode = code;
        this.errorMessage = message;
    }

    /**
     * @return the error code the server answered, 0 while no error came.
     */
    public synchronized int getErrorCode() {
        return errorCode;
    }

    /**
     * @return the error message the server answered, null while no error came.
     */
    public synchronized String getErrorMessage() {
        return errorMessage;
    }
}
