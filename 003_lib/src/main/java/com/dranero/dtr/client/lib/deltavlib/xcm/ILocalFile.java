package com.dranero.dtr.client.lib.deltavlib.xcm;

import java.io.InputStream;

/**
 * LocalFile represents a local copy of an IFile object or an
 * IFusionMember object.<br>
 * Local copies of both kinds of such objects do not have their
 * representation in the repository - hence the name "local".
 * But still, objects of this type have an (unrealized) possibility to
 * become an object that is represented in the repository by being
 * used as source for the creation of an IVersion object during an
 * IActivity.execute().
 *
 * @see com.dranero.dtr.client.lib.deltavlib.IWorkspace
 * @see com.dranero.dtr.client.lib.deltavlib.IActivity
 */
public interface ILocalFile extends ILocalResource {

    /** Get the contents of this file.
     * @return streamed contents of this file
     */
    public InputStream getContent();

    /** Get the content-length value of this file if it is given explicitly.
     * @return given length in bytes or -1 if not known
     */
    public long getContentLength();

    /** Get the content-type header value of this file if it is given explicitly.
     * @return given mimetype or "unknown/mimetype" if not known
     */
    public String getContentType();

}
