package com.dranero.dtr.client.lib.deltavlib.impl.cache;

/**
 * Interface for selective property loading. 
 */
public interface ISelectivePropertyLoader extends IPropertyLoader
{
	/**
	 * Add a property to the property model.
	 * Note: Add property name in XML form ("namespacePrefix:PropertyName").
	 * To support properties without prefix, the implementation should take
	 * care about taking the "DAV" or a defined fallback namespace in this case.
	 * @param propertyName name in a namespace qualified form &lt;nsPrefix&gt;:&lt;propName&gt;
	 *        or if the namespace prefix is omitted, the "DAV:" or the default namespace is taken
	 */
	public void addPropertyToLoad(String propertyName);
	
	/**
	 * Remove all properties from the load instruction.
	 */
	public void clearProperties();
}
