package com.dranero.dtr.client.lib.um;

/**
 * Status constants as returned by {@link IPrincipal#getStatus()}.
 */
public class PrincipalStatus {
    /**
     * The status of the principal is unknown.
     */
    public static final short UNKNOWN = 0;

    /**
     * The principal is valid.
     */
    public static final short VALID = 1;

    /**
     * The principal is invalid.
     */
    public static final short INVALID = 2;

    /**
     * You should not instantiate <code>PrincipalStatus</code>.
     */
    private PrincipalStatus() {

    }
}
