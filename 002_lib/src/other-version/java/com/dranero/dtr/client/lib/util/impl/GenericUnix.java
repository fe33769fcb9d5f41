/*
 * Unix platform description: a fixed platform name, the operating system name from the platform
 * factory, and setWritable, which runs chmod +w as a child process and reports success from its
 * exit code.
 */
package com.dranero.dtr.client.lib.util.impl;

import com.sap.tc.logging.Location;

import java.io.File;
import java.io.IOException;

class GenericUnix extends PlatformBase {
  private Location LOCATION = Location.getLocation(GenericUnix.class);

  public String getPlatformName() {
    return "UNIX"; // NON-NLS-1
  }

  public String getOperatingSystemName() {
    return PlatformFactory.whatOs();
  }

  public boolean setWritable(File file) {
    try {
      Process process = Runtime.getRuntime().exec(new String[] { "chmod", "+w", file.getAbsolutePath() });
      
      try {
        process.waitFor();
      } catch (InterruptedException x) {
        // keep the interrupt status; the process has not finished, so report failure
        Thread.currentThread().interrupt();
        return false;
      } finally {
        process.getInputStream().close();
        process.getOutputStream().close();
        process.getErrorStream().close();
      }
      // Unix return 0 on success
      return process.exitValue() == 0; 
    } catch (IOException x) {
      String METHOD = "setWritable"; // NON-NLS-1
      LOCATION.errorT(METHOD, "Exception occured at setting a file {0} writable: {1}", new Object[] { file.getAbsolutePath(), x.getMessage() });
      return false;
    }
  }
}
