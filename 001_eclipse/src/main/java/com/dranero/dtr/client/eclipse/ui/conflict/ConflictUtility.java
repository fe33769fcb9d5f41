package com.dranero.dtr.client.eclipse.ui.conflict;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

public class ConflictUtility {

	/**
	 * Guesses the content type ("txt" or "???") of the given element.
	 */
	public static String guessType(ITypedElement input) {
		// Only stream-backed elements can be inspected. Any other element yields null rather than
		// "???".
		if (input instanceof IStreamContentAccessor) {
			IStreamContentAccessor sca = (IStreamContentAccessor) input;
			InputStream is = null;
			try {
				is = sca.getContents();
				return guessType(is);
			} catch (CoreException e) {
				// contents not accessible, treated as unknown type
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException ex) {
						// silently ignored
					}
				}
			}
			return "???"; //$NON-NLS-1$
		}
		return null;
	}

	/**
	 * Guesses the content type ("txt" or "???") of the given stream.
	 */
	public static String guessType(InputStream content) {
		// Only the first 10 line breaks are read. Data counts as binary only when a null byte has
		// been seen and some line then runs past 1000 characters. A file with null bytes but short
		// lines is reported as "txt".
		boolean nullByte = false;
		int lineCount = 0, charCount = 0;
		try {
			if (content == null) {
				return null;
			}
			// decide whether to return "txt", or "???" (which denotes
			// binary data)
			while (lineCount < 10) {
				// The null byte itself counts toward charCount, since only CR and LF reset it.
				int i = content.read();
				if (i == -1) {
					break;
				}
				if (i != '\n' && i != '\r') {
					charCount++;
				} else {
					charCount = 0;
					lineCount++;
				}
				if (i == 0) {
					nullByte = true;
				}
				if (charCount > 1000 && nullByte) {
					return "???"; //$NON-NLS-1$
				}
			}
			// This is also reached for an empty stream or at end of stream.
			return "txt"; //$NON-NLS-1$
		} catch (IOException e) {
			// An error occured while reading the stream, return the appropriate
			// type
		} finally {
			// This method always closes the stream it was given, including on the early returns.
			if (content != null) {
				try {
					content.close();
				} catch (IOException e) {
					// Ignore, as the stream is not needed
				}
			}
		}
		return "???"; //$NON-NLS-1$
	}

	/**
	 * Wraps a bare name as an IStorage with no contents, path or adapter.
	 */
	public static IStorage getNameStorage(String name) {
		return new NameStorage(name);
	}

	static class NameStorage implements IStorage {

		private String fName;

		NameStorage(String name) {
			fName = name;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.core.resources.IStorage#getContents()
		 */
		public InputStream getContents() throws CoreException {
			return null;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.core.resources.IStorage#getFullPath()
		 */
		public IPath getFullPath() {
			return null;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.core.resources.IStorage#getName()
		 */
		public String getName() {
			return fName;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.core.resources.IStorage#isReadOnly()
		 */
		public boolean isReadOnly() {
			return false;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.core.runtime.IAdaptable#getAdapter(java.lang.Class)
		 */
		public Object getAdapter(Class arg0) {
			return null;
		}
	}
}
