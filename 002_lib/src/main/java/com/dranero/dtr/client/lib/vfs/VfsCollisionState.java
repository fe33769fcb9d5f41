/*
 * Closed set of three collision states. The constructor registers each instance in a static name
 * table, so getEnumFromName can map a string such as "open" back to its shared constant.
 */
package com.dranero.dtr.client.lib.vfs;

import java.util.Hashtable;

public class VfsCollisionState {
  
	/**
	 * Must stay declared above the constants, because static fields initialize in text order and
	 * each constructor call puts into this table.
	 */
	private static final Hashtable NAME_TO_TYPE = new Hashtable();
  private final String xcmName;
  
  private VfsCollisionState(String xcmName) {
    this.xcmName = xcmName;
    NAME_TO_TYPE.put(xcmName, this);
  }
  public String getName() {
    return this.xcmName;
  }
  
  /**
   * Returns null for any unregistered name, such as "Open", since the Hashtable lookup is
   * case-sensitive. A null name makes Hashtable throw NullPointerException.
   */
  public static VfsCollisionState getEnumFromName(String xcmName) {
    return (VfsCollisionState)NAME_TO_TYPE.get(xcmName);
  }
  public static final VfsCollisionState OPEN = new VfsCollisionState("open");
  public static final VfsCollisionState CLOSED = new VfsCollisionState("closed");
  public static final VfsCollisionState LOCKED = new VfsCollisionState("locked");
}
