/*
 * Runs one protocol request through a fixed sequence of steps that subclasses can adjust by
 * overriding hooks. execute first asks isPreconditionFulFilled. If it passes, execute calls
 * prepareRequest, then sendRequest through DeltavCommand.uncheckedExecute, then finalize. finalize
 * turns a response that fails isResponseOk into a VcmFailure before doPostProcessing runs. If the
 * precondition fails, processPlanB runs instead and execute returns null.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IRequest;
import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.IResponseEntity;
import com.dranero.dtr.client.lib.protocol.entities.ErrorEntity;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;

public abstract class RequestHandler
{
	protected IRequest request;
	protected Class wantedRequestClass;
	protected String errorBase;

	RequestHandler(
		IRequest request,
		String errorBase)
	{
		this.request = request;
		wantedRequestClass = request.getClass();
		this.errorBase = errorBase;
	}

	@SuppressWarnings("unused")
	protected  void prepareRequest() throws VcmFailure
	{
		// To be overwritten when needed
	}

	protected boolean isResponseOk(IResponse response)
	{
		// Only status 200 counts as success by default, so 201 or 207 also raise VcmFailure unless
		// a subclass overrides this check.
		return (response.getStatus() == 200);
	}

	protected final IResponse execute(IConnectionIdentifier connectionIdentifier) throws VcmFailure
	{
		if (isPreconditionFulFilled())
		{
			prepareRequest();

			// The request is sent only after prepareRequest, so changes made in that hook reach
			// the server.
			return finalize(sendRequest(connectionIdentifier));
		}

		processPlanB();

		// Callers get null whenever the precondition fails, so they must handle a missing
		// response.
		return null;
	}

	protected IResponse sendRequest(IConnectionIdentifier connectionIdentifier) throws VcmFailure
	{
		// Whether the status counts as success is decided later, in finalize, through
		// isResponseOk.
		return DeltavCommand.uncheckedExecute(connectionIdentifier, request);
	}

	@SuppressWarnings("unused")
	protected void doPostProcessing(IResponse response) throws VcmFailure
	{
		// To be overwritten when needed
	}

	private IResponse finalize(IResponse response) throws VcmFailure
	{
		// handleError throws before doPostProcessing, so post-processing only ever sees responses
		// that passed isResponseOk.
		handleError(response);
		doPostProcessing(response);

		return response;
	}

	@SuppressWarnings("unused")
	private boolean checkRequestType()
	{
		Class actualRequestClass = request.getClass();

		if (!(wantedRequestClass.isAssignableFrom(actualRequestClass)))
		{
			throw new IllegalArgumentException(
				"Cannot process a request of type "
					+ actualRequestClass
					+ ". Expected an instance of "
					+ wantedRequestClass.getName());
		}

		return true;
	}

	private void handleError(IResponse response) throws VcmFailure
	{
		// The message is errorBase, the request path and the error condition, followed by the
		// status. For example, status 409 gives "...\nRequest path: /p\nError Condition: c.
		// Response status = 409 (description)".
		if (!isResponseOk(response))
			throw new VcmFailure(
				getCombinedErrorMessage(
					errorBase + "\nRequest path: " + response.getRequest().getPath()
						+ "\nError Condition: " + getErrorCondition(response.getEntity()),
					response),
				response.getStatus());
	}

	private String getCombinedErrorMessage(String errorBase, IResponse response)
	{
		if (response == null)
		{
			throw new IllegalArgumentException(
				"Cannot access status of " + PropagationUtil.quote("null") + " response!");
		}
		else
		{
			return errorBase
				+ ". Response status = "
				+ response.getStatus()
				+ " ("
				+ response.getStatusDescription()
				+ ")";
		}
	}

	private String getErrorCondition(IResponseEntity responseEntity)
	{
		String errorCondition = null;

		// Only an ErrorEntity body supplies a condition. getErrorCondition is preferred and
		// getExtendedCondition is the fallback. Any other body, or a null from both, yields "".
		if (responseEntity instanceof ErrorEntity)
		{

			ErrorEntity errorEntity = (ErrorEntity)responseEntity;
			errorCondition = errorEntity.getErrorCondition();
			if (errorCondition == null)
				errorCondition = errorEntity.getExtendedCondition();
		}
		return (errorCondition == null) ? "" : errorCondition;
	}

	protected boolean isPreconditionFulFilled() throws VcmFailure
	{
		// The default is true, so processPlanB never runs unless a subclass overrides this method.
		return true;
	}

	protected void processPlanB() throws VcmFailure
	{
		// To be overwritten when needed
	}
}
