package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IRequest;
import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.requests.xcm.DiscardRequest;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.IDiscardCommand;

/**
 * Implementation of {@link com.dranero.dtr.client.lib.deltavlib.xcm.IDiscardCommand}.
 */
public class DiscardCommand extends AbstractCommand implements IDiscardCommand
{
  /**
   * The decoded path fields are set only by the String constructors, and the object fields only by
   * the object constructors. The getters prefer the object when it is set.
   */
  private String                 decodedDiscardVersionPath = null;
  private IVersion               discardVersion            = null;
  private String                 decodedDiscardTargetPath  = null;
  private IVersion               discardTarget             = null;
  private String                 decodedActivityPath       = null;
  private IActivity              activity                  = null;
  private String                 decodedTargetWorkspacePath= null;
  private IWorkspace             targetWorkspace           = null;
  private boolean                isUndoDiscard             = false;

  /**
   * Constructs a new discard command. If no target workspace is given,
   * an undo discard command is constructed.
   * 
   * @param commandID            A unique identifier for the command. Must not
   *                             be <code>null</code>.
   * @param path                 The decoded path of the version to discard.
   * @param discardTargetPath    The decoded path of the discard target.
   * @param activityPath         The decoded path of the activity.
   * @param targetWorkspacePath  The decoded path of the target workspace,
   *                             may be <code>null</code>.
   */
  public DiscardCommand(String commandID, String path, String discardTargetPath, String activityPath, String targetWorkspacePath)
  {
    super(commandID);

    decodedDiscardVersionPath = path;
    decodedDiscardTargetPath  = discardTargetPath;
    decodedActivityPath       = activityPath;
    decodedTargetWorkspacePath= targetWorkspacePath;
    // A null target workspace selects an undo discard instead of a discard.
    if( targetWorkspacePath != null )
    {
      // Decoded paths are encoded here, before they go into the request.
      request = createDiscardRequest(Encoder.encodePath(path),
                                    Encoder.encodePath(discardTargetPath),
                                    Encoder.encodePath(activityPath),
                                    Encoder.encodePath(targetWorkspacePath));
    }
    else
    {
      request = createUndoDiscardRequest(Encoder.encodePath(path),
                                    Encoder.encodePath(discardTargetPath),
                                    Encoder.encodePath(activityPath));
    }
  }

  /**
   * Constructs a new discard command. If no target workspace is given,
   * an undo discard command is constructed.
   * 
   * @param commandID          A unique identifier for the command. Must not
   *                           be <code>null</code>.
   * @param version            The version to discard. Must not be <code>null</code>.
   * @param discardTarget      The discard target. Must not be <code>null</code>.
   * @param activity           The activity. Must not be <code>null</code>.
   * @param targetWorkspace    The target workspace, may be <code>null</code>. 
   */
  public DiscardCommand(String commandID, IVersion version, IVersion discardTarget, IActivity activity, IWorkspace targetWorkspace)
  {
    super(commandID);
    // version, discardTarget and activity are required. targetWorkspace may be null and then
    // selects undo discard. The check runs after super(commandID), so the base constructor has
    // already run when the NullPointerException is thrown.
    if( !((version == null) || (discardTarget == null) || (activity == null)) )
    {
      this.discardVersion   = version;
      this.discardTarget    = discardTarget;
      this.targetWorkspace  = targetWorkspace;
      this.activity         = activity;

      if( targetWorkspace != null )
      {
        request = createDiscardRequest(version.getEncodedPath(),
                                       discardTarget.getEncodedPath(),
                                       activity.getEncodedPath(),
                                       targetWorkspace.getEncodedPath());
      }
      else
      {
        request = createUndoDiscardRequest(version.getEncodedPath(),
                                           discardTarget.getEncodedPath(),
                                           activity.getEncodedPath());
      }
    }
    else
    {
      throw new NullPointerException();
    }
  }

  /**
   * Constructs a new undo discard command.
   * 
   * @param commandID          A unique identifier for the command. Must not
   *                           be <code>null</code>.
   * @param path               The decoded path of the version.
   * @param discardTargetPath  The decoded path of the discard target.
   * @param activityPath       The decoded path of the activity. 
   */
  public DiscardCommand(String commandID, String path, String discardTargetPath, String activityPath)
  {
    super(commandID);

    decodedDiscardVersionPath = path;
    decodedDiscardTargetPath  = discardTargetPath;
    decodedActivityPath       = activityPath;
    // This constructor always builds an undo discard request.
    request = createUndoDiscardRequest(Encoder.encodePath(path),
                                       Encoder.encodePath(discardTargetPath),
                                       Encoder.encodePath(activityPath));
  }

  /**
   * Constructs a new undo discard command.
   * 
   * @param commandID          A unique identifier for the command. Must not
   *                           be <code>null</code>.
   * @param version            The version. Must not be <code>null</code>.
   * @param discardTarget      The discard target. Must not be <code>null</code>.
   * @param activity           The activity. Must not be <code>null</code>. 
   */
  public DiscardCommand(String commandID, IVersion version, IVersion discardTarget, IActivity activity)
  {
    super(commandID);
    if( !((version == null) || (discardTarget == null) || (activity == null)) )
    {
      this.discardVersion  = version;
      this.discardTarget   = discardTarget;
      this.activity        = activity;
      // Always an undo discard. No target workspace is taken.
      request = createUndoDiscardRequest(version.getEncodedPath(),
                                         discardTarget.getEncodedPath(),
                                         activity.getEncodedPath());
    }
    else
    {
      throw new NullPointerException();
    }
  }

  /**
   * Creates a discard request.
   * 
   * @param path                 The encoded path of the version to discard.
   * @param discardTargetPath    The encoded path of the discard target.
   * @param activityPath         The encoded path of the activity.
   * @param targetWorkspacePath  The encoded path of the target workspace.
   * 
   * @return The request object.
   */
  private IRequest createDiscardRequest(String path,
                                        String discardTargetPath, 
                                        String activityPath,
                                        String targetWorkspacePath)
  {
    DiscardRequest request = new DiscardRequest(path,
                                                discardTargetPath,
                                                activityPath,targetWorkspacePath);
    return request;
  }
  
  /**
   * Creates an undo discard request.
   * 
   * @param versionPath        The encoded path of the version.
   * @param discardTargetPath  The encoded path of the discard target.
   * @param activityPath       The encoded path of the activity.
   * 
   * @return The request object.
   */
  private IRequest createUndoDiscardRequest(String versionPath,
                                            String discardTargetPath, String activityPath)
  {
    // Set as a side effect of building the request. Commands built through createDiscardRequest
    // keep the default false.
    isUndoDiscard = true;
    DiscardRequest request = new DiscardRequest(versionPath,
                                                discardTargetPath, activityPath,null); 
    
    // Marks the request as an undo discard rather than a discard.
    request.undoDiscard();
    return request;
  }

  /*
   * @see com.dranero.dtr.client.lib.deltavlib.impl.AbstractCommand#getCommandResponse(com.dranero.dtr.client.lib.protocol.IResponse, com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier)
   */
  protected ICommandResponse getCommandResponse(IResponse response,final IConnectionIdentifier connectionIdentifier)
  {
    // Building the DiscardResponse makes this command drop its references to the HTTP request and
    // response.
    return new DiscardResponse(this, response, connectionIdentifier);
  }

  /*
   * (non-Javadoc)
   * @see com.dranero.dtr.client.lib.deltavlib.xcm.IDiscardCommand#isUndoDiscard()
   */
  public boolean isUndoDiscard()
  {
    return this.isUndoDiscard;
  }

  /*
   * (non-Javadoc)
   * @see com.dranero.dtr.client.lib.deltavlib.xcm.IDiscardCommand#getDecodedDiscardVersionPath()
   */
  public String getDecodedDiscardVersionPath()
  {
    // The object path takes precedence. The stored decoded path is only set by the String
    // constructors.
    if( discardVersion != null )
    {
      return discardVersion.getDecodedPath(); 
    }
    return this.decodedDiscardVersionPath;
  }
  
  /**
   * Null when the command was built from path strings.
   */
  public IVersion getDiscardVersion()
  {
	  return this.discardVersion;
  }

  /*
   * (non-Javadoc)
   * @see com.dranero.dtr.client.lib.deltavlib.xcm.IDiscardCommand#getDecodedDiscardTargetPath()
   */
  public String getDecodedDiscardTargetPath()
  {
    if( discardTarget != null )
    {
      return discardTarget.getDecodedPath(); 
    }
    return decodedDiscardTargetPath;
  }

  /**
   * Null when the command was built from path strings.
   */
  public IVersion getDiscardTarget()
  {
	  return this.discardTarget;
  }

  /*
   * (non-Javadoc)
   * @see com.dranero.dtr.client.lib.deltavlib.xcm.IDiscardCommand#getDecodedActivityPath()
   */
  public String getDecodedActivityPath()
  {
    if( activity != null )
    {
      return activity.getDecodedPath(); 
    }
    return decodedActivityPath;
  }
  
  /**
   * Null when the command was built from path strings.
   */
  public IActivity getActivity()
  {
	  return this.activity;
  }

  /*
   * (non-Javadoc)
   * @see com.dranero.dtr.client.lib.deltavlib.xcm.IDiscardCommand#getDecodedTargetWorkspacePath()
   */
  public String getDecodedTargetWorkspacePath()
  {
    if( targetWorkspace != null )
    {
      return targetWorkspace.getDecodedPath(); 
    }
    return decodedTargetWorkspacePath;
  }

  /**
   * Null for undo discards and for commands built from path strings.
   */
  public IWorkspace getTargetWorkspace()
  {
	  return this.targetWorkspace;
  }
    
}
