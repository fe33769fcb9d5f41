package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;

/**
 * Creates reports and queries. Each report kind can be bound either by an int connection id or by
 * an IConnectionIdentifier, plus a workspace name. The sequence-number report creator is called
 * create rather than createReport. createQuery takes no connection, so the same query object can
 * be passed to any report.
 */
public interface IActivityReportFactory
{
  /**
   * Creates an IActivityReport.
   * @param connectionId the connection id on which the IActivityReport shall operate
   * @param workspaceName the (full?) name of the workspace on which the IActivityReport shall operate
   */
  public IActivityReport createReport(int connectionId, String workspaceName);

  /**
   * Creates an IActivityReport.
   * @param connectionIdentifier the connection identifier on which the IActivityReport shall operate
   * @param workspaceName the (full?) name of the workspace on which the IActivityReport shall operate
   */
  public IActivityReport createReport(IConnectionIdentifier connectionIdentifier, String workspaceName);

  /**
   * Creates an IActivityQuery.
   * @return the created IActivityQuery
   */
  public IActivityQuery createQuery();

  /**
   * Creates an IActivityIntersectionReport.
   * @param connectionId the connection id on which the IActivityIntersectionReport shall operate
   * @param workspaceName the (full?) name of the workspace on which the IActivityIntersectionReport shall operate
   */
  public IActivityIntersectionReport createIntersectionReport(int connectionId, String workspaceName);

  /**
   * Creates an IActivitySequenceNumReport using the given connection id and workspace name.
   * @param connectionId the connection id on which the IActivitySequenceNumReport shall operate
   * @param workspaceName the (full?) name of the workspace on which the IActivitySequenceNumReport shall operate
   */
  public IActivitySequenceNumReport create( int connectionId, String workspaceName );

  /**
   * Creates an IActivityIntersectionReport.
   * @param connectionIdentifier the connection identifier on which the IActivityIntersectionReport shall operate
   * @param workspaceName the (full?) name of the workspace on which the IActivityIntersectionReport shall operate
   */
  public IActivityIntersectionReport createIntersectionReport(IConnectionIdentifier connectionIdentifier,
                                                              String              workspaceName);

  /**
   * Creates an IActivitySequenceNumReport using the given connection id and workspace name.
   * @param connectionIdentifier the connection identifier on which the IActivitySequenceNumReport shall operate
   * @param workspaceName the (full?) name of the workspace on which the IActivitySequenceNumReport shall operate
   */
  public IActivitySequenceNumReport create( IConnectionIdentifier connectionIdentifier, String workspaceName );

}
