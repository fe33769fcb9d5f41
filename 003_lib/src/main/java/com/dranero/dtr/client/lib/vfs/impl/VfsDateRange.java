package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.vfs.IVfsDateRange;

import java.util.Date;

/**
 * An unmodifiable date range; either bound may be null for an open end.
 */
public class VfsDateRange implements IVfsDateRange
{
    /**
     * The factory handed out as IVfsDateRange.FACTORY.
     */
    public static final IVfsDateRangeFactory FACTORY = new IVfsDateRangeFactory()
    {
        public IVfsDateRange getDateRange(Date from, Date to)
        {
            return new VfsDateRange(from, to);
        }
    };

    private final Date m_from;

    private final Date m_to;

    public VfsDateRange(Date from, Date to)
    {
        m_from = from;
        m_to = to;
    }

    public Date getFrom()
    {
        return m_from;
    }

    public Date getTo()
    {
        return m_to;
    }

    public String toString()
    {
        return "[" + m_from + ", " + m_to + "]";
    }
}
