/*
 * Tracks edits to a configuration object as a map of pending changes layered over a lazily filled
 * cache of last-known values. get returns a pending change first; otherwise it asks the subclass,
 * through rememberLastValue, to cache the current value and returns that. modify records a change
 * and drops it again once it equals the cached value, so isDirty stays true only while some field
 * really differs. Subclasses supply the original, the id, the apply logic and neededNewInstance.
 */
package com.dranero.dtr.client.eclipse.ui.clientConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Internal base implementation for {@link IConfigurationWorkingCopy}.
 */
abstract class AbstractWorkingCopy implements IConfigurationWorkingCopy {

    /**
     * The map of change requests.
     * The keys are the field names whose values are new.
     */
    protected Map m_changes;

    /**
     * The map of last (original or applied) states.
     */
    protected Map m_lastValues;


    AbstractWorkingCopy() {
        m_changes    = new HashMap();
        m_lastValues = new HashMap();
    }

    
    /* (non-Javadoc)
     * @see com.dranero.dtr.client.eclipse.ui.clientConfig.IConfigurationWorkingCopy#getOriginal()
     */
    public abstract Object getOriginal();
    
    /* (non-Javadoc)
     * @see com.dranero.dtr.client.eclipse.ui.clientConfig.IConfigurationWorkingCopy#isDirty()
     */
    public boolean isDirty() {
        return !m_changes.isEmpty();
    }


    /* (non-Javadoc)
     * @see com.dranero.dtr.client.eclipse.ui.clientConfig.IConfigurationWorkingCopy#getId()
     */
    public abstract String getId();
    
    /* (non-Javadoc)
     * @see com.dranero.dtr.client.eclipse.ui.clientConfig.IConfigurationWorkingCopy#revertChanges()
     */
    public void revertChanges() {
        clearCacheOfChanges();
    }


    /* (non-Javadoc)
     * @see com.dranero.dtr.client.eclipse.ui.clientConfig.IConfigurationWorkingCopy#applyChanges()
     */
    public abstract IConfigurationWorkingCopy applyChanges() throws ConfigurationEditorException;
    
    

    // protected methods
    ///////////////////////////////////////////////////////////////////////////
    
    protected void clearCaches() {
        m_changes.clear();
        m_lastValues.clear();
    }
    
    /**
     * Unlike clearCaches, this keeps the cached last values, so after a revert get serves them
     * without asking the subclass again.
     */
    protected void clearCacheOfChanges() {
        m_changes.clear();
    }

    protected void modify(String key, Object newValue) {
        m_changes.put(key, newValue);
        if (!m_lastValues.containsKey(key)) {
            // rememberLastValue must store an entry for key in m_lastValues, because the
            // comparison below reads it.
            rememberLastValue(key);
        }
        // newValue must be non-null because equals is called on it. Example: with last value "a",
        // modify(k, "b") leaves {k:"b"}; a later modify(k, "a") removes both entries, so the field
        // counts as clean again.
        if (newValue.equals(m_lastValues.get(key))) {
            m_changes.remove(key);
            m_lastValues.remove(key);
        }
    }

    protected Object get(String key) {
        if (m_changes.containsKey(key)) {
            return m_changes.get(key);
        }
        if (!m_lastValues.containsKey(key)) {
            rememberLastValue(key);
        }
        return m_lastValues.get(key);
    }

    /**
     * A null original gives null without a lookup; any other original is mapped to its working
     * copy by the provider singleton.
     */
    protected IConfigurationWorkingCopy getCopy(Object original) {
        if (original != null) {
            return ConfigurationWorkingCopyProvider.getInstance().getWorkingCopy(original);
        } else {
            return null;
        }
    }


    protected abstract void rememberLastValue(String key);

    protected abstract boolean neededNewInstance();

}
