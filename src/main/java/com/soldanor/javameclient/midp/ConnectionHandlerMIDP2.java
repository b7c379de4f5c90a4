package com.soldanor.javameclient.midp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;

/**
 * This class handles the created connection with the Server.
 */
class ConnectionHandlerMIDP2 extends ConnectionHandler {

    /**
     * The protocol to open the connection
     */
    protected String protocol;
    
    /**
     * Hides the private conn of ConnectionHandler; closeConnection below closes this one.
     */
    private SocketConnection conn;
    
    /**
     * @param listener listener for the lifecycle of the connection with the server.
     * @param connProvider the provider of Connection to be read
     */
    ConnectionHandlerMIDP2(LSClient listener, ConnectionProvider connProvider) {
        // Through ConnectionConsumer.setConnectionProvider, type 1 is set on the provider, whereas
        // the two-argument ConnectionHandler constructor passes 0.
        super(listener, connProvider, 1);
    }

    /**
     * The superclass closes its own private conn, which this runOnce never assigns; the socket
     * held by this class is closed here.
     */
    synchronized void closeConnection() {
        super.closeConnection();
        if (conn != null) {
            try {
                conn.close();
            } catch (IOException ioe) { }
        }
    }

    /**
     * Open the connection and handle the response
     */
    protected int runOnce(ConnectionTimeoutListener connTOListener) {

        InputStream in = null;
        OutputStream os = null;
        
        boolean finalCommandReceived=false;
        boolean received200=false;
        SocketConnection localConn = null;

        int workingPhase = -1;
        
        try {

            byte[] data;

            boolean isHttps;
            
            final StringBuffer cUrl;

            // Reads lastPhase and cParams under the same lock openConnection uses to write them,
            // so both belong to one request.
            synchronized (this) {
                workingPhase = lastPhase;
                
                //Thread to realize connection timeout
                new TimeoutThread(connectionTimeout, new Integer(workingPhase), connTOListener);
    
                // The comparison is case-sensitive, unlike the superclass, which lower-cases the
                // protocol first.
                isHttps = cParams.protocol.equals(ConnectionInfo.HTTPS);
    
                cUrl = (isHttps)?new StringBuffer("ssl://"):new StringBuffer("socket://");
                cUrl.append(cParams.server);
                cUrl.append(":");
                cUrl.append(cParams.port);
    
            }
            
            // Blocks until the worker thread delivers a socket or an IOException.
            localConn = (SocketConnection)getConn(cUrl.toString(), isHttps);

            if (localConn!=null && listener.phaseOk(workingPhase)) {
                
                synchronized (this) {
                    // A newer openConnection may have changed the phase while getConn was blocked;
                    // returning lets run start the new attempt.
                    if (workingPhase!=lastPhase) {
                        return workingPhase;
                    }
                    
                    //Creation of connection
                    conn = localConn;
                    connected = true;
                    
                    //Definition of parameters
                    StringBuffer request = new StringBuffer("POST ");
                    request.append(cParams.path);
                    request.append(" HTTP/1.0\r\n");
                    request.append("User-Agent: Soldanor J2ME client: Profile/MIDP-2.0 Configuration/CLDC-1.0\r\n");
                    request.append("Accept: text/plain\r\n");
                    request.append("Host: ");
                    request.append(cParams.server);
                    request.append("\r\n");

                    // Content-Length counts only the params bytes: params "a=1" gives
                    // "Content-Length: 3".
                    data = this.params.getBytes();
                    request.append("Content-Length: ");
                    request.append(Integer.toString(data.length));
                    request.append("\r\n");
                    request.append("\r\n");
                    request.append(params);
                    
                    // data is replaced by the bytes of the whole request: the headers, the blank
                    // line and then the params.
                    data=request.toString().getBytes();
                    
                    // Cleared only after path and server have been copied into the request.
                    cParams = null;
                }
                
                listener.onSocketOpen(workingPhase);
                
                // The listener may invalidate the phase inside onSocketOpen.
                if (!listener.phaseOk(workingPhase)) {
                    return workingPhase;
                }
                
                //Sending of message to server
                os = conn.openOutputStream();
                os.write(data);
                // The stream is flushed but stays open, because the response is read from the same
                // socket; phisicallyClose closes it.
                os.flush();
                
                    in = conn.openInputStream();

                    // An "ERROR" line is merged with the next two lines: "ERROR", "42", "msg"
                    // reach update as "ERROR 42 msg", which also counts as a final command.
                    int erroring = 0;
                    int respCode=0;
                    int ch;
                    final StringBuffer commandBuffer = new StringBuffer();
                    boolean goOn = true;
                    // This local flag marks the first blank line (end of the HTTP headers); the
                    // headEnd field is set only by a later blank line and is passed to update.
                    boolean headerEnd = false;

                    while (goOn && (ch = in.read())!=-1) {
                        if (ch==13) {
                            if ((ch = in.read()) == 10) {
                                final String commandString = commandBuffer.toString();
                                if (!commandString.equals("")) {
                                    if (headerEnd) {
                                        if (commandString.equals("ERROR")) {
                                            erroring = 1;
                                            commandBuffer.append(" ");
                                        } else if (erroring == 1) {
                                            commandBuffer.append(" ");
                                            erroring++;
                                        } else {
                                            // Calling listener.update() command and its operation as result
                                            goOn = listener.update(commandString, workingPhase, headEnd);

                                            if (commandString.startsWith("LOOP")
                                                    || commandString.startsWith("END")
                                                    || erroring > 1) {
                                                finalCommandReceived=true;
                                                erroring = 0;
                                            }
                                            commandBuffer.setLength(0);
                                        }
                                        goOn=this.waitPlease(goOn,workingPhase);
                                    } else {
                                        // the first HTTP header line carries the status code,
                                        // the following header lines are skipped
                                        if (respCode==0) {
                                            respCode = getResponseCode(commandString);
                                            if (respCode==HttpConnection.HTTP_OK) {
                                                received200=true;
                                            } else {
                                                listener.error(new StringBuffer("Not connected. HTTP response code:").append(respCode).toString());
                                                // Leaves the loop with received200 false, so
                                                // handleConnectionEnd does not call wasSuccessful.
                                                break;
                                            }
                                        }
                                        // Header lines after the status line are discarded without
                                        // inspection.
                                        commandBuffer.setLength(0);                                        
                                    }
                                } else {
                                    if (!headerEnd) {
                                        headerEnd = true;
                                    } else {
                                        if (!this.headEnd) {
                                            this.headEnd = true;
                                        }
                                    }
                                }
                            } else {
                                commandBuffer.append('\r').append((char) ch);
                            }
                        } else {
                            commandBuffer.append((char) ch);
                        }
                    }
            }
            
        } catch (Exception e) {
            // Reports the error and schedules a retry only if no LOOP, END or ERROR sequence has
            // been handled.
            handleException(e, received200, finalCommandReceived, workingPhase);
        } finally {
            handleConnectionEnd(received200, localConn);
            // conn here is this class's SocketConnection field, not the superclass's.
            phisicallyClose(conn, localConn, in, os);
        }

        return workingPhase;

    }

    private int getResponseCode(String command) {
        try {
            // "HTTP/1.0 200 OK" gives "200". A line shorter than 12 characters throws
            // StringIndexOutOfBoundsException, which reaches the catch in runOnce; a non-numeric
            // code returns 0, which is treated as a failed response.
            return Integer.parseInt(command.substring(9,12));
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }
    
}
