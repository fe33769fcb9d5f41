package com.dranero.dtr.client.lib.deltavlib.properties;

/**
 * Defines the characteristics of a property element (node)
 * 
 *  
 */
public interface IElement {
    /**
     * Returns the namespace (URI) where this element is defined.
     * 
     * @return the namespace (URI) where this element is defined.
     */
    public String getNamespace();

    /**
     * Returns the name of this element.
     * 
     * @return the name of this element.
     */
    public String getName();

    /**
     * Returns the value of this element. It has either a string value or it does not have a value at all.
     * 
     * @return null the value representing the empty string, otherwise the value string.
     */
    public String getValue();

    /**
     * Returns the first child of this element. A pointer to the next child is available via method getNext().
     * 
     * @return the first child of this element.
     */
    public IElement getFirstChild();

    /**
     * Returns the next element.
     * 
     * @return the next element or null, if there are no more elements.
     */
    public IElement getNext();

    /**
     * Returns the number of children for this element. If this method returns the value 4, the first child can be
     * retrieved by the method {@link #getFirstChild}. The following, second, third and fourth child can be retrieved by
     * recursively calling {@link #getNext}.
     * 
     * @return the number of children for this element.
     */
    public int getChildCount();

    /**
     * Returns the element information in XML representation.
     * 
     * @param sb the buffer to append the XML fragment to.
     * @return the element information in XML representation appended to the given buffer.
     */
    public StringBuffer getAsXmlFragment(StringBuffer sb);

    /**
     * Returns the element name in a qualified form, which is 'prefix:name' or - if no namespace is defined - only the
     * element name.
     * 
     * @return the element name in a qualified form.
     */
    public String getQualifiedName();

}
