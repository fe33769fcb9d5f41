/*
 * Static entry point that delegates to ActivityReportFactoryImpl.getInstance to obtain the
 * activity report factory.
 */
package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.impl.ActivityReportFactoryImpl;

public abstract class ActivityReportFactory {

  public static IActivityReportFactory getInstance() {
    return ActivityReportFactoryImpl.getInstance();
  }



}
