/*
 * Static helpers for formatting dates in GMT, copying an iterator into a typed array and
 * rebuilding a list of workspaces from URLs stored in the plugin preferences.
 */
package com.dranero.dtr.client.eclipse.util;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;

import java.lang.reflect.Array;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
  <code>Util</code> contains some helpful methods.
 */
public class Util {

    private static final Location LOCATION
            = Location.getLocation(Util.class);
    
    private static final String TIME_ZONE_ID_GMT = "GMT";

    public static String getGMTString(Date date) {
        if (date == null) {
            return null;
        }
        // Long date and time style in the default locale, with the zone forced to GMT below, so an
        // instant formats the same whatever the machine's zone.
        DateFormat dateformat
                = DateFormat.getDateTimeInstance(DateFormat.LONG,
                        DateFormat.LONG,
                        Locale.getDefault());
        dateformat.setTimeZone(TimeZone.getTimeZone(TIME_ZONE_ID_GMT));
        return dateformat.format(date);
    }
    
    
    public static Object[] getArrayFromIterator(Iterator iter, Class objectClass) {
        List list = new ArrayList();
        while (iter.hasNext()) {
            list.add(iter.next());
        }
        // Passing an array of the requested type and exact size makes toArray fill it, so the
        // result can be cast to String[] when objectClass is String.class; a mismatched element
        // raises ArrayStoreException.
        return list.toArray((Object[])Array.newInstance(objectClass, list.size()));
    }
    
    public static List restoreWorkspaceFilter(IVersionedFileSystemManager vfsManager, String preferenceStoreKey ) {
        
        if (vfsManager == null)
            return null;
        
        //Restore selected workspaces
        String allWorkspaces 
            = BluebirdPlugin.getDefault().getPreferenceStore().getString(preferenceStoreKey);

                
        // The value holds workspace URLs separated by newlines; StringTokenizer drops empty
        // tokens, so a blank line between two URLs is skipped, and an empty value yields an empty
        // list rather than null.
        StringTokenizer workspaceUrlTokens = new StringTokenizer(allWorkspaces, "\n");
        List wsList = new ArrayList();
        
        while (workspaceUrlTokens.hasMoreElements()) {
            String workspaceUrl = workspaceUrlTokens.nextToken();
            
            try {
                IVfsWorkspace workspace = vfsManager.getWorkspaceByUrl(workspaceUrl);
                // URLs the manager does not resolve are left out rather than added as null.
                if (workspace != null)
                wsList.add(workspace);
            } catch (NoSuchElementException x) {
                LogUtil.logException(LOCATION, x);
            }
        }
        return wsList;
    }
}
