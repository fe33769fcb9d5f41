package com.dranero.dtr.client.lib.acl;

import java.util.HashMap;
import java.util.Vector;

/**
 * The <code>PrivilegeTypes</code> define the privilege types. Every privilege value is
 * specified as a an integer that is represented by a respective bit. Privileges listed may
 * be used within an ACE in an bitwise OR manner.<br>
 * 
 * The following "JavaADI" mapping exists for Web Service binding:<br>
 * 
 * <table cellspacing="4" cellpadding="4" border=".5px">
 * <tr>
 * <th>Web Service semantics</th>
 * <th>JavaADI constant</th>
 * </tr>
 * <tr>
 * <td>&lt;D:read/&gt;</td>
 * <td>PrivilegeTypes.READ</td>
 * </tr>
 * <tr>
 * <td>&lt;D:write/&gt;</td>
 * <td>PrivilegeTypes.WRITE</td>
 * </tr>
 * <tr>
 * <td>&lt;T:checkin/&gt;</td>
 * <td>PrivilegeTypes.CHECKIN</td>
 * </tr>
 * <tr>
 * <td>&lt;T:import/&gt;</td>
 * <td>PrivilegeTypes.IMPORT</td>
 * </tr>
 * <tr>
 * <td>&lt;T:export/&gt;</td>
 * <td>PrivilegeTypes.EXPORT</td>
 * </tr>
 * <tr>
 * <td>&lt;T:integrate/&gt;</td>
 * <td>PrivilegeTypes.INTEGRATE</td>
 * </tr>
 * <tr>
 * <td>&lt;T:adminA/&gt;</td>
 * <td>PrivilegeTypes.ADMINA</td>
 * </tr>
 * <tr>
 * <td>&lt;T:adminX/&gt;</td>
 * <td>PrivilegeTypes.ADMINX</td>
 * </tr>
 * <tr>
 * <td>&lt;D:read-acl/&gt;</td>
 * <td>PrivilegeTypes.READ_ACL</td>
 * </tr>
 * <tr>
 * <td>&lt;D:write-acl/&gt;</td>
 * <td>PrivilegeTypes.WRITE_ACL</td>
 * </tr>
 * <tr>
 * <td>&lt;D:read-current-user-privilege-set/&gt;</td>
 * <td>PrivilegeTypes.READ_CURRENT_USER_PRIVILEGE_SET</td>
 * </tr>
 * <tr>
 * <td>&lt;D:lock/&gt;</td>
 * <td>PrivilegeTypes.LOCK</td>
 * </tr>
 * <tr>
 * <td>&lt;D:checkout-checkin/&gt;</td>
 * <td>PrivilegeTypes.CHECKOUT_CHECKIN</td>
 * </tr>
 * <tr>
 * <td>&lt;D:baseline-control/&gt;</td>
 * <td>PrivilegeTypes.BASELINE_CONTROL</td>
 * </tr>
 * <tr>
 * <td>&lt;D:version-control/&gt;</td>
 * <td>PrivilegeTypes.VERSION_CONTROL</td>
 * </tr>
 * <tr>
 * <td>&lt;D:join-activity/&gt;</td>
 * <td>PrivilegeTypes.JOIN_ACTIVITY</td>
 * </tr>
 * </table>
 */

public class PrivilegeTypes {

	/** Access permission */
	public static final int ACCESS = 1;
	/** Read permission */
	public static final int READ = 1 << 1;
	/** Write permission */
	public static final int WRITE = 1 << 2;
	/** Checkin permission */
	public static final int CHECKIN = 1 << 3;
	/** Import permission */
	public static final int IMPORT = 1 << 4;
	/** Export permission */
	public static final int EXPORT = 1 << 5;
	/** Integrate permission */
	public static final int INTEGRATE = 1 << 6;
	/** Admin activity permission */
	public static final int ADMINA = 1 << 7;
	/** Admin exchange permission */
	public static final int ADMINX = 1 << 8;
	/** Read ACL permission */
	public static final int READ_ACL = 1 << 9;
	/** Write ACL permission */
	public static final int WRITE_ACL = 1 << 10;
	/** Read current user privileges */
	public static final int READ_CURRENT_USER_PRIVILEGE_SET = 1 << 11;
	/** Lock resources */
	public static final int LOCK = 1 << 12;
	/** Check-out resources */
	public static final int CHECKOUT_CHECKIN = 1 << 13;
	/** control Baselines */
	public static final int BASELINE_CONTROL = 1 << 14;
	/** control versions */
	public static final int VERSION_CONTROL = 1 << 15;
	/** join activity */
	public static final int JOIN_ACTIVITY = 1 << 16;
	/** No rights to access this resource or one of its subordinates */
	public static final int NO_PRIVILEGES = 0;
	/** Combined owner privileges, i.e. access, read, write, checkin */
	public static final int OWNER = 15;
	/** Combined admin privileges, i.e. all privileges from access up to adminX */
	public static final int ADMIN = 511;
	/** Combined all privileges, i.e. the lowest 17 bits */
	public static final int ALL_PRIVILEGES = (1 << 17) - 1;

  /**
   * Private constructor; the class holds only constants and static helpers.
   */
  private PrivilegeTypes() { }



  /**
   * Keys are case-sensitive. Besides the single bits, it holds the combined masks "owner" (15 =
   * bits 0..3), "admin" (511 = bits 0..8) and "all" ((1 << 17) - 1 = 131071).
   */
  public static HashMap privSet = new HashMap();

  static {
    privSet.put("access", new Integer(PrivilegeTypes.ACCESS));
    privSet.put("read", new Integer(PrivilegeTypes.READ));
    privSet.put("write", new Integer(PrivilegeTypes.WRITE));
    privSet.put("owner", new Integer(PrivilegeTypes.OWNER));
    privSet.put("checkin", new Integer(PrivilegeTypes.CHECKIN));
    privSet.put("export", new Integer(PrivilegeTypes.EXPORT));
    privSet.put("import", new Integer(PrivilegeTypes.IMPORT));
    privSet.put("integrate", new Integer(PrivilegeTypes.INTEGRATE));
    privSet.put("adminA", new Integer(PrivilegeTypes.ADMINA));
    privSet.put("adminX", new Integer(PrivilegeTypes.ADMINX));
    privSet.put("admin", new Integer(PrivilegeTypes.ADMIN));
    privSet.put("read-acl", new Integer(PrivilegeTypes.READ_ACL));
    privSet.put("write-acl", new Integer(PrivilegeTypes.WRITE_ACL));
    privSet.put("read-current-user-privilege-set", new Integer(
        PrivilegeTypes.READ_CURRENT_USER_PRIVILEGE_SET));
    privSet.put("lock", new Integer(PrivilegeTypes.LOCK));
    privSet.put("checkout-checkin", new Integer(PrivilegeTypes.CHECKOUT_CHECKIN));
    privSet.put("baseline-control", new Integer(PrivilegeTypes.BASELINE_CONTROL));
    privSet.put("version-control", new Integer(PrivilegeTypes.VERSION_CONTROL));
    privSet.put("join-activity", new Integer(PrivilegeTypes.JOIN_ACTIVITY));
    privSet.put("all", new Integer( PrivilegeTypes.ALL_PRIVILEGES ));
  }
  
  /** Privilege names indexed by their bit position. */
  public static Vector privVector;

  static {
    // The index of each name must equal its bit position, because getPrivilegeNamesByInt looks
    // names up by shift count. Combined masks have no entry here.
    privVector = new Vector();
    
    privVector.add( 0, "access" );
    privVector.add( 1, "read" );
    privVector.add( 2, "write" );
    privVector.add( 3, "checkin" );
    privVector.add( 4, "import" );
    privVector.add( 5, "export" );
    privVector.add( 6, "integrate" );
    privVector.add( 7, "adminA" );
    privVector.add( 8, "adminX" );
    
    privVector.add( 9, "read-acl" );
    privVector.add( 10, "write-acl" );
    privVector.add( 11, "read-current-user-privilege-set" );
    privVector.add( 12, "lock" );
    privVector.add( 13, "checkout-checkin" );
    privVector.add( 14, "baseline-control" );
    privVector.add( 15, "version-control" );
    privVector.add( 16, "join-activity" );
  }
  
  /**
   * Unknown names and null both return 0, which equals NO_PRIVILEGES. A failed lookup therefore
   * cannot be told apart from "no privileges".
   */
  public static int getPrivilegeByName(String privilege) {
	    Integer priv = (Integer) privSet.get(privilege);
	    if (priv == null) return 0;
	    return priv.intValue();
	  }
  

  /**
   * A negative input returns null, and 0 returns an empty Vector. Bits above 16 are ignored.
   * Combined values are split into single names, for example 15 -> [access, read, write, checkin].
   */
  public static Vector getPrivilegeNamesByInt(int privSetInt) {
    if (0 <= privSetInt) {
      Vector result = new Vector();
            
      // The upper bound 16 must match the highest bit in privVector and ALL_PRIVILEGES. A new
      // privilege needs all three updated, plus isAllowedType.
      for( int nr = 0; nr <= 16; nr++ ) {
        // Tests bit nr. This is correct here because the value is known to be non-negative.
        if( ( privSetInt >> nr ) %2 != 0 ) {
          result.add( privVector.get( nr ));
        }
      }
      return result;
    }
    else {
      return null;
    }
  }
  
  /**
   * Check if the <code>privilegeToTest<code> matches against
   * the <code>privilegeAgainsTest<code>. This is done so,
   * that a bitwise AND-test on the int of both privileges
   * is applied. This means, that all bits that are sat in
   * privilegeToTest, are also set in privilegeAgainstTest.
   *
   * @return   true if the tested privilege match
   *           against the other, false otherwise.
   * @see      #isAllowedType(int)
   */
  public static boolean privilegeMatch( int privilegeToTest, int privilegeAgainsTest ) {
    // Example: testing READ|WRITE (6) against OWNER (15) gives 6 & 15 = 6, which is true. Testing
    // 0 against anything is always true.
    return ( privilegeToTest & privilegeAgainsTest ) == privilegeToTest;
  }
  
  /**
   * Check if the integer
   * <code>privilege</code> is in range of POSITIVE values.
   *
   * @return true if privilege is allowed, false otherwise
   */
  public static boolean isAllowedType( int privilege ) {
    // Accepts 0 through 131071, the same 17 bits as ALL_PRIVILEGES. Negative values are rejected.
    return privilege >= 0 && privilege < 1 << 17;
  }
}
