package com.dranero.dtr.client.lib.protocol.requests.dav;

import com.dranero.dtr.client.lib.protocol.DAV;
import com.dranero.dtr.client.lib.protocol.requests.XMLRequest;
import com.dranero.dtr.client.lib.protocol.requests.XMLWriter;

/**
 * LOCK (RFC 4918, section 9.10): asks for a write lock of the given scope (DAV:lockinfo). The
 * timeouts added with addTimeout are sent, in order, in the Timeout header. The lock itself is
 * read back by a PROPFIND of DAV:lockdiscovery.
 */
public class LockRequest extends XMLRequest {

    private final LockScope m_scope;

    /**
     * @param exclusive true for an exclusive, false for a shared lock
     */
    public LockRequest(String path, boolean exclusive) {
        this(path, exclusive ? LockScope.EXCLUSIVE : LockScope.SHARED);
    }

    /**
     * @param scope the lock scope; null sends no DAV:lockscope
     */
    public LockRequest(String path, LockScope scope) {
        super("LOCK", path);
        m_scope = scope;
    }

    /**
     * Adds a TimeType to the Timeout header: SECONDS with the number of seconds, or INFINITE
     * (the amount is then ignored).
     */
    public void addTimeout(LockTimeout timeout, int amount) {
        String timeType = timeout.format(amount);
        String current = getHeader("Timeout");
        setHeader("Timeout", current == null ? timeType : current + ", " + timeType);
    }

    protected void writeBody(XMLWriter writer) {
        writer.start("lockinfo", DAV.NAMESPACE);
        if (m_scope != null) {
            writer.start("lockscope", DAV.NAMESPACE).empty(m_scope.getElementName(), DAV.NAMESPACE).end();
        }
        writer.start("locktype", DAV.NAMESPACE).empty("write", DAV.NAMESPACE).end();
        writer.end();
    }
}
