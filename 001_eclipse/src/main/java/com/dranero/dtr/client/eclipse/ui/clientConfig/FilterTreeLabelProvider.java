/*
 * Gives labels and icons to the nodes built by FilterTreeContentProvider. A server shows its URL,
 * each category array shows a fixed caption, and a single filter shows its path trimmed for
 * display. Icons for servers and categories come from ClientConfigurationUtil images, and single
 * filters get a plain folder icon from DAVDecorator. An element of any other type gets null for
 * both text and image.
 */
package com.dranero.dtr.client.eclipse.ui.clientConfig;

import com.dranero.dtr.client.eclipse.ui.DAVDecorator;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemCategory;
import com.dranero.dtr.client.lib.vfs.config.IRepositoryServer;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

class FilterTreeLabelProvider extends LabelProvider {
    private static final String NODE_LABEL_INCLUDE_FILTER = "Include Filter";
    private static final String NODE_LABEL_EXCLUDE_FILTER = "Exclude Filter";
    private static final String NODE_LABEL_READONLY_FILTER = "Read-only Filter";

    FilterTreeLabelProvider() {
    }

    public Image getImage(Object element) {
        if (element instanceof IRepositoryServer) {
            return ClientConfigurationUtil.getConfigImage("reposerver.gif");
        }
        else if (element instanceof IncludeFilter[]) {
            return ClientConfigurationUtil.getConfigImage("filters_in.gif");
        }
        else if (element instanceof ExcludeFilter[]) {
            return ClientConfigurationUtil.getConfigImage("filters_ex.gif");
        }
        else if (element instanceof ReadOnlyFilter[]) {
            return ClientConfigurationUtil.getConfigImage("filters_ro.gif");
        }
        else if ((element instanceof IncludeFilter)
            || (element instanceof ExcludeFilter)
            || (element instanceof ReadOnlyFilter)) {
            // single filters are shown with a folder icon
            return DAVDecorator.decorateFolderItem(null,
                false,
                VfsFolderItemCategory.FOLDER,
                null,
                null,
                null,
                null);
        }
        return null;

    }

    public String getText(Object element) {
        if (element instanceof IRepositoryServer) {
            return ((IRepositoryServer)element).getUrl();
        }
        else if (element instanceof IncludeFilter[]) {
            return NODE_LABEL_INCLUDE_FILTER;
        }
        else if (element instanceof ExcludeFilter[]) {
            return NODE_LABEL_EXCLUDE_FILTER;
        }
        else if (element instanceof ReadOnlyFilter[]) {
            return NODE_LABEL_READONLY_FILTER;
        }
        else if (element instanceof IncludeFilter) {
            // All three filter kinds share the same path trimming.
            return getPreparedFilterPath(((IncludeFilter)element).path);
        }
        else if (element instanceof ExcludeFilter) {
            return getPreparedFilterPath(((ExcludeFilter)element).path);
        }
        else if (element instanceof ReadOnlyFilter) {
            return getPreparedFilterPath(((ReadOnlyFilter)element).path);
        }
        return null;
    }
    
    // Appends a trailing slash and cuts off everything up to and including "/ws/".
    private String getPreparedFilterPath(String realPath) {
        // Worked example: "/a/ws/proj" becomes "/a/ws/proj/". "/ws/" is found at index 2, so the
        // substring from 6 gives "proj/". A null path becomes "null/", because StringBuffer
        // appends null as that text.
        String preparedPath = new StringBuffer().append(realPath).append("/").toString();
        String wsPath = "/ws/";
        int index = preparedPath.indexOf(wsPath);
        // Only the first "/ws/" is cut. A path without it keeps its leading part and only gains
        // the trailing slash.
        if (index != -1) {
            preparedPath = preparedPath.substring(index + wsPath.length());
        }
        // Reached when the path ends right at "/ws". For example, "/ws" becomes "/ws/" and then
        // "", which is shown as "/".
        if (preparedPath.equals("")) { // root
            preparedPath = "/";
        }
        return preparedPath;
    }
}
