/*
 * Turns the server's reply to a checkout command into a result object. When the reply succeeded,
 * the constructor reads the checked-out version, working resource and activity paths from the
 * original request and records the first two as macro values. It builds the working resource up
 * front and builds the activity only when asked for it. The getters hand these back to the caller.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.requests.xcm.CheckoutRequest;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IWorkingResource;
import com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICheckoutResponse;

public class CheckoutResponse
extends AbstractCommandResponse
implements ICheckoutResponse
{
  private IWorkingResource workingResource               = null;
  private VcmFailure       workingResourceAccessFailure  = null;
  private String           activityPath                  = null;
  private IActivity        activity                      = null; // lazy-init


  public CheckoutResponse(final CheckoutCommand checkoutCommand, final IResponse response, final IConnectionIdentifier connectionIdentifier)
  {
    super(checkoutCommand, response, connectionIdentifier);

    // On an unsuccessful reply no paths are read, so every later getter returns null.
    if (successful())
    {
      final String checkedOutVersionPath = ((CheckoutRequest)((IInternalCommand) getCommand()).getRequest()).getCheckedoutVersionURL();
      setVariablesValues(Macro.CHECKED_OUT_VERSION, checkedOutVersionPath);

      final String wrUrl = ((CheckoutRequest)((IInternalCommand) getCommand()).getRequest()).getWorkingResource();
      final IResourceFactory pxyFactory = ResFactoryMgrImpl.getInstance().getProxyFactory();

      // A factory failure is kept rather than thrown, so the response object is still created;
      // getWorkingResource throws it again on each call.
      try
      {
        final IWorkingResource workingResource = pxyFactory.createWorkingResource(connectionIdentifier, wrUrl, PathEncodingFlag.ENCODED);
        ((WorkingResourceImpl) workingResource).setCheckedOutVersionPath(checkedOutVersionPath);
        ((WorkingResourceImpl) workingResource).markAsWorkingResource();
        setVariablesValues(Macro.WORKING_RESOURCE, workingResource.getPath());
        this.workingResource = workingResource;
      }
      catch (final VcmFailure e)
      {
        workingResourceAccessFailure = e;
      }

      // Only the path is kept here; the activity object is built on the first call to getActivity.
      activityPath = ((CheckoutRequest)((IInternalCommand) getCommand()).getRequest()).getActivity();
    }

    // This runs for both outcomes, after all reads from the request above.
    checkoutCommand.removeReferenceToHttpRequestAndResponse();
  }


  public IWorkingResource getWorkingResource()
  throws VcmFailure
  {
    // A failed checkout gives null, not an exception.
    if (successful() == true)
    {
      if (workingResourceAccessFailure != null)
      {
        throw(workingResourceAccessFailure);
      }
      else
      {
        return workingResource;
      }
    }
    else
    {
      return null;
    }
  }


  public IActivity getActivity()
  throws VcmFailure
  {
    // A null activity path leaves activity unset, so each call returns null.
    if (activity == null && activityPath != null) 
    {
      activity = new ActivityImpl(connectionIdentifier, activityPath);
    }

    return activity;
  } 
}
