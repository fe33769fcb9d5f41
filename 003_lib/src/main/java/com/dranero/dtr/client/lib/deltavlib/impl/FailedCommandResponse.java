/*
 * An ICommandResponse that always reports failure and stores its message wrapped as "The command
 * failed [...]." The message-only constructor leaves the command and status message null and the
 * status code 0.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.xcm.ICommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandResponse;

public class FailedCommandResponse implements ICommandResponse {
    private ICommand command = null;
    private String failureMessage = null;
    private int statusCode = 0;
    private String statusMessage = null;

    public FailedCommandResponse(ICommand command, String message, int statusCode, String statusMessage) {
        this.command = command;
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        // For example, message "timeout" gives "The command failed [timeout].", and a null message
        // gives "The command failed [null].".
        this.failureMessage = new StringBuffer().append("The command failed [").append(message).append("].").toString();
    }

    public FailedCommandResponse(String message) {
        this.failureMessage = new StringBuffer().append("The command failed [").append(message).append("].").toString();
    }

    @Override
    public ICommand getCommand() {
        return this.command;
    }

    @Override
    public String getFailureMessage() {
        return this.failureMessage;
    }

    @Override
    public String getStatusMessage() {
        return this.statusMessage;
    }

    @Override
    public int getStatusCode() {
        return this.statusCode;
    }

    @Override
    public boolean successful() {
        // Fixed to false for every instance, whatever status code was passed in.
        return false;
    }
}
