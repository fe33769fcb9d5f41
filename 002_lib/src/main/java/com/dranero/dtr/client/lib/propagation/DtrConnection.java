/*
 * Wraps a protocol Connection built either from a server URL with user and password or from a
 * connection template. Optional Properties, applied to the connection after it is built, set
 * request retries, socket timeouts and compression. openConnection then opens the connection and
 * checks it with an OPTIONS request, which is sent at most twice. The copy constructor rebuilds a
 * fresh connection from the stored URL, credentials and properties.
 */
package com.dranero.dtr.client.lib.propagation;

import com.dranero.dtr.client.lib.protocol.Connection;
import com.dranero.dtr.client.lib.protocol.HTTPException;
import com.dranero.dtr.client.lib.protocol.IConnectionTemplate;
import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.requests.http.OptionsRequest;
import com.dranero.dtr.client.lib.protocol.session.SessionContext;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Properties;

class DtrConnection {

  private Connection connection;
  private SessionContext context;
  private String serverUrl;
  private String user;
  private String password;
  /**
   * Kept so the copy constructor can apply the same settings again; it stays null when no
   * properties were given, including for the template constructor.
   */
  private Properties connectionProperties = null;

  /**
   * @param serverUrl
   * @param user
   * @param password
   * @throws MalformedURLException
   */
  DtrConnection(String serverUrl, String user, String password) throws MalformedURLException {
    setConnectionParameters(serverUrl, user, password);
    // Only this constructor creates a SessionContext; the template constructor leaves context
    // null.
    this.context = new SessionContext(user, password);
    connection = new Connection(serverUrl, this.context);
  }

  /**
   * Sets general connection parameters.
   * 
   * @param serverUrl
   * @param user
   * @param password
   */
  private void setConnectionParameters(String serverUrl, String user, String password) {
    this.serverUrl = serverUrl;
    this.user = user;
    this.password = password;
  }

  /**
   * @param connectionTemplate
   */
  DtrConnection(IConnectionTemplate connectionTemplate) {
    setConnectionParameters(connectionTemplate.getUrl(),
      connectionTemplate.getSessionContext().getUser(), connectionTemplate.getSessionContext().getPassword());
    connection = new Connection(connectionTemplate);
  }

  /**
   * 
   * @param serverUrl
   * @param user
   * @param password
   * @param connectionProperties
   * @throws MalformedURLException
   */
  DtrConnection(String serverUrl, String user, String password, Properties connectionProperties)
    throws MalformedURLException {
    this(serverUrl, user, password);
    this.connectionProperties = connectionProperties;
    // Must run after this(...) because setConnectionProperties does nothing while connection is
    // null.
    setConnectionProperties(this.connectionProperties);
  }

  /**
   * @param dtrConnection
   * @throws MalformedURLException
   */
  DtrConnection(DtrConnection dtrConnection) throws MalformedURLException {
    this(dtrConnection.serverUrl, dtrConnection.user, dtrConnection.password, dtrConnection.connectionProperties);
  }

  /**
   * Sets the connection properties.
   * 
   * @param connectionProperties properties used to define the connection parameters.
   */
  void setConnectionProperties(Properties connectionProperties) {
    // Null properties change nothing; each missing key falls back to the default shown with it,
    // and a non-numeric value makes Integer.parseInt throw NumberFormatException.
    if (connection != null && connectionProperties != null) {
      String repeat = connectionProperties.getProperty("repeat", "1");
      String repeatOnTimeout = connectionProperties.getProperty("repeatOnTimeout", "false");
      connection.setRequestRepetitions(Integer.parseInt(repeat), Boolean.valueOf(repeatOnTimeout).booleanValue());

      String readTimeOut = connectionProperties.getProperty("readTimeout", "0");
      connection.setSocketReadTimeout(Integer.parseInt(readTimeOut));

      String connectionTimeOut = connectionProperties.getProperty("connectTimeout", "300000");
      connection.setSocketConnectTimeout(Integer.parseInt(connectionTimeOut));

      String expirationTimeOut = connectionProperties.getProperty("expireTimeout", "10000");
      connection.setSocketExpirationTimeout(Integer.parseInt(expirationTimeOut));
      String compressResponses = connectionProperties.getProperty("compressResponses", "on,gzip");
      // The value is "on", optionally followed by one separator character and an algorithm name,
      // so "on,gzip" gives substring(3) = "gzip". A value not starting with "on", such as "off",
      // leaves response compression as it was.
      if (compressResponses.startsWith("on")) {
        if (compressResponses.length() > 2) {
          connection.setCompressionAlgorithm(compressResponses.substring(3));
        }
        connection.enableResponseCompression(true);
      }
      String compressRequests = connectionProperties.getProperty("compressRequests", "on,gzip");
      if (compressRequests.startsWith("on")) {
        // Calls the same setCompressionAlgorithm as the response branch, after it, so with both
        // keys set the name from compressRequests is passed last.
        if (compressRequests.length() > 2) {
          connection.setCompressionAlgorithm(compressRequests.substring(3));
        }
        connection.enableRequestCompression(true);
      }
    }
  }

  /**
   * Opens the connection to the server and checks it with an OPTIONS request.
   * 
   * @throws IOException
   * @throws HTTPException
   */
  Connection openConnection() throws IOException, HTTPException {
    // The connection is opened before the check, because the OPTIONS request is sent over it.
    connection.open();
    sendOptionsRequest(connection);
    return connection;
  }

  /**
   * Sends an OPTIONS request to the server using the given connection.
   * 
   * @param connection
   * @throws IOException
   * @throws HTTPException
   */
  private void sendOptionsRequest(Connection connection) throws IOException, HTTPException {
    IResponse response = connection.send(new OptionsRequest(""));
    int statusCode = response.getStatus();

    // Any status other than 200 leads to exactly one more OPTIONS request; a second non-200 status
    // throws HTTPException with the status description. An IOException from send is not retried
    // and propagates at once.
    if (statusCode != 200) {
      // try once more with a new request
      response = connection.send(new OptionsRequest(""));
      statusCode = response.getStatus();
      if (statusCode != 200) {
        throw new HTTPException("Connection to server failed with status " + response.getStatusDescription());
      }
    }
  }

}
