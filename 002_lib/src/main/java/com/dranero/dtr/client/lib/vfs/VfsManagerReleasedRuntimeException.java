package com.dranero.dtr.client.lib.vfs;

/**
 * Indicates the user of the CLI tries to access a released IVfsManager instance.
 */
public class VfsManagerReleasedRuntimeException extends IllegalStateException
{
	/**
	 * Unchecked, so it need not be declared. Any catch of IllegalStateException also catches it.
	 */
	public VfsManagerReleasedRuntimeException()
	{
	}

	public VfsManagerReleasedRuntimeException(String s)
	{
		super(s);
	}

}
