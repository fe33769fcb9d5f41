package com.dranero.dtr.client.lib.deltavlib.xcm;

import java.util.Hashtable;

/**
 * Wraps one protocol-level collision type in a fixed set of constants. Each constant registers
 * itself under its protocol name.
 */
public final class CollisionType
{
  private CollisionType(com.dranero.dtr.client.lib.protocol.entities.CollisionType type)
  {
    m_Type = type;
    // Depends on s_NameToType being initialised before the constants. Keep that field declared
    // above them, or class initialisation fails here.
    s_NameToType.put(type.toString(), this);
  }

  public String getName()
  {
    return m_Type.toString();
  }

  public String toString()
  {
    return getName();
  }

  public com.dranero.dtr.client.lib.protocol.entities.CollisionType toProtocolElement()
  {
    return m_Type;
  }

  /**
   * Returns null both for a null name and for a name with no registered constant.
   */
  public static CollisionType getEnumFromName(String collisionTypeName)
  {
    if (collisionTypeName != null)
    {
      return (CollisionType)s_NameToType.get(collisionTypeName);
    }

    return null;
  }

  private com.dranero.dtr.client.lib.protocol.entities.CollisionType m_Type;

  static private final Hashtable s_NameToType = new Hashtable();

  /**
   * Predecessor-Successor collision Represents the situation where the version
   * in the remote workspace has the same predecessor and the same successor
   * than the version in the local workspace.
   */
  static public final CollisionType PRED_SUCC = new CollisionType(com.dranero.dtr.client.lib.protocol.entities.CollisionType.PRED_SUCC);

  /**
   * Cyclic merge collision Represents a collision that is caused by cyclic
   * merges.
   */
  static public final CollisionType CYCLIC_MERGE = new CollisionType(com.dranero.dtr.client.lib.protocol.entities.CollisionType.CYCLIC_MERGE);

  /**
   * Path creation/name clash collision Represents a clash of paths created
   * concurrently.
   */
  static public final CollisionType NAME_CLASH = new CollisionType(com.dranero.dtr.client.lib.protocol.entities.CollisionType.NAME_CLASH);
}
