/*
 * Three fixed logical operators whose names ConstraintFactory passes into the combined query; the
 * private constructor keeps the set closed.
 */
package com.dranero.dtr.client.lib.deltavlib.search;

public final class LogicalOperator extends Operator {
  
  public final static LogicalOperator AND = new LogicalOperator("and");
  public final static LogicalOperator OR = new LogicalOperator("or");
  public final static LogicalOperator NOT = new LogicalOperator("not");

  private LogicalOperator(String name) {
    super(name);
  }
  
}
