/*
 * Keeps one shared set of editable working copies over the configuration's clients, logical
 * systems and connection templates, keyed by original object, so an editor can change, add and
 * delete elements and then apply everything at once. Each typed getter copies the originals of its
 * kind on its first call, then filters the shared map by type and sorts by id. New elements are
 * dummy objects stored as their own key. A deletion is refused while another element still
 * references the copy; otherwise it is queued, and saveConfiguration replays the queue after
 * applying dirty copies. reset drops everything so the next getter reads the originals again.
 */
package com.dranero.dtr.client.eclipse.ui.clientConfig;

import com.dranero.dtr.client.lib.protocol.IConnectionTemplate;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.vfs.config.Configuration;
import com.dranero.dtr.client.lib.vfs.config.IClient;
import com.dranero.dtr.client.lib.vfs.config.ILogicalSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class ConfigurationWorkingCopyProvider
{
  private static final Location LOCATION = Location.getLocation(ConfigurationWorkingCopyProvider.class);
  
  protected static final String NEW_CLIENT_ID = "New DTR Client";
  protected static final String NEW_LOGICAL_SYSTEM_ID = "New Logical System";
  private static final String NEW_CONNECTION_TEMPLATE_ID = "[ New Server ]";
  
  /**
   * Created on the first getInstance call and shared by every later caller.
   */
  private static ConfigurationWorkingCopyProvider m_instance;
  /**
   * Maps each original configuration object, or a dummy for a new element, to its working copy;
   * all three kinds share this map and the getters pick theirs by instanceof.
   */
  private Map m_copies;
  /**
   * Copies accepted by deleteWorkingCopy whose originals saveConfiguration removes from the
   * configuration; only reset clears it.
   */
  private List m_deleted;
  
  /**
   * One flag per kind, set once that kind's originals are in the map; reset clears all three.
   */
  private boolean copiedOriginalClients; 
  private boolean copiedOriginalLogicalSystems;
  private boolean copiedOriginalConnectionTemlates;
  
  public static synchronized ConfigurationWorkingCopyProvider getInstance()
  {
    if (m_instance == null) {
      m_instance = new ConfigurationWorkingCopyProvider();
    }
    return m_instance;
  }

  ConfigurationWorkingCopyProvider()
  {
    m_copies = new HashMap();
    m_deleted = new ArrayList();
  }
  
  public AbstractWorkingCopyClient[] getClientWorkingCopies()
  {
    // getWorkingCopy never replaces an existing entry, so this first-time copy keeps edits made to
    // copies returned earlier.
    if (!copiedOriginalClients) {
      copyOriginalClients();
    }
    
    List copies = new ArrayList();
    for (Iterator iter = m_copies.values().iterator(); iter.hasNext();) {
      Object copy = iter.next();
      if (copy instanceof AbstractWorkingCopyClient) {
        copies.add(copy);
      }
    }
    // The array is built with the concrete element type because getSortedCopyArray sorts in place
    // and returns the same array, which makes the downcast on the next line succeed.
    AbstractWorkingCopyClient[] array = (AbstractWorkingCopyClient[])copies.toArray(new AbstractWorkingCopyClient[copies.size()]);
    return (AbstractWorkingCopyClient[])getSortedCopyArray(array);
  }
  
  private void copyOriginalClients()
  {
    for (Iterator iter = Configuration.getConfiguration().clients(); iter.hasNext();) {
      getWorkingCopy(iter.next());
    }
    copiedOriginalClients = true;
  }

  public AbstractWorkingCopyLogicalSystem[] getLogicalSystemWorkingCopies()
  {
    if (!copiedOriginalLogicalSystems) {
      copyOriginalLogicalSystems();
    }
    
    List copies = new ArrayList();
    for (Iterator iter = m_copies.values().iterator(); iter.hasNext();) {
      Object copy = iter.next();
      if (copy instanceof AbstractWorkingCopyLogicalSystem) {
        copies.add(copy);
      }
    }
    AbstractWorkingCopyLogicalSystem[] array =
      (AbstractWorkingCopyLogicalSystem[])copies.toArray(new AbstractWorkingCopyLogicalSystem[copies.size()]);
    return (AbstractWorkingCopyLogicalSystem[])getSortedCopyArray(array);
  }
  
  private void copyOriginalLogicalSystems()
  {
    for (Iterator iter = Configuration.getConfiguration().logicalSystems(); iter.hasNext();) {
      getWorkingCopy(iter.next());
    }
    copiedOriginalLogicalSystems = true;
  }

  public AbstractWorkingCopyConnectionTemplate[] getConnectionTemplateWorkingCopies()
  {
    if (!copiedOriginalConnectionTemlates) {
      copyOriginalConnectionTemplates();
    }
    
    List copies = new ArrayList();
    for (Iterator iter = m_copies.values().iterator(); iter.hasNext();) {
      Object copy = iter.next();
      if (copy instanceof AbstractWorkingCopyConnectionTemplate) {
        copies.add(copy);
      }
    }
    AbstractWorkingCopyConnectionTemplate[] array =
      (AbstractWorkingCopyConnectionTemplate[])copies.toArray(new AbstractWorkingCopyConnectionTemplate[copies.size()]);
    return (AbstractWorkingCopyConnectionTemplate[])getSortedCopyArray(array);
  }

  private void copyOriginalConnectionTemplates()
  {
    // Connection templates come from ClientConfigurationUtil rather than from the Configuration
    // object.
    for (Iterator iter = ClientConfigurationUtil.getConnectionTemplates(); iter.hasNext();) {
      getWorkingCopy(iter.next());
    }
    copiedOriginalConnectionTemlates = true;
  }

  protected IConfigurationWorkingCopy[] getSortedCopyArray(IConfigurationWorkingCopy[] copies)
  {
    // Sorts in place by id using String.compareTo, which is case-sensitive: "New DTR Client" sorts
    // before "abc" because uppercase letters have lower codes. A null id would throw.
    Arrays.sort(copies, new Comparator() {
      public int compare(Object elm1, Object elm2)
      {
        String str1 = ((IConfigurationWorkingCopy)elm1).getId();
        String str2 = ((IConfigurationWorkingCopy)elm2).getId();
        return str1.compareTo(str2);
      }
    });
    return copies;
  }

  public IConfigurationWorkingCopy getWorkingCopy(Object original)
  {
    // A working copy passed back in is returned unchanged, so callers may pass either an original
    // or its copy.
    if (original instanceof IConfigurationWorkingCopy) {
      return (IConfigurationWorkingCopy)original;
    }
    // Creates at most one copy per original, so repeated calls return the same copy and edits
    // accumulate on it. An object of any other type gets no entry, and the lookup below returns
    // null.
    if (!m_copies.containsKey(original)) {
      if (original instanceof IClient) {
        m_copies.put(original, new WorkingCopyClient((IClient)original));
      } else if (original instanceof ILogicalSystem) {
        m_copies.put(original, new WorkingCopyLogicalSystem((ILogicalSystem)original));
      } else if (original instanceof IConnectionTemplate) {
        m_copies.put(original, new WorkingCopyConnectionTemplate((IConnectionTemplate)original));
      }
    }
    return (IConfigurationWorkingCopy)m_copies.get(original);
  }

  /* (non-Javadoc)
   * In Eclipse terms, this can be thought of as a decision to never save or apply changes to the original object.
   */
  protected void removeWorkingCopy(Object original)
  {
    // The kind's copied flag stays set, so the dropped original does not reappear in the getters
    // until reset.
    m_copies.remove(original);
  }
  
  protected void reset()
  {
    // Clearing the flags makes the next getter call copy the originals again, discarding unsaved
    // edits.
    m_copies.clear();
    m_deleted.clear();
    copiedOriginalClients = false;
    copiedOriginalLogicalSystems = false;
    copiedOriginalConnectionTemlates = false;
  }
  
  public IConfigurationWorkingCopy createNewClient()
  {
    DummyClient dummy = new DummyClient();
    
    // Modify dummy client's ID to be Unique
    String newId = getNewId(NEW_CLIENT_ID, getClientWorkingCopies());
    dummy.modifyClientName(newId);
    
    // A new element has no original, so the dummy is its own key.
    m_copies.put(dummy, dummy);
    return dummy;
  }

  public IConfigurationWorkingCopy createNewLogicalSystem()
  {
    DummyLogicalSystem dummy = new DummyLogicalSystem();
    
    // Modify dummy logical system's ID to be Unique
    String newId = getNewId(NEW_LOGICAL_SYSTEM_ID, getLogicalSystemWorkingCopies());
    dummy.modifyLogicalSystemName(newId);
    
    m_copies.put(dummy, dummy);
    return dummy;
  }

  public IConfigurationWorkingCopy createNewConnectionTemplate()
  {
    return null;
  }

  private String getNewId(String defaultId, IConfigurationWorkingCopy[] copies)
  {
    int dummyCount = 1;
    String newId = defaultId;
    
    // Example: if "New DTR Client" and "New DTR Client (1)" both clash, the loop tries "New DTR
    // Client (1)", then "New DTR Client (2)", and returns the second.
    while (hasIdClash(newId, copies)) {
      newId = defaultId + " (" + dummyCount++ + ")";
    }
    return newId;
  }
  
  /**
   * Checks both each copy's current id and its original's name, or URL for templates, so a name
   * freed by renaming a copy still counts as taken until the change is saved.
   */
  protected boolean hasIdClash(String id, IConfigurationWorkingCopy[] copies)
  {
    for (int i = 0; i < copies.length; i++) {
      if (copies[i].getId().equals(id)) {
        return true;
      }
      
      Object original = copies[i].getOriginal();
      if (original instanceof IClient) {
        if (id.equals(((IClient)original).getName())) {
          return true;
        }
      } else if (original instanceof ILogicalSystem) {
        if (id.equals(((ILogicalSystem)original).getName())) {
          return true;
        }
      } else if (original instanceof IConnectionTemplate) {
        if (id.equals(((IConnectionTemplate)original).getUrl())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns the first element that references the copy: a client whose logical system equals it,
   * or a logical system listing it among its templates. Returns null when nothing refers to it,
   * and for any other kind of copy, such as a client.
   */
  public IConfigurationWorkingCopy usedByOtherConfigurationElement(IConfigurationWorkingCopy copy)
  {
    if (copy instanceof AbstractWorkingCopyLogicalSystem) {
      AbstractWorkingCopyClient[] clientCopies = getClientWorkingCopies();
      for (int i = 0; i < clientCopies.length; i++) {
        if (copy.equals(clientCopies[i].getLogicalSystem())) {
          return clientCopies[i];
        }
      }
      return null;
    } else if (copy instanceof AbstractWorkingCopyConnectionTemplate) {
      AbstractWorkingCopyLogicalSystem[] systemCopies = getLogicalSystemWorkingCopies();
      for (int i = 0; i < systemCopies.length; i++) {
        
        AbstractWorkingCopyConnectionTemplate[] templateCopies = systemCopies[i].getConnectionTemplates();
        for (int j = 0; j < templateCopies.length; j++) {
          if (copy.equals(templateCopies[j])) {
            return systemCopies[i];
          }
        }
      }
      return null;
    }
    return null;
  }

  /* (non-Javadoc)
   * In Eclipse terms, this can be thought of as a decision to never save or apply changes to the original object.
   * However, deleted working copies are remembered to be actually deleted from the original configuration
   * object when the configuration is saved.
   */
  public void deleteWorkingCopy(IConfigurationWorkingCopy copy) throws ConfigurationEditorException
  {
    IConfigurationWorkingCopy usage = usedByOtherConfigurationElement(copy);
    if (usage != null) {
      throw new ConfigurationEditorException(copy, "Deletion failed: Configuration element \""
                                             + copy.getId()
                                             + "\" is still used by \""
                                             + usage.getId()
                                             + "\"");
    }

    // The copy is removed by its original's key, so unsaved edits are lost.
    removeWorkingCopy(copy.getOriginal());
    // Copies of other classes are only dropped from the map, not queued for deletion.
    if (copy instanceof WorkingCopyClient || copy instanceof WorkingCopyLogicalSystem
        || copy instanceof WorkingCopyConnectionTemplate) {
      m_deleted.add(copy);
    }
  }
  
  protected void saveConfiguration(boolean applyChanges) throws ConfigurationEditorException
  {
    // Dirty copies are applied in reference order: templates, which logical systems list, then
    // logical systems, which clients refer to, then clients.
    if (applyChanges) {
      AbstractWorkingCopyConnectionTemplate[] templateCopies = getConnectionTemplateWorkingCopies();
      for (int i = 0; i < templateCopies.length; i++) {
        if (templateCopies[i].isDirty()) {
          templateCopies[i].applyChanges();
        }
      }
  
      AbstractWorkingCopyLogicalSystem[] systemCopies = getLogicalSystemWorkingCopies();
      for (int i = 0; i < systemCopies.length; i++) {
        if (systemCopies[i].isDirty()) {
          systemCopies[i].applyChanges();
        }
      }
  
      // Apply changes to modified clients
      AbstractWorkingCopyClient[] clientCopies = getClientWorkingCopies();
      for (int i = 0; i < clientCopies.length; i++) {
        if (clientCopies[i].isDirty()) {
          clientCopies[i].applyChanges();
        }
      }
    }

    // Remove deleted configuration elements
    for (Iterator iter = m_deleted.iterator(); iter.hasNext();) {
      IConfigurationWorkingCopy copy = (IConfigurationWorkingCopy)iter.next();
      if (copy.getOriginal() instanceof IClient) {
        Configuration.getConfiguration().deleteClient(((IClient)copy.getOriginal()).getName());
      } else if (copy.getOriginal() instanceof ILogicalSystem) {
        Configuration.getConfiguration().removeLogicalSystem((ILogicalSystem)copy.getOriginal());
      } else if (copy.getOriginal() instanceof IConnectionTemplate) {
        ClientConfigurationUtil.removeConnectionTemplate((IConnectionTemplate)copy.getOriginal());
      }
    }
  }

  public boolean hasDirtyWorkingCopy()
  {
    // A pending deletion alone makes the configuration dirty, even when no remaining copy is.
    if (!m_deleted.isEmpty()) {
      return true;
    }
    for (Iterator iter = m_copies.values().iterator(); iter.hasNext();) {
      if (((IConfigurationWorkingCopy)iter.next()).isDirty()) {
        return true;
      }
    }
    return false;
  }
}
