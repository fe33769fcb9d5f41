package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.protocol.URL;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.factory.ResourceFactoryManager;
import com.dranero.dtr.client.lib.util.PathUtilities;
import com.dranero.dtr.client.lib.util.TimeUtilities;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsProperty;
import com.dranero.dtr.client.lib.vfs.IVfsRemoteLocator;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsException;

import java.net.MalformedURLException;
import java.util.Calendar;

/**
 * Builds and recognizes the special remote paths below a repository: vcr/, int/, bytime, byisnoid,
 * knownws, nonvresbyid and vsgroup. Absolute paths are made by plain concatenation, so the
 * repository path or URL must already end with a separator.
 */
public class VfsSpecialPaths
{
    private static final String BY_TIMESTAMP_OID_FOLDERNAME      = "bytsoid";
    private static final String BY_INTEGRATION                   = "byintegration";
    private static final String BY_ISN_OID_FOLDERNAME            = "byisnoid";
    private static final String BY_TIME                          = "bytime";
    private static final String BY_ANY_TIME                      = BY_TIME + "/all";
    /**
     * VCR and INT carry their own trailing '/', so the OID segment is appended directly after
     * them.
     */
    private static final String VCR                              = "vcr/";
    private static final String INT                              = "int/";
    /**
     * KNOWNWS_OFFSET depends on the length of this name: 7 characters plus one separator gives 8.
     * Changing the name means changing the offset too.
     */
    private static final String KNOWNWS                          = "knownws";
    // length of "knownws" plus the following separator
    private static final int    KNOWNWS_OFFSET                   = 8;
    private static final String NONVRESBYID                      = "nonvresbyid";
    private static final String GROUP                            = "vsgroup";

    /**
     * Returns the absolute remote path of the object which is specified by the
     * object ID. The path is built by using the object ID of the specified
     * workspace and the specified object ID of the object.
     *
     * @param workspace
     * @param objectID
     * @return an absolute remote path
     */
    static String getAbsoluteRemotePathBasedOnObjectID(final IVfsWorkspace workspace, final String objectID)
            throws VfsException
    {
        // For example, "/dtr/repo/" + "vcr/" + "wsOID" + '_' + "objOID" gives
        // "/dtr/repo/vcr/wsOID_objOID". The workspace's repository must be a VfsRepository, or the
        // cast throws.
        return new StringBuffer().append(((VfsRepository) workspace.getRepository()).getAbsoluteRemotePath())
                .append(VCR).append(workspace.getObjectID()).append('_').append(objectID).toString();
    }

    /**
     * Returns <tt>true</tt> if the specified remote path is based on the
     * assumption that it points to an object which is specified by the workspace
     * object ID and an object ID.
     * <p>
     * (For example, check if <tt>"/dtr/repo/vcr/workspaceOID_objectOID"</tt>
     *    points to <tt>"workspaceOID"</tt> and "objectOID" which can be a
     *    version OID or folder OID.)
     *
     * @param repository
     * @param path
     * @return <tt>true</tt> if the specified remote path is relative to the repository
     * and starts with <tt>vcr/</tt>.
    */
    static boolean isRemotePathBasedOnObjectID(final VfsRepository repository, final String path)
    {
        return isPathWithSpecialPrefix(repository, path, VCR);
    }

    /**
     * Returns the absolute remote path of the specified folder item.
     */
    static String getAbsoluteRemotePathOfDeletedVcr(final IVfsWorkspace workspace, final String objectID)
            throws VfsException
    {
        // Deleted VCRs use the same OID-based path as any other object.
        return getAbsoluteRemotePathBasedOnObjectID(workspace, objectID);
    }

    static String getAbsoluteRemotePathOfInactiveVcr(final IVfsWorkspace workspace, final String objectID)
            throws VfsException
    {
        // Inactive VCRs use the same OID-based path as any other object.
        return getAbsoluteRemotePathBasedOnObjectID(workspace, objectID);
    }
 
    /**
     * Getting browse path of the folderItem contained in <tt>workspace</tt>.
     * 
     * @param workspace
     * @param folderItemObjectId
     * @return browse path
     * @throws VfsException
     */
    static String getBrowsePath(final IVfsWorkspace workspace, final String folderItemObjectId) throws VfsException
    {       
        final String workspaceBrowsePath = workspace.getBrowsePath();
        final String absoluteRemotePath =
                getAbsoluteRemotePathBasedOnObjectID(workspace, folderItemObjectId);
        
        IResource resource = null;
        try
        {
            // The workspace must be a VfsWorkspace, because the proxy resource is created with its
            // connection template id.
            resource =  ResourceFactoryManager.getInstance().getProxyFactory().createResource(
                    ((VfsWorkspace) workspace).getConnectionTemplateId(), absoluteRemotePath);
            
            // The XCM path must be non-empty and start with '/'. The next line drops that first
            // character, and the workspace browse path supplies the separator in its place.
            final String xcmPath =
                    resource.getProperty(VfsXcmProperty.XCM_PATH_PROPERTY_NAME).getValue();
            
            // Concatenate browse path of workspace with xcm path without leading '/'.
            return new StringBuffer().append(workspaceBrowsePath).append(xcmPath.substring(1)).toString();
        }
        catch(VcmFailure vcmFailure)
        {
            // Only VcmFailure is wrapped, so callers see a VfsException for a failed property
            // read.
            throw new VfsException("Getting XCM path property failed.", vcmFailure);
        }
    }

    /**
     * Returns the absolute remote path of a version from the version history of
     * a folder item contained in <tt>workspace</tt>.
     * 
     * @param workspace
     * @param calendar
     * @param workspaceRelativePath
     * @return an absolute remote version path
     * @throws VfsException
     */
    static String getAbsoluteRemoteVersionPath(
            final IVfsWorkspace workspace, final Calendar calendar, final String workspaceRelativePath)
            throws VfsException
    {     
        final IVfsProperty workspaceHistoryProperty = workspace.getProperty(
                VfsXcmProperty.WORKPSPACE_HISTORY.getCompletePropertyName());

        // The workspace-history property needs at least one child; the first child holds the
        // history path.
        final String workspaceHistoryPath = workspaceHistoryProperty.getChildren()[0].getValue();

        // A time without milliseconds is moved to the last millisecond of its second.
        final Calendar correctedCalendar = (Calendar) calendar.clone();
        // The clone leaves the caller's Calendar unchanged. For example, 10:15:30.000 becomes
        // 10:15:30.999. A time whose milliseconds really are 0 is shifted as well.
        if (correctedCalendar.get(Calendar.MILLISECOND) == 0)
        {
            correctedCalendar.add(Calendar.MILLISECOND, 999);
        }

        final StringBuffer timeStampPath = new StringBuffer();

        timeStampPath.append(workspaceHistoryPath);
        timeStampPath.append('/');
        timeStampPath.append(BY_ANY_TIME);
        timeStampPath.append('/');
        // Result: "<history>/bytime/all/<time>/<workspaceRelativePath>". The relative path is
        // appended as given, so a leading '/' in it doubles the separator.
        timeStampPath.append(TimeUtilities.toUrlTimeString(correctedCalendar.getTime()));
        timeStampPath.append('/');
        timeStampPath.append(workspaceRelativePath);

        return timeStampPath.toString();
    }

    /**
     * Returns the absolute remote path of a version of an
     * <tt>IVfsActivityRecordedFolderItem</tt> based on an integration sequence
     * number.
     */
    static String getAbsoluteRemoteVersionPath(
            final IVfsActivityRecordedFolderItem activityRecordedFolderItem, final int sequenceNumber)
            throws VfsException
    {
        final IVfsProperty workspaceHistoryProperty = activityRecordedFolderItem.getWorkspace().getProperty(
                VfsXcmProperty.WORKPSPACE_HISTORY.getCompletePropertyName());

        final String workspaceHistoryPath = workspaceHistoryProperty.getChildren()[0].getValue();

        final StringBuffer isnPath = new StringBuffer();

        isnPath.append(workspaceHistoryPath);
        isnPath.append('/');
        isnPath.append(BY_ISN_OID_FOLDERNAME);
        isnPath.append('/');
        // Result: "<history>/byisnoid/<isn>_<objectID>", for example ".../byisnoid/42_<objectID>".
        isnPath.append(sequenceNumber);
        isnPath.append('_');
        isnPath.append(activityRecordedFolderItem.getProperty(VfsXcmProperty.OBJECT_ID.getCompletePropertyName())
                .getValue());

        return isnPath.toString();
    }

    static String getAbsoluteRemotePathForIntegrationObject(final IVfsWorkspace workspace, int isn)
            throws VfsException
    {
        final String repositoryUrl = workspace.getRepository().getUrl();
        URL serverUrl = null;
        try
        {
            // Parsing here only validates the URL, so a malformed repository URL fails as a
            // VfsException before the remote locator lookup.
            serverUrl = new URL(repositoryUrl);
        }
        catch (MalformedURLException e)
        {
            throw new VfsException("Bad repository URL \"" + repositoryUrl + "\" (" + e.getMessage() + ")", e);
        }

        final IVfsRemoteLocator remoteLocator =
                workspace.getContext().getRemoteLocatorFromUrl(repositoryUrl);

        // The trailing separator lets INT join as a child segment. Result: "<server
        // root>/int/<workspaceOID>_<isn>".
        final String serverRoot =
            PathUtilities.assureTrailingSeparator(remoteLocator.getAbsoluteRemotePath(), false);

        return new StringBuffer().append(serverRoot).append(INT).append(workspace.getObjectID()).append('_')
                .append(isn).toString();
    }

    /**
     * Gets absolute remote path of versionset group.
     * @param repository The repository.
     * @param name The name of the versionset group.
     * @return versionset group folder absolute remote path.
     */
    static String getAbsoluteRemotePathVersionSetGroup(final VfsRepository repository, final String name) throws
    VfsException
    {
        // Result: "<repository path>vsgroup/<name>". The name is appended unchanged.
        return new StringBuffer().append(repository.getAbsoluteRemotePath()).append(GROUP).append("/")
                .append(name).toString();
    }

    /**
     * Gets path of versionset group.
     * @param name The name of the versionset group.
     * @return versionset group folder path.
     */
    static String getPathVersionSetGroup(final String name) throws
    VfsException
    {
        // Repository-relative form with a leading '/', unlike the absolute form above.
        return new StringBuffer().append("/").append(GROUP).append("/")
                .append(name).toString();
    }

    /**
     * Tries to extract the workspace object ID from the given special workspace
     * path.
     *
     * @param specialWorkspacePath
     * @return an object ID which can be <tt>null</tt>.
     */
    static String getOIDFromSpecialWorkspacePath(final String specialWorkspacePath) {
        // Takes the first "knownws" anywhere in the path, not only right after the repository
        // path. For example, "/dtr/repo/knownws/ABC/" yields "ABC" once the trailing separator is
        // removed.
        final int startIndexOfKnownws = specialWorkspacePath.indexOf(KNOWNWS);

        final int startIndexOfOID = ((startIndexOfKnownws == -1) ? -1 : (startIndexOfKnownws + KNOWNWS_OFFSET));

        // No "knownws" in the path means there is no OID.
        if (startIndexOfOID == -1) {
            return null;
        }

        final String workspaceOID = specialWorkspacePath.substring(startIndexOfOID);

        // Returns null when nothing follows "knownws/".
        if (workspaceOID == null || workspaceOID.length() == 0) {
            return null;
        } else {
            return PathUtilities.preventTrailingSeparator(workspaceOID, PathUtilities.REMOTE_FILESERVICE);
        }
    }

    /**
     * Checks if <tt>path</tt> is a special workspace path, that is if it is
     * relative to the repository and starts with <tt>knownws</tt>.
     *
     * @return <tt>true</tt> if <tt>path</tt> is relative to the repository and starts with <tt>knownws</tt>.
     */
    static boolean isSpecialWorkspacePath(VfsRepository repository, String path) {
        return isPathWithSpecialPrefix(repository, path, KNOWNWS);
    }

    /**
     * Gets a special version set path.
     * @param repository The repository.
     * @param oid The OID of the folder, file or version set that is represented
     *        by the special version set.
     * @return The corresponding special version set path.
     */
    static String getSpecialVersionSetPath(VfsRepository repository, String oid)
    {
        // Result: "<repository path>nonvresbyid/<oid>".
        return new StringBuffer().append(repository.getAbsoluteRemotePath())
                        .append(NONVRESBYID).append('/').append(oid).toString();
    }

    /**
     * Gets a special version set URL.
     * @param repository The repository.
     * @param oid The OID of the folder, file or version set that is represented
     *        by the special version set.
     * @return The corresponding special version set URL.
     */
    static String getSpecialVersionSetUrl(VfsRepository repository, String oid)
    {
        // Same layout as the path variant, but based on the repository URL.
        return new StringBuffer().append(repository.getUrl())
                        .append(NONVRESBYID).append('/').append(oid).toString();
    }

    /**
     * Checks if <tt>path</tt> is a special version set path, that is if it is
     * relative to the repository and starts with <tt>nonvresbyid</tt>.
     *
     * @return <tt>true</tt> if <tt>path</tt> is relative to the repository and starts with <tt>nonvresbyid</tt>.
     */
    static boolean isSpecialVersionSetPath(VfsRepository repository, String path) {
        return isPathWithSpecialPrefix(repository, path, NONVRESBYID);
    }

    private static boolean isPathWithSpecialPrefix(
            final VfsRepository repository, final String path, final String specialPrefix)
    {
        // Matches only when the prefix starts exactly where the repository path ends. The prefix
        // need not be followed by a separator, so "knownwsX" also counts. A null path throws.
        if (path.startsWith(repository.getAbsoluteRemotePath())) {
            final int startIndex = repository.getAbsoluteRemotePath().length();
            if (path.indexOf(specialPrefix, startIndex) == startIndex) {
                return true;
            }
        }
        return false;
    }

}
