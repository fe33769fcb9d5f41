/*
 * Small string helpers: emptiness and last-character checks, a single-wildcard match, and array
 * concatenation; most treat null like an empty string, but stripLastCharacter throws on both.
 */
package com.dranero.dtr.client.lib.util;

public final class StringUtilities {
  public final static String EMPTY_STRING = ""; // NON-NLS-1 (this is an empty string - no need to translate it)

  public static boolean isEmpty(String s) {
    return s == null || s.length() == 0;
  }

  public static String stripLastCharacter(String s) {
    if (s == null || s.length() == 0) {
      throw new IllegalArgumentException("Can't strip last character from empty string");
    }
    return s.substring(0, s.length() - 1);
  }

  public static boolean endsWith(String s, char c) {
    if (s == null || s.length() == 0) {
      return false;
    }
    return s.charAt(s.length() - 1) == c;
  }

  public static boolean matchesWithAtmostOneStar(String pattern, String specimen) {
    if (specimen == null) {
      return (pattern == null);
    }
    if (pattern == null) {
      return false;
    }
    // With a star, the specimen must start with the text before it, end with the text after it,
    // and be long enough that the two parts cannot overlap; for example "a*a" matches "aa" and
    // "aba" but not "a". Only the first star is a wildcard, and any later star must match
    // literally.
    int anyregion = pattern.indexOf('*');
    if (anyregion >=0) {
      return specimen.length() >= pattern.length() - 1
          && specimen.startsWith(pattern.substring(0, anyregion)) && specimen.endsWith(pattern.substring(anyregion+1));
    }
    return specimen.equals(pattern);
  }

  /** 
   * Copies two arrays stringArray1 and stringArray2 into a new arrays of length 
   * (stringArray1.length + stringArray2.length).
   */
  public static String[] concatenateStringArrays(String[] stringArray1, String[] stringArray2) {
      // A null array in either argument throws NullPointerException here.
      String[] result = new String[stringArray1.length + stringArray2.length];
      System.arraycopy(stringArray1, 0, result, 0, stringArray1.length);
      System.arraycopy(stringArray2, 0, result, stringArray1.length, stringArray2.length);
      return result;
  }
}
