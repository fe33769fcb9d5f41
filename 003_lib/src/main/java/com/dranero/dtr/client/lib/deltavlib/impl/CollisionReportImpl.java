/*
 * Runs a collision report against one request path on one connection and turns the multistatus
 * reply into collision resources. A query is first translated into a protocol CollisionReport,
 * criterion by criterion. The query's expand-property report then decides which properties each
 * result carries, and DeltavCommand.execute sends the request. Each returned resource element
 * becomes a CollisionImpl whose property cache is filled from the response. The first select
 * method also wraps each result in a PersistentCollision.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.entities.MultiStatusEntity;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.requests.dav.ExpandPropertyDef;
import com.dranero.dtr.client.lib.protocol.requests.xcm.CollisionReport;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.properties.Converter;
import com.dranero.dtr.client.lib.deltavlib.xcm.CollisionState;
import com.dranero.dtr.client.lib.deltavlib.xcm.CollisionType;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionQuery;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionResource;
import com.dranero.dtr.client.lib.deltavlib.xcm.IDateRange;
import com.dranero.dtr.client.lib.deltavlib.xcm.IExpandPropertyReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPersistentCollision;

import java.util.Iterator;

public class CollisionReportImpl implements ICollisionReport {

	private String requestPath;
	private IConnectionIdentifier connectionIdentifier;

	/**
	 * A null request URI is rejected at construction, so every report built later has a path. The
	 * connection identifier is stored without a check.
	 */
	public CollisionReportImpl(IConnectionIdentifier connectionIdentifier, String requestUri) {
		if (requestUri == null) {
			throw new NullPointerException();
		}
		this.connectionIdentifier = connectionIdentifier;
		this.requestPath = requestUri;
	}


	/**
	 * Adds one criterion element to the request for each non-null query value. Paths, meaning the
	 * request path, activity paths and workspaces, are encoded with Encoder.encodePath, while user
	 * names and sequence numbers are sent unchanged.
	 */
	private CollisionReport createInitiliazedReport(ICollisionQuery query) {
		if (query == null) {
			throw new NullPointerException();
		}
		CollisionReport report = new CollisionReport(Encoder.encodePath(requestPath));
		
		CollisionType collisionType = query.getCollisionType();
		if ( collisionType != null) {
			report.addCollisionTypeQuery(collisionType.toProtocolElement());
		}
		CollisionState state = query.getCollisionState();
		if ( state != null ) {
			report.addCollisionStateQuery(state.toProtocolElement());
		}
		if (query.getCreatedBy() != null) {
			report.addCreatedByQuery(query.getCreatedBy());
		}
		// Both bounds of the range go out as HTTP date strings in a single creation-date element,
		// and the resolution date range below is converted the same way.
		IDateRange dateRange = query.getCreationDate();
		if ( dateRange != null) {
			report.addCreationDateQuery(Converter.dateToHTTPDate(dateRange.getFrom()),
					Converter.dateToHTTPDate(dateRange.getTo()));
		}
		if (query.getIntegratedActivity() != null) {
			report.addIntegratedActivityQuery(Encoder.encodePath(query.getIntegratedActivity()));
		}
		if (query.getIntegrateSequence() != null) {
			report.addIntegrateSequenceQuery(query.getIntegrateSequence());
		}
		if (query.getIntegrateVersionOwner() != null) {
			report.addIntegrateVersionOwnerQuery(query.getIntegrateVersionOwner());
		}
		if (query.getOwner() != null) {
			report.addOwnerQuery(query.getOwner());
		}
		// Each workspace becomes its own workspace query element, in the order it was added to the
		// query.
		String[] workspaces = query.getWorkspaceSet();
		if (workspaces != null) {
			for(int i = 0; i < workspaces.length; i++) {
				report.addWorkspaceQuery(Encoder.encodePath(workspaces[i]));
			}
		}
		dateRange = query.getResolutionDate();
		if ( dateRange != null) {
			report.addResolutionDateQuery(Converter.dateToHTTPDate(dateRange.getFrom()),
					Converter.dateToHTTPDate(dateRange.getTo()));
		}
		if (query.getResolvedBy() != null) {
			report.addResolvedByQuery(query.getResolvedBy());
		}
		if (query.getResolvingActivity() != null) {
			report.addResolvingActivityQuery(Encoder.encodePath(query.getResolvingActivity()));
		}
		if (query.getResolvingSequence() != null) {
			report.addResolvingSequenceQuery(query.getResolvingSequence());
		}
		if (query.getActiveVersionOwner() != null) {
			report.addActiveVersionOwnerQuery(query.getActiveVersionOwner());
		}
		return report;
	}

	/**
	 * Copies the top-level property definitions into the request. The cast requires the query's
	 * expand-property report to be this package's ExpandPropertyReport, and any other
	 * IExpandPropertyReport implementation fails here with ClassCastException.
	 */
	private void setupPropertiesToLoad(CollisionReport report, IExpandPropertyReport expandPropertyReport) {
		ExpandPropertyDef[] expandPropertyDefs = 
			((ExpandPropertyReport) expandPropertyReport).getTopLevelExpandPropertyDefs();
		for (int i = 0; i < expandPropertyDefs.length; i++) {
			report.addPropertyExpand(expandPropertyDefs[i], null);
		}
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionReport#select(com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionQuery)
	 */
	public IPersistentCollision[] select(ICollisionQuery query) throws VcmFailure {

		// The request is built first, so a null query fails with NullPointerException before any
		// property setup or command execution.
		CollisionReport report = createInitiliazedReport(query);
		IExpandPropertyReport expandPropertyReport = query.getExpandPropertyReport();
		// Adds the persistent-collision defaults to the integrate-collision defaults that
		// getExpandPropertyReport has already added, so both default sets are requested.
		expandPropertyReport.add(PersistentCollision.getDefaultProperties());
		setupPropertiesToLoad(report, expandPropertyReport);	
		IResponse response = DeltavCommand.execute(connectionIdentifier, report);
		if (response.isMultiStatus()) {
			ICollisionResource[] collisionResources = parseCollisionResponse((MultiStatusEntity)
					response.getEntity());
			IPersistentCollision[] persitentCollisions = new IPersistentCollision[collisionResources.length];
			for ( int i = 0; i < collisionResources.length; i++) {
				persitentCollisions[i] = new PersistentCollision(collisionResources[i]);
			}
			return persitentCollisions;
		}
		// A reply that is not multistatus yields an empty array rather than null.
		return new IPersistentCollision[0];
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionReport#select(com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionQuery, java.lang.String[])
	 */
	public ICollisionResource[] select(ICollisionQuery query, String[] propertyNames) throws VcmFailure {
		CollisionReport report = createInitiliazedReport(query);
		IExpandPropertyReport expandPropertyReport = query.getExpandPropertyReport();
		// The caller's property names are requested in addition to the defaults the query adds,
		// not instead of them.
		expandPropertyReport.add(propertyNames);
		setupPropertiesToLoad(report, expandPropertyReport);
		IResponse response = DeltavCommand.execute(connectionIdentifier, report);
		if (response.isMultiStatus()) {
			return parseCollisionResponse((MultiStatusEntity) response.getEntity());
		}
		return new ICollisionResource[0];
	}

	private ICollisionResource[] parseCollisionResponse(MultiStatusEntity collisionResponse) throws VcmFailure {
		// The array is sized from countResources and filled in iteration order. If the iterator is
		// null, every slot stays null.
		ICollisionResource[] collisionResources = new ICollisionResource[collisionResponse.countResources()];
		Iterator resourceIt = collisionResponse.getResources();
		if (resourceIt != null) {
			int i = 0;
			while (resourceIt.hasNext()) {
				ResourceElement resourceElement =
					(ResourceElement) resourceIt.next();
				CollisionImpl collision = new CollisionImpl (connectionIdentifier,
						resourceElement.getPath());
				// Only elements that came back with properties seed the cache, and the others are
				// created with just their path.
				if (resourceElement.countProperties() > 0) {
					collision.initializePropertyCache(resourceElement.getProperties());
				}
				collisionResources[i++] = collision;
			}
			return collisionResources;
		}
		return collisionResources;
	}
}
