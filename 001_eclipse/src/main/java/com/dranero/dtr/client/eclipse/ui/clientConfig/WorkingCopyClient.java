/*
 * Working copy of a configured client. Property values are read through the inherited get under
 * keys such as client_name, logical_system and local_root. rememberLastValue records the original
 * client's value for a key in m_lastValues. applyChanges writes edits back: when neededNewInstance
 * is true, it deletes the client and creates a new one from the edited name, local root and
 * logical system. It then updates the filter and mount points and returns the working copy of the
 * resulting client.
 */
package com.dranero.dtr.client.eclipse.ui.clientConfig;

import com.dranero.dtr.client.lib.vfs.config.Configuration;
import com.dranero.dtr.client.lib.vfs.config.ConfigurationException;
import com.dranero.dtr.client.lib.vfs.config.IClient;
import com.dranero.dtr.client.lib.vfs.config.ILogicalSystem;

class WorkingCopyClient
  extends AbstractWorkingCopyClient {
  
  private IClient m_client;                
  private boolean m_isActive;
  
  //
  // Construtors 
  //

  protected WorkingCopyClient (IClient client) {
    m_client = client;
    // The active state is captured once here, compared against the configuration's active client
    // at construction time.
    m_isActive = client.equals(Configuration.getConfiguration().getActiveClient());
  }

  //
  // AbstractWorkingCopyClient
  //
  
  public Object getOriginal () {
    return m_client;
  }

  public String getId () {
    return (String) get("client_name");
  }

  public IConfigurationWorkingCopy applyChanges ()
                                   throws ConfigurationEditorException {
    
    IClient newClient = m_client;

    // create new instance of client, if needed
    if (neededNewInstance()) {
      // 1. check the values of the new instance, while the old one is still there
      String newClientName = getId();
      AbstractWorkingCopyLogicalSystem wcLogicalSystem = getLogicalSystem();
      // Refuses the change before anything is deleted when the edited logical system's original is
      // not yet an ILogicalSystem.
      if (!(wcLogicalSystem.getOriginal() instanceof ILogicalSystem)) {
        throw new ConfigurationEditorException(this,
                                               "The logical system \"" +
                                               wcLogicalSystem.getId() +
                                               "\" on client \"" +
                                               getId() +
                                               "\" is not yet completly configured."
                                               );
      }
      ILogicalSystem newLogicalSystem = (ILogicalSystem) wcLogicalSystem.getOriginal(); 
      String newLocalRoot = getLocalRoot();

      // 2. delete old instance
      Configuration.getConfiguration().deleteClient(m_client.getName());

      // 3. create new instance
      try {
        // Creation uses values read before the delete. A ConfigurationException is rethrown as a
        // ConfigurationEditorException with this working copy as its source.
        newClient = createClient(newClientName, newLocalRoot, newLogicalSystem);
      } catch (ConfigurationException x) {
        throw new ConfigurationEditorException(this, x.getMessage());
      }    
      
      // remove the obsolete working copy of client
      ConfigurationWorkingCopyProvider.getInstance().removeWorkingCopy(m_client);
    }

    // update client on other values
    try {
      // newClient is either the original client or the recreated one, so the filter and mount
      // points land on whichever instance now exists.
      updateClientFilter(newClient);
      updateMountPionts(newClient);
      
      // clears any caches of mount pionts etc.
      clearCaches();
      
      return getCopy(newClient);
       
    } catch (ConfigurationException x) {
      throw new ConfigurationEditorException(this, x.getMessage());
    }
  }

  public boolean isActive () {
    return m_isActive;
  }

  //
  // AbstractWorkingCopyObject's methods
  //
  
  protected void rememberLastValue (String propertyKey) {
    // Stores the original client's value for the given key. A null filter is stored as "", and
    // unknown keys store nothing.
    if (propertyKey.equals("client_name")) {
      m_lastValues.put("client_name", m_client.getName());
    } else if (propertyKey.equals("logical_system")) {
      // The logical system is stored as its working copy, matching the cast in getLogicalSystem.
      m_lastValues.put("logical_system", getCopy(m_client.getLogicalSystem()));
    } else if (propertyKey.equals("local_root")) {
      m_lastValues.put("local_root", m_client.getAbsoluteLocalRoot());
    } else if (propertyKey.equals("client_filter")) {
      String filter = m_client.getClientFilter();
      if (filter == null) {
        filter = "";
      }
      m_lastValues.put("client_filter", filter);
    } else if (propertyKey.equals("mount_points")) {
      m_lastValues.put("mount_points", m_client.mountPoints());
    }
  }   
  
  //
  // specific methods for the working copy of IClient object.
  //
  
  public AbstractWorkingCopyLogicalSystem getLogicalSystem () {
    return (AbstractWorkingCopyLogicalSystem) get("logical_system");
  }

  public String getLocalRoot () {
    return (String) get("local_root");
  }

  public String getClientFilter () {
    return (String) get("client_filter");
  }
}
