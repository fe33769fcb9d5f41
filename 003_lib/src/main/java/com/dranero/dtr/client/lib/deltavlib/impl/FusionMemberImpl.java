/*
 * Implements a single fusion member, a file-like resource whose fusion is read from its fusion
 * property. The operation-type property drives the state queries: any assigned value marks the
 * member modified, and CREATE makes it a created resource that can be wrapped as a working
 * resource. forceRemove reverts and then deletes the member within one transactional command
 * group. The type checks report a versioned fusion member and never a fusion.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.EOperationType;
import com.dranero.dtr.client.lib.deltavlib.IFusion;
import com.dranero.dtr.client.lib.deltavlib.IFusionMember;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.factory.CommandFactory;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.xcm.EDepth;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandGroup;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreatedResource;
import com.dranero.dtr.client.lib.deltavlib.xcm.IMacro;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;

public class FusionMemberImpl extends FileImpl implements IFusionMember {
	
	
	public FusionMemberImpl(BaseResource base) {
		super(base);
	}

	
	/**
	 * @param connectionId
	 * @param path resource path
	 * @throws InvalidPathException
	 */
	public FusionMemberImpl(IConnectionIdentifier connectionId, String path) throws InvalidPathException {
		super(connectionId, path);
	}
	

	/** @see com.dranero.dtr.client.lib.deltavlib.IFusionMember#getFusion() */
	public IFusion getFusion() throws VcmFailure {
		// Resolves the fusion property as a fusion resource; members returned by FusionImpl have
		// this property set locally to that fusion.
		return (IFusion)getResource(XCM.FUSION, ResourceMetaClass.MC_FUSION);
	}
	
	
    /** @see com.dranero.dtr.client.lib.deltavlib.IFusionMember#getPathRelativeToFusion() */
    public String getPathRelativeToFusion() throws VcmFailure {
        
        // Cuts the fusion's XCM path off the front of this member's XCM path by length and
        // prefixes the rest with "./". This assumes this member's path is at least as long as the
        // fusion's; otherwise substring throws StringIndexOutOfBoundsException.
        return new StringBuffer().append("./").append(getXCMPath().substring(getFusion().getXCMPath().length())).toString();
    }



	/** A member counts as modified when an xcm:operation-type value is assigned to it.
	 * @see com.dranero.dtr.client.lib.deltavlib.IFusionMember#isModified() */
	public boolean isModified() throws VcmFailure {
		// Both a missing property and a property with no value count as unmodified.
		IProperty proxy = getProperty(XCM.OPERATION_TYPE.qualifiedName);
		return proxy != null && proxy.getValue() != null;
	}
	

    /** xcm:operation-type property accessor.
     * @return the assigned operation-type or null if the operation-type is undefined.
     * @see com.dranero.dtr.client.lib.deltavlib.IFusionMember#getOperationType() */
    public EOperationType getOperationType() throws VcmFailure {
        IProperty proxy = getProperty(XCM.OPERATION_TYPE.qualifiedName);
        // Only a missing property gives null here; a property that exists is always passed to
        // EOperationType.parse, whatever its value.
        return proxy != null ? EOperationType.parse(proxy.getValue()) : null;
    }


	/**
	 * 
	 * @throws VcmFailure
	 * @see com.dranero.dtr.client.lib.deltavlib.IFusionMember#forceRemove()
	 */
	public void forceRemove() throws VcmFailure {
		
		// The listener collects the outcome of the macro, which execute alone does not report.
		DefaultMacroListener macroListener = new DefaultMacroListener();
		IMacro macro = CommandFactory.createMacro(macroListener, CommandFactory.createMacroOptions(), this.getConnectionIdentifier());
		
		// The group is transactional, so the revert and delete below are executed as one group.
		ICommandGroup commandGroup = macro.createTransactionalCommandGroup();
		
		// A member that reports itself as a collection is reverted to infinite depth, otherwise
		// only at depth 0.
		if (this.isCollection())
			commandGroup.addCommand(CommandFactory.createRevertCommand(this, EDepth.DEPTH_INFINITY));
		else
			commandGroup.addCommand(CommandFactory.createRevertCommand(this, EDepth.DEPTH_0));
		
		// Delete is added after revert, so pending changes are undone before the member is
		// removed.
		commandGroup.addCommand(CommandFactory.createDeleteCommand(this));
		
		macro.execute();
		
		// A failure recorded by the listener is rethrown here; without this check a failed removal
		// would pass silently.
		if (!macroListener.succesful())
			throw macroListener.getVcmFailure();
		
	}


    /** the initial properties for this meta class */
    protected IPropertyNameIterator getInitialPropertyNames() {        
        return getInitialPropertyNames(IFusionMember.class);
    }
    
    
    /* convenience methods */
	
	/** @see com.dranero.dtr.client.lib.deltavlib.IResource#isFusion() */
	public boolean isFusion() {
		return false;
	}


	/** @see com.dranero.dtr.client.lib.deltavlib.IResource#getAsFusion() */
	public IFusion getAsFusion() {
		return null;
	}


	/** @see com.dranero.dtr.client.lib.deltavlib.IResource#isFusionMember() */
	public boolean isFusionMember() {
		return true;
	}


	/** @see com.dranero.dtr.client.lib.deltavlib.IResource#getAsFusionMember() */
	public IFusionMember getAsFusionMember() {
		return this;
	}


	/** @see com.dranero.dtr.client.lib.deltavlib.IResource#isVersioned() */
	public boolean isVersioned() {
		return true;
	}

	
	/** @see com.dranero.dtr.client.lib.deltavlib.IResource#getAsVersionControlled() */
	public IVersionControlledResource getAsVersionControlled() throws VcmFailure {
		// Each call returns a new version-controlled wrapper around this member.
		return new VersionControlledFusionMemberImpl(this);
	}


    /** @see com.dranero.dtr.client.lib.deltavlib.IResource#isCreatedResource() */
    public boolean isCreatedResource() throws VcmFailure {
        EOperationType operationType = getOperationType(); 
        // Only the CREATE operation type makes this a created resource; other operation types and
        // a missing one do not.
        return (operationType != null && operationType.equals(EOperationType.CREATE));
    }
   
    
    /** @see com.dranero.dtr.client.lib.deltavlib.IResource#getAsCreatedResource() */
    public ICreatedResource getAsCreatedResource() throws VcmFailure {
        // The working-resource wrapper is built only for created members, and every other member
        // gets null.
        return isCreatedResource() ? new WorkingResourceImpl(this) : null;
    }
}
