package com.dranero.dtr.client.lib.util;

/**
 * Measures time from the latest start() call; each elapsed method reports that interval in its own
 * unit.
 */
public interface Timer {
  /**
   * Must be called before any elapsed method to set the reference point.
   */
  void start();

  /**
   * Returns the elapsed time in nanoseconds. The execution time is
   * calculated cunsequently via the start() method and the elapsedXXXX()
   * methods. 
   * @return the elapsed time in nanoseconds
   */
  long elapsedNanos();

  /**
   * Returns the elapsed time in microseconds. The execution time is
   * calculated cunsequently via the start() method and the elapsedXXXX()
   * methods. 
   * @return the elapsed time in microseconds
   */
  long elapsedMicros();

  /**
   * Returns the elapsed time in milliseconds. The execution time is
   * calculated cunsequently via the start() method and the elapsedXXXX()
   * methods. 
   * @return the elapsed time in milliseconds
   */
  long elapsedMillis();

  /**
   * Returns a string representation of the elapsed time including number
   * representation and unit. The execution time is
   * calculated cunsequently via the start() method and the elapsedXXXX()
   * methods. 
   * @return a string representation of the elapsed time
   */
  String getElapsedTime();
}
