package com.dranero.dtr.client.lib.macro;

/**
 * Status information for an activity.
 */
public interface IActivityStatus {
  
}
