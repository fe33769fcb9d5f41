package com.dranero.dtr.client.lib.vfs.config.impl;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.ISessionContextBag;
import com.dranero.dtr.client.lib.protocol.ISessionContext;
import com.dranero.dtr.client.lib.protocol.URL;
import com.dranero.dtr.client.lib.protocol.session.SessionContext;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Holds session contexts per server URL plus a default session context and
 * persists them as XML.
 */
public class SessionContextBag implements ISessionContextBag {

    /** The local logging location. */
    private static final Location LOCATION = Location.getLocation(SessionContextBag.class);

    private ISessionContext m_defaultSessionContext = null;

    private Map m_contextsByServerUrl = new HashMap();

	/**
	 * Creates an empty session context bag.
	 */
	public SessionContextBag() {
        LOCATION.debugT("Constructing session context bag ''{0}''.", new Object[] {this});
	}

    private static class DepersistHandler extends DefaultHandler {

        private final int START_STATE = 0;
        private final int SESSIONSCONTEXTS_STATE = 1;

        /**
         * Affects the parsing process.
         */
        private int m_state = START_STATE;

        /**
         * The session contexts as depersisted from XML are stored here.
         */
        private Map m_depersistedSessionContexts = new HashMap();

        /**
         * The default session context as depersisted from XML is stored here.
         */
        private ISessionContext m_depersistedDefaultSessionContext = null;

        /**
         * Constructs a DepersistHandler.
         */
        private DepersistHandler() {}

        /**
         * Returns the depersisted default session context.
         * @return the default session context; null, if there was none.
         */
        public ISessionContext getDepersistedDefaultSessionContext() {
            return m_depersistedDefaultSessionContext;
        }

        /**
         * Returns the depersisted session contexts map.
         * Do not modify, since the returned object is a reference onto the internal state.
         * Keys of the map are the configured URLs, object references are the session contexts.
         * @return the depersisted session contexts map.
         */
        public Map getDepersistedSessionContexts() {
            return m_depersistedSessionContexts;
        }

        /**
         * Triggers a DepersistHandler to act on a start element event.
         * @param namespaceURI - the XML namespace URI.
         * @param localName - the local name.
         * @param rawName - the raw name.
         * @param atts - the attributes of the element.
         * @see org.xml.sax.ContentHandler#startElement
         */
        public void startElement(String namespaceURI, String localName, String rawName, Attributes atts) {
            switch (m_state) {

                case START_STATE:
                    if (localName.equalsIgnoreCase(SESSIONSCONTEXTS)) {
                        LOCATION.pathT("Depersisting session contexts... found ''{0}''",
                                new Object[] {SESSIONSCONTEXTS});
                        m_state = SESSIONSCONTEXTS_STATE;
                    } else {
                        LOCATION.warningT("Invalid XML detected: expected ''{0}'', found ''{1}''.",
                                new Object[] {SESSIONSCONTEXTS, localName});
                    }
                    break;
                case SESSIONSCONTEXTS_STATE:
                    if (localName.equalsIgnoreCase(SESSIONCONTEXT)) {
                        String defaultString = atts.getValue(DEFAULT);
                        boolean isDefault = (defaultString != null) ?
                            defaultString.equalsIgnoreCase(TRUE) : false;
                        String serverUrl = assureTrailingSlash(atts.getValue(SERVER));
                        String user = atts.getValue(USER);
                        String password = atts.getValue(PASSWORD);
                        LOCATION.pathT("Depersisting session contexts... found ''{0}'' for server ''{1}''",
                                new Object[] {SESSIONCONTEXT, serverUrl});

                        ISessionContext sessionContext = new SessionContext(user, password);

                        if (serverUrl != null) {
                            m_depersistedSessionContexts.put(serverUrl, sessionContext);
                        }
                        if (isDefault) {
                            m_depersistedDefaultSessionContext = sessionContext;
                        }
                    } else {
                        LOCATION.warningT("Invalid XML detected: expected ''{0}'', found ''{1}''.",
                                new Object[] {SESSIONCONTEXT, localName});
                    }
                    break;
            }
        }

    } // end class DepersistHandler

    /**
     * Depersists the session context bag from an XML stream; this bag will receive
     * session contexts residing in the XML representation.
     * @param instream - The input stream where serialized, i.e. XML-based, session
     * context information for depersistence resides.
     */
    public void depersist(InputStream instream) {
        DepersistHandler dh = new DepersistHandler();

        try {
            InputSource is = new InputSource(instream);
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser saxParser = spf.newSAXParser();
            XMLReader xr = saxParser.getXMLReader();
            xr.setContentHandler(dh);
            xr.setFeature("http://xml.org/sax/features/namespaces", true);
            // external entities are not resolved
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            LOCATION.pathT("Depersisting session contexts... into ''{0}''.", new Object[] {this});
            xr.parse(is);
            LOCATION.pathT("Depersisting session contexts... done.", new Object[0]);
        } catch (Exception x) {
            LogUtil.logException(LOCATION, x);
            LOCATION.pathT("Depersisting session contexts... done with problems.", new Object[0]);
        }

        ISessionContext defaultSessionContext = dh.getDepersistedDefaultSessionContext();
        if (defaultSessionContext != null) {
            setDefaultSessionContext(defaultSessionContext);
        }

        Map depersistedSessionContexts = dh.getDepersistedSessionContexts();
        m_contextsByServerUrl.putAll(depersistedSessionContexts);
    }

    /**
     * Persists the session context bag, i.e. the default session context and
     * the session contexts referenced by server URLs, to an XML stream.
     * @param outstream - The outputstream that shall receive the XML representation
     * of the session contexts stored in this bag.
     * @throws IOException if some I/O problem happens.
     */
    public void persist(OutputStream outstream) throws IOException {
        LOCATION.pathT("Persisting session contexts... from ''{0}''.", new Object[] {this});

        try {
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(outstream, "UTF-8"));

            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            out.newLine();
            out.write("<" + SESSIONSCONTEXTS + ">");
            out.newLine();

            ISessionContext defaultSessionContext = m_defaultSessionContext;
            if (defaultSessionContext != null) {
                persistContext(defaultSessionContext, out, null, true);
            }

            Iterator entries = m_contextsByServerUrl.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry entry = (Map.Entry) entries.next();
                String serverUrl = (String) entry.getKey();
                ISessionContext sessionContext = (ISessionContext) entry.getValue();
                persistContext(sessionContext, out, serverUrl, false);
            }

            out.newLine();
            out.write("</" + SESSIONSCONTEXTS + ">");
            out.close();
        } finally {
            LOCATION.pathT("Persisting session contexts... done.", new Object[0]);
        }
    }

    // while serializing a session context is used, it can be either a default or
    // like another context for another server, thus in general it consists of the
    // same info fields user, password; in case of a default context the 'serverUrl'
    // property is missing; the value in 'isDefault' determines if <serverUrl> will
    // be included in the output
    private void persistContext(ISessionContext sessionContext,
            BufferedWriter out, String serverUrl, boolean isDefault) throws IOException {
        if (sessionContext == null) {
            return;
        }
        LOCATION.pathT("Persisting session contexts... {0}session context ''{1}''",
                new Object[] {(isDefault ? "default " : ""), sessionContext.getUser()});
        if (sessionContext.getUser() != null) {
            out.newLine();
            out.write("\t<" + SESSIONCONTEXT); out.newLine();
            if (isDefault) {
                out.write("\t\t" + DEFAULT + "=\"" + TRUE + "\"");
            } else {
                out.write("\t\t" + SERVER + "=\"" + escapeAttribute(serverUrl) + "\"");
            }
            out.newLine();
            out.write("\t\t" + USER + "=\"" + escapeAttribute(sessionContext.getUser()) +"\""); out.newLine();
            if (sessionContext.getPassword() != null) {
                out.write("\t\t" + PASSWORD + "=\"" + escapeAttribute(sessionContext.getPassword()) +"\""); out.newLine();
            }
            out.write("\t/>"); out.newLine();
        }
    }

    // Escapes characters that would break a double-quoted XML attribute value.
    private static String escapeAttribute(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    // --------------------------------------------------------------------------- //
    // Implementation of Interface ISessionContextBag
    // --------------------------------------------------------------------------- //

    private static final String SESSIONSCONTEXTS = "accounts";
    private static final String SESSIONCONTEXT = "account";
    private static final String DEFAULT = "default";
    private static final String SERVER = "serverUrl";
    private static final String USER = "username";
    private static final String PASSWORD = "password";
    private static final String TRUE = "true";

    /**
     * Returns the default session context.
     * @return the default session context, is null if no default session context is set.
     */
    public ISessionContext getDefaultSessionContext() {
        return m_defaultSessionContext;
    }

    /**
     * Returns the session context that should be used by default for a given server,
     * i.e. the ISessionContext previously stored with method setSessionContextForServer.
     * It will not return the default session context, i.e. the ISessionContext
     * returned by getDefaultSessionContext(), if no ISessionContext has been provided
     * for the given server.
     * A trailing slash is appended to the passed server URL before the lookup.
     * @param serverUrl - the server URL for which the associated session context shall
     * be returned.
     * @return the session context which was previously stored for the given URL;
     * null if no session context has been previously set.
     */
    public ISessionContext getSessionContextForServer(String serverUrl) {
        return (ISessionContext) m_contextsByServerUrl.get(assureTrailingSlash(serverUrl));
    }

    /**
     * Returns the session context to use for the given server url.
     * This is either the session context registered for the url or the
     * default session context. If there is neither, a new session context
     * is created and registered for the url.
     * @param serverUrl - the server URL for which the associated session context shall
     * be retrieved.
     * @return the session context to use.
     */
    public ISessionContext getSessionContextForServerWithFallback(String serverUrl) {
        ISessionContext sessionContext = getSessionContextForServer(serverUrl);
        if (sessionContext == null) {
            sessionContext = getDefaultSessionContext();
            if (sessionContext == null) {
                sessionContext = new SessionContext();
                try {
                    setSessionContextForServer(serverUrl, sessionContext);
                } catch (MalformedURLException e) {
                    LogUtil.logException(LOCATION, e);
                }
            }
        }
        return sessionContext;
    }

    /**
     * Creates a session context from user and password.
     * @param user - the username the created session context shall have.
     * @param password - the password the created session context shall have.
     * @return a new instance of a session context initialized with user and password.
     */
    public ISessionContext createSessionContext(String user, String password) {
        LOCATION.debugT("Creating session context for user ''{0}''.", new Object[] {user});
        return new SessionContext(user, password);
    }

    /**
     * Sets the default session context.
     * That is, this context will be returned when getDefaultSessionContext() is called
     * and will be persisted with the "default" XML attribute.
     * @param context - the context that shall be stored as default session context.
     */
    public void setDefaultSessionContext(ISessionContext context) {
        LOCATION.debugT("Setting default session context ''{0}''.", new Object[] {context.getUser()});
        m_defaultSessionContext = context;
    }

    /**
     * Associates a ISessionContext with a specific server URL; this
     * information can be used for persistence of session contexts.
     * A trailing slash is appended to the passed server URL before it is stored.
     * @param serverUrl - the server URL that shall be associated with the session context.
     * @param context - the session context that shall be associated with the server URL.
     * @throws MalformedURLException if serverUrl does not conform to the URL specification.
     */
    public void setSessionContextForServer(String serverUrl, ISessionContext context)
            throws MalformedURLException {
        LOCATION.debugT("Setting session context ''{0}'' for URL ''{1}''.",
                new Object[] {context.getUser(), serverUrl});
        if (serverUrl == null) {
            throw new IllegalArgumentException("Parameter 'serverUrl' must be non-null.");
        }
        // validates the URL syntax
        new URL(serverUrl);
        if (context == null) {
            throw new IllegalArgumentException("Parameter 'context' must be non-null.");
        }
        m_contextsByServerUrl.put(assureTrailingSlash(serverUrl), context);
    }

    /**
     * Returns the server URL for which this sessionContext is stored.
     * The lookup iterates over all stored contexts.
     * @param sessionContext - a ISessionContext for which the server URL shall be returned.
     * @return the server URL for which this sessionContext is stored; null
     * if the specified context was not found.
     */
    public String getServerUrlForSessionContext(ISessionContext sessionContext) {
        if (sessionContext == null) {
            return null;
        }
        LOCATION.debugT("O(n): Getting server URL from session context ''{0}''.",
                new Object[] {sessionContext.getUser()});
        Iterator iter = m_contextsByServerUrl.entrySet().iterator();
        Map.Entry currentEntry;
        while (iter.hasNext()) {
            currentEntry = (Map.Entry) iter.next();
            if (currentEntry.getValue().equals(sessionContext)) {
                return (String) currentEntry.getKey();
            }
        }
        return null;
    }

    /**
     * Removes a session context for a server.
     * @param serverUrl - server URL for which the session context shall be removed.
     * @return the removed session context; null if the specified server URL did not
     * have an associated session context.
     */
    public ISessionContext removeSessionContextForServer(String serverUrl) {
        LOCATION.debugT("Removing session context for URL ''{0}''.", new Object[] {serverUrl});
        return (ISessionContext) m_contextsByServerUrl.remove(assureTrailingSlash(serverUrl));
    }

    /**
     * Ensures that a trailing slash is added to a string ending with URL contents.
     * @param url - A string containing an URL w/ or w/o trailing slash.
     * @return the passed string with a trailing slash; null if null was passed in.
     */
    public static String assureTrailingSlash(String url) {
        if (url == null) {
            return url;
        }
        while (!url.endsWith("/")) {
            url = url.concat("/");
        }
        return url;
    }

    /**
     * Iterates over all stored session contexts.
     * @return a java.util.Iterator over all session contexts stored in this bag.
     */
    public Iterator sessionContexts() {
        return Collections.unmodifiableMap(m_contextsByServerUrl).values().iterator();
    }

}
