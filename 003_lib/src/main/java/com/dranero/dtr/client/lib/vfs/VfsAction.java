/*
 * Abstract base for the activity, collision and folder-item action classes, passing a name and
 * optional text to BaseEnum.
 */
package com.dranero.dtr.client.lib.vfs;

import com.dranero.dtr.client.lib.util.BaseEnum;

public abstract class VfsAction extends BaseEnum
{
  public VfsAction( String name )
  {
    super( name );
  }

  public VfsAction( String name, String text )
  {
    super( name, text );
  }



} // END of class VfsAction
