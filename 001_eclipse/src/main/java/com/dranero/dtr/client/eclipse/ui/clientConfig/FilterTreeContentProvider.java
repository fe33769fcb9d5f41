/*
 * Supplies a JFace tree with a logical system's repository servers as roots. Each server has three
 * category nodes that hold its include, exclude and read-only filters. getElements yields the
 * servers. getChildren turns a server's filters into three typed wrapper arrays, and each array
 * then acts as a category node whose children are its own elements. No state is kept between
 * calls, so every getChildren call on a server builds new wrappers.
 */
package com.dranero.dtr.client.eclipse.ui.clientConfig;

import com.dranero.dtr.client.eclipse.util.Util;
import com.dranero.dtr.client.lib.vfs.VfsFilterType;
import com.dranero.dtr.client.lib.vfs.config.IFilter;
import com.dranero.dtr.client.lib.vfs.config.ILogicalSystem;
import com.dranero.dtr.client.lib.vfs.config.IRepositoryServer;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

class FilterTreeContentProvider implements ITreeContentProvider {

    // {includes,excludes,readOnlyFilters} if repository server, the filters
    // themselves for a filter array, otherwise empty
    public Object[] getChildren(Object parentElement) {
        // A server always gets exactly three category children, in the order include, exclude,
        // read-only, even when a category is empty.
        if (parentElement instanceof IRepositoryServer) {

            // HashSet iteration order is unspecified, so filters within one category appear in no
            // fixed order.
            Set inclFilters = new HashSet();
            Set exclFilters = new HashSet();
            Set rdolFilters = new HashSet();

            // first step. sort filters into three categories
            Iterator filters = ((IRepositoryServer)parentElement).filters();
            while (filters.hasNext()) {
                IFilter filter = (IFilter)filters.next();
                if (filter.getFilterType() == VfsFilterType.INCLUDE) {
                    inclFilters.add(new IncludeFilter(filter));
                }
                else if (filter.getFilterType() == VfsFilterType.EXCLUDE) {
                    exclFilters.add(new ExcludeFilter(filter));
                }
                else {
                    // Any filter type other than INCLUDE or EXCLUDE falls into the read-only
                    // category.
                    rdolFilters.add(new ReadOnlyFilter(filter));
                }
            }
            // second step. put the three sets into arrays to return them as
            // childs.
            return new Object[] {
            Util.getArrayFromIterator(inclFilters.iterator(), IncludeFilter.class),
            Util.getArrayFromIterator(exclFilters.iterator(), ExcludeFilter.class),
            Util.getArrayFromIterator(rdolFilters.iterator(), ReadOnlyFilter.class)};
        }
        else if (parentElement instanceof IncludeFilter[]) {
            // A category array already is the child list, so it is returned unchanged.
            return (IncludeFilter[])parentElement;
        }
        else if (parentElement instanceof ExcludeFilter[]) {
            return (ExcludeFilter[])parentElement;
        }
        else if (parentElement instanceof ReadOnlyFilter[]) {
            return (ReadOnlyFilter[])parentElement;
        }
        // Single filter wrappers and any unknown element are leaves.
        return new Object[] {

        };
    }

    /**
     * Returns null for every element, so the viewer cannot walk up from a filter to its category
     * or server.
     */
    public Object getParent(Object element) {
        // No access to parent nodes necessary.
        return null;
    }

    public boolean hasChildren(Object element) {
        if (element instanceof IRepositoryServer) {
            return true;
        }
        else if ((element instanceof IncludeFilter[])
            || (element instanceof ExcludeFilter[])
            || (element instanceof ReadOnlyFilter[])) {
            // For example, a server with no exclude filters shows an "Exclude Filter" node that
            // cannot be expanded.
            return ((Object[])element).length > 0;
        }
        return false;
    }

    public Object[] getElements(Object inputElement) {
        
        // Any other input, including null, gives an empty tree.
        if (inputElement instanceof ILogicalSystem) {
            return Util.getArrayFromIterator(((ILogicalSystem)inputElement).repositoryServers(), 
                                             IRepositoryServer.class);
        }
        else {
            // root contains or represents nothing for this kind of editor
            return new Object[] {

            };
        }
    }

    public void dispose() {
        // nothing to dispose
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        // NOP
    }

}
