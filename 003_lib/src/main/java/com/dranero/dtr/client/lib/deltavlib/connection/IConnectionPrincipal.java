/*
 * Mutable credentials for a pooled connection; DvConnectionPool.acquireConnection copies user and
 * password into the session and picks the authenticator from the scheme.
 */
package com.dranero.dtr.client.lib.deltavlib.connection;

public interface IConnectionPrincipal {

        public abstract String getUser();

        public abstract void setUser(String userName);

        public abstract String getPassword();

        public abstract void setPassword(String password);

        public abstract AuthenticationScheme getAuthenticationScheme();

        public abstract void setAuthenticationScheme(
                AuthenticationScheme authenticationScheme);

        /**
         * Read only when the scheme is SSO2.
         */
        public abstract String getSSO2Ticket();

        public abstract void setSSO2Ticket(String ssoTicket);
}
