package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;

/**
 * Workspace with XCM additions. It builds implicit version set groups from a range of ISNs, and
 * the two overloads differ only in how they name the connection. Both ends of the range are
 * included, so firstVsIsn 10 and lastVsIsn 14 cover at most the version sets with ISNs 10 through
 * 14. The call only builds the object representation; no group exists on the server because of it.
 * externalState may be null, which IVersionSetGroup treats as undefined.
 */
public interface IXcmWorkspace extends IWorkspace {

    /**
     * Returns a representation for an ImplicitVSGroup in a persistent style.
     * This only creates the object representation, it is NOT a resource creation.
     *
     * @param connectionID ID of the connection that should be used for this resource
     * @param path 	The path of the resource.
     * @param myWSName 	Name of the group
     * @param groupType the type of this new group (PROHIBIT or NOTIFY)
     * @param initialOpenState the initial state of this new group (open or closed)
     * @param externalState the external state of this group
     * @param firstVsIsn 	ISN of the first VS to be included in this group
     * @param lastVsIsn  ISN of the last VS to be included in this group
     * @return a Java representation for an ImplicitVersionSetGroup in a persistent style
     * @throws VcmFailure
     */

    public IImplicitVersionSetGroup createImplicitVersionSetGroup(
                                                        int connectionID, String path,
                                                        String myWSName,
                                                        VersionSetGroupType groupType,
                                                        VersionSetGroupState initialOpenState,
                                                        Integer externalState,
                                                        int firstVsIsn,
                                                        int lastVsIsn)
            throws VcmFailure;

    /**
     * Returns a representation for an ImplicitVSGroup in a persistent style.
     * This only creates the object representation, it is NOT a resource creation.
     *
     * @param cid  identifier of the connection that should be used for this resource
     * @param path 	The path of the resource.
     * @param myWSName 	Name of the group
     * @param groupType the type of this new group (PROHIBIT or NOTIFY)
     * @param initialOpenState the initial state of this new group (open or closed)
     * @param externalState the external state of this group
     * @param firstVsIsn 	ISN of the first VS to be included in this group
     * @param lastVsIsn  ISN of the last VS to be included in this group
     * @return a Java representation for an ImplicitVersionSetGroup in a persistent style
     * @throws VcmFailure
     */

    public IImplicitVersionSetGroup createImplicitVersionSetGroup(IConnectionIdentifier cid, 
                                                        String path,
                                                        String myWSName,
                                                        VersionSetGroupType groupType,
                                                        VersionSetGroupState initialOpenState,
                                                        Integer externalState,
                                                        int firstVsIsn,
                                                        int lastVsIsn)
            throws VcmFailure;

}
