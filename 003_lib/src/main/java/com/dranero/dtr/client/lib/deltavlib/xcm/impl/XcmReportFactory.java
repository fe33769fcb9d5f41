/*
 * Hands out new XCM report, query and restriction objects through one shared factory instance.
 * Report methods come in pairs. The int overload wraps the connection template ID in a
 * ConnectionIdentifier whose other two constructor arguments are null, then forwards to the
 * IConnectionIdentifier overload, and only that overload constructs the report. Query, restriction
 * and expand-property methods take no connection and return fresh objects. Apart from the shared
 * instance, nothing is stored between calls, so each call yields a distinct object.
 */
package com.dranero.dtr.client.lib.deltavlib.xcm.impl;

import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.connection.impl.ConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.impl.ActivityIntersectionReportImpl;
import com.dranero.dtr.client.lib.deltavlib.impl.ActivityIsnReportImpl;
import com.dranero.dtr.client.lib.deltavlib.impl.ActivityQuery;
import com.dranero.dtr.client.lib.deltavlib.impl.ActivityReportImpl;
import com.dranero.dtr.client.lib.deltavlib.impl.CollisionQuery;
import com.dranero.dtr.client.lib.deltavlib.impl.CollisionReportImpl;
import com.dranero.dtr.client.lib.deltavlib.impl.ExpandPropertyReport;
import com.dranero.dtr.client.lib.deltavlib.impl.IntegrationQuery;
import com.dranero.dtr.client.lib.deltavlib.impl.IntegrationReportImpl;
import com.dranero.dtr.client.lib.deltavlib.impl.MultiExpandPropertyReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityIntersectionReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityQuery;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivitySequenceNumReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionQuery;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.IExpandPropertyReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.IGroupRestriction;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegrationQuery;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegrationReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.IMultiExpandPropertyReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroupQuery;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroupReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.IWorkspaceQuery;
import com.dranero.dtr.client.lib.deltavlib.xcm.IWorkspaceReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.IXcmReportFactory;

public class XcmReportFactory implements IXcmReportFactory
{
  // attributes

  private static XcmReportFactory instance;

  // factory method
      
  public static XcmReportFactory getInstance()
  {
    // The instance is built on the first call, and every later call returns that same object;
    // nothing in this class resets it.
    if( instance == null )
      instance = new XcmReportFactory();
    
    return instance;
  }

  // implementation of interface

  public IActivitySequenceNumReport createActivitySequenceNumReport(int connectionTemplateID, String requestPath)
  {
    // Template-ID form of the sequence-number report: the identifier built here carries only the
    // template ID, with its other two constructor arguments null.
    return createActivitySequenceNumReport(new ConnectionIdentifier( connectionTemplateID, null, null ), requestPath);
  }

  public IActivitySequenceNumReport createActivitySequenceNumReport(IConnectionIdentifier connectionID, String requestPath)
  {
    // Only this overload constructs ActivityIsnReportImpl, so a change to how the report is built
    // needs to be made here alone.
    return new ActivityIsnReportImpl( connectionID, requestPath );
  }

  public IActivityIntersectionReport createActivityIntersectionReport(int connectionTemplateID)
  {
    // Path-less intersection report; a separate pair further down takes a request path and reaches
    // a different ActivityIntersectionReportImpl constructor.
    return createActivityIntersectionReport(new ConnectionIdentifier( connectionTemplateID, null, null ));
  }

  public IActivityIntersectionReport createActivityIntersectionReport(IConnectionIdentifier connectionID)
  {
    return new ActivityIntersectionReportImpl( connectionID );
  }

  public IActivityQuery createActivityQuery()
  {
    // A new query is returned on each call, so callers never share query state.
    return new ActivityQuery();
  }

  public IActivityReport createActivityReport(int connectionTemplateID, String requestPath)
  {
    // Same forwarding pattern as the other template-ID overloads; the request path passes through
    // untouched.
    return createActivityReport(new ConnectionIdentifier( connectionTemplateID, null, null ), requestPath);
  }

  public IActivityReport createActivityReport(IConnectionIdentifier connectionID, String requestPath)
  {
    return new ActivityReportImpl( connectionID, requestPath );
  }

  public ICollisionReport createCollisionReport(int connectionTemplateID, String requestPath)
  {
    // The collision report follows the same pair pattern: the template ID becomes an identifier,
    // and the identifier overload builds the report.
    return createCollisionReport(new ConnectionIdentifier( connectionTemplateID, null, null ), requestPath);
  }

  public ICollisionReport createCollisionReport(IConnectionIdentifier connectionID, String requestPath)
  {
    return new CollisionReportImpl( connectionID, requestPath );
  }

  public ICollisionQuery createCollisionQuery()
  {
    // No connection is involved in a query; it is built empty and handed back.
    return new CollisionQuery();
  }

  public IWorkspaceQuery createWorkspaceQuery()
  {
    return new WorkspaceQuery();
  }

  public IWorkspaceReport createWorkspaceReport(int connectionTemplateID, String requestPath)
  {
    // Workspace reports use the same int-to-identifier forwarding before WorkspaceReportImpl is
    // constructed.
    return createWorkspaceReport(new ConnectionIdentifier( connectionTemplateID, null, null ), requestPath);
  }

  public IWorkspaceReport createWorkspaceReport(IConnectionIdentifier connectionID, String requestPath)
  {
    return new WorkspaceReportImpl( connectionID, requestPath );
  }

  public IVersionSetGroupQuery createVersionSetGroupQuery()
  {
    // Each call returns a new, independent version set group query.
    return new VersionSetGroupQuery();
  }

  public IVersionSetGroupReport createVersionSetGroupReport(int connectionTemplateID, String requestPath)
  {
    // The template ID is wrapped into an identifier, then VersionSetGroupReportImpl is built with
    // the unchanged request path.
    return createVersionSetGroupReport(new ConnectionIdentifier( connectionTemplateID, null, null ), requestPath);
  }

  public IVersionSetGroupReport createVersionSetGroupReport(IConnectionIdentifier connectionID, String requestPath)
  {
    return new VersionSetGroupReportImpl( connectionID, requestPath );
  }

  public IActivityIntersectionReport createActivityIntersectionReport(int connectionTemplateID, String requestPath)
  {
    // Path-taking variant of the intersection report; it overloads the path-less pair above and
    // differs only by the extra requestPath argument.
    return createActivityIntersectionReport( new ConnectionIdentifier( connectionTemplateID, null, null ), requestPath );
  }

  public IActivityIntersectionReport createActivityIntersectionReport(IConnectionIdentifier connectionID, String requestPath)
  {
    return new ActivityIntersectionReportImpl( connectionID, requestPath );
  }

  public IGroupRestriction createGroupRestriction()
  {
    // All five constructor arguments are null, so the restriction starts with none of its
    // constructor values set.
    return new GroupRestriction( null, null, null, null, null );
  }
  
  public IExpandPropertyReport createExpandPropertyReport()
  {
    // Unlike the report pairs above, these expand-property reports take no connection or path when
    // built.
    return new ExpandPropertyReport();
  }

  public IMultiExpandPropertyReport createMultiExpandPropertyReport()
  {
    return new MultiExpandPropertyReport();
  }
  
  /**
   * Integration reports exist only in identifier form; there is no template-ID overload, so
   * callers must build the ConnectionIdentifier themselves.
   */
  public IIntegrationReport createIntegrationReport(IConnectionIdentifier connectionIdentifier)
  {
    return new IntegrationReportImpl(connectionIdentifier);
  }

  public IIntegrationQuery createIntegrationQuery(IWorkspace workspace)
  {
    // The integration query is bound to the given workspace at construction rather than to a
    // connection identifier.
    return new IntegrationQuery(workspace);
  }
    
}
