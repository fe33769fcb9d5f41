/*
 * Holds the fixed-shape property and href element classes the factory returns for common cases,
 * together with their shared base class and XML rendering. AbstractBase stores the namespace
 * prefix and name and supplies defaults for value, children and qualified name, which subclasses
 * override as needed. An href set is built once in its constructor as a chain of DavHrefElement
 * nodes, while a single-href property holds one SingleDavHrefElement. Both renderers write a node
 * as an opening tag, its encoded value, its children in next order and a closing tag, or as a
 * self-closing tag when it has no value and no children.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.IElement;
import com.dranero.dtr.client.lib.deltavlib.properties.IMutableElement;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;

/**
 * Utility class containing property flyweights.
 */
public abstract class PropertyFlyweight {

    // suppress generation of default constructors:
    protected PropertyFlyweight() {
        // not to be instantiated
    }

    /**
     * Shared name handling for properties and elements. The constructor requires a non-null name
     * and maps a null namespace to "DAV", which lets equals, hashCode and getQualifiedName
     * dereference both fields.
     */
    protected abstract static class AbstractBase {

        protected String namespace;

        protected String name;

        /**
         * @param namespace
         * @param name
         */
        public AbstractBase(String namespace, String name) {
            // Thrown before any field is assigned.
            if (name == null) {
                throw new NullPointerException("null property name");
            }
            if (namespace == null) {
                // A subclass built with (null, "href") therefore gets the qualified name
                // "DAV:href".
                this.namespace = "DAV";
            } else {
                this.namespace = namespace;
            }
            this.name = name;
        }

        /** {@inheritDoc} */
        public abstract StringBuffer getAsXmlFragment(StringBuffer buf);

        /** {@inheritDoc} */
        @Override
        public boolean equals(Object o) {
            // Compares only against IProperty, so an object that is merely an IElement never
            // equals a subclass that keeps this method.
            if (o instanceof IProperty) {
                IProperty prop = (IProperty) o;
                return namespace.equals(prop.getNamespace()) && name.equals(prop.getName());
            }
            return false;
        }

        /** {@inheritDoc} */
        public String getNamespace() {
            return namespace;
        }

        /** {@inheritDoc} */
        public String getName() {
            return name;
        }

        /** {@inheritDoc} */
        public String getValue() {
            // Default for properties without text; StringProperty overrides it.
            return null;
        }

        /**
         * @return int
         */
        public int getChildCount() {
            // Defaults to no children; the href properties override both this method and
            // getFirstChild.
            return 0;
        }

        /**
         * {@inheritDoc}
         */
        public IElement getFirstChild() {
            return null;
        }

        /**
         * @see com.dranero.dtr.client.lib.deltavlib.properties.IProperty#getQualifiedName()
         */
        public String getQualifiedName() {
            return getQualifiedName(new StringBuffer()).toString();
        }

        /** {@inheritDoc} */
        public StringBuffer getQualifiedName(StringBuffer buf) {
            if (namespace != null) {
                buf.append(namespace).append(':');
            }
            buf.append(name);
            return buf;
        }

        /** {@inheritDoc} */
        @Override
        public int hashCode() {
            // For namespace "DAV" and name n the result is 37 * (37 * 17 + "DAV".hashCode()) +
            // n.hashCode(), with int overflow wrapping.
            if (namespace == null) {
                return name.hashCode();
            }
            int result = 17;
            result = 37 * result + namespace.hashCode();
            result = 37 * result + name.hashCode();
            return result;
        }
    }


    /**
     * Href node that also carries a sibling link, used to chain the children of DavHrefProperty;
     * the link is fixed at construction.
     */
    static class DavHrefElement extends SingleDavHrefElement {

        private IElement next = null;

        DavHrefElement(String value, IElement next) {
            super(value);
            this.next = next;
        }

        public IElement getNext() {
            return next;
        }

    }

    /**
     * Property whose children are a sequence of DAV href elements.
     */
    public static class DavHrefProperty extends AbstractBase implements IProperty {

        /**
         * Set to the array length together with the chain, and not changed afterwards.
         */
        private int childCount = 0;
        private IElement firstChild = null;

        /**
         * @param namespace
         * @param name
         * @param hrefs
         */
        DavHrefProperty(String namespace, String name, String[] hrefs) {
            super(namespace, name);
            setHrefs(hrefs);
        }

        /**
         * Builds the chain back to front so each node receives its successor at construction. For
         * {"a","b"} it first makes b with no next, then a pointing at b, and a becomes firstChild.
         */
        private void setHrefs(String[] hrefs) {
            if (hrefs == null) {
                // An empty array passes this check and gives childCount 0 with a null firstChild,
                // so the property renders self-closing.
                throw new NullPointerException();
            }
            childCount = hrefs.length;
            IElement next = null;
            for (int i = hrefs.length - 1; i >= 0; i--) {
                next = new DavHrefElement(hrefs[i], next);
            }
            firstChild = next;
        }

        /**
         * @return int
         */
        public int getChildCount() {
            return childCount;
        }

        /** {@inheritDoc} */
        public StringBuffer getAsXmlFragment(StringBuffer buf) {
            return getPropertyAsXmlFragment(buf, this);
        }

        /**
         * {@inheritDoc}
         */
        public IElement getFirstChild() {
            return firstChild;
        }
    }

    /**
     * Property with only a name. Value and children keep the AbstractBase defaults, so it renders
     * as a single self-closing tag.
     */
    static class EmptyProperty extends AbstractBase implements IProperty {

        EmptyProperty(String namespace, String name) {
            super(namespace, name);
        }

        /** {@inheritDoc} */
        public StringBuffer getAsXmlFragment(StringBuffer buf) {
            return getPropertyAsXmlFragment(buf, this);
        }

    }

    /**
     * Href element whose local and qualified names come from the DAV.HREF constants and whose
     * namespace is always "DAV". It has no children and no sibling; only the DavHrefElement
     * subclass adds a sibling link.
     */
    static class SingleDavHrefElement implements IElement {

        private static final String HREF_NAME = DAV.HREF.localName;

        private static final String HREF_QUALIFID_NAME = DAV.HREF.qualifiedName;

        /**
         * Returned by getValue and written through Encoder.encodeXml when rendered; null makes the
         * element render self-closing.
         */
        public final String value;

        SingleDavHrefElement(String val) {
            this.value = val;
        }

        /** {@inheritDoc} */
        public StringBuffer getAsXmlFragment(StringBuffer buf) {
            return getElementAsXmlFragment(buf, this);
        }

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

        public StringBuffer getQualifiedName(StringBuffer buf) {
            // Appends the constant rather than building namespace plus name, so the output is
            // whatever DAV.HREF.qualifiedName holds.
            return buf.append(HREF_QUALIFID_NAME);
        }

        public String getValue() {
            return value;
        }

        /** {@inheritDoc} */
        public void addNextChild(IMutableElement newChild) {
            // Href elements hold only text, so adding a child is refused.
            throw new UnsupportedOperationException();
        }

        /**
         * {@inheritDoc}
         */
        public boolean equals(Object o) {
            // Equality ignores the value: any IElement with namespace "DAV" and the href local
            // name matches, so two hrefs with different paths compare equal.
            if (o instanceof IElement) {
                IElement prop = (IElement) o;
                return "DAV".equals(prop.getNamespace()) && HREF_NAME.equals(prop.getName());
            }
            return false;
        }

        /**
         * {@inheritDoc}
         */
        public int hashCode() {
            // The same value for every href, which is consistent with equals ignoring the value.
            return "DAV".hashCode() + HREF_NAME.hashCode();
        }

        /**
         * {@inheritDoc}
         */
        public String toString() {
            // Returns the value passed through Encoder.decodePath, or null when the value is null.
            if (value != null) {
                return com.dranero.dtr.client.lib.protocol.util.Encoder.decodePath(value);
            }
            return null;
        }

    }

    public static class SingleDavHrefProperty extends AbstractBase implements IProperty {

        /*
         * In contrast to DavHrefProperty, this single
         * href-property always has exactly one href as
         * child.
         */

        private IElement firstChild = null;

        /**
         * @param namespace
         * @param name
         * @param hrefElement
         */
        public SingleDavHrefProperty(String namespace, String name, SingleDavHrefElement hrefElement) {
            super(namespace, name);
            // Checked after super, so a null name still fails first, with the base class message.
            if (hrefElement == null) {
                throw new NullPointerException();
            }
            this.firstChild = hrefElement;
        }

        /**
         * @param namespace namespace prefix
         * @param name local name
         * @param value property value
         */
        public SingleDavHrefProperty(String namespace, String name, String value) {
            super(namespace, name);
            // The value is wrapped even when null. That child then renders as a self-closing href
            // tag, while the property still gets opening and closing tags.
            firstChild = new SingleDavHrefElement(value);
        }


        /** {@inheritDoc} */
        public StringBuffer getAsXmlFragment(StringBuffer buf) {
            return getPropertyAsXmlFragment(buf, this);
        }

        /**
         * {@inheritDoc}
         */
        public IElement getFirstChild() {
            return firstChild;
        }

        /**
         * {@inheritDoc}
         */
        public int getChildCount() {
            // Fixed at 1 because both constructors set firstChild.
            return 1;
        }

    }

    /**
     * Adds a text value to EmptyProperty. A non-null value renders as an opening tag, the encoded
     * value and a closing tag; a null value renders like EmptyProperty.
     */
    static class StringProperty extends EmptyProperty {

        private String value;

        StringProperty(String namespace, String name, String value) {
            super(namespace, name);
            this.value = value;
        }

        /**
         * @return value of the property
         */
        public String getValue() {
            return value;
        }
    }

    /**
     * Used by the href elements, which have no children. For them it writes either the encoded
     * value between an opening and a closing tag, or a single self-closing tag when the value is
     * null.
     */
    private static StringBuffer getElementAsXmlFragment(StringBuffer buf, IElement element) {
        IElement firstChild = element.getFirstChild();
        String value = element.getValue();
        if ((element.getValue() != null) || (element.getFirstChild() != null)) {
            buf.append('<').append(element.getQualifiedName()).append('>');
            if (value != null) {
                buf.append(com.dranero.dtr.client.lib.protocol.util.Encoder.encodeXml(value));
            }
            if (firstChild != null) {
                for (IElement current = firstChild; current != null; current = current.getNext()) {
                    getElementAsXmlFragment(buf, current);
                }
            }
            buf.append("</").append(element.getQualifiedName()).append('>');
        } else {
            buf.append('<').append(element.getQualifiedName()).append("/>");
        }
        return buf;
    }

    /**
     * A property with no value and no children writes one self-closing tag. A property with two
     * href children writes its own tags around the two href fragments, in chain order.
     */
    private static StringBuffer getPropertyAsXmlFragment(StringBuffer buf, IProperty property) {
        IElement firstChild = property.getFirstChild();
        String value = property.getValue();
        if ((value != null) || (property.getFirstChild() != null)) {
            buf.append('<').append(property.getQualifiedName()).append('>');
            if (value != null) {
                buf.append(com.dranero.dtr.client.lib.protocol.util.Encoder.encodeXml(value));
            }
            if (firstChild != null) {
                for (IElement current = firstChild; current != null; current = current.getNext()) {
                    getElementAsXmlFragment(buf, current);
                }
            }
            buf.append("</").append(property.getQualifiedName()).append('>');
        } else {
            buf.append('<').append(property.getQualifiedName()).append("/>");
        }
        return buf;
    }

}
