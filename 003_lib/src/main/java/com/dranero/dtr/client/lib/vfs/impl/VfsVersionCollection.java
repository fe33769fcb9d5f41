/*
 * Wraps one view of a version collection: a workspace, a propagation list, an activity or just a
 * workspace path. Each constructor fills one or two of these fields, and each getter returns its
 * field, null when unset.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsPropagationList;
import com.dranero.dtr.client.lib.vfs.IVfsVersionCollection;
import com.dranero.dtr.client.lib.vfs.IVfsVersionSet;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsException;

public class VfsVersionCollection implements IVfsVersionCollection {

	private IVfsVersionSet vs = null;
	private IVfsWorkspace ws = null;
	private IVfsPropagationList pl = null;
	private IVfsActivity act = null;
	private String wsPath = null;

	/**
	 * Keeps both the workspace path and the workspace the repository cache returns for that path.
	 */
	public VfsVersionCollection(IWorkspace dvWsp, VfsRepository rep) throws VfsException {
		this.wsPath = dvWsp.getPath();
		this.ws = rep.getWorkspaceByPathFromCache(wsPath);
	}

	public VfsVersionCollection(String actPath, VfsRepository rep) throws VfsException {
		this.act = rep.getActivityFromRepository(actPath, true);

		// An activity usable as a propagation list is kept only as pl, so this constructor never
		// sets both act and pl.
		this.pl = act.getAsPropagationList();
		if (pl != null) {
			this.act = null;
		}
	}

	public VfsVersionCollection(IVfsWorkspace ws) {
		this.ws = ws;
	}

	/**
	 * Only the path is set here; getAsWorkspace returns null for collections built this way.
	 */
	public VfsVersionCollection(String wsPath) {
		this.wsPath = wsPath;
	}

	public IVfsVersionSet getAsVersionSet() {
		return vs;
	}

	public IVfsWorkspace getAsWorkspace() {
		return ws;
	}

	public IVfsPropagationList getAsPropagationList() {
		return pl;
	}

	public IVfsActivity getAsActivity() {
		return act;
	}

    public String getPathOfInvisibleWorkspace() {
        return wsPath;
    }
}
