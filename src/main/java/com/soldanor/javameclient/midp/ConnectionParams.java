package com.soldanor.javameclient.midp;

/**
 * Where a stream connection is opened: protocol://server:port path.
 */
class ConnectionParams {

    final String protocol;
    final String server;
    final int port;
    final String path;

    ConnectionParams(String protocol, String server, int port, String path) {
        this.protocol = protocol;
        this.server = server;
        this.port = port;
        this.path = path;
    }
}
