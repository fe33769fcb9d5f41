package com.dranero.dtr.client.lib.deltavlib.properties;

/**
 * Defines the characteristics of a property. Properties could have a value or its value consists of its children. No
 * intermediate levels are supported. All levels will be used automatically at runtime, if there is user-defined content
 * in lower levels.
 * 
 * <pre>
 * See RFC 2518 section
 * &quot;12 Property Extensibility&quot;, 
 * section
 * &quot;12.1 DAV:response XML Element&quot; which contains an example of this structure.
 * </pre>
 * 
 * This means, see example given in the embedded RFC2518 excerpt: The value of the property "Color" could be
 * "Chartreuse" and has no sub-elements. Otherwise, the property "economic-factor" has sub-elements but no value.
 * Property "net-audience-rating" could have both.
 * 
 * All methods of this interface are read-only. For modification of contents, use {@link IMutableProperty}.
 * 
 * 
 */
public interface IProperty {

    /**
     * Returns the namespace (URI), in which the element is defined. All values of the URI are allowed, except
     * <code>null</code>.
     * 
     * @return the namespace (URI), in which the element is defined.
     */
    public String getNamespace();

    /**
     * Returns the name of the element in the specified namespace. All values of the name are allowed, except
     * <code>null</code>. The empty string represents a valid name.
     * 
     * @return the name of the element.
     */
    public String getName();

    /**
     * Returns the value of the element. If the value is not defined, then <code>null</code> must be returned. In
     * this case, the element consists of its sub-elements. The empty string is accepted. 
     * Currently there is no validation of the value's character sequence.
     * 
     * @return the value of the element, if no value is defined, then <code>null</code>.
     */
    public String getValue();

    /**
     * Returns the first child of the element or <code>null</code> if no children are defined. 
     * The caller of this method could retrieve the remaining children by executing recursively {@link IElement#getNext()}
     * method from the first element returned by this method. 
     * In general, any element of the sub element list can be asked for its namespace, name, etc.
     * To add children, use {@link IMutableProperty#addNextChild(IMutableElement)}.
     */
    public IElement getFirstChild();

    /**
     * Returns the count of first level elements in this property.
     */
    public int getChildCount();
    
    /**
     * Returns the element name in a qualified form, which is 'prefix:name' or - if no namespace is defined - only the
     * element name.
     * 
     * @return the element name in a qualified form.
     */
    public String getQualifiedName();

    /**
     * Appends the qualified element name of this property to the given buffer in the form "prefix:name"; instead of the
     * prefix, the namespace is used, if no prefix is bound to that namespace.
     * 
     * @param sb the buffer to append the element name to
     * @return the given buffer to which the element name has been appended
     */
    public StringBuffer getQualifiedName(StringBuffer sb);

    
    /**
     * Returns the element information in XML representation.
     * 
     * @param sb the buffer to append the XML fragment to.
     * @return the element information in XML representation appended to the given buffer.
     */
    public StringBuffer getAsXmlFragment(StringBuffer sb);
}
