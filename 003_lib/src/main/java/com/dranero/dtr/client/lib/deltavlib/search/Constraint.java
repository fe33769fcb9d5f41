package com.dranero.dtr.client.lib.deltavlib.search;

import com.dranero.dtr.client.lib.protocol.requests.dasl.Query;

/**
 * This class represents a constraint in the query grammar.
 * For the use of this class see <br>
 * <ul>
 * <li>{@link IConstraintFactory#createConstraint(String, String, CompareOperator)}</li>
 * <li>{@link IConstraintFactory#createConstraint(Constraint, LogicalOperator, Constraint)}</li>
 * </ul>
 */
public class Constraint {
	private Query query = null;
	/**
	 * Package-private so only the factory creates constraints. A null query is rejected here, so
	 * queryElement() and toString() never see null.
	 */
	Constraint(Query query) {
		if (query == null) {
			throw new NullPointerException();
		}
		this.query = query;
	}
	public Query queryElement() {
		return this.query;
	}
	public String toString() {
		return query.toString();
	}
}
