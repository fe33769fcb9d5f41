/*
 * Holds one activity as the related-objects value of a checkin, keeping what the constructor
 * receives and handing it back unchanged.
 */
package com.dranero.dtr.client.lib.vfs.actions;

import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsCheckinRelatedObjects;

public class VfsActionOnActivityRelatedObjects implements IVfsCheckinRelatedObjects
{

	/**
	 * Set only in the constructor and never checked, so a null activity passes straight through to
	 * getActivity.
	 */
	private IVfsActivity m_activity;

	public VfsActionOnActivityRelatedObjects(final IVfsActivity activity)
	{
		m_activity = activity;
	}

	public IVfsActivity getActivity()
	{
		return m_activity;
	}

}
