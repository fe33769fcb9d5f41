package com.dranero.dtr.client.lib.deltavlib.xcm.impl;

import com.dranero.dtr.client.lib.deltavlib.IFile;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.xcm.ILocalFile;

import java.io.InputStream;

/**
 * An in memory representation for a repository file.
 * 
 *
 */
public class LocalFile extends LocalResource implements ILocalFile {
    
    private final String contentType;
    private final InputStream content;
    private final long contentLength;
    
    /**
     * A file from the repository.
     * 
     * @param file the file
     * @param contentStream the content stream
     * @param contentLength the content length
     */
    public LocalFile(IFile file, InputStream contentStream, long contentLength) throws VcmFailure {
        super(file);
        // The content type is read from the repository file after super has copied its path and
        // kind.
        this.contentType = file.getContentType();
        // A missing content type is rejected in both constructors, so getContentType never returns
        // null on a constructed instance.
        if (this.contentType == null) {
            throw new VcmFailure("no content-type for file ["+file.getDecodedPath()+"] found");
        }
        // The stream is stored as given; it is not read or closed here, and contentLength is not
        // compared with it.
        this.content = contentStream;
        this.contentLength = contentLength;
    }
    
    /**
     * A file from the repository that is no element of a fusion.
     * 
     * @param decodedPath the path of this file in the repo (part of the IResource parent class)
     * @param contentStream the content stream
     * @param contentLength the content length
     * @param contentType the type of the content
     */
    public LocalFile(String decodedPath, InputStream contentStream, long contentLength, String contentType) throws VcmFailure {
        // Passes false for isFusionElement, so isFusionMember() returns false for files built this
        // way.
        this(decodedPath, contentStream, contentLength, contentType, false);
    }
    
    
    /**
     * A file from the repository.
     * 
     * @param decodedPath the path of this file in the repo (part of the IResource parent class)
     * @param contentStream the content stream
     * @param contentLength the content length
     * @param contentType the type of the content
     * @param isFusionElement true if this element is an element of a fusion
     */
    public LocalFile(String decodedPath, InputStream contentStream, long contentLength, String contentType, boolean isFusionElement) throws VcmFailure {
        // true marks this as a file, so the base constructor adds no trailing slash.
        // isFusionElement fills the combined fusion flag, which for a file is reported by
        // isFusionMember().
        super(decodedPath, true, isFusionElement);
        this.contentType = contentType;
        if (this.contentType == null) {
            throw new VcmFailure("no content-type for file ["+decodedPath+"] given");
        }
        this.content = contentStream;
        this.contentLength = contentLength;        
    }
    
    public InputStream getContent () {
        return this.content;
    }
    
    public long getContentLength () {
        return this.contentLength;
    }
    
    public String getContentType() {
        return this.contentType;
    }
}
