package com.soldanor.javameclient.midp;

import com.soldanor.javameclient.midp.logger.Logger;
import com.soldanor.javameclient.midp.logger.NumberedLogger;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Obtains connections from a ConnectionProvider on a helper thread, so that an open that blocks
 * can be abandoned. getConn waits on this object's monitor for the helper's answer.
 */
class ConnectionConsumer extends Thread {

    protected NumberedLogger logger;
    
    /**
     * One counter numbers the loggers of both consumers and helper threads.
     */
    protected static int handlerId = 1;
    
    /**
     * The type of Connection
     */
    protected int type;
    
    /**
     * The provider of Connection to be read
     */
    protected ConnectionProvider connProvider;

    /**
     * The lock object for connProvider object
     */
    protected Object providerLock = new Object();

    /**
     * Class to obtain connection in a thread
     */
    private GetConnectionThread gct = new GetConnectionThread(this);
    
    private boolean responseReady;
    private Connection responseConn;
    private IOException responseExc;

    /**
     * @param connProvider the provider of Connection to be read
     * @param type the type of Connection
     */
    ConnectionConsumer(ConnectionProvider connProvider, int type) {
        this.type=type;
        this.logger = Logger.getNumberedLogger("Connection", handlerId++);
        setConnectionProvider(connProvider);
        // The helper thread idles until prepareConnection supplies a url.
        gct.start();
    }
    
    public void setConnectionProvider(ConnectionProvider connProvider) {
        synchronized (providerLock) {
            this.connProvider = connProvider;
            // The provider is told this consumer's type every time it is replaced.
            this.connProvider.setType(this.type);
        }
    }
    
    /**
     * To improve: must distinguish errors incurred in obtaining a connection 
     * from those regarding before mentioned streams.
     * 
     * @param received200
     * @param localConn
     */
    protected void handleConnectionEnd(boolean received200, Connection localConn) {
        // When no connection was obtained and the provider still has candidates, the provider is
        // left as is.
        if (localConn!=null || ! connProvider.hasConnections()) {
            synchronized(providerLock) {
                if (received200) {
                    // Only a response with status 200 marks the provider successful, and this
                    // happens before the rebuild.
                    connProvider.wasSuccessful();
                }
                //If a new connection is being created here, rebuild must close all former instances
                //of conn. Anyway, beware this cannot happens at the time conn is obtained
                connProvider.rebuild();
            }
        }    
    }
    
    synchronized void closeConnection() {
        if (gct.isBlocked()) {
            // A connection is still being obtained:
            // stop its creation and start a fresh thread
            // for the next requests.
            gct.abort();
            // Wakes the thread blocked in getConn with neither a connection nor an exception, so
            // getConn throws its own IOException.
            setResponse();
            synchronized(this.providerLock) {
                if (! connProvider.hasConnections()) {
                    connProvider.rebuild();
                }
            }
            // The aborted thread closes any connection it still obtains and then exits. A fresh
            // thread serves the following requests.
            gct=new GetConnectionThread(this);
            gct.start();
        } else {
            // No connection is being obtained:
            // reset the provider.
            synchronized(this.providerLock) {
                connProvider.rebuild();
            }
        }
    }
    
    /**
     * @param url the connection URL
     * @param secure true if the connection must be secure
     * @return a blocked connection
     */
    Connection getConn(String url, boolean secure) throws IOException {
        boolean wait;
        synchronized (providerLock) {
            gct.prepareConnection(url, secure, connProvider);
            wait = true; // there can be a pause between these two passages, 
                         //outside of synchronization
        }
        do {
            synchronized (this) {
                // The flag is re-checked under the monitor before waiting, so a response posted
                // between prepareConnection and this point is not missed.
                wait = ! isResponseReady();
                if (wait) {
                    try {
                        wait();
                    } catch (InterruptedException ie) {}
                } else {
                    // The flag is consumed here, so the next call waits for a new response.
                    responseReady=false;
                    if (responseConn!=null) {
                        Connection tmp = responseConn;
                        responseConn = null;
                        return tmp;
                    } else if (responseExc!=null) { // else should always be the case
                        IOException tmp = responseExc;
                        responseExc = null;
                        throw tmp;
                    }
                }
            }
        } while(wait);
        // Reached when a response was posted with neither connection nor exception: after an
        // abort, or when the provider had no candidate left.
        throw new IOException("Unable to obtain a connection from ConnectionProvider, possible blocked Connector call");
    }
    
    private synchronized boolean isResponseReady() {
        return this.responseReady;
    }
    
    protected synchronized void setResponse() {
        responseReady=true;
        notifyAll();
    }
    
    protected synchronized void setResponse(Connection conn) {
        responseConn=conn;
        setResponse();
    }
    
    protected synchronized void setResponse(IOException exc) {
        responseExc=exc;
        setResponse();
    }

    /**
     * Serves one request at a time. A non-null url means a request is pending, and reset clears it
     * after the answer is posted.
     */
    static class GetConnectionThread extends Thread {

        protected NumberedLogger logger;
        
        private boolean occupied = false;

        private boolean active = true;
        
        private ConnectionConsumer parent;
        
        private String url = null;
        
        private boolean secure = false;
        
        private ConnectionProvider toUseProvider;
        
        public GetConnectionThread(ConnectionConsumer parent) {
            this.parent=parent;
            this.logger = Logger.getNumberedLogger("GetConnectionThread", ConnectionConsumer.handlerId++);
        }
        
        public synchronized void prepareConnection(String url, boolean secure, ConnectionProvider connProvider) {
            this.toUseProvider=connProvider;
            this.url=url;
            this.secure=secure;
            notifyAll();
        }

        public synchronized void abort() {
            this.active = false;
            notifyAll();
        }
        
        public synchronized boolean isBlocked() {
            return this.occupied;
        }
        
        private synchronized boolean readyToGo() {
            return this.url!=null;
        }

        private synchronized void reset() {
            this.url=null;
        }
        
        public void run() {
            while( LSClient.TRUE && active ) {
                Connection found;
                IOException lastIoe;
                synchronized(this) {
                    // abort is only called while occupied is true, that is after this wait.
                    while (!readyToGo()) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    occupied = true;
                    found=null;
                    lastIoe=null;
                }
                // Tries the provider's candidates in turn and keeps only the last IOException.
                // This runs outside the lock, so abort and isBlocked are not held up by a slow
                // open.
                while (found==null && toUseProvider.hasConnections() && active) {
                    try {
                        found = toUseProvider.getNextConnection(url, secure);
                    } catch (IOException ioe) {
                        lastIoe=ioe;
                    }
                }
                // The parent's lock comes first, as in closeConnection, so an abort lands either
                // before this block or not at all.
                synchronized(parent) { synchronized(this) {
                    occupied = false;
                    // After an abort the waiter has already been woken by closeConnection. The
                    // result is therefore not posted, and a late connection is closed.
                    if (active) {
                        if (found != null) {
                            parent.setResponse(found);
                        } else if (lastIoe != null) {
                            parent.setResponse(lastIoe);
                        } else {
                            parent.setResponse();
                        }
                        // Clearing url sends the thread back to waiting for the next
                        // prepareConnection.
                        reset();
                    } else {
                        if (found!=null) {
                            try {
                                found.close();
                            } catch (IOException ioe) {}
                        }
                        break;
                    }
                } }
            }
        }
    }
    
}
