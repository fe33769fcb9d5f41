package com.dranero.dtr.client.lib.vfs;

import com.dranero.dtr.client.lib.vfs.impl.VfsDateRange;

import java.util.Date;

    /** Class which represents date range, which is consisted of
     *  {@link IVfsDateRange#getFrom()} date and {@link IVfsDateRange#getTo()}
     *  date.
     */
public interface IVfsDateRange
{
    public static interface IVfsDateRangeFactory
    {
        public IVfsDateRange getDateRange( Date from, Date to );
    }

    /**
     * Shared factory taken from VfsDateRange.FACTORY, so callers obtain ranges without naming the
     * implementation class.
     */
    public static final IVfsDateRangeFactory FACTORY =
        VfsDateRange.FACTORY;

    public Date getFrom();

    public Date getTo();
}
