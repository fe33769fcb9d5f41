/*
 * Part of the repository server stand-in (stubs/server): a small working replacement for the
 * version-control server the client library talks to. It is not the real server; it exists so the
 * library and the plug-in can be run and tested. This file holds the XML helpers (parsing request
 * bodies with the JDK's DOM parser, writing response bodies).
 */
package com.dranero.dtr.server.stub;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/** XML helpers of the stand-in. Elements are matched by local name; only "DAV:" is told apart. */
final class Xml {

    static final String DAV = "DAV:";

    private Xml() {
    }

    /** Parses a request body; null for an empty body, IllegalArgumentException when not XML. */
    static org.w3c.dom.Element parse(byte[] body) {
        if (body == null || body.length == 0) {
            return null;
        }
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setExpandEntityReferences(false);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder b = f.newDocumentBuilder();
            Document d = b.parse(new ByteArrayInputStream(body));
            return d.getDocumentElement();
        } catch (Exception e) {
            throw new IllegalArgumentException("request body is not well-formed XML: " + e.getMessage(), e);
        }
    }

    static String local(Node n) {
        String l = n.getLocalName();
        return l != null ? l : n.getNodeName();
    }

    static String ns(Node n) {
        return n.getNamespaceURI() == null ? "" : n.getNamespaceURI();
    }

    static boolean isDav(Node n) {
        return DAV.equals(n.getNamespaceURI());
    }

    /** Child elements of e. */
    static List<org.w3c.dom.Element> children(org.w3c.dom.Element e) {
        List<org.w3c.dom.Element> l = new ArrayList<>();
        if (e != null) {
            for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
                if (c.getNodeType() == Node.ELEMENT_NODE) {
                    l.add((org.w3c.dom.Element) c);
                }
            }
        }
        return l;
    }

    /** First child element of e with the local name, or null. */
    static org.w3c.dom.Element child(org.w3c.dom.Element e, String local) {
        for (org.w3c.dom.Element c : children(e)) {
            if (local(c).equals(local)) {
                return c;
            }
        }
        return null;
    }

    /** All descendants (any depth) of e with the local name, in document order. */
    static List<org.w3c.dom.Element> all(org.w3c.dom.Element e, String local) {
        List<org.w3c.dom.Element> l = new ArrayList<>();
        if (e != null) {
            for (org.w3c.dom.Element c : children(e)) {
                if (local(c).equals(local)) {
                    l.add(c);
                }
                l.addAll(all(c, local));
            }
        }
        return l;
    }

    static boolean has(org.w3c.dom.Element e, String local) {
        return !all(e, local).isEmpty();
    }

    static String text(org.w3c.dom.Element e) {
        return e == null ? null : e.getTextContent().trim();
    }

    /** Text of the first descendant with the local name, or null. */
    static String text(org.w3c.dom.Element e, String local) {
        List<org.w3c.dom.Element> l = all(e, local);
        return l.isEmpty() ? null : text(l.get(0));
    }

    /** Texts of all descendants with the local name. */
    static List<String> texts(org.w3c.dom.Element e, String local) {
        List<String> l = new ArrayList<>();
        for (org.w3c.dom.Element c : all(e, local)) {
            l.add(text(c));
        }
        return l;
    }

    /** Serialises the content (children) of e back to XML, with namespaces declared inline. */
    static String inner(org.w3c.dom.Element e) {
        StringBuilder sb = new StringBuilder();
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
            write(c, sb);
        }
        return sb.toString();
    }

    private static void write(Node n, StringBuilder sb) {
        if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
            sb.append(esc(n.getNodeValue()));
        } else if (n.getNodeType() == Node.ELEMENT_NODE) {
            String ns = ns(n);
            sb.append('<').append(prefix(ns)).append(':').append(local(n));
            sb.append(" xmlns:").append(prefix(ns)).append("=\"").append(esc(ns)).append('"');
            if (!n.hasChildNodes()) {
                sb.append("/>");
                return;
            }
            sb.append('>');
            for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
                write(c, sb);
            }
            sb.append("</").append(prefix(ns)).append(':').append(local(n)).append('>');
        }
    }

    /** The prefix used in answers: D for DAV:, X for the repository's namespace, N for others. */
    static String prefix(String ns) {
        if (DAV.equals(ns)) {
            return "D";
        }
        return ns.equals(StubServer.xcmNamespace()) ? "X" : "N";
    }

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Element in DAV: with text content. */
    static String d(String local, String text) {
        return "<D:" + local + ">" + esc(text) + "</D:" + local + ">";
    }

    /** Element in the repository namespace with text content. */
    static String x(String local, String text) {
        return "<X:" + local + ">" + esc(text) + "</X:" + local + ">";
    }

    static String href(String encodedPath) {
        return "<D:href>" + esc(encodedPath) + "</D:href>";
    }

    /** Root element start with both namespaces declared. */
    static String root(String qname) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<" + qname + " xmlns:D=\"DAV:\" xmlns:X=\""
            + esc(StubServer.xcmNamespace()) + "\">";
    }
}
