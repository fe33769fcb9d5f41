/*
 * Collects failure messages while a macro command runs and turns them into one VcmFailure at the
 * end. onMacroEnd records any macro error, onTransactionResponse records one message per failed
 * transaction, and onCommandResponse records nothing. succesful reports whether the list is still
 * empty, and getVcmFailure joins the list.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.IMacroCommandListener;
import com.dranero.dtr.client.lib.deltavlib.xcm.IMacroStatus;
import com.dranero.dtr.client.lib.deltavlib.xcm.ITransactionResponse;

import java.util.LinkedList;

public class DefaultMacroListener implements IMacroCommandListener {

    // Fields

    private LinkedList exceptionMessages = new LinkedList();

    
    // Methods

    public void onMacroEnd(IMacroStatus macroStatus) {
        if (macroStatus.getMacroError() != null)
            addExceptionMessage(macroStatus.getMacroError());
    }

    /**
     * Individual command responses are ignored; only transaction and macro outcomes are recorded.
     */
    public void onCommandResponse(ICommandResponse commandResponse) {
    }

    public void onTransactionResponse(ITransactionResponse transactionResponse) {
        if (transactionResponse.successful()!=true) {
            // With a failed command response, the message names that command's URL, status message
            // and code. Otherwise, the transaction's own failure message, status message and code
            // are used.
            if (transactionResponse.getFailedCommandResponse()!=null) {
                String resourceURL = transactionResponse.getFailedCommandResponse().getCommand().getCommandURL();
                addExceptionMessage(new StringBuffer()
                        .append(transactionResponse.getFailedCommandResponse().getFailureMessage())
                        .append("; resource [")
                        .append(resourceURL)
                        .append("];")
                        .append("status message [")
                        .append(transactionResponse.getFailedCommandResponse().getStatusMessage())
                        .append("]; status code [")
                        .append(transactionResponse.getFailedCommandResponse().getStatusCode())
                        .append("]")
                        .toString());
            } else { 
                addExceptionMessage(new StringBuffer()
                        .append(transactionResponse.getTransactionFailureMessage())
                        .append("; status message [")
                        .append(transactionResponse.getTransactionStatusMessage())
                        .append("]; status code [")
                        .append(transactionResponse.getTransactionStatusCode())
                        .append("]")
                        .toString());
            }
        }
    }

    /**
     * Protected so that subclasses can add their own messages; duplicates are kept.
     */
    protected void addExceptionMessage(String message) {
        exceptionMessages.add(message);
    }

    public boolean succesful() {
        return exceptionMessages.size() == 0;
    }

    /**
     * Messages are joined in arrival order with "; ", so A and B give "A; B". With no messages,
     * the result is null rather than a failure object.
     */
    public VcmFailure getVcmFailure() {
        if (!succesful()) {
            StringBuffer message = new StringBuffer();
            for (int i=0; i<exceptionMessages.size(); i++) {
                if (i>0) message.append("; ");
                message.append(exceptionMessages.get(i));
            }
            return new VcmFailure(message.toString());
        }
        return null;
    }

}
