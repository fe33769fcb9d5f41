package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.impl.util.PropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.properties.ICachedPropertyManager;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * This manager saves the default set of properties used to retrieve resource of
 * a given type. The default set can change following the parameter request's
 * type at that moment.
 */
abstract class AbstractCachedPropertyManager implements ICachedPropertyManager 
{
	/**
	 * Hashtable rejects null keys and values. The setter checks both before it puts.
	 */
	private Map RESOURCE_TO_PROPSET = new Hashtable();
	
	protected AbstractCachedPropertyManager()
	{
		
	}

	/**
	 * Returns an iterator over each unique resource's
	 * property found in the specified type array.
	 * <p>
	 * <b>WARNING:</b>
	 * The interface of this type must have been registered first to
	 * be retrieved with this method. If the method can't find any
	 * registered type, a call to
	 * <code>setResourceCachedProperties(Class, String[])</code> method
	 * is necessary.
	 * </p>
	 *
	 * @param typesToMerge the array of the resource types to retrieve properties.
	 * @return an iterator over each unique resource's
	 * property found in typesToMerge array.
	 */
	protected IPropertyNameIterator getResourceTypePropertyUnion(Class[] typesToMerge)
	{
		// The HashSet removes names that several types share. The order of the result is not kept.
		Set union = new HashSet();
		for (int i = 0; i < typesToMerge.length; i++)
		{
			Class resourceType = typesToMerge[i];
			// Null entries and types never registered add nothing to the union.
			if (resourceType != null)
			{
				final String[] prop_set = (String[]) RESOURCE_TO_PROPSET.get(typesToMerge[i]);
				if (prop_set != null)
					for (int j = 0; j < prop_set.length; j++)
						union.add(prop_set[j]);
			}
		}

		final String[] unionArray = (String[]) union.toArray(new String[union.size()]);
		if (unionArray != null)
			return new PropertyNameIterator(unionArray);
		else
			return PropertyNameIterator.EMPTY_ITERATOR;
	}

	public IPropertyNameIterator getResourceCachedProperties(Class resourceType)
	{
		// Any IResource subtype is accepted, and so is any non-interface class. Other interfaces
		// and null are rejected.
		if (resourceType != null && (IResource.class.isAssignableFrom(resourceType) || !resourceType.isInterface()))
		{
			final String[] propNames = getResourceCachedProperties_(resourceType);
			if (propNames != null)
				return new PropertyNameIterator(propNames);
			return PropertyNameIterator.EMPTY_ITERATOR;
		}
		throw new IllegalArgumentException(new StringBuffer().append(resourceType).append(":not a resource interface type").toString());
	}

	/**
	 * This returns the stored array itself, so changes to it change the registered set. It returns
	 * null for an unregistered type.
	 */
	public String[] getResourceCachedProperties_(Class resourceType)
	{
		return (String[]) RESOURCE_TO_PROPSET.get(resourceType);
	}

	public void setResourceCachedProperties(Class resourceType, String[] propertyNames)
	{
		if (propertyNames == null)
			throw new NullPointerException("Null default property set");
		if (resourceType == null)
			throw new NullPointerException("Null resource interface type");
		if (!IResource.class.isAssignableFrom(resourceType))
			throw new IllegalArgumentException(new StringBuffer().append(resourceType).append(":not a resource interface type").toString());
		// Every name is checked before the put, so a bad name leaves any earlier registration
		// unchanged.
		for (int i = 0; i < propertyNames.length; i++)
			if (propertyNames[i] == null || propertyNames[i].trim().equals(""))
				throw new IllegalArgumentException(new StringBuffer().append("Invalid property name found at pos:").append(i).toString());
		// A copy is stored so later changes to the caller's array do not reach the registered set.
		// The copy replaces any earlier set for the same type.
		final String[] propsCopy = propertyNames.clone();
		RESOURCE_TO_PROPSET.put(resourceType, propsCopy);
	}
	
	public Class[] getRegisteredResourceTypes()
	{
		return (Class[]) RESOURCE_TO_PROPSET.keySet().toArray(new Class[RESOURCE_TO_PROPSET.size()]);
	}
	
}
