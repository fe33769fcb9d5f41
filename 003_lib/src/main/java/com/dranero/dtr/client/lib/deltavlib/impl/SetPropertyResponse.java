package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.entities.MultiStatusEntity;
import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.xcm.ISetPropertyResponse;

import java.util.Iterator;

/**
 * A class representing the response of a SetPropertyCommand execution.<br>
 *
 * The status code as well as the status message is that of the first resource being listed
 * in the MultiStatus response. Thus for a PROPPATCH of only a single resource just keep
 * using the <code>getStatusCode</code> and <code>getStatusMessage</code> methods
 * inherited from the superclass.
 *
 */
public class SetPropertyResponse extends AbstractCommandResponse implements ISetPropertyResponse {
    
    /**
     * Kept here because the command drops its references; the per-property getters read this
     * later.
     */
    protected IResponse response = null;
    
    private static final Location loc = Location.getLocation(AbstractResource.class);
  /**
   * Constructs the SetPropertyResponse.
   * 
   * @param command SetPropertyCommand that was sent to the server.
   * @param xcmresponse The HTTP response.
   * @param identifier The connection identifier.
   */
  public SetPropertyResponse(SetPropertyCommand command, IResponse xcmresponse, IConnectionIdentifier identifier) {
    super(command, xcmresponse, identifier);
    this.response = xcmresponse;
    // 207 means per-property results. failureMessage is cleared and then rebuilt from the failed
    // properties.
    if (xcmresponse.getStatus() == 207) {
      failureMessage = null;
      PropertyElement property;
      /* Extract error messages. */
      // Only the first resource is examined, matching the class description.
      ResourceElement resource = null;
      if (xcmresponse.isMultiStatus()) {
          MultiStatusEntity statuses = (MultiStatusEntity) xcmresponse.getEntity();
          if (statuses.countResources() > 0) {
              resource = statuses.getResource(0);
          }
      }
      if (resource != null) {
          Iterator iterator = resource.getProperties();
          if (iterator != null) {
              while (iterator.hasNext()) {
                  property = (PropertyElement) iterator.next();
                  // Any status other than 200 counts as a failure. With several failures,
                  // failureMessage keeps the last one.
                  if (property.getStatusCode() != 200) {
                      // The guard skips building the argument array when error tracing is off.
                      if (loc.beError()) {
                          String[] args = new String[]{property.getQualifiedName(), property.getErrorCondition(), property.getStatusDescription()};
                          final String msg = "Failed proppatch property: {0} ({1}, {2})";
                          loc.errorT(msg, args);
                      }
                      // The error condition is preferred; the extended condition is the fallback.
                      String respDesc = property.getErrorCondition();
                      // The VcmFailure only formats the message; it is never thrown.
                      failureMessage = (new VcmFailure(property.getStatusDescription(), property.getStatusCode(), 
                              (respDesc == null) ? property.getExtendedCondition() : respDesc)).getMessage();
                      
                  }
              }
          }
      }
      // The response has been read, so both branches drop the command's references.
      command.removeReferenceToHttpRequestAndResponse();
    }
    else {
      command.removeReferenceToHttpRequestAndResponse();   
    }
      
  } // end of SetPropertyResponse(SetPropertyCommand,IResponse,IConnectionIdentifier)
  
  public int getStatusCode(String property, String namespaceURI) {
    // Per-property status exists only for 207. Otherwise the overall status applies to every
    // property.
    if (getStatusCode() == 207) {
      PropertyElement prop = getPropertyFromResponse(response, property, namespaceURI);
      if (prop != null) {
        return prop.getStatusCode();
      }
      else {
        // A property not listed in the multistatus is reported as succeeded.
        return 200;
      }
    }
    else {
      return getStatusCode();
    }
  } // end of getStatusCode(String,String)
  
  public String getStatusMessage(String property, String namespaceURI) {
    if (getStatusCode() == 207) {
      PropertyElement prop = getPropertyFromResponse(response, property, namespaceURI);
      if (prop != null) {
        return prop.getStatusDescription();
      }
      else {
        // Matches the 200 reported by getStatusCode for an unlisted property.
        return "OK";
      }
    }
    else {
      return getStatusMessage();
    }
  } // end of getStatusMessage(String,String)
  
  public String getErrorCondition(String property, String namespaceURI) {
    if (getStatusCode() == 207) {
      PropertyElement prop = getPropertyFromResponse(response, property, namespaceURI);
      if (prop != null) {
        String s = prop.getErrorCondition();
        if (s == null) {
          s = prop.getExtendedCondition();
        }
        return s;
      }
      else {
        return null;
      }
    }
    else {
        // Outside 207 the overall failure message is returned, whatever property is named.
        return failureMessage;
    }
  } // end of getErrorCondition(String,String)
  
  private PropertyElement getPropertyFromResponse(IResponse response, String property, String namespaceURI) {
    PropertyElement result = null;
    
    if (response.isMultiStatus()) {
      MultiStatusEntity statuses = (MultiStatusEntity) response.getEntity();
      
      // Only the first resource is searched. An empty multistatus yields null, which the callers
      // report as success.
      if (statuses.countResources() > 0) {
        ResourceElement testresource = statuses.getResource(0);
        result = testresource.getProperty(property, namespaceURI);
      }
    }
    return result;
  } // end of getPropertyFromResponse(IResponse,String,String)
  
}
