package com.dranero.dtr.client.eclipse.ui.view;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.ui.treeBrowser.VFSAdaptableWrapper;
import com.dranero.dtr.client.eclipse.vfs.ClosedActivityWrapper;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityElement;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsFolder;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsIntegrateCollision;
import com.dranero.dtr.client.lib.vfs.IVfsRootFolder;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsVersionRelation;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspaceFolder;
import com.dranero.dtr.client.lib.vfs.VfsException;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * Class VfsElementAdapterFactory
 */
public class VfsElementAdapterFactory implements IAdapterFactory 
{	
	   /** Trace / Tracing */
	private static final Location LOCATION = Location.getLocation(VfsElementAdapterFactory.class);

	/** False for the DTR property page, which gets its sheet whether or not the Properties view is shown. */
	public boolean m_forPropertiesView = true;

    /* (non-Javadoc)
	 * @see org.eclipse.core.runtime.IAdapterFactory#getAdapter(java.lang.Object, java.lang.Class)
	 */
	public Object getAdapter(Object adaptableObject, Class adapterType) 
	{
        // If adaptableObject is already an instance of the required type -> return it as is.
		if ( adapterType.isInstance( adaptableObject ) )
			return adaptableObject;
        
        // Special case IPropertySource for access to "Properties" view.
        if ( adapterType == IPropertySource.class ) {
            // Check if "Properties" view is currently visible or not.
            IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
            // Without an active page the view check below cannot run, so no adapter is given.
            if(activePage == null)
        	return null;
            
            
            // For the Properties view, sheets are only built while the standard Eclipse Properties
            // view exists in the active page and is visible; otherwise null is returned and no
            // sheet object is created.
            IViewPart propertySheet = activePage.findView("org.eclipse.ui.views.PropertySheet");
            if ( m_forPropertiesView && ( propertySheet == null || !activePage.isPartVisible( propertySheet ) ) ) {
                // Not visible.
                return null;
            }
            
            // Unwrap first so that wrapped objects reach the same type checks as bare ones.
            if ( adaptableObject instanceof VFSAdaptableWrapper ) {
                // Get original object from wrapper.
                adaptableObject = ( (VFSAdaptableWrapper) adaptableObject ).getSource();
            }
            
            // Check adaptables at first and return the adapter instances.
            if ( adaptableObject instanceof IVfsFolderItem ) {
                // A released folder item gets no sheet at all, even if it would also match one of
                // the branches below.
                if ( ((IVfsFolderItem) adaptableObject).isReleased() ) {
                    // Don't show properties about released folder items.
                    return null;
                }
            }
            
            // Checked before the plain IVfsFolder branch, so these types get a
            // RootFolderPropertySheet even if they also implement IVfsFolder.
            if ( adaptableObject instanceof IVfsRootFolder || 
            		 	 	adaptableObject instanceof IVfsWorkspaceFolder || 
            		 	 	adaptableObject instanceof IVfsWorkspace) {
            	
                return new RootFolderPropertySheet( adaptableObject );
            }
            else if ( adaptableObject instanceof IVfsFolder ) {
                return new FolderPropertySheet( (IVfsFolder) adaptableObject );
            }
            else if( adaptableObject instanceof IVfsFile ) {
                return new FilePropertySheet( (IVfsFile) adaptableObject );
            }
            else if( adaptableObject instanceof IVfsActivity ) {
                IVfsActivity activity = (IVfsActivity) adaptableObject;
                try {
                  // Only unreleased, valid, open activities get a sheet. Any other activity, or a
                  // VfsException, falls through to null. Closed activities get a sheet only when
                  // wrapped in ClosedActivityWrapper.
                  if ( !activity.isReleased() && !activity.isInvalid() && activity.isOpen() ) {
                    return new  OpenActivityPropertySheet( activity );
                  }
                }
                catch (VfsException x) {
                    // The failure is written both to the error chapter and to the trace location;
                    // the caller still gets null.
                    Logbook.getErrorChapter().println( x.getMessage() );
                    LogUtil.logCaughtException( LOCATION, x );
                }
            }
            else if( adaptableObject instanceof ClosedActivityWrapper ) {
            	IVfsActivity activity = ((ClosedActivityWrapper)adaptableObject).activity;
                return new ClosedActivityPropertySheet( activity );
            }
            else if( adaptableObject instanceof IVfsVersion ) {
                return new VersionPropertySheet( (IVfsVersion) adaptableObject );
            }
            else if( adaptableObject instanceof IVfsVersionRelation ) {
                return new VersionRelationPropertySheet( (IVfsVersionRelation) adaptableObject );
            }
            else if( adaptableObject instanceof IVfsIntegrateCollision ) {
                return new CollisionPropertySheet( (IVfsIntegrateCollision) adaptableObject );
            }
            else if( adaptableObject instanceof IVfsActivityElement ) {
                // Tested last, so an object that also matches an earlier type gets that earlier
                // sheet.
                return new DiscardTargetVersionPropertySheet( (IVfsActivityElement) adaptableObject );
            }
        }
        
        // Nothing else supported!
        return null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.IAdapterFactory#getAdapterList()
	 */
	public Class[] getAdapterList() 
	{
		// Must list the types getAdapter can return; IPropertySource is the only one.
		Class[]  adapter = {
				IPropertySource.class
			};
			
			return adapter;
	}

}
