package com.dranero.dtr.client.lib.deltavlib.util;

import com.dranero.dtr.client.lib.protocol.IRequest;
import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.connection.impl.ConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.impl.DeltavCommand;

/**
 * Interface an internal deltav command.
  */
public class DeltavCommandUtil {

	/**
	 *  Sends the specified command to the server.
	 *
	 *	@param connectionId		Identification of the VCR system the resource is located on
	 *  @param request Object with all request informations
	 *  @return the response with all response informations
	 * @throws VcmFailure
	 *
	 */
	public static IResponse execute(IConnectionIdentifier connectionId, IRequest request) throws VcmFailure {
	    // Passes the request straight through; failures from the server call surface as
	    // VcmFailure.
	    return DeltavCommand.execute(connectionId, request);
	}
	
	/**
	 *  Sends the specified command to the server.
	 *
	 *	@param connectionTemplId Identification of the VCR system the resource is located on
	 *  @param request Object with all request informations
	 *  @return the response with all response informations
	 *
	 */
	public static IResponse execute(int connectionTemplId, IRequest request) throws VcmFailure {
	    // Builds the identifier from the template id alone; its other two fields are null.
	    return DeltavCommand.execute(new ConnectionIdentifier(connectionTemplId, null,null), request);
	}	

}
