package com.dranero.dtr.client.lib.protocol.requests.dasl;

import com.dranero.dtr.client.lib.protocol.DAV;
import com.dranero.dtr.client.lib.protocol.entities.Element;

/**
 * A search condition of a DASL basicsearch (DAV:where, RFC 5323): comparisons of a property
 * with a literal, DAV:like, DAV:contains, DAV:is-defined, DAV:is-collection and their logical
 * combinations. Property names are "prefix:local" with the namespace given separately (null
 * meaning DAV:).
 */
public class Query {

    private final Element m_element;

    private Query(Element element) {
        m_element = element;
    }

    /** The condition as element tree (one DAV: operator element). */
    Element getElement() {
        return m_element;
    }

    public static Query equal(String propertyName, String namespaceURI, String value) {
        return compare("eq", propertyName, namespaceURI, value);
    }

    public static Query greater(String propertyName, String namespaceURI, String value) {
        return compare("gt", propertyName, namespaceURI, value);
    }

    public static Query lower(String propertyName, String namespaceURI, String value) {
        return compare("lt", propertyName, namespaceURI, value);
    }

    /** The property matches the pattern ("%" any characters, "_" one character). */
    public static Query like(String propertyName, String pattern, String namespaceURI) {
        return compare("like", propertyName, namespaceURI, pattern);
    }

    /** The content of the resource contains the text. */
    public static Query contains(String text) {
        return new Query(new Element("contains", DAV.NAMESPACE, text));
    }

    public static Query isDefined(String propertyName, String namespaceURI) {
        Element operator = new Element("is-defined", DAV.NAMESPACE);
        operator.addChild(prop(propertyName, namespaceURI));
        return new Query(operator);
    }

    public static Query isCollection() {
        return new Query(new Element("is-collection", DAV.NAMESPACE));
    }

    public static Query not(Query query) {
        Element operator = new Element("not", DAV.NAMESPACE);
        operator.addChild(copy(query.m_element));
        return new Query(operator);
    }

    /**
     * Combines two conditions with a logical operator.
     * @param operator the name of the DAV: operator element, "and" or "or"
     */
    public static Query logicalOperator(String operator, Query left, Query right) {
        Element element = new Element(operator, DAV.NAMESPACE);
        element.addChild(copy(left.m_element));
        element.addChild(copy(right.m_element));
        return new Query(element);
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        append(buf, m_element);
        return buf.toString();
    }

    private static Query compare(String operator, String propertyName, String namespaceURI, String literal) {
        Element element = new Element(operator, DAV.NAMESPACE);
        element.addChild(prop(propertyName, namespaceURI));
        element.addChild(new Element("literal", DAV.NAMESPACE, literal));
        return new Query(element);
    }

    private static Element prop(String propertyName, String namespaceURI) {
        Element prop = new Element("prop", DAV.NAMESPACE);
        prop.addChild(new Element(Element.localName(propertyName), namespaceURI == null ? DAV.NAMESPACE : namespaceURI));
        return prop;
    }

    /** Elements are linked into one tree only, so a query used twice is copied. */
    private static Element copy(Element element) {
        Element copy = new Element(element.getName(), element.getNamespaceURI(), element.getValue());
        for (Element child = element.firstChild(); child != null; child = child.next()) {
            copy.addChild(copy(child));
        }
        return copy;
    }

    /** Writes the condition in a readable prefix form, e.g. and(eq(DAV:displayname, 'a'), is-collection). */
    private static void append(StringBuffer buf, Element element) {
        if (element.is("prop", DAV.NAMESPACE)) {
            Element property = element.firstChild();
            buf.append(property.getNamespaceURI()).append(property.getName());
            return;
        }
        if (element.is("literal", DAV.NAMESPACE)) {
            buf.append('\'').append(element.getValue()).append('\'');
            return;
        }
        buf.append(element.getName());
        if (element.firstChild() != null || element.getValue() != null) {
            buf.append('(');
            if (element.getValue() != null) {
                buf.append('\'').append(element.getValue()).append('\'');
            }
            for (Element child = element.firstChild(); child != null; child = child.next()) {
                if (child != element.firstChild()) {
                    buf.append(", ");
                }
                append(buf, child);
            }
            buf.append(')');
        }
    }
}
