/*
 * Represents a version set resource on top of BaseResource, with four jobs: exporting it over a
 * connection, reading and writing its one-time propagation request id, and integrating it into a
 * workspace by running a command through CommandFactory. The setter checks the id's length locally
 * before the server is asked, and rewraps server failures with context. Each getAs... conversion
 * returns null and each is... check returns false, so a version set never presents itself as
 * another resource kind.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IFile;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.connection.impl.ConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.factory.CommandFactory;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.IExportable;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegrateCollision;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegrateOptions;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegrateResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSet;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroup;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroupElement;
import com.dranero.dtr.client.lib.deltavlib.xcm.PropagationException;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;

public class VersionSet extends BaseResource implements IVersionSet  {

	/**
	 * Upper bound on the request id's length, checked by setPropagationRequestId before any server
	 * call; an id of exactly 80 characters passes.
	 */
	private static final int PROPAGATION_REQUEST_ID_MAX_LENGTH = 80;
	/**
	 * Builds a version set from an already constructed BaseResource, handing it to the superclass
	 * unchanged.
	 */
	public VersionSet(BaseResource r)
  {
    super(r);
  }
  
  /**
   * The path goes to the BaseResource constructor, which declares InvalidPathException for a path
   * it rejects.
   */
  public VersionSet(IConnectionIdentifier connectionID, String path) throws InvalidPathException
  {
    super(connectionID, path);
  }

	public IExportable export (int pvcIdInized) throws VcmFailure {
		// Wraps the bare integer in a ConnectionIdentifier whose two other fields are null, then
		// takes the same path as the identifier overload.
		return export(new ConnectionIdentifier(pvcIdInized, null, null));
	}

	public IExportable export ( IConnectionIdentifier id ) throws VcmFailure {
		return new Exportable( id, this );
	}

  /**
   * This method will indicate, if a propagatable has been already propagated.
   * 
   * @return The propagation request id
   * @throws VcmFailure
   */
  public String getPropagationRequestId() throws VcmFailure 
  {
    return getPropertyStringValue(XCM.VSET_PROPAGATION_REQ_ID);
  }

  /**
   * Attaches the specified propagation request id to this propagatable. After that, {@link #getPropagationRequestId()} will
   * return requestId.
   *  
   * @param propagationRequestId The propagation request id to be used for undo-operations (at most 80 characters). 
   * @throws PropagationException If the specified propagation request id is longer than 80 characters
   * @throws VcmFailure if the property could not be set, e.g. because this propagatable was already propagated
   */
  public void setPropagationRequestId(String propagationRequestId) throws VcmFailure 
  {
    // The message prefix is built first so that the length error and the server error share the
    // same context text.
    String errorBase = "Setting of " + XCM.VSET_PROPAGATION_REQ_ID.localName + " = " 
                          + PropagationUtil.quote(propagationRequestId) + " for propagatable " + getXCMObjectId() + " failed";
    
    // For example, an 81-character id stops here with "String too long: 81 instead of max. 80
    // characters", and no property write is attempted.
    if(propagationRequestId.length() > PROPAGATION_REQUEST_ID_MAX_LENGTH)
    {
      throw new PropagationException(errorBase + ". String too long: " + propagationRequestId.length() + " instead of max. " + PROPAGATION_REQUEST_ID_MAX_LENGTH + " characters");
    }
    
    try 
    {
      setProperty(XCM.VSET_PROPAGATION_REQ_ID, propagationRequestId);
    } catch(VcmFailure e) 
    {
      // A 409 status means the property already holds a value; the current value is fetched with
      // another read so the message can show it.
      if (e.getStatusCode() == 409) { // conflict
        errorBase = errorBase + ". " + XCM.VSET_PROPAGATION_REQ_ID.qualifiedName + " can only be set once, but was already set to value \"" + getPropagationRequestId() + "\"";
      }
      // Every server failure is rethrown as a new VcmFailure carrying the context text, with the
      // original attached as the cause.
      throw new VcmFailure(errorBase, e);
    }
  }  

  @Override
  protected IPropertyNameIterator getInitialPropertyNames() 
  {
    // Initial property names are looked up by the IVersionSet interface rather than this concrete
    // class.
    return getInitialPropertyNames(IVersionSet.class);
  }

	public ICollection getAsCollection () throws VcmFailure {
		return null;
	}

	public com.dranero.dtr.client.lib.deltavlib.IFusion getAsFusion()
			throws VcmFailure {
		return null;
	}

	public com.dranero.dtr.client.lib.deltavlib.IFusionMember getAsFusionMember()
			throws VcmFailure {
		return null;
	}

	public IFile getAsFile () throws VcmFailure {
		return null;
	}

	public IVersionControlledResource getAsVersionControlled ()
		throws VcmFailure {
		return null;
	}

	public IIntegrateCollision[] integrate(IWorkspace rw) throws VcmFailure {
		// Shorthand for integrating with no options and on no one's behalf.
		return integrate ( rw, null );
	}

	public IIntegrateCollision[] integrate ( IWorkspace rw, IIntegrateOptions io )
		throws VcmFailure {
        return integrate(rw, io, null);
    }
    
    public IIntegrateCollision[] integrate ( IWorkspace rw, IIntegrateOptions io, String behalfOf )
            throws VcmFailure {
        if (rw == null) {
            // Checked before the command is built, so a null workspace never reaches
            // CommandFactory.
            throw new NullPointerException("null workspace");
        }
        
        ICommand cmd = CommandFactory.createIntegrateCommand(rw, this, io);
        cmd.setExecuteOnBehalfOf(behalfOf);
        // Runs on this version set's own connection, not the workspace's, and casts the reply to
        // an integrate response.
        IIntegrateResponse resp = (IIntegrateResponse) cmd
                .checkedExecute(getConnectionIdentifier());
    
        return resp.getCollisions();
	}

	
	public IVersionSetGroup getAsVersionSetGroup() throws VcmFailure {
		return null;
	}

	public boolean isVersionSetGroup() throws VcmFailure {
		return false;
	}

	public IVersionSetGroupElement getAsVersionSetGroupElement() throws VcmFailure {
		return null;
	}

	public boolean isVersionSetGroupElement() throws VcmFailure {
		return false;
	}
}
