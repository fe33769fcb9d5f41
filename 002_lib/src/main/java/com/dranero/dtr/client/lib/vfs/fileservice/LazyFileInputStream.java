package com.dranero.dtr.client.lib.vfs.fileservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Defers opening the file until the first read(), so an instance holds no file handle before that.
 * Only existence is checked here.
 */
public class LazyFileInputStream extends InputStream {

	private File m_file;
	private FileInputStream m_file_input_stream = null;
	boolean m_stream_closed = false;

	/**
	 * Opens a stream lazily only when first read() is called.
	 * @param file
	 * @throws FileNotFoundException
	 */
	public LazyFileInputStream(File file) throws FileNotFoundException {
		m_file = file;
		if (!file.exists())
			throw new FileNotFoundException(file.getAbsolutePath() + " (The system cannot find the file specified)");
	}

	@Override
	public int read() throws IOException {
		int bytes = -1;
		// Once the delegate has been closed, m_stream_closed keeps it from being reopened, so
		// later reads return -1.
		if (m_file_input_stream == null && !m_stream_closed) {
			/*
			 * Open the stream lazily: only when the first read() is called.
			 */
			m_file_input_stream = new FileInputStream(m_file);
		}
		if (m_file_input_stream != null) {
			// Delegate to the FileInputStream object.
			bytes = m_file_input_stream.read();
			// Releases the file handle as soon as end of file is reached, without waiting for the
			// caller's close().
			if (bytes == -1)
				close();
		}
		return bytes;
	}

	@Override
	/**
	 * Closes the delegated stream. 
	 */
	public void close() throws IOException {
		if (m_file_input_stream != null) {
			m_file_input_stream.close();
			m_file_input_stream = null;
			m_stream_closed = true;
		}
		super.close();

	}
}
