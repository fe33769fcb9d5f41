package com.dranero.dtr.client.lib.protocol.requests.xcm;

import com.dranero.dtr.client.lib.protocol.IRequestEntity;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.entities.StreamEntity;
import com.dranero.dtr.client.lib.protocol.requests.RequestBase;

/**
 * IMPORT: imports an exported version set (the body, application/octet-stream) into the
 * repository, or starts/completes an import whose blob is uploaded in segments (no body). The
 * options travel as headers: Import-Options (the option bits), Workspace-Target-Location,
 * Segmented-Import (start|complete) with Version-Set-ID, Segment-Count and Segments-Length.
 * The answer is a 207 multistatus; the href of its first resource is the imported version set
 * (when starting a segmented import: the id of the blob to upload the segments to).
 */
public class ImportRequest extends RequestBase {

    private final StreamEntity m_entity;

    /**
     * @param path the encoded path ("" is the base path)
     * @param entity the exported version set, null for segmented imports
     */
    public ImportRequest(String path, StreamEntity entity) {
        super("IMPORT", path);
        m_entity = entity;
    }

    public IRequestEntity getRequestEntity() {
        return m_entity;
    }

    public void setImportOptions(byte options) {
        setHeader("Import-Options", Integer.toString(options & 0xff));
    }

    /** Where in the workspace the version set is imported to. */
    public void setWorkspaceTargetLocation(String targetLocation) {
        setHeader("Workspace-Target-Location", targetLocation);
    }

    /** Announces a blob uploaded in segments for the version set. */
    public void startSegmentedImport(String versionSetID, String segmentCount, String segmentsLength) {
        setSegmentedImport("start", versionSetID, segmentCount, segmentsLength);
    }

    /** Imports the version set from its blob uploaded in segments. */
    public void completeSegmentedImport(String versionSetID, String segmentCount, String segmentsLength) {
        setSegmentedImport("complete", versionSetID, segmentCount, segmentsLength);
    }

    private void setSegmentedImport(String phase, String versionSetID, String segmentCount, String segmentsLength) {
        setHeader("Segmented-Import", phase);
        setHeader("Version-Set-ID", versionSetID);
        setHeader("Segment-Count", segmentCount);
        setHeader("Segments-Length", segmentsLength);
    }

    /** The href of the first resource of the answer, null if there is none. */
    public String getImportedURL() {
        ResourceElement resource = getMultiStatusResource(0);
        return resource == null ? null : resource.getPath();
    }
}
