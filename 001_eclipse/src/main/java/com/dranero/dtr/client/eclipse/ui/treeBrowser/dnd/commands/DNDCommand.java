package com.dranero.dtr.client.eclipse.ui.treeBrowser.dnd.commands;

import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.ui.util.DetailMessageDialog;
import com.dranero.dtr.client.lib.vfs.actions.IVfsActionManager;
import com.dranero.dtr.client.lib.vfs.actions.VfsActionManager;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Base class of a command that can be run on a drop. A command is identified
 * by its view type, destination class and transfer.
 */
public abstract class DNDCommand implements IExecutableExtension {

    /**
     * Constructs the command with a unique destination class and transfer.
     * @param destClass Class
     * @param transfer Transfer
     */
    protected DNDCommand(final Class destClass, final Transfer transfer) {
        // The view type is not set here. It must be set through setDestinationViewType before
        // equals is used, because equals dereferences it.
        fDestClass = destClass;
        fTransfer = transfer;
    }

    /**
     * Returns true if the receiver and object define the same valid drop target
     * @param obj Object
     * @return boolean
     */
    public boolean equals(final Object obj) {
        // A command without a destination class equals nothing, not even itself, so installCommand
        // cannot detect duplicates of such commands. this must be an instance of obj's class.
        if (fDestClass == null || (!obj.getClass().isInstance(this)))
            return false;

        final DNDCommand otherCmd = (DNDCommand) obj;
        // Identity is the triple of destination class, view type and transfer; the shell and
        // configuration element are ignored.
        return fDestClass.equals(otherCmd.getDestinationClass())
            && fViewType.equals(otherCmd.getViewType())
            && fTransfer.equals(otherCmd.getTransfer());
    }

    /**
     * Checks to see if this command can execute a drop.
     * In order for a drop to be valid, three things must be matched:
     *	<ol>
     *	<li>the event must be in the correct viewType</li>
     *	<li>The destination of the DropTargetEvent must match the class of the command</li>
     *	<li>The current data type of the event must be supported by the command's transfer</li>
     * </ol>
     *
     * In short, the command is the most specific identifier as to what/where a resource can be dropped.
     *
     * @param destination Object
     * @param destinationViewType String
     * @param event DropTargetEvent
     * @return boolean
     */
    public boolean isValid(
        final Object destination,
        final String destinationViewType,
        final DropTargetEvent event) {
        // first check if it's in the right view type
        // else if check that the destination sent in was of the correct class type
        // else if check that the event is of the correct transfer type
        if (!destinationViewType.equalsIgnoreCase(fViewType)) {
            // View types are compared ignoring case; an unset view type never matches.
            return false;
        } else if (fDestClass != null) {
            if (!fDestClass.isInstance(destination))
                return false;
        } else if (destination != null) {
            return false;
        }

        // The transfer must support the data type the event currently offers, which can change
        // while dragging.
        if (!fTransfer.isSupportedType(event.currentDataType))
            return false;

        return true;
    }

    /**
     * Implement the command's execution
     * @param destination Object the target of the drop
     * @param destinationViewType String the view that this gets executed in
     * @param event DropTargetEvent the current drop event
     */
    protected abstract void execute(Object destination, String destinationViewType, DropTargetEvent event);

    /**
     * Run the command 
     * @param destination Object the target of the drop
     * @param destinationViewType String the view containing the destination
     * @param event DropTargetEvent the event to run
     */
    public final void run(final Object destination, final String destinationViewType, final DropTargetEvent event) {
        // Validity is checked again right before execute, inside the busy cursor on the shell's
        // display. The call blocks until execute returns.
        BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
            public void run() {
                if (isValid(destination, destinationViewType, event))
                    execute(destination, destinationViewType, event);
            }
        });
    }

    /**
     * Return the viewType associated with this command.
     * @return String
     */
    public String getViewType() {
        return fViewType;
    }

    /**
     * The destination class identifies which objects this command will run on.
     * @return Class
     */
    public Class getDestinationClass() {
        return fDestClass;
    }

    /**
     * The transfer defines the resource that this command will run on.
     * @return Transfer
     */
    public Transfer getTransfer() {
        return fTransfer;
    }

    /**
     * Defines what the response should be of the DROP operation.
     * The default is to DROP_COPY.  This method can be overridden
     * by subclasses if a different manner of operation is desired.
     * @param event DropTargetEvent
     */
    public void setDNDResponse(final DropTargetEvent event) {
        // Subclasses that move or link instead of copying must override this.
        event.detail = DND.DROP_COPY;
    }

    /**
     * Displays a MessageDialog with specified message and detail message, if any.
     * @param dialogMessage String
     * @param detailMessage String
     */
    protected void showErrorMessage(final String dialogMessage, final String detailMessage) {
        final DetailMessageDialog mDialog;
        // Without details, an empty detail text is passed and no detail button is assigned.
        if (detailMessage == null) {
            mDialog =
                new DetailMessageDialog(
                    getShell(),
                    Messages.getString("RepositoryDropAdapter.error.dialogTitle"), //$NON-NLS-1$
                    null,
                    dialogMessage,
                    "", //$NON-NLS-1$
                    MessageDialog.ERROR,
                    new String[] { IDialogConstants.OK_LABEL, IDialogConstants.SHOW_DETAILS_LABEL },
                    0);
        } else {
            mDialog =
                new DetailMessageDialog(
                    getShell(),
                    Messages.getString("RepositoryDropAdapter.error.dialogTitle"), //$NON-NLS-1$
                    null,
                    dialogMessage,
                    detailMessage,
                    MessageDialog.ERROR,
                    new String[] { IDialogConstants.OK_LABEL, IDialogConstants.SHOW_DETAILS_LABEL },
                    0);
            mDialog.setDetailButton(1);
        }
        mDialog.open();
    }

    /**
     * Returns a shell that can be used to parent an UI component.
     * @return Shell
     */
    protected Shell getShell() {
        // A shell set through setShell takes precedence. Otherwise the shell is looked up on every
        // call and not cached, falling back to the default display's first shell when no workbench
        // window is active.
        if (fShell == null) {
            final IWorkbenchWindow window =
                BluebirdPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow();
            if (window == null) {
                return Display.getDefault().getShells()[0];
            } else {
                return window.getShell();
            }
        }
        return fShell;
    }

    /**
     * Sets the configuration element from which a command installation will be implemented
     * @param config IConfigurationElement
     * @param propertyName String
     * @param data Object
     * @throws CoreException when something unexpected occurs.
     */
    public void setInitializationData(
        final IConfigurationElement config,
        final String propertyName,
        final Object data)
        throws CoreException {
        // Only the configuration element is kept; the property name and data are ignored.
        fConfigurationElement = config;
    }

    /**
     * Sets the Shell in which this command can extract a window
     * @param shell Shell
     */
    public void setShell(final Shell shell) {
        fShell = shell;
    }

    /**
     * Sets the view type of this drop adapter
     * @param viewType String
     */
    public void setDestinationViewType(final String viewType) {
        fViewType = viewType;
    }

    // fields
    private String fViewType;
    private Class fDestClass;
    private Transfer fTransfer;
    private Shell fShell;
    /**
     * Every command captures the shared action manager instance when it is constructed.
     */
    protected IVfsActionManager fActionManager = VfsActionManager.getInstance();
    protected IConfigurationElement fConfigurationElement;
}
