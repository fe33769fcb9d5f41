package com.dranero.dtr.client.lib.deltavlib;

import com.dranero.dtr.client.lib.protocol.util.Encoder;

/**
 * A path-utility class.
 */
public abstract class PathUtil {



    /**
     * All members are static, and the private constructor of this abstract class blocks both
     * instantiation and subclassing from outside.
     */
    private PathUtil() {
    }



    /**
     * Returns the name from an HREF-ID.
     * The name is recognized as the string after the last '/', ignoring
     * a trailing '/'.
     * @param href      an encoded HREF ID.
     * @return the name, or null if the path contains no '/'.
     */
    public static String getNameFromPath(String href) {
        int startPos = -1;
        int length = href.length();
        // A trailing '/' is dropped from the result, and the search starts left of it. Example:
        // "/sap/tools/" has length 11, which becomes 10; the search from index 9 finds '/' at 4,
        // so the result is "tools". A null href throws NullPointerException.
        if (href.endsWith(PathUtil.REMOTE_SEPARATOR)) {
            length--;
            startPos = href.lastIndexOf('/', length - 1);
        } else {
            startPos = href.lastIndexOf('/');
        }

        // No '/' before the name gives null. This covers "", "abc" and "/", because for "/" the
        // search starts at index -1.
        if (startPos < 0) {
            return null;
        }
        return href.substring(startPos + 1, length);
    }



    /**
     * Returns the parent path.
     * The parent path of an absolute path is the complete path except
     * for the last path element.
     * <br><br>Example: '/sap/tools/sapmd.jar' &rarr; '/sap/tools/'
     * @param href          an encoded HREF ID.
     * @return the parent path (null for a wrong-formatted input, for
     *  example "sapmd.jar", or for '/').
     */
    public static String getParentPath(String href) {
        // A trailing '/' is skipped once, so "/sap/tools/" and "/sap/tools" both give "/sap/". For
        // "/" the second search starts at -1 and gives null.
        int pos = href.lastIndexOf('/');
        if (href.length() - pos == 1) {
            pos = href.lastIndexOf('/', pos - 1);
        }
        if (pos < 0) {
            return null;
        } else {
            // The index moves past the '/', so the parent always keeps its trailing separator.
            pos++;
            return href.substring(0, pos);
        }
    }



    /**
     * Checks if 2 WebDAV pathes (encoded) are equal.
     * The path are considered to be equal when they only differ by
     * ending '/'.
     * @param path1     the first path.
     * @param path2     the second path.
     * @return true if the two given paths are equal.
     * @see #REMOTE_SEPARATOR The WebDAV separator string.
     */
    public static boolean equalWebDAVpaths(String path1, String path2) {
        int length1 = path1.length();
        int length2 = path2.length();

        int intersection = 0;

        // Paths can only be equal if their lengths differ by at most one. If they differ by one,
        // the extra char must be a trailing '/' on the longer path.
        int delta = length1 - length2;
        if (delta == 0) {   //both same length
            return path1.equals(path2);
        } else if (delta == -1) {
            // path2 is exactly one char longer here, so this reads its last char. Example: "/a/b"
            // and "/a/b/" compare the first 4 chars.
            if (path2.charAt(length1) != '/') {
                return false;
            } else {
                intersection = length1;
            }
        } else if (delta == 1) {
            if (path1.charAt(length2) != '/') {
                return false;
            } else {
                intersection = length2;
            }
        } else {
            return false;
        }
        return path1.regionMatches(0, path2, 0, intersection);
    }






    /**
     * Encodes an HREF-set.
     * @param decodedPathSet a string array with path-names that shall be
     *  encoded.
     * @return the encoded path-names (an array of the same length as 'decodedPathSet'
     *  and with the same order of entries).
     * @exception NullPointerException if either the array or one of its elements
     *  is null.
     * @see PathUtil For more information about paths.
     * @see Encoder For more information about path encoding.
     */
    public static String[] encodePathSet(String[] decodedPathSet) {
        // The array and each element are checked before use. A null element throws partway
        // through, and no partial result is returned.
        if (decodedPathSet == null) {
            throw new NullPointerException("null path-set to encode");
        }
        // A new array is filled in the same order, and the input array is not modified.
        String[] encodedHrefs = new String[decodedPathSet.length];
        for (int i = 0; i < decodedPathSet.length; i++) {
            if (decodedPathSet[i] == null) {
                throw new NullPointerException("null element in path-set");
            }
            encodedHrefs[i] = Encoder.encodePath(decodedPathSet[i]);
        }
        return encodedHrefs;
    }



    /**
     * Decodes an HREF set.
     * @param encodedPathSet a string array with the path-names that shall
     *  be decoded.
     * @return the decoded path-names (an array of the same length as 'encodedPathSet'
     *  and with the same order of entries).
     * @exception NullPointerException if either the array or one of its elements
     *  is null.
     * @see PathUtil For more information about hrefs.
     * @see Encoder For more information about path encoding.
     */
    public static String[] decodePathSet(String[] encodedPathSet) {
        if (encodedPathSet == null) {
            throw new NullPointerException("null path-set to decode");
        }
        String[] decodedHrefs = new String[encodedPathSet.length];
        for (int i = 0; i < encodedPathSet.length; i++) {
            if (encodedPathSet[i] == null) {
                throw new NullPointerException("null element in path-set");
            }
            decodedHrefs[i] = Encoder.decodePath(encodedPathSet[i]);
        }
        return decodedHrefs;
    }



    /**
     *  Composes a path from an array of artibtrary path elements, using the
     *  separator char  (usually <code>'/'</code>). <br><br>
     *  The following conditions (aka <i>simple consecutive compose rule</i>) are
     *  satisfied:
     *  <ol>
     *  <li> If the path element sequence is not empty, then the first element will
     *       be the prefix of the returned path.
     *  <li> Between two subsequent path elements <code>e1</code> and <code>e2</code> <br>
     *       there is one and only one separator char iff there is <code>e1</code>
     *       does not end with a separator. Otherwise there is no separator.
     *  </ol><br><br>
     *  Some results composed for illustration:<br>
     *  <code><b>composePath</b>( <b>new String[] {""}</b> )="/"<br></code>
     *  <code><b>composePath</b>( <b>new String[] {"/"}</b> )="/"<br></code>
     *  <code><b>composePath</b>( <b>new String[] {"/", "w"}</b> )="/w"<br></code>
     *  <code><b>composePath</b>( <b>new String[] {"", "/w"}</b> )="/w"<br></code>
     *  <code><b>composePath</b>( <b>new String[] {"/", "", "w", ""}</b> )="//w/"<br></code>
     * @param pathElements array with the path elements
     * @return the composed path
     */
     public static String composePath (String[] pathElements){

        StringBuffer pathBuf = new StringBuffer();
        boolean isEndedWithTrailSlash = false;

        // An empty array gives "", not "/". Any non-empty array gives a result that starts with
        // '/', because the first element gets one if it lacks it.
        for (int i = 0; i < pathElements.length; i++){
            if (isEndedWithTrailSlash){  //path already ends with '/' char
                if (pathElements[i].startsWith("/")){
                    // Only one leading '/' is cut, so "/" followed by "//x" gives "//x".
                    pathBuf.append(pathElements[i].substring(1));   //cut off '/' char
                }else{
                    pathBuf.append(pathElements[i]);
                }
            }else{  //path does not end with '/' char
                if (pathElements[i].startsWith("/")){
                    pathBuf.append(pathElements[i]);
                }else{
                    pathBuf.append('/').append(pathElements[i]);
                }
            }
            // The state comes from the element, not from the buffer. An empty element therefore
            // resets it, and the next element gets its own '/'. That is why {"/", "", "w", ""}
            // gives "//w/".
            isEndedWithTrailSlash = pathElements[i].endsWith("/");
        }
        return pathBuf.toString();
    }





    /**
     *  Appends a path element to the path held in the given buffer and returns the buffer.<br><br>
     *  The following conditions are satisfied:
     *  <ul>
     *    <li> if the buffer is empty, the element is appended unchanged.</li>
     *    <li> if the element is empty, the buffer is left unchanged.</li>
     *    <li> if neither the buffer ends nor the element starts with a slash '/',
     *      a '/' is added between them.</li>
     *    <li> if exactly one of them has a slash there, the element is appended as is.</li>
     *    <li> if the buffer ends AND the element starts with a slash, the trailing
     *      slash of the buffer is removed so that only one is left.</li>
     *  </ul>
     *
     * @param parentPathBuf the String buffer with the path to which the element is to be appended
     * @param pathElement the path element to append
     * @return the given buffer
     */
    public static StringBuffer appendPathElement(StringBuffer parentPathBuf, String  pathElement){
        int buflen = parentPathBuf.length();
        int destDelimiterPos = buflen - 1;
        // The buffer passed in is modified in place and returned. It is not copied.
        if ( destDelimiterPos < 0 ) {
            // buffer is empty
            return parentPathBuf.append( pathElement );
        }

        int srcDelimiterPos = pathElement.length() - 1;
        // An empty element leaves even a buffer without a trailing '/' unchanged.
        if ( srcDelimiterPos < 0 ) {
            // element to append is empty
            return parentPathBuf;
        }

        int delimiterCount = 0;
        if('/' == parentPathBuf.charAt( destDelimiterPos ) ) {
            //path ends with '/'
            delimiterCount ++;
        }

        if('/' == pathElement.charAt ( 0 ) ) {
            //element to attach starts with '/'
            delimiterCount ++;
        }

        if ( delimiterCount == 0 ) {
            // no delimiter: append a '/'
            return parentPathBuf.append( '/' ).append ( pathElement );
        }
        if ( delimiterCount == 1 ) {
            //only one delimiter: append element
            return parentPathBuf.append( pathElement );
        }
        //delimiterCount == 2
        //2 delimiters: remove superfluous '/'
        parentPathBuf.setLength( buflen - 1 );
        // Only one slash is dropped, so "a/" plus "//b" gives "a//b".
        return parentPathBuf.append( pathElement );
    }

    /**
     *  Ensures that an app server path ends with a trailing REMOTE_SEPARATOR.
     *  @param path     The (possibly) modified path.
     *  @return The path with a trailing separator, or <code>path</code> itself
     *          if it is <code>null</code> or empty.
     */
    public static String assureTrailingSlash(String path) {
        return assureTrailingSeparator(path, REMOTE_SEPARATOR);
    }

    /**
     *  Hash code of a path that agrees with comparing two paths by
     *  <code>assureTrailingSlash(path).equalsIgnoreCase(...)</code>: a trailing slash is added and
     *  each char is case folded as equalsIgnoreCase folds it.
     *  @param path     The path, not null.
     *  @return The hash code.
     */
    public static int hashCodeIgnoringCase(String path) {
        String slashed = assureTrailingSlash(path);
        int hash = 0;
        for (int i = 0; i < slashed.length(); i++) {
            hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(slashed.charAt(i)));
        }
        return hash;
    }

    /**
     *  Ensures that a path ends with a trailing separator.
     *  @param path        The (possibly) modified path.
     *                     If <code>null</code> or empty, <code>path</code> is returned.
     *  @param separator   The path separator to use, such as
     *                     {@link PathUtil#REMOTE_SEPARATOR}, or any non null String.
     *  @return The path with a trailing separator, or <code>path</code> itself
     *          if it is <code>null</code> or empty.
     */
    public static String assureTrailingSeparator(String path, String separator) {
        // A null or empty path is returned as is, so "" never becomes "/". A null separator throws
        // NullPointerException on a non-empty path.
        if ( path != null
        &&   path.length() != 0 ) {
            //ensure that path ends with the separator
            if (!path.endsWith(separator)) {
                // Strings are immutable, so callers must use the returned value.
                path = path.concat(separator);
            }
        }
        return path;
    }


    /**
     *  Prevents a path from a trailing slash '/'.
     *  @param path     The (possibly) modified path.
     *  @return The path without a trailing slash, or <code>path</code> itself
     *          if it is <code>null</code> or empty.
     */
    public static String preventTrailingSeparator(String path) {
        return preventTrailingSeparator(path, PathUtil.REMOTE_SEPARATOR_CHAR);
    }

    /**
     *  Prevents a path from a trailing separator character, such as slash '/' or backslash '\'.
     * @param path        The (possibly) modified path.
     *                     If <code>null</code> or empty, <code>path</code> is returned.
     * @param separator   The separator char to remove if it ends the path.
     * @return The path without a trailing separator, or <code>path</code> itself
     *         if it is <code>null</code> or empty.
     */
    public static String preventTrailingSeparator(String path, char separator) {
        if ( path != null
        &&   path.length() != 0 ) {
            //ensure that last token does not end with the separator char
            if (path.charAt(path.length() - 1) == separator) {
                path = path.substring(0, path.length() - 1);
            }
        }
        return path;
    }


    /**
     *  The path separator used in a protocol message.
     *  Equals the string separator corresponding to {@link #REMOTE_SEPARATOR_CHAR}.
     */
    public static final String   REMOTE_SEPARATOR = new String (new char[]{PathUtil.REMOTE_SEPARATOR_CHAR});
    /**
     *  The char form of the path separator used in a protocol message.
     */
    private static final char    REMOTE_SEPARATOR_CHAR   = '/';

}
