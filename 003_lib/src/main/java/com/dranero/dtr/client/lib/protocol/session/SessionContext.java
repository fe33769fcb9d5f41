/*
 * Holds the mutable user and password behind synchronized accessors for the authenticators built
 * on this context, and creates a BasicAuthenticator on the first getAuthenticator call unless one
 * was set. The cookie store and certificates are fixed for the context's lifetime and returned
 * without locking. The trace headers come from enableServerSessionTrace, and closeSession clears
 * them along with the cookies.
 */
package com.dranero.dtr.client.lib.protocol.session;

import com.dranero.dtr.client.lib.protocol.IAuthenticator;
import com.dranero.dtr.client.lib.protocol.ISessionContext;

/**
 * Credentials, authenticator, cookies and certificates of a user's session with a server.
 * Without an explicitly set authenticator, Basic authentication is used.
 */
public class SessionContext implements ISessionContext {

    /** Request header naming the path a server session trace applies to. */
    public static final String TRACE_PATH_HEADER = "Session-Trace-Path";

    /** Request header carrying the server session trace specification. */
    public static final String TRACE_SPECIFICATION_HEADER = "Session-Trace";

    private String m_user;
    private String m_password;
    private IAuthenticator m_authenticator;
    private final CookieStore m_cookies = new CookieStore();
    private final Certificates m_certificates = new Certificates();
    /**
     * Starts empty, so callers can iterate without a null check; it is only ever replaced as a
     * whole.
     */
    private String[][] m_sessionHeaders = new String[0][];

    public SessionContext() {
    }

    public SessionContext(String user, String password) {
        m_user = user;
        m_password = password;
    }

    public synchronized String getUser() {
        return m_user;
    }

    public synchronized void setUser(String user) {
        m_user = user;
    }

    public synchronized String getPassword() {
        return m_password;
    }

    public synchronized void setPassword(String password) {
        m_password = password;
    }

    public synchronized IAuthenticator getAuthenticator() {
        // Calling setAuthenticator(null) makes the next call here create a fresh Basic
        // authenticator.
        if (m_authenticator == null) {
            m_authenticator = new BasicAuthenticator(this);
        }
        return m_authenticator;
    }

    public synchronized void setAuthenticator(IAuthenticator authenticator) {
        m_authenticator = authenticator;
    }

    public CookieStore cookies() {
        return m_cookies;
    }

    public Certificates certificates() {
        return m_certificates;
    }

    public synchronized void enableServerSessionTrace(String activityID, String traceActivity) {
        m_sessionHeaders = new String[][] {
            {TRACE_PATH_HEADER, activityID},
            {TRACE_SPECIFICATION_HEADER, traceActivity}
        };
    }

    public synchronized void closeSession() {
        // Credentials and the authenticator survive; only the trace headers and cookies are
        // dropped.
        m_sessionHeaders = new String[0][];
        m_cookies.removeAll();
    }

    public synchronized String[][] getSessionHeaders() {
        return m_sessionHeaders;
    }
}
