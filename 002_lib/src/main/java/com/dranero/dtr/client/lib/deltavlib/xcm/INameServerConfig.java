package com.dranero.dtr.client.lib.deltavlib.xcm;

/**
 * Connection settings for the nameserver.
 */
public interface INameServerConfig {

	/**
	 * Returns connection URL for the nameserver, String in the form machine:port. Possible
	 * values: "localhost:50012"
	 * @return connection URL for the nameserver.
	 */
	public abstract String getURL();

	/**
	 * Sets connection URL for the nameserver, String in the form machine:port, Possible
	 * values "localhost:5012"
	 * @param newURL The connection URL for the nameserver.
	 */
	public abstract void setURL(String newURL);

	/**
	 * Returns the user name used for connection to the nameserver.
	 * @return the user name used for connection to the nameserver.
	 */
	public abstract String getUser();

	/**
	 * Sets the user name used for connection to the nameserver.
	 * @param string The user name used for connection to the nameserver.
	 */
	public abstract void setUser(String string);

	/**
	 * Returns the password used for connection to the nameserver.
	 * @return the password used for connection to the nameserver.
	 */
	public abstract String getPassword();

	/**
	 * Sets the password used for connection to the nameserver.
	 * @param string The password used for connection to the nameserver.
	 */
	public abstract void setPassword(String string);

	/**
	 * Returns the truststore used for connection to the nameserver.
	 * @return the truststore used for connection to the nameserver.
	 */
	public abstract String getTrustStore();

	/**
	 * Sets the truststore used for connection to the nameserver.
	 * @param string The truststore used for connection to the nameserver.
	 */
	public abstract void setTrustStore(String string);

	/**
	 * Returns the keystore used for connection to the nameserver.
	 * @return the keystore used for connection to the nameserver.
	 */
	public abstract String getKeyStore();

	/**
	 * Sets the keystore used for connection to the nameserver.
	 * @param string The keystore used for connection to the nameserver.
	 */
	public abstract void setKeyStore(String string);

}
