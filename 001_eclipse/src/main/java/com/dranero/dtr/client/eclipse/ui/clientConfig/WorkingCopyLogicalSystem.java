/*
 * Holds pending edits to one logical system in the inherited change map and applies them to the
 * configuration. getId and getConnectionTemplates return the edited value when one is stored and
 * the original's value otherwise. rememberLastValue snapshots original values into the inherited
 * last-values map. applyChanges checks that at least one connection template is set, replaces the
 * original when its identity must change, writes the templates, and returns the provider's working
 * copy for the resulting system.
 */
package com.dranero.dtr.client.eclipse.ui.clientConfig;

import com.dranero.dtr.client.lib.protocol.IConnectionTemplate;
import com.dranero.dtr.client.lib.vfs.config.Configuration;
import com.dranero.dtr.client.lib.vfs.config.ConfigurationException;
import com.dranero.dtr.client.lib.vfs.config.ILogicalSystem;
import com.dranero.dtr.client.lib.vfs.config.IRepositoryServer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A working copy for a logical system.
 */
class WorkingCopyLogicalSystem extends AbstractWorkingCopyLogicalSystem {

	private ILogicalSystem m_logicalSystem;

	protected WorkingCopyLogicalSystem(ILogicalSystem logicalSystem) {
		m_logicalSystem = logicalSystem;
	}
	
	public Object getOriginal() {
		return m_logicalSystem;
	}
	
	/**
	 * Returns the name stored under "logical_system_name" if one was edited, otherwise the
	 * original's name; this name is the identifier used in messages and for a new instance.
	 */
	public String getId() {
		if (m_changes.containsKey("logical_system_name"))
			return (String)m_changes.get("logical_system_name");
		else
			return m_logicalSystem.getName();
	}
	
	/**
	 * Applies the changes of this working copy to the underlying original.
	 * If the original object's identifier must be updated, a new original
	 * object is created with the updated identifier and the old one is
	 * removed accordingly.
	 * 
	 * @return The working copy for the updated original object.
	 * @throws ConfigurationEditorException
	 */
	public IConfigurationWorkingCopy applyChanges()
		throws ConfigurationEditorException {
		// The check runs before anything is modified, so an empty template list leaves both the
		// configuration and the provider untouched.
		if (getConnectionTemplates().length == 0)
			throw new ConfigurationEditorException(this, "Unable to update logical system \""
				+ getId() + "\": No repository server specified.");

		ILogicalSystem modifiedSystem = m_logicalSystem;
		// A replacement is created under the current, possibly edited, id, and the old system is
		// removed from both the configuration and the provider so neither keeps an entry for it.
		if (neededNewInstance()) {
			modifiedSystem = createLogicalSystem(getId());
			// remove old instance from configuration and working copy provider
			Configuration.getConfiguration().removeLogicalSystem(m_logicalSystem);
			ConfigurationWorkingCopyProvider.getInstance().removeWorkingCopy(m_logicalSystem);
		}
		
		try {
			updateConnectionTemplates(modifiedSystem);
			
			// The provider is asked again so the caller gets the working copy belonging to
			// modifiedSystem, which is not this object when a new instance was created.
			return ConfigurationWorkingCopyProvider.getInstance().getWorkingCopy(modifiedSystem);
		}
		catch (ConfigurationException x) {
			// Only the message of the ConfigurationException is kept, rewrapped against this
			// working copy.
			throw new ConfigurationEditorException(this, x.getMessage());			
		}
	}	

	/**
	 * For "connection_templates", each repository server's URL is looked up as a connection
	 * template; servers without one are skipped, and the stored list holds provider working
	 * copies, the same element type getConnectionTemplates expects.
	 */
	protected void rememberLastValue(String fieldName) {
		if (fieldName.equals("logical_system_name"))
			m_lastValues.put("logical_system_name", m_logicalSystem.getName());
		else if (fieldName.equals("connection_templates")) {
			List templateCopies = new ArrayList();
			Iterator iter = m_logicalSystem.repositoryServers();
			while (iter.hasNext()) {
				IRepositoryServer server = (IRepositoryServer)iter.next();
				IConnectionTemplate template = ClientConfigurationUtil.getConnectionTemplate(server.getUrl());
				if (template != null)
					templateCopies.add(ConfigurationWorkingCopyProvider.getInstance().getWorkingCopy(template));
			}
			m_lastValues.put("connection_templates", templateCopies);
		}
	}
	
	/**
	 * Either list is converted to an array and returned in the order produced by the provider's
	 * getSortedCopyArray.
	 */
	public AbstractWorkingCopyConnectionTemplate[] getConnectionTemplates() {
		List templateCopies;
		if (m_changes.containsKey("connection_templates"))
			templateCopies = (List)m_changes.get("connection_templates");
		else
			templateCopies = getOriginalConnectionTemplates();

		AbstractWorkingCopyConnectionTemplate[] array =
	        (AbstractWorkingCopyConnectionTemplate[]) templateCopies.toArray(
	            new AbstractWorkingCopyConnectionTemplate[templateCopies.size()]);

	    return (AbstractWorkingCopyConnectionTemplate[])ConfigurationWorkingCopyProvider.getInstance().getSortedCopyArray(array);
	}
	
}
