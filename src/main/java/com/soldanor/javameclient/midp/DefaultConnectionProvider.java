package com.soldanor.javameclient.midp;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

/**
 * Simple default implementation of ConnectionProvider for http connections.
 *
 */
class DefaultConnectionProvider implements ConnectionProvider{
    
    /**
     * True until a connection is handed out, so only one connection is available per rebuild().
     */
    private volatile boolean more = true;

    /**
     * The connection type is ignored: every connection is opened the same way.
     */
    public void setType(int t){
    }

    /* (non-Javadoc)
     * @see com.soldanor.javameclient.midp.ConnectionProvider#rebuild()
     */
    public void rebuild() {
        more = true;
    }

    /* (non-Javadoc)
     * @see com.soldanor.javameclient.midp.ConnectionProvider#hasConnections()
     */
    public boolean hasConnections(){
        return more;
    }

    /* (non-Javadoc)
     * @see com.soldanor.javameclient.midp.ConnectionProvider#getNextConnection()
     */
    public Connection getNextConnection(String destPath, boolean secure) throws IOException {
        // The flag is cleared before opening, so an open that fails also uses up the single
        // connection. The last argument enables timeout exceptions.
        more = false;
        // read/write connection with timeout exceptions enabled
        return Connector.open(destPath, Connector.READ_WRITE, true);
    }

    /**
     *  Method to make a copy of this object
     * @return The resulting copy.
     */
    public ConnectionProvider clone_2(){
        // No state is copied: the copy starts with a connection available.
        return new DefaultConnectionProvider();
    }

    /**
     * no history to manage
     */
    public void wasSuccessful(){}

}
