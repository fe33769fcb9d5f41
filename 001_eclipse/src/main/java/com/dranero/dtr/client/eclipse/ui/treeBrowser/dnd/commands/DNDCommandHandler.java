package com.dranero.dtr.client.eclipse.ui.treeBrowser.dnd.commands;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;

/**
 * Manages a static collection of DNDCommands that can be
 * run on any drop. Commands are added with <code>installCommand</code>.
 */
public class DNDCommandHandler {

    /**
     * Returns an array of all the available commands.
     * @return DNDCommand[]
     */
    public static DNDCommand[] getCommands() {
        // Returns a copy, so changing the array does not alter the registry.
        return (DNDCommand[]) fCommands.toArray(new DNDCommand[fCommands.size()]);
    }

    /**
     * installs the command to be run in the drop adapter on all drops.
     *
     * @param command DNDCommand
     */
    public static void installCommand(final DNDCommand command) {
        // Duplicates are detected with the new command's equals, so its view type must already be
        // set. Among equal commands, the one installed first is kept.
        if (!fCommands.contains(command)) {
            fCommands.add(command);
        }
    }

    /**
     * Get the list of commands associated with this transfer.
     *
     * @param transfer Transfer the target transfer
     * @return DNDCommand[] all commands with a matching transfer
     */
    public static DNDCommand[] getCommands(final Transfer transfer) {
        final List out = new ArrayList();
        final Iterator iter = fCommands.iterator();
        while (iter.hasNext()) {
            final DNDCommand element = (DNDCommand) iter.next();
            // Transfers are matched by equals, and the argument must not be null.
            if (transfer.equals(element.getTransfer())) {
                out.add(element);
            }
        }

        return (DNDCommand[]) out.toArray(new DNDCommand[out.size()]);
    }

    /**
     * Checks to see if any of the defined commands are valid.
     * For more on valid commands, look at DNDCommand.isValid
     *
     * @param destination Object the destination
     * @param viewType String the viewType
     * @param event DropTargetEvent the event
     * @return DNDCommand the first command that can be run in this situation, or null.
     */
    public static DNDCommand hasValidCommand(final Object destination, final String viewType, final DropTargetEvent event) {
        // Picks the first valid command in installation order, so installation order decides
        // between overlapping commands.
        final Iterator iter = fCommands.iterator();
        while (iter.hasNext()) {
            DNDCommand command = (DNDCommand) iter.next();
            if (command.isValid(destination, viewType, event)) {
                return command;
            }
        }

        return null;
    }

    /**
     * Runs every installed command that is valid for the drop.
     *
     * @param destination Object the target of the drop
     * @param viewType String the current view
     * @param event DropTargetEvent the event that triggered the drop
     */
    public static void runValidCommands(final Object destination, final String viewType, final DropTargetEvent event) {
        final Iterator iter = fCommands.iterator();
        while (iter.hasNext()) {
            DNDCommand command = (DNDCommand) iter.next();
            // Every valid command runs, in installation order. Each run checks validity again and
            // blocks under its own busy cursor.
            if (command.isValid(destination, viewType, event)) {
                command.run(destination, viewType, event);
            }
        }
    }

    // list of commands
    private static List fCommands = new ArrayList();
}
