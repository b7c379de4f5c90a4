package com.soldanor.javameclient.midp;

/**
 * This is an <I>Item</I> status description, coming from the server.
 * It gives access to the field values of an update by field name.
 */
public interface ExtendedItemUpdate extends SimpleItemUpdate {

    /**
     * Tells whether the <code>ExtendedItemUpdate</code> object can be
     * recycled after the event has been consumed. <BR>
     * If this is the case, an application must consume all the available data
     * during the same event, because (once recycled) the data may be substituted
     * by new events.
     *
     * @return <code>true</code> if the object may be recycled,
     * <code>false</code> otherwise.
     */
    public boolean isReusable();

    /**
     * Gets the new value of a field belonging to the <I>Item</I>.
     *
     * @param fieldName is a String containing the name of the field,
     * as specified in the <code>ExtendedTableInfo</code> object.
     * @return the new value of the field.
     */
    public String getFieldNewValue(String fieldName);

    /**
     * Tells if a field has been changed by the update.
     *
     * @param fieldName is a String containing the name of the field,
     * as specified in the <code>ExtendedTableInfo</code> object.
     * @return <code>true</code> if the update contained new information
     * for the field, otherwise <code>false</code>
     */
    public boolean isFieldChanged(String fieldName);
}
