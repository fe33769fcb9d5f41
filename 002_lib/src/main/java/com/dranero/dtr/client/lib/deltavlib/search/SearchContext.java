package com.dranero.dtr.client.lib.deltavlib.search;

/**
 * A plain holder with public fields. Arrays and maxResult stay null until the caller assigns them.
 */
public class SearchContext {

  /**
   * specifies the selected properties of the result set.
   */
  public String[] selectProperties;
  /**
   * Holds the sort keys, one OrderBy (property name, SortOrder, case flag) per entry.
   */
  public OrderBy[] orderBy;
  
  /**
   * If set to true, specifies a recursive search within the collections of this node. If the
   * attribute is missing, a default value false is taken and non-recursive search is performed.
   * Specifying no value has the same effect. It is allowed to specify
   * recursive="true" on a non-collection scope resource. In this case, the server finds a
   * match as if recursive were not specified.
   */
  public boolean isRecursive = false;

  /**
   * Specifies the number of resources that should be returned in the result set.
   * If this element is not set, no limitation is placed on the number of returned
   * resources. This parameter can be used to avoid an unexpected large return value
   */
  public Integer maxResult;
  
}
