package com.dranero.dtr.client.lib.vfs.config.impl;

import com.dranero.dtr.client.lib.util.PathUtilities;
import com.dranero.dtr.client.lib.vfs.VfsFilterType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

class FilterManager
{
  /**
   * Orders map keys by their string form, which for the String path keys is plain lexicographic
   * order; subMap range queries below depend on this.
   */
  private final Comparator _comparator = new Comparator()
  {
    public int compare( Object first, Object second )
    {
      return first.toString().compareTo( second.toString() );
    }
  };

  private final SortedMap _includes = new TreeMap( _comparator );
  private final SortedMap _readonlies = new TreeMap( _comparator );
  private final SortedMap _excludes = new TreeMap( _comparator );

  /**
   * Cache from folder path (with trailing separator) to its relevant filters; it must be cleared
   * whenever a filter is added.
   */
  private final Map _folderFiltersByPath = new HashMap();

  FilterManager()
  {
  }

  /**
   * A path can hold one filter per type at the same time; adding the same path and type again
   * replaces the earlier filter.
   */
  void add( FolderFilter folderFilter )
  {
    SortedMap folderFiltersForCorrespondingFilterType;

    if( folderFilter.filterType == VfsFilterType.INCLUDE )
    {
      folderFiltersForCorrespondingFilterType = _includes;
    }
    else if( folderFilter.filterType == VfsFilterType.READONLY )
    {
      folderFiltersForCorrespondingFilterType = _readonlies;
    }
    else if( folderFilter.filterType == VfsFilterType.EXCLUDE )
    {
      folderFiltersForCorrespondingFilterType = _excludes;
    }
    else
    {
      throw new IllegalArgumentException( "Unknown filter type" );
    }

    // --- initialize caches ---
    // => we have to clean it now,
    //    because we will replace one entry

    _folderFiltersByPath.clear();

    // --- add ! ---

    String filterPath = PathUtilities.assureTrailingSeparator(folderFilter.filterPath, PathUtilities.REMOTE_FILESERVICE);

    // The key gets the trailing separator so that a "/a" key and a "/a/" key map to the same
    // entry.
    folderFiltersForCorrespondingFilterType.put( filterPath, folderFilter );
 }

  /**
   * No relevant filter means INCLUDE, one filter gives its own type, and several give READONLY.
   * For example, with EXCLUDE /a/ and INCLUDE /a/b/, folder /a/ has two relevant filters and
   * becomes READONLY, /a/c/ keeps only the exclude and becomes EXCLUDE, and /a/b/x/ inherits an
   * empty set and becomes INCLUDE.
   */
  VfsFilterType getAccessType( String remoteFolderPath )
  {
    VfsFilterType accessType = null;

    FolderFilter[] folderFilters = getFolderFilters( remoteFolderPath );

    switch( folderFilters.length )
    {
      case 0:
      {
        accessType = VfsFilterType.INCLUDE;
        break;
      }
      case 1:
      {
        accessType = folderFilters[ 0 ].filterType;
        break;
      }
      default:
      {
        accessType = VfsFilterType.READONLY;
        break;
      }
    }

    return accessType;
  }

  /**
   * Goal is to return a list of those folder filters that are *relevant* for the
   * given folder path. Results are cached per path.
   */
  private FolderFilter[] getFolderFilters( String remoteFolderPath )
  {
    FolderFilter[] folderFilters = null;

    if( remoteFolderPath == null )
    {
      // A null path yields no filters and is not cached.
      return new FolderFilter[ 0 ];
    }
    else
    {
      remoteFolderPath = PathUtilities.assureTrailingSeparator( remoteFolderPath, PathUtilities.REMOTE_FILESERVICE );
    }

    folderFilters = ( FolderFilter[] ) _folderFiltersByPath.get( remoteFolderPath );

    if( folderFilters == null )
    {
      FolderFilter folderInclude = ( FolderFilter ) _includes.get( remoteFolderPath );
      FolderFilter folderReadOnly = ( FolderFilter ) _readonlies.get( remoteFolderPath );
      FolderFilter folderExclude = ( FolderFilter ) _excludes.get( remoteFolderPath );

      // firstly we check the folder itself for includes and readonlies
      // - which always overwrite

      // *** attention ***
      // *** it is NOT a tree in that way ! ***
      // !!! a folder inside a filter'd folder may be included further down the tree again !!!

      if( folderInclude != null )
      {
        // we have an concrete include filter that always has the effect to show everything underneath fine

        folderFilters = new FolderFilter[ 0 ];
      }
      else if( folderReadOnly != null )
      {
        // we have an concrete readonly filter that always has the effect to show everything underneath readonly

        folderFilters = new FolderFilter[] {
            folderReadOnly
        };
      }
      else if( folderExclude != null )
      {
        // we have an exclude filter directly corresponding to the given folder path;
        // include and readonly filters below it are relevant as well

        ArrayList folderFiltersAsList = new ArrayList();
        folderFiltersAsList.add( folderExclude );
        folderFiltersAsList.addAll( _includes.subMap( remoteFolderPath, remoteFolderPath + '\uFFFF' ).values() );
        folderFiltersAsList.addAll( _readonlies.subMap( remoteFolderPath, remoteFolderPath + '\uFFFF' ).values() );

        folderFilters = ( FolderFilter[] ) folderFiltersAsList.toArray( new FolderFilter[ folderFiltersAsList.size() ] );
      }

      // if we did not get an include or readonly filter for the given folder path
      // the set may only decrease from the parent path's set

      if( folderFilters == null )
      {
        // try to find the parents

        folderFilters = getFolderFilters( PathUtilities.getParentPath( remoteFolderPath, PathUtilities.REMOTE_FILESERVICE, false ) );

        // first adapt to the required folder path

        ArrayList folderFiltersAsList = new ArrayList( folderFilters.length );
        // The filters relevant to the parent are narrowed to this folder. A readonly filter at /r/
        // is kept for /r/x/ because "/r/x/" starts with "/r/".
        for( int i = 0; i < folderFilters.length; ++i )
        {
          FolderFilter folderFilter = folderFilters[ i ];
          if( folderFilter.filterType == VfsFilterType.EXCLUDE )
          {
            // exclude always is added because it has dominance over anything below it

            folderFiltersAsList.add( folderFilter );
          }
          else if( folderFilter.filterPath.startsWith( remoteFolderPath ) )
          {
            // filters below the current folder stay relevant

            folderFiltersAsList.add( folderFilter );
          }
          else if( folderFilter.filterType == VfsFilterType.READONLY && remoteFolderPath.startsWith( PathUtilities.assureTrailingSeparator( folderFilter.filterPath, PathUtilities.REMOTE_FILESERVICE ) ) )
          {
            // a readonly filter above the current folder still applies to it

            folderFiltersAsList.add( folderFilter );
          }
        }

        folderFilters = ( FolderFilter[] ) folderFiltersAsList.toArray( new FolderFilter[ folderFiltersAsList.size() ] );
      }

      // now possibly add to the table for later performance reasons

      _folderFiltersByPath.put( remoteFolderPath, folderFilters );
    }

    return folderFilters;
  }

  /**
   * Excludes come first, then readonlies, then includes, each in path order.
   */
  Iterator filters()
  {
    ArrayList folderFilters = new ArrayList( _excludes.size() + _readonlies.size() + _includes.size() );
    folderFilters.addAll( _excludes.values() );
    folderFilters.addAll( _readonlies.values() );
    folderFilters.addAll( _includes.values() );
    return folderFilters.iterator();
  }

  int getFilterCount()
  {
    return _excludes.size() + _readonlies.size() + _includes.size();
  }

  void removeFilters( Class folderFilterClass )
  {
    _folderFiltersByPath.clear();
    removeFilters( folderFilterClass, _includes );
    removeFilters( folderFilterClass, _readonlies );
    removeFilters( folderFilterClass, _excludes );
  }

  /**
   * Only exact class matches are removed; subclasses of the given class are kept.
   */
  private void removeFilters( Class folderFilterClass, Map _folderFilters )
  {
    Iterator it = _folderFilters.entrySet().iterator();
    while( it.hasNext() )
    {
      Map.Entry entry = ( Map.Entry ) it.next();

      if( entry.getValue().getClass().equals( folderFilterClass ) )
      {
        it.remove();
      }
    }
  }

}
