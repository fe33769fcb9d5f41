/*
 * Caches repository functionalities and collection sets per connection template, with optional
 * expiry. The outer map's keys are Integer template ids, and each value is an inner map. Inner-map
 * keys are functionality names (String) or option flags (Integer), so both kinds share one map.
 * Expiry is checked only by the isCached methods, so callers see stale entries unless they call
 * isCached before a getter.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IRepositoryFunctionality;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;

import java.util.Date;
import java.util.HashMap;

public class RepositoryOptionsCache extends HashMap {

	/**
	 * Ignored unless initTimes is set by the expiring constructor.
	 */
	private long		expireMillis	= -1;

	/**
	 * Stays null with the no-argument constructor, which turns expiry off. Keyed by the identifier
	 * object itself, while cached data is keyed by its template id.
	 */
	private HashMap		initTimes		= null;

	public RepositoryOptionsCache() {
		super();
	}

	public RepositoryOptionsCache(long expiredMillis) {
		this.expireMillis = expiredMillis;
		this.initTimes = new HashMap();
	}

	public void cacheRepositoryFunctionality(
			IConnectionIdentifier connectionIdentifier,
			IRepositoryFunctionality reposFunk) {
		updateInitTime(connectionIdentifier);
		getCache(connectionIdentifier).put(reposFunk.getName(), reposFunk);
	}

	public void cacheRepositoryFunctionality(
			IConnectionIdentifier connectionIdentifier, String reposFunkName) {
		updateInitTime(connectionIdentifier);
		// Stores a null value, so isCached reports true while the getter returns null.
		getCache(connectionIdentifier).put(reposFunkName, null);
	}

	public IRepositoryFunctionality getCachedRepositoryFunctionality(
			IConnectionIdentifier connectionIdentifier,
			IRepositoryFunctionality reposFunk) {
		return getCachedRepositoryFunctionality(connectionIdentifier, reposFunk
				.getName());
	}

	public IRepositoryFunctionality getCachedRepositoryFunctionality(
			IConnectionIdentifier connectionIdentifier, String reposFunkName) {
		return (IRepositoryFunctionality) getCache(connectionIdentifier)
				.get(reposFunkName);
	}

	public void cacheCollectionSet(IConnectionIdentifier connectionIdentifier,
			int optionsFlag, ICollection[] collSet) {
		updateInitTime(connectionIdentifier);
		getCache(connectionIdentifier)
				.put(new Integer(optionsFlag), collSet);
	}

	public ICollection[] getCachedCollectionSet(
			IConnectionIdentifier connectionIdentifier, int optionsFlag) {
		return (ICollection[]) getCache(connectionIdentifier).get(
				new Integer(optionsFlag));
	}

	public boolean isCached(IConnectionIdentifier connectionIdentifier,
			IRepositoryFunctionality reposFunk) {
		return isCached(connectionIdentifier, reposFunk.getName());
	}

	public boolean isCached(IConnectionIdentifier connectionIdentifier,
			String reposFunkName) {
		checkExpired(connectionIdentifier);
		return getCache(connectionIdentifier).containsKey(reposFunkName);
	}

	public boolean isCached(IConnectionIdentifier connectionIdentifier,
			int optionsFlag) {
		checkExpired(connectionIdentifier);
		return getCache(connectionIdentifier)
				.containsKey(new Integer(optionsFlag));
	}

	public void clear(IConnectionIdentifier connectionIdentifier) {
		getCache(connectionIdentifier).clear();
		if (initTimes != null) {
			this.initTimes.remove(connectionIdentifier);
		}
	}

	public void clear() {
		super.clear();
		if (initTimes != null) {
			this.initTimes.clear();
		}
	}

	private void checkExpired(IConnectionIdentifier connectionIdentifier) {
		if (this.initTimes != null) {
			Long initTime = (Long) this.initTimes.get(connectionIdentifier);
			if (initTime != null) {
				// With expireMillis 60000 and a last write at 1000, the entries are cleared once
				// the current time passes 61000. Each cache write resets this time.
				if (initTime.longValue() + this.expireMillis < (new Date())
						.getTime()) {
					clear(connectionIdentifier);
				}
			}
		}
	}

	private void updateInitTime(IConnectionIdentifier connectionIdentifier) {
		if (this.initTimes != null) {
			this.initTimes.put(connectionIdentifier, new Long((new Date()).getTime()));
			
		}
	}

	/**
	 * Creates and registers an empty inner map when none exists, so even lookups add an outer
	 * entry.
	 */
	private HashMap getCache(IConnectionIdentifier connectionIdentifier) {
		if (this.containsKey(new Integer(connectionIdentifier
				.getConnectionTemplateId()))) {
			return (HashMap) this.get(new Integer(connectionIdentifier
					.getConnectionTemplateId()));
		} else {
			HashMap ht = new HashMap();
			this.put(new Integer(connectionIdentifier
					.getConnectionTemplateId()), ht);
			return ht;
		}
	}

}
