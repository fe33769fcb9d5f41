package com.dranero.dtr.client.lib.deltavlib.xcm;

/**
 * The response for a command.
 *
 */

public interface ICommandResponse
{

   /**
    * Gives the source command of this response.
    * @return          the source command of this response.
    */
    public ICommand getCommand ();

  /** Checks whether the command was executed successfully.
   * @return true if the command succeeded, false if a failure response was returned
   */
  public boolean successful();

  /**
   * Returns the status text of the failure response
   * @return  the status message of this response such as "optimistic lock failure" respectively "". Never null.
   */
  public String getFailureMessage();

  /**
   * Returns the status code of this response.
   * @return  the status code of this response such as:
   * 200  OK
   * 201  Created
   * 401  Unauthorised
   * 204  No content (OK)
   * 202  OK accepted, will be executed asynchronously or integrated in a transaction in a later point in time
   * 409  Conflict, performed variable binding with non existing variable
   * 403  Forbidden, manipulation on a resource that does not exists
   * 400  Bad Request, binding selection containing new and old resources mixed
   * 412  Precondition Failed, This one is used by the DC library to signal an optimistic locking error.
   * 405  Method Not Allowed, binding modification in a command group containing multiple copies of an object
   * 424  Failed Dependency, In a Propagation of an Activity if the predecessor from a version is missing in the target workspace.
   * 404  This occurs e.g. when a new workspace shall be formed from an old one with unmeasurable endDates etc.
   * 500  Internal Server Error, too costly submitted commands (FLC protection). Or general problems where the user has nothing to do but call support.
   * 501  Not implemented. The client tool uses a functionality that the server has not yet implemented.
   * 503  Service unavailable, currently the atomator has not been started an can not perform an operation.
   * 504  Server gateway timeout. A network problem between client and server occured. Can occur even if the operation is still in process on server side.
   * @see HttpServletResponse
   */
  public int getStatusCode();

  /**
   * Gets the status message of this response.
   * @return  the status message of this response such as "optimistic lock failure". Never null.
   */
  public String getStatusMessage();


}
