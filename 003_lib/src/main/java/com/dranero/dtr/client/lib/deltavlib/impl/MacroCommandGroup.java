package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.requests.xcm.MacroRequest;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;

import java.util.Iterator;
import java.util.LinkedList;

/**
  * This class represents a compound of commands organized in an ordered list.
  * Each added command's request is also added to the underlying macro request.
  */
public class MacroCommandGroup implements IInternalCommandGroup {

             /**
   * contains true if the command group is transactional and false if the command is not. Default is true.
   */
  private boolean transactional = true;
  private boolean transactionalResponseRequired = false;

             /**
   * the connection identifier for the connection on which the command group will be executed.
   */
  private IConnectionIdentifier connectionIdentifier = null;

             /**
   * contains the ID of the command group
   */
  private String commandGroupID = null;

             /**
   * contains the commands that belong to the group.
   */
  private LinkedList commands = new LinkedList();

             /**
   * this member is used to collect the requests of the commands that belong to the group.
   */
  private MacroRequest macroRequest = null;

  /**
   * creates a new transactional command group with the given identifier.
   *
   * @param commandGroupID the command group identifier;
   * @param macroRequest the macro request collecting the command requests;
   * @param connectionIdentifier the connection identifier;
   * @param transactionalResponseRequired indicates if the command group requires a transactional response;
   */
  public
  MacroCommandGroup(
                      String commandGroupID,
                      MacroRequest macroRequest,
                      IConnectionIdentifier connectionIdentifier,
                      boolean transactionalResponseRequired
                    )
  {
    // Delegates with transactional = true.
    this (commandGroupID,macroRequest,true,connectionIdentifier,transactionalResponseRequired);
  }

  /**
   * creates a new command group with the given identifier.
   *
   * @param commandGroupID the identifier for the new command group;
   * @param macroRequest the macro request collecting the command requests;
   * @param transactional indicates if the new command group should be transactional;
   * @param connectionIdentifier the connection identifier;
   * @param transactionalResponseRequired indicates if the new command group requires a
   *                                      transactional response;
   */
  public
  MacroCommandGroup(
                      String commandGroupID,
                      MacroRequest macroRequest,
                      boolean transactional,
                      IConnectionIdentifier connectionIdentifier,
                      boolean transactionalResponseRequired
                   )
  {
    this.commandGroupID = commandGroupID;
    this.macroRequest = macroRequest;
    this.transactional = transactional;
    this.connectionIdentifier = connectionIdentifier;
    this.transactionalResponseRequired = transactionalResponseRequired;
  }

  /**
   * adds a command at the end of the commands list in the command group.
   *
   * @param command the command to be append at the end of the commands list;
   */
  public void
  addCommand(ICommand command) throws VcmFailure {

    // The type check comes first because every later step casts to IInternalCommand. A foreign
    // ICommand is rejected with VcmFailure rather than failing with a ClassCastException.
    if (!(command instanceof IInternalCommand))
    {
      throw new VcmFailure("command was not created by the CommandFactory, the command does not implement the IInternalCommand interface");
    }
    else if (command.getParentCommandGroup() != null)
    {
      // A command that already has a parent group is rejected. So a command belongs to at most one
      // group, and a failed add leaves both the group and the command unchanged.
      throw new VcmFailure("a command can only be added to one command group");
    }

    ((IInternalCommand)command).setParentCommandGroup(this);
    // The command and its request are appended in the same call. This keeps the list order and the
    // request order in the macro request the same, keyed by the command's ID.
    this.commands.add(command);
    macroRequest.addRequest(((IInternalCommand)command).getCommandID(),((IInternalCommand)command).getRequest());
  }

  /**
   * return an iterator on an ordered list of the commands in the command group.
   *
   * @return an iterator on the ordered list of commands;
   */
  public Iterator
  getCommands() {
    // This is an iterator over the live list. Adding a command while iterating makes the iterator
    // throw ConcurrentModificationException.
    return this.commands.iterator();
  }

  public int
  getCommandCount()
  {
    return this.commands.size();
  }

  /**
   * return true if the command group is transactional.
   *
   * @return true if the command group is transactional, false otherwise;
   */
  public boolean
  isTransactional() {
    return this.transactional;
  }

  /**
   * This is independent of isTransactional(); both flags are set separately in the constructor.
   */
  public boolean
  requiresTransactionalResponse()
  {
    return this.transactionalResponseRequired;
  }

  /**
   * return the connectionIdentifier of the command group;.
   *
   * @return the connectionIdentifier of the command group or null, if no connectionIdentifier
   * was specified;
   */
  public IConnectionIdentifier
  getConnectionIdentifier()
  {
    return this.connectionIdentifier;
  }

  /**
   * return the identifier of the command group.
   *
   * @return the identifier of the command group or null, if the command group
   * has no identifier;
   */
  public String
  getCommandGroupID() {
    return this.commandGroupID;
  }

  public String
  toString()
  {
    StringBuffer toStringBuffer = new StringBuffer();
    // With transactional true and ID "G1" this gives "transaction (G1)"; otherwise "commandgroup
    // (G1)". A null ID prints as "null".
    toStringBuffer.append(this.transactional ? "transaction" : "commandgroup");
    toStringBuffer.append(" (").append(this.getCommandGroupID()).append(")");
    return toStringBuffer.toString();
  }

  /**
   * sets vcm::version-state to closed to all activities of checkin commands of this command group
   */
  public void
  closeCheckedInActivities()
  {
    // Only CheckinCommand entries are touched; all other commands are skipped. A checkin with no
    // activity (null) is also skipped.
    for(int commandIndex = 0; commandIndex < commands.size(); commandIndex++)
    {
      ICommand command = (ICommand)commands.get(commandIndex);
      if (command instanceof CheckinCommand)
      {
        AbstractResource activity =
          ((AbstractResource)((CheckinCommand)command).getActivity());
        if (activity != null)
        {
          // This sets the property on the client-side activity object held by the command.
          activity.setPropertyStringValue(XCM.VERSION_SET_STATE,"closed");
        }
      }
    }
    return;
  }

}
