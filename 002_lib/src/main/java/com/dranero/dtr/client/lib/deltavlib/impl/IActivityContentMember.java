/*
 * Declares a resource inside an activity that can be asked whether it is a created, checked-out or
 * closed member, and returned as the matching typed view; every call can fail with VcmFailure.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.xcm.IClosedResource;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreatedResource;

interface IActivityContentMember extends IResource {
    boolean isCreatedMember() throws VcmFailure;
    boolean isCheckedOutMember() throws VcmFailure;
    boolean isClosedMember() throws VcmFailure;
    ICheckedOutResource getMemberAsCheckedOut() throws VcmFailure;
    ICreatedResource getMemberAsCreated() throws VcmFailure;
    IClosedResource getMemberAsClosed() throws VcmFailure;

}
