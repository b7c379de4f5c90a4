package com.soldanor.javameclient.midp;

/**
 * This class represents an Item update through the Soldanor model. An 
 * object of this class cannot be modified by the user.
 * 
 * 
 * @see ItemUpdate ItemUpdate
 * @see ExtendedItemUpdate ExtendedItemUpdate
 */
class BaseSimpleItemUpdate implements SimpleItemUpdate {

    String[] fields = null;
    int index = 0;

    BaseSimpleItemUpdate(int numFields) {
        this.fields=new String[numFields];
    }
    
    /**
     * Returns false. A Soldanor Client Library made for J2ME should never 
     * reuse an instance of this type to notify an update event.
     * 
     * @return false
     */
    public boolean isReusable() {
        return false;
    }
    
    /* (non Javadoc)
     * @see com.soldanor.javameclient.midp.SimpleItemUpdate#getNumFields()
     */    
    public int getNumFields() {
        // This is the count of values filled so far, not the array capacity. It equals numFields
        // only after every fillValue call.
        return index;
    }

    /* (non Javadoc)
     * @see com.soldanor.javameclient.midp.SimpleItemUpdate#getFieldNewValue(int)
     */    
    public String getFieldNewValue(int numField) {
        // Field numbers are one-based, so 1 reads fields[0]. The upper bound is checked against
        // the filled count, not the capacity.
        if (numField>index) {
            throw new IllegalArgumentException("This field number ("+numField+") is not in this item");
        }
        return fields[numField-1];
    }

    /* (non Javadoc)
     * @see com.soldanor.javameclient.midp.SimpleItemUpdate#isFieldChanged(int)
     */    
    public boolean isFieldChanged(int numField) {
        // This is a reference comparison with the UNCHANGED marker. Only that exact instance
        // counts as unchanged; an equal but distinct string reads as changed.
        if (fields[numField-1]==TableDispatcher.UNCHANGED) {
            return false;
        } else {
            return true;
        }
    }

    void fillValue(String value) {
        // Values are stored in arrival order, one per call. A call beyond numFields throws instead
        // of overwriting.
        if (index>=fields.length) {
            throw new IllegalArgumentException("This object is full!");
        } else {
            fields[index]=value;
            index++;
        }
    }

    static BaseSimpleItemUpdate getNewItemUpdateObject(int numFields) {
        return new BaseSimpleItemUpdate(numFields);
    }

    /**
     * @param fieldId zero-based field index
     * @return false if the index is beyond the number of fields of this item
     */
    boolean isValidFieldId(int fieldId) {
        // Checks against the allocated capacity, not against how many values have been filled.
        if (fieldId >= fields.length) {
            return false;
        }
        return true;
    }

}
