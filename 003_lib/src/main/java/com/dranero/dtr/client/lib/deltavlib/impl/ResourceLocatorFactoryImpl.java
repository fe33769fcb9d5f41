/*
 * Wraps a second IResourceFactory and hands back each resource it builds only after calling
 * refresh on it; createIntegrateCollision is the one exception and returns the proxy's object as
 * is. Overloads that take an int connection template ID build a ConnectionIdentifier from that ID,
 * with its other two arguments null. They then call the same-named identifier overload on this
 * object, so both entry points share one refresh step. The identifier overloads pass their
 * arguments unchanged to the proxy factory stored by the constructor and return the very reference
 * it produced. There is no try or catch, so any exception from the proxy or from refresh reaches
 * the caller.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IActivityCollection;
import com.dranero.dtr.client.lib.deltavlib.ICheckedInResource;
import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IConfiguration;
import com.dranero.dtr.client.lib.deltavlib.IFile;
import com.dranero.dtr.client.lib.deltavlib.IPrincipalCollection;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IVersionHistory;
import com.dranero.dtr.client.lib.deltavlib.IWorkingResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.connection.impl.ConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionResource;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegrateCollision;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPropagatable;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPropagationList;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSet;

/**
 * Generic implementation of the ResourceLocatorFactory
 */
public class ResourceLocatorFactoryImpl
		implements
			IResourceFactory {

	/**
	 * Protected, so instances come from subclasses or from code in this package. The argument is
	 * stored without a null check, so a null proxy goes unnoticed until the first identifier
	 * overload dereferences proxyFactory and throws NullPointerException.
	 */
	protected ResourceLocatorFactoryImpl(IResourceFactory proxyFactory) {
		// This reference is the only state the class holds. Every identifier overload reads it,
		// and no shown code assigns it anywhere else.
		this.proxyFactory = proxyFactory;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createActivity(int, java.lang.String)
	 */
	public IActivity createActivity(int connectionTemplateID,
			String resourceDecodedPath)
			throws VcmFailure {
		// Dispatches through this rather than straight to the proxy, so the activity gets
		// refreshed by the identifier overload; a subclass that overrides that overload changes
		// this path too. For template 5 and path "/ws/act1" the call becomes createActivity(new
		// ConnectionIdentifier(5, null, null), "/ws/act1").
		return this.createActivity(new ConnectionIdentifier(
				connectionTemplateID,
				null,
				null), resourceDecodedPath);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createCheckedOutResource(int, java.lang.String)
	 */
	public ICheckedOutResource createCheckedOutResource(
			int connectionTemplateID,
			String resourceDecodedPath)
			throws VcmFailure {
		// A fresh ConnectionIdentifier is built on every call, so two calls with the same template
		// ID create two identifier objects rather than sharing one.
		return this.createCheckedOutResource(new ConnectionIdentifier(
				connectionTemplateID,
				null,
				null), resourceDecodedPath);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createCollection(int, java.lang.String)
	 */
	public ICollection createCollection(int connectionTemplateID,
			String resourceDecodedPath)
			throws VcmFailure {
		// The decoded path is handed on untouched; no normalisation or encoding happens here, so
		// the proxy receives exactly the string the caller passed.
		return this.createCollection(new ConnectionIdentifier(
				connectionTemplateID,
				null,
				null), resourceDecodedPath);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory
	 * #createFile(int, java.lang.String)
	 */
	public IFile createFile(int connectionTemplateID,
			String resourceDecodedPath)
			throws VcmFailure {
		// No PathEncodingFlag is passed, so the two-argument identifier overload is chosen and the
		// proxy's createFile(identifier, path) decides how the path is read.
		return this.createFile(new ConnectionIdentifier(
				connectionTemplateID,
				null,
				null), resourceDecodedPath);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory
	 * #createVCR(int, java.lang.String)
	 */
	public IVersionControlledResource createVCR(int connectionTemplateID,
			String resourceDecodedPath)
			throws VcmFailure {
		// Returns the refreshed version-controlled resource from createVCR(IConnectionIdentifier,
		// String); any exception raised there by the proxy or by refresh passes through here
		// unchanged.
		return this.createVCR(new ConnectionIdentifier(
				connectionTemplateID,
				null,
				null), resourceDecodedPath);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createConfiguration(int, java.lang.String)
	 */
	public IConfiguration createConfiguration(int connectionTemplateID,
			String resourceDecodedPath)
			throws VcmFailure {
		// The template ID is not range-checked here. Zero or a negative value goes straight into
		// the ConnectionIdentifier constructor, and any rejection happens there or in the proxy.
		return this.createConfiguration(new ConnectionIdentifier(
				connectionTemplateID,
				null,
				null), resourceDecodedPath);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory
	 * #createVersion(int, java.lang.String)
	 */
	public IVersion createVersion(int connectionTemplateID,
			String resourceDecodedPath)
			throws VcmFailure {
		// Resolves to createVersion(IConnectionIdentifier, String), because the new
		// ConnectionIdentifier is passed where an IConnectionIdentifier is expected and that is
		// the only other two-argument createVersion.
		return this.createVersion(new ConnectionIdentifier(
				connectionTemplateID,
				null,
				null), resourceDecodedPath);
	}
	
	
	/**
	 * Same conversion as the other int overloads, but the result comes from the proxy's
	 * createFusionMemberVersion rather than createVersion, and it too is refreshed before it is
	 * returned.
	 */
	public IVersion createFusionMemberVersion(int iConTemplateID, String sResDecPath) throws VcmFailure
	{
		return createFusionMemberVersion(new ConnectionIdentifier(iConTemplateID,null, null), sResDecPath);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory
	 * #createWorkspace(int, java.lang.String)
	 */
	public IWorkspace createWorkspace(int connectionTemplateID,
			String resourceDecodedPath)
			throws VcmFailure {
		// A null path is not rejected here; it flows through to the proxy's createWorkspace, so
		// null handling depends on the proxy.
		return this.createWorkspace(new ConnectionIdentifier(
				connectionTemplateID,
				null,
				null), resourceDecodedPath);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createCheckedInResource(int, java.lang.String)
	 */
	public ICheckedInResource createCheckedInResource(
			int connectionTemplateID,
			String resourceDecodedPath)
			throws VcmFailure {
		// Returns the checked-in resource refreshed by the identifier overload, so the int and
		// identifier forms give back objects that have been through the same steps.
		return this.createCheckedInResource(new ConnectionIdentifier(
				connectionTemplateID,
				null,
				null), resourceDecodedPath);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createVersionHistory(int, java.lang.String)
	 */
	public IVersionHistory createVersionHistory(int connectionTemplateID,
			String resourceDecodedPath)
			throws VcmFailure {
		// Because the identifier is built inline, no connection object is cached between calls;
		// each version history lookup starts from a new ConnectionIdentifier.
		return this.createVersionHistory(new ConnectionIdentifier(
				connectionTemplateID,
				null,
				null), resourceDecodedPath);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createWorkingResource(int, java.lang.String)
	 */
	public IWorkingResource createWorkingResource(int connectionTemplateID,
			String resourceDecodedPath)
			throws VcmFailure {
		// Working resources follow the same route: int ID to ConnectionIdentifier, then the
		// identifier overload, which calls the proxy and then refresh, in that order.
		return this.createWorkingResource(new ConnectionIdentifier(
				connectionTemplateID,
				null,
				null), resourceDecodedPath);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createActivityCollection(int, java.lang.String)
	 */
	public IActivityCollection createActivityCollection(
			int connectionTemplateID,
			String resourceDecodedPath)
			throws VcmFailure {
		// Written without "this.", but the call still resolves to the instance method
		// createActivityCollection(IConnectionIdentifier, String) and keeps the refresh step.
		return createActivityCollection(new ConnectionIdentifier(
				connectionTemplateID,
				null,
				null), resourceDecodedPath);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createPrincipalCollection(int, java.lang.String)
	 */
	public IPrincipalCollection createPrincipalCollection(
			int connectionTemplateID,
			String resourceDecodedPath)
			throws VcmFailure {
		// Example: createPrincipalCollection(3, "/p") ends as
		// proxyFactory.createPrincipalCollection(identifier for 3, "/p"), followed by refresh on
		// the result.
		return this.createPrincipalCollection(new ConnectionIdentifier(
				connectionTemplateID,
				null,
				null), resourceDecodedPath);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createResource(int, java.lang.String)
	 */
	public IResource createResource(int connectionTemplateID,
			String resourceDecodedPath)
			throws VcmFailure {
		// The two-argument generic form returns IResource with no type hint, unlike the
		// four-argument createResource, which also forwards a Class.
		return this.createResource(new ConnectionIdentifier(
				connectionTemplateID,
				null,
				null), resourceDecodedPath);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createActivity(int, java.lang.String,
	 * com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag)
	 */
	public IActivity createActivity(int connectionTemplateID,
			String resourcePath,
			PathEncodingFlag encodingFlag)
			throws VcmFailure {
		// The encoding flag is carried unchanged to the three-argument identifier overload. This
		// class never inspects it, so its meaning lies wholly with the proxy.
		return this
				.createActivity(new ConnectionIdentifier(
						connectionTemplateID,
						null,
						null), resourcePath, encodingFlag);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createActivityCollection(int, java.lang.String,
	 * com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag)
	 */
	public IActivityCollection createActivityCollection(
			int connectionTemplateID,
			String resourcePath,
			PathEncodingFlag encodingFlag)
			throws VcmFailure {
		// The only difference from the two-argument form is the extra encodingFlag, which selects
		// the proxy's three-argument createActivityCollection.
		return this.createActivityCollection(new ConnectionIdentifier(
				connectionTemplateID,
				null,
				null), resourcePath, encodingFlag);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory
	 * #createCheckedInResource(int, java.lang.String,
	 * com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag)
	 */
	public ICheckedInResource createCheckedInResource(
			int connectionTemplateID,
			String resourcePath,
			PathEncodingFlag encodingFlag)
			throws VcmFailure {
		// A null encodingFlag is not checked here; it is forwarded as is, and what it means is up
		// to the proxy.
		return this.createCheckedInResource(new ConnectionIdentifier(
				connectionTemplateID,
				null,
				null), resourcePath, encodingFlag);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createCheckedOutResource(int, java.lang.String,
	 * com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag)
	 */
	public ICheckedOutResource createCheckedOutResource(
			int connectionTemplateID,
			String resourcePath,
			PathEncodingFlag encodingFlag)
			throws VcmFailure {
		// Routes to createCheckedOutResource(IConnectionIdentifier, String, PathEncodingFlag).
		// Both this form and the two-argument form end in a refresh on the proxy's result.
		return this.createCheckedOutResource(new ConnectionIdentifier(
				connectionTemplateID,
				null,
				null), resourcePath, encodingFlag);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createCollection(int, java.lang.String,
	 * com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag)
	 */
	public ICollection createCollection(int connectionTemplateID,
			String resourcePath,
			PathEncodingFlag encodingFlag)
			throws VcmFailure {
		// Example: createCollection(2, path, flag) becomes proxyFactory.createCollection(new
		// ConnectionIdentifier(2, null, null), path, flag), and then refresh is called on the
		// returned collection.
		return this.createCollection(new ConnectionIdentifier(
				connectionTemplateID,
				null,
				null), resourcePath, encodingFlag);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createConfiguration
	 * (int, java.lang.String,
	 * com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag)
	 */
	public IConfiguration createConfiguration(int connectionTemplateID,
			String resourcePath,
			PathEncodingFlag encodingFlag)
			throws VcmFailure {
		// Going through this.createConfiguration rather than calling proxyFactory directly is what
		// puts the refresh on this path; a direct proxy call would return the configuration
		// unrefreshed.
		return this.createConfiguration(new ConnectionIdentifier(
				connectionTemplateID,
				null,
				null), resourcePath, encodingFlag);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory
	 * #createFile(int, java.lang.String,
	 * com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag)
	 */
	public IFile createFile(int connectionTemplateID,
			String resourcePath,
			PathEncodingFlag encodingFlag)
			throws VcmFailure {
		// The same template-to-identifier step, after which createFile(IConnectionIdentifier,
		// String, PathEncodingFlag) fetches and refreshes the file.
		return this.createFile(new ConnectionIdentifier(
				connectionTemplateID,
				null,
				null), resourcePath, encodingFlag);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createPrincipalCollection
	 * (int, java.lang.String, com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag)
	 */
	public IPrincipalCollection createPrincipalCollection(
			int connectionTemplateID,
			String resourcePath,
			PathEncodingFlag encodingFlag)
			throws VcmFailure {
		// Any exception thrown while constructing the ConnectionIdentifier occurs before the proxy
		// is contacted, so no resource is requested in that case.
		return this.createPrincipalCollection(new ConnectionIdentifier(
				connectionTemplateID,
				null,
				null), resourcePath, encodingFlag);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createResource(int, java.lang.String,
	 * com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag)
	 */
	public IResource createResource(int connectionTemplateID,
			String resourcePath,
			PathEncodingFlag encodingFlag)
			throws VcmFailure {
		// This three-argument generic lookup returns IResource and passes no type, in contrast to
		// the Class-taking overload further down.
		return this.createResource(new ConnectionIdentifier(
				connectionTemplateID,
				null,
				null), resourcePath, encodingFlag);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory
	 * #createVCR(int, java.lang.String,
	 * com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag)
	 */
	public IVersionControlledResource createVCR(int connectionTemplateID,
			String resourcePath,
			PathEncodingFlag encodingFlag)
			throws VcmFailure {
		// Forwards to the three-argument identifier overload, which refreshes the
		// version-controlled resource before returning it.
		return this.createVCR(new ConnectionIdentifier(
				connectionTemplateID,
				null,
				null), resourcePath, encodingFlag);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createVersion(int, java.lang.String,
	 * com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag)
	 */
	public IVersion createVersion(int connectionTemplateID,
			String resourcePath,
			PathEncodingFlag encodingFlag)
			throws VcmFailure {
		// Like createVersion(int, String), except that it reaches the proxy's three-argument
		// createVersion through the identifier overload.
		return this.createVersion(new ConnectionIdentifier(
				connectionTemplateID,
				null,
				null), resourcePath, encodingFlag);
	}
	
	
	/**
	 * Same conversion as the other int overloads, ending in the proxy's three-argument
	 * createFusionMemberVersion and a refresh on the returned version.
	 */
	public IVersion createFusionMemberVersion (int iConTmplID,
			String sResPath,
			PathEncodingFlag encodingFlag)
			throws VcmFailure
	{
		return this.createFusionMemberVersion(new ConnectionIdentifier(
				iConTmplID, null, null), sResPath, encodingFlag);
	}
	
	

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createVersionHistory(int, java.lang.String,
	 * com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag)
	 */
	public IVersionHistory createVersionHistory(int connectionTemplateID,
			String resourcePath,
			PathEncodingFlag encodingFlag)
			throws VcmFailure {
		// Version history with a flag: the identifier overload passes path and flag to the proxy
		// unchanged, then refreshes.
		return this.createVersionHistory(new ConnectionIdentifier(
				connectionTemplateID,
				null,
				null), resourcePath, encodingFlag);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createWorkingResource(int, java.lang.String,
	 * com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag)
	 */
	public IWorkingResource createWorkingResource(int connectionTemplateID,
			String resourcePath,
			PathEncodingFlag encodingFlag)
			throws VcmFailure {
		// The returned working resource is the same object the proxy created, refreshed once by
		// the identifier overload and not wrapped.
		return this.createWorkingResource(new ConnectionIdentifier(
				connectionTemplateID,
				null,
				null), resourcePath, encodingFlag);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createWorkspace(int, java.lang.String,
	 * com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag)
	 */
	public IWorkspace createWorkspace(int connectionTemplateID,
			String resourcePath,
			PathEncodingFlag encodingFlag)
			throws VcmFailure {
		// Workspace with a flag: the only work done here is building the identifier; fetching and
		// refreshing happen in the identifier overload.
		return this.createWorkspace(new ConnectionIdentifier(
				connectionTemplateID,
				null,
				null), resourcePath, encodingFlag);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createPropagationList(int, java.lang.String)
	 */
	public IPropagationList createPropagationList(int connectionTemplateID,
			String resourceDecodedPath)
			throws VcmFailure {
		// Two-argument propagation list lookup, converted the same way; the result is refreshed by
		// createPropagationList(IConnectionIdentifier, String).
		return this.createPropagationList(new ConnectionIdentifier(
				connectionTemplateID,
				null,
				null), resourceDecodedPath);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory
	 * #createPropagationList(int, java.lang.String,
	 * com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag)
	 */
	public IPropagationList createPropagationList(int connectionTemplateID,
			String resourcePath,
			PathEncodingFlag encodingFlag)
			throws VcmFailure {
		// The three-argument form keeps the flag, so the proxy's createPropagationList(identifier,
		// path, flag) is the one called.
		return this.createPropagationList(new ConnectionIdentifier(
				connectionTemplateID,
				null,
				null), resourcePath, encodingFlag);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createResource(int,
	 * java.lang.String,
	 * com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag,
	 * java.lang.Class)
	 */
	public IResource createResource(int connectionTemplateID,
			String resourcePath,
			PathEncodingFlag encodingFlag,
			Class type)
			throws VcmFailure {
		// The Class argument goes untouched through the identifier overload to the proxy. This
		// class does not check that the returned IResource is an instance of it.
		return this.createResource(new ConnectionIdentifier(connectionTemplateID,
				null,
				null), resourcePath, encodingFlag, type);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createPropagatable(int, java.lang.String)
	 */
	public IPropagatable createPropagatable(int connectionTemplateID,
			String resourceDecodedPath)
			throws VcmFailure {
		// Propagatables have only this two-argument int form here; the conversion matches the
		// others, and the identifier overload refreshes the result.
		return createPropagatable(new ConnectionIdentifier(connectionTemplateID,
				null,
				null), resourceDecodedPath);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createVersionSet(int,
	 * java.lang.String)
	 */
	public IVersionSet createVersionSet(int connectionTemplateID,
			String resourceDecodedPath)
			throws VcmFailure {
		// Version sets likewise have only the decoded-path form here, with the same conversion and
		// refresh via the identifier overload.
		return createVersionSet(new ConnectionIdentifier(connectionTemplateID,
				null,
				null), resourceDecodedPath);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createCollisionResource
	 * (int, java.lang.String,
	 * com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag)
	 */
	public ICollisionResource createCollisionResource(int connectionTemplateID,
			String resourcePath,
			PathEncodingFlag encodingFlag)
			throws VcmFailure {
		// Collision resources are offered only with an encoding flag; the identifier overload
		// refreshes them before returning.
		return createCollisionResource(new ConnectionIdentifier(
				connectionTemplateID,
				null,
				null), resourcePath, encodingFlag);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createIntegrateCollision
	 * (int, java.lang.String,
	 * com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag)
	 */
	public IIntegrateCollision createIntegrateCollision(int connectionTemplateID,
			String resourcePath,
			PathEncodingFlag encodingFlag)
			throws VcmFailure {
		// Ends in createIntegrateCollision(IConnectionIdentifier, String, PathEncodingFlag), which
		// returns the proxy's object without a refresh, so this is the one int overload whose
		// result is not refreshed.
		return createIntegrateCollision(new ConnectionIdentifier(
				connectionTemplateID,
				null,
				null), resourcePath, encodingFlag);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createFile(com.dranero.dtr.client.lib.deltavlib.connection
	 * .IConnectionIdentifier, java.lang.String)
	 */
	public IFile createFile(IConnectionIdentifier connectionIdentifier,
			String resourceDecodedPath)
			throws VcmFailure {
		// The identifier overloads do the real work: delegate to the proxy with the same
		// arguments, then refresh. A null result from the proxy throws NullPointerException at
		// refresh instead of being returned.
		IFile returnValue = this.proxyFactory.createFile(connectionIdentifier,
				resourceDecodedPath);

		// Refresh runs before the object is handed out. If it throws, the file is not returned and
		// the caller gets the exception instead.
		returnValue.refresh();
		// The reference the proxy produced is returned as is; no copy or wrapper is made.
		return returnValue;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createCollection(com.dranero.dtr.client.lib.deltavlib.connection
	 * .IConnectionIdentifier, java.lang.String)
	 */
	public ICollection createCollection(IConnectionIdentifier connectionIdentifier,
			String resourceDecodedPath)
			throws VcmFailure {
		// The collection is fetched from the proxy with the decoded path exactly as given, with no
		// flag.
		ICollection returnValue = this.proxyFactory.createCollection(connectionIdentifier,
				resourceDecodedPath);

		// Refreshing here means both this method and createCollection(int, String), which routes
		// through it, return collections that have been refreshed.
		returnValue.refresh();
		return returnValue;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createVersion(com.dranero.dtr.client.lib.deltavlib.connection
	 * .IConnectionIdentifier, java.lang.String)
	 */
	public IVersion createVersion(IConnectionIdentifier connectionIdentifier,
			String resourceDecodedPath)
			throws VcmFailure {
		// Version lookup without an encoding flag; the proxy's two-argument createVersion receives
		// the identifier and path unchanged.
		IVersion returnValue = this.proxyFactory.createVersion(connectionIdentifier,
				resourceDecodedPath);

		// If the proxy's createVersion throws, this line is never reached and nothing is
		// refreshed.
		returnValue.refresh();
		return returnValue;
	}
	
	
	/**
	 * Fusion member counterpart of createVersion(IConnectionIdentifier, String): the proxy builds
	 * it with createFusionMemberVersion, then this method refreshes it.
	 */
	public IVersion createFusionMemberVersion(IConnectionIdentifier conIdent,
			String sResDecPth) throws VcmFailure
	{
		IVersion returnValue = this.proxyFactory.createFusionMemberVersion(conIdent, sResDecPth);
		// A null from the proxy makes this call throw NullPointerException, so callers never
		// receive a null version from this method.
		returnValue.refresh();
		return returnValue;
	}
	
	
		

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createVersionHistory
	 * (com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier
	 * , java.lang.String)
	 */
	public IVersionHistory createVersionHistory(IConnectionIdentifier connectionIdentifier,
			String resourceDecodedPath)
			throws VcmFailure {
		// Version history fetch; the identifier argument may be one built by
		// createVersionHistory(int, String) or one the caller supplies directly.
		IVersionHistory returnValue = this.proxyFactory
				.createVersionHistory(connectionIdentifier, resourceDecodedPath);

		// Refresh is called once per create call; creating the same path twice triggers two proxy
		// calls and two refreshes.
		returnValue.refresh();
		return returnValue;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createWorkingResource
	 * (com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier
	 * , java.lang.String)
	 */
	public IWorkingResource createWorkingResource(IConnectionIdentifier connectionIdentifier,
			String resourceDecodedPath)
			throws VcmFailure {
		// The proxy's createWorkingResource receives the identifier and decoded path in the same
		// order they arrive here.
		IWorkingResource returnValue = this.proxyFactory
				.createWorkingResource(connectionIdentifier, resourceDecodedPath);

		// The working resource is refreshed before return, the same as every other identifier
		// overload apart from createIntegrateCollision.
		returnValue.refresh();
		return returnValue;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createActivity(com.dranero.dtr.client
	 * .lib.deltavlib.connection.IConnectionIdentifier, java.lang.String)
	 */
	public IActivity createActivity(IConnectionIdentifier connectionIdentifier,
			String resourceDecodedPath)
			throws VcmFailure {
		// Activity fetch; both createActivity(int, String) and direct callers with their own
		// identifier end up here.
		IActivity returnValue = this.proxyFactory
				.createActivity(connectionIdentifier, resourceDecodedPath);

		// An exception from refresh leaves the activity already created by the proxy but
		// unreturned; nothing here undoes that proxy call.
		returnValue.refresh();
		return returnValue;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createPropagationList
	 * (com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier
	 * , java.lang.String)
	 */
	public IPropagationList createPropagationList(IConnectionIdentifier connectionIdentifier,
			String resourceDecodedPath)
			throws VcmFailure {
		// The propagation list comes from the proxy's two-argument createPropagationList with the
		// same identifier and path.
		IPropagationList returnValue = this.proxyFactory
				.createPropagationList(connectionIdentifier, resourceDecodedPath);

		// Refresh before return gives the int and identifier entry points the same post-creation
		// step.
		returnValue.refresh();
		return returnValue;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createWorkspace
	 * (com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier
	 * , java.lang.String)
	 */
	public IWorkspace createWorkspace(IConnectionIdentifier connectionIdentifier,
			String resourceDecodedPath)
			throws VcmFailure {
		// Workspace fetch without a flag; the result type is IWorkspace exactly as the proxy
		// declares it.
		IWorkspace returnValue = this.proxyFactory
				.createWorkspace(connectionIdentifier, resourceDecodedPath);

		// Refresh is the only extra step over the proxy; no caching means each call reaches the
		// proxy again.
		returnValue.refresh();
		return returnValue;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createConfiguration
	 * (com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier
	 * , java.lang.String)
	 */
	public IConfiguration createConfiguration(IConnectionIdentifier connectionIdentifier,
			String resourceDecodedPath)
			throws VcmFailure {
		// Configuration fetch; the proxy receives identical arguments, so any path rules live
		// entirely in the proxy.
		IConfiguration returnValue = this.proxyFactory
				.createConfiguration(connectionIdentifier, resourceDecodedPath);

		// Refresh is called on the configuration after creation and before return.
		returnValue.refresh();
		return returnValue;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createCheckedOutResource
	 * (com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier
	 * , java.lang.String)
	 */
	public ICheckedOutResource createCheckedOutResource(IConnectionIdentifier connectionIdentifier,
			String resourceDecodedPath)
			throws VcmFailure {
		// Checked-out resource fetch through the proxy's two-argument overload.
		ICheckedOutResource returnValue = this.proxyFactory.createCheckedOutResource(
				connectionIdentifier,
				resourceDecodedPath);

		// The resource is refreshed before return; if refresh fails, the exception replaces the
		// return value.
		returnValue.refresh();
		return returnValue;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createCheckedInResource(com.dranero.dtr.client.lib.deltavlib
	 * .connection.IConnectionIdentifier, java.lang.String)
	 */
	public ICheckedInResource createCheckedInResource(IConnectionIdentifier connectionIdentifier,
			String resourceDecodedPath)
			throws VcmFailure {
		// Checked-in resource fetch through the proxy's two-argument overload.
		ICheckedInResource returnValue = this.proxyFactory.createCheckedInResource(
				connectionIdentifier,
				resourceDecodedPath);

		// The refresh here also covers createCheckedInResource(int, String), which delegates to
		// this method.
		returnValue.refresh();
		return returnValue;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createActivityCollection
	 * (com.dranero.dtr.client.lib.
	 * deltavlib.connection.IConnectionIdentifier, java.lang.String)
	 */
	public IActivityCollection createActivityCollection(IConnectionIdentifier connectionIdentifier,
			String resourceDecodedPath)
			throws VcmFailure {
		// Activity collection fetch; the identifier is whatever the caller supplied or the one
		// built by the int overload.
		IActivityCollection returnValue = this.proxyFactory.createActivityCollection(
				connectionIdentifier,
				resourceDecodedPath);

		// A null result from the proxy causes NullPointerException here rather than a null return.
		returnValue.refresh();
		return returnValue;
	}

	/*
	 * (non-Javadoc) @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createPrincipalCollection
	 * (com.dranero.dtr.client.lib.deltavlib.connection
	 * .IConnectionIdentifier, java.lang.String)
	 */
	public IPrincipalCollection createPrincipalCollection(IConnectionIdentifier connectionIdentifier,
			String resourceDecodedPath)
			throws VcmFailure {
		// Principal collection fetch via the proxy's two-argument overload with unchanged
		// arguments.
		IPrincipalCollection returnValue = this.proxyFactory.createPrincipalCollection(
				connectionIdentifier,
				resourceDecodedPath);

		// Refreshed before return, matching the other two-argument identifier overloads.
		returnValue.refresh();
		return returnValue;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createResource
	 * (com.dranero.dtr.client.
	 * lib.deltavlib.connection.IConnectionIdentifier, java.lang.String)
	 */
	public IResource createResource(IConnectionIdentifier connectionID, String resourcePath)
			throws VcmFailure {
		// Generic lookup with no flag and no type. The local is named returnResource, but it
		// follows the same fetch-then-refresh sequence as the others.
		IResource returnResource = this.proxyFactory.createResource(connectionID, resourcePath);

		// Refresh is invoked through the IResource interface, so whichever concrete type the proxy
		// returned runs its own refresh.
		returnResource.refresh();
		return returnResource;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createFile(
	 * com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier
	 * , java.lang.String,
	 * com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag)
	 */
	public IFile createFile(IConnectionIdentifier connectionIdentifier,
			String resourcePath,
			PathEncodingFlag encodingFlag)
			throws VcmFailure {
		// Three-argument file fetch: identifier, path and flag go to the proxy in that order.
		IFile returnValue = this.proxyFactory
				.createFile(connectionIdentifier, resourcePath, encodingFlag);

		// The file is refreshed before return, the same as in the two-argument createFile.
		returnValue.refresh();
		return returnValue;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createCollection
	 * (com.dranero.dtr.client
	 * .lib.deltavlib.connection.IConnectionIdentifier, java.lang.String,
	 * com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag)
	 */
	public ICollection createCollection(IConnectionIdentifier connectionIdentifier,
			String resourcePath,
			PathEncodingFlag encodingFlag)
			throws VcmFailure {
		// Collection fetch with an encoding flag, passed unchanged to the proxy.
		ICollection returnValue = this.proxyFactory.createCollection(
				connectionIdentifier,
				resourcePath,
				encodingFlag);

		// Refresh on the flagged collection, so createCollection(int, String, PathEncodingFlag)
		// also gets a refreshed result.
		returnValue.refresh();
		return returnValue;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createVersion
	 * (com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier
	 * , java.lang.String,
	 * com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag)
	 */
	public IVersion createVersion(IConnectionIdentifier connectionIdentifier,
			String resourcePath,
			PathEncodingFlag encodingFlag)
			throws VcmFailure {
		// Version fetch with an encoding flag; the flag selects the proxy's three-argument
		// createVersion.
		IVersion returnValue = this.proxyFactory
				.createVersion(connectionIdentifier, resourcePath, encodingFlag);

		// The refresh happens after the proxy call completes; the order matters because refresh
		// needs the object the proxy returned.
		returnValue.refresh();
		return returnValue;
	}
	
	
	/**
	 * Fusion member version with an encoding flag: the proxy creates it, this method refreshes it,
	 * then returns the same reference.
	 */
	public IVersion createFusionMemberVersion(IConnectionIdentifier conIdent,
			String sResPath, PathEncodingFlag encodingFlag) throws VcmFailure
	{
		// Reads proxyFactory without "this."; it is the same field the other overloads use.
		IVersion iVersion = proxyFactory.createFusionMemberVersion(conIdent, sResPath, encodingFlag);
		// A null from the proxy throws NullPointerException here, as in the other refreshing
		// overloads.
		iVersion.refresh();
		return iVersion;
	}
	
	

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createVersionHistory
	 * (com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier
	 * , java.lang.String,
	 * com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag)
	 */
	public IVersionHistory createVersionHistory(IConnectionIdentifier connectionIdentifier,
			String resourcePath,
			PathEncodingFlag encodingFlag)
			throws VcmFailure {
		// Version history with a flag is fetched from the proxy's three-argument overload.
		IVersionHistory returnValue = this.proxyFactory
				.createVersionHistory(connectionIdentifier, resourcePath, encodingFlag);

		// Refreshed before return, exactly as in the two-argument version history overload.
		returnValue.refresh();
		return returnValue;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createWorkingResource
	 * (com.dranero
	 * .dtr.client.lib.deltavlib.connection.IConnectionIdentifier
	 * , java.lang.String,
	 * com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag)
	 */
	public IWorkingResource createWorkingResource(IConnectionIdentifier connectionIdentifier,
			String resourcePath,
			PathEncodingFlag encodingFlag)
			throws VcmFailure {
		// Working resource with a flag, fetched from the proxy with unchanged arguments.
		IWorkingResource returnValue = this.proxyFactory
				.createWorkingResource(connectionIdentifier, resourcePath, encodingFlag);

		// Refresh here also serves createWorkingResource(int, String, PathEncodingFlag), which
		// delegates to this method.
		returnValue.refresh();
		return returnValue;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createActivity
	 * (com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier
	 * , java.lang.String,
	 * com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag)
	 */
	public IActivity createActivity(IConnectionIdentifier connectionIdentifier,
			String resourcePath,
			PathEncodingFlag encodingFlag)
			throws VcmFailure {
		// Activity with a flag, created by the proxy's three-argument createActivity.
		IActivity returnValue = this.proxyFactory
				.createActivity(connectionIdentifier, resourcePath, encodingFlag);

		// The activity is refreshed before return; any exception stops the return.
		returnValue.refresh();
		return returnValue;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createPropagationList
	 * (com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier
	 * , java.lang.String,
	 * com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag)
	 */
	public IPropagationList createPropagationList(IConnectionIdentifier connectionIdentifier,
			String resourcePath,
			PathEncodingFlag encodingFlag)
			throws VcmFailure {
		// Propagation list with a flag, passed through to the proxy unchanged.
		IPropagationList returnValue = this.proxyFactory
				.createPropagationList(connectionIdentifier, resourcePath, encodingFlag);

		// Refresh before return keeps this form in step with the two-argument propagation list
		// overload.
		returnValue.refresh();
		return returnValue;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createWorkspace
	 * (com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier
	 * , java.lang.String,
	 * com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag)
	 */
	public IWorkspace createWorkspace(IConnectionIdentifier connectionIdentifier,
			String resourcePath,
			PathEncodingFlag encodingFlag)
			throws VcmFailure {
		// Workspace with a flag; the proxy decides how the flag affects path handling.
		IWorkspace returnValue = this.proxyFactory
				.createWorkspace(connectionIdentifier, resourcePath, encodingFlag);

		// Refreshed before return, the same as the flagless workspace overload.
		returnValue.refresh();
		return returnValue;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createConfiguration
	 * (com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier
	 * , java.lang.String,
	 * com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag)
	 */
	public IConfiguration createConfiguration(IConnectionIdentifier connectionIdentifier,
			String resourcePath,
			PathEncodingFlag encodingFlag)
			throws VcmFailure {
		// Configuration with a flag, created by the proxy's three-argument createConfiguration.
		IConfiguration returnValue = this.proxyFactory
				.createConfiguration(connectionIdentifier, resourcePath, encodingFlag);

		// Refresh is applied to the flagged configuration just as in the flagless form.
		returnValue.refresh();
		return returnValue;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createCheckedOutResource
	 * (com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier
	 * , java.lang.String,
	 * com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag)
	 */
	public ICheckedOutResource createCheckedOutResource(IConnectionIdentifier connectionIdentifier,
			String resourcePath,
			PathEncodingFlag encodingFlag)
			throws VcmFailure {
		// Checked-out resource with a flag; the arguments reach the proxy unchanged.
		ICheckedOutResource returnValue = this.proxyFactory.createCheckedOutResource(
				connectionIdentifier,
				resourcePath,
				encodingFlag);

		// Refreshed before return; the int overload with a flag relies on this step.
		returnValue.refresh();
		return returnValue;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createCheckedInResource
	 * (com.dranero.dtr.client.lib.deltavlib.connection
	 * .IConnectionIdentifier, java.lang.String,
	 * com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag)
	 */
	public ICheckedInResource createCheckedInResource(IConnectionIdentifier connectionIdentifier,
			String resourcePath,
			PathEncodingFlag encodingFlag) throws VcmFailure {
		// Checked-in resource with a flag, fetched through the proxy's three-argument overload.
		ICheckedInResource returnValue = this.proxyFactory.createCheckedInResource(
				connectionIdentifier,
				resourcePath,
				encodingFlag);

		// Refresh before return, the same as in the two-argument checked-in overload.
		returnValue.refresh();
		return returnValue;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createActivityCollection
	 * (com.dranero.dtr.client.lib.deltavlib.connection
	 * .IConnectionIdentifier, java.lang.String,
	 * com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag)
	 */
	public IActivityCollection createActivityCollection(IConnectionIdentifier connectionIdentifier,
			String resourcePath,
			PathEncodingFlag encodingFlag) throws VcmFailure {
		// Activity collection with a flag; the proxy receives identifier, path and flag.
		IActivityCollection returnValue = this.proxyFactory.createActivityCollection(
				connectionIdentifier,
				resourcePath,
				encodingFlag);

		// The collection is refreshed before it reaches the caller.
		returnValue.refresh();
		return returnValue;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createPrincipalCollection
	 * (com.dranero.dtr.client.lib.deltavlib.connection
	 * .IConnectionIdentifier, java.lang.String,
	 * com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag)
	 */
	public IPrincipalCollection createPrincipalCollection(IConnectionIdentifier connectionIdentifier,
			String resourcePath,
			PathEncodingFlag encodingFlag) throws VcmFailure {
		// Principal collection with a flag, fetched from the proxy's three-argument overload.
		IPrincipalCollection returnValue = this.proxyFactory.createPrincipalCollection(
				connectionIdentifier,
				resourcePath,
				encodingFlag);

		// Refreshed before return, matching the flagless principal collection overload.
		returnValue.refresh();
		return returnValue;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createResource
	 * (com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier
	 * , java.lang.String,
	 * com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag)
	 */
	public IResource createResource(IConnectionIdentifier connectionIdentifier,
			String resourcePath,
			PathEncodingFlag encodingFlag) throws VcmFailure {
		// Generic resource with a flag but no type; the concrete type returned is up to the proxy.
		IResource returnValue = this.proxyFactory
				.createResource(connectionIdentifier, resourcePath, encodingFlag);

		// Refresh runs on whatever IResource implementation the proxy returned.
		returnValue.refresh();
		return returnValue;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createResource
	 * (com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier
	 * , java.lang.String,
	 * com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag,
	 * java.lang.Class)
	 */
	public IResource createResource(IConnectionIdentifier connectionIdentifier,
			String resourcePath,
			PathEncodingFlag encodingFlag,
			Class resourceType) throws VcmFailure {
		// The resourceType Class is passed through unchanged; this method adds no cast or type
		// check on the result.
		IResource returnValue = this.proxyFactory
				.createResource(connectionIdentifier, resourcePath, encodingFlag, resourceType);

		// Refreshed before return, the same as in the other createResource overloads.
		returnValue.refresh();
		return returnValue;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createVCR
	 * (com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier
	 * , java.lang.String,
	 * com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag)
	 */
	public IVersionControlledResource createVCR(IConnectionIdentifier connectionIdentifier,
			String resourcePath,
			PathEncodingFlag encodingFlag) throws VcmFailure {
		// Version-controlled resource with a flag, created by the proxy's three-argument
		// createVCR.
		IVersionControlledResource returnValue = this.proxyFactory.createVCR(
				connectionIdentifier,
				resourcePath,
				encodingFlag);

		// Refresh here covers createVCR(int, String, PathEncodingFlag), which routes through this
		// method.
		returnValue.refresh();
		return returnValue;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createVCR
	 * (com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier
	 * , java.lang.String)
	 */
	public IVersionControlledResource createVCR(IConnectionIdentifier connectionIdentifier, String resourcePath) throws VcmFailure {
		// Flagless version-controlled resource; the proxy receives the path exactly as given.
		IVersionControlledResource returnValue = this.proxyFactory.createVCR(
				connectionIdentifier,
				resourcePath);

		// Refreshed before return; the int form createVCR(int, String) depends on this step.
		returnValue.refresh();
		return returnValue;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createPropagatable
	 * (com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier
	 * , java.lang.String)
	 */
	public IPropagatable createPropagatable(IConnectionIdentifier connectionIdentifier,
			String resourceDecodedPath)
			throws VcmFailure {
		// Propagatable fetch via the proxy's two-argument createPropagatable.
		IPropagatable returnValue = this.proxyFactory.createPropagatable(
				connectionIdentifier,
				resourceDecodedPath);

		// Refresh before return, so createPropagatable(int, String) also yields a refreshed
		// object.
		returnValue.refresh();
		return returnValue;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createVersionSet
	 * (com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier
	 * , java.lang.String)
	 */
	public IVersionSet createVersionSet(IConnectionIdentifier connectionIdentifier,
			String resourceDecodedPath)
			throws VcmFailure {
		// Version set fetch via the proxy's two-argument createVersionSet.
		IVersionSet returnValue = this.proxyFactory.createVersionSet(
				connectionIdentifier,
				resourceDecodedPath);

		// Refreshed before return, like the other two-argument identifier overloads.
		returnValue.refresh();
		return returnValue;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#
	 * createIntegrateCollision
	 * (com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier
	 * , java.lang.String,
	 * com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag)
	 */
	public IIntegrateCollision createIntegrateCollision(IConnectionIdentifier connectionIdentifier,
			String resourcePath,
			PathEncodingFlag encodingFlag)
			throws VcmFailure {
		// A null from the proxy is returned as null here, since no method is called on the result,
		// unlike the other identifier overloads.
		IIntegrateCollision returnValue = this.proxyFactory.createIntegrateCollision(
				connectionIdentifier,
				resourcePath,
				encodingFlag);

		// unlike the other resources, the collision is returned without a refresh
		return returnValue;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createCollisionResource
	 * (com
	 * .dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier,
	 * java.lang.String,
	 * com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag)
	 */
	public ICollisionResource createCollisionResource(IConnectionIdentifier connectionIdentifier,
			String resourcePath,
			PathEncodingFlag encodingFlag)
			throws VcmFailure {
		// Collision resource fetch; identifier, path and flag reach the proxy unchanged.
		ICollisionResource returnValue = this.proxyFactory.createCollisionResource(
				connectionIdentifier,
				resourcePath,
				encodingFlag);

		// Unlike createIntegrateCollision, the collision resource is refreshed before return, so a
		// null proxy result throws NullPointerException here.
		returnValue.refresh();
		return returnValue;
	}

	/** The instance of the proxy resource factory */
	private IResourceFactory proxyFactory;

}
