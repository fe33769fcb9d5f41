package com.dranero.dtr.client.lib.protocol.pool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.dranero.dtr.client.lib.protocol.Connection;
import com.dranero.dtr.client.lib.protocol.IConnection;
import com.dranero.dtr.client.lib.protocol.IConnectionTemplate;
import com.dranero.dtr.client.lib.protocol.templates.ITemplateProvider;
import com.dranero.dtr.client.lib.protocol.templates.InvalidTemplateIDException;
import com.dranero.dtr.client.lib.protocol.templates.TemplateException;

/**
 * A pool of Connections per connection template, the templates looked up by ID in a template
 * provider. At most the limit (setDefaultLimit, default 10) connections of a template are handed
 * out at a time; a thread asking for more waits until one is released, at most the template's
 * socket read timeout (without timeout: until released), and then gets an
 * OutOfConnectionsException. A thread that holds a connection of the template already is not
 * made to wait for itself: it gets an additional connection. Idle connections keep their sockets
 * open for the next request.
 */
public class ConnectionPool implements IConnectionPool {

    private final ITemplateProvider m_provider;
    private int m_defaultLimit = 10;
    /** Template ID to TemplatePool. */
    private final Map m_pools = new HashMap();

    public ConnectionPool(ITemplateProvider provider) {
        m_provider = provider;
    }

    /** Sets how many connections per template are handed out at a time. */
    public synchronized void setDefaultLimit(int limit) {
        m_defaultLimit = limit;
    }

    public IConnection acquireConnection(int templateId) throws OutOfConnectionsException, TemplateException {
        IConnectionTemplate template;
        try {
            template = m_provider.getConnectionTemplate(templateId);
        } catch (InvalidTemplateIDException e) {
            throw new TemplateException(e.getMessage());
        }
        if (template == null) {
            throw new TemplateException("No connection template with id " + templateId);
        }
        Thread thread = Thread.currentThread();
        synchronized (this) {
            TemplatePool pool = (TemplatePool) m_pools.get(Integer.valueOf(templateId));
            if (pool == null || pool.m_template != template) {
                // new template, or the provider replaced the template under this ID
                if (pool != null) {
                    for (int i = 0; i < pool.m_idle.size(); i++) {
                        ((Connection) pool.m_idle.get(i)).close();
                    }
                    notifyAll();
                }
                pool = new TemplatePool(template);
                m_pools.put(Integer.valueOf(templateId), pool);
            }
            long timeout = template.getSocketReadTimeout();
            long deadline = System.currentTimeMillis() + timeout;
            while (pool.m_inUse.size() >= m_defaultLimit && !pool.m_owners.contains(thread)) {
                long wait = timeout > 0 ? deadline - System.currentTimeMillis() : 0;
                if (timeout > 0 && wait <= 0) {
                    throw new OutOfConnectionsException("No free connection to " + template.getUrl());
                }
                try {
                    wait(wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new OutOfConnectionsException("Interrupted while waiting for a connection to " + template.getUrl());
                }
                pool = (TemplatePool) m_pools.get(Integer.valueOf(templateId));
                if (pool == null) {
                    pool = new TemplatePool(template);
                    m_pools.put(Integer.valueOf(templateId), pool);
                }
            }
            Connection connection = pool.m_idle.isEmpty()
                ? new Connection(pool.m_template) : (Connection) pool.m_idle.remove(pool.m_idle.size() - 1);
            connection.applyTemplate();
            pool.m_inUse.add(connection);
            pool.m_owners.add(thread);
            return connection;
        }
    }

    public synchronized void releaseConnection(IConnection connection, boolean closeConnection) {
        TemplatePool pool = null;
        for (java.util.Iterator it = m_pools.values().iterator(); it.hasNext();) {
            TemplatePool candidate = (TemplatePool) it.next();
            int index = candidate.m_inUse.indexOf(connection);
            if (index >= 0) {
                candidate.m_inUse.remove(index);
                candidate.m_owners.remove(index);
                pool = candidate;
                break;
            }
        }
        if (closeConnection || pool == null) {
            if (connection instanceof Connection) {
                ((Connection) connection).close();
            }
        } else {
            pool.m_idle.add(connection);
        }
        notifyAll();
    }

    /**
     * Closes all idle connections and forgets the handed-out ones (they are closed when released),
     * so the following requests use connections made from the templates as they are now.
     */
    public synchronized void refreshAll() {
        for (java.util.Iterator it = m_pools.values().iterator(); it.hasNext();) {
            TemplatePool pool = (TemplatePool) it.next();
            for (int i = 0; i < pool.m_idle.size(); i++) {
                ((Connection) pool.m_idle.get(i)).close();
            }
        }
        m_pools.clear();
        notifyAll();
    }

    /** The connections of one template. */
    private static class TemplatePool {
        final IConnectionTemplate m_template;
        final List m_idle = new ArrayList();
        /** Handed-out connections and, at the same index, the thread holding each. */
        final List m_inUse = new ArrayList();
        final List m_owners = new ArrayList();

        TemplatePool(IConnectionTemplate template) {
            m_template = template;
        }
    }
}
