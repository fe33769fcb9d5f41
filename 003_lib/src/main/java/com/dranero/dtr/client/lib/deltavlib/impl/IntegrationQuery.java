package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.factory.DefaultPropertyManagerAccess;
import com.dranero.dtr.client.lib.deltavlib.factory.PropertyFactoryAccess;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyNameDef;
import com.dranero.dtr.client.lib.deltavlib.xcm.IExpandPropertyReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegration;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegrationQuery;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCMFactoryManager;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Collects the filters for an integration search. Activities, single ISNs, an ISN range and the
 * last N count are mutually exclusive selectors: setting any one of them clears the other three.
 * -1 marks an unset ISN range bound and an unset last N.
 */
public class IntegrationQuery  implements IIntegrationQuery {
  private IWorkspace workspace = null;
  private String folderPath = null;
  private boolean activitiesOnly = false;
  private boolean propagationListsOnly = false;
  private IWorkspace exclusionWorkspace = null;
  private IExpandPropertyReport expandPropertyReport = null;

  private ArrayList activitySet = new ArrayList();
  private ArrayList integrationSequenceNumbers = new ArrayList();
  private IntegrationSequenceNumberRange integrationSequenceNumberRange = new IntegrationSequenceNumberRange();
  private ArrayList propertyConstraints = new ArrayList();
  /**
   * -1 means no last N limit.
   */
  private int lastNIntegrations = -1;

  public IntegrationQuery( IWorkspace workspace ) {
    this.workspace = workspace;
  }


  /**
  * This method set  the workspace including the  activities searched for integrations.
  * @param workspace the activity search space
  */
  public void setWorkspace(IWorkspace workspace){
    this.workspace = workspace;
  }

  /** 
  * This method returns the    workspace.
  * @return the workspace
  */
  public IWorkspace getWorkspace(){
    return workspace;
  }


  /**
  * This method sets the folder path used to filter the activities
  * @param folderPath the activity filter path
  */
  public void setPathFilter( String folderPath ) {
    this.folderPath = folderPath;
  }


  /** 
  * This method returns the  folder path used to filter the activities
  * @return the path filter
  */
  public String  getPathFilter() {
    return folderPath;
  }


  /**
  * This method if set to true the query result will not contain any integration entries in the propagationList.
  * Default is false
  * @param activitiesOnly if true propagation lists are not consiedrded otherwise
  */
  public void applyToActivitiesOnly( boolean activitiesOnly ) {
    this.activitiesOnly = activitiesOnly;
    // Only true clears the other flag. Passing false leaves propagationListsOnly as it was, so the
    // two can never both be true.
    if(activitiesOnly) {
        this.propagationListsOnly = false;
    }
  }

  /**
  * This method returns the value wther only the integrations on Activities are returned or not
  * @return true: only integrations on activities and not on propagation lists are returned
  * @return false: default
  */
  public boolean getApplyToActivitiesOnly() {
    return activitiesOnly;
  }

  /**
  * This method sets to true the query will  result will  only contain integration entries in the propagationList.
  * If this flag is specified then the search will be carried out only in the propagation list  of the specified workspace.
  * Default is false
  * Applies to the specified workspace(setWorkspace).
  */
  public void applyToPropagationsOnly( boolean propagationListsOnly ) {
    this.propagationListsOnly = propagationListsOnly;
    // Mirrors applyToActivitiesOnly: true clears activitiesOnly, while false changes nothing else.
    if( propagationListsOnly) {
        this.activitiesOnly = false;
    }
  }


  /**
  * This method returns the value wther only the integrations executed on propgation oinst (specified with setWorkspace) are returned
  * @return true: only integrations with target specified workspace are returned
  * @return false: default (workspace present in activity entries)
  */
  public boolean getApplyToPropagationsOnly() {
    return propagationListsOnly;
  }


  /**
  * This method sets an  exclusion workspace.
  * The query excludes all integration entries not yet integrated inwards the   exclusion workspace.
  * @param exclusionWorkspace the exclusion workspace
  */
  public void setExclusionWorkspace(IWorkspace exclusionWorkspace) {
      this.exclusionWorkspace = exclusionWorkspace;
  }


  /** 
  * This method returns the  exclusion workspace
  * @return the workspace used as exclusion
  */
  public IWorkspace getExclusionWorkspace(){
      return exclusionWorkspace;
  }


  /**
  * This method adds  activities to the  relevant activities for the query
  * If no activities and isns are specified all the activities wthin tehspecified workspace (and filters) will be considered for incoming integrations.
  * @param activity the activity to add
  */
  public void addActivity(IActivity activity){
    // Duplicates are kept; the list is not checked for an activity that was already added.
    activitySet.add( activity );
    //if one adds an activity the isns, the isn range and the last n setting are removed
    integrationSequenceNumbers.clear();
    integrationSequenceNumberRange.clear();
    lastNIntegrations = -1;
  }


  /**
  * This method adds a set activities to the  relevant activities for the query
  * @param activities the activities to be added
  */
  public void addActivities( IActivity[] activities ) {
    // A null array is ignored. Each element goes through addActivity, so ISNs, range and last N
    // are cleared for any non-empty array. An empty array clears nothing.
    if( activities != null ) {
      for( int i=0; i<activities.length; i++ ) {
        addActivity(activities[i]);
      }
    }
  }

  /**
  * This method returns the relevant activities for the query
  * @return the activities
  */
  public IActivity[]  getActivities(){
    // Returns null, not an empty array, when no activity is set.
    if( activitySet == null || activitySet.size() == 0 ){
      return null;
    }
    IActivity[] activities = new IActivity[activitySet.size()];
    int i=0;
    for( Iterator it = activitySet.iterator(); it.hasNext();) {
      activities[i++] = (IActivity)(it.next());
    }
    return  activities;
  }


  /**
  * This  method adds an integration sequence number to the query
  * @param num the sequence number to add
  */
  public void addISN(int num){
    // Repeated numbers are kept as separate entries.
    integrationSequenceNumbers.add(new Integer(num));
    //if one add a single isn the activities are removed
    activitySet.clear();
    integrationSequenceNumberRange.clear();
    lastNIntegrations = -1;
  }


  /**
  * This method add a set of integration sequence numbers to the query
  * @param nums the seq number  to be added
  */
  public void addISNs(int[] nums){
    // A null array is ignored; an empty one leaves the other selectors untouched.
    if(nums != null){
      for(int i = 0; i < nums.length; i++){
        addISN(nums[i]);
      }
    }
  }


  /**
  * Returns the integration sequence numbers
  * @return Returns the integration sequence numbers
  */
  public int[] getISNs(){
    // Returns null when no ISN is set, for example after setISNRange or setLastNIntegrations
    // cleared them.
    if( integrationSequenceNumbers == null || integrationSequenceNumbers.size() == 0 ){
      return null;
    }
    int[] isns = new int[integrationSequenceNumbers.size()];
    int i = 0;
    for( Iterator it = integrationSequenceNumbers.iterator(); it.hasNext(); ) {
      isns[i++] = ((Integer)(it.next())).intValue();
    }
    return isns;
  }


  /**
  * This method sets  a range of integration sequence numbers for the query
  * All the previous filters regarding single ISNs or activities are removed.
  * @param isnFrom  starting sequence number
  * @param isnTo final sequence number
  */
  public void setISNRange(int isnFrom, int isnTo){
    // The bounds are stored as given and "from" is not checked against "to", so (10, 5) is kept as
    // it is. Passing -1 for both leaves no range.
    integrationSequenceNumberRange.setFrom(isnFrom);
    integrationSequenceNumberRange.setTo(isnTo);
    // i f one add an isn range the single isns and the activites are removed
    activitySet.clear();
    integrationSequenceNumbers.clear();
    lastNIntegrations = -1;
  }


  /**
  * @return the integration sequence number range start
  */
  public int getFromISN(){
    // -1 when no range is set.
    return integrationSequenceNumberRange.getFrom();
  }


  /**
  * @return the integration sequence number range ending
  */
  public int getToISN(){
    return integrationSequenceNumberRange.getTo();
  }

   /*
  * This method sets to search within the last [n] integrations
  * @param n the number of last integrations to consider
  */
  public void setLastNIntegrations(int n){
    // n is not checked, so setLastNIntegrations(-1) clears every selector and sets no last N limit
    // either.
    this.lastNIntegrations = n;
    //if one set this parameter the otehr one are removed
    activitySet.clear();
    integrationSequenceNumbers.clear();
    integrationSequenceNumberRange.clear();
  }


   /**
  * This method gets the last [n] integrations to consider
  * @return the number of last [n] integrations
  */
  public int getLastNIntegrations(){
    return lastNIntegrations;
  }


  /**
  * This method adds a property constraint on the specified property.
  * Be aware that the property values used for filtering depends on the type of the property.
  * @param pnd mandatory thg property name def to be used (see also XCM)
  * @param value  mandatory,the property value.
  */
  public void addPropertyConstraint(PropertyNameDef pnd, String value) {
    // create the property
    propertyConstraints.add( PropertyFactoryAccess.getFactory().createStringProperty( pnd, value ) );
  }


  /**
  * This method gets the property constraints
  * @return the property constraints or null if nothing no propertyconstraints are set
  */
  public IProperty[] getPropertyConstraints(){
    // Constraints only accumulate, and the same property may be constrained more than once.
    // Returns null when none were added.
    if( propertyConstraints == null || propertyConstraints.size() == 0 ){
      return null;
    }
    IProperty[] properties = new IProperty[propertyConstraints.size()];
    int i = 0;
    for( Iterator it = propertyConstraints.iterator(); it.hasNext(); ) {
      properties[i++] = (IProperty)(it.next());
    }
    return properties;
  }


  /**
  * This method sets an Expand Property Query Report
  * @param report in this report, the property names of the properties whose     involved version controlled resources  should be retrieved.
  */
  public void setExpandPropertyReport(IExpandPropertyReport report){
    this.expandPropertyReport = report;
  }


  /**
  * This method returns the expand property report used on the result set,
  * extended by the cached properties of integrations.
  * @return an ExpandPropertyQueryReport with the property names specified.
  */
  public IExpandPropertyReport getExpandPropertyReport(){
    // When no report was set, one is created on first use.
    if(this.expandPropertyReport == null){
      this.expandPropertyReport = XCMFactoryManager.getXCMInstance().getReportFactory().createExpandPropertyReport();
    }
    // Every call adds the cached integration property names to the report again. It also changes a
    // report passed to setExpandPropertyReport, since that same object is kept and returned.
    this.expandPropertyReport.add(DefaultPropertyManagerAccess.getInstance().getResourceCachedProperties_(IIntegration.class));
    return this.expandPropertyReport;
  }



  /**
   * An ISN range in which -1 at both ends means unset; clear restores that state.
   */
  private class IntegrationSequenceNumberRange {
    private int fromISN = -1;
    private int toISN = -1;

    public IntegrationSequenceNumberRange(){}

    public IntegrationSequenceNumberRange(int _fromISN, int _toISN){
      this.fromISN = _fromISN;
      this.toISN = _toISN;
    }
    

    public int getFrom(){
      return this.fromISN;
    }

    public int getTo(){
      return this.toISN;
    }
    public void setFrom(int _fromISN){
      this.fromISN = _fromISN;
    }

    public void setTo(int _toISN){
      this.toISN = _toISN;
    }

    public void clear(){
      this.fromISN = -1;
      this.toISN = -1;
    }
  }
}
