/*
 * Converts raw PROPFIND property elements into structured form. createParser returns a Delegator,
 * which looks up a parser in a static table keyed by local name and namespace and hands the
 * property to it. Only DAV checked-in, DAV workspace and the XCM exclusive-checkout property are
 * registered, all to one shared HrefParser that moves the text value into a DAV href child.
 * Unregistered properties, and any whose status is not 200, pass through unchanged.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;
import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

abstract public class RawPropertyParser {

    abstract public PropertyElement parseValue(PropertyElement rawProperty);

    
	public static RawPropertyParser createParser() {
		return new Delegator();
	}
	
	
	static class Delegator extends RawPropertyParser {
	    /**
	     * Filled once in the static block and shared by every Delegator; keys are QName, so
	     * lookups depend on its equals and hashCode.
	     */
	    private static final Map rawParserMap = new Hashtable();
	    static {
	        HrefParser hrefParser = new HrefParser();
	        rawParserMap.put( new QName(DAV.CHECKED_IN.localName, "DAV:"), hrefParser);
	        rawParserMap.put( new QName(DAV.WORKSPACE.localName, "DAV:"), hrefParser);
	        rawParserMap.put( new QName(XCM.EXCLUSIVE_CHECKOUT.localName, XCM.NAMESPACE_URI), hrefParser);
	    }
        
        /**
         * Reused lookup key: getParser overwrites both fields on every call instead of allocating,
         * so this state is shared across calls on one instance.
         */
        private QName qname = new QName();
        private ArrayList propList;
        private int propIndex;
        
        public void addProperty( String localName, String namespaceUri ) {
            if( propList == null )
                propList = new ArrayList();
            propList.add( new QName(localName, namespaceUri) );
        }
        

        public PropertyElement parseValue(PropertyElement rawProperty) {
            // only successfully retrieved properties (HTTP 200) are converted
            if( rawProperty.getStatusCode() != 200 )
                return rawProperty;
            RawPropertyParser parser = getParser(rawProperty);
            return parser != null ? parser.parseValue(rawProperty) : rawProperty;
        }
        
        /**
         * Example: a property named checked-in in namespace DAV: fills the key so it equals the
         * entry added in the static block and yields the HrefParser; any other pair yields null.
         */
        private RawPropertyParser getParser(PropertyElement rawProperty ) {
            qname.lname = rawProperty.getName();
            qname.ns = rawProperty.getNamespaceURI();
            return (RawPropertyParser) rawParserMap.get(qname);
        }

    }
	
	static class HrefParser extends RawPropertyParser {
	    
	    /**
	     * Rewrites in place: a value of /r/x becomes a null value plus one DAV: href child holding
	     * /r/x, and the same object is returned.
	     */
	    public PropertyElement parseValue(PropertyElement rawProperty) {
     		final String val = rawProperty.getValue();
     		rawProperty.setValue(null);
     		final Element childHref = new Element("href", "DAV:");
     		childHref.setValue(val);
     		rawProperty.addChild(childHref);
     		return rawProperty;
     	}
     }

    static class DebugParser extends RawPropertyParser {
        
        public PropertyElement parseValue(PropertyElement rawProperty) {
            int stop = 0;
            return rawProperty;
        }
        
    }
	
	private static class QName {
	    String lname;
	    String ns;
	    
	    QName() {
	    }
	    
	    QName( String name, String ns ) {
	        this.lname = name;
	        this.ns = ns;
	    }
	    
	    /**
	     * Both fields must be non-null, or hashCode throws NullPointerException.
	     */
	    public int hashCode() {
	        int result = 37;
	        result = 37 * result + lname.hashCode();
	        return result = 37 * result + ns.hashCode();
	    }
	    
	    public boolean equals( Object o ) {
	        if( o instanceof QName ) {
	            QName another = (QName) o;
	            return lname.equals(another.lname) && ns.equals(another.ns );
	        }
	        return false;
	    }
	}
}
