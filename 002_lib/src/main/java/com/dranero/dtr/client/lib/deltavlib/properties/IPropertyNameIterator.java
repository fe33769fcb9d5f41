package com.dranero.dtr.client.lib.deltavlib.properties;

/**
 * Iterates over property names. 
 *  
 */
public interface IPropertyNameIterator {
	
	/**
	 * Returns true if the iteration has more property names. (In other words, returns true if next would return a
	 * property name rather than throwing an exception.)
	 */
	public boolean hasNext();
	
	/**
	 * Returns the next property name in the iteration. 
	 * @return next property name to be cached for these resources. 
	 */
	public String next();

    /**
     * Returns the count of elements of this iterator.
     * 
     * @return the count of elements of this iterator.
     */
    public int size();
}
