/*
 * Hands out one principal manager per versioned file system manager and creates user, group and
 * generic principal objects bound to it. Instances come only from getPrincipalManager, which
 * caches them in a static map keyed by the VFS manager. releasePrincipalManager removes the entry
 * and marks the instance invalid, after which each factory method and getVfsManager throw
 * IllegalStateException. Principal URLs are built from the single repository server of the current
 * client's logical system, and URLs are parsed back into a name and a type code by their last two
 * path segments.
 */
package com.dranero.dtr.client.lib.um.impl;

import com.dranero.dtr.client.lib.um.IGroup;
import com.dranero.dtr.client.lib.um.IPrincipal;
import com.dranero.dtr.client.lib.um.IPrincipalManager;
import com.dranero.dtr.client.lib.um.IUser;
import com.dranero.dtr.client.lib.um.PrincipalException;
import com.dranero.dtr.client.lib.um.PrincipalTypes;
import com.dranero.dtr.client.lib.util.PathUtilities;
import com.dranero.dtr.client.lib.util.URLUtilities;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsContext;
import com.dranero.dtr.client.lib.vfs.config.Configuration;
import com.dranero.dtr.client.lib.vfs.config.IClient;
import com.dranero.dtr.client.lib.vfs.config.IConfiguration;
import com.dranero.dtr.client.lib.vfs.config.ILogicalSystem;
import com.dranero.dtr.client.lib.vfs.config.IRepositoryServer;

import java.util.HashMap;
import java.util.Iterator;

public class PrincipalManager implements IPrincipalManager {

	private static final String PRINCIPAL_BASE_PATH_PROPERTY = "XCM:principals-base-path";
	private static final String BASE_PATH_LOCATION_RESOURCE = "/";
	private static final String USERS_RELATIVE_PATH_NAME = "users";
	private static final String GROUPS_RELATIVE_PATH_NAME = "groups";
	
	private IVersionedFileSystemManager vfsManager;
	
	private boolean _invalid;
	
	private HashMap principalsByName;
	
	/**
	 * Base path placed between the server URL and the users or groups segment when
	 * getURLForPrincipal builds a principal URL.
	 */
	private String principalsBasePath = "/principals";
	
	/* one principal manager per VFS manager */
	private static HashMap _principalManagers = new HashMap();
	
	/**
	 * Private so that instances are created only through getPrincipalManager, which registers them
	 * in the cache.
	 */
	private PrincipalManager(IVersionedFileSystemManager vfsManager) throws PrincipalException {
		this.vfsManager = vfsManager;
		readBasePaths();
	}
	
	/**
	 * Returns null for a null manager. Lookups use the VFS manager's equals and hashCode, so two
	 * equal VFS managers share one principal manager.
	 */
	public static IPrincipalManager getPrincipalManager(IVersionedFileSystemManager vfsManager) throws PrincipalException {
		if (vfsManager == null) {
			return null;
		}
		if (_principalManagers.containsKey(vfsManager)) {
			return (IPrincipalManager)_principalManagers.get(vfsManager);
		} else {
			PrincipalManager result = new PrincipalManager(vfsManager);
			_principalManagers.put(vfsManager, result);
			return result;
		}
	}

	/**
	 * The VFS manager is read through getVfsManager before setInvalid, because getVfsManager calls
	 * checkState and would throw once the instance is invalid. For the same reason, releasing an
	 * already released instance throws IllegalStateException. An IPrincipalManager of another
	 * class fails with ClassCastException.
	 */
	public static void releasePrincipalManager(IPrincipalManager value) {
		PrincipalManager pm = (PrincipalManager)value;
		IVersionedFileSystemManager vfsManager = pm.getVfsManager();
		_principalManagers.remove(vfsManager);
		pm.setVfsManager(null);
		pm.setInvalid();
	}	
	
	public IVersionedFileSystemManager getVfsManager() {
		checkState();
		return this.vfsManager;
	}

	/**
	 * Guard called first by the public accessors, so a released manager can no longer create
	 * principals.
	 */
	private void checkState() {
		if (_invalid) {
			throw new IllegalStateException("ACL manager was released");
		}
	}
	
	public boolean isReleased() {
		return _invalid;
	}
	
	private void setInvalid() {
		_invalid = true;
	}
	
	private void setVfsManager(IVersionedFileSystemManager value) {
		vfsManager = value;
	}
	
	/**
	 * @see com.dranero.dtr.client.lib.um.IPrincipalManager#getGroup(String)
	 */
	public IGroup getGroup(java.lang.String name) {
		checkState();
		return new Group(this , name);
	}
	
	/**
	 * The principal gets a null name, which Principal stores as an empty string.
	 */
	public IPrincipal getPrincipal(short type) {
		checkState();
		return new Principal(this, null , type);
	}
	
	/**
	 * @see com.dranero.dtr.client.lib.um.IPrincipalManager#getUser(String)
	 */
	public IUser getUser(java.lang.String name) {
		checkState();
		return new User(this , name);
	}


	/**
	 * @see com.dranero.dtr.client.lib.um.IPrincipalManager#getPrincipal(String)
	 */
	public IPrincipal getPrincipal(java.lang.String url) {
		// Name and type are parsed separately from the same URL. An unparseable URL yields an
		// empty name and type code 0, and Principal then accepts or rejects that type through
		// PrincipalTypes.isAllowedType.
		checkState();
		return new Principal(this, getPrincipalNameFromURL(url) , getPrincipalTypeFromURL(url));
	}


	/**
	 * Only URLs that URLUtilities.chopURL splits into exactly four parts are accepted; the fourth
	 * part is the path, and the last of at least two path segments is the name. For path segments
	 * principals, users, u1 the result is u1; a path with a single segment gives null.
	 */
	private String getPrincipalNameFromURL(String url) {
		String[] chopedUrl = URLUtilities.chopURL(url);
		if ((chopedUrl != null) && (chopedUrl.length == 4)) {
			String[] chopedPath = PathUtilities.chopPath(URLUtilities.chopURL(url)[3], false);
			if ((chopedPath != null) && (chopedPath.length > 1)) {
				return chopedPath[chopedPath.length-1];
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/* 1 = user, 2 = group, 0 = none specific */
	private short getPrincipalTypeFromURL(String url) {
		// Uses the same four-part check as getPrincipalNameFromURL but looks at the segment before
		// the name: with segments principals, groups, g1 the result is 2, and with principals,
		// other, g1 it is 0.
		String[] chopedUrl = URLUtilities.chopURL(url);
		if ((chopedUrl != null) && (chopedUrl.length == 4)) {
			String[] chopedPath = PathUtilities.chopPath(URLUtilities.chopURL(url)[3], false);
			if ((chopedPath != null) && (chopedPath.length > 1)) {
				if (chopedPath[chopedPath.length-2].equals(USERS_RELATIVE_PATH_NAME)) {
					return 1;
				} else {
					if (chopedPath[chopedPath.length-2].equals(GROUPS_RELATIVE_PATH_NAME)) {
						return 2;
					} else {
						return 0;
					}
				}
			} else {
				return 0;
			}
		} else {
			return 0;
		}
	}	
		

	private void readBasePaths() throws PrincipalException {
	}

	/*
	 * Computes the URL for the given name of a principal of the given type
	 * (user or group). Returns null for a null name or any other type.
	 */
	String getURLForPrincipal(String name, short type) throws PrincipalException{
		if (name == null) {
			return null;
		}
		if ((type != PrincipalTypes.USER) && (type != PrincipalTypes.GROUP)) {
			return null;
		}
		// The server is looked up on each call from the global configuration, via the client named
		// by the VFS manager's current context, so the URL follows whatever context is current at
		// call time.
		IConfiguration config = Configuration.getConfiguration();
		IVfsContext context = vfsManager.getCurrentContext();
		
		IClient client = config.getClient(context.getClientName());
		ILogicalSystem logicalSystem = client.getLogicalSystem();
		Iterator it = logicalSystem.repositoryServers();
		IRepositoryServer server = null;
		// The loop accepts exactly one server: a second element throws before it is read, and an
		// empty iterator leaves server null.
		while(it.hasNext()){
			if(server != null){
				throw new PrincipalException("Only one repository server in" +
					                                                   " configuration supported.");
			}
			server = (IRepositoryServer)it.next();
		}
		if (server == null) {
			throw new PrincipalException("No repository server in configuration.");
		}
		server.getUrl();
		// The result is the server URL without a trailing separator, then the base path and the
		// users or groups segment, each with one trailing separator, then the name. With the
		// default base path, user u1 gives the server URL followed by principals, users and u1,
		// joined by separators.
		if (type == PrincipalTypes.USER) {
			return PathUtilities.preventTrailingSeparator(server.getUrl(), false) + 
				PathUtilities.assureTrailingSeparator(principalsBasePath, false) +
				PathUtilities.assureTrailingSeparator(USERS_RELATIVE_PATH_NAME, false) +
				name;
		} else {
			if (type == PrincipalTypes.GROUP) {
				return PathUtilities.preventTrailingSeparator(server.getUrl(), false) + 
					PathUtilities.assureTrailingSeparator(principalsBasePath, false) +
					PathUtilities.assureTrailingSeparator(GROUPS_RELATIVE_PATH_NAME, false) +
					name;
				} 
		}
		return null;
	}

	/**
	 * @see com.dranero.dtr.client.lib.um.IPrincipalManager#getPrincipalForName(String, short)
	 */
	public IPrincipal getPrincipalForName(String name, short type) {
		// Each call builds a new object. Principals are compared with equals, which checks the
		// manager by identity.
		checkState();
		return new Principal(this, name, type);
	}
}
