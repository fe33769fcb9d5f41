package com.dranero.dtr.client.lib.macro;

/**
 * This status interface is used to describe results of command or line based operation execution.
 * 
 */
public interface IStatus {

  /**
   * Status severity control; this value indicates that no severity has been defined for a sub-section.
   */
  static final int NONE = -1;

  /**
   * Status severity constant (value 0) indicating this status represents an error.
   */
  public static final int ERROR = 0;

  /**
   * Status type severity (value 1) indicating this status represents a warning.
   */
  public static final int WARNING = 1;

  /**
   * Status severity constant (value 2) indicating this status represents the nominal case.
   */
  public static final int OK = 2;

  /**
   * Status severity constant (value 3) indicating this status represents a informational message.
   */
  public static final int INFO = 3;

  /**
   * Status severity constant (value 4) indicating this status represents a cancel message.
   */
  public static final int CANCEL = 4;
}
