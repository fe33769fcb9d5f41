/*
 * Holds one folder filter: a remote path and its filter type. The path is stored with a trailing
 * separator, and equality and hashing use only that path.
 */
package com.dranero.dtr.client.lib.vfs.config.impl;

import com.dranero.dtr.client.lib.util.PathUtilities;
import com.dranero.dtr.client.lib.vfs.VfsFilterType;
import com.dranero.dtr.client.lib.vfs.config.IFilter;

class FolderFilter implements IFilter
{
  final String filterPath;
  final VfsFilterType filterType;

  public String getFilterPath()
  {
    return PathUtilities.preventTrailingSeparator( filterPath, PathUtilities.REMOTE_FILESERVICE );
  }

  public VfsFilterType getFilterType()
  {
    return filterType;
  }

  FolderFilter( String filterPath, VfsFilterType filterType )
  {
    if( filterPath == null
        ||
        filterType == null
      )
    {
      throw new IllegalArgumentException( "Filterpath and filter type must be non-null" );
    }

    // The trailing separator makes startsWith checks against other folder paths match whole folder
    // names. getFilterPath strips the separator again for callers.
    this.filterPath = PathUtilities.assureTrailingSeparator( filterPath, PathUtilities.REMOTE_FILESERVICE );
    this.filterType = filterType;
  }

  public boolean equals( Object obj )
  {
    if( this == obj )
    {
      return true;
    }
    else if( !( obj instanceof FolderFilter ) )
    {
      return false;
    }

    FolderFilter other = ( FolderFilter ) obj;
    // The type is ignored here, so an include filter and an exclude filter on the same path are
    // equal.
    return this.filterPath.equals( other.filterPath );
  }

  public int hashCode()
  {
    return filterPath.hashCode();
  }

  public String toString()
  {
    return filterType.toString() + ' ' + filterPath;
  }

}
