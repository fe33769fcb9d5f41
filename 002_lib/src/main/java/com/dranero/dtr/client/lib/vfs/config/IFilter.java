/*
 * Read-only pairing of a filter path with its VfsFilterType.
 */
package com.dranero.dtr.client.lib.vfs.config;

import com.dranero.dtr.client.lib.vfs.VfsFilterType;

public interface IFilter
{
	public String getFilterPath ();

	public VfsFilterType getFilterType ();
}
