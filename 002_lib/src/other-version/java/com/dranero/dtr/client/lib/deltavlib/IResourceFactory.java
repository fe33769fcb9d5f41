package com.dranero.dtr.client.lib.deltavlib;

import com.dranero.dtr.client.lib.deltavlib.xcm.IPropagationList;

/**
 * Resource factory, creates resource proxies or locators and manages resource
 * object cache.
 *
 */
public interface IResourceFactory {

        /**
         * create an IFile object for the resource at the specified path
         * 
         * @param sessionCtxScope
         *            Session scope allows to control if a given ISessionContext
         *            should be used for this resource. If scope is
         *            <code>ALL</code>, this factory's session context is
         *            passed on.
         * @param path
         *            the path to the resource
         * @return an IFile representing the resource
         * @throws VcmFailure
         *             in case of error
         */
        IFile createFile(int sessionCtxScope, String path) throws VcmFailure;

        /**
         * create an ICollection object for the resource at the specified path
         * 
         * @param sessionCtxScope
         *            Session scope allows to control if a given ISessionContext
         *            should be used for this resource. If scope is
         *            <code>ALL</code>, this factory's session context is
         *            passed on.
         * @param path
         *            the path to the resource
         * @return an ICollection representing the resource
         * @throws VcmFailure
         *             in case of error
         */
        ICollection createCollection(int sessionCtxScope, String path) throws VcmFailure;

        /**
         * create an IVersion object for the resource at the specified path
         * 
         * @param sessionCtxScope
         *            Session scope allows to control if a given ISessionContext
         *            should be used for this resource. If scope is
         *            <code>ALL</code>, this factory's session context is
         *            passed on.
         * @param path
         *            the path to the resource
         * @return an IVersion representing the resource
         * @throws VcmFailure
         *             in case of error
         */
        IVersion createVersion(int sessionCtxScope, String path) throws VcmFailure;

        /**
         * create an IVersionHistory object for the resource at the specified
         * path
         * 
         * @param sessionCtxScope
         *            Session scope allows to control if a given ISessionContext
         *            should be used for this resource. If scope is
         *            <code>ALL</code>, this factory's session context is
         *            passed on.
         * @param path
         *            the path to the resource
         * @return an IVersionHistory representing the resource
         * @throws VcmFailure
         *             in case of error
         */
        IVersionHistory createVersionHistory(int sessionCtxScope, String path) throws VcmFailure;

        /**
         * create an IWorkingResource object for the resource at the specified
         * path
         * 
         * @param sessionCtxScope
         *            Session scope allows to control if a given ISessionContext
         *            should be used for this resource. If scope is
         *            <code>ALL</code>, this factory's session context is
         *            passed on.
         * @param path
         *            the path to the resource
         * @return an IWorkingResource representing the resource
         * @throws VcmFailure
         *             in case of error
         */
        IWorkingResource createWorkingResource(int sessionCtxScope, String path) throws VcmFailure;

        /**
         * create an IActivity object for the resource at the specified path
         * 
         * @param sessionCtxScope
         *            Session scope allows to control if a given ISessionContext
         *            should be used for this resource. If scope is
         *            <code>ALL</code>, this factory's session context is
         *            passed on.
         * @param path
         *            the path to the resource
         * @return an IActivity representing the resource
         * @throws VcmFailure
         *             in case of error
         */
        IActivity createActivity(int sessionCtxScope, String path) throws VcmFailure;

        /**
         * create an IPropagationList object for the resource at the specified
         * path
         * 
         * @param sessionCtxScope
         *            Session scope allows to control if a given ISessionContext
         *            should be used for this resource. If scope is
         *            <code>ALL</code>, this factory's session context is
         *            passed on.
         * @param path
         *            the path to the resource
         * @return an IPropagationList representing the resource
         * @throws VcmFailure
         *             in case of error
         */
        IPropagationList createPropagationList(int sessionCtxScope, String path) throws VcmFailure;

        /**
         * create an IVCR object for the resource at the specified path
         * 
         * @param sessionCtxScope
         *            Session scope allows to control if a given ISessionContext
         *            should be used for this resource. If scope is
         *            <code>ALL</code>, this factory's session context is
         *            passed on.
         * @param path
         *            the path to the resource
         * @return an IVCR representing the resource
         * @throws VcmFailure
         *             in case of error
         */
        IVersionControlledResource createVCR(int sessionCtxScope, String path) throws VcmFailure;

        /**
         * create an IWorkspace object for the resource at the specified path
         * 
         * @param sessionCtxScope
         *            Session scope allows to control if a given ISessionContext
         *            should be used for this resource. If scope is
         *            <code>ALL</code>, this factory's session context is
         *            passed on.
         * @param path
         *            the path to the resource
         * @return an IWorkspace representing the resource
         * @throws VcmFailure
         *             in case of error
         */
        IWorkspace createWorkspace(int sessionCtxScope, String path) throws VcmFailure;

        /**
         * create an IConfiguration object for the resource at the specified
         * path
         * 
         * @param sessionCtxScope
         *            Session scope allows to control if a given ISessionContext
         *            should be used for this resource. If scope is
         *            <code>ALL</code>, this factory's session context is
         *            passed on.
         * @param path
         *            the path to the resource
         * @return an IConfiguration representing the resource
         * @throws VcmFailure
         *             in case of error
         */
        IConfiguration createConfiguration(int sessionCtxScope, String path) throws VcmFailure;

        /**
         * create an ICheckedOutResource object for the resource at the specified
         * path
         * 
         * @param sessionCtxScope
         *            Session scope allows to control if a given ISessionContext
         *            should be used for this resource. If scope is
         *            <code>ALL</code>, this factory's session context is
         *            passed on.
         * @param path
         *            the path to the resource
         * @return an ICheckedOutResource representing the resource
         * @throws VcmFailure
         *             in case of error
         */
        ICheckedOutResource createCheckedOutResource(int sessionCtxScope, String path)
                throws VcmFailure;

        /**
         * create an ICheckedInResource object for the resource at the specified
         * path
         * 
         * @param sessionCtxScope
         *            Session scope allows to control if a given ISessionContext
         *            should be used for this resource. If scope is
         *            <code>ALL</code>, this factory's session context is
         *            passed on.
         * @param path
         *            the path to the resource
         * @return an ICheckedInResource representing the resource
         * @throws VcmFailure
         *             in case of error
         */
        ICheckedInResource createCheckedInResource(int sessionCtxScope, String path)
                throws VcmFailure;

        /**
         * create an IActivityCollection object for the resource at the specified
         * path
         * 
         * @param sessionCtxScope
         *            Session scope allows to control if a given ISessionContext
         *            should be used for this resource. If scope is
         *            <code>ALL</code>, this factory's session context is
         *            passed on.
         * @param path
         *            the path to the resource
         * @return an IActivityCollection representing the resource
         * @throws VcmFailure
         *             in case of error
         */
        IActivityCollection createActivityCollection(int sessionCtxScope, String path)
                throws VcmFailure;

        /**
         * create an IPrincipalCollection object for the resource at the
         * specified path
         * 
         * @param sessionCtxScope
         *            Session scope allows to control if a given ISessionContext
         *            should be used for this resource. If scope is
         *            <code>ALL</code>, this factory's session context is
         *            passed on.
         * @param path
         *            the path to the resource
         * @return an IPrincipalCollection representing the resource
         * @throws VcmFailure
         *             in case of error
         */
        IPrincipalCollection createPrincipalCollection(int sessionCtxScope, String path)
                throws VcmFailure;

        /**
         * create an IResource object for the resource at the specified path. In
         * case of a mkcol, the resource is an ICollection.
         * 
         * @param sessionCtxScope
         *            Session scope allows to control if a given ISessionContext
         *            should be used for this resource. If scope is
         *            <code>ALL</code>, this factory's session context is
         *            passed on.
         * @param path
         *            the path to the resource
         * @return an IResource representing the resource
         * @throws VcmFailure
         *             in case of error
         */
        IResource createResource(int sessionCtxScope, String path) throws VcmFailure;

        /**
         * create an IFile object for the resource at the specified path
         * 
         * @param sessionCtxScope
         *            Session scope allows to control if a given ISessionContext
         *            should be used for this resource. If scope is
         *            <code>ALL</code>, this factory's session context is
         *            passed on.
         * @param path
         *            the path to the resource
         * @param encoding
         *            encoding flag
         * @return an IFile representing the resource
         * @throws VcmFailure
         *             in case of error
         */
        IFile createFile(int sessionCtxScope, String path, PathEncodingFlag encoding)
                throws VcmFailure;

        /**
         * create an ICollection object for the resource at the specified path
         * 
         * @param sessionCtxScope
         *            Session scope allows to control if a given ISessionContext
         *            should be used for this resource. If scope is
         *            <code>ALL</code>, this factory's session context is
         *            passed on.
         * @param path
         *            the path to the resource
         * @param encoding
         *            encoding flag
         * @return an ICollection representing the resource
         * @throws VcmFailure
         *             in case of error
         */
        ICollection createCollection(int sessionCtxScope, String path, PathEncodingFlag encoding)
                throws VcmFailure;

        /**
         * create an IVersion object for the resource at the specified path
         * 
         * @param sessionCtxScope
         *            Session scope allows to control if a given ISessionContext
         *            should be used for this resource. If scope is
         *            <code>ALL</code>, this factory's session context is
         *            passed on.
         * @param path
         *            the path to the resource
         * @param encoding
         *            encoding flag
         * @return an IVersion representing the resource
         * @throws VcmFailure
         *             in case of error
         */
        IVersion createVersion(int sessionCtxScope, String path, PathEncodingFlag encoding)
                throws VcmFailure;

        /**
         * create an IVersionHistory object for the resource at the specified
         * path
         * 
         * @param sessionCtxScope
         *            Session scope allows to control if a given ISessionContext
         *            should be used for this resource. If scope is
         *            <code>ALL</code>, this factory's session context is
         *            passed on.
         * @param path
         *            the path to the resource
         * @param encoding
         *            encoding flag
         * @return an IVersionHistory representing the resource
         * @throws VcmFailure
         *             in case of error
         */
        IVersionHistory createVersionHistory(int sessionCtxScope, String path,
                PathEncodingFlag encoding) throws VcmFailure;

        /**
         * create an IWorkingResource object for the resource at the specified
         * path
         * 
         * @param sessionCtxScope
         *            Session scope allows to control if a given ISessionContext
         *            should be used for this resource. If scope is
         *            <code>ALL</code>, this factory's session context is
         *            passed on.
         * @param path
         *            the path to the resource
         * @param encoding
         *            encoding flag
         * @return an IWorkingResource representing the resource
         * @throws VcmFailure
         *             in case of error
         */
        IWorkingResource createWorkingResource(int sessionCtxScope, String path,
                PathEncodingFlag encoding) throws VcmFailure;

        /**
         * create an IActivity object for the resource at the specified path
         * 
         * @param sessionCtxScope
         *            Session scope allows to control if a given ISessionContext
         *            should be used for this resource. If scope is
         *            <code>ALL</code>, this factory's session context is
         *            passed on.
         * @param path
         *            the path to the resource
         * @param encoding
         *            encoding flag
         * @return an IActivity representing the resource
         * @throws VcmFailure
         *             in case of error
         */
        IActivity createActivity(int sessionCtxScope, String path, PathEncodingFlag encoding)
                throws VcmFailure;

        /**
         * create an IPropagationList object for the resource at the specified
         * path
         * 
         * @param sessionCtxScope
         *            Session scope allows to control if a given ISessionContext
         *            should be used for this resource. If scope is
         *            <code>ALL</code>, this factory's session context is
         *            passed on.
         * @param path
         *            the path to the resource
         * @param encoding
         *            encoding flag
         * @return an IPropagationList representing the resource
         * @throws VcmFailure
         *             in case of error
         */
        IPropagationList createPropagationList(int sessionCtxScope, String path,
                PathEncodingFlag encoding) throws VcmFailure;

        /**
         * create an IVCR object for the resource at the specified path
         * 
         * @param sessionCtxScope
         *            Session scope allows to control if a given ISessionContext
         *            should be used for this resource. If scope is
         *            <code>ALL</code>, this factory's session context is
         *            passed on.
         * @param path
         *            the path to the resource
         * @param encoding
         *            encoding flag
         * @return an IVCR representing the resource
         * @throws VcmFailure
         *             in case of error
         */
        IVersionControlledResource createVCR(int sessionCtxScope, String path,
                PathEncodingFlag encoding) throws VcmFailure;

        /**
         * create an IWorkspace object for the resource at the specified path
         * 
         * @param sessionCtxScope
         *            Session scope allows to control if a given ISessionContext
         *            should be used for this resource. If scope is
         *            <code>ALL</code>, this factory's session context is
         *            passed on.
         * @param path
         *            the path to the resource
         * @param encoding
         *            encoding flag
         * @return an IWorkspace representing the resource
         * @throws VcmFailure
         *             in case of error
         */
        IWorkspace createWorkspace(int sessionCtxScope, String path, PathEncodingFlag encoding)
                throws VcmFailure;

        /**
         * create an IConfiguration object for the resource at the specified
         * path
         * 
         * @param sessionCtxScope
         *            Session scope allows to control if a given ISessionContext
         *            should be used for this resource. If scope is
         *            <code>ALL</code>, this factory's session context is
         *            passed on.
         * @param path
         *            the path to the resource
         * @param encoding
         *            encoding flag
         * @return an IConfiguration representing the resource
         * @throws VcmFailure
         *             in case of error
         */
        IConfiguration createConfiguration(int sessionCtxScope, String path,
                PathEncodingFlag encoding) throws VcmFailure;

        /**
         * create an ICheckedOutResource object for the resource at the
         * specified path
         * 
         * @param sessionCtxScope
         *            Session scope allows to control if a given ISessionContext
         *            should be used for this resource. If scope is
         *            <code>ALL</code>, this factory's session context is
         *            passed on.
         * @param path
         *            the path to the resource
         * @param encoding
         *            encoding flag
         * @return an ICheckedOutResource representing the resource
         * @throws VcmFailure
         *             in case of error
         */
        ICheckedOutResource createCheckedOutResource(int sessionCtxScope, String path,
                PathEncodingFlag encoding) throws VcmFailure;

        /**
         * create an ICheckedInResource object for the resource at the
         * specified path
         * 
         * @param sessionCtxScope
         *            Session scope allows to control if a given ISessionContext
         *            should be used for this resource. If scope is
         *            <code>ALL</code>, this factory's session context is
         *            passed on.
         * @param path
         *            the path to the resource
         * @param encoding
         *            encoding flag
         * @return an ICheckedInResource representing the resource
         * @throws VcmFailure
         *             in case of error
         */
        ICheckedInResource createCheckedInResource(int sessionCtxScope, String path,
                PathEncodingFlag encoding) throws VcmFailure;

        /**
         * create an IActivityCollection object for the resource at the
         * specified path
         * 
         * @param sessionCtxScope
         *            Session scope allows to control if a given ISessionContext
         *            should be used for this resource. If scope is
         *            <code>ALL</code>, this factory's session context is
         *            passed on.
         * @param path
         *            the path to the resource
         * @param encoding
         *            encoding flag
         * @return an IActivityCollection representing the resource
         * @throws VcmFailure
         *             in case of error
         */
        IActivityCollection createActivityCollection(int sessionCtxScope, String path,
                PathEncodingFlag encoding) throws VcmFailure;

        /**
         * create an IPrincipalCollection object for the resource at the
         * specified path
         * 
         * @param sessionCtxScope
         *            Session scope allows to control if a given ISessionContext
         *            should be used for this resource. If scope is
         *            <code>ALL</code>, this factory's session context is
         *            passed on.
         * @param path
         *            the path to the resource
         * @param encoding
         *            encoding flag
         * @return an IPrincipalCollection representing the resource
         * @throws VcmFailure
         *             in case of error
         */
        IPrincipalCollection createPrincipalCollection(int sessionCtxScope, String path,
                PathEncodingFlag encoding) throws VcmFailure;

        /**
         * create an IResource object for the resource at the specified path. In
         * case of a mkcol, the resource is an ICollection.
         * 
         * @param sessionCtxScope
         *            Session scope allows to control if a given ISessionContext
         *            should be used for this resource. If scope is
         *            <code>ALL</code>, this factory's session context is
         *            passed on.
         * @param path
         *            the path to the resource
         * @param encoding
         *            encoding flag
         * @return an IResource representing the resource
         * @throws VcmFailure
         *             in case of error
         */
        IResource createResource(int sessionCtxScope, String path, PathEncodingFlag encoding)
                throws VcmFailure;

        /**
         * create an IResource object for the resource at the specified path for
         * the given resource class. The resource can differ from the given
         * class at runtime.
         * 
         * @param sessionCtxScope
         *            Session scope allows to control if a given ISessionContext
         *            should be used for this resource. If scope is
         *            <code>ALL</code>, this factory's session context is
         *            passed on.
         * @param path
         *            the path to the resource
         * @param encoding
         *            encoding flag
         * @param resourceClass
         *            the resource class
         * @return an IResource representing the resource
         * @throws VcmFailure
         *             in case of error
         */
        IResource createResource(int sessionCtxScope, String path, PathEncodingFlag encoding,
                Class resourceClass) throws VcmFailure;
}
