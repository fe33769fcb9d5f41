/*
 * Base for named search operators: it holds the token that getName returns, and the protected
 * constructor lets subclasses add their comparison and logical kinds.
 */
package com.dranero.dtr.client.lib.deltavlib.search;

/**
 * All Operators for the search framework
 * 
 */
public class Operator {
  
  public final static Operator IS_COLLECTION = new Operator("iscollection");
  public final static Operator IS_DEFINED = new Operator("isdefined");
  
  private String name;

  protected Operator(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
  
  
}
