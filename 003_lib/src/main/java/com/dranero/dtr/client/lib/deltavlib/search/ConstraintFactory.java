/*
 * Builds search Constraint objects from query elements through one shared instance that
 * getInstance returns, since the constructor is private. Leaf constraints take a property name and
 * look up its namespace URI through PropertyUtil. Composite constraints wrap the query elements of
 * existing constraints, so a tree is built bottom-up, leaves first.
 */
package com.dranero.dtr.client.lib.deltavlib.search;

import com.dranero.dtr.client.lib.protocol.requests.dasl.Query;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyUtil;

public class ConstraintFactory implements IConstraintFactory {
		
    private static final IConstraintFactory INSTANCE = new ConstraintFactory();
    
    private ConstraintFactory() {
    	
    }
    public static IConstraintFactory getInstance() {
        return ConstraintFactory.INSTANCE;
    }
    
	/**
	 * Only EQ, GT and LT are handled; any other operator, including null, throws
	 * IllegalArgumentException.
	 */
	public Constraint createConstraint(String propName, String value, CompareOperator compOperator) {
		if (CompareOperator.EQ == compOperator) {
			return new Constraint(Query.equal(propName, PropertyUtil.getNamespaceURI(propName), value));
		} else if (CompareOperator.GT == compOperator) {
			return new Constraint(Query.greater(propName, PropertyUtil.getNamespaceURI(propName), value));
		} else if (CompareOperator.LT == compOperator) {
			return new Constraint(Query.lower(propName, PropertyUtil.getNamespaceURI(propName), value));
		} else {
			throw new IllegalArgumentException("unknown logical argument");
		}
	}
	/**
	 * The operator's name is passed as the logical operator, and both sides must be non-null
	 * because queryElement is called on each.
	 */
	public Constraint createConstraint(Constraint leftConstraint, LogicalOperator operator, Constraint rightConstraint) {
		return new Constraint(Query.logicalOperator(operator.getName(), leftConstraint.queryElement(), rightConstraint.queryElement()));
	}
	public Constraint createPattternConstraint(String propName, String pattern) {
		// Here the pattern comes before the namespace URI, unlike the argument order of the
		// compare queries above.
		return new Constraint(Query.like(propName, pattern, PropertyUtil.getNamespaceURI(propName)));
	}
	/**
	 * Wraps the given constraint's query, so negating twice nests two not elements.
	 */
	public Constraint createNegation(Constraint constraint) {
		return new Constraint(Query.not(constraint.queryElement()));
	}
	public Constraint createIsDefined(String propName) {
		return new Constraint(Query.isDefined(propName, PropertyUtil.getNamespaceURI(propName)));
	}
	public Constraint createIsCollection() {
		return new Constraint(Query.isCollection());
	}
	public Constraint createContentConstraint(String content) {
		return new Constraint(Query.contains(content));
	}
}
