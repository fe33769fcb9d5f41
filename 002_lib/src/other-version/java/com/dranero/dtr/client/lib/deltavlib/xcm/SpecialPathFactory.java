package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.protocol.URL;

import java.net.MalformedURLException;

/**
 * Utility class to construct special path strings as workspace or versions history paths.
 */
public class SpecialPathFactory {
    /**
     * Store the standard remote resource separator.
     */
    public static final String REMOTE_SEPARATOR = "/";
    
    /**
     * Store the local used separator
     */
	public static final String LOCAL_SEPARATOR = "\\";

    private static final String NONVRESBYID = "nonvresbyid";

    /**
     * Builds the remote path addressing the given version set by its id.
     */
    public static String getSpecialRemotePathForVersionSet(com.dranero.dtr.client.lib.protocol.URL repositoryUrl, String versionSetOid) {
        // Uses only the path of the URL. For example, path "/dtr" or "/dtr/" with id "abc" both
        // give "/dtr/nonvresbyid/abc". An empty path is left without a separator, giving
        // "nonvresbyid/abc".
        return new StringBuffer()
       		.append(assureTrailingSeparator(repositoryUrl.getPath(), REMOTE_SEPARATOR))
       		.append(NONVRESBYID)
       		.append(REMOTE_SEPARATOR)
       		.append(versionSetOid)
       		.toString();
    }
    
    /**
     * Builds the URL addressing the given version set by its id; null if the URL is malformed.
     */
    public static URL getSpecialUrlForVersionSet(com.dranero.dtr.client.lib.protocol.URL repositoryUrl, String versionSetOid) {
    	// Stays null when the URL constructor throws MalformedURLException, so callers must check
    	// for null.
    	URL url = null;
    	try {
			// Unlike the path variant, this builds from the full URL text, including scheme and
			// host.
			url = new URL(new StringBuffer()
				.append(assureTrailingSeparator(repositoryUrl.toString(), REMOTE_SEPARATOR))
				.append(NONVRESBYID)
				.append(REMOTE_SEPARATOR)
				.append(versionSetOid)
				.toString());
		} catch (MalformedURLException e) {
			//do nothing
		}
		return url;
    }
    
    /**
     * Check the last char of the path, if it is the given separator. If
     * so, cut the separator at the end.
     * @param path the path to be checked
	 * @param separator the separator used at a path
	 * @return the trimed path at the end 
     */
    static String preventTrailingSeparator(String path, char separator) {
    	// Null and empty paths come back unchanged. Only one trailing separator is removed, so
    	// "a//" becomes "a/".
    	if ((path == null) || (path.length() == 0)) {
            return path;            
        } 
    
        if (path.charAt(path.length()-1) == separator) {
        	return path.substring(0,path.length() -1);
        } else {
            return path;
        }
    }
    
    /**
     * Check the last char of the path, if it is the given separator. If
     * not, add the separator at the end.
     * @param path the path to be checked
	 * @param separator the separator used at a path
	 * @return the correct path at the end 
     */
    static String assureTrailingSeparator(String path, String separator) {
    	if ((path == null) || (path.length() == 0)) {
    		return path;            
    	} 

    	// The separator is matched as a String, so a separator of several characters also works.
    	// For example, "a" with "/" becomes "a/".
    	if (!path.endsWith(separator)) {
    		return path.concat(separator);
    	} else {
    		return path;
    	}
    }
    
}
