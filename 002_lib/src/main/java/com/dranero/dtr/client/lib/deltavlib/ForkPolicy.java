/*
 * Fixed set of three named fork policies used as enum-like constants; the private constructor
 * blocks other instances and numbers each one from a shared static counter.
 */
package com.dranero.dtr.client.lib.deltavlib;

public final class ForkPolicy {
	// ordinals follow the order of creation

	public static final ForkPolicy FORK_OK = new ForkPolicy("ok");
	public static final ForkPolicy DISCOURAGED = new ForkPolicy("discouraged");
	public static final ForkPolicy FORBIDDEN = new ForkPolicy("forbidden");

	private static int lastOrdinal;
	private int ordinal;
	private String name;

	private ForkPolicy(String name) {
		super();
		this.name = name;
		// This works because lastOrdinal has no initializer to reset it after the constants are
		// built, so ordinals come out as 1, 2 and 3 in declaration order.
		lastOrdinal++;
		ordinal = lastOrdinal;
	}
	
	/**
	 * @return <code>string</code>
	 */
	public String getName() {
		return name;
	}

	public String toString() {
		return name;
	}
	
	public int getOrdinal() {
		return ordinal;
	}
}
