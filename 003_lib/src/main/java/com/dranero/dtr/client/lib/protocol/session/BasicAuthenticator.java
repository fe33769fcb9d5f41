package com.dranero.dtr.client.lib.protocol.session;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.dranero.dtr.client.lib.protocol.IAuthenticator;
import com.dranero.dtr.client.lib.protocol.ISessionContext;

/**
 * HTTP Basic authentication (RFC 7617) with the user and password of the session context, sent
 * with every request.
 */
public class BasicAuthenticator implements IAuthenticator {

    private final ISessionContext m_context;

    public BasicAuthenticator(ISessionContext context) {
        m_context = context;
    }

    public String getAuthorization(String method, String uri) {
        String user = m_context.getUser();
        if (user == null) {
            return null;
        }
        String password = m_context.getPassword();
        String credentials = user + ':' + (password == null ? "" : password);
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    /** The credentials were sent already; repeating the request cannot help. */
    public boolean challenge(String[] wwwAuthenticate) {
        return false;
    }
}
