/*
 * Supplies read-only property and element classes, each storing only what its shape of value
 * needs: a plain string, no value, one href, or a chain of hrefs. The property classes share
 * AbstractBase for namespace and name handling, equality and hashing. All the classes serialize
 * through the two static helpers at the end, which write nested XML tags with encoded text. Href
 * elements always report the DAV namespace and the href name, so they differ only in value and
 * next link.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.IElement;
import com.dranero.dtr.client.lib.deltavlib.properties.IMutableElement;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.protocol.util.Encoder;

/**
 * This class serves to optimize memory performance by using shared objects
 * <em>Flyweights</em>.
 */
abstract class PropertyFlyweight {

	protected PropertyFlyweight() {
	}

	/* Flyweight elements and properties for memory usage optimization. 
	 * PLEASE MAINTAIN THEM */
	
	/**
	 * Property which has as a value a simple string.
	 */
	static class StringProperty extends EmptyProperty {

		/**
		 * Replaces the null value that EmptyProperty inherits from AbstractBase, so a non-null
		 * value is serialized as text inside the tag.
		 */
		private String value;
		
		StringProperty(String namespace, String name, String value) {
			super(namespace, name);
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}
		
	/**
	 * Property which has as a value a single <code>&lt;href&gt;</code> element.
	 */
	static class SingleDavHrefProperty extends AbstractBase
															implements IProperty
	{
		private IElement hrefElement;
		
		public SingleDavHrefProperty(String namespace, String name,
								SingleDavHrefElement hrefElement) 
		{
			super(namespace, name);
			// Only this constructor rejects a null element. The String form wraps even a null
			// href, and a null href then serializes as a self-closing href tag.
			if (hrefElement == null)
				throw new NullPointerException();
			this.hrefElement = hrefElement;
		}
		
		public SingleDavHrefProperty(String namespace, String name,
								String href) 
		{
			super(namespace, name);
			this.hrefElement = new SingleDavHrefElement(href);
		}
		
		public StringBuffer getAsXmlFragment(StringBuffer buf) {
			return getPropertyAsXmlFragment(buf, this);
		}

		public IElement getFirstChild() {
			return hrefElement;
		}

		public int getChildCount() {
			// The count is fixed at one because the single href element is always present.
			return 1;
		}
	}//SingleDavHrefProperty
	
	/**
	 * Element: <code>&lt;href&gt;</code> linked to its next sibling,
	 * prohibited for client mutability.
	 */
	static class DavHrefElement extends SingleDavHrefElement {
		
		/**
		 * Sibling link that DavHrefProperty follows when it walks its children; it replaces the
		 * null getNext of SingleDavHrefElement.
		 */
		private IElement next;
		
		DavHrefElement(String value, IElement next) {
			super(value);
			this.next = next;
		}

		public IElement getNext() {
			return next;
		}
	}//DavHrefElement

	/**
	 * Property which has as a value a set of <code>&lt;href&gt;</code> elements.
	 */
	static class DavHrefProperty extends AbstractBase 
												implements IProperty 
	{
		private int childCount;
		private IElement firstChild;
		
		DavHrefProperty(String namespace, String name, String[] hrefs) {
			super(namespace, name);
			setHrefs(hrefs);
		}

		private void setHrefs(String[] hrefs) {
			if (hrefs == null)
				throw new NullPointerException();
			
			childCount = hrefs.length;
			
			IElement next = null;
			// The chain is built from the last href backwards, so each new node can point at the
			// one already created. For {a, b} the loop first creates b with no next, then a
			// pointing to b, and a becomes the first child. An empty array leaves firstChild null
			// and childCount zero, which serializes as a self-closing property tag.
			for (int i=hrefs.length-1; i>=0; --i)
				next = new DavHrefElement(hrefs[i], next);

			firstChild = next;
		}

		public int getChildCount() {
			return childCount;
		}

		public StringBuffer getAsXmlFragment(StringBuffer buf) {
			return getPropertyAsXmlFragment(buf, this);
		}

		public IElement getFirstChild() {
			return firstChild;
		}	
	}//DavHrefProperty

	/**
	 * Property which doesn't have a value.
	 */
	static class EmptyProperty extends AbstractBase
										implements IProperty
	{
		
		EmptyProperty(String namespace, String name) {
			super(namespace, name);
		}

		public StringBuffer getAsXmlFragment(StringBuffer buf) {
			return getPropertyAsXmlFragment(buf, this);
		}

	}//EmptyProperty	
	
	/**
	 * Element: <code>&lt;href&gt;</code>.
	 */
	static class SingleDavHrefElement implements IElement 
	{
		/**
		 * Local name of the <code>DAV.HREF</code> element
		 */
		private final static String HREF_NAME = DAV.HREF.localName;
		/**
		 * The name strings are read once from DAV.HREF and shared by every href element.
		 */
		private final static String HREF_QUALIFID_NAME = DAV.HREF.qualifiedName;
		
		/**
		 * Element's value
		 */
		public final String value; 
		
		SingleDavHrefElement(String val) {
			value = val;
		}

		/*-------------------- interface ISerialisableFragment -----------------*/
		
		public StringBuffer getAsXmlFragment(StringBuffer buf) {
			return getElementAsXmlFragment(buf, this);
		}

		/*-------------------- interface INameable -----------------*/

		public int getChildCount() {
			return 0;
		}

		public IElement getFirstChild() {
			return null;
		}

		public String getName() {
			return HREF_NAME;
		}

		public String getNamespace() {
			return "DAV";
		}

		public IElement getNext() {
			return null;
		}

		public String getQualifiedName() {
			return HREF_QUALIFID_NAME;
		}
		
		/*-------------------- interface IElement -----------------*/

		public String getValue() {
			return value;
		}
		
		/*-------------------- interface IMutableElement -----------------*/

		/**
		 * Not a valid operation for this implementation
		 * @throws UnsupportedOperationException always
		 */
		public void addNextChild(IMutableElement newChild) {
			// Href elements are leaves with fixed content, so adding a child always throws.
			throw new UnsupportedOperationException();
		}
		
		/*-------------------- Object methods -----------------*/

		public boolean equal(Object o) {
			if(o instanceof IElement) {
				IElement prop = (IElement)o;
				return "DAV".equals(prop.getNamespace()) && HREF_NAME.equals(prop.getName());
			}
			return false;
		}

		public int hashCode() {
			// The hash depends only on the fixed namespace and name, so every href element has the
			// same hash whatever its value.
			return "DAV".hashCode() + HREF_NAME.hashCode();
		}

		public String toString()
		{
		  // Returns the value passed through Encoder.decodePath, or null when there is no value.
		  return value != null ? Encoder.decodePath(value) : null;
		}
		
	}//SingleDavHrefElement
	
	/**
	 * Abstract base class for quick implementation.
	 */
	protected static abstract class AbstractBase {

		protected String namespace;
		protected String name;

		public AbstractBase(String namespace, String name) {
			// A name is required. A null namespace is stored as DAV, so namespace is set after
			// construction.
			if (name == null)
				throw new NullPointerException("null property name");

			if (namespace == null)
				this.namespace = "DAV";
			else
				this.namespace = namespace;

			this.name = name;
		}

		/*----------------- interface ISerializableFragment ----------------*/

		public abstract StringBuffer getAsXmlFragment(StringBuffer buf);

		public boolean equals(Object o) {
			if(o instanceof IProperty) {
				IProperty prop = (IProperty)o;
				// Compares namespace and name against any IProperty and ignores values and
				// children.
				return namespace.equals(prop.getNamespace()) && name.equals(prop.getName());
			}
			return false;
		}

		/*----------------- interface INameable ----------------*/

		public String getNamespace() {
			return namespace;
		}

		public String getName() {
			return name;
		}

		/*----------------- interface IProperty ----------------*/

		public String getValue() {
			return null;
		}
		
		public int getChildCount() {
			return 0;
		}

		public IElement getFirstChild() {
			return null;
		}

		/*----------------- Object methods ----------------*/

		public String getQualifiedName() {
			return getQualifiedName(new StringBuffer()).toString();
		}

		public StringBuffer getQualifiedName(StringBuffer buf) {
			if (namespace != null)
				buf.append(namespace).append(':');
			buf.append(name);
			return buf;
		}		
		
		public int hashCode() {
			if(namespace == null) {
				return name.hashCode();
			}
			else {
				// With namespace hash h1 and name hash h2 the result is 37*(37*17+h1)+h2, that is
				// 23273 + 37*h1 + h2, with int overflow wrapping around.
				int result = 17;
				result = 37 * result + namespace.hashCode();
				result = 37 * result + name.hashCode();
				return result;
			}
		}
	}

	/*----------------- private serialization utility methods ----------------*/
	
	private static StringBuffer getElementAsXmlFragment(StringBuffer buf, IElement element) {
		IElement firstChild = element.getFirstChild();
		String value = element.getValue();
		
		// No value and no children gives a self-closing tag. Otherwise the text is XML-encoded,
		// the children follow in next-link order, and the closing tag ends the element.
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
		
		// Properties use the same layout and hand each child to the element helper. For a
		// DavHrefProperty with two hrefs, this writes the property tag wrapping two href tags.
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
}//PropertyFlyweight
