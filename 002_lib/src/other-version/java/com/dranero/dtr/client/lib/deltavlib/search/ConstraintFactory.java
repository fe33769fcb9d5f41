/*
 * Singleton that turns property names, values and operators into Constraint objects, each wrapping
 * a Query built by the Query helpers. Property names arrive without a namespace, and
 * PropertyUtil.getNamespaceURI supplies one per name. Constraints nest: the logical and negation
 * methods take existing constraints and wrap their query elements in a new one.
 */
package com.dranero.dtr.client.lib.deltavlib.search;

import com.dranero.dtr.client.lib.deltavlib.properties.PropertyUtil;
import com.dranero.dtr.client.lib.protocol.requests.dasl.Query;

/**
 * Use property name, including is defined e.g. "getcontentlength operator 0
 * isdefined". Property name always excluding namespace
 */
public class ConstraintFactory implements IConstraintFactory {
  
  private final static IConstraintFactory INSTANCE = new ConstraintFactory();

  private ConstraintFactory() {
  }
  
  public static IConstraintFactory getInstance() {
    return INSTANCE;
  }
  
  public Constraint createConstraint(String propName, String value, CompareOperator compOperator) {
    // Operators are compared by reference, which works because CompareOperator has only its three
    // constants; a null operator falls through to the exception.
    if(CompareOperator.EQ==compOperator) {     
      return new Constraint(Query.equal(propName, PropertyUtil.getNamespaceURI(propName), value));        
    }  
    else if (CompareOperator.GT==compOperator) {
      return new Constraint(Query.greater(propName, PropertyUtil.getNamespaceURI(propName), value));
    }
    else if (CompareOperator.LT==compOperator) {      
        return new Constraint(Query.lower(propName, PropertyUtil.getNamespaceURI(propName), value));
    }
    throw new IllegalArgumentException("unknown logical argument");
  }
  
  public Constraint createConstraint(Constraint leftOperand, LogicalOperator or,
      Constraint rightOperand) {
    // The operator's name goes to the query unchanged; a null operand fails with
    // NullPointerException.
    return new Constraint(Query.logicalOperator(or.getName(), leftOperand.queryElement(), rightOperand.queryElement()));
  }

  public Constraint createPattternConstraint(String propName, String pattern) {
    // Argument order here is name, pattern, namespace, unlike the other builders, which put the
    // namespace second.
    return new Constraint(Query.like(propName, pattern, PropertyUtil.getNamespaceURI(propName)));
  }

  public Constraint createNegation(Constraint inputConstraint) {
    return new Constraint(Query.not(inputConstraint.queryElement()));
  }

  public Constraint createIsDefined(String propName) {
    return new Constraint(Query.isDefined(propName, PropertyUtil.getNamespaceURI(propName)));      
  }
  
  public Constraint createIsCollection() {
    return new Constraint(Query.isCollection());
  }

  public Constraint createContentConstraint(String string) {
    return new Constraint(Query.contains(string));
  }


}
