/*
 * Post-processes property elements read from the protocol layer. createParser returns a Delegator,
 * which applies a parser only to elements with status 200, choosing it by local name and namespace
 * URI. Four property names map to HrefParser, which moves the element's plain text into a DAV href
 * child; every other element passes through unchanged.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

/**
 * Transforms raw protocol property elements into the structure used on the
 * client side, e.g. wraps the plain value of href properties into a DAV href
 * child element.
 */
public abstract class RawPropertyParser {

    /**
     * Creates a parser.
     * @return a parser
     */
    public static RawPropertyParser createParser() {
        return new Delegator();
    }

    /**
     * Parses the value of the given property element.
     * @return the parsed property element
     */
    public abstract PropertyElement parseValue(PropertyElement p);

    static class DebugParser extends RawPropertyParser {

        public PropertyElement parseValue(PropertyElement p) {
            // Returns the element untouched.
            return p;
        }

    }

    static class HrefParser extends RawPropertyParser {

        public PropertyElement parseValue(PropertyElement p) {
            String val = p.getValue();
            // The value is cleared before the child is added, so the text appears only inside the
            // href child. For example, a property with value /ws/a becomes a property with no
            // value and one href child holding /ws/a.
            p.setValue(null);
            Element childHref = new Element("href", "DAV:");
            childHref.setValue(val);
            p.addChild(childHref);
            return p;
        }

    }

    static class Delegator extends RawPropertyParser {
        /**
         * Built once in the static block and shared by all Delegators. Keys are QName pairs of
         * local name and namespace URI, and all four map to the same HrefParser instance.
         */
        private static final Map rawParserMap;
        static {
            rawParserMap = new Hashtable();
            HrefParser hrefParser = new HrefParser();
            rawParserMap.put(
                new QName(DAV.CHECKED_IN.localName, "DAV:"), hrefParser);
            rawParserMap.put(
                new QName(DAV.WORKSPACE.localName, "DAV:"), hrefParser);
            rawParserMap.put(
                new QName(XCM.EXCLUSIVE_CHECKOUT.localName, XCM.NAMESPACE_URI), hrefParser);
            rawParserMap.put(
                new QName(XCM.FUSION.localName, XCM.NAMESPACE_URI), hrefParser);
        }

        /**
         * Reused as the lookup key on every call, so one Delegator must not run getParser from two
         * threads at once.
         */
        private QName qname = new QName();

        private ArrayList propList;

        public void addProperty(String localName, String namespaceUri) {
            // The list is created on the first call.
            if (propList == null) {
                propList = new ArrayList();
            }
            propList.add(new QName(localName, namespaceUri));
        }

        public PropertyElement parseValue(PropertyElement p) {
            // Elements with any status other than 200 are returned as they are.
            if (p.getStatusCode() != 200) {
                return p;
            }
            RawPropertyParser parser = getParser(p);
            return (parser != null) ? parser.parseValue(p) : p;
        }

        private RawPropertyParser getParser(PropertyElement p) {
            // QName.hashCode dereferences both fields, so an element whose name or namespace URI
            // is null makes the lookup throw NullPointerException.
            qname.lname = p.getName();
            qname.ns = p.getNamespaceURI();
            return (RawPropertyParser) rawParserMap.get(qname);
        }

    }

    private static class QName {

        String lname;

        String ns;

        QName() {
        }

        QName(String lname, String ns) {
            this.lname = lname;
            this.ns = ns;
        }

        /**
         * Mixes both fields with factor 37, so equal pairs hash alike; like equals, it needs both
         * fields non-null.
         */
        public int hashCode() {
            int result = 37;
            result = 37 * result + lname.hashCode();
            result = 37 * result + ns.hashCode();
            return result;
        }

        public boolean equals(Object o) {
            if (o instanceof QName) {
                QName another = (QName) o;
                return lname.equals(another.lname) && ns.equals(another.ns);
            }
            return false;
        }
    }

}
