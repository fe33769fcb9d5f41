/*
 * Creates the platform object through PlatformFactory on the first request and returns that same
 * object on later calls.
 */
package com.dranero.dtr.client.lib.util;

import com.dranero.dtr.client.lib.util.impl.PlatformFactory;

public class Platform
{
  private Platform(String platform) {};

  private static IPlatform g_platform = null;

  public static IPlatform getPlatform()
  {
    if (g_platform == null)
    {
      g_platform = PlatformFactory.createPlatform();
    }

    return g_platform;
  }
}
