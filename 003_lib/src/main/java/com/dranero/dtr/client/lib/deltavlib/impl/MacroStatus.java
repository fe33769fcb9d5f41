/*
 * Adapts a protocol-level macro status to the public IMacroStatus interface, turning queries about
 * command groups and commands into lookups by their IDs. The error text is either read from the
 * wrapped status when constructed or passed in directly. Without a wrapped status, every
 * availability check returns false and every time query returns -1.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.xcm.ICommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandGroup;
import com.dranero.dtr.client.lib.deltavlib.xcm.IMacroStatus;

public class MacroStatus
  implements IMacroStatus
{
  private com.dranero.dtr.client.lib.protocol.requests.IMacroStatus macroStatus =
    null;

  private String macroError = null;

  public MacroStatus(
                      com.dranero.dtr.client.lib.protocol.requests.IMacroStatus macroStatus
                    )
  {
    this.macroStatus = macroStatus;
    // The argument must not be null, because its error is read right away.
    this.macroError = macroStatus.getMacroError();
  }

  /**
   * No wrapped status and no error, so every query falls back to its default.
   */
  public MacroStatus()
  {
  }

  public MacroStatus(String macroError)
  {
    this.macroError = macroError;
  }

  public String getMacroError()
  {
    return this.macroError;
  }

  public long getMacroExecutionTime()
  {
    if (this.macroStatus != null)
    {
      return this.macroStatus.getMacroExecutionTime();
    }
    else
    {
      // -1 marks that no time is known.
      return -1;
    }
  }

  public boolean commandGroupExecutionTimeAvailable(ICommandGroup commandGroup)
  {
    if (this.macroStatus != null)
    {
      // The group must implement IInternalCommandGroup, or the cast throws ClassCastException; the
      // lookup uses its group ID.
      return this.macroStatus.executionTimeAvailableFor(
        ((IInternalCommandGroup)commandGroup).getCommandGroupID()
      );
    }
    else
    {
      return false;
    }
  }

  public long getCommandGroupExecutionTime(ICommandGroup commandGroup)
  {
    if (this.macroStatus != null)
    {
      return this.macroStatus.getExecutionTime
        (((IInternalCommandGroup)commandGroup).getCommandGroupID());
    }
    else
    {
      return -1;
    }
  }

  public boolean commandExecutionTimeAvailable(ICommand command)
  {
    if (this.macroStatus != null)
    {
      // Commands are looked up by command ID, so they must implement IInternalCommand.
      return this.macroStatus.executionTimeAvailableFor(
        ((IInternalCommand)command).getCommandID()
      );
    }
    else
    {
      return false;
    }
  }

  public long getCommandExecutionTime(ICommand command)
  {
    if (this.macroStatus != null)
    {
      return this.macroStatus.getExecutionTime(
        ((IInternalCommand)command).getCommandID()
      );
    }
    else
    {
      return -1;
    }
  }

}
