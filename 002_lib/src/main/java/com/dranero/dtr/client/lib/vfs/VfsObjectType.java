/*
 * Names the object types of VFS items as strings, such as folders, files, activities, collisions,
 * workspaces, versions and clients. A value like these can be passed under the Object-Type log
 * property, where VfsLogEntryFactory builds it into the entry's URL. The private constructor
 * leaves the class as a holder of constants only.
 */
package com.dranero.dtr.client.lib.vfs;

/**
 * Object type names of VFS objects.
 */
public class VfsObjectType
{
	private VfsObjectType()
	{
	}

	public static final String	VFSFOLDERITEM	             = "Vfs-FolderItem";

	public static final String	VFSFOLDER		               = "Vfs-Folder";

	public static final String	VFSFILE				             = "Vfs-File";

	public static final String	VFSACTIVITY			            = "Vfs-Activity";

	public static final String	VFSACTIVITYRECORDEDFOLDERITEM = "Vfs-ActivityRecordedFolderItem";

	public static final String	VFSCOLLISION			         = "Vfs-Collision";

	public static final String	VFSWORKSPACE			         = "Vfs-Workspace";

	public static final String	VFSWORKSPACEFOLDER	        = "Vfs-WorkspaceFolder";

	public static final String	VFSREMOTEFILELOCATOR	      = "Vfs-RemoteFileLocator";

	public static final String	VFSVERSION			            = "Vfs-Version";

	public static final String	VFSINTEGRATECOLLISION	      = "Vfs-IntegrateCollision";

	public static final String	VFSVCR			                = "Vfs-VCR";

	public static final String	VFSCLIENT			              = "Vfs-Client";

}
