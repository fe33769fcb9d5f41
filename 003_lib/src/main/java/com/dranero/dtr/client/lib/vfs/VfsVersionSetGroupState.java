/*
 * The two states of a version set group, OPEN and CLOSED, each pairing an upper-case name with
 * lower-case text.
 */
package com.dranero.dtr.client.lib.vfs;

import com.dranero.dtr.client.lib.util.BaseEnum;

public class VfsVersionSetGroupState extends BaseEnum
{
  private VfsVersionSetGroupState( String name, String text )
  {
    super( name, text );
  }

  public static final VfsVersionSetGroupState OPEN =
    new VfsVersionSetGroupState( "OPEN", "open" );
  public static final VfsVersionSetGroupState CLOSED =
    new VfsVersionSetGroupState( "CLOSED", "closed" );

}
