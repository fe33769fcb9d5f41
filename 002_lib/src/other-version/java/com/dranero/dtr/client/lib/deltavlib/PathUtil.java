package com.dranero.dtr.client.lib.deltavlib;

import com.dranero.dtr.client.lib.protocol.util.Encoder;

/**
 * utility methods on WebDAV path
 * 
 */
public abstract class PathUtil {

	private PathUtil() {
		// don't instantiate me
	}

	/**
	 * computes the name of the resource specified by path i.e. the last
	 * non-empty segement of path
	 * 
	 * @param path
	 *            the decoded path
	 * @return name of the resource
	 */
	public static String getNameFromPath(String path) {
		// Examples: "/a/b/" and "/a/b" both give "b". "abc", "/" and "" give null because no slash
		// precedes a name.
		int startPos = -1;
		int length = path.length();

		// A trailing slash is skipped: search for a slash before the last character, and cut the
		// trailing one off the result.
		if (path.endsWith("/")) {
			startPos = path.lastIndexOf('/', length - 2);
			length -= 1;
		} else {
			startPos = path.lastIndexOf('/');
		}

		if (startPos < 0) {
			return null;
		}

		return path.substring(startPos + 1, length);
	}

	/**
	 * compute the parent URI of path
	 * 
	 * @param path
	 *            the path
	 * @return parent of <code>path</code>
	 */
	public static String getParentPath(String path) {
		int pos = path.lastIndexOf('/');
		// If the path ends in a slash, step back to the slash before it. Both "/a/b/" and "/a/b"
		// give "/a/", and "/" or "" give null.
		if (path.length() - pos == 1)
			pos = path.lastIndexOf('/', pos - 1);

		if (pos < 0)
			return null;

		// The returned parent keeps its trailing slash.
		return path.substring(0, pos + 1);

	}

	/**
	 * test if path1 and path2 denote the same resource according to the equality
	 * rules of RFC 2518
	 * 
	 * A resource with a URL that ends in a slash is said to be identical to the
	 * same resource whose URL differs only by the lack of the mandatory ending
	 * slash.
	 * 
	 * @param path1
	 *            decoded path
	 * @param path2
	 *            decoded path
	 * @return true iff path1 and path2 denote the same resource
	 */
	public static boolean equalWebDAVpaths(String path1, String path2) {
		/*
		 * Algo: use built-in String.equals, if lengths of path1 and path2 differ by one
		 * and one of the path1 or path2 ends with a slash, and both path1 and path2
		 * denote the same resource if we strip off the trailing slash.
		 */
		// NOTE: WebDAV path equality is only decided on decoded paths!!!
		int length1 = path1.length();
		int length2 = path2.length();
		// Paths whose lengths differ by more than one can never match. Paths of equal length must
		// match exactly.
		int delta = length1 - length2;
		int intersection = 0;
		if (delta == 0) {
			// cheap
			// NOTE: WebDAV path equality is only decided on decoded paths!!!
			return path1.equals(path2);
		} else if (delta == -1) {
			// path1 is shorter by one
			if (path2.charAt(length1) != '/') {
				return false;
			} else {
				intersection = length1;
			}
		} else if (delta == 1) {
			// path1 is longer by one
			if (path1.charAt(length2) != '/') {
				return false;
			} else {
				intersection = length2;
			}
		} else {
			return false;
		}

		// The extra character in the longer path is already known to be '/'. Only the shared
		// prefix is compared, so "/a/b" equals "/a/b/".
		return path1.regionMatches(0, path2, 0, intersection);
	}

	/**
	 * encode a set of paths to URIs
	 * 
	 * @param decodedPathSet
	 *            unencoded path set
	 * @return encoded path set
	 */
	public static String[] encodePathSet(String[] decodedPathSet) {

		// A null set, or any null element, aborts the whole call with no partial result.
		if (decodedPathSet == null) {
			throw new NullPointerException("null path-set to encode");
		}

		// The result keeps the input's length and order.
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
	 * decode a set of URIs to paths
	 * 
	 * @param encodedPathSet
	 *            encoded URI-set
	 * @return decoded path-set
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
	 * compose a path from elements
	 * 
	 * @param pathElements
	 *            the elements to append
	 * @return the path consisting of the elements in pathElements
	 */
	public static String composePath(String[] pathElements) {
		StringBuffer pathBuf = new StringBuffer();

		boolean isEndedWithTrailSlash = false;
		// Each element is joined with exactly one slash, and the result always starts with '/'.
		// {"a/", "/b", "c"} gives "/a/b/c". An empty array gives "".
		for (int i = 0; i < pathElements.length; i++) {
			if (isEndedWithTrailSlash) {
				if (pathElements[i].startsWith("/")) {
					pathBuf.append(pathElements[i].substring(1));
				} else {
					pathBuf.append(pathElements[i]);
				}
			} else {
				if (pathElements[i].startsWith("/")) {
					pathBuf.append(pathElements[i]);
				} else {
					pathBuf.append('/').append(pathElements[i]);
				}
			}
			// An element's trailing slash is kept and decides how the next element is joined.
			isEndedWithTrailSlash = pathElements[i].endsWith("/");
		}

		return pathBuf.toString();
	}

	/**
	 * append a path element to a path-prefix. The two path elements are properly
	 * separated with a single slash.
	 * 
	 * @param parentPathBuf
	 *            the path-prefix to extend
	 * @param pathElement
	 *            the path element to append
	 * @return the modified parentPathBuf StringBuffer.
	 */
	public static StringBuffer appendPathElement(StringBuffer parentPathBuf,
			String pathElement) {
		int buflen = parentPathBuf.length();
		int destDelimiterPos = buflen - 1;
		// An empty buffer takes the element unchanged, with no leading slash added.
		if (destDelimiterPos < 0) {
			return parentPathBuf.append(pathElement);
		}
		int srcDelimiterPos = pathElement.length() - 1;
		// An empty element leaves the buffer as it is, even without a trailing slash.
		if (srcDelimiterPos < 0) {
			return parentPathBuf;
		}

		// Count the slashes at the joint. With none, insert one. With one, append as is. With two,
		// drop the buffer's trailing slash: "/a/" + "/b" gives "/a/b".
		int delimiterCount = 0;
		if ('/' == parentPathBuf.charAt(destDelimiterPos)) {
			delimiterCount++;
		}
		if ('/' == pathElement.charAt(0)) {
			delimiterCount++;
		}

		if (delimiterCount == 0) {
			return parentPathBuf.append('/').append(pathElement);
		} else {
			if (delimiterCount == 1) {
				return parentPathBuf.append(pathElement);
			} else {
				// The caller's buffer is modified in place, as well as returned.
				parentPathBuf.setLength(buflen - 1);
				return parentPathBuf.append(pathElement);
			}
		}
	}
}
