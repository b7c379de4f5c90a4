package com.soldanor.javameclient.midp;

import java.util.Hashtable;

/**
 * This class represents an Item update through the Soldanor model. This 
 * object of this class can handle more information than a {@link SimpleItemUpdate}.
 * 
 * 
 * @see SimpleItemUpdate SimpleItemUpdate
 */
class BaseExtendedItemUpdate extends BaseSimpleItemUpdate implements ExtendedItemUpdate {
    
    Hashtable fieldMap;
    
    BaseExtendedItemUpdate(Hashtable fieldMap, int num) {
        super(num);
        this.fieldMap=fieldMap;
    }

    /* (non Javadoc)
     * @see com.soldanor.javameclient.midp.ExtendedItemUpdate#getFieldNewValue(java.lang.String)
     */
    public String getFieldNewValue(String field) {
        // Field ids in fieldMap are zero-based, but getFieldNewValue(int) and isFieldChanged(int)
        // are one-based. So id 0 maps to field number 1.
        int fieldNum = getFieldId(field);
        return getFieldNewValue(fieldNum+1);
    }

    /* (non Javadoc)
     * @see com.soldanor.javameclient.midp.ExtendedItemUpdate#isFieldChanged(java.lang.String)
     */
    public boolean isFieldChanged(String field) {
        int fieldNum = getFieldId(field);
        return isFieldChanged(fieldNum+1);
    }

    private int getFieldId(String field) {
        Object fieldId = fieldMap.get(field);
        int retVal;
        // A missing name and an id at or beyond the field capacity both throw
        // IllegalArgumentException. The cast assumes every map value is an Integer.
        if (fieldId == null || !isValidFieldId(retVal=((Integer)fieldId).intValue())) {
            throw new IllegalArgumentException("This field ("+field+") is not in this item");
        }
        return retVal;
    }

    static BaseExtendedItemUpdate getNewItemUpdateObject(Hashtable fieldMap, int num) {
        return new BaseExtendedItemUpdate(fieldMap, num);
    }
}
