package com.dranero.dtr.client.lib.deltavlib.xcm;

/**
 * Interface that clients have to implement when they execute Macros and
 * want to monitor the execution progress.
 *
 */
public interface IMacroStatusListener {

    /**
     * When starting to send a macro to the server this method is invoked, passing
     * the count of commands that are in the macro.
     *
     * @param totalCommands number of commands inclusive in the macro
     * @param totalCommandGroups number of command groups inclusive in the macro
     * @param commandGroupSizes number of commands inclusive in each command group
     */
    public void startSending(int totalCommands, int totalCommandGroups, int[] commandGroupSizes);

    /**
     * If store/forward character support is not active, then this method is invoked directly after sending
     * the command itself. With store/forward character support active, this method is invoked after all
     * macro commands were sent.
     *
     * @param commandGroupsSentSoFar the number of command groups sent so far
     * @param commandsSentSoFar the number of commands (inclusive in all given command groups yet sent)
     * @param commandGroupSize size of the command group
     * @param sentCommand the cmd that was just sent
     */
    public void finishedSendingCommand(
            int commandGroupsSentSoFar,
            int commandsSentSoFar,
            int commandGroupSize,
            ICommand sentCommand);

    /**
     * This method is only invoked, when store/forward character support is active.
     * It gets invoked directly after a command group was sent to the server.
     *
     * @param commandGroupsSentSoFar the number of command groups sent so far
     * @param sentCommandGroup the cmd Group that was just sent
     */
    public void finishedSendingCommandGroup(
            int commandGroupsSentSoFar,
            ICommandGroup sentCommandGroup);

    /**
     * When finished sending the macro to the server this method is invoked.
     */
    public void finishedSending();

    /**
     * This method is only invoked, when store/forward character support is active.
     * If this is the case, then all command groups that are to be repeated are cleared
     * as soon as this method gets invoked. This way the client can then
     * add all commands again.
     * This is not invoked, when the macro is generated with alwaysAddToNewCommandGroup().
     */
    public void startResending();
}
