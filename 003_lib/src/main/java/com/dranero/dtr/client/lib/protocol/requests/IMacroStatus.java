package com.dranero.dtr.client.lib.protocol.requests;

/**
 * The outcome of a MACRO request as reported by the server.
 */
public interface IMacroStatus {

    /** The error message of the macro, null if it succeeded. */
    public String getMacroError();

    /** The time the server needed for the whole macro, in milliseconds. */
    public long getMacroExecutionTime();

    /** Whether the server reported an execution time for the given command group. */
    public boolean executionTimeAvailableFor(String commandGroupID);

    /** The time the server needed for a command group, in milliseconds. */
    public long getExecutionTime(String commandGroupID);
}
