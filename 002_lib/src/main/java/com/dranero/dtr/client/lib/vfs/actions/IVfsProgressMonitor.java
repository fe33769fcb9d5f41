package com.dranero.dtr.client.lib.vfs.actions;

/**
 * The <code>IVfsProgressMonitor</code> allows to listen in on the
 * progress, success and failure of one or a group of {@link IVfsAction}s.
 *
 */
public interface IVfsProgressMonitor 
{
	void onStart();
	void onProgress(int percentageValue);
	/**
	 * The actions pass null on success and the caught exception on failure.
	 */
	void onFinish(Throwable error);
	void onFinish(Throwable error, boolean alreadyLoggedInActionLog);
}
