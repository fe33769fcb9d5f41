package com.dranero.dtr.client.lib.vfs;

import com.dranero.dtr.client.lib.deltavlib.xcm.VersionRelationType;

import java.util.Hashtable;

/**
 * This class stands for different types of version relations.
 * VFS prepreters and user of Vfs users the interface version.
 * If it is necessary to convert the given interface version to its
 * repository specific instance we call the method getRelationType(version).
 */
public final class VfsVersionRelationType
{
  /**
   * This string is both the key in NAME_TO_TYPE and the result of toString().
   */
  private final String m_xcmName;

  private VfsVersionRelationType( String name )
  {
    m_xcmName = name;
    // Every constant registers itself here during class initialisation. A duplicate name would
    // replace the earlier entry, and lookup would then return the later constant.
    NAME_TO_TYPE.put( m_xcmName, this );
  }

  public String toString()
  {
    return m_xcmName;
  }

  /**
   * Must stay declared above all the constants. Static fields initialise in textual order, so a
   * constant placed above this line would hit a null map in its constructor.
   */
  private final static  Hashtable NAME_TO_TYPE = new Hashtable(); 
  
  /**
   * Returns a VfsVersionRelationType corresponding to the given parameter.
   */
  public static VfsVersionRelationType
  getRelationType( final VersionRelationType type )
  {
    // Maps by getName() onto the names below, e.g. "predSucc" gives PRED_SUCC. Returns null for a
    // name with no constant, and throws NullPointerException if type is null.
    return ( VfsVersionRelationType )
    VfsVersionRelationType.NAME_TO_TYPE.get( type.getName() );
  }

  /**
   * The elements of the version history are pairs of resource and version id,
   * in which the resource id is the same in all pairs and the version ids
   * 'A' and 'B' are in resp. 'A' precedes 'B' in the version history
   * predecessor-successor relation. Virtual versions may intervene between
   * 'A' and 'B'.
   */
  public static final VfsVersionRelationType PRED_SUCC =
    new VfsVersionRelationType( "predSucc" );

  /**
   * 'A' and 'B' are of above type, but they have different resources, and their
   * resp. resources are in a parent-child relationship.
   */
  public static final VfsVersionRelationType BRANCH =
    new VfsVersionRelationType( "branch" );

  /**
   * This is a case of implicit merge, in which 'B' is the common ancestor of
   * 'A' and 'B'. Virtual versions may follow 'B'.
   */
  public static final VfsVersionRelationType MERGE =
    new VfsVersionRelationType( "merge" );

  /**
   * This is a case of implicit discard merge.
   */
  public static final VfsVersionRelationType DISCARD_MERGE =
    new VfsVersionRelationType( "discardMerge" );

  /**
   * EDIT_MERGE, COPY_MERGE and EQUALS have no doc, but they are looked up by name in the same way
   * as the others.
   */
  public static final VfsVersionRelationType EDIT_MERGE =
    new VfsVersionRelationType( "editMerge" );

  public static final VfsVersionRelationType COPY_MERGE =
    new VfsVersionRelationType( "copyMerge" );

  /**
   * This relation points to the colliding version; it is a leg of a fork,
   * which leg ends with the successor element of the version where the
   * collision happened.Other relation types can be decided after
   * excluding the PRED_SUCC_COLLISION relation.
   */
  public static final VfsVersionRelationType PRED_SUCC_COLLISION =
    new VfsVersionRelationType( "collision-predSucc" );

  /**
   * version history cycle that happened because 'A' precedes 'B' in the DAG of
   * the version history, but they are in local's colliding loop, which is a
   * walk in the local graph on the successor arcs from 'B' through the local
   * differences till an intermediate version that points to 'A' either as
   * predecessor or as ancestor (not necessarily immediate of course)
   */
  public static final VfsVersionRelationType CYCLIC_MERGE_COLLISION =
    new VfsVersionRelationType( "collision-cyclicMerge" );

  public static final VfsVersionRelationType EQUALS =
    new VfsVersionRelationType( "equals" );
} // end of class VfsVersionRelationType
