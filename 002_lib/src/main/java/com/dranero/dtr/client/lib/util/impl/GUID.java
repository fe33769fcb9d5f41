package com.dranero.dtr.client.lib.util.impl;

import java.io.Serializable;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

/**
 * This class represents a single GUID (Global Unique Identifier).
 *
 * <p>
 * A GUID is a 128 bit value that can be used to uniquely identify objects
 * without any central coordination.
 * </p>
 *
 * <p>
 * The GUID specification includes different variants. This implementation implements the
 * DCE variant.
 * </p>
 */
public class GUID implements IGUID, Serializable {
  /**
   * Bytes 8-15 of the big-endian binary form; bits 48-63 hold the variant and clock sequence, and
   * bits 0-47 the node.
   */
  private long replow;
  /**
   * Bytes 0-7: time_low in bits 32-63, time_mid in 16-31, version in 12-15, time_hi in 0-11.
   */
  private long rephigh;

  // static variables used by gettimestamp()
  private static long nodeaddress;
  /**
   * Last millisecond and per-millisecond counter used by gettimestamp, guarded by classLock.
   */
  private static long ltime = System.currentTimeMillis();
  private static short lcount = 0;

  /**
   * Declared before the static block, so it is already set when getnodeaddress uses it.
   */
  private static Random rand = new SecureRandom();

  private static Object classLock = new Object();

  private static final char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6',
                                           '7', '8', '9', 'a', 'b', 'c', 'd',
                                           'e', 'f'};

  static {
    // Runs after rand is initialised because static initialisers run in textual order.
    nodeaddress = getnodeaddress();
  }

  // constructors
  GUID() {
    genguidbytime();
  }

  GUID(String value) {
    genguidbyname(value);
  }

  /**
   * Only the nil, time and random versions are accepted; VERSION_NAME throws here. Nil leaves both
   * words zero.
   */
  GUID(int version) throws GUIDVersionException {
    switch (version) {
    case VERSION_TIME:
      genguidbytime();
      break;
    case VERSION_RANDOM:
      genguidbyrandom();
      break;
    case VERSION_NIL:
      break;
    default:
      throw new GUIDVersionException("Invalid GUID version: " + version);
    }
  }

  /**
   * Only the first 16 bytes are read, big-endian, with g[0] the most significant byte of rephigh.
   */
  GUID(byte[] g) throws GUIDFormatException {
    if (g.length < 16) {
      throw new GUIDFormatException("GUID to short", g);
    }
    try {
      replow = (g[15] & 0xff) + ((g[14] & 0xffL) << 8)
          + ((g[13] & 0xffL) << 16) + ((g[12] & 0xffL) << 24)
          + ((g[11] & 0xffL) << 32) + ((g[10] & 0xffL) << 40)
          + ((g[9] & 0xffL) << 48) + ((g[8] & 0xffL) << 56);
      rephigh = (g[7] & 0xff) + ((g[6] & 0xffL) << 8)
          + ((g[5] & 0xffL) << 16) + ((g[4] & 0xffL) << 24)
          + ((g[3] & 0xffL) << 32) + ((g[2] & 0xffL) << 40)
          + ((g[1] & 0xffL) << 48) + ((g[0] & 0xffL) << 56);
    } catch (Exception e) {
      throw new GUIDFormatException(e.getMessage(), g);
    }
  }

  /**
   * Generates a name based GUID from another GUID and a variant descriptor.
   *
   * @param originalGUID       The GUID from which this GUID is derived.
   * @param variantDescriptor  the bytes appended to the original GUID
   *                           before hashing
   */
  GUID(GUID originalGUID, byte[] variantDescriptor) {
    // Hashes the original's 16 bytes followed by the descriptor, so the same pair always yields
    // the same GUID.
    int len = variantDescriptor.length;
    byte[] buffer = new byte[16 + len];
    System.arraycopy(originalGUID.toBytes(), 0, buffer, 0, 16);
    System.arraycopy(variantDescriptor, 0, buffer, 16, len);
    genguidbyname(buffer);
  }

  /**
   * Get the string representation of this GUID.
   *
   * @return   The string representation of this GUID.
   */
  public String toString() {
    // Layout is 8-4-4-4-12 hex digits with hyphens at 8, 13, 18 and 23, so the version nibble
    // appears at char 14.
    char[] buf = new char[36];
    int n;

    n = (int) (replow & 0xffffffff);
    buf[35] = hexDigits[n & 0xf];
    buf[34] = hexDigits[(n >>> 4) & 0xf];
    buf[33] = hexDigits[(n >>> 8) & 0xf];
    buf[32] = hexDigits[(n >>> 12) & 0xf];
    buf[31] = hexDigits[(n >>> 16) & 0xf];
    buf[30] = hexDigits[(n >>> 20) & 0xf];
    buf[29] = hexDigits[(n >>> 24) & 0xf];
    buf[28] = hexDigits[(n >>> 28) & 0xf];

    n = (int) ((replow >>> 32) & 0xffffffff);
    buf[27] = hexDigits[n & 0xf];
    buf[26] = hexDigits[(n >>> 4) & 0xf];
    buf[25] = hexDigits[(n >>> 8) & 0xf];
    buf[24] = hexDigits[(n >>> 12) & 0xf];
    buf[23] = '-';
    buf[22] = hexDigits[(n >>> 16) & 0xf];
    buf[21] = hexDigits[(n >>> 20) & 0xf];
    buf[20] = hexDigits[(n >>> 24) & 0xf];
    buf[19] = hexDigits[(n >>> 28) & 0xf];
    buf[18] = '-';

    n = (int) (rephigh & 0xffffffff);
    buf[17] = hexDigits[n & 0xf];
    buf[16] = hexDigits[(n >>> 4) & 0xf];
    buf[15] = hexDigits[(n >>> 8) & 0xf];
    buf[14] = hexDigits[(n >>> 12) & 0xf];
    buf[13] = '-';
    buf[12] = hexDigits[(n >>> 16) & 0xf];
    buf[11] = hexDigits[(n >>> 20) & 0xf];
    buf[10] = hexDigits[(n >>> 24) & 0xf];
    buf[ 9] = hexDigits[(n >>> 28) & 0xf];
    buf[ 8] = '-';

    n = (int) ((rephigh >>> 32) & 0xffffffff);
    buf[ 7] = hexDigits[n & 0xf];
    buf[ 6] = hexDigits[(n >>> 4) & 0xf];
    buf[ 5] = hexDigits[(n >>> 8) & 0xf];
    buf[ 4] = hexDigits[(n >>> 12) & 0xf];
    buf[ 3] = hexDigits[(n >>> 16) & 0xf];
    buf[ 2] = hexDigits[(n >>> 20) & 0xf];
    buf[ 1] = hexDigits[(n >>> 24) & 0xf];
    buf[ 0] = hexDigits[(n >>> 28) & 0xf];

    return new String(buf);
  }

  /**
   * The same 32 digits as toString without hyphens; parseHexGUID reverses it.
   */
  public String toHexString() {
    char[] buf = new char[32];
    int n;

    n = (int) (replow & 0xffffffff);
    buf[31] = hexDigits[n & 0xf];
    buf[30] = hexDigits[(n >>> 4) & 0xf];
    buf[29] = hexDigits[(n >>> 8) & 0xf];
    buf[28] = hexDigits[(n >>> 12) & 0xf];
    buf[27] = hexDigits[(n >>> 16) & 0xf];
    buf[26] = hexDigits[(n >>> 20) & 0xf];
    buf[25] = hexDigits[(n >>> 24) & 0xf];
    buf[24] = hexDigits[(n >>> 28) & 0xf];

    n = (int) ((replow >>> 32) & 0xffffffff);
    buf[23] = hexDigits[n & 0xf];
    buf[22] = hexDigits[(n >>> 4) & 0xf];
    buf[21] = hexDigits[(n >>> 8) & 0xf];
    buf[20] = hexDigits[(n >>> 12) & 0xf];
    buf[19] = hexDigits[(n >>> 16) & 0xf];
    buf[18] = hexDigits[(n >>> 20) & 0xf];
    buf[17] = hexDigits[(n >>> 24) & 0xf];
    buf[16] = hexDigits[(n >>> 28) & 0xf];

    n = (int) (rephigh & 0xffffffff);
    buf[15] = hexDigits[n & 0xf];
    buf[14] = hexDigits[(n >>> 4) & 0xf];
    buf[13] = hexDigits[(n >>> 8) & 0xf];
    buf[12] = hexDigits[(n >>> 12) & 0xf];
    buf[11] = hexDigits[(n >>> 16) & 0xf];
    buf[10] = hexDigits[(n >>> 20) & 0xf];
    buf[ 9] = hexDigits[(n >>> 24) & 0xf];
    buf[ 8] = hexDigits[(n >>> 28) & 0xf];

    n = (int) ((rephigh >>> 32) & 0xffffffff);
    buf[ 7] = hexDigits[n & 0xf];
    buf[ 6] = hexDigits[(n >>> 4) & 0xf];
    buf[ 5] = hexDigits[(n >>> 8) & 0xf];
    buf[ 4] = hexDigits[(n >>> 12) & 0xf];
    buf[ 3] = hexDigits[(n >>> 16) & 0xf];
    buf[ 2] = hexDigits[(n >>> 20) & 0xf];
    buf[ 1] = hexDigits[(n >>> 24) & 0xf];
    buf[ 0] = hexDigits[(n >>> 28) & 0xf];

    return new String(buf);
  }

  /**
   * Get the binary value of this GUID.
   *
   * @return    The value as NUMBYTES byte array.
   */
  public byte[] toBytes() {
    // Big-endian inverse of the byte[] constructor.
    byte[] b = new byte[16];

    b[15] = (byte) replow;
    b[14] = (byte) (replow >>>  8);
    b[13] = (byte) (replow >>> 16);
    b[12] = (byte) (replow >>> 24);
    b[11] = (byte) (replow >>> 32);
    b[10] = (byte) (replow >>> 40);
    b[9]  = (byte) (replow >>> 48);
    b[8]  = (byte) (replow >>> 56);

    b[7] = (byte) rephigh;
    b[6] = (byte) (rephigh >>>  8);
    b[5] = (byte) (rephigh >>> 16);
    b[4] = (byte) (rephigh >>> 24);
    b[3] = (byte) (rephigh >>> 32);
    b[2] = (byte) (rephigh >>> 40);
    b[1] = (byte) (rephigh >>> 48);
    b[0] = (byte) (rephigh >>> 56);

    return b;
  }

  private static int byteToInt(byte b) {
    return b < 0 ? 256 + b : b;
  }

  /**
   * Creates a new GUID object from a binary value.
   *
   * @return   The GUID object representing the binary value.
   */
  public static GUID fromBytes(byte[] b) throws GUIDFormatException {
    // Stricter than the constructor: exactly 16 bytes are required.
    if (b.length != 16) {
      throw new GUIDFormatException();
    }

    try {
      return new GUID(b);
    } catch (Exception e) {
      throw new GUIDFormatException(e.getMessage(), b);
    }
  }

  /**
   * Compares this GUID object to another GUID object.
   *
   * @return True if the input is equal to this object; false otherwise.
   */
  public boolean equals(GUID guid) {
    if (guid == null) {
      return false;
    }
    if (this == guid) {
      return true;
    }

    // Equal exactly when both 64-bit words match, consistent with hashCode.
    return (rephigh == guid.rephigh) && (replow == guid.replow);
  }

  public boolean equals(Object obj) {
    return obj instanceof GUID && equals((GUID) obj);
  }

  /**
   * returns a hash code for this GUID.
   *
   * @return Hash code for this object.
   */
  public int hashCode() {
    return (int) (rephigh ^ (rephigh >> 32) ^ replow ^ (replow >> 32));
  }

  /**
   * Returns the version of the GUID as an integer in the range
   * 0 - 15.
   *
   * @return The version of the GUID as an integer in the range
   *         0 - 15.
   */
  public int getVersion() {
    // The version nibble sits in bits 12-15 of rephigh.
    return (int) (rephigh >> 12) & 0x0f;
  }

  /**
   * Returns the variant of the GUID as an integer. This object
   * always represents a DCE GUID, which corresponds to the
   * variant number 2.
   *
   * @return The variant of the GUID (2).
   */
  public int getVariant() {
    return 2;
  }

  /**
   * Returns true if this object represents a nil GUID.
   *
   * @return True if this is a nil GUID, otherwise returns false
   */
  public boolean isNil() {
    return (rephigh == 0) && (replow == 0);
  }

  /**
   * Generates a GUID from the network address, the system time, and
   * a random seed.
   */
  private void genguidbytime() {

    long ts = gettimestamp();

    // Both words start at zero, so the fields can be OR-ed in.
    rephigh |= (long) VERSION_TIME << 12; // version 1

    // time_low
    rephigh |= ((ts & 0x00000000ffffffffL) << 32);

    // time_mid
    rephigh |= (ts & 0x0000ffff00000000L) >> 16;

    // time_hi
    rephigh |= (ts & 0x0fff000000000000L) >> 48;

    // clock seq. up'n low
    long clock_seq_rand = rand.nextInt(0x4000);
    replow |= (clock_seq_rand << 48);
    // Bit 63 marks the DCE variant.
    replow |= 0x8000000000000000L;

    // node
    replow |= nodeaddress;
  }

  /**
   * Generates a GUID as a name based UUID. The generated
   * UUID is fully deterministic.
   *
   * @param value  A <CODE>String</CODE> from which the
   *               GUID is to be generated.
   */
  private void genguidbyname(String value) {
    // Uses the platform default charset, so non-ASCII names can hash differently on differently
    // configured JVMs.
    genguidbyname(value.getBytes());
  }

  private void genguidbyname(byte[] value) {

    try { 
      // If MD5 is unavailable, the exception is swallowed and the GUID stays nil.
      MessageDigest md5 = MessageDigest.getInstance("MD5"); 

      byte digest[] = md5.digest(value);

      // convert to long and byte twiddling
      rephigh |= (0xffL & (long) digest[ 0]) << 56;
      rephigh |= (0xffL & (long) digest[ 1]) << 48;
      rephigh |= (0xffL & (long) digest[ 2]) << 40;
      rephigh |= (0xffL & (long) digest[ 3]) << 32;
      rephigh |= (0xffL & (long) digest[ 4]) << 24;
      rephigh |= (0xffL & (long) digest[ 5]) << 16;
      rephigh |= (0xffL & (long) digest[ 6]) << 8;
      rephigh |= 0xffL & (long) digest[ 7];
      replow |= (0xffL & (long) digest[ 8]) << 56;
      replow |= (0xffL & (long) digest[ 9]) << 48;
      replow |= (0xffL & (long) digest[10]) << 40;
      replow |= (0xffL & (long) digest[11]) << 32;
      replow |= (0xffL & (long) digest[12]) << 24;
      replow |= (0xffL & (long) digest[13]) << 16;
      replow |= (0xffL & (long) digest[14]) << 8;
      replow |= 0xffL & (long) digest[15];

      // Forces variant bits 62-63 to binary 10.
      replow &= 0x3fffffffffffffffL;
      replow |= 0x8000000000000000L;
      // Forces the version nibble to 3 (name based).
      rephigh &= 0xffffffffffff0fffL;
      rephigh |= 0x0000000000003000L;

    } catch (NoSuchAlgorithmException e) {
    }
  }

  /**
   * Generates a GUID of random bytes and version 4.
   */
  private void genguidbyrandom() {
    rephigh |= (long) VERSION_RANDOM << 12; // Version 4
    // The mask clears bits 12-15 so the random value cannot overwrite the version.
    rephigh |= rand.nextLong() & 0xffffffffffff0fffL;
    replow |= rand.nextLong() & 0x3fffffffffffffffL;
    replow |= 0x8000000000000000L;
  }

  /**
   * Finds the host's IEEE 802 address. First attempts to read the system
   * property "ieee802.address" in the form of six two-digit hex values
   * separated by single characters, e.g.
   *
   * 00:0B:2B:0B:78:0F
   *
   * If this fails, the host's IP address is used to generate
   * a random node address. If this fails as well, a random
   * address generated.
   *
   * @return The host's IEEE 802 address.
   */
  private static long getnodeaddress() {
    // try system property
    try {
      String nodestr = System.getProperty("ieee802.address");
      // Parses chars 0-1, 3-4, 6-7, 9-10, 12-13 and 15-16; the separator characters are not
      // checked.
      if (nodestr != null && nodestr.length() == 17) { // 12 hex digits plus 5 separators
        long node  = Long.parseLong(nodestr.substring(0, 2), 16) << 40 |
                     Long.parseLong(nodestr.substring(3, 5), 16) << 32 |
                     Long.parseLong(nodestr.substring(6, 8), 16) << 24 |
                     Long.parseLong(nodestr.substring(9, 11), 16) << 16 | 
                     Long.parseLong(nodestr.substring(12, 14), 16) << 8  |  
                     Long.parseLong(nodestr.substring(15, 17), 16);
        return node;
      }
    } catch (Exception e) {
      // some (embedded) VMs may thrown an exception here
    }

    // try internet address
    try {
      byte[] ipaddr = InetAddress.getLocalHost().getAddress();
      // Bit 47 is set, bits 32-46 are random, and the four IPv4 bytes fill bits 0-31.
      long node = 0x0000800000000000L | ((long) rand.nextInt(0x00007fff) << 32) | ((long) (0xff & ipaddr[0]) << 24) |  ((long) (0xff & ipaddr[1]) << 16) | ((long) (0xff & ipaddr[2]) << 8) | (0xff & ipaddr[3]);
      return node;
    } catch (Exception e) {}

    // random number          
    return 0x0000800000000000L | (rand.nextLong() & 0x00007fffffffffffL);
  }

  /**
   * This will generate a unique time stamp.
   */

  private long gettimestamp() {
    // time is measured in tenths of microseconds since Oct 15 1582
    // which is an offset of 12219292800000 milliseconds to Jan 1 1970
    long t;
    // For example, t = 0 gives 12219292800000 * 10000 = 122192928000000000. The mask keeps 60 bits
    // for time_low, mid and hi.
    long mycount;

    t = System.currentTimeMillis();

    // Calls within the same millisecond get increasing counts added to the 100 ns value, so they
    // stay distinct.
    synchronized (classLock) {
      if (t != ltime) {
        ltime = t;
        lcount = 0;
        mycount = 0;
      } else {
        mycount = ++lcount;
      }
    }

    // convert to units of 100 nanoseconds
    return ((t + 12219292800000L) * 10000L + mycount) & 0x0fffffffffffffffL;
  }

  /**
   * Returns the time stamp (milliseconds since Jan 1 1970)
   * for this UUID or 0 if this is not a timestamp-UUID.
   */
  public long getTimestamp() {
    // Non-time GUIDs return 0, so 0 is ambiguous with a time GUID from exactly that instant.
    if (getVersion() != 1) return 0;

    // Reverses the field shuffle in genguidbytime, then converts 100 ns units back to milliseconds
    // since 1970.
    long t =     (rephigh >> 32) & 0xffffffffL
             | (rephigh << 16) & 0x0000ffff00000000L
             | (rephigh << 48) & 0x0fff000000000000L;

    return t / 10000L - 12219292800000L;
  }

  /**
   * Returns the clock sequence of a time stamp-UUID.
   */
  public int getClockSeq() {
    // The clock sequence is bits 48-61 of replow, below the two variant bits.
    return (int)((replow & 0x3FFF000000000000L) >> 48);
  }

  /**
   * Returns a new GUID object from string representation.
   *
   * @param guid   GUID in string representation.
   *
   * @return    The GUID corresponding to the input string.
   */
  public static GUID parseGUID(String guid) throws GUIDFormatException {
    // Relies on fixed positions: 0-7, 9-12, 14-17, 19-22 and 24-35; hyphen characters are not
    // checked.
    if (guid.length() != 36) {
      throw new GUIDFormatException("GUID too short", guid);
    }
    try {
      // Starts from a nil GUID so the parsed fields can be OR-ed into zero words.
      GUID g = new GUID(0);
      g.rephigh |= Long.parseLong(guid.substring(0, 8), 16) << 32 |
                   Long.parseLong(guid.substring(9, 13), 16) << 16 |
                   Long.parseLong(guid.substring(14, 18), 16);
      g.replow  |= Long.parseLong(guid.substring(19, 23), 16) << 48 |
                   Long.parseLong(guid.substring(24, 36), 16);
      return g;
    } catch (Exception e) {
      throw new GUIDFormatException(e.getMessage(), guid);
    }
  }

  /**
   * Returns a new GUID object from hex string representation.
   *
   * @param guid   GUID in hex string representation.
   *
   * @return    The GUID corresponding to the input string.
   */
  public static GUID parseHexGUID(String guid) throws GUIDFormatException {
    // Despite the message, any length other than 32 is rejected, including longer input.
    if (guid.length() != 32) {
      throw new GUIDFormatException("GUID too short", guid);
    }
    try {
      GUID g = new GUID(0);
      g.rephigh |= Long.parseLong(guid.substring(0, 8), 16) << 32 |
                   Long.parseLong(guid.substring(8, 16), 16);
      g.replow  |= Long.parseLong(guid.substring(16, 24), 16) << 32 |
                   Long.parseLong(guid.substring(24, 32), 16);
      return g;
    } catch (Exception e) {
      throw new GUIDFormatException(e.getMessage(), guid);
    }
  }
}
