package com.dranero.dtr.client.lib.protocol.requests.xcm;

import com.dranero.dtr.client.lib.protocol.requests.XMLRequest;
import com.dranero.dtr.client.lib.protocol.requests.XMLWriter;

/**
 * EXPORT of a version set, its options as headers (no body): Export-Mode (1 normal, 2 with
 * history, 8 relocation), Allow-Segmented-Export (true|false), Relocation-Repository-ID. The
 * answer 200 carries the exported blob as body, or, for a segmented export, no blob and the
 * header working-propagatable-id. An error answer may carry a DAV:error body (see parse).
 */
public class ExportRequest extends XMLRequest {

    public ExportRequest(String path) {
        super("EXPORT", path);
    }

    public void setExportMode(int mode) {
        setHeader("Export-Mode", Integer.toString(mode));
    }

    /** Whether the server may answer with a blob to be fetched in segments. */
    public void setAllowSegmentedExport(boolean allow) {
        setHeader("Allow-Segmented-Export", Boolean.toString(allow));
    }

    /** The repository the export is relocated to. */
    public void setRelocationRepositoryID(String repositoryID) {
        setHeader("Relocation-Repository-ID", repositoryID);
    }

    /** The header form has no body. */
    protected void writeBody(XMLWriter writer) {
    }
}
