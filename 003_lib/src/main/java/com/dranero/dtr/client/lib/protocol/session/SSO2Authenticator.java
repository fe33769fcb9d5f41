package com.dranero.dtr.client.lib.protocol.session;

import com.dranero.dtr.client.lib.deltavlib.connection.DvConnectionPool;
import com.dranero.dtr.client.lib.protocol.IAuthenticator;
import com.dranero.dtr.client.lib.protocol.ISessionContext;

/**
 * Single sign-on: the logon ticket travels as the SSO cookie (DvConnectionPool.SSO_COOKIE_NAME)
 * of the session. If the server rejects it (401), the fallback authenticator takes over.
 */
public class SSO2Authenticator implements IAuthenticator {

    private final ISessionContext m_context;
    private final IAuthenticator m_fallback;
    private boolean m_useFallback;

    /**
     * @param ticket the logon ticket
     * @param fallback used after the server rejected the ticket, may be null
     */
    public SSO2Authenticator(ISessionContext context, String ticket, IAuthenticator fallback) {
        m_context = context;
        m_fallback = fallback;
        if (ticket != null) {
            context.cookies().setCookie(new Cookie(DvConnectionPool.SSO_COOKIE_NAME, ticket));
        }
    }

    public synchronized String getAuthorization(String method, String uri) {
        if (m_useFallback && m_fallback != null) {
            return m_fallback.getAuthorization(method, uri);
        }
        return null;
    }

    public synchronized boolean challenge(String[] wwwAuthenticate) {
        if (m_useFallback) {
            return m_fallback != null && m_fallback.challenge(wwwAuthenticate);
        }
        if (m_fallback == null) {
            return false;
        }
        m_useFallback = true;
        // Basic sends the user's password with the repeated request
        m_fallback.challenge(wwwAuthenticate);
        return m_context.getUser() != null;
    }
}
