/*
 * Bytes collect in a fixed 4096-byte array, and each write path empties the array to the file
 * stream as soon as it fills; flush and close pass on only pending bytes. The file's output stream
 * is built on the first forced flush and reused afterwards, so a stream closed with nothing
 * written never asks the file service for one.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.vfs.fileservice.IVirtualFile;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Buffers written bytes and opens the underlying file output stream only when the first buffer is flushed.
 */
class LazyBufferedFileOutputStream extends OutputStream {

    final int BUFFER_SIZE = 4096; // desired buffer size

    IVirtualFile m_file;

    byte[] m_buffer = new byte[BUFFER_SIZE];
    int m_size = 0;

    OutputStream m_outputStream = null;

    LazyBufferedFileOutputStream(IVirtualFile file) {
	m_file = file;
    }

    /**
     * Writes whatever is pending, even zero bytes, opening the file stream first if needed, and
     * resets the count so the array is reused from the start.
     */
    void forceFlush() throws IOException {
	if (m_outputStream == null) {
	    m_outputStream = m_file.getFileService().constructFileOutputStream(m_file);
	}
	m_outputStream.write(m_buffer, 0, m_size);
	m_outputStream.flush();
	m_size = 0;
    }

    /**
     * @see java.io.OutputStream#flush()
     */
    public void flush() throws IOException {
	if (m_size > 0) {
	    forceFlush();
	}
    }

    /**
     * @see java.io.OutputStream#write(int)
     */
    public void write(int b) throws IOException {
	// Cannot overrun, since every write that fills the array flushes it and sets m_size back to 0.
	m_buffer[m_size++] = (byte) b;
	if (m_size == BUFFER_SIZE) {
	    flush();
	}
    }

    /**
     * @see java.io.OutputStream#close()
     */
    public void close() throws IOException {
	flush();
	if (m_outputStream != null) {
	    m_outputStream.close();
	}
    }

    /**
     * @see java.io.OutputStream#write(byte[])
     */
    public void write(byte[] b) throws IOException {
	write(b, 0, b.length);
    }

    /**
     * @see java.io.OutputStream#write(byte[], int, int)
     */
    public void write(byte[] b, int off, int len) throws IOException {

	// Fills the free space, flushes and repeats with a whole empty array; e.g. 4000 pending and
	// len 200: 96 bytes fill the array and are flushed, then 104 stay pending. A len of 0 copies
	// nothing.
	int free = BUFFER_SIZE - m_size;
	int additionalBytes = len;
	int pos = off;
	while (additionalBytes > 0) {
	    if (free >= additionalBytes) {
		System.arraycopy(b, pos, m_buffer, m_size, additionalBytes);
		m_size += additionalBytes;
		if (m_size == BUFFER_SIZE) {
		    flush();
		}
		break;
	    } else {
		System.arraycopy(b, pos, m_buffer, m_size, free);
		pos += free;
		additionalBytes -= free;
		m_size += free;
		flush();
		free = BUFFER_SIZE;
	    }
	}
    }
}
