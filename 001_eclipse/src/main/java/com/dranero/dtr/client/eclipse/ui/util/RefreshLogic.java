/*
 * Keeps a refresh flag separately for each thread; doRefresh returns false on any thread that has
 * not yet called setRefresh.
 */
package com.dranero.dtr.client.eclipse.ui.util;

public final class RefreshLogic
{
    private RefreshLogic()
    {
    }
    
    private static ThreadLocal tls_doRefresh = new ThreadLocal();
    
    public static boolean doRefresh()
    {
        Boolean doRefresh = (Boolean)tls_doRefresh.get();
        if (doRefresh == null)
            doRefresh = Boolean.FALSE;
        return doRefresh.booleanValue();
    }

    public static void setRefresh(boolean doRefresh)
    {
        tls_doRefresh.set(doRefresh ? Boolean.TRUE : Boolean.FALSE);
    }
}
