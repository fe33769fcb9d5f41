package com.dranero.dtr.client.lib.vfs.config.impl;

import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.factory.ResourceFactoryManager;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;
import com.dranero.dtr.client.lib.protocol.Connection;
import com.dranero.dtr.client.lib.protocol.IConnectionTemplate;
import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.requests.http.OptionsRequest;
import com.dranero.dtr.client.lib.protocol.templates.ConnectionTemplate;
import com.dranero.dtr.client.lib.protocol.templates.InvalidTemplateIDException;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVfsRemoteLocator;
import com.dranero.dtr.client.lib.vfs.config.ConfigurationException;
import com.dranero.dtr.client.lib.vfs.config.ILogicalSystem;
import com.dranero.dtr.client.lib.vfs.config.IServer;
import com.dranero.dtr.client.lib.vfs.impl.VfsXcmClientProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of IServer.
 */
class Server implements IServer {

    private ILogicalSystem m_logicalSystem;
    private IConnectionTemplate m_connectionTemplate;
    private int m_connectionTemplateId;

    private final int MINIMUM_TIMEOUT = 10;

    private final int DEFAULT_PING_TIMEOUT = 10000;
    private final int DEFAULT_PING_REPETITIONS = 1;
    private final boolean DEFAULT_COMPRESSION_SETTING = false;

    private int m_transientPingTimeout = DEFAULT_PING_TIMEOUT;
    private int m_transientPingRepetitions = DEFAULT_PING_REPETITIONS;

    /**
     * Constructor for Server with given logical system and connection
     * template id.
     * @param logicalSystem - the logical system this server belongs to.
     * @param connectionTemplateId - the connection template for this server.
     */
    Server(ILogicalSystem logicalSystem, int connectionTemplateId) {
        _initLogicalSystem(logicalSystem);
        _initConnectionTemplateId(connectionTemplateId);
    }

    private void _initConnectionTemplateId(int connectionTemplateId) {
        m_connectionTemplateId = connectionTemplateId;
        try {
            m_connectionTemplate = Configuration.getTemplateProvider()
                    .getConnectionTemplate(connectionTemplateId);
        } catch (InvalidTemplateIDException ex) {
            throw new IllegalArgumentException("Parameter 'connectionTemplateId'='"
                    + connectionTemplateId + "' has no corresponding"
                    + " connection template.");
        }
    }

    private void _initLogicalSystem(ILogicalSystem logicalSystem) {
        if (logicalSystem == null) {
            throw new IllegalArgumentException("Parameter 'logicalSystem' must be non-null.");
        }
        m_logicalSystem = logicalSystem;
    }

    /**
     * Returns the string representation of the server.
     */
    public String toString() {
        return "Server<" + getUrl() + ">";
    }

    /**
     * Returns the URL of the server consisting of webLocator + path.
     * @return the URL of the server.
     */
    public String getUrl() {
        return m_connectionTemplate.getUrl();
    }

    /**
     * Returns the id of the connection template used for this server.
     *
     * @return the connection template id.
     */
    public int getConnectionTemplateId() {
        return m_connectionTemplateId;
    }

    /**
     * Returns the base path referring to the entry point of the server,
     * as provided by the server's connection template.
     * @return The base path as a String denoting a server URL path.
     */
    public String getPath() {
        return m_connectionTemplate.getBasePath();
    }

    /**
     * Returns a remote locator addressing the server's base path.
     * @return an IVfsRemoteLocator resolving to the server's base path.
     */
    public IVfsRemoteLocator getRemoteLocator() {
        return new IVfsRemoteLocator() {

            /**
             * @see com.dranero.dtr.client.lib.vfs.IVfsRemoteLocator#getConnectionTemplateId()
             */
            public int getConnectionTemplateId() {
                return Server.this.getConnectionTemplateId();
            }

            /**
             * @see com.dranero.dtr.client.lib.vfs.IVfsRemoteLocator#getAbsoluteRemotePath()
             */
            public String getAbsoluteRemotePath() {
                return Server.this.getPath();
            }

            /**
             * @see com.dranero.dtr.client.lib.vfs.IVfsRemoteLocator#getCanonicalAbsoluteRemotePath()
             */
            public String getCanonicalAbsoluteRemotePath() {
                return Server.this.getPath();
            }
        };
    }

    /**
     * Returns the server's URL minus the server's path information.
     * I.e. returns the part of the URL before /path in the returned value of getUrl().
     * @return the URL from protocol to and including portnumber
     */
    public String getWebLocator() {
        return getUrl().substring(0, getUrl().length()
                - getPath().length());
    }

    /**
     * Determines whether the servers are equal, defined as connection template
     * ids being equal.
     * @param other - the server to compare with.
     * @return true, if the servers are equal.
     */
    public boolean equals(Object other) {
        if (!(other instanceof Server)) {
            return false;
        }
        return m_connectionTemplateId == ((Server) other).m_connectionTemplateId;
    }

    /**
     * The hash code is the connection template id.
     * @return represents the identifier of the server.
     */
    public int hashCode() {
        return m_connectionTemplateId;
    }
    /**
     * Returns the logical system to which this server belongs.
     * @return the logical system.
     */
    public ILogicalSystem getLogicalSystem() {
        return m_logicalSystem;
    }


    IConnectionTemplate getConnectionTemplate() {
        return m_connectionTemplate;
    }

    // ------------------- ping + httpPing ------------------- //

    /**
     * Ping pings the server. The result is delegated to the
     * httpPing method which only returns true if status
     * 200 OK of the HTTP-response signals success.
     *
     * @param maxRepeats is ignored.
     * @param millisToWaitForResponse is ignored.
     * @param acceptLastPingIfNoOlderThanMillis the time span in milliseconds since
     * the last actual ping attempt to this server within which the last result is reused.
     * @return <code>true</code> if the server can currently be contacted or a successful
     * contact was accomplished not longer ago than acceptLastPingIfNoOlderThanMillis
     * milliseconds.
     */
    public boolean ping(int maxRepeats, int millisToWaitForResponse,
            int acceptLastPingIfNoOlderThanMillis) {
        return ping(acceptLastPingIfNoOlderThanMillis);
    }

    /** The time this server was last pinged. */
    long _lastPingTime;

    /** The result of the last ping. */
    boolean _lastPingState;

    /**
     * Pings the server. The result is delegated to the
     * httpPing method which only returns true if status 200 OK of the
     * HTTP-response signals success.
     *
     * @param acceptLastPingIfNoOlderThanMillis the time span in milliseconds since
     * the last actual ping attempt to this server within which the last result is reused.
     * @return <code>true</code> if the server can currently be contacted or a successful
     * contact was accomplished not longer ago than acceptLastPingIfNoOlderThanMillis
     * milliseconds.
     */
    public boolean ping(int acceptLastPingIfNoOlderThanMillis) {
        long pingTime = System.currentTimeMillis();
        if (pingTime - _lastPingTime >= acceptLastPingIfNoOlderThanMillis) {
            _lastPingTime = pingTime;
            try {
                _lastPingState = httpPing() == 200;
            } catch (Exception ex) {
                _lastPingState = false;
            }
        }
        return _lastPingState;
    }

    /**
     * httpPing pings the server. The result is delegated to the
     * httpPing method which returns the HTTP status of the response.
     *
     * @param maxRepeats is ignored.
     * @param millisToWaitForResponse is ignored.
     * @param acceptLastPingIfNoOlderThanMillis the time span in milliseconds since
     * the last actual ping attempt to this server.
     * @return the status code of the response for the last of the (several) ping attempts.
     * In case of any exception the return value is -1.
     */
    public int httpPing(int maxRepeats, int millisToWaitForResponse,
            int acceptLastPingIfNoOlderThanMillis) {
        return httpPing(acceptLastPingIfNoOlderThanMillis);
    }

    /** The time this server was last httpPinged. */
    long _lastHttpPingTime;

    /** The result of the last httpPing. */
    int _lastHttpPingState;

    /**
     * Pings the server. The result is delegated to the
     * httpPing method which returns the HTTP status of the response to the ping.
     *
     * @param acceptLastPingIfNoOlderThanMillis the time span in milliseconds since
     * the last actual ping attempt to this server.
     * @return the status code of the response for the last of the (several) ping attempts.
     * In case of any exception the return value is -1.
     */
    public int httpPing(int acceptLastPingIfNoOlderThanMillis) {
        long pingTime = System.currentTimeMillis();
        if (pingTime - _lastHttpPingTime >= acceptLastPingIfNoOlderThanMillis) {
            _lastHttpPingTime = pingTime;
            try {
                _lastHttpPingState = httpPing();
            } catch (Exception ex) {
                _lastHttpPingState = -1;
            }
        }
        return _lastHttpPingState;
    }

    // ------------------- httpPing ------------------- //

    /**
     * httpPing pings the server with the currently set configuration.
     * @param maxRepeats - Maximum number of repeats. Ignored.
     * @param millisToWaitForResponse - Milliseconds to wait for a response until a timeout
     * occurs. Ignored.
     * @return the status code of the response.
     * @throws ConfigurationException if the server could not be contacted.
     */
    public int httpPing(int maxRepeats, int millisToWaitForResponse)
            throws ConfigurationException {
        return httpPing();
    }

    /**
     * httpPing pings the server with the currently set configuration and
     * returns the HTTP status of the received response.
     * @return the status code of the response.
     * @throws ConfigurationException if the server could not be contacted.
     */
    public int httpPing() throws ConfigurationException {
        long start = System.currentTimeMillis();
        long end;
        try {
            // Clear all cookies of the session before pinging.
            getConnectionTemplate().getSessionContext().cookies().removeAll();

            // Send an OPTIONS request with the transient ping timeout and repetitions.
            OptionsRequest optionsRequest = new OptionsRequest(getPath());

            // use a connection to get the response
            Connection connection = new Connection(getConnectionTemplate());
            connection.setSocketReadTimeout(m_transientPingTimeout);
            connection.setRequestRepetitions(m_transientPingRepetitions, true);

            // check if server is available
            start = System.currentTimeMillis();
            IResponse optionsResponse = optionsRequest.perform(connection, true);
            end = System.currentTimeMillis();

            Logbook.getInfoChapter(Logbook.LOG_ONLY).println("OPTIONS request to " + getUrl()
                    + " in " + (end - start) + " ms.");

            // warn about unexpected status code
            if (optionsResponse.getStatus() != 200) {
                Logbook.getWarnChapter().println("Ping on server " + getUrl()
                        + " returned: " + optionsResponse.getStatus() + " "
                        + optionsResponse.getStatusDescription());
            }

            return optionsResponse.getStatus();

        } catch (Exception e) {
            end = System.currentTimeMillis();
            Logbook.getInfoChapter(Logbook.LOG_ONLY).println("Caught exception (" + e.getMessage()
                    + ") in ping to " + getUrl() + " after " + (end - start) + " ms.");
            Logbook.getWarnChapter().println("Ping on server "
                    + getUrl() + " failed (maybe server not available) - "
                    + e.getMessage() + ".");
            throw new ConfigurationException("Options request failed.", e);
        }
    }

    /**
     * Returns the value of a server-specific property.
     * @see com.dranero.dtr.client.lib.vfs.config.IServer#getProperty(java.lang.String)
     * @return Returns the value of a server-specific client property
     * (e.g. MIN or MAX client version); is null if the property is not set.
     * @param qualifiedName Qualified property name.
     */
    public String getProperty(String qualifiedName) throws ConfigurationException {

        initializeProperties();
        return (String) _propertyValueByQualifiedName.get(qualifiedName);
    }

    /**
     * Filled only on the first access to a property.
     * Maps the qualified name to the value.
     */
    private Map _propertyValueByQualifiedName;

    /**
     * True if the map _propertyValueByQualifiedName
     * was initialized.
     */
    private boolean _propertiesInitialized;

    // ---------------------------------------------------------------- //
    // configuration settings methods
    // ---------------------------------------------------------------- //

   /**
    * Returns the read timeout that is used whenever a request is sent to the server.
    * @return the timeout in milliseconds (0 in case of no timeout)
    */
    public int getReadTimeout() {
        return m_connectionTemplate.getSocketReadTimeout();
    }

    public int getDefaultReadTimeout() {
        return 300000;
    }

    /**
     * Returns the connect timeout that is used while connecting to the server.
     * @return the timeout in milliseconds (0 in case of no timeout)
     */
    public int getConnectTimeout() {
        return m_connectionTemplate.getSocketConnectTimeout();
    }

    public int getDefaultConnectTimeout() {
        return 10000;
    }

    /**
     * Returns true if compression is enabled for requests, false if not.
     * @return true for setting request compression.
     */
    public boolean getCompressionSetting() {
        return m_connectionTemplate.isCompressionEnabled();
    }

    public boolean getDefaultCompressionSetting() {
        return DEFAULT_COMPRESSION_SETTING;
    }

    public int getTransientPingTimeout() {
        return m_transientPingTimeout;
    }

    public int getDefaultTransientPingTimeout() {
        return DEFAULT_PING_TIMEOUT;
    }

    public int getDefaultTransientPingRepetitions() {
        return DEFAULT_PING_REPETITIONS;
    }

    public int getTransientPingRepetitions() {
        return m_transientPingRepetitions;
    }

    // ---------------------------------------------------------------- //
    // setter methods for configuration parameters
    // ---------------------------------------------------------------- //

    /**
     * Sets the read timeout that is used while receiving information from the server.
     * The read timeout must be greater than 10 milliseconds.
     * @param timeoutInMillis the read timeout in milliseconds.
     */
    public void setReadTimeout(int timeoutInMillis) {
        if (timeoutInMillis <= MINIMUM_TIMEOUT) {
            throw new IllegalArgumentException(
                    "Read timeout must be at least " + MINIMUM_TIMEOUT + " milliseconds");
        }
        ((ConnectionTemplate) m_connectionTemplate).setSocketReadTimeout(timeoutInMillis);
    }

    public void setProxyPort(int port) {
        ((ConnectionTemplate) m_connectionTemplate).setProxyPort(port);
    }

    public void setProxyHost(String host) {
        ((ConnectionTemplate) m_connectionTemplate).setProxyHost(host);
    }

    public void setUseProxy(boolean useProxy) {
        ((ConnectionTemplate) m_connectionTemplate).setUseProxy(useProxy);
    }

    public int getProxyPort() {
        return m_connectionTemplate.getProxyPort();
    }

    public String getProxyHost() {
        return m_connectionTemplate.getProxyHost();
    }

    public boolean isUsingProxy() {
        return m_connectionTemplate.isUsingProxy();
    }

    /**
     * Sets the connect timeout that is used whenever a connection is made to the server.
     * The connect timeout must be greater than 10 milliseconds.
     * @param timeoutInMillis the connect timeout in milliseconds.
     */
    public void setConnectTimeout(int timeoutInMillis) {
        if (timeoutInMillis <= MINIMUM_TIMEOUT) {
            throw new IllegalArgumentException(
                    "Connect timeout must be at least " + MINIMUM_TIMEOUT + " milliseconds");
        }
        ((ConnectionTemplate) m_connectionTemplate).setSocketConnectTimeout(timeoutInMillis);
    }

    /**
     * Enables or disables compression for HTTP requests and responses.
     * @param enable true for enabling request compression.
     */
    public void setCompression(boolean enable) {
        ((ConnectionTemplate) m_connectionTemplate).enableCompression(enable);
    }

    /**
     * Sets the timeout parameter for transient pings that can be used (e.g.) to
     * update the connection status of servers.
     * The ping timeout must be greater than 10 milliseconds.
     * @param timeoutInMillis the read timeout in milliseconds.
     */
    public void setTransientPingTimeout(int timeoutInMillis) {
        if (timeoutInMillis <= MINIMUM_TIMEOUT) {
            throw new IllegalArgumentException(
                    "Ping timeout must be at least " + MINIMUM_TIMEOUT + " milliseconds");
        }
        m_transientPingTimeout = timeoutInMillis;
    }

    /**
     * Sets the repetitions parameter for transient pings that can be used (e.g.) to
     * update the connection status of servers.
     * Valid values are non-negative numbers.
     * @param repetitions the number of repetitions for pings.
     */
    public void setTransientPingRepetitions(int repetitions) {
        if (repetitions < 0) {
            throw new IllegalArgumentException(
                    "Ping repetitions must be a non-negative number");
        }
        m_transientPingRepetitions = repetitions;
    }

    private void initializeProperties() throws ConfigurationException {

        if (!_propertiesInitialized) {
            final String MIN_VERSION =
                VfsXcmClientProperty.MIN_CLIENT_VERSION.getCompletePropertyName();

            final String MAX_VERSION =
                VfsXcmClientProperty.MAX_CLIENT_VERSION.getCompletePropertyName();

            final String EXCLUDE_LIST =
                VfsXcmClientProperty.EXCLUDED_CLIENT_VERSIONS.getCompletePropertyName();

            final String INCLUDE_LIST =
                VfsXcmClientProperty.INCLUDED_CLIENT_VERSIONS.getCompletePropertyName();

            final String BROWSE_ROOT_SET = XCM.WORKSPACE_ROOT_SET.qualifiedName;

            String[] propertyNames =
                new String[] {MIN_VERSION, MAX_VERSION, EXCLUDE_LIST, INCLUDE_LIST, BROWSE_ROOT_SET};

            // Get the properties of the remote locator; the resource is created
            // directly through the ResourceFactoryManager.
            IVfsRemoteLocator rootLocator = getRemoteLocator();

            IProperty[] properties = new IProperty[0];
            try {
                IResource resource = ResourceFactoryManager.getInstance().getProxyFactory().createResource(
                        rootLocator.getConnectionTemplateId(),
                        rootLocator.getAbsoluteRemotePath());
                properties = resource.getPropertySet(propertyNames);
            } catch (VcmFailure vcmFailure) {
                throw new ConfigurationException(vcmFailure.getMessage(), vcmFailure);
            }

            _propertyValueByQualifiedName = new HashMap();
            for (int i = 0; i < properties.length; i++) {
                IProperty property = properties[i];

                if (BROWSE_ROOT_SET.equals(property.getQualifiedName())) {
                    // Handle "workspaceRootSet" :
                    // Turn it from a property with a property child into a property with value
                    // taken from its first child.
                    _propertyValueByQualifiedName.put(
                            property.getQualifiedName(),
                            property.getFirstChild().getValue());
                } else {
                    _propertyValueByQualifiedName.put(
                            property.getQualifiedName(),
                            property.getValue());
                }
            }
            _propertiesInitialized = true;
        }
    }

    public String getUsername() {
        return m_connectionTemplate.getSessionContext().getUser();
    }
}
