package com.dranero.dtr.client.lib.deltavlib.factory;

import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.connection.impl.ConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.impl.CheckinCommand;
import com.dranero.dtr.client.lib.deltavlib.impl.CheckoutCommand;
import com.dranero.dtr.client.lib.deltavlib.impl.CreateActivityCommand;
import com.dranero.dtr.client.lib.deltavlib.impl.CreateCollectionCommand;
import com.dranero.dtr.client.lib.deltavlib.impl.CreateFusionCommand;
import com.dranero.dtr.client.lib.deltavlib.impl.CreatePropagationListCommand;
import com.dranero.dtr.client.lib.deltavlib.impl.CreateWorkspaceCommand;
import com.dranero.dtr.client.lib.deltavlib.impl.DiscardCommand;
import com.dranero.dtr.client.lib.deltavlib.impl.IntegrateCommand;
import com.dranero.dtr.client.lib.deltavlib.impl.Macro;
import com.dranero.dtr.client.lib.deltavlib.impl.MacroOptions;
import com.dranero.dtr.client.lib.deltavlib.impl.MoveCommand;
import com.dranero.dtr.client.lib.deltavlib.impl.PopulatePropagationListCommand;
import com.dranero.dtr.client.lib.deltavlib.impl.RevertCommand;
import com.dranero.dtr.client.lib.deltavlib.impl.SetContentCommand;
import com.dranero.dtr.client.lib.deltavlib.impl.SetPropertyCommand;
import com.dranero.dtr.client.lib.deltavlib.impl.UncheckoutCommand;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.xcm.EDepth;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICheckinCommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICheckoutCommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreateActivityCommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreateCollectionCommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreateFusionCommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreatePropagationListCommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreateWorkspaceCommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.IDeleteCommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.IDiscardCommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegrateCommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegrateOptions;
import com.dranero.dtr.client.lib.deltavlib.xcm.IMacro;
import com.dranero.dtr.client.lib.deltavlib.xcm.IMacroListener;
import com.dranero.dtr.client.lib.deltavlib.xcm.IMacroOptions;
import com.dranero.dtr.client.lib.deltavlib.xcm.IMacroStatusListener;
import com.dranero.dtr.client.lib.deltavlib.xcm.IMoveCommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPopulatePropagationListCommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPropagationList;
import com.dranero.dtr.client.lib.deltavlib.xcm.IRevertCommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.ISetContentCommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.ISetPropertyCommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.IUncheckoutCommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSet;

import java.io.InputStream;

/**
 * Factory class for xCM commands and macros. Every command created by this
 * factory is assigned a generated command ID.
 */
public class CommandFactory {

	/**
	 * Utility class to generate command IDs of the form "c_&lt;counter&gt;".
	 * The counter restarts at zero once it reaches Long.MAX_VALUE.
	 */
	private static class CommandIDGenerator {

		/**
		 * Shared by every factory method, so IDs are unique across command types rather than per
		 * type. For example, a checkin created first gets "c_0" and a move created next gets
		 * "c_1". The field always holds the next number to hand out.
		 */
		private static long currentCommandID = 0L;

		/**
		 * Each command factory method calls this exactly once, at creation time, so a command that
		 * is built but never executed still uses up a number. Macros and macro options never draw
		 * an ID.
		 */
		public static synchronized String getCommandID() {

			// Tested before the increment, so Long.MAX_VALUE itself is never issued. After
			// "c_9223372036854775806" the counter equals Long.MAX_VALUE; the next call resets it
			// and returns "c_0". Without this reset the increment would overflow to Long.MIN_VALUE
			// and the following ID would read "c_-9223372036854775808".
			if (currentCommandID == Long.MAX_VALUE) {
				// After the wrap, numbers from the previous cycle are handed out again, so an ID
				// is unique only within one cycle of the counter.
				currentCommandID = 0;
			}

			// The post-increment returns the current value and then advances it, and the long is
			// appended in decimal. A counter of 41 yields "c_41" and leaves 42 for the next call.
			return new StringBuffer().append("c_").append(currentCommandID++).toString();
		}
	}

	/**
	 * Creates an ICheckinCommand that checks in the checked-out version of
	 * resource <code>resourcePath</code>.
	 */
	public static ICheckinCommand createCheckinCommand(String resourcePath) {
		// The String, IActivity and IVersion overloads take unrelated types, so a bare null
		// argument is ambiguous and does not compile; it has to be cast to pick one.
		return new CheckinCommand(CommandIDGenerator.getCommandID(), resourcePath);
	}

	/**
	 * Creates an ICheckinCommand that checks in the checked-out version of
	 * resource <code>resourcePath</code> using the supplied flags.
	 */
	public static ICheckinCommand createCheckinCommand(String resourcePath, int flags) {
		// The flags value is passed on to the command as given; nothing here checks its range.
		return new CheckinCommand(CommandIDGenerator.getCommandID(), resourcePath, flags);
	}

	/**
	 * Creates an ICheckinCommand for the supplied activity.
	 */
	public static ICheckinCommand createCheckinCommand(IActivity activity) {
		return new CheckinCommand(CommandIDGenerator.getCommandID(), activity);
	}

	/**
	 * Creates an ICheckinCommand for the supplied activity using the supplied
	 * flags.
	 */
	public static ICheckinCommand createCheckinCommand(IActivity activity, int flags) {
		return new CheckinCommand(CommandIDGenerator.getCommandID(), activity, flags);
	}

	/**
	 * Creates an ICheckinCommand that checks in the supplied version.
	 */
	public static ICheckinCommand createCheckinCommand(IVersion version) {
		return new CheckinCommand(CommandIDGenerator.getCommandID(), version);
	}

	/**
	 * Creates an ICheckinCommand that checks in the supplied version using the
	 * supplied flags.
	 */
	public static ICheckinCommand createCheckinCommand(IVersion version, int flags) {
		return new CheckinCommand(CommandIDGenerator.getCommandID(), version, flags);
	}

	/**
	 * Creates an ICheckoutCommand for the resource specified by path
	 * <code>resourcePath</code>.
	 * 
	 * @param resourcePath
	 *            path of the resource to checkout
	 * @return command to checkout the resource.
	 */
	public static ICheckoutCommand createCheckoutCommand(String resourcePath) {
		return new CheckoutCommand(CommandIDGenerator.getCommandID(), resourcePath);
	}

	/**
	 * Creates an ICheckoutCommand for the supplied <code>resource</code>.
	 * 
	 * @param resource
	 *            resource that is to be checked out.
	 * @return command to checkout the resource.
	 */
	public static ICheckoutCommand createCheckoutCommand(IResource resource) {
		return new CheckoutCommand(CommandIDGenerator.getCommandID(), resource);
	}

	/**
	 * Creates an ICheckoutCommand for the supplied <code>resource</code> and
	 * the activities listed in the array <code>activities</code>.
	 * 
	 * @param resource
	 *            resource that is to be checked out
	 * @param activities
	 *            the activities for which the resource is to be checked out
	 * @param flags
	 *            the checkout flags
	 * @return command that checks out the resource for several activities.
	 */
	public static ICheckoutCommand createCheckoutCommand(IResource resource, IActivity[] activities, int flags) {
		// The IActivity[] overload and the single-IActivity overload below differ only in the
		// second parameter. A bare null there is ambiguous and must be cast to choose between
		// several activities and one.
		return new CheckoutCommand(CommandIDGenerator.getCommandID(), resource, activities, flags);
	}

	/**
	 * Creates an ICheckoutCommand for the supplied <code>resource</code> and
	 * the supplied <code>activity</code>.
	 * 
	 * @param resource
	 *            resource that is to be checked out
	 * @param activity
	 *            the activity for which the resource is to be checked out
	 * @param flags
	 *            the checkout flags
	 * @return command that checks out the resource for the activity.
	 */
	public static ICheckoutCommand createCheckoutCommand(IResource resource, IActivity activity, int flags) {
		// The single activity is handed over as is rather than wrapped into an array here.
		return new CheckoutCommand(CommandIDGenerator.getCommandID(), resource, activity, flags);
	}

	/**
	 * Creates an ICheckoutCommand that checks out the resource at
	 * <code>path</code> for the activities listed in
	 * <code>activityPaths</code>.
	 * 
	 * @param path
	 *            the path of the resource that is to be checked out
	 * @param activityPaths
	 *            the paths of the activities for which the resource is to be
	 *            checked out
	 * @param flags
	 *            the checkout flags
	 */
	public static ICheckoutCommand createCheckoutCommand(String path, String[] activityPaths, int flags) {
		// String[] against String activity paths works like the IActivity overloads: a bare null
		// second argument fails to compile until it is cast.
		return new CheckoutCommand(CommandIDGenerator.getCommandID(), path, activityPaths, flags);
	}

	/**
	 * Creates an ICheckoutCommand that checks out the resource at
	 * <code>path</code> for the activity at <code>activityPath</code>.
	 * 
	 * @param path
	 *            the path of the resource that is to be checked out
	 * @param activityPath
	 *            the path of the activity for which the resource is to be
	 *            checked out
	 * @param flags
	 *            the checkout flags
	 */
	public static ICheckoutCommand createCheckoutCommand(String path, String activityPath, int flags) {
		return new CheckoutCommand(CommandIDGenerator.getCommandID(), path, activityPath, flags);
	}

	/**
	 * Creates an ICreateActivityCommand to create an activity with the name
	 * <code>activityPath</code>.
	 */
	public static ICreateActivityCommand createCreateActivityCommand(String activityPath) {
		return new CreateActivityCommand(CommandIDGenerator.getCommandID(), activityPath);
	}

	/**
	 * Creates an ICreateCollectionCommand to create a collection with name
	 * <code>collectionPath</code>.
	 * 
	 * @param collectionPath
	 *            path of collection to be created
	 * @return a command to create a collection.
	 */
	public static ICreateCollectionCommand createCreateCollectionCommand(String collectionPath) {
		return new CreateCollectionCommand(CommandIDGenerator.getCommandID(), collectionPath);
	}

	/**
	 * Creates an ICreateCollectionCommand to create a collection with name
	 * <code>collectionPath</code> under the supplied <code>requestURI</code>.
	 * 
	 * @param collectionPath
	 *            path of collection to be created
	 * @param requestURI
	 *            the request URI to be used for the command
	 * @return a command to create a collection.
	 */
	public static ICreateCollectionCommand createCreateCollectionCommand(String collectionPath, String requestURI) {
		// Both parameters are Strings, so swapping collectionPath and requestURI still compiles;
		// only the parameter order keeps them apart.
		return new CreateCollectionCommand(CommandIDGenerator.getCommandID(), collectionPath, requestURI);
	}

	/**
	 * Creates an ICreateFusionCommand for the supplied
	 * <code>requestURI</code>.
	 * 
	 * @param requestURI
	 *            the request URI to be used for the command
	 * @return a command to create a fusion.
	 */
	public static ICreateFusionCommand createCreateFusionCommand(String requestURI) {
		// The only argument of this overload is a request URI, not a fusion path. In the
		// two-argument overload the path comes first, so moving an argument from one call to the
		// other changes its meaning without a compile error.
		return new CreateFusionCommand(CommandIDGenerator.getCommandID(), requestURI);
	}

	/**
	 * Creates an ICreateFusionCommand to create a fusion at
	 * <code>fusionPath</code> for the supplied <code>requestURI</code>.
	 * 
	 * @param fusionPath
	 *            path of the fusion
	 * @param requestURI
	 *            the request URI to be used for the command
	 * @return a command to create a fusion.
	 */
	public static ICreateFusionCommand createCreateFusionCommand(String fusionPath, String requestURI) {
		return new CreateFusionCommand(CommandIDGenerator.getCommandID(), fusionPath, requestURI);
	}

	/**
	 * Creates an ICreatePropagationListCommand that creates a propagation list
	 * named <code>path</code>.
	 * 
	 * @param path
	 *            path of the propagation list to be created
	 * @return command that creates a propagation list named
	 *         <code>path</code>.
	 */
	public static ICreatePropagationListCommand createCreatePropagationListCommand(String path) {
		return new CreatePropagationListCommand(CommandIDGenerator.getCommandID(), path);
	}

	/**
	 * Creates an ICreatePropagationListCommand that creates a propagation list
	 * named <code>resourcePath</code> with the workspace located at
	 * <code>workspacePath</code>.
	 * 
	 * @param resourcePath
	 *            path of the propagation list to be created
	 * @param workspacePath
	 *            path of the workspace that is to be attached to the
	 *            propagation list
	 * @return command that creates a propagation list named
	 *         <code>resourcePath</code> with the workspace located at
	 *         <code>workspacePath</code>.
	 */
	public static ICreatePropagationListCommand createCreatePropagationListCommand(String resourcePath,
			String workspacePath) {
		// The String and IWorkspace overloads differ only in the second parameter. A bare null
		// workspace is ambiguous and must be cast.
		return new CreatePropagationListCommand(CommandIDGenerator.getCommandID(), resourcePath, workspacePath);
	}

	/**
	 * Creates an ICreatePropagationListCommand that creates a propagation list
	 * named <code>resourcePath</code> with the supplied
	 * <code>workspace</code>.
	 * 
	 * @param resourcePath
	 *            path of the propagation list to be created
	 * @param workspace
	 *            that is to be attached to the propagation list
	 * @return command that creates a propagation list named
	 *         <code>resourcePath</code>.
	 */
	public static ICreatePropagationListCommand createCreatePropagationListCommand(String resourcePath,
			IWorkspace workspace) {
		return new CreatePropagationListCommand(CommandIDGenerator.getCommandID(), resourcePath, workspace);
	}

	/**
	 * Creates an ICreateWorkspaceCommand that creates a workspace named
	 * <code>workspacePath</code>.
	 * 
	 * @param workspacePath
	 *            path of the workspace to be created
	 * @return command that creates a workspace named <code>workspacePath</code>.
	 */
	public static ICreateWorkspaceCommand createCreateWorkspaceCommand(String workspacePath) {
		return new CreateWorkspaceCommand(CommandIDGenerator.getCommandID(), workspacePath);
	}

	/**
	 * Creates an IDeleteCommand for the resource <code>resourcePath</code>,
	 * implemented as an uncheckout command.
	 */
	public static IDeleteCommand createDeleteCommand(String resourcePath) {
		// The object built is an UncheckoutCommand with the same arguments that
		// createUncheckoutCommand uses; only the declared return interface differs.
		// UncheckoutCommand therefore has to keep implementing IDeleteCommand for this method to
		// compile.
		return new UncheckoutCommand(CommandIDGenerator.getCommandID(), resourcePath);
	}

	/**
	 * Creates an IDeleteCommand for the resource <code>resource</code>,
	 * implemented as an uncheckout command.
	 */
	public static IDeleteCommand createDeleteCommand(IResource resource) {
		return new UncheckoutCommand(CommandIDGenerator.getCommandID(), resource);
	}

	/**
	 * Creates an IDiscardCommand that discards a version.
	 * 
	 * @param resourcePath
	 *            the path of the version to discard
	 * @param discardTargetPath
	 *            the path of the discard-target version
	 * @param activityPath
	 *            the activity the version to discard and the discard-target
	 *            belong to
	 * @param workspacePath
	 *            the workspace in which the discard operation is to be done
	 */
	public static IDiscardCommand createDiscardCommand(String resourcePath, String discardTargetPath,
			String activityPath, String workspacePath) {
		// Discard and undo-discard both build a DiscardCommand and are told apart only by the
		// constructor chosen. The four-argument form with a workspace is used here;
		// createUndoDiscardCommand uses the three-argument form without one. All four parameters
		// are Strings, so a misordered call still compiles.
		return new DiscardCommand(CommandIDGenerator.getCommandID(), resourcePath, discardTargetPath, activityPath,
				workspacePath);
	}

	/**
	 * Creates an IDiscardCommand that discards a version.
	 * 
	 * @param version
	 *            the version to discard
	 * @param discardTarget
	 *            the discard-target version
	 * @param activity
	 *            the activity the version to discard as well as the discard
	 *            target belongs to
	 * @param workspace
	 *            the workspace in which the discard operation is to be done.
	 */
	public static IDiscardCommand createDiscardCommand(IVersion version, IVersion discardTarget, IActivity activity,
			IWorkspace workspace) {
		// The object form follows the same rule: a workspace is passed here, and none is passed in
		// the undo-discard overload.
		return new DiscardCommand(CommandIDGenerator.getCommandID(), version, discardTarget, activity, workspace);
	}

	/**
	 * Creates an IIntegrateCommand that integrates a source into the workspace
	 * located at path <code>workspacePath</code>.
	 * 
	 * @param workspacePath
	 *            path of workspace into which the <code>source</code> is to be
	 *            integrated
	 * @param source
	 *            source to integrate
	 * @param options
	 *            to be used for the integrate command.
	 */
	public static IIntegrateCommand createIntegrateCommand(String workspacePath, String source,
			IIntegrateOptions options) {
		// The source is a plain String in this overload and an IVersionSet in the object overload
		// below. workspacePath comes first, and swapping it with source still compiles.
		return new IntegrateCommand(CommandIDGenerator.getCommandID(), workspacePath, source, options);
	}

	/**
	 * Creates an IIntegrateCommand that integrates <code>source</code> into
	 * <code>workspace</code>.
	 * 
	 * @param workspace
	 *            into which the <code>source</code> is to be integrated
	 * @param source
	 *            to integrate
	 * @param options
	 *            to be used for the integrate command.
	 */
	public static IIntegrateCommand createIntegrateCommand(IWorkspace workspace, IVersionSet source,
			IIntegrateOptions options) {
		return new IntegrateCommand(CommandIDGenerator.getCommandID(), workspace, source, options);
	}

	/**
	 * Creates a macro to execute a sequence of xCM commands.
	 * 
	 * @param macroListener
	 *            the listener of the macro
	 * @param macroOptions
	 *            the macro options
	 * @param connectionIdentifier
	 *            the identifier of the connection to be associated with the
	 *            macro.
	 */
	public static IMacro createMacro(IMacroListener macroListener, IMacroOptions macroOptions,
			IConnectionIdentifier connectionIdentifier) throws VcmFailure {
		// The Macro takes no command ID from the generator. Any VcmFailure raised while
		// constructing it reaches the caller unchanged.
		return new Macro(macroListener, macroOptions, connectionIdentifier);
	}

	/**
	 * Creates a macro to execute a sequence of xCM commands for a connection
	 * template, using a connection-identifier without pool and principal.
	 * 
	 * @param macroListener
	 *            the listener of the macro
	 * @param macroOptions
	 *            the macro options
	 * @param connectionTemplateID
	 *            the identifier of the connection template to be associated
	 *            with the macro.
	 */
	public static IMacro createMacro(IMacroListener macroListener, IMacroOptions macroOptions, int connectionTemplateID)
			throws VcmFailure {
		// Constructed directly rather than through ConnectionFactory.createConnectionIdentifier,
		// because that method rejects a null pool or principal with an IllegalArgumentException,
		// and this identifier carries both as null.
		final IConnectionIdentifier conIdentifier = new ConnectionIdentifier(connectionTemplateID, null, null);
		// Delegates so that the template-ID form and the identifier form build the Macro through
		// the same constructor.
		return createMacro(macroListener, macroOptions, conIdentifier);
	}

	/**
	 * Creates a macro to execute a sequence of xCM commands.
	 * 
	 * @param macroListener
	 *            the listener of the macro
	 * @param macroOptions
	 *            the macro options
	 * @param connectionIdentifier
	 *            the identifier of the connection to be associated with the
	 *            macro.
	 * @param macroStatusListener
	 *            The listener to be notified about the status of the macro
	 */
	public static IMacro createMacro(IMacroListener macroListener, IMacroOptions macroOptions,
			IConnectionIdentifier connectionIdentifier, IMacroStatusListener macroStatusListener) throws VcmFailure {
		return new Macro(macroListener, macroOptions, connectionIdentifier, macroStatusListener);
	}

	/**
	 * Creates a macro to execute a sequence of xCM commands for a connection
	 * template, using a connection-identifier without pool and principal.
	 * 
	 * @param macroListener
	 *            the listener of the macro
	 * @param macroOptions
	 *            the macro options
	 * @param connectionTemplateID
	 *            the identifier of the connection template to be associated
	 *            with the macro.
	 * @param macroStatusListener
	 *            The listener to be notified about the status of the macro
	 */
	public static IMacro createMacro(IMacroListener macroListener, IMacroOptions macroOptions,
			int connectionTemplateID, IMacroStatusListener macroStatusListener) throws VcmFailure {
		// Constructed directly for the same reason as the overload without a status listener: pool
		// and principal are both null, which ConnectionFactory.createConnectionIdentifier refuses.
		final IConnectionIdentifier conIdentifier = new ConnectionIdentifier(connectionTemplateID, null, null);
		// Delegates to the identifier overload, so the status listener reaches the Macro the same
		// way on both paths.
		return createMacro(macroListener, macroOptions, conIdentifier, macroStatusListener);
	}

	/**
	 * Creates IMacroOptions that are used to configure a xCM-macro and may be
	 * passed to the factory-methods for macros.
	 * 
	 * @return IMacroOptions the macro-options
	 */
	public static IMacroOptions createMacroOptions() {
		// Returns a new instance on every call. Passing one instance to several macros shares it
		// between them.
		return new MacroOptions();
	}

	/**
	 * Creates an IMoveCommand that moves a resource to a specified target path.
	 * 
	 * @param sourcePath
	 *            path of resource to move
	 * @param targetPath
	 *            path of target resource destination
	 */
	public static IMoveCommand createMoveCommand(String sourcePath, String targetPath) {
		// Both paths are Strings; the source comes first and the target second, and swapping them
		// still compiles.
		return new MoveCommand(CommandIDGenerator.getCommandID(), sourcePath, targetPath);
	}

	/**
	 * Creates an IPopulatePropagationListCommand for the propagation list at
	 * <code>resourcePath</code>.
	 * 
	 * @param resourcePath
	 *            path of the propagation list to be populated
	 */
	public static IPopulatePropagationListCommand createPopulatePropagationListCommand(String resourcePath) {
		return new PopulatePropagationListCommand(CommandIDGenerator.getCommandID(), resourcePath);
	}

	/**
	 * Creates an IPopulatePropagationListCommand for the supplied
	 * <code>propagationList</code>.
	 * 
	 * @param propagationList
	 *            the propagation-list to be populated
	 */
	public static IPopulatePropagationListCommand createPopulatePropagationListCommand(
			IPropagationList propagationList) {
		// The String and IPropagationList overloads are distinguished by type alone, so a bare
		// null argument must be cast.
		return new PopulatePropagationListCommand(CommandIDGenerator.getCommandID(), propagationList);
	}

	/**
	 * Creates an IRevertCommand.
	 * 
	 * @param resourcePath
	 *            path of the resource to revert
	 */
	public static IRevertCommand createRevertCommand(String resourcePath) {
		return new RevertCommand(CommandIDGenerator.getCommandID(), resourcePath);
	}

	/**
	 * Creates an IRevertCommand.
	 * 
	 * @param resource
	 *            the resource to revert
	 */
	public static IRevertCommand createRevertCommand(IResource resource) {
		return new RevertCommand(CommandIDGenerator.getCommandID(), resource);
	}

	/**
	 * Creates an IRevertCommand.
	 * 
	 * @param resourcePath
	 *            the path of the resource to revert
	 * @param depth
	 *            the depth of the revert operation
	 */
	public static IRevertCommand createRevertCommand(String resourcePath, EDepth depth) {
		// The depth is passed through unchanged; the overloads without a depth leave the choice to
		// RevertCommand.
		return new RevertCommand(CommandIDGenerator.getCommandID(), resourcePath, depth);
	}

	/**
	 * Creates an IRevertCommand.
	 * 
	 * @param resource
	 *            the resource to revert
	 * @param depth
	 *            the depth of the revert operation
	 */
	public static IRevertCommand createRevertCommand(IResource resource, EDepth depth) {
		return new RevertCommand(CommandIDGenerator.getCommandID(), resource, depth);
	}

	/**
	 * Creates an ISetPropertyCommand that removes a property from the specified
	 * resource.
	 * 
	 * @param resourcePath
	 *            of resource from which a property will be removed
	 * @param name
	 *            local name of the property name to remove
	 * @param namespace
	 *            namespace of the property name to remove
	 */
	public static ISetPropertyCommand createRemovePropertyCommand(String resourcePath, String name, String namespace) {
		// Removing and setting a property both build a SetPropertyCommand and differ only by
		// constructor arity: three Strings (path, name, namespace) here, four Strings (path, name,
		// value, namespace) in createSetPropertyCommand. Adding one String argument here would
		// select the constructor the setter uses.
		return new SetPropertyCommand(CommandIDGenerator.getCommandID(), resourcePath, name, namespace);
	}

	/**
	 * Creates an ISetPropertyCommand that removes properties from the specified
	 * resource.
	 * 
	 * @param resource
	 *            representing the resource from which to remove properties
	 * @param properties
	 *            names of the properties to remove
	 */
	public static ISetPropertyCommand createRemovePropertyCommand(IResource resource, String[] properties) {
		// A String[] of names selects the removing constructor, while createSetPropertyCommand
		// passes an IProperty[] to set values. The array element type is what separates the two.
		return new SetPropertyCommand(CommandIDGenerator.getCommandID(), resource, properties);
	}

	/**
	 * Creates an ISetContentCommand that modifies the content of the specified
	 * resource.
	 * 
	 * @param resourcePath
	 *            the path of the file
	 * @param in
	 *            the input stream
	 * @param contentType
	 *            Determines the type of the content
	 * @param length
	 *            Length of the content.
	 */
	public static ISetContentCommand createSetContentCommand(String resourcePath, InputStream in, String contentType,
			long length) {
		// The stream is handed over as is: this method neither reads, buffers nor closes it, and
		// length is not checked against the stream or for being negative.
		return new SetContentCommand(CommandIDGenerator.getCommandID(), resourcePath, in, contentType, length);
	}

	/**
	 * Creates an ISetContentCommand that modifies the content of the specified
	 * resource.
	 * 
	 * @param resourcePath
	 *            the path of the file
	 * @param uri
	 *            the request URI to be used for the command
	 * @param in
	 *            the input stream
	 * @param contentType
	 *            Determines the type of the content
	 * @param length
	 *            Length of the content.
	 */
	public static ISetContentCommand createSetContentCommand(String resourcePath, String uri, InputStream in,
			String contentType, long length) {
		// The uri sits between resourcePath and the stream. Because both are adjacent Strings,
		// swapping path and uri compiles without complaint.
		return new SetContentCommand(CommandIDGenerator.getCommandID(), resourcePath, uri, in, contentType, length);
	}

	/**
	 * Creates an ISetPropertyCommand for the specified resource.
	 * 
	 * @param resourcePath
	 *            path of the resource to modify
	 */
	public static ISetPropertyCommand createSetPropertyCommand(String resourcePath) {
		return new SetPropertyCommand(CommandIDGenerator.getCommandID(), resourcePath);
	}

	/**
	 * Creates an ISetPropertyCommand for the specified resource.
	 * 
	 * @param resource
	 *            the resource to modify
	 */
	public static ISetPropertyCommand createSetPropertyCommand(IResource resource) {
		return new SetPropertyCommand(CommandIDGenerator.getCommandID(), resource);
	}

	/**
	 * Instantiates a new ISetPropertyCommand that modifies the content of the
	 * property specified by <code>name</code> and <code>namespaceURI</code> of
	 * the resource specified by <code>resourcePath</code>
	 * 
	 * @param resourcePath
	 *            resource whose property is to be modified
	 * @param name
	 *            name of property to be modified
	 * @param value
	 *            the new property value
	 * @param namespaceURI
	 *            namespace of property to be modified
	 */
	public static ISetPropertyCommand createSetPropertyCommand(String resourcePath, String name, String value,
			String namespaceURI) {
		// namespaceURI comes last, after value, whereas the removing overload has namespace third.
		// All four parameters are Strings, so a misordered call compiles.
		return new SetPropertyCommand(CommandIDGenerator.getCommandID(), resourcePath, name, value, namespaceURI);
	}

	/**
	 * Instantiates a new ISetPropertyCommand that modifies the content of the
	 * property specified by <code>name</code> of the resource
	 * <code>resource</code>
	 * 
	 * @param resource
	 *            representing the resource one of whose properties is to be
	 *            modified
	 * @param name
	 *            name of property to be modified
	 * @param value
	 *            the new property value
	 */
	public static ISetPropertyCommand createSetPropertyCommand(IResource resource, String name, String value)
			throws VcmFailure {
		// The String overload and the IResource[] overload below differ only in the third
		// parameter, so a bare null value is ambiguous and must be cast. Any VcmFailure from the
		// constructor propagates.
		return new SetPropertyCommand(CommandIDGenerator.getCommandID(), resource, name, value);
	}

	/**
	 * Instantiates a new ISetPropertyCommand that modifies the supplied
	 * properties of the resource <code>resource</code>
	 * 
	 * @param resource
	 *            representing the resource whose properties are to be
	 *            modified
	 * @param properties
	 *            the properties to set
	 */
	public static ISetPropertyCommand createSetPropertyCommand(IResource resource, IProperty[] properties)
			throws VcmFailure {
		return new SetPropertyCommand(CommandIDGenerator.getCommandID(), resource, properties);
	}

	/**
	 * Instantiates a new ISetPropertyCommand that modifies the set-property
	 * <code>property</code> of the resource <code>resource</code>
	 * 
	 * @param resource
	 *            the resource to modify the property
	 * @param property
	 *            name of the property that identifies the set-property
	 * @param values
	 *            the property set-values
	 */
	public static ISetPropertyCommand createSetPropertyCommand(IResource resource, String property, IResource[] values)
			throws VcmFailure {
		// Passing resources rather than a String value selects the set-property constructor over
		// the single-value one.
		return new SetPropertyCommand(CommandIDGenerator.getCommandID(), resource, property, values);
	}

	/**
	 * Creates an IUncheckoutCommand that unchecks out an originally checked-out
	 * resource.
	 */
	public static IUncheckoutCommand createUncheckoutCommand(String resourcePath) {
		// Builds the same class with the same arguments as createDeleteCommand.
		return new UncheckoutCommand(CommandIDGenerator.getCommandID(), resourcePath);
	}

	/**
	 * Creates an IUncheckoutCommand that unchecks out an originally checked-out
	 * resource.
	 */
	public static IUncheckoutCommand createUncheckoutCommand(IResource resource) {
		return new UncheckoutCommand(CommandIDGenerator.getCommandID(), resource);
	}

	/**
	 * Creates an IDiscardCommand that undoes a discard operation.
	 * 
	 * @param resourcePath
	 *            the path of the resource to undiscard
	 * @param discardTargetPath
	 *            the discard target of the discard that shall be undone
	 * @param activityPath
	 *            the activity for which discard shall be undone
	 */
	public static IDiscardCommand createUndoDiscardCommand(String resourcePath, String discardTargetPath,
			String activityPath) {
		// The three-argument constructor without a workspace is what distinguishes undoing a
		// discard from the discard built in createDiscardCommand.
		return new DiscardCommand(CommandIDGenerator.getCommandID(), resourcePath, discardTargetPath, activityPath);
	}

	/**
	 * Creates an IDiscardCommand that undoes a discard operation.
	 * 
	 * @param version
	 *            the version that is to be undiscarded.
	 * @param discardTarget
	 *            the discard target of the discard that shall be undone
	 * @param activity
	 *            the activity the discard shall be undone for.
	 */
	public static IDiscardCommand createUndoDiscardCommand(IVersion version, IVersion discardTarget, IActivity activity) {
		return new DiscardCommand(CommandIDGenerator.getCommandID(), version, discardTarget, activity);
	}
}
