package com.soldanor.javameclient.midp;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * <code>ConnectionProvider</code>'s responsibility is to give connections
 * to target to the Soldanor server.<BR>
 *
 */
public interface ConnectionProvider {
    /**
     * Codes passed to setType(int): HTTP is 0 and socket is 1. A provider may ignore them;
     * DefaultConnectionProvider has an empty setType and always opens the given path through
     * Connector.open. hasConnections() and getNextConnection() are meant to be used together, and
     * rebuild() resets the count.
     */
    public static final int    TYPE_HTTP   = 0;
    public static final int    TYPE_SOCKET = 1;

    /** This method is called to allow the ConnectionProvider to reset its
     * "history" when required.
     */
    public void rebuild();

    /** This method is called to tell the ConnectionProvider which type of
     * connection is required.
     */
    public void setType(int connectionType);

    /** This method is called to notify the ConnectionProvider that the
     * last connection given by it was used successfully.
     */
    public void wasSuccessful();

    /**Method to verify the existence of connections available.
     * @return True if connections are available, false otherwise.
     */
    public boolean hasConnections();

    /**
     * Method to return a new connection instance to use for a request.<BR>
     * The history of this object can be reset through the rebuild() method;
     * hasConnections() tells whether more connections are available.
     * @param destPath The address to call in the connection.
     * @param secure Whether the connection is a secure one.
     * @return The resulting connection.
     * @throws IOException if the connection cannot be opened.
     */
    public Connection getNextConnection(String destPath, boolean secure) throws IOException;

    /**
     *  Method to make a copy of this object
     * @return The resulting copy.
     */
    public ConnectionProvider clone_2();

}
