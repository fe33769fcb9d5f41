package com.dranero.dtr.client.lib.deltavlib.xcm;

/**
 * The constants specify the lifecycle state of a version set group.
 * They are especially used to symbolize the current state of a prepared version set group. 
 */
public class VersionSetGroupState extends Enum {
	
  private VersionSetGroupState(String name, int ord) {
      super(name, ord);
  }

  public static VersionSetGroupState fromOrdinal(int ord) {
      // Ordinals start at 1: OPEN is 1 and CLOSED is 2.
      return(VersionSetGroupState)Enum.fromOrdinal(
              VersionSetGroupState.class, ord);
  }
  
  public static VersionSetGroupState fromName(String name) {
      return(VersionSetGroupState)Enum.fromName(
              VersionSetGroupState.class, name);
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
