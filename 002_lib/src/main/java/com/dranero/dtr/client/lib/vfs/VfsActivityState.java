package com.dranero.dtr.client.lib.vfs;

/**
 * defines the different modes when invoking either {@link IVfsWorkspace#getActivities(VfsActivityState)} or
 * {@link IVfsWorkspace#getOpenActivities(String)} or {@link IVfsWorkspace#getClosedActivities(String)} methods.
 * 
 * 
 * 
 * 
 */
public class VfsActivityState
{
  private final String m_name;

  /**
   * With a private constructor, OPEN and CLOSED are the only instances, which are the two values
   * getActivities accepts.
   */
  private VfsActivityState( String name )
  {
    m_name = name;
  }

  public String toString()
  {
    return m_name;
  }

  /**
   * considers only open activities.
   * 
   * @see IVfsWorkspace#getActivities(VfsActivityState)
   */
  public static final VfsActivityState OPEN = new VfsActivityState( "OPEN" );

  /**
   * considers only closed activities.
   * 
   * @see IVfsWorkspace#getActivities(VfsActivityState)
   */
  public static final VfsActivityState CLOSED = new VfsActivityState( "CLOSED" );
}
