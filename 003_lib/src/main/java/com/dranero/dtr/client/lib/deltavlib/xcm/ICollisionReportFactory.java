package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;

/**
 * Creates collision reports bound to a connection, given as an int id or an IConnectionIdentifier,
 * plus a workspace name. createQuery takes no connection.
 */
public interface ICollisionReportFactory
{
  /**
   * Creates an ICollisionReport.
   * @param ctx the connection id on which the ICollisionReport shall operate
   * @param wrksp the (full?) name of the workspace on which the ICollisionReport shall operate
   */
  public ICollisionReport createReport(int ctx, String wrksp);


  /**
   * Creates an ICollisionReport.
   * @param id a connection to a server and usually a load-balancer to use for obtaining the report.
   * @param wrksp the (full?) name of the workspace on which the ICollisionReport shall operate
   */
  public ICollisionReport createReport( IConnectionIdentifier id, String wrksp );


  /**
   * Creates an ICollisionQuery.
   * @return the created ICollisionQuery
   */
  public ICollisionQuery createQuery();
}
