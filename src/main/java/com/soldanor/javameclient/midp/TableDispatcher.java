package com.soldanor.javameclient.midp;

import java.util.Vector;

/**
 * Turns the events the server sends for one table into calls to that table's listener.
 */
abstract class TableDispatcher {

    /**
     * The value of an unchanged field. It is compared by reference, so it is an instance of its own.
     */
    static final String UNCHANGED = new String("UNCHANGED");

    abstract void dispatchUpdate(Vector updates, int item);

    abstract void dispatchUnsubscription();

    abstract void dispatchEndOfSnapshot(int item);

    abstract void dispatchRawUpdatesLost(int item, int losts);

    abstract void dispatchControlError(int code, String msg);
}
