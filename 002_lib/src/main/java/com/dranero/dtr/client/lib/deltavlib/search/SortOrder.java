/*
 * Closed pair of sort directions: the private constructor allows only DESCEND and ASCEND, and
 * getName returns each one's direction word.
 */
package com.dranero.dtr.client.lib.deltavlib.search;

public final class SortOrder {
  
  private String sortOrder;

  private SortOrder(String sortOrder) {
    this.sortOrder = sortOrder;
  }
  
  public String getName() {
    return sortOrder;
  }
  
  public final static SortOrder DESCEND = new SortOrder("descending");
  public final static SortOrder ASCEND = new SortOrder("ascending");

 }
