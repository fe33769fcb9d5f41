/*
 * Feeds drags that start in a repository tree. At drag start it puts the tree's selection and the
 * source view ID into the shared VfsResourceTransfer singleton. When data is requested, it
 * supplies folder items for that transfer or plain local path strings for the file transfer.
 * Elements that are not folder items or have no local path are skipped in both formats.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser.dnd;

import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.FileTransfer;

/**
 * Drag source for the repository tree. The internal format carries the selected folder items, and the
 * file format carries local paths.
 */
public class RepositoryDragAdapter extends DragSourceAdapter {

    private String fViewType;
    private String fViewID;
    /**
     * Tree whose current selection is dragged; it is read at drag start and again when file data
     * is set.
     */
    private TreeViewer fSource;

    public RepositoryDragAdapter(String viewType, TreeViewer source, String viewID) {
        super();
        fViewType = viewType;
        fSource = source;
        fViewID = viewID;
    }
    
    public void dragStart(DragSourceEvent event) {
        event.doit = true;
        
        // The selection must be stored before the view ID, because setting the ID immediately
        // looks up the parents of the selected elements.
        VfsResourceTransfer.getInstance().setSelection(fSource.getSelection());
        
        VfsResourceTransfer.getInstance().setSourceViewID(fViewID);
    }
    
    public void dragSetData(DragSourceEvent event) {
        if (VfsResourceTransfer.getInstance().isSupportedType(event.dataType)) {
        	// VfsResourceTransfer.javaToNative expects an IVfsFolderItem[] and writes nothing for
        	// any other type. It writes each item's local path, so only items with one are passed.
        	Object selection = VfsResourceTransfer.getInstance().getSelection();
        	List items = new ArrayList();
        	if (selection instanceof IStructuredSelection) {
        	    for (Iterator iter = ((IStructuredSelection)selection).iterator(); iter.hasNext();) {
        	        Object element = iter.next();
        	        if (element instanceof IVfsFolderItem && ((IVfsFolderItem)element).getLocalPath() != null) {
        	            items.add(element);
        	        }
        	    }
        	}
        	event.data = (IVfsFolderItem[]) items.toArray(new IVfsFolderItem[items.size()]);
        } else if (FileTransfer.getInstance().isSupportedType(event.dataType)) {
            setFileTransferData(event);
        }
    }

    /**
     * A local path that ends in the platform separator loses that one separator, so "/ws/src/"
     * becomes "/ws/src". If no element qualifies, data is set to null. For an empty or
     * non-structured selection, event.data is not touched.
     */
    private void setFileTransferData(DragSourceEvent event) {
        ISelection selection = fSource.getSelection();
        if (!selection.isEmpty() && selection instanceof IStructuredSelection) {            
            List out = new ArrayList();
            for (Iterator iter = ((IStructuredSelection)selection).iterator(); iter.hasNext();) {
                Object element = iter.next();
                if (element instanceof IVfsFolderItem) {
                    IVfsFolderItem item = (IVfsFolderItem)element;
                    if (item.getLocalPath() != null) {
                        String localPath = item.getLocalPath();
                        if (localPath.endsWith(File.separator)) {
                            out.add(localPath.substring(0, localPath.length() - 1));
                        }
                        else {
                            out.add(localPath);
                        }
                    }
                }
            }
            if (out.size() == 0) {
                event.data = null;
            }
            else {
                event.data = (String[]) out.toArray(new String[out.size()]);
            }
        }
    }

    
}
