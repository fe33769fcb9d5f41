package com.dranero.dtr.client.lib.protocol;

import java.io.IOException;

import com.dranero.dtr.client.lib.protocol.session.Certificates;
import com.dranero.dtr.client.lib.protocol.session.CookieStore;

/**
 * The state shared by the connections of a user to a server: credentials, authenticator,
 * cookies and certificates.
 */
public interface ISessionContext {

    public String getUser();

    public void setUser(String user);

    public String getPassword();

    public void setPassword(String password);

    public IAuthenticator getAuthenticator();

    public void setAuthenticator(IAuthenticator authenticator);

    public CookieStore cookies();

    public Certificates certificates();

    /**
     * Asks the server to trace the following requests of this session.
     * @param activityID the path the trace applies to ("/" for all)
     * @param traceActivity the trace specification
     */
    public void enableServerSessionTrace(String activityID, String traceActivity);

    /**
     * Ends the session on the client side: the session cookies are dropped and a server trace is
     * switched off, so the next request starts a new server session.
     */
    public void closeSession() throws IOException, HTTPException;

    /** Headers that every request of this session carries (trace headers), never null. */
    public String[][] getSessionHeaders();
}
