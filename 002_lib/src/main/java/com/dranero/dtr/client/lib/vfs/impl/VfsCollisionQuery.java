/*
 * Collects the criteria of a collision query in mutable fields, each with a setter and a getter
 * that returns what was last set, and each defaulting to null until set. Date ranges are wrapped
 * in a new VfsDateRange when set. Workspaces build up in a list that takes only non-empty paths,
 * and it is returned as a fresh array.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.vfs.IVfsCollisionQuery;
import com.dranero.dtr.client.lib.vfs.IVfsDateRange;
import com.dranero.dtr.client.lib.vfs.VfsCollisionState;
import com.dranero.dtr.client.lib.vfs.VfsCollisionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class VfsCollisionQuery implements IVfsCollisionQuery
{
    private VfsCollisionType m_type;

    /**
     * Workspace paths in insertion order, with duplicates kept. The field is final, so
     * setWorkspace clears it rather than replacing it.
     */
    private final Collection m_workspaceSet;    // contains multiple workspace to be queried for
    private VfsCollisionState m_state;

    private String m_creator;
    private IVfsDateRange m_creationDate;

    private String m_resolver;
    private IVfsDateRange m_resolutionDate;

    private String m_resolvingSeq;
    private String m_resolvingActivity;

    private String m_owner;

    /**
     * Integration criteria set through setIntegratedActivity, setIntegrateSequence and
     * setIntegrateVersionOwner; the field names differ slightly from the accessor names.
     */
    private String m_integratedActivity;
    private String m_integratedSeq;
    private String m_integrateVersionOwner;

    private String m_activeVersionOwner;

    /**
     * Fallback for getWorkspaceSet. A zero-length array has no slots to change, so one shared
     * instance serves every call.
     */
    private static final String[] EMPTY_WORKSPACE_SET = new String[0];

    /**
     * Create a new instance of the class CollisionQuery.
     */
    public VfsCollisionQuery()
    {
        m_workspaceSet = new ArrayList();
    }

    public void setCollisionState(VfsCollisionState state)
    {
        m_state = state;
    }

    public VfsCollisionState getCollisionState()
    {
        return m_state;
    }

    public void setCollisionType(VfsCollisionType type)
    {
        m_type = type;
    }

    public VfsCollisionType getCollisionType()
    {
        return m_type;
    }

    public void setCreatedBy(String creator)
    {
        m_creator = creator;
    }

    public String getCreatedBy()
    {
        return m_creator;
    }

    public void setIntegratedActivity(String activityPath)
    {
        m_integratedActivity = activityPath;
    }

    public String getIntegratedActivity()
    {
        return m_integratedActivity;
    }

    /**
     * Both bounds are wrapped as given in a new VfsDateRange, and a later call replaces the whole
     * range rather than merging with it.
     */
    public void setCreationDate(Date from, Date to)
    {
        m_creationDate = new VfsDateRange(from, to);
    }

    public IVfsDateRange getCreationDate()
    {
        return m_creationDate;
    }

    public void setIntegrateSequence(String sequenceNumber)
    {
        m_integratedSeq = sequenceNumber;
    }

    public String getIntegrateSequence()
    {
        return m_integratedSeq;
    }

    public void setOwner(String owner)
    {
        m_owner = owner;
    }

    public String getOwner()
    {
        return m_owner;
    }

    public void setResolvedBy(String resolver)
    {
        m_resolver = resolver;
    }

    public String getResolvedBy()
    {
        return m_resolver;
    }

    public void setResolvingActivity(String activityPath)
    {
        m_resolvingActivity = activityPath;
    }

    public String getResolvingActivity()
    {
        return m_resolvingActivity;
    }

    public void setResolutionDate(Date from, Date to)
    {
        m_resolutionDate = new VfsDateRange(from, to);
    }

    public IVfsDateRange getResolutionDate()
    {
        return m_resolutionDate;
    }

    public void setResolvingSequence(String sequence)
    {
        m_resolvingSeq = sequence;
    }

    public String getResolvingSequence()
    {
        return m_resolvingSeq;
    }

    /**
     * Replaces all earlier workspaces with this one. A null or empty path leaves the set empty,
     * because addWorkspaceQuery drops it.
     */
    public void setWorkspace(String absoluteRemotePath)
    {
        m_workspaceSet.clear();
        addWorkspaceQuery(absoluteRemotePath);
    }

    /**
     * Appends without removing duplicates: adding "/a" twice gives a set of two entries.
     */
    public void addWorkspaceQuery(String absoluteRemotePath)
    {
        if (absoluteRemotePath != null && absoluteRemotePath.length() != 0)
        {
            m_workspaceSet.add(absoluteRemotePath);
        }
    }

    /**
     * Get the list of workspaces set for this query.
     */
    public String[] getWorkspaceSet()
    {
        // Copies the list into a new array sized to it, so changes to the returned array don't
        // reach the query; after two adds the result has length 2.
        if (m_workspaceSet != null)
            return (String[]) m_workspaceSet.toArray(new String[m_workspaceSet.size()]);
        else
            return EMPTY_WORKSPACE_SET;
    }

    public void setActiveVersionOwner(String owner)
    {
        m_activeVersionOwner = owner;
    }

    public String getActiveVersionOwner()
    {
        return m_activeVersionOwner;
    }

    public void setIntegrateVersionOwner(String owner)
    {
        m_integrateVersionOwner = owner;
    }

    public String getIntegrateVersionOwner()
    {
        return m_integrateVersionOwner;
    }
}
