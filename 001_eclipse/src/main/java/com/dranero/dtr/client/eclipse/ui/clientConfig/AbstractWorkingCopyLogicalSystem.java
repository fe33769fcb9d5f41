/*
 * Holds the editable name and connection template list of a logical system and writes them to an
 * ILogicalSystem. A pending name change makes neededNewInstance true; updateConnectionTemplates
 * then adds every current template to the given system. Otherwise it replaces the original servers
 * only when the template list has changed. The original template list is cached lazily through
 * rememberLastValue.
 */
package com.dranero.dtr.client.eclipse.ui.clientConfig;

import com.dranero.dtr.client.lib.vfs.config.Configuration;
import com.dranero.dtr.client.lib.vfs.config.ConfigurationException;
import com.dranero.dtr.client.lib.vfs.config.ILogicalSystem;

import java.net.MalformedURLException;
import java.util.Iterator;
import java.util.List;

/**
 * Internal base implementation for logical system working copies.
 */
abstract class AbstractWorkingCopyLogicalSystem extends AbstractWorkingCopy {

    // logical system fields definitions
    ///////////////////////////////////////////////////////////////////////////
    protected static final String LOGICAL_SYSTEM_NAME   = "logical_system_name";
    protected static final String CONNECTION_TEMPLATES  = "connection_templates";


    // super
    ///////////////////////////////////////////////////////////////////////////
    
    protected boolean neededNewInstance() {
        return m_changes.containsKey(LOGICAL_SYSTEM_NAME);
    }

    // modify section
    ///////////////////////////////////////////////////////////////////////////

    public void modifyLogicalSystemName(final String newName) {
        modify(LOGICAL_SYSTEM_NAME, newName);
    }

    public void modifyConnectionTemplates(final List newTemplates) {
        // The originals are cached before comparing, so every later edit is compared against the
        // same list.
        final List originalTemplateCopies = getOriginalConnectionTemplates();

        boolean changed = false;
        // Order is ignored: the list counts as changed if any new element is missing from the
        // originals or if the sizes differ. Example: originals [A, B] with new [B, A] give no
        // change, while new [A] gives a change through the size check.
        for (final Iterator iter = newTemplates.iterator(); iter.hasNext();) {
            final AbstractWorkingCopyConnectionTemplate templateCopy = (AbstractWorkingCopyConnectionTemplate) iter.next();
            if (!originalTemplateCopies.contains(templateCopy)) {
                changed = true;
                break;
            }
        }
        if (!changed) {
            if (originalTemplateCopies.size() != newTemplates.size()) {
                changed = true;
            }
        }

        if (changed) {
            modify(CONNECTION_TEMPLATES, newTemplates);
        } else {
            // When the list matches the originals, only the pending change is dropped; the cached
            // original list stays for later comparisons.
            if (m_changes.containsKey(CONNECTION_TEMPLATES)) {
                m_changes.remove(CONNECTION_TEMPLATES);
            }
        }
    }

    protected List getOriginalConnectionTemplates() {
        if (!m_lastValues.containsKey(CONNECTION_TEMPLATES)) {
            rememberLastValue(CONNECTION_TEMPLATES);
        }
        return (List) m_lastValues.get(CONNECTION_TEMPLATES);
    }

    // protected methods
    ///////////////////////////////////////////////////////////////////////////

    protected ILogicalSystem createLogicalSystem(final String name) {
        return Configuration.getConfiguration().createLogicalSystem(name);
    }

    protected void updateConnectionTemplates(final ILogicalSystem system)
        throws ConfigurationException {
        final AbstractWorkingCopyConnectionTemplate[] templates = getConnectionTemplates();
        // After a rename, every current template is added to the system passed in, with no removal
        // step.
        if (neededNewInstance()) {
            addRepositoryServer(system, templates);
        } else if (m_changes.containsKey(CONNECTION_TEMPLATES)) {
            // Each original server is removed by its template id before the current templates are
            // added, so the system ends up with the current list rather than a merge of old and
            // new.
            for (final Iterator iter = getOriginalConnectionTemplates().iterator(); iter.hasNext();) {
                final AbstractWorkingCopyConnectionTemplate templateCopy = (AbstractWorkingCopyConnectionTemplate) iter.next();
                system.removeRepositoryServer(templateCopy.getId());
            }
            addRepositoryServer(system, templates);
        }
    }

    private void addRepositoryServer(final ILogicalSystem system,
                                     final AbstractWorkingCopyConnectionTemplate[] templates)
        throws ConfigurationException {
        // The loop stops at the first failing template, and servers added before it stay on the
        // system. URL errors and state errors both become a ConfigurationException that names the
        // template id.
        for (int i = 0; i < templates.length; i++) {
            try {
                system.addRepositoryServer(templates[i].getId(), "USER_NAME", "PASSWORD");
            } catch (MalformedURLException x) {
                throw new ConfigurationException("Adding repository server \"" + templates[i].getId() + "\" on logical system failed: " + x.getMessage()); // NLS_IGNORE
            } catch (IllegalStateException x) {
                throw new ConfigurationException("Adding repository server \"" + templates[i].getId() + "\" on logical system failed: " + x.getMessage()); // NLS_IGNORE
            }
        }
    }


    // abstract logical system methods
    ///////////////////////////////////////////////////////////////////////////

    public abstract AbstractWorkingCopyConnectionTemplate[] getConnectionTemplates();

}
