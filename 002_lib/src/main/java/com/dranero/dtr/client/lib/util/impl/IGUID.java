/*
 * Contract for 128-bit GUID values that can be read as text, hex or bytes; the version constants
 * tell how a value was generated and NUMBYTES is its binary length.
 */
package com.dranero.dtr.client.lib.util.impl;

public interface IGUID {
  public static final int NUMBYTES = 16;

  public static final int VERSION_NIL = 0;
  public static final int VERSION_TIME = 1;
  public static final int VERSION_NAME = 3;
  public static final int VERSION_RANDOM = 4;

  public String toString();

  public String toHexString();

  public byte[] toBytes();

  public boolean equals(GUID guid);

  public boolean equals(Object obj);

  public int getVersion();

  public int getVariant();

  public boolean isNil();

  public long getTimestamp();

  public int getClockSeq();
}
