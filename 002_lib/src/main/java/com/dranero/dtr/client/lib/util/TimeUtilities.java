package com.dranero.dtr.client.lib.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** Utility methods for dealing with timestamps. */
public final class TimeUtilities {

  /** Prevents instantiation. */
  private TimeUtilities() {
  }

  /**
   * "SSS" prints the milliseconds as three zero-padded digits, which toUrlTimeString then trims.
   */
  private static final DateFormat GMT_DATE_FORMAT_WITH_MILLIS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"); // NON-NLS-1
  static {
    // Pinned to GMT so the result does not depend on the JVM's default time zone.
    GMT_DATE_FORMAT_WITH_MILLIS.setTimeZone(TimeZone.getTimeZone("GMT")); // NON-NLS-1
  }

  public static String toUrlTimeString(Date date) {
    // Strip trailing zeros of the milliseconds, but keep at least ".0"
    String mayContainTrailingZeros;
    synchronized (GMT_DATE_FORMAT_WITH_MILLIS) {
      mayContainTrailingZeros = GMT_DATE_FORMAT_WITH_MILLIS.format(date);
    }
    // The fraction ends in at least one digit, so stripping stops at the dot. For example ".120"
    // becomes ".12", and ".000" becomes ".".
    while (mayContainTrailingZeros.endsWith("0")) { // NON-NLS-1
      mayContainTrailingZeros = mayContainTrailingZeros.substring(0, mayContainTrailingZeros.length() - 1);
    }
    if (mayContainTrailingZeros.endsWith(".")) { // NON-NLS-1
      return mayContainTrailingZeros.concat("0"); // NON-NLS-1
    }
    return mayContainTrailingZeros;
  }

  /**
   * Always finds a dot because toUrlTimeString keeps at least ".0", so this returns the time
   * without its fraction.
   */
  public static String toTimeString(Date date) {
    String withMills = toUrlTimeString(date);
    int lastDot = withMills.lastIndexOf('.');
    return withMills.substring(0, lastDot);
  }
}
