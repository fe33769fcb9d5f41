package com.dranero.dtr.client.lib.vfs;

import com.sap.tc.logging.Location;

import java.util.Comparator;

public class VfsRevisionComparator implements Comparator {

	/**
	 * The location to write the log and trace entries.
	 */	
	private static Location LOCATION = Location.getLocation(VfsRevisionComparator.class);
	
	String m_workspaceRemotePath;

	public VfsRevisionComparator(String workspaceRemotePath) {
		m_workspaceRemotePath = workspaceRemotePath;
	}

	/**
	 * Orders by ISN descending, so ISNs 3, 7, 5 sort as 7, 5, 3. Equal ISNs compare as 0 and keep
	 * their input order under a stable sort.
	 */
	public int compare(Object o1, Object o2) {

		if (o1 instanceof IVfsRevision && o2 instanceof IVfsRevision) {
			IVfsRevision revision1 = (IVfsRevision) o1;
			IVfsRevision revision2 = (IVfsRevision) o2;
			int result;
			
			int versionISN1 = revision1.getISN();
			int versionISN2 = revision2.getISN();

			// newer revisions (higher ISN) are sorted first
			if (versionISN2 > versionISN1) {
				result = 1;
			} else if (versionISN2 < versionISN1) {
				result = -1;
			} else {
				result = 0;
			}

			return result;
		} else {
			// the Comparator interface does not allow a checked client library exception here
			throw new ClassCastException("Revision Comparator can compare only IVfsRevision objects");
		}
	}	
}
