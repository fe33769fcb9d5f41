package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IFile;
import com.dranero.dtr.client.lib.deltavlib.IFusion;
import com.dranero.dtr.client.lib.deltavlib.IFusionMember;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.factory.CommandFactory;
import com.dranero.dtr.client.lib.deltavlib.factory.DefaultPropertyManagerAccess;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityContent;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICheckoutCommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandGroup;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandVariable;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreatedResource;
import com.dranero.dtr.client.lib.deltavlib.xcm.IExpandPropertyReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.IInitializedResourceCallback;
import com.dranero.dtr.client.lib.deltavlib.xcm.ILocalFile;
import com.dranero.dtr.client.lib.deltavlib.xcm.ILocalResource;
import com.dranero.dtr.client.lib.deltavlib.xcm.IMacro;
import com.dranero.dtr.client.lib.deltavlib.xcm.ITransactionResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCMFactoryManager;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * The MassOperationMacro is a specialized macro class for operations on a larger
 * collection of resources so that communication with the server is minimized.
 */
public class MassOperationMacro extends Macro implements IMacro
{  
  // cache all container paths in order to set the correct working resource when a 
  // new resource should be added for addition as well
    
  /**  
   * save all working resources in a HashMap in order to create the correct 
   * callback afterwards
   */
  private HashMap workingResources = new HashMap();
  
  /**
   * contains all created resources on server side 
   */
  private LinkedList createdResources = new LinkedList();

  /**
   * the current working resource path for the mass operation macro
   */
  private CachedPath currentWorkingResource = null;
  
  /**
   * to sort all callbacks out which are not created or checked out is to be done
   */
  private boolean filteredCallbacks = true;
  
  /**
   * activity for this mass operation
   */
  private IActivity activity = null;

  /**
   * the current mode for this mass operation
   */
  private EMassOperationType massOperationType = null;

  /** Create a MassOperationMacro with a DefaultMacroListener and options with stopOnFailure set
   *
   * @param  massOperationType  instance of enum EMassOperationType describing 
   * the operations which should be done with this mass operation macro
   * @param   connectionIdentifier   connection to the server
   * @throws  VcmFailure
   * @see  com.dranero.dtr.client.lib.deltavlib.ConnectionFactory
   * @see  com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier
   * @see  com.dranero.dtr.client.lib.deltavlib.xcm.IMacro#execute()
   */
  public MassOperationMacro(
    IConnectionIdentifier connectionIdentifier,
    EMassOperationType massOperationType,
    IActivity activity
  ) throws VcmFailure
  {
    // This constructor uses stopOnFailure options and leaves filteredCallbacks at true, so only
    // resources added through this macro reach the callbacks.
    super(new DefaultMacroListener(), 
          CommandFactory.createMacroOptions().stopOnFailure(), 
          connectionIdentifier);
    this.massOperationType = massOperationType;
    this.activity = activity;
    
    keepCommandGroups = false;
  }

  /**
   * Create a MassOperationMacro with a DefaultMacroListener, default options, the given activity and
   * a connection to a server
   *
   * @param   connectionIdentifier   connection to the server
   * @param  massOperationType  instance of enum EMassOperationType describing 
   * the operations which should be done with this mass operation macro
   * @param  filteredCallbacks  whether only resources of this mass operation are passed to callbacks
   * @throws  VcmFailure
   * @see  com.dranero.dtr.client.lib.deltavlib.ConnectionFactory
   * @see  com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier
   * @see  com.dranero.dtr.client.lib.deltavlib.xcm.IMacro#execute()
   */
  public MassOperationMacro(
    IConnectionIdentifier connectionIdentifier,
    EMassOperationType massOperationType,
    IActivity activity,
    boolean filteredCallbacks
  ) throws VcmFailure
  {
    // Unlike the other constructor, this one uses default macro options rather than stopOnFailure.
    super(new DefaultMacroListener(), 
          CommandFactory.createMacroOptions(), 
          connectionIdentifier);
    keepCommandGroups = false;
    this.massOperationType = massOperationType;
    this.activity = activity;
    // When false, neither workingResources nor createdResources is filled. Callbacks then get
    // every activity member, and rollback finds nothing to delete.
    this.filteredCallbacks = filteredCallbacks;
  }

  /**
   * Adds the resources of the iterator with the default checkout options.
   * 
   * @param resourceIterator
   * @throws VcmFailure
   */
  public void addMassOperation(
    Iterator resourceIterator
  ) throws VcmFailure
  {
    addMassOperation(
      resourceIterator,
      2);
  }

  /**
   * Adds a command group to the mass operation macro.
   * Settings a resource creates a corresponding server side command
   * and collects all working resources for checkout commands.
   *   
   * @param resourceIterator
   * @param checkoutOptions
   * @throws VcmFailure
   */
  public void addMassOperation(
    Iterator resourceIterator,
    int  checkoutOptions
  ) throws VcmFailure
  {
    // A null iterator adds nothing and raises no error.
    if (resourceIterator != null)
    {
      ICommandGroup transaction = null;
      
      while (resourceIterator.hasNext())
      {
        Object resource = resourceIterator.next();

        if (resource instanceof ILocalFile)
        {
          // Local files and collections reuse the current group, so they join the transaction of
          // the last checkout. That group also holds the working resource variable whose
          // placeholder their paths may refer to.
          transaction = (transaction != null ? transaction : createTransactionalCommandGroup());

          ILocalFile localFile = (ILocalFile)resource;
          
          // The second path is the target with the parent working resource replaced by its
          // placeholder. If no checkout matches, it is the unchanged decoded path.
          transaction.addCommand(
            CommandFactory.createSetContentCommand(
              localFile.getDecodedPath(), 
              replaceTheWorkingResourcePathWithThePlaceholderForTheWorkingResource(
                localFile.getDecodedPath()), 
              localFile.getContent(), 
              localFile.getContentType(), 
              localFile.getContentLength())
            );
        }
        else if (resource instanceof ILocalResource)
        {
          transaction = (transaction != null ? transaction : createTransactionalCommandGroup());

          // local resource: create a fusion for fusions, otherwise a collection
          
          ILocalResource localResource = (ILocalResource)resource;

          if (localResource.isFusion()) // create a fusion instead
          {
            transaction.addCommand(
              CommandFactory.createCreateFusionCommand(
                localResource.getDecodedPath(),
                // to prepare new resources
                replaceTheWorkingResourcePathWithThePlaceholderForTheWorkingResource(
                  localResource.getDecodedPath()))
            );        
          }
          else // create a collection
          {
            transaction.addCommand(
              CommandFactory.createCreateCollectionCommand(
                localResource.getDecodedPath(),
                // to prepare new resources
                replaceTheWorkingResourcePathWithThePlaceholderForTheWorkingResource(
                  localResource.getDecodedPath()))
            );
          }
        }
        else if (resource instanceof ICollection
          || resource instanceof IFile 
          || resource instanceof IFusion
        )
        {
          // a new transaction is started for each checkout
          transaction = createTransactionalCommandGroup();
          
          // Every checkout opens its own transactional group, and the resources added after it
          // join that group until the next checkout.
          ICheckoutCommand checkoutCommand = 
            CommandFactory.createCheckoutCommand(
              (IResource)resource,
              activity,
              checkoutOptions);
          
          // get the command variable for further reference.
          ICommandVariable workingResourceVariable = 
            checkoutCommand.getWorkingResourceVariable();
                 
          // Keyed by the 32-bit hash of the lower-cased path, so a second checkout of the same
          // path (in any case) replaces the earlier entry. The stored CachedPath holds only the
          // variable, so later lookups compare against the variable's value.
          if (filteredCallbacks)
            // can be used later to create a ICheckedOutResource instance in the ICheckedOutResourceCallback
            workingResources.put(
              new Integer(
                  CachedPath.getHashCode(
                      ((IResource)resource).getDecodedPath())
              ), 
              new CachedPath(
                workingResourceVariable));
  
          // sets the working resource to the last checked out one
          currentWorkingResource =
          new CachedPath(
            ((IResource)resource).getDecodedPath(),
            workingResourceVariable
          );
  
          // and add the checkout command to the transaction
          transaction.addCommand(checkoutCommand);
        }
        else
        {
          // Any other element type aborts the loop. The commands already added for earlier
          // elements stay in the macro.
          throw new VcmFailure(
            "resource iterator returned unexpected object ["
            +resource.toString()+"], " 
            +"class ["+resource.getClass().getName()+"]"
          );          
        }
      }
    }

  }  

  /**
  * Replaces the working resource path in the parent part of a given decoded resource path
  * with the appropriate working resource dummy path.
  *
  * All other parts are unchanged.
  *
  * @param decodedResourcePath decoded resource path of the resource to be modified
  * @return modified resource path with placeholder replaced as described above
  * @throws VcmFailure
  */
  private String replaceTheWorkingResourcePathWithThePlaceholderForTheWorkingResource(
    String decodedResourcePath
  ) throws VcmFailure
  {
    // calculate the w/r path from the resource paths parent path 
    // our path can either end with a '/' (collections) or not (files and fusions).
    // a '/' behind means that this resource path is the w/r itself.

    int pos = 
      decodedResourcePath.endsWith("/") ? 
      decodedResourcePath.length() - 1 : 
      decodedResourcePath.length();
      
    // Walks the parent paths from longest to shortest. For "/ws/a/c.txt" the candidates are
    // "/ws/a/c.txt", "/ws/a/" and "/ws/". A path with a trailing slash, like "/ws/a/", first
    // yields itself, "/ws/a/". The root "/" is never tried.
    String workingResourceCandidate;
    while (pos > 0)
    {
      workingResourceCandidate = decodedResourcePath.substring(0, pos);
      pos = workingResourceCandidate.lastIndexOf("/");

      // Only a shortened candidate gets a trailing slash. The full path keeps its own form, so a
      // collection path ending in '/' is matched as a whole.
      if (workingResourceCandidate.length() < decodedResourcePath.length())
        // now that we've determined the w/r candidate, 
        // add a '/' if it is not the resources path itself.
        workingResourceCandidate += "/";

      // Only the most recent checkout is tried. A resource under an earlier checkout's tree is not
      // placed under that checkout's placeholder once a later checkout has been added.
      if (currentWorkingResource != null
        && currentWorkingResource.equals(workingResourceCandidate)
      )
      {
        // we've got a hit, the last created resource was 
        // our w/r candidate or one of its parts

        ICommandVariable workingResourceVariable =
          currentWorkingResource.getWorkingResourceVariable();

        // For candidate "/ws/a/" and path "/ws/a/c.txt" this yields "c.txt", so the target becomes
        // the placeholder followed by "/c.txt".
        String resourcePathRelativeToParent = 
          decodedResourcePath.substring(workingResourceCandidate.length());
          
        if (resourcePathRelativeToParent != null 
          && resourcePathRelativeToParent.length() > 0)
        {
          // the new resource is a child path of the parts of the w/r
          if (filteredCallbacks)
            createdResources.add(
              new CachedPath(resourcePathRelativeToParent, workingResourceVariable)
            );
            
          return workingResourceVariable.getPlaceholder() + "/" +                    
                 resourcePathRelativeToParent;
        }
        else
        {
          // the new resource is a w/r part itself
          if (filteredCallbacks)
            createdResources.add(
              new CachedPath(workingResourceVariable)
              );
              
          return workingResourceVariable.getPlaceholder();
        }
      } // no hit
    } // no regular resource

    // No parent matched, so the absolute path is recorded and sent unchanged.
    if (filteredCallbacks)
      createdResources.add(
        new CachedPath(decodedResourcePath)
      );

    return decodedResourcePath;
  }

  /**
  * This method server as callback for the AddMassOperationStatement. It collects
  * all initialized resources, adds them to the activity and fires callbacks
  * for all new resources which were created by the AddMassOperationStatement.
  * If filterCallbacks is set to true, only those resources are being send into
  * the callback which were added in a simpleResourceIterator.
  *
  * @param expandPropertyReport
  * @param resourceCallback
  * @throws VcmFailure
  */
  public void getInitializedResources(
    IExpandPropertyReport expandPropertyReport, 
    IInitializedResourceCallback resourceCallback
  ) throws VcmFailure
  {
    // This is retrieving the information about all new resources and 
    // adds them to activity.

    expandPropertyReport = 
      getExpandPropertyReportWithRequiredProperties(expandPropertyReport);
    // and do the execute!
    expandPropertyReport.execute(activity);

    // The report has just filled the activity's content set, which is read here.
    IActivityContent activityContent = new ActivityContent(
      ((IActivityContentMember[])((ActivityImpl)activity).getResources(
        XCM.ACTIVITY_CONTENT_SET, ResourceMetaClass.MC_ACTIVITY_CONTENT_MEMBER))
    );

    // Each nextCheckOutResource call advances to the next member, so the count bounds the calls.
    for (int i = 0; i < activityContent.checkedOutCount(); i++)
    {
      ICheckedOutResource checkedOutResource = activityContent.nextCheckOutResource();

      // strip a possible '/' at the end for the HashTable lookup
      String checkedOutResourcePath = checkedOutResource.getDecodedPath();
      // workingResources entries compare against the variable's value, ignoring case, so the
      // trailing slash is removed first.
      checkedOutResourcePath = 
        checkedOutResourcePath.endsWith("/") ? 
          checkedOutResourcePath.substring(0, checkedOutResourcePath.length()-1) : 
          checkedOutResourcePath;

      if (filteredCallbacks)
      {
        for (Iterator wrIt = workingResources.values().iterator(); wrIt.hasNext();)
        {
          if (((CachedPath)wrIt.next()).equals(
              checkedOutResourcePath))
          {
            // resource seems to match one of the original working resources
            resourceCallback.checkedOutResource(checkedOutResource);
            // Stops after the first match, so one checked-out resource gets at most one
            // checkedOutResource callback.
            break;
          }
        }
      }
      else
        resourceCallback.checkedOutResource(checkedOutResource);
      
      // Checked-out resources also go through the created filter. A checked-out resource matching
      // a created entry gets both callbacks.
      fireCreatedCallbackIfNecessary((ICreatedResource)checkedOutResource, 
                                     resourceCallback);
                                     
      if (checkedOutResource.isFusion())
      {
        // if it is a fusion, we have to call resources from the depthinfinity member set
        handleFusionMembersInDepthInfinityMemberSet(
          checkedOutResource.getAsFusion(), 
          resourceCallback
        );
      }
    }
    
    // handle created resources
    for (int i = 0; i < activityContent.createdCount(); i++)
    {
      ICreatedResource createdResource = activityContent.nextCreatedResource();
      
      fireCreatedCallbackIfNecessary(createdResource, resourceCallback);
      
      if (createdResource.isFusion())
      {
        // if it is a fusion, we have to call resources from the depthinfinity member set
        handleFusionMembersInDepthInfinityMemberSet(
          createdResource.getAsFusion(), 
          resourceCallback
        );
      }
    }            
  }
  
  /**
   * Fires created callbacks for the created members in the depth infinity member set of a fusion.
   * 
   * @param fusion
   * @param resourceCallback
   * @throws VcmFailure
   */
  private void handleFusionMembersInDepthInfinityMemberSet(
    IFusion fusion, 
    IInitializedResourceCallback resourceCallback
  ) throws VcmFailure
  {
    // Reads the fusion's depth-infinity member set, which the report only requests when the type
    // is not MASS_CHECKOUT.
    IActivityContent activityContent =
      new ActivityContent(
        ((IActivityContentMember[])((FusionImpl)fusion).getResources(
          XCM.DEPTH_INFINITY_MEMBER_SET, ResourceMetaClass.MC_ACTIVITY_CONTENT_MEMBER))
      );      
    
    for (int i = 0; i < activityContent.createdCount(); i++)
    {
      fireCreatedCallbackIfNecessary(
        activityContent.nextCreatedResource(), 
        resourceCallback
      );
    }
  }
  
  /**
   * Fires the created callback, if filtered only for resources created by this mass operation.
   * 
   * @param createdResource
   * @param resourceCallback
   * @throws VcmFailure
   */
  private void fireCreatedCallbackIfNecessary(
    ICreatedResource createdResource, 
    IInitializedResourceCallback resourceCallback
  ) throws VcmFailure
  {
    // Matching uses CachedPath.equals, which compares relative entries against the part after the
    // variable's value and other entries against the full path.
    if (filteredCallbacks)
    {
      for (Iterator it = createdResources.iterator(); it.hasNext(); )
      {
        if (((CachedPath)it.next()).equals(
          createdResource.getDecodedPath()))
        {
          resourceCallback.createdResource(createdResource);
          // Stops at the first match, so each resource gets at most one created callback.
          break;
        }
      }
    }
    else 
      resourceCallback.createdResource(createdResource);
  }
  
  /**
   * The execute() wrapper for the macro is needed to include the 
   * rollback handling.
   */    
  public void execute() throws VcmFailure
  {
    // Rollback and rethrow happen only when the listener is a DefaultMacroListener, which both
    // constructors install.
    super.execute();
        
    // handle exceptions & rollback necessities
    if (macroListener instanceof DefaultMacroListener)
    {
      if (!((DefaultMacroListener)macroListener).succesful())
      {
        // If rollback itself fails, its VcmFailure propagates and the original failure from the
        // listener is not thrown.
        rollback();
        
        throw ((DefaultMacroListener)macroListener).getVcmFailure();
      }
    }    

  }
  
  /**
   * Deletes the resources checked out or created by this mass operation.
   */
  private void rollback() throws VcmFailure
  {
    try
    {
      // create an anonymous listener to handle and protocol the responses 
      // in a very fast way.
      
      DefaultMacroListener macroListener = 
        new DefaultMacroListener()
        {

          /*
           * (non-Javadoc)
           * @see com.dranero.dtr.client.lib.deltavlib.impl.DefaultMacroListener#onTransactionResponse(com.dranero.dtr.client.lib.deltavlib.xcm.ITransactionResponse)
           */
          public void onTransactionResponse(
            ITransactionResponse transactionResponse
            )
          {
            // A 404 on a delete means the resource is already gone, so it is not recorded as a
            // rollback failure.
            if (!transactionResponse
              .successful())
            {
              if (transactionResponse
                  .getFailedCommandResponse() != null)
              {
                // a 404 (resource not found) is ignored
                if (!(transactionResponse
                        .getFailedCommandResponse().getStatusCode() == 404)
                )
                {
                  String resourceURL =
                    transactionResponse
                            .getFailedCommandResponse()
                            .getCommand().getCommandURL();

                  this.addExceptionMessage(
                    transactionResponse
                      .getFailedCommandResponse()
                      .getFailureMessage() + 
                    "; resource [" +resourceURL+ "]" + 
                    ";status message [" + 
                    transactionResponse
                      .getFailedCommandResponse().getStatusMessage() + 
                    "]; status code [" + 
                    transactionResponse
                      .getFailedCommandResponse().getStatusCode() + "]");
                }
              }
              else // else server side error during the transaction
                this.addExceptionMessage(
                  transactionResponse.getTransactionFailureMessage() + 
                  "; status message [" + 
                  transactionResponse.getTransactionStatusMessage() + 
                  "]; status code [" + 
                  transactionResponse.getTransactionStatusCode() + "]");
            }
          }            
        };

      // The rollback runs in a separate macro with default options and its own listener,
      // independent of the failed one.
      IMacro rollbackMacro = 
        CommandFactory.createMacro(
          macroListener, 
          CommandFactory.createMacroOptions(), 
          connectionIdentifier);

      // what we got are a couple of possibilities of new resources
      // which were added via a MassOperationStatement:
      // 1st: new leaf resources
      // 2nd: new resources to complete a new tree (parent paths)
            
      // to be able to detect AlreadyExists exceptions 
      // which are not acceptable, we first select all new resources.
      // Newly created parts during an tree creating mass operation will
      // be included in the statements package.
            
      IExpandPropertyReport expandPropertyReport = 
        createExpandPropertyReportWithRequiredProperties();
      
      // Rereads the activity from the server, because the failed macro may have created or checked
      // out only part of the resources.
      expandPropertyReport.execute(activity);
      
      IActivityContent activityContent = new ActivityContent(
        ((IActivityContentMember[])((ActivityImpl)activity).getResources(
          XCM.ACTIVITY_CONTENT_SET, ResourceMetaClass.MC_ACTIVITY_CONTENT_MEMBER))
      );
      
      // handle checked out resources
      for (int i = 0; i < activityContent.checkedOutCount(); i++)
      {
        ICheckedOutResource checkedOutResource = activityContent.nextCheckOutResource();
        
        // strip a possible '/' at the end for the HashTable lookup
        String checkedOutResourcePath = checkedOutResource.getDecodedPath();
        // The trailing slash is stripped for the same reason as in getInitializedResources.
        checkedOutResourcePath = 
          checkedOutResourcePath.endsWith("/")? 
            checkedOutResourcePath.substring(0, checkedOutResourcePath.length()-1):
            checkedOutResourcePath;
  
        // check if this resource equals one of the new trees roots.
        // all other resources derive form this
        Iterator wrIt = workingResources.values().iterator();
        // workingResources is only filled when filteredCallbacks is true. Otherwise no checked-out
        // resource is deleted here.
        while (wrIt.hasNext())
        {
          if (((CachedPath)wrIt.next()).equals(
              checkedOutResourcePath))
          {
            // if we've got a hit, we have to delete this resource
            ICommandGroup transaction = rollbackMacro.createTransactionalCommandGroup();
            // Each delete gets its own transactional group.
            transaction.addCommand(
              CommandFactory.createDeleteCommand(checkedOutResource)
            );
            // Stops at the first match, so a resource is deleted at most once.
            break;
          }
        }
      }
      
      // handle created resources, is only neccessary for the createMassOperation
      if (massOperationType.equals(EMassOperationType.MASS_ADD))
      {
        // everything that was created within the AddMassOperationStatement
        // hasn't been checked out and must thus be handled separately

        for (int i = 0; i < activityContent.createdCount(); i++)
        {
          // just remove everything if it contains the right path
          ICreatedResource createdResource = activityContent.nextCreatedResource();
          
          // createdResources is likewise empty unless filteredCallbacks is true.
          for (Iterator it = createdResources.iterator(); it.hasNext(); )
          {
            if (((CachedPath)it.next()).equals(
              createdResource.getDecodedPath()))
            {
              ICommandGroup transaction = rollbackMacro.createTransactionalCommandGroup();
              transaction.addCommand(
                CommandFactory.createDeleteCommand(createdResource)
              );
              break;
            }
          }
        }
      }

      // don't execute anything if there isn't any cleanup necessary       
      if (rollbackMacro.getCommandGroups().size() != 0)
      {
        // protocol the exception for the throw in the execute method.
         rollbackMacro.execute();
    
        // handle exceptions & rollback necessities
        if (!macroListener.succesful())
          throw macroListener.getVcmFailure();
    
        // refresh activity when everything went ok
        activity.refresh();
      }
    }
    catch (VcmFailure cause)
    {
      // Every rollback failure, including the listener's own failure, is wrapped once with this
      // message.
      throw new VcmFailure("rollback of massOperation failed", cause);
    }
  }

  /**
  * Creates an expandPropertyReport with the properties needed to analyze
  * the created / modified resources
  *
  * @param expandPropertyReport pr null; general purpose object for 
  * retrieving ActivityContentMember & DepthInfinity resources & properties; 
  * in case of null, a new report is created;
  * the passed report has to be clean aka closed till level 0;
  * @return reference to expandPropertyReport with all necessary properties
  * for retrieving the resources and their properties
  */
  private IExpandPropertyReport getExpandPropertyReportWithRequiredProperties(
    IExpandPropertyReport expandPropertyReport
  )
  {
    // The passed report is reused. After closeAll, the required properties are added at its top
    // level.
    if (expandPropertyReport != null)
    {
      // we have to clean up the report
      expandPropertyReport.closeAll();

      // and add everything needed below
      expandPropertyReport.add(
        createExpandPropertyReportWithRequiredProperties()
      );
    }
    else
      expandPropertyReport = createExpandPropertyReportWithRequiredProperties();

    // The returned report is either the caller's, now changed, or a new one.
    return expandPropertyReport;
  }

  /**
   * Creates an expandPropertyReport with the properties needed to analyze
   * the created / modified resources
   *
   * For MASS_CHECKOUT, the ActivityContentMembers with their checked out versions are included,
   * otherwise also the DepthInfinityMembers of the created / modified fusions.
   *
   * @return created ExpandPropertyReport
   */
  private IExpandPropertyReport createExpandPropertyReportWithRequiredProperties()
  {
    // The two branches differ only in the depth-infinity member set. MASS_CHECKOUT leaves it out
    // because there are no created fusions whose members need to be found.
    IExpandPropertyReport expandPropertyReport;
    expandPropertyReport =
      XCMFactoryManager.getXCMInstance().
                        getReportFactory().
                        createExpandPropertyReport();
                                    
    // prepare activity                   
    if (!massOperationType.equals(EMassOperationType.MASS_CHECKOUT))
      expandPropertyReport.
        add(
          DefaultPropertyManagerAccess.
            getInstance().
            getResourceCachedProperties_(IActivity.class)).
        expand(
          XCM.ACTIVITY_CONTENT_SET).
        add(DefaultPropertyManagerAccess.
          getInstance().
          getResourceCachedProperties_(IActivityContentMember.class)).
        expand(
          DAV.CHECKED_OUT, 
          DefaultPropertyManagerAccess.
            getInstance().
            getResourceCachedProperties_(IVersion.class)).
        expand(
          XCM.DEPTH_INFINITY_MEMBER_SET, 
          DefaultPropertyManagerAccess.
            getInstance().
            getResourceCachedProperties_(IFusionMember.class)).close();
    else // EMassOperationType.MASS_CHECKOUT
      expandPropertyReport.
        add(
          DefaultPropertyManagerAccess.
            getInstance().
            getResourceCachedProperties_(IActivity.class)).
        expand(
          XCM.ACTIVITY_CONTENT_SET).
        add(DefaultPropertyManagerAccess.
          getInstance().
          getResourceCachedProperties_(IActivityContentMember.class)).
        expand(
          DAV.CHECKED_OUT, 
          // only the version properties
          DefaultPropertyManagerAccess.
            getInstance().
            getResourceCachedProperties_(IVersion.class)).close();

    // Both branches close the report after adding to it.
    return expandPropertyReport;
  }

  /**
   * Caches a path as hash code, optionally relative to a working resource variable
   */
  private static class CachedPath
  {
    /**
     * -1 marks an entry built from a variable alone, which equals then compares by the variable's
     * resolved value. Any path-built entry holds a real hash instead.
     */
    private int cachedPath = -1;
    
    /**
     * the working resource variable the path belongs to
     */
    private ICommandVariable workingResourceVariable = null;

    /**
     * Throws VcmFailure if the path cannot be hashed, including a null path.
     */
    public CachedPath(String path) throws VcmFailure
    {
      this.cachedPath = getHashCode(path);
    }

    public CachedPath(ICommandVariable workingResourceVariable)
    {
      this.workingResourceVariable = workingResourceVariable;
    }
    
    public CachedPath( String path,
      ICommandVariable workingResourceVariable
    ) throws VcmFailure
    {
      // The hash is of the path relative to the variable, as produced by the placeholder
      // replacement.
      this(path);
      this.workingResourceVariable = workingResourceVariable; 
    }
    
    public ICommandVariable getWorkingResourceVariable()
    {
      return this.workingResourceVariable;  
    }
        
    /**
     * Compares the given path with this cached path, case insensitive.
     * 
     * @param path
     */
    public boolean equals(
      String path
      ) throws VcmFailure
    {
      // A null path never matches.
      if (path != null)
      {
        // Variable-only entry. It matches the variable's value ignoring case, and never matches
        // while that value is null.
        if (this.cachedPath == -1)
        {
          // we have to perform a string comparison
          if (workingResourceVariable.getValue() != null)
            return workingResourceVariable.getValue().equalsIgnoreCase(path);
          else
          {
            return false;
          }
        }
        else 
        {
          // Comparison is by 32-bit hash, so two different paths with equal hashes count as equal.
          if (workingResourceVariable == null)
            return cachedPath == getHashCode(path);
          else
          {
            // check for path prefix
            if (!path.startsWith(
              workingResourceVariable.getValue() + "/"
              )
            )
              // simple complete path comparison
              return cachedPath == getHashCode(path);
            else
            {
              // The variable's value plus the separating '/' is cut off. For value "/ws/a" and
              // path "/ws/a/c.txt" the hash of "c.txt" is compared.
              String relativePath = 
                path.substring(workingResourceVariable.getValue().length()+1).toLowerCase();
            
              if (relativePath != null)
                return cachedPath == getHashCode(relativePath);
            }
          }  
        }
      }

      return false;
    }
    
    /**
     * Lower-casing before hashing makes every comparison case-insensitive.
     */
    public static int getHashCode(
      String path
      ) throws VcmFailure
    {
      try
      {
        // The bytes are hashed as UTF-8 with MD5, and any failure, including a null path, is
        // wrapped into a VcmFailure.
        path = path.toLowerCase();
        
        final int VERSION_NAME = 3;
        byte[] value = path.getBytes("UTF8");
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] digest = md5.digest(value);

        long rephigh = 0;
        long replow = 0;
        // The 16 digest bytes become two big-endian longs, bytes 0 to 7 and bytes 8 to 15.
        rephigh |= (((long)(0xff & digest[0])) << 56);
        rephigh |= (((long)(0xff & digest[1])) << 48);
        rephigh |= (((long)(0xff & digest[2])) << 40);
        rephigh |= (((long)(0xff & digest[3])) << 32);
        rephigh |= (((long)(0xff & digest[4])) << 24);
        rephigh |= (((long)(0xff & digest[5])) << 16);
        rephigh |= (((long)(0xff & digest[6])) << 8);
        rephigh |= (0xff & digest[7]);

        replow |= (((long)(0xff & digest[8])) << 56);
        replow |= (((long)(0xff & digest[9])) << 48);
        replow |= (((long)(0xff & digest[10])) << 40);
        replow |= (((long)(0xff & digest[11])) << 32);
        replow |= (((long)(0xff & digest[12])) << 24);
        replow |= (((long)(0xff & digest[13])) << 16);
        replow |= (((long)(0xff & digest[14])) << 8);
        replow |= (0xff & digest[15]);

        // bitmask encoding (imply keying by IETF === Leach-Salz )
        replow &= 0x3FFFFFFFFFFFFFFFl;
        // Together with the version bits below, this sets the variant and version fields as in a
        // name-based version 3 UUID.
        replow |= 0x8000000000000000l;
        // bitmask version field
        rephigh &= 0xFFFFFFFFFFFF0fffl; // reverse mask
        // Writes 3 into bits 12 to 15 of the high long after they have been cleared.
        rephigh |= (VERSION_NAME << 12);

        // XOR folding of both halves, cut to int. This equals the hashCode of a UUID built from
        // these two longs. The sign extension from >> only reaches bits the cast drops.
        return 
          (int) (
            rephigh ^ 
            (rephigh >> 32) ^ 
            replow ^ 
            (replow >> 32)
          );
      }
      catch (Exception cause)
      {
        throw new VcmFailure("could not create hashCode for [" +path+ "]", cause);
      }
    } 
  }
}
