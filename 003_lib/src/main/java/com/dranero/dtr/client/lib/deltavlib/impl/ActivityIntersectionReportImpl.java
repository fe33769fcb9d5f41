/*
 * Runs activity-intersection reports against the server and turns the reply into activity or
 * version-set objects. Each public query builds a fresh ActivityIntersectionReport for the stored
 * request URI. It then sets integration mode (a source and a target workspace) or propagation mode
 * (one workspace), and hands the request to fetchActivities or fetchVersionSets. Those add the
 * input hrefs, send the request through DeltavCommand, collect every path in the multi-status
 * reply and wrap each distinct path with the resource factory.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.entities.MultiStatusEntity;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.requests.xcm.ActivityIntersectionReport;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.factory.ResourceFactoryManager;
import com.dranero.dtr.client.lib.deltavlib.impl.util.DataUtil;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityIntersectionReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSet;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Wraps ActivityIntersectionReport requests. Each public query sets the mode and the version
 * sets on a new request object for the same request URI, then sends it through DeltavCommand.
 */
public class ActivityIntersectionReportImpl implements IActivityIntersectionReport
{

    private static final Location LOC = Location.getLocation(ActivityIntersectionReportImpl.class);

    /**
     * Shared by every request this object builds; fixed at construction and never null, though it
     * is the empty string when the one-argument constructor is used.
     */
    private final String requestURI;

    private IConnectionIdentifier connectionID;

    private int maxLevel = 5;

    /**
     * Proxy factory taken from ResourceFactoryManager at construction; createActivities and
     * createVersionSets pair it with connectionID to turn reply paths into objects.
     */
    private IResourceFactory resourceFactory;

    private IActivity[] fetchActivities( ActivityIntersectionReport report, IActivity[] activitySet ) throws VcmFailure
    {
        // The activities go in as version sets, which compiles because IActivity is assignable to
        // IVersionSet; each one becomes an addActivity href on the request.
        setVersionSets(report, activitySet);

        IResponse response = DeltavCommand.execute(connectionID, report);
        // Reply paths pass through a set first, so the result length is the count of distinct
        // paths, not the length of the input array.
        return createActivities(getPredecessorPaths(response));
    }

    private IVersionSet[] fetchVersionSets( ActivityIntersectionReport report, IVersionSet[] versionSets ) throws VcmFailure
    {
        setVersionSets(report, versionSets);

        IResponse response = DeltavCommand.execute(connectionID, report);
        return createVersionSets(getPredecessorPaths(response));
    }

    /**
     * Throws VcmFailure with the status description unless the reply is multi-status. Otherwise it
     * pools the paths of every resource element into one HashSet. A null resource iterator yields
     * an empty set, and a repeated path is kept once: elements with paths {a, b} and {b, c} give
     * {a, b, c}.
     */
    private Set getPredecessorPaths( IResponse response ) throws VcmFailure
    {
        if (!response.isMultiStatus())
        {
            throw new VcmFailure(response.getStatusDescription());
        }

        Set predecessorPaths = new HashSet();

        MultiStatusEntity entity = (MultiStatusEntity) response.getEntity();
        Iterator davResponse = entity.getResources();
        while (davResponse != null && davResponse.hasNext())
        {
            ResourceElement element = (ResourceElement) davResponse.next();
            Iterator paths = element.getPaths();
            while (paths.hasNext())
            {
                predecessorPaths.add(paths.next());
            }
        }

        return predecessorPaths;
    }

    private IActivity[] createActivities( Set paths ) throws VcmFailure
    {
        // The array is sized from the set before filling, so each slot is set exactly once;
        // element order follows HashSet iteration, not request order.
        IActivity[] result = new IActivity[paths.size()];
        Iterator pathIterator = paths.iterator();
        int i = 0;
        while (pathIterator.hasNext())
        {
            result[ i ] = this.resourceFactory.createActivity(this.connectionID, (String) pathIterator.next());
            i++;
        }
        return result;
    }

    private IVersionSet[] createVersionSets( Set paths ) throws VcmFailure
    {
        IVersionSet[] result = new IVersionSet[paths.size()];
        Iterator pathIterator = paths.iterator();
        int i = 0;
        while (pathIterator.hasNext())
        {
            result[ i ] = this.resourceFactory.createVersionSet(this.connectionID, (String) pathIterator.next());
            i++;
        }
        return result;
    }

    private void setVersionSets( ActivityIntersectionReport report, IVersionSet[] versionSets )
    {
        // One addActivity entry per href; an empty array adds none, and the caller still sends the
        // request.
        String[] hrefs = DataUtil.getAsHrefs(versionSets);
        for (int i = 0; i < hrefs.length; i++)
        {
            report.addActivity(hrefs[ i ]);
        }
    }

    /**
     * Uses the empty string as the request URI.
     */
    public ActivityIntersectionReportImpl(IConnectionIdentifier connectionID)
    {
        this(connectionID, "");
    }

    public ActivityIntersectionReportImpl(IConnectionIdentifier connectionID, String requestURI)
    {
        // connectionID is stored without a check; only a null requestURI is rejected, with
        // NullPointerException.
        this.resourceFactory = ResourceFactoryManager.getInstance().getProxyFactory();
        if (requestURI == null)
        {
            throw new NullPointerException("null report request-uri");
        }
        this.connectionID = connectionID;
        this.requestURI = requestURI;
    }

    /**
     * Integration mode: both workspaces' encoded paths go on the request, and the answer comes
     * back as version sets.
     */
    public IVersionSet[] getPendingPredecessors( IVersionSet[] versionSets, IWorkspace sourceWorkspace, IWorkspace targetWorkspace ) throws VcmFailure
    {
        ActivityIntersectionReport request = new ActivityIntersectionReport(requestURI);
        request.applyToIntegration(sourceWorkspace.getEncodedPath(), targetWorkspace.getEncodedPath());
        return fetchVersionSets(request, versionSets);
    }

    public IVersionSet[] getPendingPredecessors( IVersionSet[] versionSets, IWorkspace workspace ) throws VcmFailure
    {
        ActivityIntersectionReport request = new ActivityIntersectionReport(requestURI);
        request.applyToPropagation(workspace.getEncodedPath());
        return fetchVersionSets(request, versionSets);
    }

    public IActivity[] selectForIntegration( IWorkspace sourceWorkspace, IWorkspace targetWorkspace, IActivity[] activitySet ) throws VcmFailure
    {
        ActivityIntersectionReport request = new ActivityIntersectionReport(requestURI);
        request.applyToIntegration(sourceWorkspace.getEncodedPath(), targetWorkspace.getEncodedPath());
        return fetchActivities(request, activitySet);
    }

    /**
     * Propagation mode with a single workspace; the answer comes back as activities. Every query
     * builds its own request, so calls share only requestURI, connectionID and the factory.
     */
    public IActivity[] selectForPropagation( IWorkspace workspace, IActivity[] activitySet ) throws VcmFailure
    {
        ActivityIntersectionReport request = new ActivityIntersectionReport(requestURI);
        request.applyToPropagation(workspace.getEncodedPath());
        return fetchActivities(request, activitySet);
    }

    /**
     * Takes any int without a range check; the field starts at 5.
     */
    public void setMaxLevel( int level )
    {
        this.maxLevel = level;
    }

    public int getMaxLevel()
    {
        return this.maxLevel;
    }

}
