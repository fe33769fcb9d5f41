/*
 * Translates VFS selection-condition calls into settings on one query object covering the creator,
 * the creation date range and the workspace paths. Each subclass hands the same query to this
 * constructor and keeps its own typed reference to it. Conditions set here and in a subclass
 * therefore end up in a single query. The creator is held as one user value on the query, so the
 * list form has at most one entry. The typed accessors at the end give back the wrapped query in
 * the form a caller needs.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityQuery;
import com.dranero.dtr.client.lib.deltavlib.xcm.IBaseQuery;
import com.dranero.dtr.client.lib.deltavlib.xcm.IDateRange;
import com.dranero.dtr.client.lib.deltavlib.xcm.IWorkspaceQuery;
import com.dranero.dtr.client.lib.deltavlib.xcm.IXcmReportFactory;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCMFactoryManager;
import com.dranero.dtr.client.lib.vfs.IVfsDateRange;
import com.dranero.dtr.client.lib.vfs.IVfsSelectionConditions;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsException;

/**
 * base class for VfsVersionSetSelectionCondition* classes which adapt
 * an IBaseQuery.
 */
public abstract class VfsVersionSetSelectionConditionBase {

    /**
     * Shared with the subclass's typed field; every base method reads or writes this query
     * directly.
     */
    private IBaseQuery q;

    public VfsVersionSetSelectionConditionBase(IBaseQuery q) {
        this.q=q;
    }

    /**
     * Any add throws while a user is already set, even for the same name, so call
     * removeCreatorOfVersionSet first.
     */
    public void addCreatorOfVersionSet(String creator) throws VfsException {
        if( q.getUser() != null)
            throw new VfsException("Only one creator is supported up to now.");
        q.setUser(creator);
    }

    /**
     * Clears the user only when it equals the given name; any other name leaves the query as it
     * was.
     */
    public void removeCreatorOfVersionSet(String creator) throws VfsException {
        if( creator.equals(q.getUser()) )
            q.setUser(null);
    }

    public String[] getCreatorsOfVersionSet() throws VfsException {
        String u= q.getUser();
        return u==null? new String[0] : new String[] { u };
    }

    public void setCreationDateRangeForVersionSet(IVfsDateRange dateRange) throws VfsException {
        q.setCreationDate( dateRange.getFrom(), dateRange.getTo() );
    }

    public IVfsDateRange getCreationDateRangeForVersionSet() throws VfsException {
        IDateRange r= q.getCreationDate();
        return new VfsDateRange( r.getFrom(), r.getTo() );
    }

    public void addWorkspace(IVfsWorkspace workspace) throws VfsException {
        q.addWorkspace( workspace.getAbsoluteRemotePath() );
    }

    public void removeWorkspace(IVfsWorkspace workspace) throws VfsException {
        throw new UnsupportedOperationException("removals of workspaces are not supported.");
    }

    public String[] getWorkspacePaths() throws VfsException {
        return q.getWorkspaceSet();
    }

    /**
     *
     * @param forWorkspaceSearch - when true, generate a workspace-query, otherwise a activity-query.
     * @return a new object holding selection conditions for version sets.
     */
    public IVfsSelectionConditions getVersionSetSelectionConditions( boolean forWorkspaceSearch ) {
        // The returned object wraps a freshly created query from the factory, so it shares no
        // settings with this instance.
        IXcmReportFactory fact= XCMFactoryManager.getXCMInstance().getReportFactory();
        if( forWorkspaceSearch )
            return new VfsVersionSetSelectionConditionForWsp( fact.createWorkspaceQuery() );
        else
            return new VfsVersionSetSelectionConditionForVs( fact.createActivityQuery() );
    }


    public IWorkspaceQuery getAsWorkspaceQuery() {
        // Yields null unless the wrapped query implements IWorkspaceQuery; getAsActivityQuery
        // follows the same rule for IActivityQuery.
        return (q instanceof IWorkspaceQuery ? (IWorkspaceQuery) q : null);
    }

    public IActivityQuery getAsActivityQuery() {
        return (q instanceof IActivityQuery ? (IActivityQuery) q : null);
    }

}
