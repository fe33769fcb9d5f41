package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.protocol.URL;
import com.dranero.dtr.client.lib.protocol.templates.InvalidTemplateIDException;
import com.dranero.dtr.client.lib.deltavlib.PathUtil;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.connection.impl.ConnectionIdentifier;

import java.net.MalformedURLException;

/**
 * Handle specially handled path like int or vsGroup paths.
 */
public class SpecialPathFactory {

    /**
     * Remote separator '/'
     */
    public static final String REMOTE_SEPARATOR = PathUtil.REMOTE_SEPARATOR;
    /**
     * Local separator '\'
     */
    public static final String LOCAL_SEPARATOR = "\\";
    /**
     * URL Part extension
     */
    private static final String NONVRESBYID = "nonvresbyid";
    /**
     * URL Part extension for Version Set Group
     */
    public static final String GROUP_PATH = "vsgroup";
    /**
     * URL Part extension for Version Sets Int
     */
    public static final String INT_PATH = "int";
    /**
     * Seperator used to separate rid from int-number
     */
    public static final String INT_SEPERATOR = "_";

    /**
     * Get path for a specific VS.
     * 
     * @param repositoryURL repository URL
     * @param vsId OD of VS
     * @return encoded path
     */
    public static String getSpecialRemotePathForVersionSet(URL repositoryURL, String vsId) {
        // Only the path part of the repository URL is used, so the result is a server-relative
        // path ending in nonvresbyid/ and the id.
        return getSpecialPathConcatenation(repositoryURL.getPath(), vsId);
    }

    /**
     * Get URL for a specific VS.
     * 
     * @param repositoryUrl - the basic URL.
     * @param vsId - OD of VS
     * @return new URL instance.
     */
    public static URL getSpecialUrlForVersionSet(URL repositoryUrl, String vsId) {
        URL url = null;
        try {
            // Built from the full URL string, so scheme and host are kept. A MalformedURLException
            // leaves the result null.
            url = new URL(getSpecialPathConcatenation(repositoryUrl.toString(), vsId));
        } catch (MalformedURLException e) {
            // ignore since no changes to basic URL
        }
        return url;
    }

    /**
     * Create URL for an INT path.
     * 
     * @param repositoryUrl base url of the repository
     * @param wsId rid of workspace
     * @param ISN int Sequence Number
     * @return URL for an INT path
     */
    public static URL getUrlForIntegration(URL repositoryUrl, String wsId, int ISN) {
        URL url = null;
        try {
            // Delegates to the String variant; null is returned if the joined string cannot be
            // parsed as a URL.
            url = new URL(getUrlForIntegration(repositoryUrl.toString(), wsId, ISN));
        } catch (MalformedURLException e) {
            // ignore since no changes to basic URL
        }
        return url;
    }

    /**
     * 
     * Create URL for an INT path.
     * 
     * @param repositoryUrl base url of the repository
     * @param wsId rid of workspace
     * @param ISN int Sequence Number
     * @return String for an INT path
     */
    public static String getUrlForIntegration(String repositoryUrl, String wsId, int ISN) {
        // No separator is inserted after the repository URL, so it must already end with one.
        // Example: "…/repo/", workspace "ws1" and ISN 7 give "…/repo/int/ws1_7".
        StringBuffer buf = new StringBuffer().append(repositoryUrl);
        buf.append(SpecialPathFactory.INT_PATH);
        buf.append(SpecialPathFactory.REMOTE_SEPARATOR);
        buf.append(wsId);
        buf.append(SpecialPathFactory.INT_SEPERATOR);
        buf.append(ISN);

        return buf.toString();
    }

    /**
     * Get path for a specific VS Group.
     * 
     * @param repositoryTemplateID id of the repository
     * @param vsgroupName oid of the version set group
     * @return path for a specific VS Group or <code>null</code> if not correct formatted
     * @throws InvalidTemplateIDException if an exception occured creating the connection template id
     */
    public static String getRemotePathForVersionSetGroup(int repositoryTemplateID, String vsgroupName)
            throws InvalidTemplateIDException {

        // The identifier carries only the template id; its other two fields are null.
        return getRemotePathForVersionSetGroup(new ConnectionIdentifier(repositoryTemplateID, null, null), vsgroupName);
    }

    /**
     * Get path for a specific VS Group.
     * 
     * @param repositoryIdentifier identifer of the repository
     * @param vsgroupOid oid of the VSGroup
     * @return path for a specific VS Group or <code>null</code> if not correct formatted
     * @throws InvalidTemplateIDException if an exception occured creating the connection template id
     */
    public static String getRemotePathForVersionSetGroup(IConnectionIdentifier repositoryIdentifier, String vsgroupOid)
            throws InvalidTemplateIDException {
        URL repUrl = null;

        try {
            // The path comes from the connection template's URL. A malformed URL yields null
            // instead of an exception.
            repUrl = new URL(repositoryIdentifier.getConnectionTemplate().getUrl());
        } catch (MalformedURLException e) {
            return null;
        }

        // As in getUrlForIntegration, no separator is added, so the URL path must end with one.
        // Example: path "/repo/" and oid "g1" give "/repo/vsgroup/g1".
        return new StringBuffer().append(repUrl.getPath()).append(GROUP_PATH).append(REMOTE_SEPARATOR).append(vsgroupOid)
                .toString();
    }

    /**
     * Create URL taking the given base URL and add the NONVRESBYID part to it.
     * 
     * @param repositoryUrl - the basic URL.
     * @param oid - OID to access a server from a special system.
     * @return extended base URL.
     */
    private static String getSpecialPathConcatenation(String repositoryUrl, String oid) {
        // A trailing separator is ensured first, so the base and the nonvresbyid segment are
        // always separated.
        repositoryUrl = PathUtil.assureTrailingSeparator(repositoryUrl, REMOTE_SEPARATOR);
        StringBuffer b = new StringBuffer().append(repositoryUrl);
        b.append(NONVRESBYID).append(REMOTE_SEPARATOR).append(oid);
        return b.toString();
    }
}
