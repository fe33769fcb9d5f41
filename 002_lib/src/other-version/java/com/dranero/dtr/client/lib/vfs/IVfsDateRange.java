package com.dranero.dtr.client.lib.vfs;

import java.util.Date;

/**
 * A range between two dates.
 */
public interface IVfsDateRange {
    
    /**
     * Lower and upper ends of the range, as set through setCreationDate or setResolutionDate of
     * IVfsCollisionQuery.
     */
    public Date getFrom();
    public Date getTo();
        
}
