package com.dranero.dtr.client.lib.protocol.entities;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import com.dranero.dtr.client.lib.protocol.HTTPException;

/**
 * Reads an XML document into an Element tree with the JDK's SAX parser. Element names keep the
 * prefix of the document (Element.getQualifiedName() replaces it by DAV/XCM for those two
 * namespaces). An element's value is its text if the text is not only white space, else null.
 * <p>
 * For documents that are handled while they arrive, subclass {@link Builder} and override
 * {@link Builder#elementFinished(Element, int)}; it can process a completed element and drop it
 * from the tree.
 */
public class XMLParser {

    private static final SAXParserFactory FACTORY;

    static {
        FACTORY = SAXParserFactory.newInstance();
        FACTORY.setNamespaceAware(true);
        // A DOCTYPE in an answer gets neither its external entities nor an external DTD loaded;
        // internal entities stay, within the JDK's expansion limits (secure processing is on).
        try {
            FACTORY.setFeature("http://xml.org/sax/features/external-general-entities", false);
            FACTORY.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            FACTORY.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private XMLParser() {
    }

    /**
     * Parses a document and returns its root element.
     * @throws HTTPException if the document is not well-formed
     */
    public static Element parse(InputStream in) throws IOException, HTTPException {
        Builder builder = new Builder();
        parse(in, builder);
        return builder.getRoot();
    }

    /**
     * Parses a document into the given builder.
     * @throws HTTPException if the document is not well-formed
     */
    public static void parse(InputStream in, Builder builder) throws IOException, HTTPException {
        try {
            SAXParser parser;
            synchronized (FACTORY) {
                parser = FACTORY.newSAXParser();
            }
            parser.parse(new InputSource(in), builder);
        } catch (ParserConfigurationException e) {
            throw new HTTPException("XML parser not available: " + e.getMessage());
        } catch (SAXException e) {
            Exception cause = e.getException();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            throw new HTTPException("Invalid XML: " + e.getMessage());
        }
    }

    /**
     * Builds the Element tree from SAX events.
     */
    public static class Builder extends DefaultHandler {

        private Element m_root;
        private Element m_current;
        private int m_depth;
        private StringBuffer m_text = new StringBuffer();
        private java.util.ArrayList m_texts = new java.util.ArrayList();

        /** The root element, available after parsing. */
        public Element getRoot() {
            return m_root;
        }

        /**
         * Called when an element and all its children were read, before it is appended to its
         * parent (the root is passed too, with depth 0).
         * @param element the complete element
         * @param depth 0 for the root, 1 for its children, ...
         * @return false to drop the element from the tree, true to keep it
         */
        protected boolean elementFinished(Element element, int depth) throws SAXException {
            return true;
        }

        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            int colon = qName.indexOf(':');
            String name = colon >= 0 ? qName.substring(0, colon + 1) + localName : localName;
            Element element = new Element(name, uri == null || uri.length() == 0 ? null : uri);
            // the parent is remembered here; the element is appended when it is complete
            m_texts.add(m_text);
            m_text = new StringBuffer();
            m_texts.add(m_current);
            m_current = element;
            m_depth++;
        }

        public void endElement(String uri, String localName, String qName) throws SAXException {
            Element element = m_current;
            String text = m_text.toString();
            element.setValue(text.trim().length() > 0 ? text : null);
            m_depth--;
            m_current = (Element) m_texts.remove(m_texts.size() - 1);
            m_text = (StringBuffer) m_texts.remove(m_texts.size() - 1);
            if (elementFinished(element, m_depth)) {
                if (m_current != null) {
                    m_current.addChild(element);
                } else {
                    m_root = element;
                }
            }
        }

        public void characters(char[] ch, int start, int length) {
            m_text.append(ch, start, length);
        }
    }
}
