package com.dranero.dtr.client.lib.protocol;

/**
 * Produces the credentials a request carries and reacts to a server's authentication challenge.
 */
public interface IAuthenticator {

    /**
     * Returns the value of the Authorization header for a request, or null to send none.
     * @param method the request method
     * @param uri the request URI as sent in the request line
     */
    public String getAuthorization(String method, String uri);

    /**
     * Called with the WWW-Authenticate header values of a 401 response.
     * @return true if the request should be repeated with new credentials
     */
    public boolean challenge(String[] wwwAuthenticate);
}
