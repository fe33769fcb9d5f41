package com.dranero.dtr.client.lib.acl.impl;

import com.dranero.dtr.client.lib.acl.ACLException;
import com.dranero.dtr.client.lib.acl.IACL;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/** Parser for {@link ACL} objects from an xml stream.
 *  This internal class is not to be used by any application, use
 *  {@link com.dranero.dtr.client.lib.acl.impl.ACLParserFactory#getACLParser()}
 *  getter method.
 *
 */
class ACLParser implements IACLParser
{
    /** ACL object for parsing results. */
    private IACL acl = null;
    /** Input stream to xml to be parsed. */
    private InputStream inputStream = null;
    /** SAX2 parser. */
    private XMLReader parser = null;
    /** Name of SAX2 parser. */
    private String xmlReader = "org.apache.xerces.parsers.SAXParser";

    ACLParser() {}

    ACLParser(ACL acl) throws ACLException
    {
        this.acl = acl;
        // create the XML reader
        createXMLReader();

        // Both handlers are bound to the ACL passed here, so parse results go into that ACL
        // object until setACL is called.
        parser.setContentHandler(new ACLContentHandler(acl));
        parser.setErrorHandler(new ACLErrorHandler(acl));
    }

    /** Sets ACL which is to be filled.
        *
        * @param acl ACL to be filled
        */
    public void setACL(ACL acl)
    {
        this.acl = acl;
        if (parser != null)
        {
            parser.setContentHandler(new ACLContentHandler(acl));
            parser.setErrorHandler(new ACLErrorHandler(acl));
        }
    }

    /** Sets input stream which contains xml to be parsed.
        *
        * @param is input xml stream
        */
    public void setInput (InputStream is)
    {
        inputStream = is;
    }

    /** Parses xml from input stream and fills given ACL.
        *
        * @throws ACLException any exception
        */
    public void parse() throws ACLException
    {
        try
        {
            // With no input stream set, parse returns without error and leaves the ACL untouched.
            if (inputStream != null)
            {
                if (parser == null)
                {
                    createXMLReader();
                    setACL((ACL) acl);
                }
                // provide input source
                InputSource inputSource = new InputSource(inputStream);
                // Parse events go to the content and error handlers bound to the current ACL.
                parser.parse(inputSource);
            }
        } catch (IOException ex) {
            // IO and SAX failures both surface as ACLException, with the original exception kept
            // as the cause.
            throw new ACLException(ex.getMessage(), ex);
        } catch (SAXException ex) {
            throw new ACLException(ex.getMessage(), ex);
        }
    }

    /** Creates XML reader using the class loader of this library.
     *
     * @throws ACLException if initialization fails
     */
    private void createXMLReader() throws ACLException
    {
        // Saved so the finally block can restore the caller's context class loader on every path,
        // including failures.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();

        // The JAXP factory lookup uses the thread's context class loader, so this library's loader
        // is set first to find a parser visible to this library.
        try
        {
            // set class loader of this library
            Thread.currentThread().setContextClassLoader(
                this.getClass().getClassLoader());

            // obtain the XML reader through the JAXP parser factory
            parser =  SAXParserFactory.newInstance().
                newSAXParser().getXMLReader();
            // do not resolve external entities
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            // If the reader does not support either feature, setFeature throws a SAXException
            // subclass, and reader creation fails with ACLException.
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException ex) {
            throw new ACLException("Getting XML parser failed", ex);
        } catch (FactoryConfigurationError ex) {
            // FactoryConfigurationError is an Error, not an exception, so it needs its own catch
            // to be wrapped.
            throw new ACLException("Getting XML parser factory failed", ex);
        } catch (ParserConfigurationException ex) {
            throw new ACLException("Getting XML parser failed", ex);
        } finally {
            // back store original contextClassLoader
            Thread.currentThread().setContextClassLoader(cl);
        }
    }
}
