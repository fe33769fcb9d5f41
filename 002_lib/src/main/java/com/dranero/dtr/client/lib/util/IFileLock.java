package com.dranero.dtr.client.lib.util;

/**
 * Interface describing a file lock.
 */
public interface IFileLock {

	public boolean release();

}
