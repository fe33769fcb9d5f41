/*
 * Closed set of two collision categories. The private constructor allows only these shared
 * constants, so they can be compared by reference, and toString prints each one's name.
 */
package com.dranero.dtr.client.lib.vfs;

public class VfsCollisionCategory {

  final private String m_name;

  private VfsCollisionCategory(String name) {
    m_name = name;
  }

  @Override
  public String toString() {
    return m_name;
  }

  public final static VfsCollisionCategory CHECKIN_COLLISION = new VfsCollisionCategory("CHECKIN_COLLISION");
  public final static VfsCollisionCategory INTEGRATE_COLLISION = new VfsCollisionCategory("INTEGRATE_COLLISION");

}
