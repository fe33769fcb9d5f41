package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.multipart.ResponsePartToResponseAdapter;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandGroup;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.ITransactionResponse;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Result of one transaction. Success constructors fill the per-command response list. Failure
 * constructors set a failure message and status, and sometimes a failed command response, but
 * leave the list empty.
 */
public class TransactionResponse implements ITransactionResponse {

  private boolean successful = true;
  
  private String failureMessage = null;
  
  private ICommandResponse failedCommandResponse = null;
  
  private LinkedList commandResponses = new LinkedList();
  
  private ICommandGroup transaction = null;
  
  /**
   * Success constructors never change this, so successful results always report SC_OK with "OK".
   */
  private int statusCode = javax.servlet.http.HttpServletResponse.SC_OK;
  
  private String statusMessage = "OK";
  
  /**
   * Constructor for a successful transaction without command responses.
   * getCommandResponses() will return no CommandResponse.
   */
  public TransactionResponse(ICommandGroup transaction) {
    this.successful = true;
    this.transaction = transaction;
  }
  
  /**
   * 
   * Constructor.
   * 
   * @param transaction
   * @param commandResponses
   */
  public TransactionResponse(ICommandGroup transaction, IResponse[] commandResponses) {
    this.successful = true;
    this.transaction = transaction;
    
    int commandResponseNumber = 0;
    
    Iterator commandsIt = transaction.getCommands();
    // Stops when either side runs out. Commands without a response get no entry, and surplus
    // responses are ignored, so the list can be shorter than the command list.
    while (commandsIt.hasNext() && (commandResponseNumber < commandResponses.length)) {
      // Try to build the CommandResponse quietly
      IInternalCommand command = (IInternalCommand) commandsIt.next();
      try {
        // Responses pair with commands by position. The counter advances in both the normal and
        // the catch branch, so one failing conversion does not shift later pairs.
        ICommandResponse commandResponse = command.getCommandResponse(commandResponses[commandResponseNumber]);
        commandResponseNumber++;
        this.commandResponses.add(commandResponse);
      } catch (com.dranero.dtr.client.lib.deltavlib.VcmFailure e) {
        // Instead of re-throwing exception and failing, silently add the CommandFailure object
        this.commandResponses.add(new FailedCommandResponse(command, e.toString(), commandResponses[commandResponseNumber].getStatus(), commandResponses[commandResponseNumber].getStatusDescription()));
        commandResponseNumber++;
      }
    }
    
    
  }

  /**
   * 
   * Constructor.
   * 
   * @param transaction
   * @param commandResponses
   */
  public TransactionResponse(ICommandGroup transaction, ICommandResponse[] commandResponses) {
    this.successful = true;
    this.transaction = transaction;
    
    // Copies the elements into the list, so later changes to the array do not affect this
    // response.
    for (int i = 0; i < commandResponses.length; i++) {
      this.commandResponses.add(commandResponses[i]);
    }
    
    
  }

  /**
   * Constructor. Instantiates a TransactionResponse for a failed transaction, where the transaction itself failed not one of the included commands.
   * 
   * @param transaction - The transaction to which that TransactionResponse instance corresponds.
   * @param transactionResponse - The IResponse received from the server after sending the transaction's commands.
   */
  public TransactionResponse(ICommandGroup transaction, IResponse transactionResponse) {
    this.successful = false;
    this.transaction = transaction;
    // With a status description of "Conflict", this gives "The transaction failed with
    // [Conflict].". No failed command response is set, so getFailedCommandResponse returns null.
    this.failureMessage = new StringBuffer().append("The transaction failed with [").append(transactionResponse.getStatusDescription()).append("].").toString();
    this.statusCode = transactionResponse.getStatus();
    this.statusMessage = transactionResponse.getStatusDescription();
    
  }
  
  /**
   * Constructor. Instantiates a TransactionResponse for a failed transaction, where the transaction itself succeeded but one of the included commands failed.
   * 
   * @param transaction - The transaction to which that TransactionResponse instance corresponds.
   * @param transactionResponse - The IResponse received from the server after sending the transaction's commands.
   * @param failedCommandResponse - The IResponse received for a command response that returned with an error status code.
   */
  public TransactionResponse(ICommandGroup transaction, IResponse transactionResponse, IResponse failedCommandResponse) {
    this.successful = false;
    this.transaction = transaction;
    this.statusCode = transactionResponse.getStatus();
    this.statusMessage = transactionResponse.getStatusDescription();
    
    Iterator commandsIt = transaction.getCommands();
    while (commandsIt.hasNext()) {
      IInternalCommand command = (IInternalCommand) commandsIt.next();
      // Casts to the multipart part adapter, so the response must be one. The first command whose
      // ID equals the part's content ID is used, and the break stops the search.
      if (((ResponsePartToResponseAdapter)failedCommandResponse).getContentID().equals(command.getCommandID())) {
        // Try to build the CommandResponse quietly
        try {
          this.failedCommandResponse = command.getCommandResponse(failedCommandResponse);
        }
        catch(com.dranero.dtr.client.lib.deltavlib.VcmFailure e) {
          this.failedCommandResponse = new FailedCommandResponse(command, e.toString(), failedCommandResponse.getStatus(), failedCommandResponse.getStatusDescription());
        }
        break;
      }
    }
    
    // A placeholder replaces a missing match, so the code below always has a non-null failed
    // command response.
    if (this.failedCommandResponse == null)
      this.failedCommandResponse = new FailedCommandResponse("could not find corresponding request to failed command response");
    
    // When there is no command, the name shown in the message is "NULL".
    String commandName = (this.failedCommandResponse.getCommand() != null) ? this.failedCommandResponse.getCommand().getClass().getName() : "NULL";
    // Keeps only the simple class name, e.g. "a.b.CheckinCommand" becomes "CheckinCommand". A name
    // without a dot is kept whole.
    int pos = commandName.lastIndexOf(".");
    if (pos != -1)
      commandName = commandName.substring(pos + 1);
    
    // Example: "The transaction failed because the execution of one of its commands failed. The
    // command [CheckinCommand] failed with [msg]."
    this.failureMessage = new StringBuffer().append("The transaction failed because the execution of one of its commands failed. The command [").append(commandName).append("] failed with [").append(this.failedCommandResponse.getFailureMessage()).append("].").toString();
    
  }

  /**
   * Constructor. Instantiates a TransactionResponse for a failed transaction, where the transaction itself succeeded but one of the included commands failed.
   * 
   * @param transaction - The transaction to which that TransactionResponse instance corresponds.
   * @param transactionResponse - The IResponse received from the server after sending the transaction's commands.
   * @param failedCommandResponse - The ICommandResponse received for a command response that returned with an error status code.
   */
  public TransactionResponse(ICommandGroup transaction, IResponse transactionResponse, ICommandResponse failedCommandResponse) {
    this.successful = false;
    this.transaction = transaction;
    this.statusCode = transactionResponse.getStatus();
    this.statusMessage = transactionResponse.getStatusDescription();
    
    // The failed command response must not be null, because it is dereferenced right below.
    this.failedCommandResponse = failedCommandResponse;
    
    String commandName = (this.failedCommandResponse.getCommand() != null) ? this.failedCommandResponse.getCommand().getClass().getName() : "NULL";
    int pos = commandName.lastIndexOf(".");
    if (pos != -1)
      commandName = commandName.substring(pos + 1);
    
    this.failureMessage = new StringBuffer().append("The transaction failed because the execution of one of its commands failed. The command [").append(commandName).append("] failed with [").append(this.failedCommandResponse.getFailureMessage()).append("].").toString();
    
  }

  /**
   * Constructor. Instantiates a TransactionResponse for a failed transaction, taking status code and message from the failed command response.
   * 
   * @param transaction - The transaction to which that TransactionResponse instance corresponds.
   * @param failedCommandResponse - The ICommandResponse received for a command response that returned with an error status code.
   */
  public TransactionResponse(ICommandGroup transaction, ICommandResponse failedCommandResponse) {
    this.successful = false;
    this.transaction = transaction;
    // Unlike the other failure constructors, the status comes from the command response, not from
    // a transaction response.
    this.statusCode = failedCommandResponse.getStatusCode();
    this.statusMessage = failedCommandResponse.getStatusMessage();
    
    this.failedCommandResponse = failedCommandResponse;
    
    String commandName = (this.failedCommandResponse.getCommand() != null) ? this.failedCommandResponse.getCommand().getClass().getName() : "NULL";
    int pos = commandName.lastIndexOf(".");
    if (pos != -1)
      commandName = commandName.substring(pos + 1);
    
    this.failureMessage = new StringBuffer().append("The transaction failed because the execution of one of its commands failed. The command [").append(commandName).append("] failed with [").append(this.failedCommandResponse.getFailureMessage()).append("].").toString();
    
  }

  /**
   * Gets a value indicating whether the corresponding transaction was successful, i.e. no error status
   * was returned from the underlying server.
   * 
   * @return Should return <code>true</code> when the transaction was successfully executed on the underlying server,
   *         <code>false</code> otherwise.
   */
  public boolean successful() {
    return this.successful;
  }

  /**
   * Gets a failure message if the transaction did not execute successfully, <code>null</code> otherwise. 
   * 
   * @return Should return a failure message in case the transaction was not successful, <code>null</code> otherwise.
   */
  public String getTransactionFailureMessage() {
    // Null for every success constructor.
    return this.failureMessage;
  }

  /**
   * Gets the status code which the underlying connection has retrieved from the server after the execution of a transaction.
   * 
   * @return Should return the status code of the server's response, retrieved by the underlying connection.
   */
  public int getTransactionStatusCode() {
    return this.statusCode;
  }

  /**
   * Gets the status message which the underlying connection has retrieved from the server after the execution of a transaction.
   * 
   * @return Should return the status message of the server's response, retrieved by the underlying connection.
   */
  public String getTransactionStatusMessage() {
    return this.statusMessage;
  }

  /**
   * Gets the response of the failed command.
   * 
   * @return Should return the response of the failed command.
   */
  public ICommandResponse getFailedCommandResponse() {
    // Null for successful results and for a failure of the transaction itself.
    return this.failedCommandResponse;
  }

  /**
   * Gets the transaction for which this response was generated.
   * 
   * @return Should return the transaction.
   */
  public ICommandGroup getTransaction() {
    return this.transaction;
  }

  /**
   * This method will expose the CommandResponses per Command if a successful transaction was performed.
   * It might happen, that an exception occurred while generating the CommandResponse object.
   * In this case, it is represented by a FailedCommandResponse, in order to avoid aborting the transaction.
   * 
   * @return An iterator over the ICommandResponse objects. The implementation will always return an instance of {@link com.dranero.dtr.client.lib.deltavlib.xcm.ICommandResponse}.
   */
  public Iterator getCommandResponses() {
    // Always empty for results built by a failure constructor.
    return this.commandResponses.iterator();
  }

}
