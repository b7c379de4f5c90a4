package com.soldanor.javameclient.midp;

/**
 * Contains all the data referred to a table (with related mode) to be subscribed.
 * A table is related to a couple of ordered lists of data: the items list and the fields list.
 */
public class SimpleTableInfo {
    
    //STATIC MEMBERS
    /** MODE: Last message sent for an item overwrites the previous one. */    
    public static final String MERGE="MERGE";
    /** MODE: All messages for an item are sent to the client, and the order relative to different items is preserved. */    
    public static final String DISTINCT="DISTINCT";    
    /** MODE: All messages for all items in a table are sent to the client with no filtering. */    
    public static final String RAW="RAW";
    /** MODE: Command mode. */    
    public static final String COMMAND="COMMAND";
    
    /** Error Message.*/    
    private static final String NOT_VALID="Not valid value for ";
    /** Error Message.*/    
    private static final String NOT_VALID_INDEX="Not valid index for the ";
    
    //MEMBERS   
    /** The subscription mode (MERGE, DISTINCT, RAW or COMMAND).*/    
    private final String mode;
    /** The group name.*/    
    private final String group;
    /** The schema name.*/    
    private final String schema;
    
    /** The dimension of desired snapshot for DISTINCT mode tables.*/        
    private int snapshotLength;

    /** Desired max frequency.*/ 
    private double reqMaxFreq;

    /** Desired buffer size.*/     
    private int reqBuffSize;
    
    /** LS Adaper identifier*/
    private String adapter;
    
    /** Item selector */
    private String selector;       

    /** Flag indicating if a snapshot of the data is requested.*/
    private boolean snapshot;

    /** Flag indicating if the unlimited mode is required for the maximum frequency.*/
    private boolean isUnlimitedMaxFreq;

    /**
     * Flag indicating if the server must send all the updates for each item 
     * and the client must process them (unfiltered mode) even if the frequency for the item exceeds the maximum frequency.
     */
    private boolean isUnfilteredMaxFreq;

    /** Flag indicating if the unlimited mode is required for the buffers size.*/
    private boolean isUnlimitedBufferSize;

    /** Index of the first item from which data are requested.*/
    private int start;

    /** Index of the last item from which data are requested.*/
    private int end;

    //CONSTRUCTORS
    
    /**
     * Constructor with a well defined group name ("group"), schema ("schema") and  mode ("mode").
     * @param group Group name
     * @param schema Fields schema name
     * @param mode Subscription mode; accepted values are "MERGE", "DISTINCT", "RAW" and "COMMAND"
     */
    public SimpleTableInfo(String group, String schema, String mode) {
        // Defaults: unlimited max frequency, no snapshot, and items range 0..0. A buffer size of
        // -1 means none was set, which is kept apart from the 0 that marks unlimited.
        super();
        this.isUnlimitedBufferSize=false;
        this.reqBuffSize=-1;
        this.reqMaxFreq=0;
        this.isUnlimitedMaxFreq=true;
        this.isUnfilteredMaxFreq=false;
        this.snapshot=false;
        this.snapshotLength=0;
        this.adapter=null;
        this.selector=null;
        this.start=0;
        this.end=0;
                
        this.group=group;
        this.schema=schema;
        // A null mode throws NullPointerException here. The match is case-sensitive, so "merge" is
        // rejected.
        if (mode.equals(MERGE) || mode.equals(DISTINCT) || mode.equals(RAW) || mode.equals(COMMAND)){
            this.mode=mode;
        }else{
            throw new IllegalArgumentException(mode+" is not a valid mode. Use "+MERGE+" "+DISTINCT+" "+RAW+" or "+COMMAND+ " instead");
        }

    }
    
    //METHODS
    /**
     * Clones this object.
     * @return  a clone of this object.
     */
    Object clone(){
        // group, schema and mode are final, so they can only be copied through the constructor,
        // which also checks the mode again.
        SimpleTableInfo cloneHere=new SimpleTableInfo(this.group,this.schema,this.mode);
        return clone(cloneHere);
    }

    /*package*/ Object clone(Object cloneHere){
        // The argument must be a SimpleTableInfo, or a ClassCastException is thrown. Its group,
        // schema and mode are left as they are; only the mutable settings below are copied.
        SimpleTableInfo cloned=(SimpleTableInfo) cloneHere;
        
        cloned.isUnlimitedBufferSize=this.isUnlimitedBufferSize;
        cloned.reqBuffSize=this.reqBuffSize;
        cloned.reqMaxFreq=this.reqMaxFreq;
        cloned.isUnlimitedMaxFreq=this.isUnlimitedMaxFreq;
        cloned.isUnfilteredMaxFreq=this.isUnfilteredMaxFreq;
        cloned.snapshot=this.snapshot;
        cloned.snapshotLength=this.snapshotLength;
        // Strings are immutable, so sharing selector and adapter between the two objects is
        // enough.
        cloned.selector=this.selector;
        cloned.adapter=this.adapter;
        cloned.start=this.start;
        cloned.end=this.end;
        
        return cloned;
    }

    
    /**
     * Set the Item selector.
     * @param selector ItemSelector
     */
    public void setSelector(String selector) {
        this.selector=selector;
    }
    
    /**
     * Set the adapter identifier.
     * @param adapter adapter identifier
     */
    public void setDataAdapter(String adapter) {
        this.adapter=adapter;
    }

    /**
     * Set the desired buffer size.
     * Valid only for groups subscribed with "MERGE" or "DISTINCT" mode.
     * @param bufferSize value for buffer size
     */
    public void setRequestedBufferSize(int bufferSize) {
        // Zero and negative sizes are rejected; use setUnlimitedBufferSize for no limit. RAW and
        // COMMAND throw whatever the value.
        if (this.mode.equals(MERGE) || this.mode.equals(DISTINCT)){
            if (bufferSize>0){
                this.isUnlimitedBufferSize=false;
                this.reqBuffSize=bufferSize;
            }else{
                throw new IllegalArgumentException(NOT_VALID+"buffer size:"+bufferSize);
            }
        }else{
            throw new IllegalArgumentException("Buffer size ineffective for mode "+this.mode);
        }     
    }

    /**
     * Set the unlimited mode for buffers size.
     * Valid only for groups subscribed with "MERGE" or "DISTINCT" mode.
     */
    public void setUnlimitedBufferSize() {
        // This does not check the mode. 0 together with the flag marks unlimited, unlike the -1 of
        // an unset size.
        this.isUnlimitedBufferSize=true;
        this.reqBuffSize=0;
    }

    /**
     * Set the desired maximum frequency.
     * Valid only for groups subscribed with "MERGE" or "DISTINCT" or "COMMAND" mode.
     * @param maxFrequency requested maximum frequency
     */
    public void setRequestedMaxFrequency(double maxFrequency) {
        if (this.mode.equals(MERGE) || this.mode.equals(DISTINCT) || this.mode.equals(COMMAND)){
            if (maxFrequency>0){
                // Setting an explicit frequency clears both the unfiltered and the unlimited flag,
                // so at most one of the three frequency settings is in effect at a time.
                this.reqMaxFreq=maxFrequency;
                this.isUnfilteredMaxFreq=false;
                this.isUnlimitedMaxFreq=false;
            }else{
                throw new IllegalArgumentException(NOT_VALID+"max frequency: negative number");
            }
        }else{
            throw new IllegalArgumentException("Max frequency ineffective for mode "+this.mode);
        }      
    }

    /**
     * Set the unfiltered mode for maximum frequency.
     * Valid only for groups subscribed with "MERGE" or "DISTINCT" or "COMMAND" mode.
     */
    public void setUnfilteredMaxFrequency() {
        // reqMaxFreq returns to 0, so getRequestedMaxFrequencyAsString gives null after this call.
        this.isUnfilteredMaxFreq=true;
        this.isUnlimitedMaxFreq=false;
        this.reqMaxFreq=0;
    }

    /**
     * Set the unlimited mode for maximum frequency.
     * Valid only for groups subscribed with "MERGE" or "DISTINCT" or "COMMAND" mode.
     */
    public void setUnlimitedMaxFrequency() {
        this.isUnlimitedMaxFreq=true;
        this.isUnfilteredMaxFreq=false;
        this.reqMaxFreq=0;
    }

    /**
     * Require Snapshot.
     * Valid only for groups subscribed with "MERGE" or "DISTINCT" or "COMMAND" mode.
     * @param snapshotRequired <CODE>true</CODE> for requiring snapshot <CODE>false</CODE> otherwise
     */
    public void setSnaspshotRequired(boolean snapshotRequired) {
        // Turning the snapshot off is accepted in any mode; only turning it on is limited by mode.
        if (snapshotRequired){
            if (this.mode.equals(MERGE) || this.mode.equals(DISTINCT) || this.mode.equals(COMMAND)){
                this.snapshot=true;
            }else{
                throw new IllegalArgumentException("Snapshot ineffective for mode "+this.mode);
            }
        }else{
            this.snapshot=false;
        } 
        
    }

    /**
     * Set snapshot length.
     * Valid only for groups subscribed with "DISTINCT" mode.
     * @param snapshotLength snapshot length
     */
    public void setDistinctSnapshotLength(int snapshotLength) {
        if (this.mode.equals(DISTINCT)){
            if (snapshotLength>0){
                this.snapshotLength=snapshotLength;
                // A positive length also turns the snapshot on. A later
                // setSnaspshotRequired(false) clears the flag but keeps the length.
                this.snapshot=true;
            }else{
                throw new IllegalArgumentException(NOT_VALID+"snapshot length:"+snapshotLength);
            }
        }else{
            throw new IllegalArgumentException("Snapshot length ineffective for mode "+this.mode);
        }
    }


    /**
     * Set the list of items affected by this SimpleTableInfo.
     * @param start the index of the (logical) start item (the start item is included)
     * @param end the index of the (logical) end item (the end item is included)
     */
    public void setItemsRange(int start, int end) {
        // Both ends are inclusive, so equal start and end select one item.
        if (start<0)
            throw new IllegalArgumentException(NOT_VALID_INDEX+"start item:"+start);
        // Both are checked before either is stored, so a rejected range leaves the old one.
        if (end<start)
            throw new IllegalArgumentException(NOT_VALID_INDEX+"end item:"+end);
        this.start=start;
        this.end=end;
     
    }

    
    //GETTERS
    /**
     * Get subscription mode.
     * One value among"MERGE","DISTINCT","RAW", "COMMAND".
     * @return subscription mode
     */
    public String getMode() {
        return this.mode;
    }
    
    /**
     * Get the group name.
     * This is "the group" cited in the constructor .
     * @return group name
     */
        public String getGroup() {
            return this.group;
    }

    /**
     * Get the schema name.
     * This is "the schema" cited in the constructor .
     * @return schema name
     */
        public String getSchema() {
            return this.schema;
    }

    /**
     * Check if a snapshot is requested.
     * @return <CODE>true</CODE> if snapshot is requested, <CODE>false</CODE> otherwise
     */
    public boolean isSnapshotRequired() {
        return this.snapshot;
    }

    /**
     * Get the volume of desired snapshot.
     * Valid only for groups subscribed with "DISTINCT" mode.
     * @return snapshot length
     */
    public int getDistinctSnapshotLength() {
        return this.snapshotLength;
    }

    /**
     * Get the desired maximum frequency.
     * Valid only for groups subscribed with "MERGE" or "DISTINCT" or "COMMAND" mode.
     * @return the desired maximum frequency
     */
    public double getRequestedMaxFrequency() {
        return this.reqMaxFreq;
    }
    
    /**
     * Get the desired maximum frequency as string.
     * @param decimalSeparator the character used as decimal separator
     * @return the desired maximum frequency (integer part, then, if not zero, the separator and
     * three decimal digits), or <CODE>null</CODE> if no maximum frequency is set.
     */
    /*package*/ String getRequestedMaxFrequencyAsString(char decimalSeparator){
        String ans=null;
        if (this.reqMaxFreq>0){
            StringBuffer res=new StringBuffer();
            // The cast truncates rather than rounds, so 1.9999 gives 1999 and prints as "1.999".
            // 2.5 gives 2500, which splits into 2 and 500. The tiny margin covers the binary error
            // of the product, so 4.35 gives 4350, not 4349.
            long mills=(long)(this.reqMaxFreq*1000+0.000001);
            
            // A positive frequency below 0.001, such as 0.0004, would truncate to 0 and print as
            // "0". Forcing 1 makes it print as "0.001", so the result never looks like zero.
            if (mills<=0)
                mills=1;
            
            long intPart=mills/1000;
            long decPart=mills%1000;
                                    
            res.append(intPart);  
            
            // Whole values print with no separator, so 3.0 prints as "3".
            if (decPart!=0){
                // appending 1000+decPart keeps leading zeros; the leading '1' is then replaced by the separator
                res.append(1000+decPart);         
                // For 2.5 the buffer holds "21500" with length 5. Index 1 is the added '1', and
                // replacing it gives "2.500". For 0.05 the buffer holds "01050", which becomes
                // "0.050".
                int currTop=res.length();
                res.setCharAt(currTop-4,decimalSeparator);
            }
                    
            ans=res.toString();
        }
        return ans;
    }

    
    /**
     * Check if the <I>unfiltered</I> mode for maximum frequency is requested.
     * When a maximum frequency is requested, the server may send only the last message for each item,
     * overwriting the not-yet-sent ones. That can happen any time the frequency of an item is higher than the requested one. 
     * If this value is <CODE>true</CODE> the server must 
     * send all the updates for each item and the client must process them: a lower frequency than the requested one 
     * will be achieved by overwriting the not-yet-consumed messages.
     * @return <CODE>true</CODE> if the <I>unfiltered</I> mode is requested
     */
    public boolean isUnfilteredMaxFreq() {
        return this.isUnfilteredMaxFreq;
    }

    /**
     * Check if the <I>unlimited</I> mode for maximum frequency is requested.
     * @return <CODE>true</CODE> if the <I>unlimited</I> mode is requested
     */
    public boolean isUnlimitedMaxFreq() {
        return this.isUnlimitedMaxFreq;
    }

    /**
     * Get the desired buffer size.
     * Valid only for groups subscribed with "MERGE" or "DISTINCT" mode.
     * @return buffer size
     */
    public int getBuffSize() {
        return this.reqBuffSize;
    }

    /**
     * Check if the <I>unlimited</I> mode for buffer size is requested.
     * @return <CODE>true</CODE> if the <I>unlimited</I> mode is requested
     * @see #isUnfilteredMaxFreq()
     */
    public boolean isUnlimitedBufferSize() {
        return this.isUnlimitedBufferSize;
    }

    /**
     * Get item selector for this table.
     * @return item selector
     */
    public String getSelector() {
        return this.selector;
    }

    /**
     * Get adapter identifier.
     * @return adapter identifier
     */
    public String getDataAdapter() {
        return this.adapter;
    }
    
    /**
     * Get start index.
     * The start item is included
     * @return start (logical) item index
     */
    public int getStartRange() {
        return this.start;
    }

    /**
     * Get end index.
     * The end item is included.
     * @return end (logical) item index
     */
    public int getEndRange() {
        return this.end;
    }
    
    //UTILS
    /**
     * To string. 
     */
    public String toString(){
        // super.toString gives the class name and hash code, which tells apart instances with the
        // same group, schema and mode.
        return "["+super.toString()+" | "+this.group+" | "+this.schema+" | "+this.mode+"]";
    }   

    /**
     * Check if this table will receive unfiltered events.
     * @note package.
     */
    boolean hasUnfilteredData(){
        // RAW and COMMAND count as unfiltered whatever the frequency flags say. In MERGE and
        // DISTINCT it depends only on setUnfilteredMaxFrequency.
        return (this.mode.equals(RAW) || isUnfilteredMaxFreq || this.mode.equals(COMMAND));
    }

}
