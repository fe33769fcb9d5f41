package com.dranero.dtr.client.lib.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Maps each key to a set of values. remove drops a key once its set becomes empty.
 */
public class MapSet<K, V> implements Serializable
{

	private static final long serialVersionUID = 42L;

	private Map<K, Set<V>> map;

	/**
	 * Creates a new MapSet that uses a HashMap as the underlying Map implementation.
	 */
	public MapSet()
	{
		this.map = new HashMap<K, Set<V>>();
	}

	/**
	 * Creates a new MapSet instance that will use a Map implementation of the indicated
	 * Class.
	 * 
	 * @param mapClass the Class object of the Map implementation you would like to use
	 * @throws IllegalArgumentException if mapClass does not implement or extend Map
	 */
	public MapSet(Class<Map<K, Set<V>>> mapClass)
	{
		// Generics are erased at runtime, so this catches raw or unchecked calls that pass a class
		// that is not a Map.
		if (!Map.class.isAssignableFrom(mapClass))
			throw new IllegalArgumentException(
					"MapSet must be initialized with a Map implementation (got "
							+ mapClass.getName() + ")");
		try
		{
			// Needs an accessible no-argument constructor; any failure is rethrown as
			// IllegalArgumentException.
			this.map = mapClass.newInstance();
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Could not create instance of "
					+ mapClass.getName() + ": " + e.toString());
		}
	}
	
    public void clear()
    {
        map.clear();
    }

	public void put(K key, V obj)
	{
		Set<V> set = map.get(key);
		// The set is created on the first put for a key; a duplicate value for the same key is
		// stored once.
		if (set == null)
			map.put(key, (set = new HashSet<V>()));
		set.add(obj);
	}

	public void putAll(K key, Collection<V> objects)
	{
		// this is much easier than creating a special class for
		// puts to non-empty sets.
		Iterator<V> i = objects.iterator();
		while (i.hasNext())
			put(key, i.next());
	}

	public void putAll(Map<K, V> objects)
	{
		Iterator<Map.Entry<K, V>> i = objects.entrySet().iterator();
		Map.Entry<K, V> entry;

		while (i.hasNext())
		{
			entry = i.next();
			put(entry.getKey(), entry.getValue());
		}
	}

	public void putAll(MapSet<K, V> objects)
	{
		Iterator<K> i = objects.keySet().iterator();
		K key;

		while (i.hasNext())
		{
			key = i.next();
			putAll(key, objects.getAll(key));
		}
	}

	public V get(Object key)
	{
		Set<V> set = map.get(key);
		// Null when the key is absent, otherwise some element of a HashSet, in no defined order.
		return (set == null) ? null : set.iterator().next();
	}

	public Set<V> getAll(K key)
	{
		Set<V> set = map.get(key);
		// Returns the live set, so changes through it alter this MapSet; the empty result for an
		// absent key cannot be modified.
		return (set == null) ? Collections.EMPTY_SET : set;
	}

	public boolean containsKey(K key)
	{
		return map.containsKey(key);
	}

	public boolean containsValue(V value)
	{
		Iterator<Set<V>> i = map.values().iterator();

		while (i.hasNext())
			if (i.next().contains(value))
				return true;
		return false;
	}

	public boolean containsKeyValue(K key, V value)
	{
		return getAll(key).contains(value);
	}

	public boolean isEmpty()
	{
		return map.isEmpty();
	}

	public Set<K> keySet()
	{
		return map.keySet();
	}

	public Set<V> removeKey(K key)
	{
		return map.remove(key);
	}

	public boolean remove(K key, V value)
	{
		Set<V> set = map.get(key);
		if (set != null)
		{
			if (!set.remove(value))
				return false;
			if (set.isEmpty())
				map.remove(key);

			return true;
		}
		else
			// obviously, no such element, so we couldn't have removed it
			return false;
	}

	public Set<K> getKeysForValue(V value)
	{
		Iterator<K> allKeys = keySet().iterator();
		K key;

		Set<K> ret = new HashSet<K>();

		while (allKeys.hasNext())
		{
			key = allKeys.next();
			if (getAll(key).contains(value))
				ret.add(key);
		}
		return ret;
	}

	public Set<K> removeValue(V value)
	{
		// Keys are collected first so removal does not change the key set while it is being
		// iterated.
		Set<K> ret = getKeysForValue(value);
		Iterator<K> keys = ret.iterator();

		while (keys.hasNext())
			remove(keys.next(), value);

		return ret;
	}

	public int size()
	{
		// Counts keys, not values.
		return map.size();
	}

	public String toString()
	{
		return map.toString();
	}

}
