package com.dranero.dtr.client.lib.deltavlib.impl;

/**
 * The kind of a mass operation macro on an activity:
 * <ul>
 * <li>mass-add: many resources are added (created and checked out) in the activity;
 * <li>mass-checkout: many resources are checked out in the activity.
 * </ul>
 * @see MassOperationMacro
 */
public class EMassOperationType {

	public static final EMassOperationType MASS_ADD = new EMassOperationType("mass-add");

	public static final EMassOperationType MASS_CHECKOUT = new EMassOperationType("mass-checkout");

	private String name = null;

	/**
	 * The constructor is private, so the constants are the only instances; equals is identity.
	 */
	private EMassOperationType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return name;
	}
}
