package com.dranero.dtr.client.lib.deltavlib.xcm;

/**
 * The constants specify the lifecycle state of a version set group.
 * They are especially used to symbolize the current state of a prepared version set group. 
 */
public class VersionSetGroupState extends Enum {
  /**
   * Class object cached for the Enum lookups and loaded by name on first use. It is
   * unsynchronized; a race only loads the same class twice.
   */
  static Class versionSetGroupStateClass;
	
  private VersionSetGroupState(String name, int ord) {
      super(name, ord);
  }

  public static VersionSetGroupState fromOrdinal(int ord) {
      // Ordinals start at 1: OPEN is 1 and CLOSED is 2.
      return(VersionSetGroupState)Enum.fromOrdinal(
              versionSetGroupStateClass == null ? (versionSetGroupStateClass = loadClass ("com.dranero.dtr.client.lib.deltavlib.xcm.VersionSetGroupState")) : versionSetGroupStateClass, ord);
  }
  
  public static VersionSetGroupState fromName(String name) {
      return(VersionSetGroupState)Enum.fromName(
              versionSetGroupStateClass == null ? (versionSetGroupStateClass = loadClass ("com.dranero.dtr.client.lib.deltavlib.xcm.VersionSetGroupState")) : versionSetGroupStateClass, name);
  }

  static Class loadClass(String s) {
      try {
          return Class.forName(s);
      }
      catch (ClassNotFoundException e) {
          // The checked exception becomes an Error because the class being loaded is this one and
          // must exist.
          throw new NoClassDefFoundError(e.getMessage());
      }
  }
	/**
	 * Constant for Open Version Set Groups.
	 */
	public static final VersionSetGroupState OPEN = new VersionSetGroupState("open", 1);
	/**
	 * constant for closed Version Set Groups.
	 */
	public static final VersionSetGroupState CLOSED = new VersionSetGroupState("closed", 2);
}
