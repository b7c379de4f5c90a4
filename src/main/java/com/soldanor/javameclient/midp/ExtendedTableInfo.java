package com.soldanor.javameclient.midp;

import java.util.Hashtable;

/**
 * This class gives a very generic way to describe a Table,
 * with the aim of being used in ExtendedTableListener methods.
 *
 */
public class ExtendedTableInfo extends SimpleTableInfo {

    // item list
    private final String[] items;
    // field list
    private final String[] fields;


    /**
     * Single and unique constructor.
     * The items and the fields are also joined, space separated, to
     * describe the group and the schema of the Table.
     *
     * @param items a string array containing the <I>Item</I>s to be subscribed-to. <BR>
     * @param fields a string array containing the Field names.
     * @param mode The subscription mode.
     */
    public ExtendedTableInfo(String[] items, String[] fields, String mode) {
        // Group and schema are the arrays joined with spaces: {"a","b"} gives "a b".
        super(getSimpleString(items), getSimpleString(fields), mode);

        // Copies are stored, so later changes to the caller's arrays do not affect this table. The
        // getters return copies as well.
        this.items = cloneArray(items);
        this.fields = cloneArray(fields);
    }

    /**
     * This method has no effect in the <code>ExtendedTableInfo</code>
     * implementation.
     */
    public void setRange(int start, int end) {}

    /**
     * Gives access to the item list, for the <code>ExtendedTableInfo</code>
     * implementation.
     *
     * @return A copy of the String array containing all the items.
     */
    public String[] getItems() {
        return cloneArray(items);
    }

    /**
     * Gives access to the field list, for the <code>ExtendedTableInfo</code>
     * implementation.
     *
     * @return A copy of the String array containing all the fields.
     */
    public String[] getFields() {
        return cloneArray(fields);
    }

    /**
     * @return The items, space separated.
     */
    public String getGroup() {
        return super.getGroup();
    }

    /**
     * @return The fields, space separated.
     */
    public String getSchema() {
        return super.getSchema();
    }

    Object clone() {
        // Rebuilt from the stored arrays; the constructor copies them again, so the clone shares
        // no arrays with this object.
        ExtendedTableInfo cloneHere = new ExtendedTableInfo( items,
                                                             fields,
                                                             getMode());
        return clone(cloneHere);
    }

    // provides a safe way to clone arrays
    private String[] cloneArray(String[] src) {
        String[] trg = new String[src.length];
        System.arraycopy(src, 0, trg, 0, src.length);
        return trg;
    }

    private static String getSimpleString(String[] toOneStr){
        if (toOneStr==null) return "";

        // The first element seeds the buffer; each later one is appended after a single space.
        StringBuffer res = new StringBuffer(toOneStr[0]);

        for (int i = 1; i < toOneStr.length; i++)
            res.append(" ").append(toOneStr[i]);

        return res.toString();
    }

    /**
     * Item numbers are 1-based; anything outside 1..length gives "" rather than throwing.
     */
    String getItemName(int item) {
        if (items.length >= item && item > 0)
            return items[item - 1];
        else
            return "";
    }

    /**
     * Field numbers are 1-based; anything outside 1..length gives "".
     */
    String getFieldName(int field) {
        if (fields.length >= field && field > 0)
            return fields[field - 1];
        else
            return "";
    }

    /**
     * Returns the internal array without copying; ExtendedTableDispatcher indexes into it, so it
     * must not be modified.
     */
    String[] getItemsList() {
        return items;
    }

    String[] getFieldsList() {
        return fields;
    }

    Hashtable getItemMap() {
        // Maps each name to its 0-based index. With duplicate names the last one wins:
        // {"a","b","a"} gives a to 2 and b to 1.
        Hashtable itemMap = new Hashtable(items.length);
        for (int item = 0; item < items.length; item++)
            itemMap.put(items[item], new Integer(item));
        return itemMap;
    }

    Hashtable getFieldMap() {
        // Same mapping for fields. ExtendedTableDispatcher hands this map to every item update
        // object it builds.
        Hashtable fieldMap = new Hashtable(fields.length);
        for (int field = 0; field < fields.length; field++)
            fieldMap.put(fields[field], new Integer(field));
        return fieldMap;
    }
}
