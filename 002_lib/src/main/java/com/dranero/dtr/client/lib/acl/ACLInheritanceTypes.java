package com.dranero.dtr.client.lib.acl;

/**
 * @see IACL#getInheritanceType()
 */

public class ACLInheritanceTypes {
  /**
   * New ACL's should get the level of their
   * parent ACL.
   */
  public static final int PROPAGATE = 1;
  /**
   * These values must stay 1..4 with FINAL highest, because isAllowedType range-checks against
   * FINAL.
   */
  public static final int COPY      = 2;
  public static final int IGNORE    = 3;
  public static final int FINAL     = 4;

  /**
   * DEFAULT has no value of its own; it is an alias for PROPAGATE (1).
   */
  public static final int DEFAULT   = PROPAGATE;


  private ACLInheritanceTypes() { }

  /**
   * @return <b>true</b>, if type is a allowed inheritance type,
   *         <b>false</b> otherwise
   */
  public static boolean isAllowedType(int type) {
    // Accepts 0, PROPAGATE, COPY, IGNORE and FINAL. It rejects anything outside 0..4.
    return type >= 0 && type <= FINAL;
  }

  /**
   * @return The Integer of a inheritance type or -1
   *         if inheritanceType is not DEFAULT, PROPAGATE,
   *         COPY, IGNORE or FINAL
   */
  public final static int getInheritanceTypeByName(String inheritanceType) {

    // Matching is case-sensitive and exact, and a null name throws NullPointerException. For
    // example, "Final" returns -1.
    if (inheritanceType.compareTo("default") == 0) {
      return DEFAULT;
    }
    else if (inheritanceType.compareTo("propagate") == 0) {
      return PROPAGATE;
    }
    else if (inheritanceType.compareTo("copy") == 0) {
      return COPY;
    }
    else if (inheritanceType.compareTo("ignore") == 0) {
      return IGNORE;
    }
    else if (inheritanceType.compareTo("final") == 0) {
      return FINAL;
    }
    else
      return -1;
  } // end getInheritanceTypeByName


  /**
   * @return A string of the inheritance type
   *         or <code>null</code> when not valid
   */
  public final static String getInheritanceTypeByInt(int inheritanceType) {

    switch (inheritanceType) {
      // 0 is the only value that maps to "default". Parsing "default" yields 1, so the round trip
      // "default" -> 1 -> "propagate" does not return the original name.
      case 0  : return "default";
      case PROPAGATE : return "propagate";
      case COPY : return "copy";
      case IGNORE : return "ignore";
      case FINAL : return "final";
      default : return null;
    }
  } // end getInheritanceTypeByInt


}
