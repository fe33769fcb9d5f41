/*
 * Static entry points for reading VFS properties of a repository resource. getAllProperties
 * returns every property as an array through a new PropertiesFeature per call, and getProperties
 * returns the requested names as a map from VfsProperty. Either may throw VfsException.
 */
package com.dranero.dtr.client.lib.vfs;

import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.vfs.impl.PropertiesFeature;
import com.dranero.dtr.client.lib.vfs.impl.VfsProperty;

import java.util.Map;

/**
 * Factory for properties.
 */
public class VfsPropertyFactory
{
	public static IVfsProperty[] getAllProperties(IResource dvResource) throws VfsException
	{
		PropertiesFeature propertyFeature = new PropertiesFeature();
		return propertyFeature.getAllProperties(dvResource);
	}

	public static Map<String, IVfsProperty> getProperties(IResource resource, String[] propertyNames)
			throws VfsException
	{
		return VfsProperty.getProperties(resource, propertyNames);
	}
}
