/*
 * Streams the content of a segmented blob as one continuous input by reading each segment's
 * content stream in turn. The constructor fetches the segment array and opens the first segment.
 * When the current segment reports end of stream, read opens the next one and retries, so callers
 * see all segments joined in array order.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;

import java.io.IOException;

/**
 * The <code>SegmentedExportStream</code> class provides an <code>
 * InputStream</code> for retrieving the content of a segmented
 * propagatable entity.
 */
class SegmentedExportStream extends PropagatableBlobStream {

  private static final Location TRACE = Location.getLocation(SegmentedExportStream.class);
  private IPropagatableBlob blob;
  private IPropagatableBlobSegment[] segments;
  private int currentSegmentNo;
  private IConnectionIdentifier connectionIdentifier;

  public SegmentedExportStream(IConnectionIdentifier connectionIdentifier, IPropagatableBlob propagatableBlob) throws VcmFailure {
    super(null, null);
    this.connectionIdentifier = connectionIdentifier;
    this.blob = propagatableBlob;
    this.segments = this.blob.getSegments();
    // Starting at -1 lets the first load advance to index 0.
    this.currentSegmentNo = -1;
    TRACE.debugT("exporting content from working propagatable {0} with {1} segments", new Object[]{blob.getPath(), new Integer(segments.length)});
    loadNextPropagatableSegment();
  } // end of SegmentedExportStream(IConnectionIdentifier,IPropagatableBlob)

  private boolean loadNextPropagatableSegment() throws VcmFailure {

    // With 3 segments, loads succeed while the index is -1, 0 or 1, opening segments 0 to 2.
    if (currentSegmentNo < segments.length - 1) {
      TRACE.debugT("Loading segmented {0} from working propagatable {1}.", new Object[]{new Integer(currentSegmentNo + 1), blob.getPath()});
      this.contentStream = segments[++this.currentSegmentNo].getContents(connectionIdentifier);
      return true;
    } else {
      TRACE.debugT("All segments have been exported successfully.");
      return false;
    }
  } // end of loadNextPropagatableSegment()

  public int read(byte[] b, int off, int len) throws java.io.IOException {
    int bytesRead = super.read(b, off, len);

    if (bytesRead == -1) {
      try {
        if (loadNextPropagatableSegment()) {
          // The recursion skips an empty segment that returns -1 at once, so -1 reaches the caller
          // only after the last segment.
          bytesRead = read(b, off, len);
        }
      } catch (VcmFailure e) {
        TRACE.catching(e);
        // read may throw only IOException, so the failure is wrapped, keeping just its text.
        throw new IOException(e.toString());
      }
    }

    return bytesRead;
  } // end of read(byte[],int,int)

} // end of class SegmentedExportStream
