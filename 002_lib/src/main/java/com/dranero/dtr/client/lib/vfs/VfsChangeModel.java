package com.dranero.dtr.client.lib.vfs;

/**
 * this enumeration defines in particular used parameter of workspaces and folder items.
 * 
 * @see IVfsRepository#createUnversionedFolderItem(String, String, VfsChangeModel)
 * 
 * @see IVfsWorkspace#getChangeModel()
 * @see IVfsUnversionedFolderItem#getChangeModel()
 * @see IVfsVersionedFolderItem#getChangeModel()
 * @see IVfsVersion#getChangeModel()
 * 
 * 
 * 
 * 
 */
public class VfsChangeModel
{
  private final String m_name;

  /**
   * With a private constructor, XCM, UCM and UNKNOWN_CM are the only instances, so results of
   * getChangeModel can be compared with ==.
   */
  private VfsChangeModel( String name )
  {
    m_name = name;
  }

  public String toString()
  {
    return m_name;
  }

  // ~ static fields/initializers
  // ---------------------------------------------

  /**
   * XCM change model.
   */
  public static final VfsChangeModel XCM = new VfsChangeModel( "XCM" );

  /**
   * UCM change model.
   */
  public static final VfsChangeModel UCM = new VfsChangeModel( "UCM" );

  /**
   * Unknown change model, return value to identify other repositories but DTR without throwing type unsupported exception.
   */

  public static final VfsChangeModel UNKNOWN_CM = new VfsChangeModel( "UNKNOWN_CM" );
}
