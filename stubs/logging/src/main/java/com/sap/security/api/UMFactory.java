/*
 * Stand-in for the outside user-management factory (a sign-in service of an application server,
 * not served by any registry). No user management runs here, so it is never initialized and
 * callers fall back to their defaults.
 */
package com.sap.security.api;

public final class UMFactory {

    private UMFactory() {
    }

    public static boolean isInitialized() {
        return false;
    }

    public static IAuthentication getAuthenticator() {
        throw new IllegalStateException("user management is not initialized");
    }
}
