package com.dranero.dtr.client.eclipse.ui;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the package and component names out of a line of the command output view. The library
 * names repository items there by their paths, as in "A.java   (/ws/pkg/comp/A.java)": the first
 * path of the line is taken as ".../package/component/item".
 */
class GraphPattern {

  /** A path: a slash and everything up to the next blank, parenthesis or quote. */
  private static final Pattern PATH = Pattern.compile("/[^\\s()\"]+");

  /**
   * Returns {package, component}: the two path segments before the last one. With only two
   * segments the first is the package and the component is null. A line without a path, or whose
   * path has a single segment, gives null. The leading blank of a row does not matter.
   */
  String[] parseMessages(String message) {
    Matcher matcher = PATH.matcher(message);
    if (!matcher.find())
      return null;
    String[] segments = matcher.group().substring(1).split("/");
    int n = segments.length;
    if (n < 2)
      return null;
    if (n == 2)
      return new String[] {segments[0], null};
    return new String[] {segments[n - 3], segments[n - 2]};
  }
}
