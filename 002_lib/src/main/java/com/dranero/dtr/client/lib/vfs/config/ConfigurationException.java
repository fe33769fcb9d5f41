package com.dranero.dtr.client.lib.vfs.config;

import com.dranero.dtr.client.lib.exceptions.ClientLibraryException;
import com.dranero.dtr.client.lib.exceptions.ExceptionCategory;
import com.dranero.dtr.client.lib.exceptions.ExceptionSeverity;
import com.dranero.dtr.client.lib.util.ReuseMessages;

import java.util.Locale;

/**
 * This exception is thrown if reading / writing the configuration fails.
 * 
 */
public class ConfigurationException extends ClientLibraryException {
    
	/**
	 * Holds internal message for client applications.
	 */
	protected String localizedMessage = null;

	/**
	 * @see Exception#Exception()
	 */
	public ConfigurationException() {
		super();
	}

	/**
	 * @see Exception#Exception(String)
	 */
	public ConfigurationException(String message) {
		super (message);
	}

	/**
	 * Constructor with messages for client application.
	 * @param message message for developer and admin
	 * @param localizedMessage message for client user
	 * */
	public ConfigurationException(String message, String localizedMessage) {
		super (message);
		// Only the constructors taking localizedMessage set it; all others leave it null.
		this.localizedMessage = localizedMessage;
	}

	/**
	 * @see Exception#Exception(String, Throwable)
	 */
	public ConfigurationException(String message, Throwable cause) {
		super (message, cause);
	}

	/**
	 * Constructor with messages for client application.
	 * @param message message for developer and admin
	 * @param localizedMessage message for client user 
	 * @param cause cause of this exception
	 */
	public ConfigurationException(String message, String localizedMessage, Throwable cause) {
		super (message, cause);
		this.localizedMessage = localizedMessage;
	}

	/**
	 * @see ClientLibraryException#ClientLibraryException(ExceptionSeverity, ExceptionCategory, Object[], Throwable[])
	 *
	 * @param severity severity of the exception
	 * @param category category of the exception
	 * @param details details for the category
	 * @param throwable causing throwables
	 */
	public ConfigurationException(
		ExceptionSeverity severity,
		ExceptionCategory category,
		Object[] details,
		Throwable[] throwable) {
		super(severity, category, details, throwable);
	}
	
	/**
	 * @see com.dranero.dtr.client.lib.exceptions.ClientLibraryException#getLocalizedMessage()
	 */
	public String getLocalizedMessage() {
		// Without a client message, a fixed default text in English is returned, not one in the
		// JVM locale.
		if (localizedMessage == null){
			return ReuseMessages.getString("LocalizedMessageDefault_XMSG", Locale.ENGLISH);
		}
		return localizedMessage;
	}
	
	/**
	 * @return true if a special message for the client application exists
	 */
    public boolean hasLocalizedMessage() {
		// Tells a real client message apart from the default text, since getLocalizedMessage never
		// returns null here.
		return localizedMessage != null;
	}

    /**
     * This method is inherited from <code>Throwable</code>, which is in turn inherited from <code>Object</code>.
     * Returns a short description of this throwable. The result is the concatenation of several strings:
     *  <ul>
     *    <li>the name of the actual class of this object,
     *    <li><code>": "</code> (a colon and a space), and
     *    <li>the result of invoking this object's <code>getMessage</code> method.
     *  </ul>
     *
     * @return a string representation of this throwable.
     */
    public String toString() {
    	String s = getClass().getName();
    	String message = getMessage();
    	// Uses getMessage rather than getLocalizedMessage, so the text meant for client users
    	// never appears in the string form, and a null message gives the class name alone.
    	return (message != null) ? (s + ": " + message) : s;
    }
    
}
