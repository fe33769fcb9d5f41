/*
 * Fixed set of named platform types that register themselves by name when constructed.
 * getTypeFromName returns WINDOWS or UNKNOWN for their exact names and null for any other name.
 */
package com.dranero.dtr.client.lib.util;

import java.util.Hashtable;

public class PlatformType
{
  /**
   * Must stay declared before the constants below, so the table exists when their constructors add
   * to it.
   */
  private static final Hashtable NAME_TO_TYPE = new Hashtable();

  private String platformName;
  private PlatformType( String platform)
  {
    platformName = platform;
    NAME_TO_TYPE.put(platform, this);
  }

  public String getName()
  {
    return platformName;
  }

  public static PlatformType getTypeFromName( String typeName )
  {
    return (PlatformType) NAME_TO_TYPE.get(typeName);
  }

  public static final PlatformType WINDOWS = new PlatformType("Windows");
  public static final PlatformType UNKNOWN = new PlatformType("Unknown");
}
