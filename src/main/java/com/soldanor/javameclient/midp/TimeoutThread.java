package com.soldanor.javameclient.midp;

/**
 * A thread that starts itself, waits the given time and then notifies its listener once,
 * handing back the data it was created with.
 */
class TimeoutThread extends Thread {

    private final long millis;
    private final Object data;
    private final TimeoutThreadListener listener;

    TimeoutThread(long millis, Object data, TimeoutThreadListener listener) {
        this.millis = millis;
        this.data = data;
        this.listener = listener;
        start();
    }

    public void run() {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ie) {
        }
        listener.onTimeoutReached(data);
    }
}
