/*
 * Holds one journaled operation on a sync entry: a flag (ADD_OR_CHANGE is true, REMOVE is false),
 * the complete local root, the absolute local path and the affected entry.
 */
package com.dranero.dtr.client.lib.vfs.syncdb.impl;

import com.dranero.dtr.client.lib.vfs.syncdb.SyncEntry;

import java.io.Serializable;

public class JournalEntry implements Serializable
{

    static final boolean ADD_OR_CHANGE = true;
    static final boolean REMOVE = false;

    /**
     * All four fields are final and set once by the package-private constructor.
     */
    final boolean operation;
    final SyncEntry syncEntry;
    final String absoluteLocalPath;
    final String completeLocalRoot;

    JournalEntry(final boolean operation, final String completeLocalRoot, final String absoluteLocalPath, final SyncEntry syncEntry)
    {
        this.operation = operation;
        this.completeLocalRoot = completeLocalRoot;
        this.absoluteLocalPath = absoluteLocalPath;
        this.syncEntry = syncEntry;
    }
}
