package com.dranero.dtr.client.lib.deltavlib.factory;

import com.dranero.dtr.client.lib.deltavlib.ERepositoryFunctionality;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IRepositoryFunctionality;
import com.dranero.dtr.client.lib.deltavlib.IRepositoryOptions;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.impl.NameServerConfigImpl;
import com.dranero.dtr.client.lib.deltavlib.properties.IMutableProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.xcm.INameServerConfig;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;

import java.util.ArrayList;

public class NameServerConfigManager {

	/** Finds a delimiter that can be used for String concatenation of properties */
	private static String findDelimiter(INameServerConfig[] configs)
	{
		// Only a candidate that occurs nowhere in the joined field text is chosen, so splitting on
		// it later cannot cut a field. Candidates are tried in array order and the first free one
		// wins.
		String [] delimiterArray = {"\n", "!", "Â§", "$", "%", "&", "{", "}", "[", "]", "=", "?", "~", "Â°", "@", "<", ">", "*", ";"};

		//concatenate the NameServerConfigs as a StringBuffer
		StringBuffer configsAsStringBuffer = new StringBuffer();
		
		// The fields are joined with no separator between them. A match across a field boundary
		// only rules a candidate out, so it never lets a used character through.
		for (int i = 0; i < configs.length; i++)
		{
			INameServerConfig nextConfig = configs[i];
			
			// StringBuffer.append(null) adds the text "null", so a null field is checked and later
			// stored as those four characters.
			configsAsStringBuffer.append(nextConfig.getURL());
			configsAsStringBuffer.append(nextConfig.getUser());
			configsAsStringBuffer.append(nextConfig.getPassword());
			configsAsStringBuffer.append(nextConfig.getTrustStore());
			configsAsStringBuffer.append(nextConfig.getKeyStore());
		}
		
		//convert to a String and search for the next delimiter
		String configsAsString = configsAsStringBuffer.toString();
		
		for (int i = 0; i < delimiterArray.length; i++)
		{
			String nextDelimiter = delimiterArray[i];
			
			if (configsAsString.indexOf(nextDelimiter) == -1)
				return nextDelimiter;
		}
		
		//no suitable delimiter found
		return null;
	}

	/** Returns the INameServerConfig class as a String value using the delimiter passed as param */
	private static String getConfigStringValue(String delimiter, INameServerConfig config)
	{
		// Each field is followed by the delimiter, including the last one. Example with delimiter
		// "!": "u!a!p!t!k!".
		StringBuffer propertyStringValue = new StringBuffer();
		
		propertyStringValue.append(config.getURL());
		propertyStringValue.append(delimiter);
		
		propertyStringValue.append(config.getUser());
		propertyStringValue.append(delimiter);
		
		propertyStringValue.append(config.getPassword());
		propertyStringValue.append(delimiter);
		
		propertyStringValue.append(config.getTrustStore());
		propertyStringValue.append(delimiter);
		
		propertyStringValue.append(config.getKeyStore());
		propertyStringValue.append(delimiter);
		
		return propertyStringValue.toString();
	}

	/**  Returns the Name-Server-Config property as a String */
	private static String getNameServerConfigPropertyStringValue(INameServerConfig[] configs) throws VcmFailure
	{
		// The delimiter is chosen once for all configs, because the reader takes a single
		// delimiter from the first character of the whole value.
		String delimiter = findDelimiter(configs);
		
		if (delimiter == null)
			throw new VcmFailure("Unable to find Delimiter for property");
			
		//result buffer with delimiter at index 0
		StringBuffer propertyStringValue = new StringBuffer(delimiter);

		// The result is the delimiter followed by each config in turn. Example with "!" and two
		// configs: "!u!a!p!t!k!v!b!q!s!m!". The trailing "!" is cut off below.
		for (int i = 0; i < configs.length; i++)
		{
			INameServerConfig nextConfig = configs[i];
			propertyStringValue.append(getConfigStringValue(delimiter, nextConfig));
		}

		//remove last char
		return propertyStringValue.toString().substring(0, propertyStringValue.length() - 1);
	}
	
	/**
	 * Sets the Name Server Configurations for the specified Root Collection.
	 * An empty array deletes all currently defined configurations.
	 * 
	 * @param rootCollection
	 * @param configs
	 * @throws VcmFailure if:
	 * 		 <ul>
	 *		   <li> the parameter <code>rootCollection</code> is not a Root Collection.</li>
	 *		   <li> the parameter <code>configs</code> is <code>null</code>.</li>
	 *         <li> the <code>Name-Server-Config</code> property cannot
	 *              be constructed from the parameter <code>configs</code>.</li>
	 *         <li> the <code>Name-Server-Config</code> property could not be
	 *              set for some other reason specified in the failure message.</li>
	 *      </ul>
	 */
	public static void setNameServerConfigurations(ICollection rootCollection, INameServerConfig[] configs)
		throws VcmFailure
	{
		//check that rootCollection is a root collection and configs are non-null
		if (configs == null)
			throw new VcmFailure("Invalid parameter value for Name-Server-Config property");

		// Both checks run before anything is built, so a rejected call sends nothing to the
		// server.
		if (!rootCollection.isRootCollection())
			throw new VcmFailure("Name-Server-Config property can only be set on the Root Collection");
		
		// An empty array is written as "#" instead of an empty value.
		String propertyString = null;
		
		//Delete all currently defined name server configs on empty array
		if (configs.length == 0)
			propertyString = "#";
		else
			propertyString = getNameServerConfigPropertyStringValue(configs);
		
		if (propertyString == null)
			throw new VcmFailure("Unable to construct Name-Server-Config property String value");
	
		// The whole property is replaced, so callers that want to keep existing entries must read
		// and merge first, as the add and remove methods do.
		final IMutableProperty property = PropertyFactoryAccess.getFactory().createProperty(XCM.NAMESPACE_PREFIX,
																					XCM.NAME_SERVER_CONFIG.localName);
		property.setValue(propertyString);
		rootCollection.setProperties(new IProperty [] {property});
	}
	
	/**
	 * Retrieves the Name Server Configurations for the specified Root Collection.
	 * 
	 * 
	 * @param rootCollection
	 * @throws VcmFailure if:
	 * 		 <ul>
	 *		   <li> the <code>rootCollection</code> is not a Root Collection.</li>
	 *         <li> the <code>Name-Server-Config</code> property is not supported by this
	 *              version of Delta V.</li>
	 *         <li> the <code>Name-Server-Config</code> property could not be
	 *              retrieved for some other reason specified in the failure message.</li>
	 *      </ul>
	 */
	public static INameServerConfig[] getNameServerConfigurations(ICollection rootCollection)
			throws VcmFailure {
		
		// check that rootCollection is a root collection
		if (!rootCollection.isRootCollection())
			throw new VcmFailure(
					"Name-Server-Config property can only be retrieved from the Root Collection");

		// check that reading Name-Server-Config property is supported by this
		// version of Delta V
		if (!readableOptionSupported(rootCollection.getConnectionIdentifier()))
			throw new VcmFailure(
					"DTR Server does not support option to read Name-Server-Config property");
		
		//get the property value newly
		rootCollection.getPropertyCacheControl().resetProperty(XCM.NAME_SERVER_CONFIG) ;
		
		// The cache entry was reset just above, so this value is read again rather than taken from
		// the cache.
		final IProperty property = rootCollection
				.getProperty(XCM.NAME_SERVER_CONFIG);
		String nameServerConfig = property.getValue();
		
		// A null property value gives an empty array.
		return constructNameServerConfigsFromString(nameServerConfig);
	}
	
	/** Constructs INameServerConfig objects from the passed String value */
	private static INameServerConfig[] constructNameServerConfigsFromString(String nameServerConfigValue)
	{
		// The format is the delimiter as the first character, then five fields per config, all
		// separated by that delimiter. Example: "!u!a!p!t!k!v!b!q!s!m" holds two configs.
		ArrayList nameServerConfigs = new ArrayList();

		if (nameServerConfigValue != null)
		{
			//first character is the Delimiter
			String delimiter = nameServerConfigValue.substring(0, 1);
			// Each step consumes one config and returns the rest, which starts at the next
			// delimiter. The loop ends once one character or less is left.
			String remainingValue = nameServerConfigValue;
			
		/*each config has 5 sections - URL user passwd truststore keystore
		
		<delimiter> <url> <delimiter> <user> <delimiter> <password> <delimiter> <truststore> <delimiter> <keystore>
		*/
			while (remainingValue.length() > 1)
			   remainingValue = getNextElement(remainingValue, delimiter, nameServerConfigs);
		}
		
		return (INameServerConfig[]) nameServerConfigs.toArray(new INameServerConfig[nameServerConfigs.size()]);
	}

	/** Constructs an INameServerConfig element from NameServerConfig string property */
	private static String getNextElement(String value, String delimiter, ArrayList nameServerConfigs)
	{
		String url = null;
		String user = null;
		String passwd = null;
		String trustStore = null;
		String keyStore = null;
		
		// Both positions index delimiters. Each field lies strictly between firstPos and nextPos.
		int firstPos = 0;
		int nextPos = 0;
		
		for (int i = 0; i < 5; i++)
		{
			firstPos = nextPos;
			
			//check occurrence of next index of delimiter
			//start searching from following position
			nextPos = value.indexOf(delimiter, firstPos + 1);
			// With no further delimiter, the field runs to the end of the string. This is how the
			// last keystore is read.
			if (nextPos == -1)
				nextPos = value.length();
			
			String nextPart = value.substring(firstPos + 1, nextPos);
			
			switch (i)
			{
				case 0: url = nextPart ; break;
				case 1: user = nextPart; break;
				case 2: passwd = nextPart; break;
				case 3: trustStore = nextPart; break;
				case 4: keyStore = nextPart; break;
			}
		}
		
		//construct object and return substring for next step
		INameServerConfig nextConfig = new NameServerConfigImpl(url, user, passwd, trustStore, keyStore);
		nameServerConfigs.add(nextConfig);
		
		// The rest begins at the delimiter that ended the keystore. Example: for
		// "!u!a!p!t!k!v!b!q!s!m", nextPos is 10 and "!v!b!q!s!m" is returned.
		return value.substring(nextPos);
	}

	/** Removes the Name Server Configuration for the specified URL */
	public static void removeNameServerConfiguration(ICollection rootCollection, String url)
			throws VcmFailure
	{
		// check that rootCollection is a root collection
		if (!rootCollection.isRootCollection())
			throw new VcmFailure("Name-Server-Config property can only be set on the Root Collection");
		
		//get all previously set NameServerConfig properties
		INameServerConfig[] currentConfigs = getNameServerConfigurations(rootCollection);
		
		//add all except the one with the matching URL
		ArrayList newConfigs = new ArrayList();
		// Reading first means this fails where the server lacks the "readable" option.
		for (int i = 0; i < currentConfigs.length; i++)
		{
			INameServerConfig thisConfig = currentConfigs[i];
			
			// URLs are compared ignoring case, and every matching entry is dropped, not just the
			// first. A null url throws NullPointerException as soon as there is an entry to
			// compare.
			if (!url.equalsIgnoreCase(thisConfig.getURL()))
				newConfigs.add(thisConfig);
		}
		
		//set the property on the server
		setNameServerConfigurations(rootCollection, (INameServerConfig[]) newConfigs.toArray(new INameServerConfig[newConfigs.size()]));
	}

	/** Adds an array of Name Server Configurations to existing ones */
	public static void addNameServerConfiguration(ICollection rootCollection, INameServerConfig[] configs)
			throws VcmFailure {
		
		// check that rootCollection is a root collection
		if (!rootCollection.isRootCollection())
			throw new VcmFailure("Name-Server-Config property can only be set on the Root Collection");
		
		//get all previously set NameServerConfig properties
		ArrayList allConfigs = new ArrayList();
		// Existing entries come first, then the new ones in the given order. Duplicates are not
		// filtered.
		INameServerConfig[] currentConfigs = getNameServerConfigurations(rootCollection);
		for (int i = 0; i < currentConfigs.length; i++)
			allConfigs.add(currentConfigs[i]);
		
		//add the passed array of NameServerConfigs to the others
		for (int i = 0; i < configs.length; i++)
			allConfigs.add(configs[i]);

		//set the property on the server
		setNameServerConfigurations(rootCollection, (INameServerConfig[]) allConfigs.toArray(new INameServerConfig[allConfigs.size()]));
	}

	/** Creates an INameServerConfig object with the properties set */
	public static INameServerConfig createNameServerConfiguration(String URL, String user, String password, String trustStore, String keyStore)
	{
		return new NameServerConfigImpl(URL, user, password, trustStore, keyStore);
	}

	/** Checks whether the 'readable' option is supported on Name-Server-Config property */
	private static boolean readableOptionSupported(final IConnectionIdentifier connectionIdentifier)
									throws VcmFailure
	{
		final IRepositoryOptions dvOptions = RepositoryOptionsAccess.getInstance();
		final IRepositoryFunctionality dvRepositoryFunctionality = dvOptions.getFunctionality(connectionIdentifier, ERepositoryFunctionality.NAME_SERVER_CONFIG);
		
		// No functionality entry for this connection is treated as unsupported.
		if (dvRepositoryFunctionality != null)
			return dvRepositoryFunctionality.containsOption("readable");
		
		return false;
	}
	
}
