package com.dranero.dtr.client.lib.deltavlib.xcm;

/**
 * The ordinals are 0, 1 and -1, where -1 stands for infinite depth. All three register in Enum's
 * maps under this class's name.
 */
public class EDepth extends Enum
{
  /**
   * Do not recurse into subcollections.
   */
  public static final EDepth DEPTH_0 = new EDepth("depth-0", 0);
  /**
   * Recurse only one level into subcollections.
   */
  public static final EDepth DEPTH_1 = new EDepth("depth-1", 1);
  /**
   * Recurse infinitely into subcollections.
   */
  public static final EDepth DEPTH_INFINITY = new EDepth("depth-infinity", -1);

  private EDepth(String name, int ordinal)
  {
    super(name, ordinal);
  }
}
