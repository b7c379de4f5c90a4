package com.soldanor.javameclient.midp;

/**
 * Interface that contains and handles events received from LSClient.
 *
 * N.B. In case of application that uses threads (MIDP applications) the handling routines
 * must be designed according to the requested multithreading. Moreover,
 * Soldanor updates are always dispatched by a separate thread.
 * Therefore there is no risk in slowing down the stream flow if the update handling is
 * slow, but rather there is a possibility of missing some update due to buffer overflow.
 */

public interface ConnectionListener {
    
    /**
     * Notifies that the server has given a certain {@link LSClient LSClient} status to the client.
     * 
     * @param status
     *            The status given by the server. Possible values of the status
     *            are:
     *            <ul>
     *            <li>DISCONNECTED: the polling thread of the client is going to
     *            sleep, waiting for a retry.</li>
     *            <li>CONNECTING: the client is trying to open a new connection
     *            to the server.</li>
     *            <li>CONNECTED.*: the client has successfully connected to a
     *            server.</li>
     *            <li>STREAM.*: the client has successfully started a streaming
     *            connection with a server. In this case the polling thread has
     *            received Soldanor updates and is dispatching it to the
     *            proper handler.</li>
     *            <li>POLLING.*: the client has opened a polling connection that
     *            will be shut down after the waiting time even if no idle
     *            connection has been configured.</li>
     *            <li>STALLED: the client has not received refresh requests from
     *            the server since a long time. The server is probably dead.</li>
     *            <li>SENDING: the client is not reading from the stream due to
     *            the request of the engine, while it is sending data from a
     *            request().</li>
     *            <li>SENT: the client has ended the send() and it is waiting for
     *            a "ready to read" event.</li>
     *            </ul>
     */
    void onStatusChange(String status);
    
    /**
     * Notifies that the buffer of the {@link LSClient LSClient} is full.
     */
    void onBufferFull();

    /**
     * Notifies that the server has raised an error that caused the closure
     * of the <code>LSClient</code> Server.
     * 
     * @param exception_code
     *            the error code received from the server.
     * @param exception_message
     *            the message received from the server to clarify the error.
     */
    void onServerError(int exception_code, String exception_message);

    /**
     * Notifies that the <code>LSClient</code> has been closed by server.
     * 
     * @param exception_code
     *            the error code received from the server.
     */
    void onConnectionEnd(int exception_code);

    /**
     * Notifies that the <code>LSClient</code> has been closed by an error.
     * 
     * @param errorString
     *            the error listed in LSClient
     */
    void onClientError(String errorString);

}
