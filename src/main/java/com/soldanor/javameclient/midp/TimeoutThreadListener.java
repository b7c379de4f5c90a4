package com.soldanor.javameclient.midp;

/**
 * Receives the end of a {@link TimeoutThread}'s wait.
 */
interface TimeoutThreadListener {

    /**
     * @param data the object the TimeoutThread was created with
     */
    void onTimeoutReached(Object data);
}
