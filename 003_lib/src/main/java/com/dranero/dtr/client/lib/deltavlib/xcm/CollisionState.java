package com.dranero.dtr.client.lib.deltavlib.xcm;

import java.util.Hashtable;

/**
 * Wraps one protocol-level collision state in a fixed set of constants. Each constant registers
 * itself under its protocol name, so there is exactly one instance per name.
 */
public final class CollisionState
{
  private CollisionState(com.dranero.dtr.client.lib.protocol.entities.CollisionState state)
  {
    m_State = state;
    // Registering here works only because s_NameToType is initialised before the constants below.
    s_NameToType.put(state.toString(), this);
  }

  public String getName()
  {
    return m_State.toString();
  }

  public String toString()
  {
    return getName();
  }

  public com.dranero.dtr.client.lib.protocol.entities.CollisionState toProtocolElement()
  {
    return m_State;
  }
  
  /**
   * Returns null both for a null name and for a name that matches no constant.
   */
  public static CollisionState getEnumFromName(String state)
  {
    if (state != null)
    {
      return (CollisionState)s_NameToType.get(state);
    }
    
    return null;    
  }
  
  private com.dranero.dtr.client.lib.protocol.entities.CollisionState m_State;
  /**
   * Must stay above the constants. Static fields initialise in textual order, so if this line
   * moved below them, the map would still be null when their constructors run.
   */
  static private final Hashtable s_NameToType = new Hashtable();
  
  /**
   * The collision is open, i.e. the colliding version(log) has not yet been
   * resolved
   */
  static public final CollisionState OPEN = new CollisionState(com.dranero.dtr.client.lib.protocol.entities.CollisionState.OPEN);

  /**
   * The collision is closed, i.e. the colliding version(log) has been resolved
   */
  static public final CollisionState CLOSED = new CollisionState(com.dranero.dtr.client.lib.protocol.entities.CollisionState.CLOSED);

  /**
   * The collision is locked, i.e. it is just being resolved
   */
  static public final CollisionState LOCKED = new CollisionState(com.dranero.dtr.client.lib.protocol.entities.CollisionState.LOCKED);
}
