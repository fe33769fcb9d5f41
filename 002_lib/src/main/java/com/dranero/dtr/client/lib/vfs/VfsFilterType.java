/*
 * Three filter kinds (exclude, include and read-only) as shared constants whose toString yields a
 * one-letter code.
 */
package com.dranero.dtr.client.lib.vfs;

public class VfsFilterType {
	
	private final String _name;
	
	private VfsFilterType(String name) {
		_name = name;
	}
	
	public final static VfsFilterType EXCLUDE = new VfsFilterType("E");
	public final static VfsFilterType INCLUDE = new VfsFilterType("I");
	public final static VfsFilterType READONLY = new VfsFilterType("R");
	
	public String toString() {
		return _name;
	}
}
