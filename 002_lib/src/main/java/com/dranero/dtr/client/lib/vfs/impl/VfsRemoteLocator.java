/*
 * An immutable value naming a remote location by a connection template id plus an absolute and a
 * canonical remote path. No setters exist, and equals and hashCode both cover all three fields, so
 * instances work as hash keys.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.vfs.IVfsRemoteLocator;

public final class VfsRemoteLocator implements IVfsRemoteLocator
{

    private int m_connectionTemplateId;
    private String m_absoluteRemotePath;
    private String m_canonicalAbsoluteRemotePath;

    public VfsRemoteLocator(int connectionTemplateId, String absoluteRemotePath, String canonicalAbsoluteRemotePath)
    {
        m_connectionTemplateId = connectionTemplateId;
        m_absoluteRemotePath = absoluteRemotePath;
        m_canonicalAbsoluteRemotePath = canonicalAbsoluteRemotePath;
    }

    public int getConnectionTemplateId()
    {
        return m_connectionTemplateId;
    }

    public String getAbsoluteRemotePath()
    {
        return m_absoluteRemotePath;
    }

    public String getCanonicalAbsoluteRemotePath()
    {
        return m_canonicalAbsoluteRemotePath;
    }

    public boolean equals(Object o)
    {
        if(this == o)
            return true;
        if(!(o instanceof VfsRemoteLocator))
            return false;
        VfsRemoteLocator vfsRemoteLocator = (VfsRemoteLocator)o;
        if(m_connectionTemplateId != vfsRemoteLocator.m_connectionTemplateId)
            return false;
        // Null-safe comparison: two null absolute paths count as equal; a null on only one side
        // does not.
        if(m_absoluteRemotePath != null ? !m_absoluteRemotePath.equals(vfsRemoteLocator.m_absoluteRemotePath) : vfsRemoteLocator.m_absoluteRemotePath != null)
            return false;
        return m_canonicalAbsoluteRemotePath == null ? vfsRemoteLocator.m_canonicalAbsoluteRemotePath == null : m_canonicalAbsoluteRemotePath.equals(vfsRemoteLocator.m_canonicalAbsoluteRemotePath);
    }

    public int hashCode()
    {
        // Folds the fields with multiplier 29. Example: id 1 with both paths null gives 29 * (29 *
        // 1 + 0) + 0 = 841.
        int result = m_connectionTemplateId;
        result = 29 * result + (m_absoluteRemotePath != null ? m_absoluteRemotePath.hashCode() : 0);
        result = 29 * result + (m_canonicalAbsoluteRemotePath != null ? m_canonicalAbsoluteRemotePath.hashCode() : 0);
        return result;
    }
}
