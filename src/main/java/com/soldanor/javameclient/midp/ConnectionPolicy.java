package com.soldanor.javameclient.midp;

/**
 * This class is used to configure the policy of connection
 * opening between the client and the Soldanor Server.<BR>
 * It holds the timeouts and intervals used for the connections,
 * together with the choice of whether a "rapid recovery" of an
 * interrupted streaming session should be attempted.<BR>
 * Each setter rejects values outside its allowed range by throwing
 * an IllegalArgumentException.
*/
public class ConnectionPolicy {
    /**
     * Shared message fragments: every setter builds "This is not a valid value for <name>:
     * <value>" and ends it with one of these two suffixes.
     */
    private static final String NOT_VALID = "This is not a valid value for ";
    private static final String USE_POSITIVE = ". Please use a positive number";
    private static final String USE_POSITIVE_0 = ". Please use a positive number or 0";

    /**
     * Defaults, all in milliseconds. For example, streamingTimeout is 2 * 60 * 1000 = 120000,
     * which is two minutes. keepAliveMillis and pollingInterval start at 0.
     */
    private int connectionTimeoutMillis = 10000;
    private int dataReceivedTimeout = 5000;
    private int firstPollTimeout = 1000;
    private int idleTimeout = 19000;
    private int keepAliveMillis = 0;
    private int pollingInterval = 0;
    private int streamingTimeout = 2 * 60 * 1000;
    private int timeoutForReconnect = 3000;
    private int timeoutForStalled = 2000;
    private int retryTimeout = 5000;
    private boolean recoverStreaming = false;

    /**
     * Starts from a fresh instance holding the defaults, then overwrites every field through
     * clone(Object).
     */
    Object clone() {
        ConnectionPolicy cloneHere = new ConnectionPolicy();

        return clone(cloneHere);
    }

    /**
     * The target must be a ConnectionPolicy, or the cast throws ClassCastException. Every field is
     * copied here, so a new field has to be added to this list as well; otherwise copies silently
     * keep its default.
     */
    Object clone(Object cloneHere) {
        ConnectionPolicy cloned = (ConnectionPolicy) cloneHere;

        cloned.connectionTimeoutMillis = connectionTimeoutMillis;
        cloned.dataReceivedTimeout = dataReceivedTimeout;
        cloned.firstPollTimeout = firstPollTimeout;
        cloned.idleTimeout = idleTimeout;
        cloned.keepAliveMillis = keepAliveMillis;
        cloned.pollingInterval = pollingInterval;
        cloned.streamingTimeout = streamingTimeout;
        cloned.timeoutForReconnect = timeoutForReconnect;
        cloned.timeoutForStalled = timeoutForStalled;
        cloned.retryTimeout = retryTimeout;
        cloned.recoverStreaming = recoverStreaming;

        return cloned;
    }

    /**
     * Timeout, in milliseconds, used for the connections.
     * If not otherwise specified, the value is 10 seconds.
     *
     * @return The current value.
     */
    int getConnectionTimeoutMillis() {
        return connectionTimeoutMillis;
    }

    /**
     * Only strictly positive values are accepted. Zero or a negative value throws
     * IllegalArgumentException and leaves the current value unchanged.
     */
    void setConnectionTimeoutMillis(int connectionTimeoutMillis) {
        if (connectionTimeoutMillis > 0) {
            this.connectionTimeoutMillis = connectionTimeoutMillis;
        } else {
            throw new IllegalArgumentException(
                NOT_VALID
                + "connectionTimeoutMillis"
                + ": "
                + Integer.toString(connectionTimeoutMillis)
                + USE_POSITIVE);
        }
    }

    /**
     * Timeout, in milliseconds, for receiving data on an open stream.
     * If not otherwise specified, the value is 5000 milliseconds.
     *
     * @return The current value.
     */
    int getDataReceivedTimeoutMillis() {
        return dataReceivedTimeout;
    }

    /**
     * Strictly positive only; a rejected value leaves the field untouched.
     */
    void setDataReceivedTimeoutMillis(int dataReceivedTimeout) {
        if (dataReceivedTimeout > 0) {
            this.dataReceivedTimeout = dataReceivedTimeout;
        } else {
            throw new IllegalArgumentException(
                NOT_VALID
                + "dataReceivedTimeout"
                + ": "
                + Integer.toString(dataReceivedTimeout)
                + USE_POSITIVE);
        }
    }

    /**
     * Timeout, in milliseconds, for the first polling request.
     * If not otherwise specified, the value is 1000 milliseconds.
     *
     * @return The current value.
     */
    int getFirstPollTimeout() {
        return firstPollTimeout;
    }

    /**
     * Zero is accepted here, unlike connectionTimeoutMillis.
     */
    void setFirstPollTimeout(int firstPollTimeout) {
        if (firstPollTimeout >= 0) {
            this.firstPollTimeout = firstPollTimeout;
        } else {
            throw new IllegalArgumentException(
                NOT_VALID
                + "firstPollTimeout"
                + ": "
                + Integer.toString(firstPollTimeout)
                + USE_POSITIVE_0);
        }
    }

    /**
     * Time, in milliseconds, that a request may stay waiting at the
     * server side if no data is ready.
     * If not otherwise specified, the value is 19000 milliseconds.
     *
     * @return The current value.
     */
    public int getIdleTimeout() {
        return idleTimeout;
    }

    /**
     * Zero and above are accepted; a negative value throws and keeps the old value.
     */
    public void setIdleTimeout(int idleTimeout) {
        if (idleTimeout >= 0) {
            this.idleTimeout = idleTimeout;
        } else {
            throw new IllegalArgumentException(
                NOT_VALID
                + "idleTimeout"
                + ": "
                + Integer.toString(idleTimeout)
                + USE_POSITIVE_0);
        }
    }

    /**
     * Interval, in milliseconds, between keepalive packets.
     * If not otherwise specified, the value is 0.
     *
     * @return The current value.
     */
    public int getKeepAliveInterval() {
        return keepAliveMillis;
    }

    /**
     * Zero and above are accepted; a negative value throws and keeps the old value.
     */
    public void setKeepAliveInterval(int keepAliveInterval) {
        if (keepAliveInterval >= 0) {
            this.keepAliveMillis = keepAliveInterval;
        } else {
            throw new IllegalArgumentException(
                NOT_VALID
                + "keepAliveMillis"
                + ": "
                + Integer.toString(keepAliveInterval)
                + USE_POSITIVE);
        }
    }

    /**
     * Expected polling interval, in milliseconds, for the client polling requests
     * sent to the server.
     * If not otherwise specified, the value is 0.
     *
     * @return The current value.
     */
    public int getPollingInterval() {
        return pollingInterval;
    }

    /**
     * Zero and above are accepted; zero is also the default.
     */
    public void setPollingInterval(int pollingInterval) {
        if (pollingInterval >= 0) {
            this.pollingInterval = pollingInterval;
        } else {
            throw new IllegalArgumentException(
                NOT_VALID
                + "pollingInterval"
                + ": "
                + Integer.toString(pollingInterval)
                + USE_POSITIVE_0);
        }
    }

    /**
     * The maximum lifetime, in milliseconds, of a streaming session.
     * If not otherwise specified, the value is 120000 milliseconds (2 minutes).
     *
     * @return The current value.
     */
    int getStreamingTimeout() {
        return streamingTimeout;
    }

    /**
     * Strictly positive only.
     */
    void setStreamingTimeout(int streamingTimeout) {
        if (streamingTimeout > 0) {
            this.streamingTimeout = streamingTimeout;
        } else {
            throw new IllegalArgumentException(
                NOT_VALID
                + "streamingTimeout"
                + ": "
                + Integer.toString(streamingTimeout)
                + USE_POSITIVE);
        }
    }

    /**
     * Timeout, in milliseconds, used when reconnecting after a streaming interruption.
     * If not otherwise specified, the value is 3000 milliseconds.
     *
     * @return The current value.
     */
    public int getTimeoutForReconnect() {
        return timeoutForReconnect;
    }

    /**
     * Strictly positive only.
     */
    public void setTimeoutForReconnect(int timeoutForReconnect) {
        if (timeoutForReconnect > 0) {
            this.timeoutForReconnect = timeoutForReconnect;
        } else {
            throw new IllegalArgumentException(
                NOT_VALID
                + "timeoutForReconnect"
                + ": "
                + Integer.toString(timeoutForReconnect)
                + USE_POSITIVE);
        }
    }

    /**
     * Timeout, in milliseconds, used when a stream is considered stalled.
     * If not otherwise specified, the value is 2000 milliseconds.
     *
     * @return The current value.
     */
    public int getTimeoutForStalled() {
        return timeoutForStalled;
    }

    /**
     * Strictly positive only.
     */
    public void setTimeoutForStalled(int timeoutForStalled) {
        if (timeoutForStalled > 0) {
            this.timeoutForStalled = timeoutForStalled;
        } else {
            throw new IllegalArgumentException(
                NOT_VALID
                + "timeoutForStalled"
                + ": "
                + Integer.toString(timeoutForStalled)
                + USE_POSITIVE);
        }
    }

    /**
     * Timeout, in milliseconds, after which connecting to the server can be
     * tried again.
     * If not otherwise specified, the value is 5000 milliseconds.
     *
     * @return The current value.
     */
    public int getRetryTimeout() {
        return retryTimeout;
    }

    /**
     * Zero and above are accepted; a negative value throws and keeps the old value.
     */
    public void setRetryTimeout(int retryTimeout) {
        if (retryTimeout >= 0) {
            this.retryTimeout = retryTimeout;
        } else {
            throw new IllegalArgumentException(
                NOT_VALID
                + "retryTimeout"
                + ": "
                + Integer.toString(retryTimeout)
                + USE_POSITIVE);
        }
    }

    /**
     * If true, requires that in case of streaming interruption the system makes a
     * "rapid recovery" attempt.
     * If not otherwise specified, the value is false.
     *
     * @return The current value.
     */
    public boolean isBufferedStreamingHandled() {
        return recoverStreaming;
    }

    /**
     * Any boolean is accepted. The value is stored in recoverStreaming.
     */
    public void setBufferedStreamingHandled(boolean bufferedStreamingHandled) {
        this.recoverStreaming = bufferedStreamingHandled;
    }

}
