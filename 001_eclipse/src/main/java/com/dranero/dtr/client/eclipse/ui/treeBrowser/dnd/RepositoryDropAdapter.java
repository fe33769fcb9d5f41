/*
 * Handles drops onto a repository tree. Each dragOver records the data object under the cursor and
 * checks the drop. drop repeats that check on the last recorded object and then asks
 * DNDCommandHandler to run its commands. Whether a drop is allowed, and which operation is shown,
 * depends on the command the handler finds for the destination, the view type and the event.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser.dnd;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.ui.treeBrowser.dnd.commands.DNDCommand;
import com.dranero.dtr.client.eclipse.ui.treeBrowser.dnd.commands.DNDCommandHandler;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.ui.part.ResourceTransfer;

public class RepositoryDropAdapter extends DropTargetAdapter {

    private String fViewType;
    private TreeViewer fTarget;
    private static Location LOCATION = Location.getLocation(RepositoryDropAdapter.class);
    /**
     * Last object seen by dragOver; drop uses it instead of reading the event item again. It is
     * null when the cursor is over empty tree space.
     */
    private Object fTaregetItem;
    
    public RepositoryDropAdapter(String viewType, TreeViewer target) {
        super();
        fViewType = viewType;
        fTarget = target;
    }

    
    private void handleDrop(DropTargetEvent event, Object destination) {
        if (fViewType != null) {
            DNDCommandHandler.runValidCommands(destination, fViewType, event);
        }
    }
    
    private Object getSelectedItem(DropTargetEvent event) {
        // event.item is null over empty space, so the destination becomes null there.
        return (event.item == null) ? null : event.item.getData();
    }
    
        
    /**
     * Unknown data types are rejected first. Otherwise the command that is found sets the drop
     * response, or the drop is refused when there is none. Expand, scroll and select feedback is
     * added only when there is a destination item. Without a view type the result is false and the
     * event is not changed.
     */
    private boolean validateDrop(DropTargetEvent event, Object destination) {
        if (!ResourceTransfer.getInstance().isSupportedType(event.currentDataType)
            && !VfsResourceTransfer.getInstance().isSupportedType(event.currentDataType)
            && !FileTransfer.getInstance().isSupportedType(event.currentDataType)
            && !TextTransfer.getInstance().isSupportedType(event.currentDataType)) {
            event.detail = DND.DROP_NONE;
            return false;
        }
        if (fViewType != null) {
            DNDCommand validCommand = DNDCommandHandler.hasValidCommand(destination, fViewType, event);
            if (validCommand != null) {
                validCommand.setDNDResponse(event);
            }
            else {
                event.detail = DND.DROP_NONE;
            }
            if (destination != null) {
                event.feedback = event.feedback | DND.FEEDBACK_EXPAND | DND.FEEDBACK_SCROLL | DND.FEEDBACK_SELECT;
            }
            else {
                event.feedback = DND.FEEDBACK_NONE;
            }
            return (validCommand != null);
        }
        return false;        
    }

    
    public void dragOver(DropTargetEvent event) {
        fTaregetItem = getSelectedItem(event);
        validateDrop(event, fTaregetItem);     
    }
 
    public void drop(DropTargetEvent event) {
        if (validateDrop(event, fTaregetItem)) {
            if (fTarget != null) {
            	fTarget.getTree().setFocus();
            }
            
            handleDrop(event, fTaregetItem);
        }        
    }    
}
