package com.dranero.dtr.client.lib.acl.impl;

import com.dranero.dtr.client.lib.util.Logbook;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * The ACLErrorHandler class provides methods that act on error notifications
 * that occured while parsing an ACL.
 */
public class ACLErrorHandler implements ErrorHandler {

    private ACL           acl;
    
    /**
     * Constructs an acl error handler.
     */
    public ACLErrorHandler(ACL acl) {
        this.acl = acl;
    }

    /**
     * Configure a warning notification.
     * 
     * @param exception
     *            Notification details
     */
    public void warning(SAXParseException exception) throws SAXException {
        // All three levels only log and return, so warnings and recoverable errors let parsing go
        // on.
        printError(exception.getMessage());
    }

    /**
     * Configure an error notification.
     * 
     * @param exception
     *            Notification details
     */
    public void error(SAXParseException exception) throws SAXException {
        printError(exception.getMessage());        
    }

    /**
     * Configure a fatal error notification.
     * 
     * @param exception
     *            Notification details
     */
    public void fatalError(SAXParseException exception) throws SAXException {
        // Returning does not make the parse go on; SAX parsers need not continue after a fatal
        // error.
        printError(exception.getMessage());
    }

    private void printError(String message) {
        StringBuffer output = new StringBuffer();
        output.append("ACL parse error: ");
        output.append(message);
        Logbook.getWarnChapter(Logbook.BOTH).println(output.toString());
    }
    
}
