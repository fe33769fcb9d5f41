package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;

import java.util.Date;

/**
 * A Activity Query describes an Activity Report.
 * 
 */
public interface IActivityQuery {

	/**
	 * Defines the name of the owner of this Activity
	 * 
	 * @param aUserId
	 *          the owner's name.
	 */
	void setUser(String aUserId);

	/**
	 * Takes a single workspace path for the report.
	 */
	void setWorkspace(String aActivityReportWorkspace);

	/**
	 * Adds one more workspace path to those returned by getWorkspaceSet.
	 */
	void addWorkspace(String aWorkspace);

	/**
	 * If set to <em>true</em> only opened activities are in the query result.
	 * 
	 * @param aOpenedOnly
	 */
	void setOpenedOnly(boolean aOpenedOnly);

	/**
	 * If set to <em>true</em> only closed activities are in the query result.
	 * 
	 * @param aClosedOnly
	 */
	void setClosedOnly(boolean aClosedOnly);

	/**
	 * If set, only Activities are selected if they were created within the specified time frame.
	 * 
	 * @param aFromDate
	 *          begin of the time frame (if <em>null</em>, no lower boundary is set).
	 * @param aToDate
	 *          end of the time frame (if <em>null</em>, no upper boundary is set).
	 */
	void setCreationDate(Date aFromDate, Date aToDate);

	/**
	 * If set, only Activities are selected if they were integrated within the specified time frame.
	 * 
	 * @param aFromDate
	 *          begin of the time frame (if <em>null</em>, no lower boundary is set).
	 * @param aToDate
	 *          end of the time frame (if <em>null</em>, no upper boundary is set).
	 */
	void setIntegrationDate(Date aFromDate, Date aToDate);

	/**
	 * If set, only Activities with a higher workspace sequence number than the specified are
	 * selected.
	 * 
	 * @param aFromSequenceNumber
	 *          lower boundary of the workspace sequence number (if <em>null</em>, no lower boundary
	 *          is set).
	 */
	void setIntegrationSeqNum(Integer aFromSequenceNumber);

	/**
	 * If set, only Activities whose names start with the given prefix.
	 * 
	 * @param aNamePrefix
	 *          used to select name of Activities.
	 */
	void setNamePrefix(String aNamePrefix);

	/**
	 * If set to <em>true</em> only opened activities are in the query result.
	 */
	boolean getOpenedOnly();

	/**
	 * If set to <em>true</em> only closed activities are in the query result.
	 */
	boolean getClosedOnly();

	/**
	 * Returns the time frame for the selection of modifications or <em>null</em> if nothing is set.
	 */
	IDateRange getCreationDate();

	/**
	 * Returns the time frame for the selection of modifications or <em>null</em> if nothing is set.
	 */
	IDateRange getIntegrationDate();

	/**
	 * Returns the actual specified workspace sequence number (higher than selection boundary) or
	 * <em>null</em> if nothing is set.
	 */
	Integer getIntegrationSeqNum();

	/**
	 * If set, only Activities whose names start with the given prefix.
	 */
	String getNamePrefix();

	/**
	 * Returns the name of the Activities owner.
	 */
	String getUser();

	/**
	 * Lists the workspace paths supplied through setWorkspace and addWorkspace.
	 */
	String[] getWorkspaceSet();

	/**
	 * This sets the query option to select only empty activities in the result set. This implies
	 * that any previously set calls to setSelectNonEmptyActivitiesOnly() have no effect on the
	 * result.
	 * 
	 * <p>
	 * This parameter defaults to <code>false</code>.
	 * 
	 * @see #setSelectNonEmptyActivitiesOnly()
	 * 
	 */
	void setSelectEmptyActivitiesOnly();

	/**
	 * This sets the query option to select only non empty activities in the result set. This
	 * implies that any previously set calls to setSelectEmptyActivitiesOnly() have no effect on the
	 * result.
	 * 
	 * <p>
	 * This parameter defaults to <code>false</code>.
	 * 
	 * @see #setSelectEmptyActivitiesOnly()
	 * 
	 */
	void setSelectNonEmptyActivitiesOnly();

	/**
	 * This is the getter method corresponding to the property
	 * <code>selectEmptyActivitiesOnly (CosXCMActivityQuery)</code>.
	 * 
	 * <p>
	 * This property is used to determine if only empty activities are to be selected.
	 * 
	 * @return <code>true</code> if empty activities should be selected
	 */
	boolean getSelectEmptyActivitiesOnly();

	/**
	 * The empty and non-empty options are exclusive: whichever setter is called last decides the
	 * result.
	 */
	boolean getSelectNonEmptyActivitiesOnly();

	/**
	 * Constraints accumulate. Each added property must match by equality.
	 */
	void addPropertyEqualsConstraint(IProperty aProperty);

	/**
	 * Returns the properties added through addPropertyEqualsConstraint.
	 */
	IProperty[] getPropertyEqualsConstraints();

	/**
	 * Restricts the result to propagations only. Compare applyToPropagations, which sets a
	 * separate flag.
	 */
	void applyToPropagationsOnly(boolean aBoolean);

	void applyToPropagations(boolean aBoolean);

	/**
	 * Reports the flag set by applyToPropagationsOnly.
	 */
	boolean getApplyToPropagationsOnly();

	/**
	 * Reports the flag set by applyToPropagations.
	 */
	boolean getApplyToPropagations();

	/**
	 * This sets or resets the query option that only activites are to be selected that have changed
	 * files/folders.
	 * <p>
	 * This parameter defaults to <code>false</code>.
	 *  
	 */
	void applyToActivitiesContainingFiles(boolean aBoolean);

	/**
	 * False unless applyToActivitiesContainingFiles(true) was called.
	 */
	boolean getApplyToActivitiesContainingFiles();

	/**
	 * Restricts the selection to activities without a propagation request id when true.
	 */
	void applyToActivitiesWithoutPropagationRequestId(boolean aBoolean);

	boolean getApplyToActivitiesWithoutPropagationRequestId();

}
