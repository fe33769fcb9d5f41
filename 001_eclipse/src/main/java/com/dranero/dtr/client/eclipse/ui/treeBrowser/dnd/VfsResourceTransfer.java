/*
 * Defines a private drag-and-drop data type for repository folder items and a singleton that
 * carries extra drag state. Items are written as a count followed by each local path. They are
 * read back by finding a configured client whose mount point covers each path. Setting the source
 * view ID records the single tree parent of each selected element, which drop handling can query.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser.dnd;

import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsContext;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.VersionedFileSystemFactory;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.config.Configuration;
import com.dranero.dtr.client.lib.vfs.config.IClient;
import com.dranero.dtr.client.lib.vfs.config.IMountPoint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;

public class VfsResourceTransfer extends ByteArrayTransfer {

    /**
     * Must be declared before TYPE_NAME, because static fields initialize in order and the name
     * uses this instance's hash code.
     */
    private static final VfsResourceTransfer instance = new VfsResourceTransfer();
    /**
     * Includes the class load time and the instance hash, so the registered name changes from one
     * run to the next.
     */
    private static final String TYPE_NAME = "vfs-resource-transfer-format:" 
                                            + System.currentTimeMillis()
                                            + ":" + instance.hashCode();
    private static final int TYPEID = Transfer.registerType(TYPE_NAME);
    private ISelection fSelection;
    private String fSourceViewID;
    

    private VfsResourceTransfer() {
        super();
    }

    public static VfsResourceTransfer getInstance() {
        return instance;
    }

    protected int[] getTypeIds() {
        return new int[] {TYPEID};
    }

    protected String[] getTypeNames() {
        return new String[] {TYPE_NAME};
    }

    /**
     * Any other data type writes nothing. The layout is a 4-byte count and then one writeUTF
     * string per item, which is a 2-byte length followed by the path bytes. An IOException leaves
     * the transfer data unset.
     */
    protected void javaToNative(Object data, TransferData transferData) {
        if (!(data instanceof IVfsFolderItem[]))
            return;

        IVfsFolderItem[] resources = (IVfsFolderItem[]) data;
        int resourceCount = resources.length;
        try {
            //write data to a byte array and then ask super to convert it
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(out);
            dataOut.writeInt(resourceCount);
            for (int i = 0; i < resources.length; i++) {
                writeResource(dataOut, resources[i]);
            }
            dataOut.close();
            out.close();

            byte[] bytes = out.toByteArray();
            super.javaToNative(bytes, transferData);

        } catch (IOException e) {
            //ignore
        }
    }

    /**
     * Reverses javaToNative. Any read or lookup failure returns null for the whole drop. Paths
     * that no client mounts come back as null entries in the array.
     */
    protected Object nativeToJava(TransferData transferData) {

        byte[] bytes = (byte[]) super.nativeToJava(transferData);
        if (bytes == null)
            return null;

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        try {
            //read number of selected resources
            int count = in.readInt();
            //convert the array of bytes into an array of resources
            IVfsFolderItem[] results = new IVfsFolderItem[count];
            for (int i = 0; i < count; i++) {
                results[i] = readResource(in);
            }

            return results;
        } catch (IOException e) {
            return null;
        } catch (VfsException e) {
            return null;
        }
    }

    private IVfsFolderItem readResource(DataInputStream dataIn) throws IOException, VfsException {
        String path = dataIn.readUTF();
        // The first client whose mount points cover the path resolves it, and later clients are
        // not asked.
        Iterator clients = Configuration.getConfiguration().clients();
        while (clients.hasNext()) {
            IClient client = (IClient) clients.next();
            IMountPoint mountPoint = client.getMountPointForLocalPath(path);
            if (mountPoint != null) {
                IVfsContext context = client.getContext();
                    IVersionedFileSystemManager manager = VersionedFileSystemFactory.getVersionedFileSystemManager(context);
                    return manager.getFolderItem(path);
            }
        }
        return null;
    }

    private void writeResource(DataOutputStream dataOut, IVfsFolderItem item) throws IOException {
        dataOut.writeUTF(item.getLocalPath());
    }
        
    public void setSelection(ISelection selection) {
        fSelection = selection;
    }
    
    public ISelection getSelection() {
        return fSelection;
    }

    public String getSourceViewID() {
		return fSourceViewID;
	}

	public void setSourceViewID(String partID) {
		fSourceViewID = partID;
		queryParentObjects();
	}

    /**
     * Clears the table first so that parents from an earlier drag do not remain. Only elements
     * whose selected tree items give exactly one distinct parent get an entry. Top-level elements,
     * and elements shown under several different parents, get none.
     */
    private void queryParentObjects() {
    	fParentObjectsTable.clear();
    	if (!fSelection.isEmpty() && fSelection instanceof IStructuredSelection) {
            IStructuredSelection selection = (IStructuredSelection)fSelection;
            for(Iterator iter = selection.iterator(); iter.hasNext();) {
            	Object selectedElement = iter.next();
            	Object[] parent = DNDUtility.getParentObjectForTreeSelection(fSourceViewID, selectedElement, 1);
            	if (parent.length == 1) {
            		fParentObjectsTable.put(selectedElement, parent[0]);
            	}
            }
    	}
	}
	
	/**
	 * Returns null for an element with no recorded parent.
	 */
	public Object getParentObject(Object selected) {
		return fParentObjectsTable.get(selected);
	}

	/**
	 * Maps each selected element to its parent in the source tree; it is rebuilt whenever the
	 * source view ID is set.
	 */
	private Hashtable fParentObjectsTable = new Hashtable();
}
