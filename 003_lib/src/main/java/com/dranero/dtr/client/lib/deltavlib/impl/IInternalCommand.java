package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IRequest;
import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandVariable;

import java.util.Iterator;

/**
 * This interface collects internal methods of commands.
 * These methods are so to speak imported only to the other classes which
 * belong to this package.
 */
public interface IInternalCommand extends ICommand {
	
	/**
	 * returns the internal XCM request of this command
	 * @return the runtime Xcm or internal request of this command
	 */
	public IRequest getRequest();
	
	
	
	/**
	 * Forget about the HttpRequest and HttpResponse objects.
	 * They are not needed after the response processing
	 * resp. the response processing failed.
	 */
	public void removeReferenceToHttpRequestAndResponse();
	

	/**
	 * Returns a CommandResponse object which provides access to the results
	 * of processing the response, which finally contain
	 * 	- success flag
	 * 	- vcm failure object
	 * 	- command result
	 * 
	 * @param response the internal response of an executed command
	 * 
	 * @return the command response with the internal request of this
	 * command and the specified Http response 
	 */
	
	public ICommandResponse  getCommandResponse(IResponse  response) throws VcmFailure;



	/**
	 * The command tells the command group, to which it has been added, that it has 
	 * been added. This is necessary, in order to close the checked-in activities at the end.
	 * 
	 * @param   commandGroup	The internal command group which receives this command
	 */
    public void setParentCommandGroup(IInternalCommandGroup commandGroup);



	/**
	 * Returns a unique identifier of a command. This identifier is a simple number and is also used as
	 * prefix in the request-uri header with the content /<xcmcmdid>
	 * 
	 * @return 	a unique identifier of the command
	 */
    public String getCommandID() ;


	/**
	 * Creates a command variable. They can then be used as ICommandResult objects  
	 * in all the request-uri headers.
	 * 
	 * @param variableType 		the type of the command variable
	 * @return 					the created command variable 
	 */
	public ICommandVariable createVariable(CommandVariableType variableType) throws VcmFailure;
	
	
	/**
	 * Returns all the previously defined command variables.
	 * 
	 * @return all available command variables 
	 */
	public Iterator getVariables();
	
	
	/**
	 * This method resolves the command variable placeholders in the request URI.
	 */
	public void replaceCommandVariablePlaceholdersInRequestURI();

}
