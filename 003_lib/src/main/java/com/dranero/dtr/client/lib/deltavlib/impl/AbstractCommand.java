package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IRequest;
import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.entities.ErrorEntity;
import com.dranero.dtr.client.lib.protocol.requests.dav.Depth;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.CommunicationException;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.connection.impl.ConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.xcm.EDepth;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandGroup;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandVariable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Base class for all implementations of {@link IInternalCommand}.
 */
public abstract class AbstractCommand implements IInternalCommand {
	private final static Location loc = Location.getLocation(AbstractCommand.class);
	
	private final static String ISO_8601_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	/**
	 * Locale.ENGLISH keeps the formatted text independent of the JVM default locale.
	 */
	protected final static DateFormat isoDateFormatter = new SimpleDateFormat(
			ISO_8601_DATE_FORMAT, Locale.ENGLISH);

	static {
		isoDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	private HashMap variables = new HashMap();

	/** Parent command group into which this command was added */
	private ICommandGroup parentCommandGroup = null;
	
	/** Request object for this command */
	protected IRequest request = null;
	
	/** ConnectionIdentifier for accessing the client library */
	private IConnectionIdentifier connectionIdentifier = null;
	
	/** Command-ID (String) used to identify this Command */
	private String commandID = null;
	
	/** Decoded request path of this command */
	private String requestURL = null;
	

	/**
	 * This creator should be used if this command is directly added to
	 * a command group.
	 */
	public AbstractCommand(String commandID, ICommandGroup parentCommandGroup) {
		this(commandID);
		this.parentCommandGroup = parentCommandGroup;	
	}
	
	/**
	 * This creator should be used if this command is not directly added to a
	 * command group. The command group is set by the
	 * {@link #setParentCommandGroup(IInternalCommandGroup)} method.
	 */
	public AbstractCommand(String commandID) {
		this.commandID = commandID;
	}
	
	/**
	 * Returns the {@link IRequest} wrapper class of this command.
	 */
	public IRequest getRequest() {
		return request;
	}

	/**
	 * Keeps the decoded command path of the request, accessible by the method
	 * {@link #getCommandURL()}, and removes the reference to the request.
	 */
	public void removeReferenceToHttpRequestAndResponse() {
		// The decoded path is kept before the request is dropped, so getCommandURL and toString
		// still work afterwards. Methods that use request must not be called after this.
		if (requestURL == null) {
			requestURL = Encoder.decodePath(request.getPath());
		}
		
		// Remove reference to the HttpRequest
		request = null;
	}
	
	/**
	 * Returns the request path that references the resource of this
	 * command within the DeltaV system of the {@link IConnectionIdentifier}.
	 * Additionally the request path is decoded with the {@link Encoder}
	 * delegating to the
	 * {@link Encoder#decodePath(String)}
	 * method.
	 * 
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICommand#getCommandURL()
	 */
	public String getCommandURL()
	{
		//URL decoding
		if (request != null)
			return Encoder.decodePath(request.getPath());
		// The kept value is only used once the request reference has been removed.
		return requestURL;
	}

	/**
	 * Executes the request wrapped by this command depending on the function
	 * {@link #checkPreconditions(IConnectionIdentifier)}.
	 * 
	 * @param connectionIdentifier
	 *            the identifier of the connection to the server
	 * @return an {@link ICommandResponse} object depending on the response
	 *         returned from the server into which this command was add.
	 * @throws VcmFailure
	 *             if the response from the server is invalid or the executing
	 *             of the command fails.
	 */
	public ICommandResponse execute(final IConnectionIdentifier connectionIdentifier)
			throws VcmFailure {
		// This is stored before anything else so getCommandResponse(IResponse) can find it, even
		// when the request fails.
		this.connectionIdentifier = connectionIdentifier;

		// A precondition failure throws before the request is sent.
		checkPreconditions(connectionIdentifier);

		IResponse response = DeltavCommand.uncheckedExecute(connectionIdentifier, request);

		if (response != null) {
			int status = response.getStatus();

			// A failure status does not throw here. It is only logged, and the response is still
			// turned into a command response. checkedExecute turns it into a VcmFailure.
			if (!DeltavCommand.isStatusSuccess(status)) {

				String condition = null;

				// 403 Forbidden or 409 Conflict
				if ((status == 403 || 
						status == 409) &&
				"ErrorEntity".equals(response.getEntityType())) {
					// The server's condition comes from the error entity. The extended condition
					// is used only when the plain one is null.
					ErrorEntity error = (ErrorEntity) response.getEntity();
					condition = error.getErrorCondition();
					if (condition == null) {
						condition = error.getExtendedCondition();
					}
				}

				if (condition != null) {
					// log INFO
					if (loc.beInfo()) {
						String[] args = new String[] {
								request.getMethod(),
								request.getPath(),
								response.getStatusDescription(),
								Integer.toString(status),
								condition};
						loc.infoT("request {0} on {1} failed: {2} status: {3} condition: {4}", args);
					}
				} else {
					// log INFO
					if (loc.beInfo()) {
						String[] args = new String[] {
								request.getMethod(),
								request.getPath(),
								response.getStatusDescription(),
								Integer.toString(status)};
						loc.infoT("request {0} on {1} failed: {2} status: {3}", args);
					}
				}
			} else {
				// 207 Multi-Status requires a response entity
				if (status == 207
						&& response.getEntity() == null) {
					String msg = "Invalid response received from server";
					CommunicationException e = new CommunicationException(msg);

					// log
					loc.errorT(e.getMessage());

					throw e;
				}
			}

		} else {
			String msg = "Invalid response from server";

			throw new CommunicationException(msg);
		}

		return getCommandResponse(response);
	}

	/**
	 * Executes the request wrapped by this command depending on the function
	 * {@link #checkPreconditions(IConnectionIdentifier)}.
	 * 
	 * @param connectionTemplateID
	 *            the ID of the connection template used to connect to the server
	 * @return an {@link ICommandResponse} object depending on the response
	 *         returned from the server into which this command was add.
	 * @throws VcmFailure
	 *             if the response from the server is invalid or the executing
	 *             of the command fails.
	 */
	public ICommandResponse execute(final int connectionTemplateID) throws VcmFailure {
		// The two null arguments are passed as they stand.
		return execute(new ConnectionIdentifier(connectionTemplateID, null, null));
	}

	/**
	 * Executes the request wrapped by this command depending on the function
	 * {@link #checkPreconditions(IConnectionIdentifier)}.
	 * 
	 * @param connectionIdentifier
	 *            the identifier of the connection to the server
	 * @return an {@link ICommandResponse} object depending on the response
	 *         returned from the server into which this command was add.
	 * @throws VcmFailure
	 *             if the response from the server is invalid or the executing
	 *             of the command fails.
	 */
	public ICommandResponse checkedExecute(final IConnectionIdentifier connectionIdentifier)
			throws VcmFailure {
		ICommandResponse commandResponse = execute(connectionIdentifier);

		if (commandResponse.successful()) {
			return commandResponse;
		} else {
			throw new VcmFailure(commandResponse
					.getStatusMessage(), commandResponse.getStatusCode(),
					commandResponse.getFailureMessage());
		}
	}

	/**
	 * Executes the request wrapped by this command depending on the function
	 * {@link #checkPreconditions(IConnectionIdentifier)}.
	 * 
	 * @param connectionTemplateID
	 *            the ID of the connection template used to connect to the server
	 * @return an {@link ICommandResponse} object depending on the response
	 *         returned from the server into which this command was add.
	 * @throws VcmFailure
	 *             if the response from the server is invalid or the executing
	 *             of the command fails.
	 */
	public ICommandResponse checkedExecute(final int connectionTemplateID) throws VcmFailure {
		return checkedExecute(new ConnectionIdentifier(connectionTemplateID, null, null));
	}

	/**
	 * Checks the preconditions of this command before its request is executed.
	 * Does nothing by default.
	 * 
	 * @param connectionIdentifier
	 *            the identifier of the connection to the server
	 */
	protected void checkPreconditions(final IConnectionIdentifier connectionIdentifier)
			throws VcmFailure {
		// overwritten by sub-classes
	}

	/**
	 * Returns the {@link ICommandGroup} - into which this command was added -
	 * from which this command was created. If the command was not added to any
	 * command group the method returns <code>null</code>.
	 * 
	 * @return the {@link ICommandGroup} - into which this command was added -
	 *         from which this command was created or <code>null</code>
	 *         otherwise.
	 */
	public ICommandGroup getParentCommandGroup() {
		return parentCommandGroup;
	}

	/**
	 * Sets the commit delay header of the request to the given delay.
	 * 
	 * @param delay
	 *            the delay to wait until commit will be performed
	 */
	public void delayCommit(long delay) {
		request.setHeader("DTRCommitDelay",
				Long.toString(delay));
	}

	/**
	 * Sets the user on behalf the command should be executed.
	 * 
	 * @param anotherUser
	 *            the user name the command should be executed for
	 */
	public void setExecuteOnBehalfOf(final String anotherUser) {
		if (anotherUser != null) {
			request.setExecuteOnBehalfOf(anotherUser);
		}
	}

	/**
	 * Sets the parent command group for this command.
	 * This is needed when the command is not initially added to a command group.
	 */
	public void setParentCommandGroup(IInternalCommandGroup parentCommandGroup) {
		this.parentCommandGroup = parentCommandGroup;
		// The group's connection identifier is taken over so getCommandResponse works without
		// execute. A null group keeps the previous identifier.
		if (parentCommandGroup != null)
			this.connectionIdentifier = parentCommandGroup.getConnectionIdentifier();
	}

	/**
	 * Returns the id passed to the constructor during creation of this
	 * command.
	 * @return the id passed to the constructor during creation of this
	 *         command.
	 */
	public String getCommandID() {
		return commandID;
	}
	
	/**
	 * Creates a variable representing an value determined by executing a previous command.
	 * 
	 * @param variableType
	 * @return a command variable used as placeholder for a value of a resource
	 * @throws VcmFailure if the variable type isn't supported by this command
	 */
	public ICommandVariable createVariable(CommandVariableType variableType) throws VcmFailure {
		if (!variableType.isSupportedBy(this)) {
			throw new VcmFailure("The command variable type [" 
				+ variableType.getName()
				+ "] is not supported by this command ["
				+ this.getClass().getName()
				+ "].");
		}
		
		CommandVariable variable = new CommandVariable(variableType, this);
		// Variables are keyed by placeholder, so a variable with the same placeholder replaces the
		// earlier one.
		variables.put(variable.getPlaceholder(), variable);
		addCommandArgumentsHeader();
		return variable;
	}
	
	/**
	 * Update the Command-Arguments header.
	 */
	private void addCommandArgumentsHeader() {
		// The header is rebuilt from all variables each time. Example: two variables give "defA;
		// defB". HashMap order is unspecified, so the order need not follow creation.
		StringBuffer commandArguments = new StringBuffer();
		Iterator vars = variables.values().iterator();

		while (vars.hasNext()) {
			CommandVariable var = (CommandVariable) vars.next();
			if (commandArguments.length() > 0) {
				commandArguments.append("; ");
			}
			commandArguments.append(var.getType().getDefinition());
		}

		request.setHeader("Command-Arguments",
				commandArguments.toString());
	}
	
	/**
	 * Gets the variables of this command.
	 * 
	 * @return an iterator of the variables
	 */
	public Iterator getVariables() {
		return variables.values().iterator();
	}
	
	/**
	 * Answers the command's execution result when executed with
	 * <code>connectionIdentifier</code>.
	 * @return the command's execution result when executed with
	 *           <code>connectionIdentifier</code>.
	 * @throws VcmFailure in case the execution of the command lead to an exception. 
	 */
	public ICommandResponse getCommandResponse(IResponse response) throws VcmFailure {
		if(connectionIdentifier != null) {
			return getCommandResponse(response, connectionIdentifier);
		}
		// Only execute or setParentCommandGroup with a non-null group sets the identifier.
		throw new VcmFailure("cannot get command response before execution of command [connectionIdentifier == null]");
	}

	protected Depth convertDepth(EDepth depth) {
		if (depth != null) {
			if (depth.equals(EDepth.DEPTH_0)) {
				return Depth.DEPTH_0;
			} else if (depth.equals(EDepth.DEPTH_1)) {
				return Depth.DEPTH_1;
			} else if (depth.equals(EDepth.DEPTH_INFINITY)) {
				return Depth.DEPTH_INFINITY;
			}
			// An unknown depth maps to null, the same as a null depth.
			return null;
		} else {
			return null;
		}
	}

	/**
	 * Answers the command's execution result
	 * 
	 * @return the response to this command taking the given <code>response</code> as basis.
	 */
	protected abstract ICommandResponse getCommandResponse(IResponse response, final IConnectionIdentifier connectionIdentifier);
	
	/**
	 * 
	 * Replaces all command variable placeholders in the command URL
	 * with the results of commands of the same command group.
	 * This iterates through all commands of the same command group before this
	 * command and replaces their represented values in the request URL.
	 *           
	 */
	public void replaceCommandVariablePlaceholdersInRequestURI() {

		if (getParentCommandGroup() != null) {
			Iterator c_it = getParentCommandGroup().getCommands();

			while (c_it.hasNext()) {
				
				IInternalCommand command = (IInternalCommand) c_it.next();

				// Only commands before this one in the group are used. If this command is not in
				// the group, all of its commands are used.
				if (command.equals(this)) {
					return;
				}

				Iterator var_it = command.getVariables();
				while (var_it.hasNext()) {
					
					ICommandVariable variable = (ICommandVariable) var_it.next();
					// Variables without a value yet are skipped, and their placeholders stay in
					// the path.
					if (variable.getValue() != null) {
						
						StringBuffer newRequestPath;

						String requestPath = Encoder.decodePath(getRequest().getPath());
						
						// Only the first occurrence of each placeholder is replaced. The path is
						// decoded for the search and encoded again when it is set. Example:
						// "/a/PH/b" with placeholder "PH" and value "x" becomes "/a/x/b".
						int pos = requestPath.indexOf(variable.getPlaceholder());

						if (pos != -1) {
							newRequestPath = new StringBuffer();
							newRequestPath.append(requestPath.substring(0, pos));
							newRequestPath.append(variable.getValue());
							newRequestPath.append(requestPath.substring(pos+variable.getPlaceholder().length()));
							
							//URL encoding
							getRequest().setPath(Encoder.encodePath(newRequestPath.toString()));
						}
					}
				}
			}
		}
	}
	
	/** Returns a String representation of the command */
	public String toString()
	{
		// getCommandURL may decode the path here.
		return getClass().getName() + " (" + getCommandID() + "): " + getCommandURL();	
	}
	
}
