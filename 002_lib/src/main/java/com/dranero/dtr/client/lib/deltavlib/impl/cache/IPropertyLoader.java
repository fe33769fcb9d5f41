package com.dranero.dtr.client.lib.deltavlib.impl.cache;

import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

import java.util.Iterator;

/**
 * Interface for mass property loading.
 */
public interface IPropertyLoader {
		
	/**
	 * Loads the property values. 
	 * @return Iterator containing a <tt>PropertyElement</tt> for each property
	 * @throws VcmFailure if loading fails
     */
	public Iterator load() throws VcmFailure;
}
