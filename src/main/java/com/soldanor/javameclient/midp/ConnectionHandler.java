package com.soldanor.javameclient.midp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;

/**
 * This class handles the created connection with the Server.
 */
class ConnectionHandler extends ConnectionConsumer {

    /**
     * Flag that indicate the the first thread must be started
     */
    protected boolean firstStart = true;

    /**
     * The parameters for opening the connection
     */
    protected ConnectionParams cParams;

    /**
     * Listener for the lifecycle of the connection with the server.
     */
    protected final LSClient listener;

    /**
     * The last phase requested for opening a connection
     */
    protected int lastPhase = -1;

    /**
     * Parameters to send the server to create a connection
     */
    protected String params;

    /**
     * The timeout after which the connection must be closed
     */
    protected int connectionTimeout;

    /**
     * Flag that indicates if socket reads must be suspended
     */
    protected boolean pleaseWait = false;

    /**
     * Flag that indicates if a connection is established
     */
    protected boolean connected = false;

    /**
     * Flag that indicates if the header has ended
     */
    protected boolean headEnd = false;

    /**
     * Set only after the phase check passes. closeConnection may close it from another thread.
     */
    private HttpConnection conn = null;

    /**
     * Hides the inherited connProvider. The constructors set only the inherited one.
     */
    protected ConnectionProvider connProvider;
    
    /**
     * @param listener listener for the lifecycle of the connection with the server.
     * @param connProvider the provider of Connection to be read
     */
    ConnectionHandler(LSClient listener, ConnectionProvider connProvider) {
        super(connProvider, 0);
        this.listener = listener;
    }

    /**
     * @param listener listener for the lifecycle of the connection with the server.
     * @param connProvider the provider of Connection to be read
     * @param type the type of Connection
     */
    ConnectionHandler(LSClient listener, ConnectionProvider connProvider, int type) {
        super(connProvider, type);
        this.listener = listener;
    }
    
    /**
     * @param connectionUrl the URL where the connection must be created
     * @param params parameters to send the server to create the connection
     * @param listenerPhase the listener phase
     * @param time the timeout after which the connection must be closed
     */
    void openConnection(ConnectionParams connectionUrl, String params, int listenerPhase, int time) {
        synchronized (this) {
            this.lastPhase = listenerPhase;
            this.cParams = connectionUrl;
            this.params = params;
            this.connectionTimeout = time;
            this.pleaseWait = false;
            this.headEnd=false;
            // The first call starts the thread. Later calls wake run(), which is waiting for a
            // different phase.
            if (firstStart) {
                firstStart = false;
                start();
            } else {
                notifyAll();
            }
        }
    }

    /**
     * We are supposing that super.closeConnection will interrupt
     * runOnce if it is blocked on connProvider.getNextConnection
     */
    synchronized void closeConnection() {
        super.closeConnection();
        if (conn != null) {
            try {
                conn.close();
                // Invalidates the current phase, so runOnce's phase check fails and run waits
                // for the next openConnection. The phase is kept if close throws.
                lastPhase = -1;
            } catch (IOException ioe) { }
        }
    }

    /**
     * Runs runOnce, then waits until a different phase is requested.
     */
    public void run() {

        final ConnectionTimeoutListener connTOListener = new ConnectionTimeoutListener();

        while (LSClient.TRUE) {
            int workingPhase = runOnce(connTOListener);
            
            synchronized(this) {
                // Sleeps until openConnection sets a phase different from the one just run.
                // Reopening with the same phase number starts no new attempt, nor does a close.
                while (workingPhase == lastPhase || lastPhase == -1) {
                    try {
                        wait();
                    } catch (InterruptedException ie) {
                    }
                }
            }
        }
    }
    
    

    /**
     * Open the connection and handle the response
     * 
     * @param connTOListener
     */
    protected int runOnce(ConnectionTimeoutListener connTOListener) {

        InputStream in = null;
        OutputStream os = null;
        
        boolean finalCommandReceived=false;
        boolean received200=false;
        HttpConnection localConn = null;

        int workingPhase = -1;
        
        try {

            final byte[] data;

            boolean isHttps;
            
            final StringBuffer cUrl;

            synchronized (this) {
                // This snapshot is compared against lastPhase later, to detect that openConnection
                // or closeConnection superseded this attempt.
                workingPhase = lastPhase;
                
                //Thread to realize connection timeout
                new TimeoutThread(connectionTimeout, new Integer(workingPhase), connTOListener);
    
                isHttps = cParams.protocol.toLowerCase().equals("https");
    
                cUrl = new StringBuffer(cParams.protocol);
                cUrl.append("://");
                cUrl.append(cParams.server);
                cUrl.append(":");
                cUrl.append(cParams.port);
                cUrl.append(cParams.path);
    
            }
            
            // Blocks until the helper thread answers. It throws IOException when no connection
            // could be obtained.
            localConn = (HttpConnection)getConn(cUrl.toString(), isHttps);

            if (localConn!=null && listener.phaseOk(workingPhase)) {
                
                synchronized (this) {
                    // Another open or close happened while waiting. The finally block still closes
                    // localConn.
                    if (workingPhase!=lastPhase) {
                        return workingPhase;
                    }
                    
                    //Creation of connection
                    conn = localConn;
                    connected = true;
                    // Each phase needs fresh parameters from openConnection.
                    cParams = null;
                    
                    //Definition of parameters
                    conn.setRequestMethod(HttpConnection.POST);
                    conn.setRequestProperty("User-Agent","Soldanor J2ME client: Profile/MIDP-1.0 Configuration/CLDC-1.0");
                    conn.setRequestProperty("Accept","text/plain");
                    conn.setRequestProperty("Connection", "Keep-Alive");

                    data =params.getBytes();
                    
                    // Counts the same default-encoded bytes that are written below.
                    conn.setRequestProperty("Content-Length", Integer.toString(data.length));
                    
                }
                
                listener.onSocketOpen(workingPhase);
                
                // onSocketOpen may itself move the phase on.
                if (!listener.phaseOk(workingPhase)) {
                    return workingPhase;
                }
                
                //Sending of message to server
                os = conn.openOutputStream();
                os.write(data);
                os.close();
                
                final int respCode = conn.getResponseCode();
                
                if (respCode==HttpConnection.HTTP_OK) {

                    in = conn.openInputStream();
                    received200=true;

                    int erroring = 0;
                    
                    int ch;
                    final StringBuffer commandBuffer = new StringBuffer();
                    boolean goOn = true;

                    // Lines end with CR LF. goOn is tested before the read, so no more byte is
                    // read once the listener stops the loop.
                    while (goOn && (ch = in.read())!=-1) {
                        if (ch==13) {
                            if ((ch = in.read()) == 10) {
                                final String commandString = commandBuffer.toString();
                                if (!commandString.equals("")) {
                                    // An ERROR line is merged with the next two lines. For
                                    // example, "ERROR", "10", "msg" reach update as the single
                                    // command "ERROR 10 msg".
                                    if(commandString.equals("ERROR")) {
                                        erroring = 1;
                                        commandBuffer.append(" ");
                                    } else if(erroring == 1) {
                                        commandBuffer.append(" ");
                                        erroring++;
                                    } else {
                                        // Calling listener.update() command and its operation as result
                                        goOn = listener.update(commandString, workingPhase, headEnd);

                                        // LOOP, END or a completed ERROR mark a final command. An
                                        // exception after it then triggers no error report and no
                                        // retry.
                                        if (commandString.startsWith("LOOP")
                                                || commandString.startsWith("END")
                                                || erroring > 1) {
                                            finalCommandReceived=true;
                                            erroring = 0;
                                        }
                                        commandBuffer.setLength(0);
                                    }
                                    // May block while reads are suspended. After a pause, reading
                                    // goes on only if the phase is still valid.
                                    goOn=this.waitPlease(goOn,workingPhase);
                                } else {
                                    // The first empty line ends the header. From then on update
                                    // receives headEnd as true.
                                    if (!this.headEnd) {
                                        this.headEnd = true;
                                    }                                        
                                }
                            } else {
                                commandBuffer.append('\r').append((char) ch);
                            }
                        } else {
                            commandBuffer.append((char) ch);
                        }
                    }


                } else {
                    // A non-200 response is reported, but no retry is scheduled here because no
                    // exception is raised.
                    listener.error(new StringBuffer("Not connected. HTTP response code:").append(respCode).toString());
                }
            }
            
        } catch (Exception e) {
            handleException(e, received200, finalCommandReceived, workingPhase);
        } finally {
            // Runs on every exit, including the early returns above.
            handleConnectionEnd(received200, localConn);
            phisicallyClose(conn, localConn, in, os);
        }

        return workingPhase;

    }

    /**
     * Reports the error and schedules a retry, unless a final command was received.
     */
    protected void handleException(Exception e, boolean received200, boolean finalCommandReceived, int workingPhase) {
        if (!finalCommandReceived) {
            //TODO Split the error(exception) from the processing (retry)
            listener.error(e, false);
            // The first argument is true when the failure came before a 200 response.
            listener.waitAndTry(!received200, workingPhase);
        }
    }

    /**
     * Closes the streams and the connections, ignoring errors.
     */
    protected void phisicallyClose(Connection conn, Connection localConn, InputStream is,
            OutputStream os) {
        synchronized (this) {
            connected = false;
        }        

        if (os != null) {
            try {
                os.close();
            } catch (IOException ioe) {
            }
        }
        if (is != null) {
            try {
                is.close();
            } catch (IOException ioe) {
            }
        }
        // localConn is closed separately only when it was never promoted to conn.
        if (localConn != null && localConn != conn) {
            try {
                localConn.close();
            } catch (IOException ioe) {
            }
        }
        if (conn != null) {
            try {
                conn.close();
            } catch (IOException ioe) {
            }
        }
    }

    /**
     * Blocks while reads are suspended.
     * 
     * @return goOn if no wait happened, otherwise whether the phase is still valid
     */
    protected boolean waitPlease(boolean goOn, int workingPhase) {
        boolean waited = false;
        synchronized (this) {
            while (this.pleaseWait) {
                try {
                    waited = true;
                    wait();
                } catch (InterruptedException e) {}
            }
        }
        return waited ? listener.phaseOk(workingPhase) :
                        goOn;
    }
    
    /**
     * @return true if socket reads must be suspended
     */
    public boolean isPleaseWait() {
        return pleaseWait;
    }

    /**
     * @param pleaseWait true if socket reads must be suspended
     */
    public synchronized void setPleaseWait(boolean pleaseWait) {
        this.pleaseWait = pleaseWait;
        // Only resuming wakes the reader blocked in waitPlease.
        if (!pleaseWait) {
            notifyAll();
        }
    }

    /**
     * When a connection timeout occurs
     */
    protected void connectionTimeout(int sendPhase) {
        // A timeout is reported only for the current phase and only while no connection is in use.
        // The listener receives code 4.
        if (sendPhase == lastPhase && !connected) {
            listener.timeoutHandling(4, sendPhase);
        }
    }
    
    protected class ConnectionTimeoutListener implements TimeoutThreadListener {

        public void onTimeoutReached(Object data) {
            connectionTimeout(((Integer) data).intValue());
        }
    }

}
