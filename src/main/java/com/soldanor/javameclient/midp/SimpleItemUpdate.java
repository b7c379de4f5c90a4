package com.soldanor.javameclient.midp;

/**
 * This is an <I>Item</I> status description, coming from the server.
 * It gives access to the field values of an update by field number (1-based).
 */
public interface SimpleItemUpdate {

    /**
     * @return <code>true</code> if the object may be recycled once the event has been consumed.
     */
    public boolean isReusable();

    /**
     * @return the number of field values carried by the update.
     */
    public int getNumFields();

    /**
     * @param numField the 1-based field number.
     * @return the new value of the field; for an unchanged field, the UNCHANGED marker.
     */
    public String getFieldNewValue(int numField);

    /**
     * @param numField the 1-based field number.
     * @return <code>true</code> if the update contained new information for the field.
     */
    public boolean isFieldChanged(int numField);
}
