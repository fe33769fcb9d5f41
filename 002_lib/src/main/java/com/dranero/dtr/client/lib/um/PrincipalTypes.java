package com.dranero.dtr.client.lib.um;

/**
 * Principal type constants and name conversion. NONE through UNAUTHENTICATED are the contiguous
 * values 0 to 5, which isAllowedType relies on.
 */
public class PrincipalTypes {

    /**
     * The constant for no principal type.
     *
     * @see #getPrincipalTypeByName(String)
     */
    public static final short NONE = 0;

    /** A principal of type user. */
    public static final short USER = 1;

    /** A principal of type group. */
    public static final short GROUP = 2;

    /**
     * A principal that stands for all principals.
     */
    public static final short ALL = 3;

    /**
     * A principal that stands for all authenticated principals.
     */
    public static final short AUTHENTICATED = 4;

    /**
     * A principal that stands for all unauthenticated principals.
     */
    public static final short UNAUTHENTICATED = 5;

    /**
     * You should not instantiate <code>PrincipalTypes</code>.
     */
    private PrincipalTypes() {

    }

    /**
     * Gets the constant for the given principal type name.
     * @param principalTypeName The principal type name. Can be one of <code>none</code>,
     * <code>user</code>, <code>group</code>, <code>all</code>, <code>authenticated</code>
     * or <code>unauthenticated</code>.
     * @return The equivalent principal type constant or <code>-1</code> iff the
     * principal type name is not found.
     */
    public static short getPrincipalTypeByName(String principalTypeName) {
        // Matching is exact and case-sensitive, and a null name throws NullPointerException.
        // Unknown names return -1, which isAllowedType rejects.
        if (principalTypeName.compareTo("none") == 0) {
            return PrincipalTypes.NONE;
        } else if (principalTypeName.compareTo("user") == 0) {
            return PrincipalTypes.USER;
        } else if (principalTypeName.compareTo("group") == 0) {
            return PrincipalTypes.GROUP;
        } else if (principalTypeName.compareTo("all") == 0) {
            return PrincipalTypes.ALL;
        } else if (principalTypeName.compareTo("authenticated") == 0) {
            return PrincipalTypes.AUTHENTICATED;
        } else if (principalTypeName.compareTo("unauthenticated") == 0) {
            return PrincipalTypes.UNAUTHENTICATED;
        }

        return -1;
    }

    /**
     * Gets the name of the given principal type.
     * @param principalType The principal type to be fetched.
     * @return The name of the given principal type or <code>null</code> iff the principal type
     * is not found.
     */
    public static String getPrincipalTypeByShort(short principalType) {
        // Inverse of getPrincipalTypeByName. Values outside 0 to 5, including -1, map to null.
        switch(principalType) {
            case NONE:
                return "none";

            case USER:
                return "user";

            case GROUP:
                return "group";

            case ALL:
                return "all";

            case AUTHENTICATED:
                return "authenticated";

            case UNAUTHENTICATED:
                return "unauthenticated";

            default:
                return null;
        }
    }

    /**
     * Whether the given principal type is known and therefore allowed.
     * @param principalType The principal type to be checked.
     * @return <b><code>TRUE</code></b>: the given principal type is allowed.
     * <br>
     * <b><code>FALSE</code></b>: the given principal type is <b>NOT</b> allowed.
     */
    public static boolean isAllowedType(short principalType) {
        // This is a range test, not a list. A new constant must follow UNAUTHENTICATED directly,
        // or the bound must be moved, otherwise it is rejected.
        return NONE <= principalType && principalType <= UNAUTHENTICATED;
    }
}
