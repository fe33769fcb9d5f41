package com.dranero.dtr.client.lib.vfs;

import com.dranero.dtr.client.lib.deltavlib.xcm.VersionRelationType;

import java.util.Hashtable;

/**
 * This class represents the hard coded list of all possible RelationTypes for
 * Versions.
 */
public final class VfsVersionRelationType {

	/**
	 * The name of the RelationType.
	 */
	private final String m_xcmName;

	/**
	 * This must stay above the constants, because each constructor registers into this table
	 * during class initialization.
	 */
	private static final Hashtable NAME_TO_TYPE = new Hashtable();

	/**
	 * Creates a VfsVersionRelationType.
	 * 
	 * @param xcmName the type of the VersionRelation.
	 */
	private VfsVersionRelationType(String xcmName) {
		// Names must match VersionRelationType.getName() exactly, case included, or
		// getRelationType cannot find them.
		m_xcmName = xcmName;
		NAME_TO_TYPE.put(m_xcmName, this);
	}

	/**
	 * returns the name of the VersionRelationType.
	 * 
	 * @return the name
	 */
	public String toString() {
		return m_xcmName;
	}

	/**
	 * static factory method to return the reference to the corresponding relation type.
	 * 
	 */
	public static VfsVersionRelationType getRelationType(VersionRelationType type) {
		// Returns null when no constant here has the given name. A null type throws
		// NullPointerException at getName.
		return (VfsVersionRelationType)NAME_TO_TYPE.get(type.getName());
	}

	/**
	 * This is a static instance of an "predSucc" type.
	 */
	public static final VfsVersionRelationType PRED_SUCC = new VfsVersionRelationType("predSucc");

	/**
	 * This is a static instance of an "branch" type.
	 */
	public static final VfsVersionRelationType BRANCH = new VfsVersionRelationType("branch");

	/**
	 * This is a static instance of an "merge" type.
	 */
	public static final VfsVersionRelationType MERGE = new VfsVersionRelationType("merge");

	/**
	 * This is a static instance of an "discard Merge" type.
	 */
	public static final VfsVersionRelationType DISCARD_MERGE = new VfsVersionRelationType("discardMerge");

	/**
	 * This is a static instance of an "edit Merge" type.
	 */
	public static final VfsVersionRelationType EDIT_MERGE = new VfsVersionRelationType("editMerge");

	/**
	 * This is a static instance of an "copy Merge" type.
	 */
	public static final VfsVersionRelationType COPY_MERGE = new VfsVersionRelationType("copyMerge");

	
	/**
	 * This is a static instance of an RelationType which means that this version relation
	 * is involved into an PREDSUCC collision.
	 */
	public static final VfsVersionRelationType PRED_SUCC_COLLISION = new VfsVersionRelationType("collision-predSucc");
	
	/**
	 * This is a static instance of an RelationType which means that this version relation
	 * is involved into an CYCLIC_MERGE collision.
	 */
	public static final VfsVersionRelationType CYCLIC_MERGE_COLLISION = new VfsVersionRelationType("collision-cyclicMerge");

}
