package com.soldanor.javameclient.midp;

/**
 * This class contains the connection parameters 
 * related to the Soldanor Server and the Soldanor Metadata 
 * parameters, if any.
 * A variety of methods are available to set both mandatory and optional parameters.
 * These method should be called before LSClient.openConnection.
 * 
 * <br>
 * Changing the connection parameters after a session has been established has no effect on those of
 * the current session, but will have effect on the subsequent session(s). 
 */
public class ConnectionInfo {
    
    /**
     * Combined with USE_POSITIVE, -1 yields "This is not a valid value for a port: -1. Please use
     * a positive number".
     */
    private static final String NOT_VALID = "This is not a valid value for a port: ";

    private static final String USE_POSITIVE = ". Please use a positive number";

    /**
     * The HTTP protocol
     */
    static final String HTTP = "http";

    /**
     * The HTTPS protocol
     */
    static final String HTTPS = "https";
    
    /**
     * Soldanor Server addess (name or IP address)
     */
    private String server = "";
    
    /**
     * Soldanor Metadata Adapter name
     */
    private String adapter = null;
    
    /**
     * Soldanor Server port
     */
    private int port = 8080;
    
    /**
     * The username to send Soldanor Server for authentication
     */
    private String user = null;
    
    /**
     * The password to send Soldanor Server for authentication
     */
    private String password = null;
    
    /**
     * The protocol
     */
    private String protocol = HTTP;
    
    /**
     * Soldanor Server control port number
     */
    private int controlPort = 0;
    
    /**
     * The protocol of the control connection
     */
    private String controlProtocol = null;
    
    /**
     * The maximum content length allowed server-side between two polling requests.
     */
    private int contentLength = 50000000;
    
    /**
     * Builds a ConnectionInfo object passing the address or name of Soldanor server.
     * 
     * @param server Soldanor Server addess (name or IP address)
     */
    public ConnectionInfo(String server) {
        // The server is stored without validation; null and "" are accepted.
        this.setServer(server);
    }

    /**
     * @return a copy of this object
     */
    Object clone() {
        // The server comes through the constructor and clone(Object) copies the rest. Field
        // references are copied, not the objects they point to.
        ConnectionInfo cloneHere = new ConnectionInfo(this.server);
        return clone(cloneHere);
    }
    
    /**
     * Copies all parameters but the server into the given object.
     * 
     * @param cloneHere the ConnectionInfo to fill
     * @return the filled object
     */
    Object clone(Object cloneHere) {
        
        // Throws ClassCastException if the target is not a ConnectionInfo.
        final ConnectionInfo cloned = (ConnectionInfo)cloneHere;
        
        cloned.adapter = this.adapter;
        cloned.port = this.port;
        cloned.user = this.user;
        cloned.password = this.password;
        
        cloned.protocol = this.protocol;
        
        cloned.controlPort = this.controlPort;
        cloned.controlProtocol = this.controlProtocol;
        
        cloned.contentLength = this.contentLength;
        
        return cloned;
    }
    
    /**
     * Sets Soldanor server address.
     * 
     * @param server Soldanor Server addess (name or IP address)
     */
    public void setServer(String server) {
        this.server=server;
    }
    
    /**
     * Sets Soldanor Metadata Adapter Set name.
     * 
     * @param adapterName Soldanor Metadata Adapter Set name.
     */
    public void setAdapter(String adapterName) {
        this.adapter=adapterName;
    }

    /**
     * Sets the username to send Soldanor Server for authentication.
     * 
     * @param user the username to send Soldanor Server for authentication
     */
    public void setUser(String user) {
        this.user = user;
    }

    /**
     * Sets the password to send Soldanor Server for authentication.
     *
     * NB There is no public getPassword method.
     * 
     * @param password The password to pass to Soldanor Server.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Sets the Soldanor Server port.
     * 
     * @param port the Soldanor Server port number
     */
    public void setPort(int port) {
        // Zero and negative values are rejected. No upper bound is checked, so 70000 is accepted.
        if ( port > 0 ) {
            this.port = port;
        } else {
            throw new IllegalArgumentException(NOT_VALID
                    + port + USE_POSITIVE);
        }
    }

    /**
     * Sets if the normal connection to server must be secure.
     * 
     * @param https true in order that the normal connection to server must be secure
     */
    public void setWorkInHttps(boolean https) {
        if (https) {
            this.protocol = HTTPS;
        } else {
            this.protocol = HTTP;
        }
    }

    /**
     * Sets the Soldanor Server control port.
     * 
     * @param controlPort the port on which Soldanor Server control connection is
     *         delegated.
     */
    public void setControlPort(int controlPort) {
        // 0 is rejected here because getControlPort treats 0 as unset. Once set, the control port
        // cannot be reset to follow the main port.
        if ( controlPort > 0 ) {
            this.controlPort = controlPort;
        } else {
            throw new IllegalArgumentException(NOT_VALID
                    + controlPort + USE_POSITIVE);
        }
    }

    /**
     * Sets if the control connection to server must be secure.
     * 
     * @param https true in order that the control connection to server must be secure
     */
    public void setControlInHttps(boolean https) {
        if (https) {
            this.controlProtocol = HTTPS;
        } else {
            this.controlProtocol = HTTP;
        }
    }

    /**
     * Sets The maximum content length allowed server-side between two polling requests.
     * 
     * @param contentLength The maximum content length allowed server-side between two polling requests
     */
    public void setContentLength(int contentLength) {
        // No range check: zero or negative values are stored as given.
        this.contentLength = contentLength;
    }

    /**
     * getServer
     * 
     * @return server
     * @see #setServer(String) setServer(String)
     */
    public String getServer() {
        return server;
    }

    /**
     * getAdapter
     * 
     * @return adapter
     * @see #setAdapter(String) setAdapter(String)
     */
    public String getAdapter() {
        return adapter;
    }
    
    /**
     * getUser
     * 
     * @return user
     * @see #setUser(String) setUser(String)
     */
    public String getUser() {
        return user;
    }
    
    /**
     * getPassword
     * 
     * @return password
     * @see #setPassword(String) setPassword(String)
     */
    String getPassword() {
        // Package-private, so only code in this package reads the password.
        return password;
    }
    
    /**
     * getPort
     * 
     * @return port
     * @see #setPort(int) setPort(int)
     */
    public int getPort() {
        return port;
    }

    public String getProtocol() {
        // Always one of the HTTP or HTTPS constants, because setWorkInHttps assigns only those.
        return protocol;
    }

    /**
     * getControlPort
     * 
     * @return the Soldanor Server port by default. The control port if setControlPort has been called. 
     * 
     * @see #setControlPort(int) setControlPort(int)
     */
    public int getControlPort() {
        // 0 means unset. With port 8080 and no control port set, this returns 8080.
        if (controlPort == 0) {
            return getPort();
        } else {
            return controlPort;
        }
    }

    public String getControlProtocol() {
        // null means unset, so the control connection follows the main protocol.
        // setControlInHttps(false) pins it to http even when the main protocol is https.
        if (controlProtocol == null) {
            return getProtocol();
        } else {
            return controlProtocol;
        }
    }

    /**
     * getContentLength
     * 
     * @return contentLength
     * @see #setContentLength(int) setContentLength(int)
     */
    public int getContentLength() {
        return contentLength;
    }

}
