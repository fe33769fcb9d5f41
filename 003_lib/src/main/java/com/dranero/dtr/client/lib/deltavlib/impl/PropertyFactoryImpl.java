/*
 * Creates the client-side property and element objects that describe DeltaV/WebDAV properties. It
 * hands out mutable trees (Property, PropElement), fixed-shape objects from PropertyFlyweight, and
 * an adapter that lets any IElement be used as an IProperty. Mutable containers keep their
 * children as a singly linked chain: the container holds the first child and a count, and each
 * PropElement points to its next sibling. Rendering walks the same chain recursively, writing each
 * node's qualified name, its encoded text value and then its children in order. Callers reach the
 * factory through getInstance, which returns one shared instance.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.properties.IElement;
import com.dranero.dtr.client.lib.deltavlib.properties.IMutableElement;
import com.dranero.dtr.client.lib.deltavlib.properties.IMutableProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyFactory;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyNameDef;

public class PropertyFactoryImpl implements IPropertyFactory {

    /**
     * Created eagerly when the class loads. The constructor is protected, so code outside the
     * package and its subclasses obtains the factory only through getInstance.
     */
    private static final IPropertyFactory INSTANCE = new PropertyFactoryImpl();

    protected PropertyFactoryImpl() {
    }
    
    /**
     * @return instance of the factory
     */
    public static IPropertyFactory getInstance() {
        return INSTANCE;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dranero.dtr.client.lib.deltavlib.properties.IPropertyFactory#createDavProperty(java.lang.String)
     */
    public IMutableProperty createDavProperty(String name) {
        // Passes the literal prefix "DAV" as the namespace, so the qualified name renders as
        // "DAV:" plus the name, e.g. "DAV:displayname".
        return new Property("DAV", name);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dranero.dtr.client.lib.deltavlib.properties.IPropertyFactory#createProperty(java.lang.String,
     *      java.lang.String)
     */
    public IMutableProperty createProperty(String namespace, String name) {
        // AbstractBase replaces a null namespace with "DAV", while a null name throws
        // NullPointerException.
        return new Property(namespace, name);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dranero.dtr.client.lib.deltavlib.properties.IPropertyFactory#createProperty(com.dranero.dtr.client.lib.deltavlib.properties.PropertyNameDef)
     */
    public IMutableProperty createProperty(PropertyNameDef propertyNameDef) {
        // Uses the definition's namespace prefix, not a URI; getQualifiedName writes that prefix
        // before the colon.
        return new Property(propertyNameDef.namespacePrefix, propertyNameDef.localName);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.dranero.dtr.client.lib.deltavlib.properties.IPropertyFactory#createProperyFromElement(com.dranero.dtr.client.lib.deltavlib.properties.IElement)
     */
    public IProperty createProperyFromElement(IElement element) {
        // Nothing is copied. The wrapper reads through to the element on every call, so later
        // changes to the element show through the returned property.
        return new PropertyElementWrapper(element);
    }

    //
    // Element
    //

    /*
     * (non-Javadoc)
     * 
     * @see com.dranero.dtr.client.lib.deltavlib.properties.IPropertyFactory#createDavElement(java.lang.String)
     */
    public IMutableElement createDavElement(String name) {
        // Same "DAV" prefix rule as createDavProperty, but the result is a PropElement that can
        // also be linked as a sibling inside another container.
        return new PropElement("DAV", name);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dranero.dtr.client.lib.deltavlib.properties.IPropertyFactory#createElement(java.lang.String,
     *      java.lang.String)
     */
    public IMutableElement createElement(String namespace, String name) {
        return new PropElement(namespace, name);
    }

    public IMutableElement createElement(PropertyNameDef propertyNameDef) {
        return new PropElement(propertyNameDef.namespacePrefix, propertyNameDef.localName);
    }

    //
    // One value properties
    //

    /*
     * (non-Javadoc)
     * 
     * @see com.dranero.dtr.client.lib.deltavlib.properties.IPropertyFactory#createDavHrefProperty(java.lang.String,
     *      java.lang.String, java.lang.String)
     */
    public IProperty createDavHrefProperty(String namespace, String name, String hrefVal) {
        // Builds a property with exactly one href child holding hrefVal. A null hrefVal still
        // creates the child, which then renders as a self-closing href tag.
        return new PropertyFlyweight.SingleDavHrefProperty(namespace, name, hrefVal);
    }

    public IProperty createDavHrefProperty(PropertyNameDef propertyNameDef, String hrefVal) {
        return new PropertyFlyweight.SingleDavHrefProperty(propertyNameDef.namespacePrefix, propertyNameDef.localName, hrefVal);
    }

    //
    // Multi-value properties
    //

    /*
     * (non-Javadoc)
     * 
     * @see com.dranero.dtr.client.lib.deltavlib.properties.IPropertyFactory#createDavHrefSetProperty(java.lang.String,
     *      java.lang.String, java.lang.String[])
     */
    public IProperty createDavHrefSetProperty(String namespace, String name, String[] values) {
        // The hrefs become a chain of href children in array order. A null array throws
        // NullPointerException, and an empty array gives a property with no children that renders
        // self-closing.
        return new PropertyFlyweight.DavHrefProperty(namespace, name, values);
    }

    public IProperty createDavHrefSetProperty(PropertyNameDef propertyNameDef, String[] values) {
        return new PropertyFlyweight.DavHrefProperty(propertyNameDef.namespacePrefix, propertyNameDef.localName, values);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dranero.dtr.client.lib.deltavlib.properties.IPropertyFactory#createStringProperty(java.lang.String, java.lang.String,
     *      java.lang.String)
     */
    public IProperty createStringProperty(String namespace, String name, String value) {
        // A null value leaves the property without content, so it renders as a single self-closing
        // tag.
        return new PropertyFlyweight.StringProperty(namespace, name, value);
    }
    
    public IProperty createStringProperty(PropertyNameDef propertyNameDef, String value) {
        return new PropertyFlyweight.StringProperty(propertyNameDef.namespacePrefix, propertyNameDef.localName, value);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dranero.dtr.client.lib.deltavlib.properties.IPropertyFactory#createEmptyProperty(java.lang.String, java.lang.String)
     */
    public IProperty createEmptyProperty(String namespace, String name) {
        // The result has no value and no children, so it renders as one self-closing tag such as
        // <DAV:resourcetype/>.
        return new PropertyFlyweight.EmptyProperty(namespace, name);
    }

    public IProperty createEmptyProperty(PropertyNameDef propertyNameDef) {
        return new PropertyFlyweight.EmptyProperty(propertyNameDef.namespacePrefix, propertyNameDef.localName);
    }

    /**
     * Renders element recursively. If it has a value or a first child, it writes an opening tag,
     * the value passed through Encoder.encodeXml, each child in getNext order, and a closing tag;
     * otherwise it writes one self-closing tag. For example, PropElement("DAV","href") with value
     * v gives <DAV:href>, then encodeXml(v), then </DAV:href>; with no value and no children it
     * gives <DAV:href/>.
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
                // Siblings are followed until getNext returns null, so every child chain must end
                // for the recursion to finish.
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
     * Same layout as getElementAsXmlFragment, applied to the property itself; its children are
     * always rendered as elements. A Property("DAV","displayname") with value x and no children
     * gives <DAV:displayname>, then encodeXml(x), then </DAV:displayname>.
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

    /**
     * Mutable property whose children form a linked chain starting at firstChild. childCount must
     * equal the length of that chain, because addNextChild walks childCount-1 links to find the
     * tail.
     */
    public static class Property extends PropertyFlyweight.AbstractBase implements IMutableProperty {
        
        private String value;

        /**
         * Number of nodes in the chain starting at firstChild. addNextChild, setFirstChild and
         * clear keep it in step with the chain.
         */
        private int childCount;

        private IMutableElement firstChild;

        /**
         * @param namespace
         * @param name
         */
        public Property(String namespace, String name) {
            super(namespace, name);
        }

        /**
         * @return String
         */
        public String getValue() {
            return value;
        }

        /**
         * @param value
         */
        public void setValue(String value) {
            this.value = value;
        }

        /* (non-Javadoc)
         * @see com.dranero.dtr.client.lib.deltavlib.properties.IMutableProperty#clear()
         */
        public void clear() {
            // Drops the whole child chain by forgetting its head; the name and namespace are kept.
            value = null;
            firstChild = null;
            childCount = 0;
        }

        /**
         * @return int
         */
        public int getChildCount() {
            return childCount;
        }

        /**
         * {@inheritDoc}
         */
        public IElement getFirstChild() {
            return firstChild;
        }

        /**
         * @see com.dranero.dtr.client.lib.deltavlib.properties.IProperty#equals(java.lang.Object)
         */
        public boolean equals(Object o) {
            // Equality looks only at namespace and name, so two properties with different values
            // or children compare equal. Any IProperty implementation can match.
            if (o instanceof IProperty) {
                IProperty prop = (IProperty) o;
                return namespace.equals(prop.getNamespace()) && name.equals(prop.getName());
            } else {
                return false;
            }
        }

        /**
         * @see com.dranero.dtr.client.lib.deltavlib.properties.IProperty#hashCode()
         */
        public int hashCode() {
            // The AbstractBase constructor sets both fields non-null, so the first branch applies
            // unless a field is later set to null. For namespace "DAV" and name n the result is 37
            // * (37 * 17 + "DAV".hashCode()) + n.hashCode(), with int overflow wrapping.
            if (namespace != null) {
                if (name != null) {
                    int result = 17;
                    result = 37 * result + namespace.hashCode();
                    result = 37 * result + name.hashCode();
                    return result;
                } else {
                    return namespace.hashCode();
                }
            } else {
                if (name != null) {
                    return name.hashCode();
                } else {
                    return 0;
                }
            }
        }

        /** {@inheritDoc} */
        public StringBuffer getAsXmlFragment(StringBuffer buf) {
            return getPropertyAsXmlFragment(buf, this);
        }

        /** {@inheritDoc} */
        public String getQualifiedName() {
            // Builds a fresh buffer on each call.
            return getQualifiedName(new StringBuffer()).toString();
        }

        /** {@inheritDoc} */
        public StringBuffer getQualifiedName(StringBuffer buf) {
            // Namespace "DAV" and name "getlastmodified" give "DAV:getlastmodified".
            if (namespace != null) {
                buf.append(namespace).append(':');
            }
            buf.append(name);
            return buf;
        }

        /** {@inheritDoc} */
        public void addNextChild(IMutableElement newChild) {
            // Rejected before any state changes, so a failed call leaves the chain and the count
            // untouched.
            if (newChild == null) {
                throw new NullPointerException();
            }
            if(firstChild != null) {
                // find previous last child to modify it
                IMutableElement lastChild = firstChild;
                // Relies on childCount matching the chain: with 3 children the loop advances
                // twice, from the first child to the third, which is the current tail.
                for(int i = 0; i < childCount - 1; i++) {
                    lastChild = lastChild.getNextToModify();
                }
                // link new child to last one
                lastChild.setNext(newChild);
            } else {
                // this is the first child
                firstChild = newChild;
            }
            childCount++;
        }

        /** {@inheritDoc} */
        public IMutableElement getFirstChildToModify() {
            // Returns the live head. Edits made through it change this property directly and do
            // not update childCount.
            return firstChild;
        }

        /** {@inheritDoc} */ 
        public void setFirstChild(IMutableElement element) {
            // the first statement as soon as we start to modify the container
            childCount = 0;
            // Recounts by walking getNext from the new head, so a chain A -> B -> null gives
            // childCount 2. Passing null empties the property.
            if(element != null) {
                firstChild = element;
                // count children: the first child and its following siblings
                IElement child = firstChild;
                while (child != null) {
                    childCount++;
                    child = child.getNext();
                } 
            } else {
                firstChild = null;
            }
        }
    }
    
    /**
     * Converts an IElement to an IProperty
     */
    private static class PropertyElementWrapper implements IProperty {

        /**
         * The wrapped element. Every IProperty method forwards to it, so a null element makes the
         * first call throw NullPointerException.
         */
        private com.dranero.dtr.client.lib.deltavlib.properties.IElement element = null;
        
        public PropertyElementWrapper(com.dranero.dtr.client.lib.deltavlib.properties.IElement element) {
            this.element = element;
        }
        
        /**
         * {@inheritDoc}
         */
        public String getNamespace() {
            return element.getNamespace();
        }

        /**
         * {@inheritDoc}
         */
        public String getName() {
            return element.getName();
        }

        /**
         * {@inheritDoc}
         */
        public String getValue() {
            return element.getValue();
        }

        /**
         * {@inheritDoc}
         */
        public IElement getFirstChild() {
            return element.getFirstChild();
        }

        /**
         * {@inheritDoc}
         */
        public int getChildCount() {
            return element.getChildCount();
        }

        /**
         * {@inheritDoc}
         */
        public String getQualifiedName() {
            return element.getQualifiedName();
        }

        /**
         * {@inheritDoc}
         */
        public StringBuffer getQualifiedName(StringBuffer buf) {
            return element.getQualifiedName(buf);
        }

        /**
         * {@inheritDoc}
         */
        public StringBuffer getAsXmlFragment(StringBuffer buf) {
            // Rendering is the element's own, so the wrapper produces exactly the same XML as the
            // element.
            return element.getAsXmlFragment(buf);
        }
    }


    /**
     * Used for all sorts of elements.
     * It can be child element of property, next sibling, etc.
     * @see com.dranero.dtr.client.lib.deltavlib.properties.IElement
     */
    private static class PropElement extends PropertyFlyweight.AbstractBase implements IMutableElement {

        // element's value 
        private String value;

        //
        // This references are used in Composite hierarchy of elements
        //

        // when this element is property
        private IMutableElement firstChild;
        // when this element is child of another
        private IMutableElement next;

        // child elements count
        private int childCount;
        
        /**
         * @param namespace
         * @param name
         */
        public PropElement(String namespace, String name) {
            // Name and namespace rules come from AbstractBase. firstChild and next start null, so
            // a new element renders as a self-closing tag.
            super(namespace, name);
        }

        /**
         * @see com.dranero.dtr.client.lib.deltavlib.properties.IProperty#equals(java.lang.Object)
         */
        public boolean equals(Object o) {
            // Matches any IElement with the same namespace and name; value, children and the next
            // link are ignored.
            if (o instanceof IElement) {
                IElement prop = (IElement) o;
                return namespace.equals(prop.getNamespace()) && name.equals(prop.getName());
            } else {
                return false;
            }
        }

        /**
         * @see com.dranero.dtr.client.lib.deltavlib.properties.IProperty#hashCode()
         */
        public int hashCode() {
            // Same formula as Property.hashCode, so a Property and a PropElement with the same
            // namespace and name hash alike.
            if (namespace != null) {
                if (name != null) {
                    int result = 17;
                    result = 37 * result + namespace.hashCode();
                    result = 37 * result + name.hashCode();
                    return result;
                } else {
                    return namespace.hashCode();
                }
            } else {
                if (name != null) {
                    return name.hashCode();
                } else {
                    return 0;
                }
            }
        }

        /** {@inheritDoc} */
        public String getValue() {
            return value;
        }

        /** {@inheritDoc} */
        public void setValue(String value) {
            this.value = value;
        }

        /** {@inheritDoc} */
        public void clear() {
            // Unlike the children, the next link is kept, so a cleared element stays in its
            // parent's chain.
            value = null;
            firstChild = null;
            childCount = 0;
        }

        /**
         * @return int
         */
        public int getChildCount() {
            return childCount;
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
        public IElement getNext() {
            // Sibling link that parents follow when walking their children; set through setNext.
            return next;
        }

        /** {@inheritDoc} */
        public StringBuffer getAsXmlFragment(StringBuffer buf) {
            return getElementAsXmlFragment(buf, this);
        }

        /** {@inheritDoc} */
        public void addNextChild(IMutableElement newChild) {
            if (newChild == null) {
                throw new NullPointerException();
            }
            if(firstChild != null) {
                // find previous last child to modify it
                IMutableElement lastChild = firstChild;
                // Same tail walk as Property.addNextChild: the loop runs childCount-1 times, so
                // the count must match the chain.
                for(int i = 0; i < childCount - 1; i++) {
                    lastChild = lastChild.getNextToModify();
                }
                // link new child to last one
                lastChild.setNext(newChild);
            } else {
                // this is the first child
                firstChild = newChild;
            }
            childCount++;
        }

        /** {@inheritDoc} */
        public IMutableElement getFirstChildToModify() {
            // Returns the live head; changes made through it bypass childCount.
            return firstChild;
        }

        /** {@inheritDoc} */
        public IMutableElement getNextToModify() {
            return next;
        }

        /** {@inheritDoc} */ 
        public void setFirstChild(IMutableElement element) {
            // the first statement as soon as we start to modify the container
            childCount = 0;
            // Recounts the new chain by following getNext until null; passing null leaves no
            // children and a count of 0.
            if(element != null) {
                firstChild = element;
                // count children: the first child and its following siblings
                IElement child = firstChild;
                while (child != null) {
                    childCount++;
                    child = child.getNext();
                } 
            } else {
                firstChild = null;
            }
        }

        /** {@inheritDoc} */
        public void setNext(IMutableElement next) {
            // Relinks only this element. The parent's childCount is not touched, so calling this
            // directly on a child can leave the parent's count different from its chain.
            this.next = next;
        }
    }
}
