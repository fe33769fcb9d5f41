/*
 * Stand-in for the outside user-management authenticator (a sign-in service, not served by any
 * registry): the signed-in user.
 */
package com.sap.security.api;

public interface IAuthentication {

    IUser getLoggedInUser();
}
