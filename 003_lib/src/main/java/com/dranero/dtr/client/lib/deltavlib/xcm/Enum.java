/*
 * Base class for named constants. Each constructor registers its instance in two static maps,
 * keyed by the runtime class name plus "_" plus the ordinal or the name. For example,
 * EDepth.DEPTH_INFINITY is keyed by its class name followed by "_-1". A repeated key replaces the
 * earlier entry.
 */
package com.dranero.dtr.client.lib.deltavlib.xcm;

import java.util.HashMap;
import java.util.Map;

public class Enum
{
  private String name;
  private int ordinal;

  protected Enum(String name, int ordinal)
  {
    this.name = name;
    this.ordinal = ordinal;

    byOrdinal.put(getClass().getName() + "_" + ordinal, this);
    byName.put(getClass().getName() + "_" + name, this);
  }

  public String getName()
  {
    return name;
  }

  public int getOrdinal()
  {
    return ordinal;
  }

  protected static Enum fromOrdinal(Class cls, int ordinal)
  {
    return (Enum)byOrdinal.get(cls.getName() + "_" + ordinal);
  }

  protected static Enum fromName(Class cls, String name)
  {
    return (Enum)byName.get(cls.getName() + "_" + name);
  }

  private static final Map byOrdinal = new HashMap();
  private static final Map byName = new HashMap();
}
