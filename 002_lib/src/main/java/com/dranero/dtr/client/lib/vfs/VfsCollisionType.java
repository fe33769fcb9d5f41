/*
 * Fixed set of three collision types, each holding its XCM name for getName. The constructor also
 * records each instance in a static name table keyed by that name.
 */
package com.dranero.dtr.client.lib.vfs;

import java.util.Hashtable;

public final class VfsCollisionType {

	/**
	 * Kept above the constants so that it is already created when their constructors put into it
	 * during static initialization.
	 */
	private static final Hashtable NAME_TO_TYPE = new Hashtable();
	private final String xcmName;

	private VfsCollisionType(String xcmName) {
		this.xcmName = xcmName;
		NAME_TO_TYPE.put(xcmName, this);
	}

	public String getName() {
		return this.xcmName;
	}

	public static final VfsCollisionType PRED_SUCC = new VfsCollisionType("PredSucc");
	public static final VfsCollisionType CYCLIC_MERGE = new VfsCollisionType("CyclicMerge");
	public static final VfsCollisionType NAME_CLASH = new VfsCollisionType("Name");

}
