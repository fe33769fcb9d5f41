/*
 * Creates property and element objects for the properties package through one shared instance. The
 * DAV variants fix the namespace to the string DAV. Mutable properties and elements come from the
 * nested Property and PropElement classes, and read-only values come from the PropertyFlyweight
 * classes. Property and PropElement keep their children as a singly linked chain of
 * IMutableElement nodes joined by next links, whose length is tracked in childCount. Both
 * serialize themselves through the static helpers at the end, which write the value and then the
 * children recursively as nested XML tags.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.properties.IElement;
import com.dranero.dtr.client.lib.deltavlib.properties.IMutableElement;
import com.dranero.dtr.client.lib.deltavlib.properties.IMutableProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyFactory;
import com.dranero.dtr.client.lib.protocol.util.Encoder;

/**
 * Concrete creator of class <code>IProperty</code>.
 * 
 * The Singleton Pattern is implemented for this class.
 * 
 * Read-only properties are created as flyweights to reduce memory usage.
 */
public class PropertyFactoryImpl implements IPropertyFactory {

    //-- constructor ----//
    
	protected PropertyFactoryImpl() {
    }

    //-- interface IPropertyFactory ----//
    
	// creator reference
	private final static IPropertyFactory INSTANCE = new PropertyFactoryImpl();
	
	/**
	 * Implement the Singleton Pattern
	 * @return the only instance of <code>IPropertyFactory</code> creator
	 */
	public static IPropertyFactory getInstance() {
		// The instance is created when the class is initialized, so every call returns the same
		// object.
		return INSTANCE;
	}
	
	public IMutableProperty createDavProperty(String name) {
		return new Property("DAV", name);
	}

	public IMutableProperty createProperty(String namespace, String name) {
		// A null namespace also ends up as DAV, because AbstractBase replaces null with it.
		return new Property(namespace, name);
	}
	
	public IMutableElement createDavElement(String name) {
		return new PropElement("DAV", name);
	}

	public IMutableElement createElement(String namespace, String name) {
		return new PropElement(namespace, name);
	}

	public IProperty createDavHrefProperty(String namespace, String name, String hrefVal) {
		// The flyweights have no setters. This one wraps hrefVal in a single href child element.
		return new PropertyFlyweight.SingleDavHrefProperty(namespace, name, hrefVal);
	}

	public IProperty createDavHrefSetProperty(String namespace, String name, String[] values) {
		// Each string in values becomes one href element, in array order. A null array makes
		// DavHrefProperty throw NullPointerException.
		return new PropertyFlyweight.DavHrefProperty(namespace, name, values);
	}

	public IProperty createStringProperty(String namespace, String name, String value) {
		return new PropertyFlyweight.StringProperty(namespace, name, value);
	}

	public IProperty createEmptyProperty(String namespace, String name) {
		return new PropertyFlyweight.EmptyProperty(namespace, name);
	}

    //-- static internal class Property ----//

	/**
	 * Concrete class <code>IProperty</code>.
	 */
	public static class Property extends PropertyFlyweight.AbstractBase
								implements IMutableProperty 
	{
		/**
		 * value holds the text content, and firstChild heads the child chain.
		 */
		private String value;
		/**
		 * Must match the length of the chain starting at firstChild, because addNextChild counts
		 * links with it to find the last child.
		 */
		private int childCount;
		private IMutableElement firstChild;

		public Property(String namespace, String name) {
			super(namespace, name);
		}

		/*----------------- interface IProperty ----------------*/

		public String getValue() {
			return value;
		}

		/*----------------- interface IMutableProperty ----------------*/

		public void setValue(String value) {
			this.value = value;
		}

		/**
		 * Drops the whole child chain at once by clearing the head and resetting the count.
		 */
		public void clear() {
			value = null;
			firstChild = null;
			childCount = 0;
		}

		public int getChildCount() {
			return childCount;
		}

		public IElement getFirstChild() {
			return firstChild;
		}

		/*----------------- interface ISerializableFragment ----------------*/

		public boolean equals(Object o) {
			if(o instanceof IProperty) {
				IProperty prop = (IProperty)o;
				// Equality uses only namespace and name, so two properties with different values
				// or children are equal; the inherited hashCode uses the same two fields.
				return namespace.equals(prop.getNamespace()) && name.equals(prop.getName());
			}
			return false;
		}

		public StringBuffer getAsXmlFragment(StringBuffer buf) {
			return getPropertyAsXmlFragment(buf, this);
		}

		public String getQualifiedName() {
			// For namespace DAV and name displayname this builds DAV:displayname, which the
			// serializers also use as the tag name.
			return getQualifiedName(new StringBuffer()).toString();
		}

		public StringBuffer getQualifiedName(StringBuffer buf) {
			if (namespace != null)
				buf.append(namespace).append(':');
			buf.append(name);
			return buf;
		}

		/*------------------ IMutableComposite interface -------------------*/

		public void addNextChild(IMutableElement newChild) {
			if (newChild == null)
				throw new NullPointerException();

			// Appending walks childCount-1 links from the first child to reach the last one, so
			// each append costs time proportional to the list length. With three children the loop
			// steps twice and lands on the third.
			if (firstChild != null) {
				IMutableElement lastChild = firstChild;
				for (int i=0; i<childCount-1; ++i)
					lastChild = lastChild.getNextToModify();
				// note that lastChild is not null because childCount > 0
				lastChild.setNext(newChild);
			}
			else // first child
				firstChild = newChild;

			++childCount;
		}
		
	    public IMutableElement getFirstChildToModify() {
	        return firstChild;
	    }

		public void setFirstChild(IMutableElement element) {
			// The count is rebuilt by following getNext from the new head, so it stays correct for
			// a chain built elsewhere; passing null empties the list.
			childCount = 0;
			if (element != null) {
				firstChild = element;
				for (IElement child = firstChild;
						child != null;
						child = child.getNext())
				{
					++childCount;
				}
			} else {
				firstChild = null;
			}
		}//setFirstChild()		
		
	}//Property

    //-- static internal class PropElement ----//

	/**
	 * DOM implementation of an XML property element.
	 */
	private static class PropElement
							extends PropertyFlyweight.AbstractBase
							implements IMutableElement 
	{
		private String value;
		private IMutableElement firstChild;
		/**
		 * Link to the following sibling in the parent's child chain, set by the parent's
		 * addNextChild.
		 */
		private IMutableElement next;
		private int childCount;

		public PropElement(String namespace, String name) {
			super(namespace, name);
		}

		/*----------------- interface IElement ----------------*/

		public boolean equals(Object o) {
			if(o instanceof IElement) {
				IElement prop = (IElement)o;
				return namespace.equals(prop.getNamespace()) && name.equals(prop.getName());
			}
			return false;
		}

		public String getValue() {
			return value;
		}

		public IElement getNext() {
			return next;
		}

		public StringBuffer getAsXmlFragment(StringBuffer buf) {
			return getElementAsXmlFragment(buf, this);
		}

		public int getChildCount() {
			return childCount;
		}

		public IElement getFirstChild() {
			return firstChild;
		}

		/*----------------- interface IMutableElement ----------------*/

		public void setValue(String value) {
			this.value = value;
		}

		/**
		 * clear leaves next untouched, so a cleared element stays linked among its siblings.
		 */
		public void clear() {
			value = null;
			firstChild = null;
			childCount = 0;
		}
		
		public void setNext(IMutableElement next) {
			this.next = next;
		}

		/*------------------ IMutableComposite interface -------------------*/

		public void addNextChild(IMutableElement newChild) {
			if (newChild == null)
				throw new NullPointerException();

			if (firstChild != null) {
				IMutableElement lastChild = firstChild;
				for (int i=0; i<childCount-1; ++i)
					lastChild = lastChild.getNextToModify();
				// note that lastChild is not null because childCount > 0
				lastChild.setNext(newChild);
			}
			else // first child
				firstChild = newChild;

			++childCount;
		}
		
	    public IMutableElement getFirstChildToModify() {
	        return firstChild;
	    }
	    
	    public IMutableElement getNextToModify() {
	    	return next;
	    }

		public void setFirstChild(IMutableElement element) {
			childCount = 0;
			if (element != null) {
				firstChild = element;
				for (IElement child = firstChild;
						child != null;
						child = child.getNext())
				{
					++childCount;
				}
			} else {
				firstChild = null;
			}
		}//setFirstChild()	
	}//PropElement

	/*----------------- private serialization utility methods ----------------*/
	
	private static StringBuffer getElementAsXmlFragment(StringBuffer buf, IElement element) {
		IElement firstChild = element.getFirstChild();
		String value = element.getValue();
		
		// An element with neither a value nor children is written as a self-closing tag. Otherwise
		// the XML-encoded value comes first, then each child in chain order, then the closing tag;
		// for example, value x with no children gives <DAV:x-name>x</DAV:x-name> when the
		// qualified name is DAV:x-name.
		if(element.getValue() == null && element.getFirstChild() == null) {
			buf.append('<').append(element.getQualifiedName()).append("/>");			
		}
		else
		{
			buf.append('<').append(element.getQualifiedName()).append('>');
			if(value != null) {
				buf.append(Encoder.encodeXml(value));
			}
			if (firstChild != null) {
				for (IElement current = firstChild; current != null; current = current.getNext()) {
					// Recursion depth equals the nesting depth of the element tree.
					getElementAsXmlFragment(buf, current);
				}
			}
			buf.append("</").append(element.getQualifiedName()).append('>');
		}

		return buf;
	}
	
	private static StringBuffer getPropertyAsXmlFragment(StringBuffer buf, IProperty property) {
		IElement firstChild = property.getFirstChild();
		String value = property.getValue();
		
		// Uses the same layout as elements, starting from the property tag; the property's
		// children are serialized with the element helper.
		if(value == null && property.getFirstChild() == null) {
			buf.append('<').append(property.getQualifiedName()).append("/>");
		}
		else {
			buf.append('<').append(property.getQualifiedName()).append('>');
			if (value != null) {
				buf.append(Encoder.encodeXml(value));
			}
			if (firstChild != null) {
				for (IElement current = firstChild; current != null; current = current.getNext()) {
					getElementAsXmlFragment(buf, current);
				}
			}
			buf.append("</").append(property.getQualifiedName()).append('>');
		}
		
		return buf;
	}
}//PropertyFactoryImpl
