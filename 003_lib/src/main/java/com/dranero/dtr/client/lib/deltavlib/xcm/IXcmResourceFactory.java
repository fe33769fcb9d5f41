package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IFusion;
import com.dranero.dtr.client.lib.deltavlib.IFusionMember;
import com.dranero.dtr.client.lib.deltavlib.IPropagationListCollection;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;

/**
 * Provides XCM-specific  methods to create Java representations for resources
 * in non-persistent style. In this interface, methods to create the following
 * are defined:
 * <ul>
 *  <li>Workspace</li>
 *  <li>VersionSetGroup</li>
 *  <li>VersionSetGroupElement</li>
 *  <li>Fusion</li>
 *  <li>FusionMember</li>
 *  <li>PropagationListCollection</li>
 * </ul>
 * Additionally, this factory inherits the base methods from <code>IResourceFactory</code>.
 *
 */
public interface IXcmResourceFactory extends IResourceFactory {
    /**
     * Returns a representation for a Workspace in a non persistent style without
     * specifying the encoding of provided path. Default encoding scheme will be used.
     *
     * Only the IRI path information is used for resource creation. Annotated IRIs
     * will be stripped off (i.e. ";vers=").
     *
     * @param connectionID ID of the connection that should be used for this resource
     * @param path String representing a non persistent workspace
     * @return A representation for a Workspace in a non persistent style
     * @throws VcmFailure
     */
    public IXcmWorkspace createXcmWorkspace( int connectionID, String path )
    throws VcmFailure;

    /**
     * Returns a representation for a Workspace in a non persistent style without
     * specifying the encoding of provided path. Default encoding scheme will be used.
     *
     * Only the IRI path information is used for resource creation. Annotated IRIs
     * will be stripped off (i.e. ";vers=").
     *
     * @param cid  identifier of the connection that should be used for this resource
     * @param path String representing a non persistent workspace
     * @return A representation for a Workspace in a non persistent style
     * @throws VcmFailure
     */
    public IXcmWorkspace createXcmWorkspace( IConnectionIdentifier cid, String path )
    throws VcmFailure;

    /**
     * Returns a representation for a Workspace in a non persistent style
     * specifying the encoding of provided path.
     *
     * Only the IRI path information is used for resource creation. Annotated IRIs
     * will be stripped off (i.e. ";vers=").
     *
     * @param connectionID ID of the connection that should be used for this resource
     * @param path String representing a non persistent workspace
     * @param encodingFlag encoding scheme used for provided path
     * @return A representation for a Workspace in a non persistent style
     * @throws VcmFailure
     */
    public IXcmWorkspace createXcmWorkspace( int connectionID,
                                             String path,
                                             PathEncodingFlag encodingFlag )
            throws VcmFailure;

    /**
     * Returns a representation for a Workspace in a non persistent style
     * specifying the encoding of provided path.
     *
     * Only the IRI path information is used for resource creation. Annotated IRIs
     * will be stripped off (i.e. ";vers=").
     *
     * @param cid  identifier of the connection that should be used for this resource
     * @param path String representing a non persistent workspace
     * @param encodingFlag encoding scheme used for provided path
     * @return A representation for a Workspace in a non persistent style
     * @throws VcmFailure
     */
    public IXcmWorkspace createXcmWorkspace( IConnectionIdentifier cid,
                                             String path,
                                             PathEncodingFlag encodingFlag )
            throws VcmFailure;

    /**
     * Returns a representation for a VersionSetGroup in a non persistent style
     * without specifying the encoding of the path. The
     * default encoding scheme will be used to encode the given path
     *
     * @param connectionID ID of the connection that should be used for this resource
     * @param path
     * @return A representation for a VersionSetGroup in a non persistent style
     * @throws VcmFailure
     */
    public IVersionSetGroup createVersionSetGroup( int connectionID, String path )
    throws VcmFailure;

    /**
     * Returns a representation for a VersionSetGroup in a non persistent style
     * without specifying the encoding of the path. The
     * default encoding scheme will be used to encode the given path
     *
     * @param cid  identifier of the connection that should be used for this resource
     * @param path
     * @return A representation for a VersionSetGroup in a non persistent style
     * @throws VcmFailure
     */
    public IVersionSetGroup createVersionSetGroup( IConnectionIdentifier cid, String path )
    throws VcmFailure;

    /**
     * Returns a representation for a VersionSetGroupElement in a non persistent
     * style without specifying the encoding of the path. The
     * default encoding scheme will be used to encode the given path
     *
     * @param connectionID ID of the connection that should be used for this resource
     * @param path
     * @return A representation for a VersionSetGroupElement in a non persistent style
     * @throws VcmFailure
     */
    public IVersionSetGroupElement createVersionSetGroupElement( int connectionID, String path )
    throws VcmFailure;

    /**
     * Returns a representation for a VersionSetGroupElement in a non persistent
     * style without specifying the encoding of the path. The
     * default encoding scheme will be used to encode the given path
     *
     * @param cid  identifier of the connection that should be used for this resource
     * @param path
     * @return A representation for a VersionSetGroupElement in a non persistent style
     * @throws VcmFailure
     */
    public IVersionSetGroupElement createVersionSetGroupElement( IConnectionIdentifier cid, String path )
    throws VcmFailure;


    /**
     * Returns a representation for a Fusion in a non persistent
     * style specifying the encoding of the path.
     *
     * @param connectionID ID of the connection that should be used for this resource
     * @param path
     * @param encodingFlag
     * @return A representation for a Fusion in a non persistent style
     * @throws VcmFailure
     */
    public IFusion createFusion( int connectionID, String path, PathEncodingFlag encodingFlag )
    throws VcmFailure;

    /**
     * Returns a representation for a Fusion in a non persistent
     * style specifying the encoding of the path.
     *
     * @param cid identifier of the connection that should be used for this resource
     * @param path
     * @param encodingFlag
     * @return A representation for a Fusion in a non persistent style
     * @throws VcmFailure
     */
    public IFusion createFusion( IConnectionIdentifier cid, String path, PathEncodingFlag encodingFlag )
    throws VcmFailure;


    /**
     * Returns a representation for a FusionMember in a non persistent
     * style specifying the encoding of the path.
     *
     * @param connectionID ID of the connection that should be used for this resource
     * @param path
     * @param encodingFlag
     * @return A representation for a FusionMember in a non persistent style
     * @throws VcmFailure
     */
    public IFusionMember createFusionMember( int connectionID, String path, PathEncodingFlag encodingFlag ) throws VcmFailure;

    /**
     * Returns a representation for a FusionMember in a non persistent
     * style specifying the encoding of the path.
     *
     * @param cid identifier of the connection that should be used for this resource
     * @param path
     * @param encodingFlag
     * @return A representation for a FusionMember in a non persistent style
     * @throws VcmFailure
     */
    public IFusionMember createFusionMember( IConnectionIdentifier cid, String path, PathEncodingFlag encodingFlag )
    throws VcmFailure;

    /**
     * Returns a representation for a PropagationListCollection in a non
     * persistent style whithout specifying any path encoding scheme.
     *
     * Only the IRI path information is used for resource creation. Annotated IRIs
     * will be stripped off (i.e. ";vers=").
     *
     * @param connectionID ID of the connection that should be used for this resource
     * @param path
     * @return A representation for a PropagationListCollection in a non
     * persistent style
     * @throws VcmFailure
     */
    public IPropagationListCollection createPropagationListCollection( int connectionID, String path )
    throws VcmFailure;

    /**
     * Returns a representation for a PropagationListCollection in a non
     * persistent style whithout specifying any path encoding scheme.
     *
     * Only the IRI path information is used for resource creation. Annotated IRIs
     * will be stripped off (i.e. ";vers=").
     *
     * @param cid  identifier of the connection that should be used for this resource
     * @param path
     * @return A representation for a PropagationListCollection in a non
     * persistent style
     * @throws VcmFailure
     */
    public IPropagationListCollection createPropagationListCollection( IConnectionIdentifier cid, String path )
    throws VcmFailure;

    /**
     * Returns a representation for a PropagationListCollection in a non
     * persistent style specifying the encoding scheme used to transform the
     * path into URI format.
     *
     * Only the IRI path information is used for resource creation. Annotated IRIs
     * will be stripped off (i.e. ";vers=").
     *
     * @param connectionID ID of the connection that should be used for this resource
     * @param path string containing a PropagationListCollection path
     * @param encodingFlag path encoding flag specify the path encoding scheme
     * @return A representation for a PropagationListCollection in a non
     * persistent style
     * @throws VcmFailure
     */
    public IPropagationListCollection createPropagationListCollection( int connectionID, String path, PathEncodingFlag encodingFlag) throws VcmFailure;

    /**
     * Returns a representation for a PropagationListCollection in a non
     * persistent style specifying the encoding scheme used to transform the
     * path into URI format.
     *
     * Only the IRI path information is used for resource creation. Annotated IRIs
     * will be stripped off (i.e. ";vers=").
     *
     * @param cid  identifier of the connection that should be used for this resource
     * @param path string containing a PropagationListCollection path
     * @param encodingFlag path encoding flag specify the path encoding scheme
     * @return A representation for a PropagationListCollection in a non
     * persistent style
     * @throws VcmFailure
     */
    public IPropagationListCollection createPropagationListCollection( IConnectionIdentifier cid, String path, PathEncodingFlag encodingFlag) throws VcmFailure;

}
