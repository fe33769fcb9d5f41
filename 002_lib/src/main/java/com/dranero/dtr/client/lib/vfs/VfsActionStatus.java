/*
 * Fixed set of status values for recorded client actions, split into outcome values and log-level
 * values; the private constructor means only the constants below ever exist, and since equals is
 * not overridden, comparisons work by reference.
 */
package com.dranero.dtr.client.lib.vfs;

public class VfsActionStatus
{
  public static final VfsActionStatus SUCCEEDED = new VfsActionStatus( "SUCCEEDED" );
  public static final VfsActionStatus SKIPPED = new VfsActionStatus( "SKIPPED" );
  public static final VfsActionStatus SKIPPED_BUT_WARN = new VfsActionStatus( "SKIPPED" );
  public static final VfsActionStatus INTERRUPTED = new VfsActionStatus( "INTERRUPTED" );
  public static final VfsActionStatus FAILED = new VfsActionStatus( "FAILED" );
  public static final VfsActionStatus PENDING = new VfsActionStatus( "PENDING" );

  /**
   * Log-level values; their printed text is the severity word, such as WARNING for WARN_LOG.
   */
  public static final VfsActionStatus PLAIN_LOG = new VfsActionStatus( "MESSAGE" );
  public static final VfsActionStatus INFO_LOG = new VfsActionStatus( "INFO" );
  public static final VfsActionStatus WARN_LOG = new VfsActionStatus( "WARNING" );
  public static final VfsActionStatus ERROR_LOG = new VfsActionStatus( "ERROR" );

  private final String m_name;

  private VfsActionStatus( String name )
  {
    m_name = name;
  }

  public String toString()
  {
    return m_name;
  }

}
