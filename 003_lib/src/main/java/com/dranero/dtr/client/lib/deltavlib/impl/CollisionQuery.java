/*
 * Holds the search criteria for a collision report as plain fields that callers set and that
 * CollisionReportImpl reads back through the getters. A field left null means no filter on that
 * criterion, because the report builder adds a query element only for non-null values. Workspaces
 * are kept as a list that addWorkspaceQuery appends to and setWorkspace replaces. Date criteria
 * are stored as from/to ranges. The expand-property report, which lists the properties to fetch,
 * is created on first use, and the integrate-collision defaults are added to it on every read.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.impl.util.DateRange;
import com.dranero.dtr.client.lib.deltavlib.xcm.CollisionState;
import com.dranero.dtr.client.lib.deltavlib.xcm.CollisionType;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionQuery;
import com.dranero.dtr.client.lib.deltavlib.xcm.IDateRange;
import com.dranero.dtr.client.lib.deltavlib.xcm.IExpandPropertyReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCMFactoryManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class CollisionQuery implements ICollisionQuery {

	/**
	 * Every criterion field starts as null and stays null until its setter runs, and null is what
	 * keeps that criterion out of the request.
	 */
	private CollisionType type;
	/**
	 * Raw workspace path strings, null until the first workspace is added or set. Encoding happens
	 * only when the report is built.
	 */
	private Collection workspaceSet;
	private CollisionState state;
	private String creator;
	private IDateRange creationDate;
	private String resolver;
	private IDateRange resolutionDate;
	private String resolvingSeq;
	private String resolvingActivity;
	private String owner;
	private String integratedActivity;
	private String integratedSeq;
	private String integrateVersionOwner;
	private String activeVersionOwner;

	/**
	 * Lists the properties the server should return for each collision. It is either supplied by
	 * the caller or created lazily in getExpandPropertyReport.
	 */
	private IExpandPropertyReport expandPropertyReport;

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionQuery#addWorkspaceQuery(java.lang.String)
	 */
	public void addWorkspaceQuery(String workspacePath) {
		// Null is rejected here, whereas setWorkspace treats null as clearing the set, so a null
		// path never becomes an entry in the list.
		if ( workspacePath == null) {
			throw new NullPointerException();
		}
		// The list is created lazily, so a query that never names a workspace keeps workspaceSet
		// null and getWorkspaceSet returns null.
		if (workspaceSet == null) {
			workspaceSet = new ArrayList();
		}
		// Appends without a duplicate check. Adding the same path twice gives two entries and so
		// two workspace query elements.
		workspaceSet.add(workspacePath);
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionQuery#getCollisionState()
	 */
	public CollisionState getCollisionState() {
		return state;
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionQuery#getCollisionType()
	 */
	public CollisionType getCollisionType() {
		return type;
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionQuery#getCreatedBy()
	 */
	public String getCreatedBy() {
		return creator;
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionQuery#getCreationDate()
	 */
	public IDateRange getCreationDate() {
		return creationDate;
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionQuery#getIntegratedActivity()
	 */
	public String getIntegratedActivity() {
		return integratedActivity;
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionQuery#getIntegrateSequence()
	 */
	public String getIntegrateSequence() {
		return integratedSeq;
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionQuery#getIntegrateVersionOwner()
	 */
	public String getIntegrateVersionOwner() {
		return integrateVersionOwner;
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionQuery#getOwner()
	 */
	public String getOwner() {
		return owner;
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionQuery#getResolutionDate()
	 */
	public IDateRange getResolutionDate() {
		return resolutionDate;
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionQuery#getResolvedBy()
	 */
	public String getResolvedBy() {
		return resolver;
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionQuery#getResolvingActivity()
	 */
	public String getResolvingActivity() {
		return resolvingActivity;
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionQuery#setResolvingActivity(java.lang.String)
	 */
	public void setResolvingActivity(String activityPath) {
		this.resolvingActivity = activityPath;
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionQuery#getResolvingSequence()
	 */
	public String getResolvingSequence() {
		return resolvingSeq;
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionQuery#getWorkspaceSet()
	 */
	public String[] getWorkspaceSet() {
		if (workspaceSet != null) {
			// Copies the list into a new array of the list's size, so changing the returned array
			// leaves the query untouched. For example, after adding /a and then /b the result is
			// the two-element array [/a, /b].
			return  (String[]) workspaceSet.toArray(new String[workspaceSet.size()]);
		}
		// Returns null rather than an empty array when no workspace was ever given, which makes
		// the report builder skip the workspace criterion.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionQuery#getActiveVersionOwner()
	 */
	public String getActiveVersionOwner() {
		return activeVersionOwner;
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionQuery#setCollisionState(com.dranero.dtr.client.lib.deltavlib.xcm.CollisionState)
	 */
	public void setCollisionState(CollisionState state) {
		this.state = state;
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionQuery#setCollisionType(com.dranero.dtr.client.lib.deltavlib.xcm.CollisionType)
	 */
	public void setCollisionType(CollisionType type) {
		this.type = type;
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionQuery#setCreatedBy(java.lang.String)
	 */
	public void setCreatedBy(String creator) {
		this.creator = creator;
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionQuery#setCreationDate(java.util.Date, java.util.Date)
	 */
	public void setCreationDate(Date from, Date to) {
		// Wraps both bounds in a new DateRange, and each bound becomes an HTTP date string when
		// the report is built. A later call replaces the earlier range.
		this.creationDate = new DateRange(from, to);
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionQuery#setIntegratedActivity(java.lang.String)
	 */
	public void setIntegratedActivity(String activityPath) {
		this.integratedActivity = activityPath;
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionQuery#setIntegrateSequence(java.lang.String)
	 */
	public void setIntegrateSequence(String sequenceNumber) {
		this.integratedSeq = sequenceNumber;
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionQuery#setIntegrateVersionOwner(java.lang.String)
	 */
	public void setIntegrateVersionOwner(String owner) {
		this.integrateVersionOwner = owner;
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionQuery#setOwner(java.lang.String)
	 */
	public void setOwner(String owner) {
		this.owner = owner;
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionQuery#setResolutionDate(java.util.Date, java.util.Date)
	 */
	public void setResolutionDate(Date from, Date to) {
		this.resolutionDate = new DateRange(from, to);
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionQuery#setResolvedBy(java.lang.String)
	 */
	public void setResolvedBy(String resolver) {
		this.resolver = resolver;
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionQuery#setResolvingSequence(java.lang.String)
	 */
	public void setResolvingSequence(String sequence) {
		this.resolvingSeq = sequence;

	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionQuery#setWorkspace(java.lang.String)
	 */
	public void setWorkspace(String workspacePath) {
		// Null clears every workspace criterion, including any added with addWorkspaceQuery.
		if (workspacePath == null ) {
			workspaceSet = null;
			return;
		}
		if (workspaceSet == null) {
			workspaceSet = new ArrayList();
		} else {
			// An existing list is emptied and reused, so a non-null path always leaves exactly one
			// entry. For example, [/a, /b] becomes [/c] after setWorkspace("/c").
			workspaceSet.clear();
		}
		workspaceSet.add(workspacePath);
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionQuery#setActiveVersionOwner(java.lang.String)
	 */
	public void setActiveVersionOwner(String owner) {
		this.activeVersionOwner = owner;
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionQuery#setExpandPropertyReport(com.dranero.dtr.client.lib.deltavlib.xcm.IExpandPropertyReport)
	 */
	public void setExpandPropertyReport(
			IExpandPropertyReport expandPropertyReport) {
		// A caller-supplied report is kept as given. getExpandPropertyReport still adds the
		// default properties to it on each read.
		this.expandPropertyReport = expandPropertyReport;
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionQuery#getExpandPropertyReport()
	 */
	public IExpandPropertyReport getExpandPropertyReport() {
		// Built through the XCM factory on the first read when none was set, and later reads
		// return that same object.
		if (expandPropertyReport == null) {
			expandPropertyReport = XCMFactoryManager.getXCMInstance().
			getReportFactory().createExpandPropertyReport();
		}
		// Runs on every call, not only when the report is created, so each read adds the
		// integrate-collision defaults to the report again. CollisionReportImpl.select then adds
		// its own names on top.
		expandPropertyReport.add(IntegrateCollision.getDefaultProperties());
		return expandPropertyReport;
	}

}
