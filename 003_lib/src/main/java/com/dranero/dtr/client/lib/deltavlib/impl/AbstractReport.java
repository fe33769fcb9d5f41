/*
 * Runs a report request on a connection and turns its multistatus response into an array of
 * resources of the type a ResourceMetaClass names. Any other kind of response yields an empty
 * array of that type. Subclasses can also get the connection template's base path in encoded form.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IRequest;
import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.entities.MultiStatusEntity;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.templates.InvalidTemplateIDException;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;

import java.lang.reflect.Array;
import java.util.Iterator;

public class AbstractReport 
{
	private IConnectionIdentifier connectionIdentifier = null;

	public AbstractReport(IConnectionIdentifier connectionIdentifier) 
	{
		this.connectionIdentifier = connectionIdentifier;
	}
	
	protected IResource[] execute(IRequest report, 
							            ResourceMetaClass resourceMetaClass) throws VcmFailure
	{
		IResponse response = DeltavCommand.execute(connectionIdentifier, report);
		
		// Array.newInstance uses the meta class's runtime type, so callers can cast the result to
		// the specific resource array type.
		if(response.isMultiStatus())
				return parseReportResponse( (MultiStatusEntity)response.getEntity(), resourceMetaClass );
		else
				return (IResource[])Array.newInstance( resourceMetaClass.resourceType(), 0 );

	}

	private IResource[] parseReportResponse(MultiStatusEntity reportResponse, ResourceMetaClass resourceMetaClass) throws VcmFailure
	{
		// The length comes from countResources, and the loop fills slots in iteration order.
		IResource[] resources =  (IResource[])Array.newInstance( resourceMetaClass.resourceType(), reportResponse.countResources());
		Iterator resourceIt = reportResponse.getResources();
		
		if(resourceIt != null) {
			int i = 0;
			while(resourceIt.hasNext()) {
				//create resource and fill with properties
				ResourceElement resourceElement = (ResourceElement) resourceIt.next();
				BaseResource resource = resourceMetaClass.newInstance(connectionIdentifier, resourceElement.getPath());

				// Resources with no properties are left with an uninitialized property cache.
				if(resourceElement.countProperties() > 0)
					resource.initializePropertyCache(resourceElement.getProperties());
					
				resources[i++] = resource;
			}	
			return resources;
		}
		else {
			// With a null iterator, the array keeps the countResources length and every slot is
			// null.
			return resources;
		}
				
	}
	
   protected String getEncodedBasePath() throws VcmFailure 
   {
      String basePath = ""; 
      try 
      {
         basePath = Encoder.encodePath( connectionIdentifier.getConnectionTemplate().getBasePath() );
      } 
      catch (InvalidTemplateIDException e)
      {
         // An unknown template ID is rethrown as VcmFailure, keeping the original exception as the
         // cause.
         throw new VcmFailure("connection template could not be retrieved", e); 
      }
      return basePath;
   }
}
