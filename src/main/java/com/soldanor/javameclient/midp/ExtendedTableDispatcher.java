package com.soldanor.javameclient.midp;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Turns server updates for an ExtendedTableInfo table into ExtendedTableListener calls. Items are
 * 1-based when received and are mapped to names through items[item - 1].
 */
class ExtendedTableDispatcher extends TableDispatcher {

    private final ExtendedTableListener listener;
    private LSClient owner;

    // mapping between field names and progressive numbers
    private final Hashtable fieldMap;
    private final String[] items;

    // The decoder used by this Table
    private Decoder decoder;

    public ExtendedTableDispatcher(LSClient owner, ExtendedTableListener listener, ExtendedTableInfo info, Decoder decoder) {
        this.listener = listener;
        fieldMap = info.getFieldMap();
        items = info.getItemsList();
        this.owner = owner;
        this.decoder = decoder;
    }

    /**
     * Dispatches new information about an <I>Item</I> to the proper listener
     * callbacks.
     *
     * @param updates Vector containing pieces of the update information,
     * as received by the TCP connection.
     * @param item progressive number of the involved <I>Item</I>, as received
     * from TCP.
     */
    public void dispatchUpdate(Vector updates, int item) {
        // Without a listener, no update object is built at all.
        if (listener == null)
            return;

        BaseExtendedItemUpdate eiu;

        // get the ExtendedItemUpdate implementation based on owner settings
        if(owner.useReusableItemUpdate) {
            // The owner's setting decides, for each update, which ItemUpdate kind is built; it is
            // sized by the number of field pieces received.
            eiu = ReusableExtendedItemUpdate.getNewItemUpdateObject(fieldMap, updates.size());
        } else {
            eiu = BaseExtendedItemUpdate.getNewItemUpdateObject(fieldMap, updates.size());
        }

        Enumeration data = updates.elements();
        while (data.hasMoreElements()) {
            // On a decoding failure the error goes to the owner with false, val stays null, and it
            // is still filled in so later fields keep their positions.
            String val = null;
            try {
                val = decoder.decodeUpdate((String)data.nextElement());
            } catch (DecodingException e) {
                owner.error(e, false);
            }
            eiu.fillValue(val);
        }

        // dispatch results
        if (listener != null)
            try {
                // An item number of 0 or past the list throws inside this try. That exception,
                // like any listener exception, goes to owner.error with true.
                listener.onUpdate(items[item - 1], eiu);
            } catch (Exception e) {
                owner.error(e, true);
            }
    }

    /**
     * Dispatches the unsubscription of the Table to the proper
     * listener callback.
     */
    public void dispatchUnsubscription() {
        if (listener != null)
            try {
                listener.onUnsubscribe();
            } catch (Exception e) {
                owner.error(e, true);
            }
    }

    /**
     * @param item progressive number of the involved <I>Item</I>, as received
     * from TCP.
     */
    public void dispatchEndOfSnapshot(int item) {
        if (listener != null)
            try {
                listener.onEndOfSnapshot(items[item - 1]);
            } catch (Exception e) {
                owner.error(e, true);
            }
    }

    /**
     * @param item progressive number of the involved <I>Item</I>, as received
     * from TCP.
     * @param losts number of updates which had to be dropped.
     */
    public void dispatchRawUpdatesLost(int item, int losts) {
        if (listener != null)
            try {
                listener.onRawUpdatesLost(items[item - 1], losts);
            } catch (Exception e) {
                owner.error(e, true);
            }
    }

    // @see com.soldanor.javameclient.midp.TableDispatcher#dispatchControlError(int, java.lang.String)
    void dispatchControlError(int code, String msg) {
        if (listener != null)
            try {
                listener.onControlError(code, msg);
            } catch (Exception e) {
                owner.error(e, true);
            }
    }
}
