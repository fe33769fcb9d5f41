package com.dranero.dtr.client.lib.deltavlib.xcm;

/**
 * The IMacroStatus interface reports on the performed macro execution.
 * This includes errors that occurred during the macro execution. In case
 * of component failures the component cause can be asked for in another method.<br>
 * The IMacroStatus interface also permits to query the execution times
 * of the commands and command groups executed in a macro.
 * If IMacroOptions.includeExecutionTimes() was not called before
 * macro execution, then the execution times should be the same for all
 * commands and command groups.
 *
 */
public interface IMacroStatus {

    /**
     * Checks, whether there occurred an transportation error during the macro execution.
     * This error can not be mapped onto a specific macro component.
     * @return The error that occurred during the macro execution or null
     */
    public String getMacroError();

    /**
     * Getter for the time (milliseconds) elapsed during the execution of this macro.
     * @return The execution time of this macro or -1 if the macro was interrupted and was not completely executed
     */
    public long getMacroExecutionTime();

    /**
     * Getter to test, whether we have an execution time for a command group.
     * @param cg The commandgroup whose execution time is queried.
     * @return True, if we have an execution time, False otherwise
     *         (e.g. we do not have a TransactionResponse for this command group)
     */
    public boolean commandGroupExecutionTimeAvailable(ICommandGroup cg);

    /**
     * Getter for the time (milliseconds) elapsed during the execution of a given command group.
     * @param cg The command group to get the execution time for.
     * @return The execution time of the given group or -1 if no execution time is available.
     */
    public long getCommandGroupExecutionTime(ICommandGroup cg);

    /**
     * Getter to test, whether we have an execution time for a command.
     * @param c The command whose execution time is queried.
     * @return True, if we have an execution time, False otherwise
     *         (e.g. we do not have a CommandResponse for this command)
     */
    public boolean commandExecutionTimeAvailable(ICommand c);

    /**
     * Getter for the time (milliseconds) elapsed during the execution of a given command.
     * @param c The command executed within the macro.
     * @return The execution time of the given command or -1
     *         (the option to record these times was not set or the command
     *          was not contained in this macro).
     */
    public long getCommandExecutionTime(ICommand c);
}
