/*
 * Single sort key that pairs a property name with a SortOrder; SearchContext holds an array of
 * these.
 */
package com.dranero.dtr.client.lib.deltavlib.search;

public class OrderBy {
  
  private String propertyName;
  private SortOrder sort;
  /**
   * Stays false unless setCaseSensitive is called after construction, because the constructor does
   * not touch it.
   */
  private boolean caseSensitive =  false;
  
  public OrderBy(String propertyName, SortOrder sort) {
    this.propertyName = propertyName;
    this.sort = sort;
  }
  
  public String getPropertyName() {
    return propertyName;
  }
  
  public SortOrder getSort() {
    return sort;
  }

  public boolean isCaseSensitive() {
    return caseSensitive;
  }

  public void setCaseSensitive(boolean caseSensitive) {
    this.caseSensitive = caseSensitive;
  }
}
