/*
 * Collects commands into transactional command groups and sends them to the server either as one
 * multipart macro request or as a series of single requests, reporting the results to a macro
 * listener. Each group that is created opens a transaction in the shared MacroRequest, so groups
 * are created before execute is called. execute chooses the macro request when there is more than
 * one command and the repository reports macro support; otherwise commands run one at a time.
 * During a macro request, MacroResponseListener pairs server responses with commands by order and
 * reports each transaction. MultiPartStatusListener maps the parts that have been sent to commands
 * and groups for the optional status listener.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.multipart.IMultiPartStatusListener;
import com.dranero.dtr.client.lib.protocol.multipart.ResponsePartToResponseAdapter;
import com.dranero.dtr.client.lib.protocol.requests.IMacroResponseListener;
import com.dranero.dtr.client.lib.protocol.requests.IMacroStatus;
import com.dranero.dtr.client.lib.protocol.requests.xcm.MacroRequest;
import com.dranero.dtr.client.lib.protocol.templates.InvalidTemplateIDException;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.ERepositoryFunctionality;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.factory.RepositoryOptionsAccess;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICheckoutCommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandGroup;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.IMacro;
import com.dranero.dtr.client.lib.deltavlib.xcm.IMacroCommandListener;
import com.dranero.dtr.client.lib.deltavlib.xcm.IMacroListener;
import com.dranero.dtr.client.lib.deltavlib.xcm.IMacroOptions;
import com.dranero.dtr.client.lib.deltavlib.xcm.IMacroStatusListener;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * This class provides access to the macro functionality. A macro consists of
 * one or more command groups.
 */
public class Macro implements IMacro {
	
	private static final Location loc = Location.getLocation(Macro.class);
	
	/**
	 * Command variable for the working resource (Location header) taken from
	 * the response to a checkout command.
	 */
	public static final CommandVariableType WORKING_RESOURCE = 
	    new CommandVariableType("working-resource", "Location",
	    		new Class[]{ICheckoutCommand.class});

	/**
	 * Command variable for the checked-out version (DAV:checked-out) taken from
	 * the response to a checkout command.
	 */
	public static final CommandVariableType CHECKED_OUT_VERSION = 
	    new CommandVariableType("checked-out-version", "response.DAV:checked-out", 
	    		new Class[]{ICheckoutCommand.class});

	protected IConnectionIdentifier connectionIdentifier = null;
	
	/**
	 * Groups in creation order. During a macro request the response listener treats index 0, or
	 * transactionNumber when keepCommandGroups is set, as the group the server is currently
	 * answering.
	 */
	private LinkedList commandGroups = new LinkedList(); //list of CommandGroups

	/**
	 * True unless the listener is an IMacroCommandListener; decides whether each transaction is
	 * opened for one group response or for individual command responses.
	 */
	private boolean transactionalResponseRequired = true;

	private MacroRequest macroRequest = null;

	private MacroResponseListener macroResponseListener = null;

	/**
	 * Source of the numeric suffix of the next group ID, advanced once per created group.
	 */
	private long currentTransactionID = 0;

	protected IMacroListener macroListener = null;
	
	private MacroOptions macroOptions = null;
	
	private IMacroStatusListener macroStatusListener = null;
	

	/**
	 * When false, each finished transaction removes its group from commandGroups during a macro
	 * request; when true the groups stay in the list and are addressed by transaction number.
	 */
	protected boolean keepCommandGroups = false;
	
	/**
	 * Creates a new Macro.
	 * @param macroListener The listener which will be used to report responses from the server.
	 * @param macroOptions Holds the execution mode and the preview option for this macro.
	 * @param connectionIdentifier The connection identifier used for the execution of the macro.
	 */
	public Macro(IMacroListener macroListener, IMacroOptions macroOptions, IConnectionIdentifier connectionIdentifier) throws VcmFailure {
		this(macroListener, macroOptions, connectionIdentifier, null);
	}

	/**
	 * Creates a new Macro.
	 * @param macroListener The listener which will be used to report responses from the server.
	 * @param macroOptions Holds the execution mode and the preview option for this macro.
	 * @param connectionIdentifier The connection identifier used for the execution of the macro.
	 * @param macroStatusListener The status listener which will be notified about the sent commands to server
	 */
	public Macro(IMacroListener macroListener, IMacroOptions macroOptions,
			IConnectionIdentifier connectionIdentifier, IMacroStatusListener macroStatusListener)
			throws VcmFailure {
		
		this.connectionIdentifier = connectionIdentifier;
		this.macroListener = macroListener;
		this.macroResponseListener = new MacroResponseListener(macroListener);

		// A command listener receives every command response on its own, so its transactions
		// request individual responses; any other listener receives grouped responses.
		if (macroListener instanceof IMacroCommandListener) {
			this.transactionalResponseRequired = false;
		} else if (macroListener instanceof IMacroListener) {
			this.transactionalResponseRequired = true;
		}
		
		// Only MacroOptions carries the execution mode and the preview and timing flags used to
		// build the request; any other implementation is rejected.
		if (macroOptions instanceof MacroOptions) {
			this.macroOptions = (MacroOptions)macroOptions;
		} else {
			throw new VcmFailure("macroOptions was not created by the CommandFactory, macroOptions is no instance of the class MacroOptions");
		}
		
		this.macroStatusListener = macroStatusListener;
		
		try {
			// With a status listener, the request also gets a multipart listener that reports each
			// part as it is sent; otherwise it is built without one.
			if (macroStatusListener != null) {
				MultiPartStatusListener mpListener = new MultiPartStatusListener(macroStatusListener);
				this.macroRequest = new MacroRequest(connectionIdentifier.getConnectionTemplate().getBasePath(), this.macroOptions.getExecution().toExecutionOption(), ((MacroOptions)macroOptions).isPreview(), ((MacroOptions)macroOptions).executionTimesIncluded(), this.macroResponseListener, mpListener);  
			} else {
				this.macroRequest = new MacroRequest(connectionIdentifier.getConnectionTemplate().getBasePath(), this.macroOptions.getExecution().toExecutionOption(), ((MacroOptions)macroOptions).isPreview(), ((MacroOptions)macroOptions).executionTimesIncluded(), this.macroResponseListener);
			}
		} catch (InvalidTemplateIDException e) {
			throw new VcmFailure("could not retrieve connection template", e);
		}
	}
	
	/**
	 * Creates a new transactional command group and adds it to this macro.
	 * The ID of the command group is automatically generated.
	 * @return Returns a new transactional command group and adds it to this macro.
	 */
	public ICommandGroup createTransactionalCommandGroup() {
		// IDs run t_0, t_1 and so on; once the counter reaches Long.MAX_VALUE it restarts at 0, so
		// the next ID is t_0 again.
		if (this.currentTransactionID == Long.MAX_VALUE) {
			this.currentTransactionID = 0;
		}
		String commandGroupID = "t_" + this.currentTransactionID++;
		
		// The transaction is opened in the request before the group object exists, and the group
		// is handed the same request and response mode.
		if (this.transactionalResponseRequired) {
			this.macroRequest.beginTransactionWithGroupResponse(commandGroupID);
		} else {
			this.macroRequest.beginTransactionWithIndividualResponse(commandGroupID);
		}
		
		ICommandGroup transaction = new MacroCommandGroup(commandGroupID, this.macroRequest, this.connectionIdentifier, this.transactionalResponseRequired);
		this.commandGroups.add(transaction);
		
		return transaction;
	}
	
	
	/**
	 * Returns all added command groups in this macro.
	 */
	public Collection getCommandGroups() {
		// Returns the internal list itself, not a copy; without keepCommandGroups, a macro request
		// removes groups from it as their transactions finish.
		return this.commandGroups;
	}
	
	/**
	 * Tells the status listener the totals before anything is sent. For groups with 2 and 3
	 * commands it passes a total of 5, a group count of 2 and the counts [2, 3].
	 */
	private void startSending() {
		if (macroStatusListener != null) {
			int totalCommandCount = 0;
			int[] commandCounts = new int[commandGroups.size()];
			for (int i = 0; i < commandGroups.size(); i++) {
				commandCounts[i] = ((ICommandGroup)commandGroups.get(i)).getCommandCount();
				totalCommandCount += commandCounts[i];
			}
			macroStatusListener.startSending(totalCommandCount, commandGroups.size(), commandCounts);
		}
	}

	/**
	 * Sends all groups in one macro request, and any exception, runtime ones included, is wrapped
	 * in a VcmFailure. Results arrive through MacroResponseListener, not as a return value.
	 */
	public void executeMacro() throws VcmFailure {
		try {
			startSending();
			
			// A lone group with a single command is still sent, but only after a warning is
			// logged.
			if(this.commandGroups.size() == 1 && ((ICommandGroup)commandGroups.get(0)).getCommandCount() == 1) {
				loc.warningT("the macro consists only of one command group that contains only a single command --> usage of macro is unnecessary");
			}
			
			DeltavCommand.execute(this.connectionIdentifier, this.macroRequest);
		} catch (Exception e) {
			throw new VcmFailure("macro execution failed", e);
		}
	}
	
	/**
	 * Runs each command as its own request, in group order, and reports to the listener per group.
	 * Preview mode is refused.
	 */
	public void executeSingleRequests() throws VcmFailure {
		
		
		if (!macroOptions.isPreview()) {
			
 			startSending();
 			
			MacroStatus status;
			String macroError = null;
			
			int commandCountGroup, commandCount, totalCommandCount = 0;
			commandCountGroup = 0;
			ICommandGroup commandGroup;
			
			Iterator cg_it = getCommandGroups().iterator(), c_it;
			groups:
			while(cg_it.hasNext()) {
				commandGroup = (ICommandGroup)cg_it.next();
				
				ICommandResponse[] commandResponses = null;
				// A command listener receives each response at once, so only other listeners need
				// an array to collect the group's responses.
				if (!(this.macroListener instanceof IMacroCommandListener)) {
					commandResponses = new ICommandResponse[commandGroup.getCommandCount()];
				}
				
				c_it = commandGroup.getCommands();
				commandCount = 0;
				while(c_it.hasNext()) {
					IInternalCommand command = (IInternalCommand)c_it.next();
					// Placeholders in the request URI are replaced just before this command is
					// sent, after all earlier commands have run.
					command.replaceCommandVariablePlaceholdersInRequestURI();
					
					ICommandResponse response = command.execute(this.connectionIdentifier);
					
					if (macroStatusListener != null) {
						// The numbers passed are 1-based: the command overall, the group, and the
						// command within its group. The counters advance only after a successful
						// command.
						macroStatusListener.finishedSendingCommand(totalCommandCount + 1, commandCountGroup + 1, commandCount + 1, command);
					}
					
					if (this.macroListener instanceof IMacroCommandListener) {
						((IMacroCommandListener)this.macroListener).onCommandResponse(response);
					} else {
						// Slots for commands that are skipped after a failure stay null.
						commandResponses[commandCount] = response;
					}
					
					// A 500 status ends the whole run at once: this group gets no transaction
					// response, and the macro ends with INTERNAL_SERVER_ERROR.
					if (!response.successful()) {
						if (response.getStatusCode() == 500) {
							macroError = "INTERNAL_SERVER_ERROR";
							break groups;
						} else {
							// Outside Execution.ALL, a failed command ends the run after this
							// group is reported with only the failing response. Under ALL, only
							// the rest of this group is skipped and later groups still run.
							if (!this.macroOptions.getExecution().equals(MacroOptions.Execution.ALL)) {
								if (macroStatusListener != null) {
									macroStatusListener.finishedSendingCommandGroup(commandCountGroup + 1, commandGroup);
								}
								
								this.macroListener.onTransactionResponse(new TransactionResponse(commandGroup, response));
								break groups;
							}
							// the remaining commands of this group are skipped
							break;
						}
					} else {
						commandCount++;
						totalCommandCount++;
					}
				}
				
				// Reached when a group completes or is cut short under ALL. The group is then
				// reported with all collected responses, or without responses for a command
				// listener.
				if (macroStatusListener != null) {
					macroStatusListener.finishedSendingCommandGroup(commandCountGroup + 1, commandGroup);
				}
				
				if (commandResponses == null) {
					this.macroListener.onTransactionResponse(new TransactionResponse(commandGroup));
				} else {
					this.macroListener.onTransactionResponse(new TransactionResponse(commandGroup, commandResponses));
				}
				commandCountGroup++;
			}
			
			if (macroStatusListener != null) {
				macroStatusListener.finishedSending();
			}
			
			// The macro ends with an error status only after a 500; any other failure still gives
			// a default status.
			if (macroError == null) {
				status = new MacroStatus();
			} else {
				status = new MacroStatus(macroError);
			}
			
			this.macroListener.onMacroEnd(status);
		} else {
			throw new VcmFailure("it's not possible to execute this macro in single request because the preview option was set");
		}
	}
	
	/**
	 * Executes this macro. <br/>
	 * If the macro only consists of one command group that contains only one command 
	 * the single request execution will automatically be used. <br/>
	 * If the server does not support the macro functionality the single request execution
	 * will automatically be used.
	 */
	public void execute() throws VcmFailure {
		// A single group with one command always uses single requests. Otherwise the macro request
		// is used only when the repository options report the MACRO functionality for this
		// connection.
		if(commandGroups.size() == 1 && ((ICommandGroup)commandGroups.get(0)).getCommandCount() == 1) {
			executeSingleRequests();
		} else {
			RepositoryOptionsAccess repOptAcc = RepositoryOptionsAccess.getInstance();
            if ((repOptAcc.getFunctionality(this.connectionIdentifier, ERepositoryFunctionality.MACRO) != null)) {
		       executeMacro();
			} else {
			   executeSingleRequests();
			}
		}
	}
	
	/**
	 * Receives callbacks from the macro request while its multipart response is read.
	 * Per-transaction state (the command iterator and the last command response) is reset after
	 * each success or failure callback, and transactionNumber counts the transactions that have
	 * finished.
	 */
	private class MacroResponseListener implements IMacroResponseListener {
		
		private int transactionNumber = 0;
		
		private IMacroListener macroListener = null;
		
		private IMacroCommandListener macroCommandListener = null;
		
		private Iterator commands = null;
		
		private ICommandResponse lastReceivedCommandResponse = null;
		
		public MacroResponseListener(IMacroListener macroListener) {
			this.macroListener = macroListener;
			if (macroListener instanceof IMacroCommandListener) {
				this.macroCommandListener = (IMacroCommandListener)macroListener;
			}
		}
		
		/**
		 * Responses are matched to commands purely by order: the n-th response of a transaction
		 * goes to the n-th command of the current group. An extra response, or a command whose
		 * response cannot be converted, yields a FailedCommandResponse that is still passed on.
		 */
		public void receivedResponse(IResponse response) {
			if (this.commands == null) {
				this.commands = keepCommandGroups ? 
						((ICommandGroup)Macro.this.commandGroups.get(this.transactionNumber)).getCommands() :
						((ICommandGroup)Macro.this.commandGroups.get(0)).getCommands();
			}
			
			IInternalCommand command = null;
			if (this.commands != null && this.commands.hasNext()) {
				command = (IInternalCommand)this.commands.next();
			}
			
			if (command != null) {
				try {
					this.lastReceivedCommandResponse = command.getCommandResponse(response);
					this.macroCommandListener.onCommandResponse(this.lastReceivedCommandResponse);
				} catch(VcmFailure e) {
					this.lastReceivedCommandResponse = new FailedCommandResponse(command, e.toString(), response.getStatus(), response.getStatusDescription());
					this.macroCommandListener.onCommandResponse(this.lastReceivedCommandResponse);
				}
			} else {
				this.lastReceivedCommandResponse = new FailedCommandResponse(null, "no matching command found to response", response.getStatus(), response.getStatusDescription());
				this.macroCommandListener.onCommandResponse(this.lastReceivedCommandResponse);
			}
		}
		
		public void transactionSuccedded() {
			transactionSuccedded((IResponse[])null);
		}

		public void transactionSuccedded(IResponse[] responses) {
			// Without keepCommandGroups, the finished group is taken off the head of the list, so
			// index 0 is always the group of the next transaction.
			IInternalCommandGroup commandGroup = keepCommandGroups ? 
					(IInternalCommandGroup)Macro.this.commandGroups.get(this.transactionNumber) : 
					(IInternalCommandGroup)Macro.this.commandGroups.remove(0);
			commandGroup.closeCheckedInActivities();
			
			if (responses != null) {
				this.macroListener.onTransactionResponse(new TransactionResponse(commandGroup, responses));
			} else {
				this.macroListener.onTransactionResponse(new TransactionResponse(commandGroup));
			}
			
			this.transactionNumber++;
			this.commands = null;
			this.lastReceivedCommandResponse = null;
		}
		
		public void transactionFailed(IResponse transactionFailure, IResponse lastResponse) {
			ICommandGroup commandGroup = keepCommandGroups ? 
					(ICommandGroup)Macro.this.commandGroups.get(this.transactionNumber) : 
					(ICommandGroup)Macro.this.commandGroups.remove(0);
			
			// For status 418, the last converted command response is passed on when its command ID
			// equals the content ID of the last part. A mismatch is reported as a client internal
			// error, and when no response was converted the raw last part is passed instead.
			if (transactionFailure.getStatus() == 418) {
				
				if (this.lastReceivedCommandResponse != null) {
					if(((IInternalCommand)this.lastReceivedCommandResponse.getCommand()).getCommandID().equals(
							((ResponsePartToResponseAdapter)lastResponse).getContentID())) {
						this.macroListener.onTransactionResponse(new TransactionResponse(commandGroup, transactionFailure, this.lastReceivedCommandResponse));
					} else {
						this.macroListener.onTransactionResponse(new TransactionResponse(commandGroup, transactionFailure, 
								new FailedCommandResponse("client internal error [received unexpected failed command response for failed transaction]")));
					}
				} else {
					this.macroListener.onTransactionResponse(new TransactionResponse(commandGroup, transactionFailure, lastResponse));
				}
				
			} else {
				// Any other status reports only the transaction failure.
				this.macroListener.onTransactionResponse(new TransactionResponse(commandGroup, transactionFailure));
			}

			this.transactionNumber++;
			this.commands = null;
			this.lastReceivedCommandResponse = null;
		}
		
		public void macroFinished(IMacroStatus macroStatus) {
			this.macroListener.onMacroEnd(new MacroStatus(macroStatus));
		}
	}
	
	/**
	 * Turns the sending of multipart parts into status events. A part whose content ID matches a
	 * command counts as a sent command. A part matching a group ID starts a new group: the
	 * previous group is reported finished at that point and the in-group count restarts.
	 */
	private class MultiPartStatusListener implements IMultiPartStatusListener {
		
		private final IMacroStatusListener macroStatusListener;
		
		private ICommandGroup currentCommandGroup = null;
		
		private int currentCommandGroupNumber = 0; // at first command group returns 1
		private int currentCommandNumber = 0; // at first command returns 1
		private int currentCommandNumberInGroup = 0; // at first command returns 1
		
		
		public MultiPartStatusListener(IMacroStatusListener macroStatusListener) {
			this.macroStatusListener = macroStatusListener;
		}
		
		/**
		 * Linear search over all commands of all groups by command ID; returns null when none
		 * matches.
		 */
		private ICommand findCommand(String contentID) {
			Iterator commandGroupsIt = Macro.this.commandGroups.iterator();
			ICommandGroup commandGroup;
			Iterator commandIt;
			IInternalCommand command;
			while(commandGroupsIt.hasNext()) {
				commandGroup = (ICommandGroup)commandGroupsIt.next();
				commandIt = commandGroup.getCommands();
				while(commandIt.hasNext()) {
					command = ((IInternalCommand)commandIt.next());
					if (command.getCommandID().equals(contentID)) {
						return command;
					}
				}
			}
			return null;
		}
		
		private ICommandGroup findCommandGroup(String contentID) {
			Iterator commandGroupsIt = Macro.this.commandGroups.iterator();
			IInternalCommandGroup commandGroup;
			while(commandGroupsIt.hasNext()) {
				commandGroup = (IInternalCommandGroup)commandGroupsIt.next();
				if (commandGroup.getCommandGroupID().equals(contentID)) {
					return commandGroup;
				}
			}
			return null;
		}
		
		/**
		 * Parts matching neither a command nor a group are ignored. Example: the parts group t_0,
		 * command a, command b, group t_1, command c report a as 1/1/1 and b as 2/1/2. t_0 is
		 * reported finished when t_1 arrives, and c is then reported as 3/2/1.
		 */
		public void finishedSendingPart(String contentID) {
			ICommand command = findCommand(contentID);
			if (command != null) {
				this.currentCommandNumber++;
				this.currentCommandNumberInGroup++;
				this.macroStatusListener.finishedSendingCommand(this.currentCommandNumber, this.currentCommandGroupNumber, this.currentCommandNumberInGroup, findCommand(contentID));
			} else {
				ICommandGroup commandGroup = findCommandGroup(contentID);
				if (commandGroup != null) {
					if (this.currentCommandGroup != null) {
						this.macroStatusListener.finishedSendingCommandGroup(this.currentCommandGroupNumber, this.currentCommandGroup);
					}
					
					this.currentCommandGroup = commandGroup;
					this.currentCommandGroupNumber++;
					this.currentCommandNumberInGroup = 0;
				}
			}
		}
		
		/**
		 * The last group has no following group part, so it is reported finished here, before
		 * sending ends.
		 */
		public void finishedSending() {
			if (this.currentCommandGroup != null) {
				this.macroStatusListener.finishedSendingCommandGroup(this.currentCommandGroupNumber, this.currentCommandGroup);
			}
			this.macroStatusListener.finishedSending();
		}
		
		public void startResending() {
			this.macroStatusListener.startResending();
		}	
	}
}
