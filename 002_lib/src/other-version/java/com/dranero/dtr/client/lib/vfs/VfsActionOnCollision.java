/*
 * Type-safe set of the four actions that can be taken on an integrate collision; the private
 * constructor keeps the values to these constants, each printing its own field name, and equality
 * is by reference.
 */
package com.dranero.dtr.client.lib.vfs;

public class VfsActionOnCollision
{
  String m_name;

  private VfsActionOnCollision( String name )
  {
    this.m_name = name;
  }

  public String toString()
  {
    return this.m_name;
  }

  public static final VfsActionOnCollision UNCHECKOUT_COLLIDING_VERSION = new VfsActionOnCollision( "UNCHECKOUT_COLLIDING_VERSION" );
  public static final VfsActionOnCollision ACCEPT_COLLIDING_VERSION = new VfsActionOnCollision( "ACCEPT_COLLIDING_VERSION" );
  public static final VfsActionOnCollision DISCARD = new VfsActionOnCollision( "DISCARD" );
  public static final VfsActionOnCollision CREATE_AND_CHECKOUT_MERGE_VERSION = new VfsActionOnCollision( "CREATE_AND_CHECKOUT_MERGE_VERSION" );

}
