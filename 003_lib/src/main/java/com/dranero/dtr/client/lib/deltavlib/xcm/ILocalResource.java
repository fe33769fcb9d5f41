package com.dranero.dtr.client.lib.deltavlib.xcm;

/**
 * This resource represents a local copy of an IFolder, an IFile, an IFusion
 * or an IFusionMember object.<br>
 * Local copies of such objects do not have their
 * representation in the repository - hence the name "local".
 * But still, objects of this type have an (unrealized) possibility to
 * become an object that is represented in the repository by being
 * used as source for the creation of a link of this kind
 * within an IActivity.execute().<br>
 * ILocalFile and ILocalFusionMember provide the contents addtionally
 * to a LocalResource (which is generically sufficient for creating collections
 * and fusions).
 *
 * @see com.dranero.dtr.client.lib.deltavlib.IWorkspace
 * @see com.dranero.dtr.client.lib.deltavlib.IActivity
 */
public interface ILocalResource {

    /** Is this object representing a file?
     * @return <code>true</code> if it is,
     *         <code>false</code> otherwise
     */
    public boolean isFile();
    
    /** Is this object representing a collection?
     * @return <code>true</code> if it is a collection,
     *         <code>false</code> otherwise
     */
    public boolean isCollection();
    
    /** Is this object representing a fusion?
     * @return <code>true</code> if it is a fusion,
     *         <code>false</code> otherwise
     */
    public boolean isFusion();
    
    /** Is this object representing a fusion member?
     * @return <code>true</code> if it is a fusion member,
     *         <code>false</code> otherwise
     */
    public boolean isFusionMember();
    
    /** Decoded and canonical representation of filePath.
     * @return decoded filePath or collectionPath (without fusionMembername if given)
     */
    public String getDecodedPath();
    
}
