/*
 * Three fixed comparison operators; the private constructor keeps the set closed, so
 * ConstraintFactory can match them by reference identity.
 */
package com.dranero.dtr.client.lib.deltavlib.search;

public final class CompareOperator extends Operator {

  public final static CompareOperator EQ = new CompareOperator("eq");
  public final static CompareOperator LT = new CompareOperator("lt");
  public final static CompareOperator GT = new CompareOperator("gt");

  private CompareOperator(String name) {
    super(name);
  }

}
