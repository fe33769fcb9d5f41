/*
 * Fixed set of actions for resolving an integration collision. Each is a single shared instance,
 * created once from a name only.
 */
package com.dranero.dtr.client.lib.vfs;

public class VfsActionOnCollision extends VfsAction
{
  /**
   * Private, so the four constants below are the only instances and callers compare against them.
   */
  private VfsActionOnCollision( String name )
  {
    // Passes only the name, so no display text is set here.
    super( name );
  }

  /** see <code>IVfsIntegrateCollision.unCheckout(VfsActionOnCollision)</code>.*/
  public static final VfsActionOnCollision
    UNCHECKOUT_COLLIDING_VERSION = 
      new VfsActionOnCollision("UNCHECKOUT_COLLIDING_VERSION");

  /** see <code>IVfsIntegrateCollision.unCheckout(VfsActionOnCollision)</code>.*/
  public static final VfsActionOnCollision
    ACCEPT_COLLIDING_VERSION = 
      new VfsActionOnCollision("ACCEPT_COLLIDING_VERSION");


  /** see <code>IVfsIntegrateCollision.unCheckout(VfsActionOnCollision)</code>.*/
  public static final VfsActionOnCollision
    DISCARD = 
      new VfsActionOnCollision("DISCARD");


  /** see <code>IVfsIntegrateCollision.createAndCheckout()</code>.*/
 public static final VfsActionOnCollision
    CREATE_AND_CHECKOUT_MERGE_VERSION = 
      new VfsActionOnCollision("CREATE_AND_CHECKOUT_MERGE_VERSION");

} // end class
