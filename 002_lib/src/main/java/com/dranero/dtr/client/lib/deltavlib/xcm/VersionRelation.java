package com.dranero.dtr.client.lib.deltavlib.xcm;

import java.util.Date;

/**
 * Provide read access to the element of type 'version-relations' of the collision resource. The
 * version relations are determined when the repository fetches all the version-predecessors. After
 * the information about the element has been retrieved, these attributes are ready only.<br>
 */
public abstract class VersionRelation implements Cloneable {
    //protected fields
    /**
     * Stores the path of the target version of the predecessor relation
     */
    protected String targetVersionPath;

    /**
     * Stores the relation type defined by the enum VersionRelationType
     */
    protected VersionRelationType relationType;

    /**
     * CreationTime of the version.
     */
    protected Date creationDate;

    /**
     * This is the path to the activity that creates the version of the predecessor
     */
    protected String creatingActivityPath;

    /**
     * Ths is the creator of the predecessor
     */
    protected String creator;

    /**
     * This is the discard merge workspace set.
     */
    protected String[] discardMergeWsSet;

    /**
     * ID of source resource used in cyclic-merge.
     */
    protected String sourceId;

    /**
     * ID of target resource used in cyclic-merge.
     */
    protected String targetId;

    /**
     * HREF of source resource used in cyclic-merge.
     */
    protected String sourceHref;

    /**
     * HREF of target resource used in cyclic-merge.
     */
    protected String targetHref;

    /**
     *
     * Constructs a new VersionRelation object of the specified types.
     * @param versionPath the version path of the collision
     * @param relationType the type of the relation
     * @param creationDate the date, when the predecessor is created
     */
    protected VersionRelation(
        String versionPath,
        VersionRelationType relationType,
        Date creationDate) {
        // Only these three fields are set here. Creator, activity path, discard set and the
        // cyclic-merge ids and hrefs stay null unless a subclass assigns the protected fields.
        this.targetVersionPath = versionPath;
        this.relationType = relationType;
        this.creationDate = creationDate;
    }

    /**
     * Returns the collision proxy which creates this object
     * @return the collision proxy
     */
    public abstract ICollisionProxy getCollisionProxy();

    /**
     * Returns the relation path of this relation.
     * @return the relation path of this relation.
     */
    public abstract String getRelationResourcePath();

    /**
     * Returns the version path of this relation.
     * @return the version path of this relation.
     */
    public String getVersionPath() {
        return targetVersionPath;
    }

    /**
     * Returns the type of this relation.
     * @return the type of this relation.
     */
    public VersionRelationType getRelationType() {
        return relationType;
    }

    /**
     * Returns the creation date of this relation.
     * @return the creation date of this relation.
     */
    public Date getCreationDate() {
        // The stored Date is returned directly, so a caller that changes it changes this
        // relation's value.
        return creationDate;
    }

    /**
     * Returns the creating activity path of this relation.
     * @return the creating activity path of this relation.
     */
    public String getCreatingActivityPath() {
        return creatingActivityPath;
    }

    /**
     * Returns the name of the creator of the version relation.
     * @return Returns the name of the creator of the version relation.
     */
    public String getCreator() {
        return creator;
    }

    /**
     * Returns the discard merge workspace set.
     * @return Returns the discard merge workspace set
     */
    public String[] getDiscardMergeVisibleInWorkspaceSet() {
        // Returns a copy, so callers cannot change the stored set. When no set was assigned, the
        // result is null, not an empty array.
        return discardMergeWsSet == null ? null : discardMergeWsSet.clone();
    }

    /**
     * Returns the source id attribute.
     * @return the source id
     */
    public String getSourceId() {
        return sourceId;
    }

    /**
     * Returns the target id attribute.
     * @return the target id
     */
    public String getTargetId() {
        return targetId;
    }

    /**
     * Returns the source HREF attribute.
     * @return the source HREF
     */
    public String getSourceHref() {
        return sourceHref;
    }

    /**
     * Returns the target HREF attribute.
     * @return the target HREF
     */
    public String getTargetHref() {
        return targetHref;
    }
}
