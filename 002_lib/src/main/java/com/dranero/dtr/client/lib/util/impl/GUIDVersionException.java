/*
 * Checked exception for a GUID version number that is not supported.
 */
package com.dranero.dtr.client.lib.util.impl;

public class GUIDVersionException extends Exception {
  public GUIDVersionException() {
    super();
  }

  public GUIDVersionException(String msg) {
    super(msg);
  }
}
