/*
 * Static entry point that returns the INSTANCE field of CollisionReportFactoryImpl as the
 * collision report factory.
 */
package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.impl.CollisionReportFactoryImpl;

public abstract class CollisionReportFactory {

  public static ICollisionReportFactory getInstance() {
    return CollisionReportFactoryImpl.INSTANCE;
  }



}
