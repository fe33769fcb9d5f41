package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

import java.util.Iterator;

/**
 * Command group to collect commands which have to be executed as a transaction: all commands belonging to this command
 * group are executed collective.
 * At the end the commands are executed.
 * All commands added to the group are executed in one transaction (if possible). In case a collection can only be
 * locked one command after the other not all commands will be executed, the response will indicate this state.
 * Remark: An empty group can not be executed. So it is up to the application logic to check if this command group
 * has commands.
 */
public interface ICommandGroup
{

  /**
   * Adds a command to this command group.
   *
   * @param command
   *          to add to this command group.
   * @exception VcmFailure
   *              in case of any occuring error.
   */
  public void addCommand(ICommand command) throws VcmFailure;

  /**
   * Gets the commands walk through iterator object of this command group.
   *
   * @return all commands of this command group.
   */
  public Iterator getCommands();

  /**
   * Gets the number of the commands manipulated by the group.
   *
   * @return the number of commands manipulated by the group.
   */
  public int getCommandCount();

  /** Checks if this command group is transactional.
   * @return true if the command group is transactional.
   */
  public boolean isTransactional();

  /**
   * Checks if this command group can be used efficiently inside a dispatcher, i.e. if the request returns
   * all necessary data for each command in that group. This is the case for command groups that only contain
   * {@link ICheckinCommand checkin commands}.
   * In terms of the FDISP, a command group requires response if each of its members requires a response. We still can
   * call this method on command group objects since it is possible that they mix checkin commands with other commands,
   * in particular ICloseActivityCommands.
   * @return true if the command group commands have to collect the response data.
   */
  public boolean requiresTransactionalResponse();

}
