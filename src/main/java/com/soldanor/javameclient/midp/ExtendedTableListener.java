package com.soldanor.javameclient.midp;

/**
 * This is an interface that must be implemented by each specific object
 * that wants to receive useful notification about a Table for which it wants
 * to receive realtime events.<BR>
 *
 */
public interface ExtendedTableListener {

    // forwarded from TableDispatcher
    final static String UNCHANGED = TableDispatcher.UNCHANGED;

    /**Method used by the library to supply a new Real-Time event for an <I>Item</I>
     * of the Table.<BR>
     * @param item The name of the involved <I>Item</I>.
     * @param update An object used to get information about the occurred event.
     * This object may be reused as soon as the event has been consumed,
     * if the isReusable() method of that object returns <code>true</code>.
     */
    public void onUpdate(String item, ExtendedItemUpdate update);

    /**Method used to signal to the listener that the complete "snapshot"
     * of an <I>Item</I> has been passed to the listener.
     * @param item The name of the related <I>Item</I>.
     */
    public void onEndOfSnapshot(String item);

    /**<code>onRawUpdatesLost()</code> is called when updates for an <I>Item</I>
     * have been lost.
     * @param item The name of the related <I>Item</I>.
     * @param lostUpdates The number of updates lost.
     */
    public void onRawUpdatesLost(String item, int lostUpdates);

    /**Method called if a control request related to the Table fails
     * with an error reported by the Server.
     * @param errcode The error code.
     * @param errText A message describing the error.
     */
    void onControlError(int errcode, String errText);

    /**<code>onUnsubscribe()</code> is called when the Table has been unsubscribed.
     */
    public void onUnsubscribe();

}
