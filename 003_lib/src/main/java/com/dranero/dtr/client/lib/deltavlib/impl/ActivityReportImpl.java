/*
 * Turns an IActivityQuery into an ActivityReport request and passes it to a loader that runs it
 * over the connection and builds the matching result objects. Those results are plain activities,
 * activity composites, a version set holder or propagation lists. Each public select method first
 * calls createInitializedRequest, which builds a fresh request from the query's criteria and
 * stores it in the report field. The loader created right after reads that field or the request
 * passed to it. The report field therefore always holds the request of the most recent call, and
 * building it must come before the loader is created.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.requests.xcm.ActivityReport;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.properties.Converter;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyUtil;
import com.dranero.dtr.client.lib.deltavlib.xcm.ActivityCompositeDef;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityComposite;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityQuery;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.IDateRange;
import com.dranero.dtr.client.lib.deltavlib.xcm.IGroupRestriction;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPropagationList;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetHolder;

public class ActivityReportImpl implements IActivityReport
{
	///////////////////////////////////////////////////////////////////////////
	//				PUBLIC METHODS 
	///////////////////////////////////////////////////////////////////////////
	private IConnectionIdentifier connectionID;


	/**
	 * The request URI is stored unencoded; each time a request is built it goes through
	 * Encoder.encodePath.
	 */
	public ActivityReportImpl(IConnectionIdentifier connectionID, String requestUri)
	{
		this.connectionID = connectionID;
		this.requestPath = requestUri;
	}

	/**
	 * Builds MC_ACTIVITY resources and passes along the query's expand-property report, which is
	 * null when the query holds none.
	 */
	public IActivity[] select(IActivityQuery query)  throws VcmFailure {
		
		createInitializedRequest(query);

		ResourceLoader activityLoader = new ResourceLoader(report, 
				  ResourceMetaClass.MC_ACTIVITY, query.getExpandPropertyReport()); 
		// The cast succeeds only if loadResources returns an array whose runtime type is
		// IActivity[] or a subtype.
		return (IActivity[]) activityLoader.loadResources(connectionID);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.IActivityReport#select(com.dranero.dtr.client.lib.deltavlib.xcm.IActivityQuery,
	 * com.dranero.dtr.client.lib.deltavlib.xcm.ActivityCompositeDef)
	 */
	public IActivityComposite[] select(IActivityQuery query, ActivityCompositeDef resultDef)
					throws VcmFailure 
                    {
		createInitializedRequest(query);
	
		// The composite loader gets the freshly built report directly, and the composite
		// definition is set before execute runs it.
		ActivityCompositeLoader.ActivityReportResultLoader resultLoader = new ActivityCompositeLoader.ActivityReportResultLoader(connectionID, report);
		
		resultLoader.setCompositeDefinition(resultDef);
		return resultLoader.execute();
	}
	
	///////////////////////////////////////////////////////////////////////////
	//					PRIVATE METHODS   
	///////////////////////////////////////////////////////////////////////////
	
	private void createInitializedRequest(IActivityQuery query)
	{
		// A null query is rejected before the report field is touched, so the request from an
		// earlier call stays in place.
		if(query == null)
			throw new NullPointerException();
		
		// Each call starts from a new request, so criteria from a previous query never carry over.
		report = new ActivityReport(Encoder.encodePath(requestPath));
		
		// Either end of a date range may be null and is then passed on as null, leaving that end
		// open. For example, a range with only a from date yields addCreationDateQuery(httpDate,
		// null). BaseQuery stores null instead of a range whose two ends are both null.
		IDateRange dateRange = query.getCreationDate();
		if(dateRange != null)
		{
			String from = (dateRange.getFrom() != null) ? Converter.dateToHTTPDate(dateRange.getFrom()) : null; 
			String to = (dateRange.getTo() != null) ? Converter.dateToHTTPDate(dateRange.getTo()) : null; 
			report.addCreationDateQuery(from, to);
		}
		
		dateRange = query.getModificationDate();
		if(dateRange != null)
		{
			String from = (dateRange.getFrom() != null) ? Converter.dateToHTTPDate(dateRange.getFrom()) : null; 
			String to = (dateRange.getTo() != null) ? Converter.dateToHTTPDate(dateRange.getTo()) : null; 
			report.addModificationDateQuery(from, to);
		}
		

		dateRange = query.getIntegrationDate();
		if(dateRange != null)
		{
			String from = (dateRange.getFrom() != null) ? Converter.dateToHTTPDate(dateRange.getFrom()) : null; 
			String to = (dateRange.getTo() != null) ? Converter.dateToHTTPDate(dateRange.getTo()) : null; 
			report.addIntegrationDateQuery(from, to);
		}
		
		// The closed-only and open-only flags are checked separately, so both restrictions are
		// added when both flags are set.
		if(query.getClosedOnly())
			report.applyToClosedActivitiesOnly();
		if(query.getOpenedOnly())
			report.applyToOpenActivitiesOnly(); 
		// When both the empty and non-empty flags are set, the else-if applies only the
		// empty-activities restriction.
		if(query.getSelectEmptyActivitiesOnly()) {
		    report.applyToEmptyActivitiesOnly();
		} else if(query.getSelectNonEmptyActivitiesOnly()) {
		    report.applyToNonEmptyActivitiesOnly();
		}
		
		// Null means no sequence constraint; zero is a real value and is still sent.
		Integer intSeqNum = query.getIntegrationSeqNum();
		if(intSeqNum != null)
			report.addIntegrationSequenceQuery(intSeqNum);
		
		if(query.getUser() != null) 
			report.addUserQuery(query.getUser());
		
		if(query.getNamePrefix() != null)
			report.addNameQuery(query.getNamePrefix());
	
		// Workspace paths are encoded one by one, like the request path, and a restriction is
		// added for each of them.
		String[] workspaces = query.getWorkspaceSet();
		if(workspaces != null) 
		{
			for (int i = 0; i < workspaces.length; i++) 
				report.addWorkspaceQuery(Encoder.encodePath(workspaces[i]));
		}
	
		// The namespace URI sent with each equality constraint is derived from the property's
		// qualified name and is not taken from the property itself.
		IProperty propertyEquals[] = query.getPropertyEqualsConstraints();
		if(propertyEquals != null) 
		{
			for (int i = 0; i < propertyEquals.length; i++) 
			{
				IProperty prop = propertyEquals[i];
				String qualifiedName = prop.getQualifiedName();
				String nsuri = PropertyUtil.getNamespaceURI(qualifiedName);
				report.addPropertyEqualsQuery(qualifiedName, prop.getValue(), nsuri);
			}
		}
		

		// The propagation and content flags are independent; each one that is set adds its own
		// restriction.
		if(query.getApplyToPropagations())
			report.applyToPropagations();
	    
		if(query.getApplyToPropagationsOnly())
			report.applyToPropagationsOnly();
		
		if(query.getApplyToPropagationsWithMaxToIsnOnly())
			report.applyToPropagationListWithMaxToISNOnly();
		
		if(query.getApplyToActivitiesContainingFiles())
			report.applyToActivitiesContainingFiles();

		if(query.getApplyToActivitiesWithoutPropagationRequestId())
			report.applyToActivitiesWithoutPropagationRequestId();

		if(query.getApplyToCreatedInWorkspaceOnly())
			report.applyToCreatedInWorkspaceOnly();

		// A null or empty array adds nothing; each restriction's group spec is passed on
		// unchanged, and non-member specs are added before member specs.
		IGroupRestriction groupSpecs[] = query.getApplyToNotMemberOfGroup();
		if(groupSpecs != null && groupSpecs.length > 0) {
			for(int i = 0; i < groupSpecs.length; i++) {
				report.addNotMemberGroupSpec(groupSpecs[i].getGroupSpec());
			}
		}

		groupSpecs = query.getApplyToMemberOfGroup();
		if(groupSpecs != null && groupSpecs.length > 0) {
			for(int i = 0; i < groupSpecs.length; i++) {
				report.addMemberGroupSpec(groupSpecs[i].getGroupSpec());
			}
		}
	}
	
	public IVersionSetHolder selectVersionSet(IActivityQuery query, ActivityCompositeDef resultDef)
			throws VcmFailure {

		// Follows the same order as the composite select: build the request, then hand the report
		// to the version set loader.
		createInitializedRequest(query);

		VersionSetLoader.ActivityVsetLoader resultLoader = new VersionSetLoader.ActivityVsetLoader(connectionID, report);

		resultLoader.setCompositeDefinition(resultDef);
		return resultLoader.execute();
	}

	public IPropagationList[] selectPropagationLists(IActivityQuery query)
					throws VcmFailure
	{
		createInitializedRequest(query);;
		
		// The propagation list loader receives this whole object rather than the report.
		PropagationListLoader pListLoader = new PropagationListLoader(this);
        return (IPropagationList[]) pListLoader.loadResources(connectionID); 
	}
	
	/**
	 * Replaced on every call to createInitializedRequest.
	 */
	protected ActivityReport report;
    private String requestPath;
}
