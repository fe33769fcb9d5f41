package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;

/**
 * Each query represents a filter on the set of available integration objects.
 * When there is a path filter, the path must necessarily refer to a folder.
 * Integration results represent these folders, whose last version was moved
 * out during the integration. The resulting set of integration objects may
 * hence be restricted by specifying the to-be-selected integrations integration
 * sequence numbers, later, this set will be further reduced by using an ISN
 * range.
 *
 * 
 */
public interface IIntegrationQuery {

    ////////////////////////// Workspace specific constraints

    /**
     * The applying of this query will imply a check-in into this workspace. In order to access the
     * workspaceSeuquenceNumber of the workspace, its content access is needed. This
     * check-out / check-in of the workspace's top level is done implicitely.
     * Note, remember to give a 'home' without passing a path
     */
    public void setWorkspace(IWorkspace checkinLocation);

    /**
     * @return the workspace, in which the integrations should be selected.
     */
    public IWorkspace getWorkspace();

    ////////////////////////// Path
    /**
     * Get path filter that is used to reduce the search area.
     *
     * @return URL or null if no path is part of this query object.
     */
    public String getPathFilter();

    ////////////////////////// Border Definitions

    /**
     * Border filter: Do or do not deal with versions on first level only. This is used in cases
     * of doing an update but not wanting to apply the changes on the target workspace.
     *
     * @param updatePropagationsOnly No matter whether the workspace, the activities get upated or not.
     *                This is given as argument.  @see setWorkspace()
     */
    public void applyToActivitiesOnly(boolean updatePropagationsOnly);

    /**
     * @return boolean true when the query has to deal with Activities only.
     */
    public boolean getApplyToActivitiesOnly();

    /**
     * Border filter: Do or do not deal with versions on first level only. This is used when
     * doing an update and mandatory when doing an update due to a propagation.
     *
     * @param updatePropagationsOnly No matter whether the workspace, the activities get upated or not.
     *                This is given as argument.  @see setWorkspace()
     */
    public void applyToPropagationsOnly(boolean updatePropagationsOnly);

    /**
     * @return boolean true when the query has to deal with propagations only.
     */
    public boolean getApplyToPropagationsOnly();

    /**
     * Border filter: Exclude all versions that are being moved out by this workspace even when they qualify otherwise..
     *
     * @return The workspace for which all new versions, even when moved out of another workspace, should be excluded.
     *         This is used in cases of importing versions from another system.
     */
    public IWorkspace getExclusionWorkspace();

    /**
     * Border filter: Only deal with Integrations that are referring to one of these Activities. When
     * no such constraint is needed, an empty array must be created (the getActivities() method should
     * return an empty array when nothing was set).
     *
     * @return IActivity[] array of the Activities that will form the selection.
     */
    public IActivity[] getActivities();

    /**
     * Border filter: Only deal with Integrations that are moving out versions in the following
     * Activites only. For example, this filter is e.g. used when the UNDO integration beahviour
     * needs to be influenced.
     *
     * @return int[]       An array of the Integration Sequence Numbers that will form the selection.
     */
    public int [] getISNs();

    ////////////////////////// Range

    /**
     * Define the fromISN and the toISN as boundary values of the range.
     *
     * @param fromISN indicates the lower range boundary.
     * @param toISN indicates the upper range boundary.
     */
    public void setISNRange(int fromISN,int toISN);

    /**
     * @return int Represents the lower boundary of the range.
     */
    public int getFromISN();

    /**
     * @return int Represents the upper boundary of the range.
     */
    public int getToISN();

    ////////////////////////// Quantity

    /**
     * @param n The last number of referring integrations qualified by all implied selection conditions.
     */
    public void setLastNIntegrations(int n);

    /**
     * @return int The last n integrations qualified by all selection conditions.
     */
    public int getLastNIntegrations();

    ////////////////////////// Additional Constraints

    /**
     * Each time, an Integration object is returned, its properties can be requested in an
     * Enumeration. A constraint might be placed on the properties. For example, only those
     * who should have the color red.
     *
     * @return The array of the constraint properties. to denote "don't care" in a certain property,
     *         the property needs to be left unspecified
     */
    public IProperty[] getPropertyConstraints();

    /**
     * Adds properties as required by the given Expand property report to the
     * Integration results.
     *
     * @param expandPropertyReport
     */
    public void setExpandPropertyReport(IExpandPropertyReport expandPropertyReport);

    /**
     * The report of this query.
     */
    public IExpandPropertyReport getExpandPropertyReport();
}
