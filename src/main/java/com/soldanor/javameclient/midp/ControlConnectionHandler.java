package com.soldanor.javameclient.midp;

import com.soldanor.javameclient.midp.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

/**
 *
 * <code>ControlConnectionHandler</code>'s responsibility is handling Http control connections.<BR>
 * Sends the queued control and message requests to Soldanor Server through the opening of different connections.
 * It keeps track of the current server host and session to communicate to.
 *
 */
 class ControlConnectionHandler extends ConnectionConsumer {
    private Logger logger = Logger.getLogger("ControlConnection");

    // the link for parent
    private LSClient parent;

    // normal request string limit
    private int requestLimit = 0;
    // Misuse prevent
    private boolean active = false;
    // Session serverside id
    private String currentSession = "";
    // current server address
    private String currentServer = "";
    // phased function id
    private int vPhase = -1;

    // control requests remaining to send
    private Vector toSendStrings = new Vector();
    // table keys remaining to send
    private Vector relatedTableKeys = new Vector();
    // message requests remaining to send
    private Vector toSendMessages = new Vector();
    // MessageStates related to the previous requests
    private Vector relatedMessages = new Vector();

    /**
     * Constructor
     * @param parent The owning client.
     * @param vPhase The initial phase.
     * @param connProvider The provider of the connections to use.
     */
    ControlConnectionHandler(LSClient parent, int vPhase, ConnectionProvider connProvider) {
        super(connProvider, 0);
        this.parent = parent;
        setVPhase(vPhase);
    }

    /**Setter for vPhase.
     * Thread-safe method.
     * @param phase New value.
     */
    private synchronized void setVPhase(int phase){
        vPhase = phase;
    }

    /**Setter for currentSession.
     * Thread-safe method.
     * @param session New value.
     */
    private synchronized void setCurrentSession(String session){
        currentSession = session;
    }

    /**Setter for currentServer.
     * Thread-safe method.
     * @param server New value.
     */
    private synchronized void setCurrentServer(String server){
        currentServer = server;
    }

    /**
     * <code>addControlRequest()</code> thread-safe method can be used to add a control request on the queue.
     * @param s The string representing the request instruction.
     * @param tableKey The SubscribedTableKey associated with the request, if available.
     */
    protected synchronized void addControlRequest(String s, SubscribedTableKey tableKey){
        // Requests added while inactive (before restart() or after reset()) are dropped silently.
        // Both vectors always grow together, even with a null tableKey, so element i of
        // relatedTableKeys belongs to element i of toSendStrings. The notifyAll wakes the sender
        // thread waiting in run().
        if (!active) return;
        toSendStrings.addElement(s);
        relatedTableKeys.addElement(tableKey);
        // interrupt potential waits
        notifyAll();
    }

    /**
     * <code>addMessageRequest()</code> thread-safe method can be used to add a message request on the queue.
     * @param m The message needing to be sent with the request.
     * @param mex The MessageState linked with this request.
     */
    protected synchronized void addMessageRequest(String m, MessageState mex){
        // Same pairing rule as addControlRequest: each message and its MessageState sit at the
        // same index, and composeString removes them in pairs.
        if (!active) return;
        toSendMessages.addElement(m);
        relatedMessages.addElement(mex);
        // interrupt potential waits
        notifyAll();
    }


    /**<code>restart()</code> thread-safe method can be used to set the current
     * session id and server for operations.<BR>
     * @param session The new current session id.
     * @param server The new current server.
     * @param vPhase The new phase.
     */
    synchronized void restart(String session, String server, int vPhase){
        // set new session
        setCurrentSession(session);
        // update phased id for requests
        setVPhase(vPhase);
        // set new current server
        setCurrentServer(server);
        // needed because of reset() stopping
        active = true;
    }

    /**
     * <code>reset()</code> thread-safe method can be used to reset to initial status the control handler.<BR>
     * Not-sent control/message requests are discarded and new ones are ignored
     * until the next <code>restart()</code>.
     */
    synchronized void reset(){
        // New requests are refused from here until restart() sets active again. requestLimit goes
        // back to 0, meaning no limit.
        active = false;
        requestLimit = 0;

        // remove remaining operations
        toSendStrings.removeAllElements();
        // The related vectors are cleared together with the request vectors so that their index
        // pairing stays intact.
        relatedTableKeys.removeAllElements();
        toSendMessages.removeAllElements();
        relatedMessages.removeAllElements();
    }

    /**
     * Method to mount Vector of requests in a single string to send
     * @param toMount The Vector to mount.
     * @param relatedVector The objects' Vector related to the elements to send,
     * to return when a response is received
     * @param sessionParam What to add before each request.
     * @return the String to send and the objects linked to the requests, or null if nothing is to send.
     */
    private Object[] composeString(Vector toMount, Vector relatedVector, String sessionParam){
        // Drains requests from the head of toMount and joins them with CRLF, each one prefixed by
        // sessionParam. At least one element is always taken, even if it alone exceeds
        // requestLimit. Returns null on an empty vector. The callers hold this object's lock.
        if (toMount.size()>0){
        Object[] res = new Object[2];
        // Extra length the next element would bring: its session prefix plus the CRLF separator.
        // Example: sessionParam of length 10 gives fixLen 12. With requestLimit 100, a 60-char
        // batch and a 30-char next element, 30 + 60 + 12 = 102 > 100, so the batch stops and the
        // element waits for the next call.
        int fixLen =  sessionParam.length() + // session id
                    2; // CRLF
        StringBuffer composedString = new StringBuffer();

        Vector waitingResponse = new Vector();

        boolean first = true;
        String nextEl = (String) toMount.elementAt(0);
        do{
            if (first){
                first = false;
            }
            else
                composedString.append("\r\n");

            composedString.append(sessionParam);
            composedString.append(nextEl);
            toMount.removeElementAt(0);

            // Related objects move in step, so waitingResponse holds one entry per request in send
            // order. forwardToServer consumes it in that order.
            if (relatedVector!=null){
                waitingResponse.addElement(relatedVector.elementAt(0));
                relatedVector.removeElementAt(0);
            }

            // check if more available
            if (toMount.size()>0)
                nextEl = (String) toMount.elementAt(0);
            else
                nextEl = null;
        }while( (nextEl!=null) && // more elements to add
                (requestLimit==0 || // no limit for request strings
                (nextEl.length() + // do another request in case the next element exceeds limit
                 composedString.length() +
                 fixLen) <=
                  requestLimit
                )
              );
        res[0] = composedString.toString();
        res[1] = waitingResponse;

        return res;
        }
        else
            return null;
    }

    /* (non-Javadoc)
     * @see com.soldanor.javameclient.midp.ConnectionConsumer#run()
     */
    public void run() {
        // The sender thread never exits. It waits on this monitor until an add method notifies it.
        // The while loop rechecks after every wakeup, and an interrupt just leads to another wait.
        while(LSClient.TRUE){
            // wait until there is something to send
            synchronized(this){
                while(!somethingToSend()){
                    try{
                        wait();
                    }
                    catch(InterruptedException e){
                    }
                }
            }
            // Requests go before messages in each round. Each call sends at most one batch;
            // leftovers keep somethingToSend() true, so the loop goes round again without waiting.
            sendRequests();
            sendMessages();
        }
    }

    /**Method to verify if there are requests to send
     * @return True if at least one request is to send, false otherwise.
     */
    private synchronized boolean somethingToSend(){
        return toSendStrings.size() > 0 ||
               toSendMessages.size() > 0;
    }

    /**
     * <code>sendMessages()</code> method can be called to send
     * message requests over different Http connections.
     */
    private void sendMessages(){
        Object command[] = null;
        int nowVPhase = -1;

        // The phase is captured together with the batch, so the later isPhased checks can tell
        // whether restart() changed the phase since the batch was taken.
        synchronized (this){
            nowVPhase = vPhase;
            // session id parameter
            String sessionParam = parent.reqGen.getSessionParam(currentSession);

            if (toSendMessages.size() > 0)
                command = composeString( toSendMessages,
                                         relatedMessages,
                                         sessionParam);
        }

        // The network call happens outside the lock, so add and reset callers are not blocked
        // during I/O.
        if (command!=null)
            forwardToServer( currentServer + "/soldanor/send_message.txt",
                             (String) command[0],
                             nowVPhase,
                             (Vector) command[1]);
    }


    /**
     * <code>sendRequests()</code> method can be called to send
     * control requests over different Http connections.
     */
    private void sendRequests(){
        Object command[] = null;
        int nowVPhase = -1;

        synchronized (this){
            nowVPhase = vPhase;
            // session id parameter
            String sessionParam = parent.reqGen.getSessionParam(currentSession);

            // compose string to send
            if (toSendStrings.size()>0)
                command = composeString( toSendStrings,
                                         relatedTableKeys,
                                         sessionParam);
        }
        if (command!=null)
            forwardToServer( currentServer + "/soldanor/control.txt",
                             (String) command[0],
                             nowVPhase,
                             (Vector) command[1]);

    }

    /**Method to check the current vPhase value, that is to verify that a
     * phased function belongs to the current status of this undetermined operation
     *
     * @param phase The vPhase value to verify.
     * @return True if this vPhase represents the current vPhase to maintain, false otherwise.
     */
    private synchronized boolean isPhased(int phase){
        return phase == this.vPhase;
    }

    /**
     * This method can be used to forward a general request contained in the
     * given String instruction, managing error code sorting and information storing.
     * @param path The path which is going to be called.
     * @param request The String containing the request instructions to send to the server.
     * @param sendPhase The verifying phase during the function running.
     * @param related A Vector representing the related objects linked with each request
     * of the "request" String.
     *
     */
    private void forwardToServer(String path, String request, int sendPhase, Vector related){
        if (path==null)
            return;

        HttpConnection httpConn = null;
        InputStream httpIn = null;
        OutputStream httpOut = null;

        // Secure only when the path starts with "https", ignoring case.
        boolean secure = (path.toLowerCase().indexOf("https")==0);
        boolean received200 = false;

        // The phase is checked before connecting, before writing and after a 200. On a mismatch
        // the InterruptedException abandons the batch without reporting an error.
        try {
            //might be phased
            if (!isPhased(sendPhase))
                throw new InterruptedException();

             // forward the request body

            httpConn = (HttpConnection) getConn(path, secure);

            httpConn.setRequestMethod(HttpConnection.POST);
            httpConn.setRequestProperty("User-Agent","Soldanor J2ME client: Profile/MIDP-1.0 Configuration/CLDC-1.0");
            httpConn.setRequestProperty("Accept","text/plain");
            // Send POST data
            byte[] data = request.getBytes();
            // The length is the byte count in the platform default encoding, which is the form
            // actually written, not the character count.
            httpConn.setRequestProperty("Content-Length", Integer.toString(data.length));

             //might be phased
            if (!isPhased(sendPhase))
                throw new InterruptedException();

             // stream out to HTTP
             // Get an output stream from the connection
            httpOut = httpConn.openOutputStream();
             // Send request data to the output stream
            httpOut.write(data);
            httpOut.close();
             // Get response data.
            int respCode = httpConn.getResponseCode();

            // A non-200 answer is reported through parent.error only; the related objects of the
            // batch get no individual response.
            if (respCode == HttpConnection.HTTP_OK) {
                received200 = true;

                //might be phased
               if (!isPhased(sendPhase))
                throw new InterruptedException();

                // Lines end with CRLF. "OK" or "SYNC ERROR" consumes one related entry without
                // forwarding. Any other lines are taken three at a time and joined with spaces, so
                // "A", "B", "C" reach parent.response as "A B C" together with the next related
                // entry.
                int c, erroring = 0;
                 httpIn = httpConn.openInputStream();
                String command = ""; // String responsible for parsing...
                while ((c = httpIn.read()) != -1){
                    if (c == '\r') {
                        if ((c = httpIn.read()) == '\n'){
                            // Any response other than "OK" or "SYNC ERROR" is made of
                            // 3 lines, which are joined and forwarded together.
                            if (!command.equals("OK") && !command.equals("SYNC ERROR")) {
                                erroring ++;
                                if (erroring == 3) {
                                    Object relatedEl = null;

                                    // forward response
                                    if (related!=null) {
                                        relatedEl = related.elementAt(0);
                                        related.removeElementAt(0);
                                    }
                                    parent.response(command, sendPhase, relatedEl);
                                    command = "";
                                    erroring = 0;
                                } else {
                                    command += " ";
                                }
                            } else {
                                // request handled, nothing to forward
                                related.removeElementAt(0);
                                command = "";
                            }
                        } else command += "\r" + (char) c;
                    } else command += (char) c;
                }
            } else{
                 parent.error("Not connected. HTTP response code: " + respCode + "(Control connection)");
            }
        } catch (InterruptedException ex) {
             // interrupted for stopping...
        } catch (Exception e) {
            parent.error("(Control Connection)" + e.getClass().getName() + " while connecting/connected: " +e.getMessage());
        } finally {
            // Runs on every exit path, including a phase abort or an exception, and passes whether
            // a 200 was received. The streams are closed afterwards.
            handleConnectionEnd(received200, httpConn);

            // Errors while closing are ignored, so cleanup cannot replace the outcome already
            // reported.
            if( httpOut != null ) {
                try {
                    httpOut.close();
                } catch(IOException e) {}
            }
            if( httpIn != null ) {
                try {
                    httpIn.close();
                } catch(IOException e) {}
            }
            if( httpConn != null ) {
                try {
                    httpConn.close();
                } catch(IOException e) {}
            }
        }
    }

    /**
     * method used to setup the max request size allowed
     * @param rl 0 for no limit, otherwise the max length of a composed request
     */
    void setRequestLimit(int rl){
        // 0 means no limit; reset() also puts it back to 0.
        requestLimit = rl;
    }

}
