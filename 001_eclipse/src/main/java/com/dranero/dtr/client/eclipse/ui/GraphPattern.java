package com.dranero.dtr.client.eclipse.ui;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the package and component names out of a line of the command output view. The library
 * names repository items there by their paths, as in "GET /dtr/ws/demo/dev/src/a.txt -> ...": the
 * first path of the line is taken as ".../package/component", the component being the item the
 * line names (MyModel finds the folder holding the package).
 */
class GraphPattern {

  /** A path: a slash and everything up to the next blank, parenthesis or quote. */
  private static final Pattern PATH = Pattern.compile("/[^\\s()\"]+");

  /**
   * Returns the first path of the line, or null if it has none.
   */
  static String getPath(String message) {
    Matcher matcher = PATH.matcher(message);
    return matcher.find() ? matcher.group() : null;
  }

  /**
   * Returns {package, component}: the last two path segments. A line without a path, or whose
   * path has a single segment, gives null. The leading blank of a row does not matter.
   */
  String[] parseMessages(String message) {
    String path = getPath(message);
    if (path == null)
      return null;
    String[] segments = path.substring(1).split("/");
    int n = segments.length;
    if (n < 2)
      return null;
    return new String[] {segments[n - 2], segments[n - 1]};
  }
}
