/*
 * Holds mutable filter criteria for a query, each read by a getter that returns null when the
 * criterion is unset. The setters normalise their input: a date range with both ends null is
 * stored as null. setWorkspace replaces the workspace list with one path, addWorkspace appends to
 * it, and getWorkspaceSet returns a new array on each call. An optional expand-property report can
 * be attached for the loader to use.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.impl.util.DateRange;
import com.dranero.dtr.client.lib.deltavlib.xcm.IBaseQuery;
import com.dranero.dtr.client.lib.deltavlib.xcm.IDateRange;
import com.dranero.dtr.client.lib.deltavlib.xcm.IExpandPropertyReport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class BaseQuery implements IBaseQuery {

  /**
   * Null means no constraint on creation date; the same holds for the modification date.
   */
  private IDateRange creationDate;
  private IDateRange modificationDate;
  private Collection workspaceSet;
  private String user;
  private String namePrefix;
  /**
   * Null unless set, meaning no extra property expansion is requested.
   */
  private IExpandPropertyReport expandPropertyReport = null;  

  public BaseQuery() {
  }

  public IDateRange getCreationDate() {
    return creationDate;
  }

  public IDateRange getModificationDate() {
    return modificationDate;
  }

  public String getNamePrefix() {
      return namePrefix;
  }
  
  public void setNamePrefix(String namePrefix) {
      this.namePrefix = namePrefix; 
  }
  
  public String getUser() {
    return user;
  }

  /**
   * Returns a new array each call, so changing it does not alter the query; it returns null when
   * no workspace was given.
   */
  public String[] getWorkspaceSet() {
    return (workspaceSet != null)
      ? (String[])workspaceSet.toArray(new String[workspaceSet.size()])
      : null;
  }

  /**
   * Either end may be null for an open range. For example, setCreationDate(d, null) keeps a range
   * with only a start, while (null, null) clears it.
   */
  public void setCreationDate(Date from, Date to) {
    if (from == null && to == null)
      creationDate = null;
    else
      creationDate = new DateRange(from, to);
  }

  public void setModificationDate(Date from, Date to) {
    if (from == null && to == null)
      modificationDate = null;
    else
      modificationDate = new DateRange(from, to);
  }

  public void setUser(String user) {
    this.user = user;
  }

  /**
   * Null clears the list; any other path replaces every earlier entry with this single one.
   */
  public void setWorkspace(String workspacePath) {
    if(workspacePath == null) {
    	workspaceSet = null;
    	return;
    }

    if(workspaceSet == null)
    	workspaceSet = new ArrayList();
    else 
    	workspaceSet.clear();
    
    workspaceSet.add(workspacePath);
  }

  /**
   * Unlike setWorkspace, null is rejected here; paths are appended in order and duplicates are
   * kept.
   */
  public void addWorkspace(String workspacePath) {
    if(workspacePath == null)
      throw new NullPointerException();
    if(workspaceSet == null)
      workspaceSet = new ArrayList();
    workspaceSet.add(workspacePath);
  }
  
  ///////////////////////////////////////////////////////////////////////
  //					ALLOWS EXPANDING PROPERTY FUNCTIONALITY 
  ///////////////////////////////////////////////////////////////////////
  
  public void setExpandPropertyReport(IExpandPropertyReport expandPropertyReport)
  {
      this.expandPropertyReport = expandPropertyReport;
  }
  
  public IExpandPropertyReport getExpandPropertyReport()
  {
      return expandPropertyReport;
  }
  
}
