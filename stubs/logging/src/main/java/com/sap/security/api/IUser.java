/*
 * Stand-in for the outside user-management user (a sign-in service, not served by any registry):
 * the user's preferred locale.
 */
package com.sap.security.api;

import java.util.Locale;

public interface IUser {

    Locale getLocale();
}
