package com.dranero.dtr.client.lib.deltavlib.properties;

/**
 * Defines the characteristics of a property factory capable for creating DAV properties and its corresponding elements.  
 *  
 */
public interface IPropertyFactory {

    /**
     * Creates an empty WriteOnly property with the specified name in the specified namespace. The namespace prefix is
     * computed automatically.
     * 
     * @param namespace for this property.
     * @param name for this property.
     * @return an empty DAV property with the given name, but without any value.
     */
    public IMutableProperty createProperty(String namespace, String name);

    /**
     * Creates an empty WriteOnly property with the specified name in the namespace DAV. The namespace prefix is
     * computed automatically.
     * 
     * @param name for this DAV property.
     * @return an empty DAV property with the given name, but without any value.
     */
    public IMutableProperty createDavProperty(String name);
    
    /**
     * Creates an empty element in the specified namespace. The namespace prefix is computed automatically.
     * 
     * @param namespace the namespace for this element.
     * @param name the name of this element.
     * @return an empty element with the given name, but without any value.
     */
    public IMutableElement createElement(String namespace, String name);
    
    /**
     * Creates an empty element in the namespace DAV. The namespace prefix is computed automatically.
     * 
     * @param name the name of this element.
     * @return an empty DAV element with the given name, but without any value.
     */
    public IMutableElement createDavElement(String name);
    
    /**
     * Creates a property which has no value and no sub elements. 
     * 
     * @param namespace the namespace for this element.
     * @param name the name of this element.
     * @return an empty property with the given name, but without any value.
     */
    public IProperty createEmptyProperty(String namespace, String name);

    /**
     * Creates a property which has the given value string and no sub elements. If the property value is less than
     * 1 character (null or empty string) then the property value is not set.
     * 
     * @param namespace for this element.
     * @param name for this element.
     * @param value for this string element, must not be null.
     * @return an string property with the given name and value, but without sub elements.
     */
    public IProperty createStringProperty(String namespace, String name, String value);

    /**
     * Creates an DAV href based property which has the given value string as one included href element. If the property
     * value is less than 1 character (null or empty string) then the property value is not set. This method makes it
     * save to tell the namespace is "DAV".
     * 
     * @param namespace for this element.
     * @param name for this element.
     * @param value for this href element, must not be null.
     * @return an string property with the given name and an DAV href element with the given value string as its value.
     */
    public IProperty createDavHrefProperty(String namespace, String name, String value);

    /**
     * Creates an DAV href based property which has the given value strings as the included href elements. If the
     * property value is less than 1 character (null or empty string) then the property value is not set. This method
     * makes it save to tell the namespace is "DAV".
     * 
     * @param namespace for this element.
     * @param name for this element.
     * @param values for the href elements, must not be null.
     * @return an string property with the given name and the DAV href elements with the given value strings as its
     *         values.
     */
    public IProperty createDavHrefSetProperty(String namespace, String name, String[] values);

}
