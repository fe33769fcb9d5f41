package com.dranero.dtr.client.lib.acl;

/**
 * A class that should work as an ENUM for ACE grants.  It defines types
 * of grants how ACE can act.
 * <p>
 * The Order of grants represents the priority by which they are validated in
 * a policy decision, when "final deny" will lead to a deny immediately. Then
 * "deny" will lead to deny and then "grant". At least, "none" will result in no
 * entitlement. For the whole acl, "none" will lead to entitlement, if there is
 * no "deny" or "final deny" in any other ACE in the Acl.
 * @see IACE#getGrantType()
 */

public class GrantTypes {


  /**
   * Used to indentify no grants.
   */
  public static final int NONE        = 0;
  /**
   * Represents the Permission "grant".
   */
  public static final int GRANT       = 1;
  /**
   * Represents the Permission "deny".
   */
  public static final int DENY        = 2;
  /**
   * Represents the Permission "final deny".
   */
  public static final int FORCEDENY   = 3;

  /**
   * Private constructor; the class holds only constants and static helpers.
   */
  private GrantTypes() { }


  /**
   * @return The Integer of a grant type or -1,
   *         if grantType is not NONE, GRANT, DENY
   *         or FORCEDENY
   */
  public final static int getGrantTypeByName(String grantType) {

    // Case-sensitive exact match, so "Deny" returns -1; a null name throws NullPointerException.
    // The name for FORCEDENY is "finalDeny".
    if (grantType.compareTo("none") == 0) {
      return NONE;
    }
    else if (grantType.compareTo("grant") == 0) {
      return GRANT;
    }
    else if (grantType.compareTo("deny") == 0) {
      return DENY;
    }
    else if (grantType.compareTo("finalDeny") == 0) {
      return FORCEDENY;
    }
    else
      return -1;
  } // end getGrantTypeByName


  /**
   * @return A string of the grant type or <code>null</code>
   *         when not valid 
   */
  public final static String getGrantTypeByInt(int grantType) {

    // Inverse of getGrantTypeByName for the values 0..3. Any other value gives null.
    switch (grantType) {
      case NONE : return "none";
      case GRANT : return "grant";
      case DENY : return "deny";
      case FORCEDENY : return "finalDeny";
      default : return null;
    }
  } // end getGrantTypeByInt


  /**
   * @return <b>true</b> when grantType is allowed,
   *         <b>false</b> otherwise
   */
  public static final boolean isAllowedType(int grantType) {
    // Depends on the four grant types being the contiguous values 0..3. A new type must extend
    // this range.
    return (NONE <= grantType && grantType <= FORCEDENY);
  }

}
