package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;

/**
 * <br>
 * This is a stateless workspace activity command interface.<br>
 */
public interface ICommand
{

  /**
   * Executes the command using the given connection. If this command is a transactional command, the command will be
   * executed only when committed by a command group commit.
   *
   * @param id the connection identifier to be used to execute the command.
   * @return the command response instance.
   * @exception VcmFailure
   *              in case of any occuring error
   */
  public ICommandResponse execute ( IConnectionIdentifier id ) throws VcmFailure;


  /**
   * Executes the command using the given connection. If this command is a transactional command, the command will be
   * executed only when committed by a command group commit.
   *
   * @param ctx the connection id to be used to execute the command.
   * @return the command response instance.
   * @exception VcmFailure
   *              in case of any occuring error
   */
  public ICommandResponse execute ( int ctx ) throws VcmFailure;

    /**
     * Executes the command using the given connection. If this command is a transactional command, the command will be
     * executed only when committed using a command group commit. If the connection is NOT a direct connection but
     * rather a connection to an Ithn load balancer, this method will try to re-connect in case the first trial failed.
     *
     * @param id the connection identifier to be used to execute the command.
     * @return the command response instance.
     * @exception VcmFailure in case of any occurring error
     */
    public ICommandResponse checkedExecute(IConnectionIdentifier id) throws VcmFailure;


    /**
     * Executes the command using the given connection. If this command is a transactional command, the command will be
     * executed only when committed using a command group commit. If the connection is NOT a direct connection but
     * rather a connection to an Ithn load balancer, this method will try to re-connect in case the first trial failed.
     *
     * @param ctx the connection id to be used to execute the command.
     * @return the command response instance.
     * @exception VcmFailure in case of any occurring error
     */
    public ICommandResponse checkedExecute(int ctx) throws VcmFailure;


    /**
     * Returns the parent command group or <code>null</code> if the command is not a transactionsl command.
     *
     * @return the parent command group instance.
     */
  public ICommandGroup getParentCommandGroup ();


  /**
   * Method to delay this command on service side. It is possible to delay the commit of this command on the service side.
   * The delay is not exact but is guaranteed to be not lower than the passed time. In the default case, hence 0,
   * the commit happens "at the earliest time possible". Note that this functions makes only sense on transactional
   * commands since otherwise the response will yet be sent back immediately.
   * @param milliSeconds the minimum delay in milliseconds
   */
  public void delayCommit(long milliSeconds );


 /**
  * Allows to set the executionOnBehalfOf flag within the request. Normally it is not allowed to submit requests as another user
  * besides via a session user from the outside using a client.
  * This flag is only honoured in case of an ITHN sessionless connect when it is possible to set JVM specific flags.
  * USE IT WITH CARE! THIS IS SERIOUSLY MISUSABLE!
  * @param userName the name of the user to take for calculation.
  */
  public void setExecuteOnBehalfOf(String userName);

  /** Returns the unique URL of this command
   * @return the URL of this command
   */
  public String getCommandURL();
}
