package com.soldanor.javameclient.midp;

import java.util.Hashtable;

/**
 * An item update whose single instance is recycled for the next update: its data is valid only
 * during the event that hands it over.
 */
class ReusableExtendedItemUpdate extends BaseExtendedItemUpdate {

    private static ReusableExtendedItemUpdate instance = null;

    ReusableExtendedItemUpdate(Hashtable fieldMap, int num) {
        super(fieldMap, num);
    }

    /**
     * @return true
     */
    public boolean isReusable() {
        return true;
    }

    static synchronized BaseExtendedItemUpdate getNewItemUpdateObject(Hashtable fieldMap, int num) {
        if (instance == null || instance.fields.length != num) {
            instance = new ReusableExtendedItemUpdate(fieldMap, num);
        } else {
            instance.fieldMap = fieldMap;
            instance.index = 0;
        }
        return instance;
    }
}
