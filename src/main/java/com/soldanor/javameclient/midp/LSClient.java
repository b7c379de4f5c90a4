package com.soldanor.javameclient.midp;

import com.soldanor.javameclient.midp.logger.Logger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The entry point of the library. It opens a session with Soldanor Server, subscribes tables to
 * it, sends messages, and keeps the session going across ended, stalled or buffered connections.
 * <br>
 * Connection events reach the {@link ConnectionListener}; table events reach each
 * {@link ExtendedTableListener} from a dispatching thread of the client's own.
 */
public class LSClient {

    /**
     * Keeps the loops of the handlers' threads going.
     */
    static final boolean TRUE = true;

    /**
     * How many table events may wait to be dispatched; an update that finds the queue full is
     * dropped and reported through onBufferFull.
     */
    private static final int QUEUE_CAPACITY = 100;

    private static final String CREATE_PATH = "/soldanor/create_session.txt";
    private static final String BIND_PATH = "/soldanor/bind_session.txt";

    // what a TimeoutThread started by this client waits for
    private static final int RETRY = 0;
    private static final int DATA_RECEIVED = 1;
    private static final int STALLED = 2;
    private static final int RECONNECT = 3;
    private static final int POLL = 4;
    private static final int LIFETIME = 5;

    /**
     * The builder of the requests' bodies.
     */
    final RequestGenerator reqGen = new RequestGenerator();

    /**
     * When true, updates are handed over in a recycled ReusableExtendedItemUpdate.
     */
    boolean useReusableItemUpdate = false;

    private final Logger logger = Logger.getLogger("LSClient");
    private final ConnectionProvider connProvider;
    private final Decoder decoder = new Decoder();
    private final TimeoutThreadListener timers = new TimeoutThreadListener() {
        public void onTimeoutReached(Object data) {
            timeout((int[]) data);
        }
    };

    private ConnectionHandler connHandler = null;
    private ControlConnectionHandler controlHandler = null;

    private ConnectionInfo info;
    private ConnectionPolicy policy;
    // null while no connection is wanted
    private ConnectionListener listener = null;
    private String status = null;

    // the number of the current stream request; the reports of any other are dropped
    private int phase = 0;
    // the number of the current session, for the control handler
    private int controlPhase = 0;

    // state of the current session and stream request
    private boolean polling = false;
    private boolean creating;
    private boolean headerDone;
    private int linesReceived;
    private String sessionId;
    private String controlAddress;
    private int requestLimit;
    private int keepaliveMillis;

    // SubscribedTableKey by table number
    private final Hashtable tables = new Hashtable();
    private int lastTableNum = 0;

    // table events waiting for the dispatching thread
    private final Vector queue = new Vector();

    /**
     * Builds a client that obtains its connections through Connector.
     */
    public LSClient() {
        this(new DefaultConnectionProvider());
    }

    /**
     * @param connProvider the provider of the connections to the server
     */
    public LSClient(ConnectionProvider connProvider) {
        this.connProvider = connProvider;
        new Thread() {
            public void run() {
                dispatchEvents();
            }
        }.start();
    }

    /**
     * Opens a session with the server, after closing the one already open. The parameters are
     * copied, so later changes to them affect only later sessions.
     *
     * @param info where the server is and who connects
     * @param policy the timeouts and intervals of the connections
     * @param listener the receiver of the connection events
     */
    public synchronized void openConnection(ConnectionInfo info, ConnectionPolicy policy, ConnectionListener listener) {
        closeConnection();
        this.info = (ConnectionInfo) info.clone();
        this.policy = (ConnectionPolicy) policy.clone();
        this.listener = listener;
        this.polling = false;
        if (connHandler == null) {
            String profiles = System.getProperty("microedition.profiles");
            if (profiles != null && profiles.indexOf("MIDP-2") >= 0) {
                connHandler = new ConnectionHandlerMIDP2(this, connProvider.clone_2());
            } else {
                connHandler = new ConnectionHandler(this, connProvider.clone_2());
            }
            controlHandler = new ControlConnectionHandler(this, controlPhase, connProvider.clone_2());
            controlHandler.start();
        }
        createSession();
    }

    /**
     * Closes the session: the listener gets DISCONNECTED and no further event.
     */
    public synchronized void closeConnection() {
        if (listener == null) {
            return;
        }
        connHandler.closeConnection();
        synchronized (queue) {
            queue.removeAllElements();
        }
        endSession();
    }

    /**
     * Subscribes a table; it is added to the current session and to every later one.
     *
     * @param table the items, fields and mode of the table; it is copied
     * @param tableListener the receiver of the table's events
     * @return the key to unsubscribe the table with
     */
    public synchronized SubscribedTableKey subscribeTable(ExtendedTableInfo table, ExtendedTableListener tableListener) {
        ExtendedTableInfo copy = (ExtendedTableInfo) table.clone();
        SubscribedTableKey key = new SubscribedTableKey(++lastTableNum, copy,
                new ExtendedTableDispatcher(this, tableListener, copy, decoder));
        tables.put(new Integer(key.tableNum), key);
        if (controlHandler != null) {
            controlHandler.addControlRequest(reqGen.getAddRequest(key.tableNum, copy), key);
        }
        return key;
    }

    /**
     * Unsubscribes a table: its listener gets onUnsubscribe and no update after it.
     *
     * @param key the key subscribeTable returned
     */
    public synchronized void unsubscribeTable(SubscribedTableKey key) {
        if (tables.remove(new Integer(key.tableNum)) == null) {
            return;
        }
        if (controlHandler != null) {
            controlHandler.addControlRequest(reqGen.getDeleteRequest(key.tableNum), null);
        }
        final TableDispatcher dispatcher = key.dispatcher;
        enqueue(new Runnable() {
            public void run() {
                dispatcher.dispatchUnsubscription();
            }
        }, false);
    }

    /**
     * Sends a message to the server within the current session.
     *
     * @param message the text of the message
     * @return the state of the message, which holds the server's error answer if one comes
     */
    public synchronized MessageState sendMessage(String message) {
        MessageState state = new MessageState();
        if (controlHandler != null) {
            controlHandler.addMessageRequest(reqGen.getMessageRequest(message), state);
        }
        return state;
    }

    /**
     * @param useReusableItemUpdate true to receive the updates in one recycled object, whose data
     * is valid only during the event
     */
    public void setUseReusableItemUpdate(boolean useReusableItemUpdate) {
        this.useReusableItemUpdate = useReusableItemUpdate;
    }

    /**
     * @return true if the phase is that of the current stream request
     */
    synchronized boolean phaseOk(int phase) {
        return phase == this.phase;
    }

    /**
     * A stream connection is open: a stream that brings no line in the data received timeout is
     * held back by the network.
     */
    synchronized void onSocketOpen(int phase) {
        if (phaseOk(phase) && !polling) {
            new TimeoutThread(policy.getDataReceivedTimeoutMillis(), new int[] {DATA_RECEIVED, phase, 0}, timers);
        }
    }

    /**
     * Handles one line of a stream answer.
     *
     * @return false when the answer must not be read further
     */
    synchronized boolean update(String line, int phase, boolean headEnd) {
        if (!phaseOk(phase)) {
            return false;
        }
        linesReceived++;
        if (line.startsWith("ERROR")) {
            // ERROR <code> <message>
            int space = line.indexOf(' ', 6);
            int code = Integer.parseInt(line.substring(6, space));
            listener.onServerError(code, line.substring(space + 1));
            endSession();
            return false;
        }
        if (!headEnd) {
            if (line.equals("OK")) {
                if (creating) {
                    setStatus("CONNECTED." + protocolName());
                }
            } else if (line.startsWith("SessionId:")) {
                sessionId = line.substring(10);
            } else if (line.startsWith("KeepaliveMillis:")) {
                keepaliveMillis = Integer.parseInt(line.substring(16));
            } else if (line.startsWith("ControlAddress:")) {
                controlAddress = line.substring(15);
            } else if (line.startsWith("RequestLimit:")) {
                requestLimit = Integer.parseInt(line.substring(13));
            }
            return true;
        }
        if (!headerDone) {
            onHeaderEnd();
        } else if ("STALLED".equals(status)) {
            setStatus("STREAM." + protocolName());
        }
        if (line.equals("PROBE")) {
            return true;
        } else if (line.equals("LOOP")) {
            if (!polling) {
                bindSession();
            } else if (!creating) {
                this.phase++;
                new TimeoutThread(policy.getPollingInterval(), new int[] {POLL, this.phase, 0}, timers);
            }
            return false;
        } else if (line.startsWith("END")) {
            int cause = line.length() > 4 ? Integer.parseInt(line.substring(4)) : 0;
            listener.onConnectionEnd(cause);
            endSession();
            return false;
        }
        tableEvent(line);
        return true;
    }

    /**
     * The first line after the header: the control handler follows the session, a new session
     * gets all the tables.
     */
    private void onHeaderEnd() {
        headerDone = true;
        String server = (controlAddress != null) ? controlAddress : info.getServer();
        controlHandler.restart(sessionId, info.getControlProtocol() + "://" + server + ":" + info.getControlPort(), controlPhase);
        controlHandler.setRequestLimit(requestLimit);
        if (creating) {
            Enumeration keys = tables.elements();
            while (keys.hasMoreElements()) {
                SubscribedTableKey key = (SubscribedTableKey) keys.nextElement();
                controlHandler.addControlRequest(reqGen.getAddRequest(key.tableNum, key.info), key);
            }
        }
        if (polling) {
            setStatus("POLLING." + protocolName());
            if (creating) {
                new TimeoutThread(policy.getFirstPollTimeout(), new int[] {POLL, phase, 0}, timers);
            }
        } else {
            setStatus("STREAM." + protocolName());
            new TimeoutThread(keepaliveMillis + policy.getTimeoutForStalled(), new int[] {STALLED, phase, linesReceived}, timers);
            new TimeoutThread(policy.getStreamingTimeout(), new int[] {LIFETIME, phase, 0}, timers);
        }
    }

    /**
     * Handles &lt;table&gt;,&lt;item&gt;|&lt;v1&gt;|... and &lt;table&gt;,&lt;item&gt;,EOS or ,OV&lt;n&gt;.
     */
    private void tableEvent(String line) {
        int comma = line.indexOf(',');
        SubscribedTableKey key = (SubscribedTableKey) tables.get(new Integer(Integer.parseInt(line.substring(0, comma))));
        int end = comma + 1;
        while (line.charAt(end) != '|' && line.charAt(end) != ',') {
            end++;
        }
        final int item = Integer.parseInt(line.substring(comma + 1, end));
        if (key == null) {
            return;
        }
        final TableDispatcher dispatcher = key.dispatcher;
        if (line.charAt(end) == ',') {
            String event = line.substring(end + 1);
            if (event.equals("EOS")) {
                enqueue(new Runnable() {
                    public void run() {
                        dispatcher.dispatchEndOfSnapshot(item);
                    }
                }, false);
            } else if (event.startsWith("OV")) {
                final int lost = Integer.parseInt(event.substring(2));
                enqueue(new Runnable() {
                    public void run() {
                        dispatcher.dispatchRawUpdatesLost(item, lost);
                    }
                }, false);
            }
            return;
        }
        // one piece a field, each with its leading '|', as Decoder reads it
        final Vector pieces = new Vector();
        while (end < line.length()) {
            int next = line.indexOf('|', end + 1);
            if (next == -1) {
                next = line.length();
            }
            pieces.addElement(line.substring(end, next));
            end = next;
        }
        if (!enqueue(new Runnable() {
            public void run() {
                dispatcher.dispatchUpdate(pieces, item);
            }
        }, true)) {
            listener.onBufferFull();
        }
    }

    /**
     * Reports an error through onClientError.
     */
    synchronized void error(String message) {
        if (listener != null) {
            listener.onClientError(message);
        }
    }

    /**
     * @param notify true if a listener threw, which is reported through onClientError; otherwise
     * the exception is only logged
     */
    void error(Exception e, boolean notify) {
        if (notify) {
            error(e.toString());
        } else {
            logger.log(e.toString());
        }
    }

    /**
     * The current stream request failed: DISCONNECTED, then a new session, after the retry timeout
     * when wait is true.
     */
    synchronized void waitAndTry(boolean wait, int phase) {
        if (!phaseOk(phase)) {
            return;
        }
        disconnect();
        if (wait) {
            new TimeoutThread(policy.getRetryTimeout(), new int[] {RETRY, this.phase, 0}, timers);
        } else {
            createSession();
        }
    }

    /**
     * @param code 4 when no connection was obtained in the connection timeout, which closes the
     * attempt; the attempt then retries
     */
    synchronized void timeoutHandling(int code, int phase) {
        if (phaseOk(phase) && code == 4) {
            connHandler.closeConnection();
        }
    }

    /**
     * The answer of the server to a control or message request: ERROR &lt;code&gt; &lt;message&gt;.
     */
    synchronized void response(String command, int phase, Object related) {
        if (phase != controlPhase) {
            return;
        }
        int space = command.indexOf(' ', 6);
        final int code = Integer.parseInt(command.substring(6, space));
        final String message = command.substring(space + 1);
        if (related instanceof MessageState) {
            ((MessageState) related).setError(code, message);
        } else if (related instanceof SubscribedTableKey) {
            final TableDispatcher dispatcher = ((SubscribedTableKey) related).dispatcher;
            enqueue(new Runnable() {
                public void run() {
                    dispatcher.dispatchControlError(code, message);
                }
            }, false);
        }
    }

    private synchronized void timeout(int[] data) {
        if (!phaseOk(data[1])) {
            return;
        }
        boolean silent = linesReceived == data[2];
        switch (data[0]) {
        case RETRY:
            createSession();
            break;
        case POLL:
            bindSession();
            break;
        case LIFETIME:
            // the stream reached its lifetime: the session goes on in a new one
            connHandler.closeConnection();
            bindSession();
            break;
        case DATA_RECEIVED:
            if (silent) {
                // the network holds the stream back
                connHandler.closeConnection();
                if (policy.isBufferedStreamingHandled()) {
                    polling = true;
                    createSession();
                } else {
                    waitAndTry(true, data[1]);
                }
            }
            break;
        case STALLED:
        case RECONNECT:
            if (!silent) {
                new TimeoutThread(keepaliveMillis + policy.getTimeoutForStalled(), new int[] {STALLED, phase, linesReceived}, timers);
            } else if (data[0] == STALLED) {
                setStatus("STALLED");
                new TimeoutThread(policy.getTimeoutForReconnect(), new int[] {RECONNECT, phase, linesReceived}, timers);
            } else {
                connHandler.closeConnection();
                createSession();
            }
            break;
        }
    }

    private void createSession() {
        controlPhase++;
        controlHandler.reset();
        setStatus("CONNECTING");
        openStream(true, CREATE_PATH, reqGen.getCreateSessionParams(info, policy, polling));
    }

    private void bindSession() {
        openStream(false, BIND_PATH, reqGen.getBindSessionParams(sessionId, info, policy, polling));
    }

    private void openStream(boolean create, String path, String params) {
        phase++;
        creating = create;
        headerDone = false;
        linesReceived = 0;
        controlAddress = null;
        requestLimit = 0;
        keepaliveMillis = 0;
        connHandler.openConnection(new ConnectionParams(info.getProtocol(), info.getServer(), info.getPort(), path),
                params, phase, policy.getConnectionTimeoutMillis());
    }

    /**
     * No connection is wanted any more.
     */
    private void endSession() {
        disconnect();
        listener = null;
        status = null;
    }

    /**
     * DISCONNECTED: what the current requests still report is dropped.
     */
    private void disconnect() {
        phase++;
        controlPhase++;
        controlHandler.reset();
        setStatus("DISCONNECTED");
    }

    /**
     * @return HTTP or HTTPS, as the stream's protocol
     */
    private String protocolName() {
        return info.getProtocol().toUpperCase();
    }

    private void setStatus(String newStatus) {
        if (!newStatus.equals(status)) {
            status = newStatus;
            listener.onStatusChange(newStatus);
        }
    }

    /**
     * @param update true for an update, which is dropped when the queue is full
     * @return false if the event was dropped
     */
    private boolean enqueue(Runnable event, boolean update) {
        synchronized (queue) {
            if (update && queue.size() >= QUEUE_CAPACITY) {
                return false;
            }
            queue.addElement(event);
            queue.notify();
            return true;
        }
    }

    private void dispatchEvents() {
        while (TRUE) {
            Runnable event;
            synchronized (queue) {
                while (queue.isEmpty()) {
                    try {
                        queue.wait();
                    } catch (InterruptedException ie) {
                    }
                }
                event = (Runnable) queue.elementAt(0);
                queue.removeElementAt(0);
            }
            event.run();
        }
    }
}
