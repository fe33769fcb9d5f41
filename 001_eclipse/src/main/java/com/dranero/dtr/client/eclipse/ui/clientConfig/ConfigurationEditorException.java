/*
 * Configuration exception that also carries the working copy whose edit or deletion failed, so a
 * handler can report or reselect that element.
 */
package com.dranero.dtr.client.eclipse.ui.clientConfig;

import com.dranero.dtr.client.lib.vfs.config.ConfigurationException;

class ConfigurationEditorException extends ConfigurationException
{
  /**
   * Transient, so the failed working copy is not kept if the exception is serialized.
   */
  private transient IConfigurationWorkingCopy m_failedObject;

  public ConfigurationEditorException(IConfigurationWorkingCopy failedObject, String message)
  {
      super(message);
      m_failedObject = failedObject;
  }
  
  public IConfigurationWorkingCopy getSource()
  {
    return m_failedObject;
  }
  
}
