package com.dranero.dtr.client.eclipse.ui.treeBrowser.dnd.commands;

import com.dranero.dtr.client.eclipse.ui.treeBrowser.dnd.DNDUtility;
import com.dranero.dtr.client.eclipse.ui.treeBrowser.dnd.VfsResourceTransfer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.DropTargetEvent;

/**
 * This is abstract base class for all VFS operations associated with DND.  
 */
public abstract class VFSDNDCommand extends DNDCommand { 

	protected VFSDNDCommand(final Class destClass) {
		super(destClass, VfsResourceTransfer.getInstance());
	}

	/**
	 * Invalid items are reported in one message before the action runs, so a mixed drop still acts
	 * on its valid part. Both lists come from the current transfer selection, not from the event.
	 */
	protected void execute(final Object destination, final String destinationViewType, final DropTargetEvent event) {
		final Object[] validElements = getValidElements(destination);
		final Object[] invalidElements = getInvalidElements(destination);
		if(invalidElements.length>0){
			final String invalidItems = DNDUtility.getAsText(Arrays.asList(invalidElements));
			showErrorMessage(getErrorMessage(), invalidItems);	
		}
		
		if(validElements.length>0){
			this.performAction(validElements, destination);
		}
	}
	
	/**
	 * Returns selected elements for current VFS command
	 * @return array of source elements for current command
	 */
	protected Object[] getSourceElemets(){
		// The selection comes from the shared transfer singleton. Any selection that is not
		// structured gives an empty array, so nothing counts as valid or invalid.
		final ISelection selection = VfsResourceTransfer.getInstance().getSelection();
		if(selection instanceof IStructuredSelection){
			final IStructuredSelection ss = (IStructuredSelection) selection;
			return ss.toArray();
		}
		return new Object[]{};
	}

	/**
	 * Performs associated operation with given source elements and destination.
	 * Implement this method instead of {@link #execute(Object, String, DropTargetEvent)}, 
	 * because source element selection and validation 
	 * are is done in this abstract base class.
	 * 
	 * @param sourceElements array of source elements
	 * @param destination object which is destination element for the command
	 */
	protected abstract void performAction(Object[] sourceElements, Object destination);

	protected void performAction(final Object destination){
		performAction(getSourceElemets(), destination);
	}
	
	/**
	 * Is called to check whether current command can be executed on given elements
	 * @param sourceElements array of source elements
	 * @param destination the element on which given elements will be dropped 
	 * @return true if all source elements can be dropped to given destination otherwise false
	 */
	protected abstract boolean checkSourceElements(Object[] sourceElements, Object destination);

	/**
	 * Returns error message which should be displayed in case of some items are not 
	 * valid for current DND command
	 * @return error message 
	 */
	protected abstract String getErrorMessage();

	protected boolean checkSourceElements(final Object destination){
		return checkSourceElements(getSourceElemets(), destination);
	}

	
	/**
	 * returns valid/invalid source elements for current comman 
	 */
	private Object[] getElements(final Object[] sourceElements, final Object destination, final boolean isValid){
		final List elements = new ArrayList();
		for (int i = 0; i < sourceElements.length; i++) {
			// Each element is checked alone in a one-element array, so the split is per element
			// even when a subclass check judges a whole array. Example: selection {a, b} where
			// only a passes gives valid {a} and invalid {b}.
			final boolean checkSourceElements = checkSourceElements(new Object[]{sourceElements[i]}, destination);
			if(checkSourceElements==isValid){
				elements.add(sourceElements[i]);
			}
		}
		return elements.toArray();
	}

	/**
	 * Returns valid source of given source elements
	 * @return array of valid source elements 
	 */
	protected Object[] getValidElements(final Object[] sourceElements, final Object destination){
		return getElements(sourceElements, destination, true);
	}
	/**
	 * The selection is read again on every call rather than cached.
	 */
	protected Object[] getValidElements(final Object destination){
		return getValidElements(getSourceElemets(), destination);
	}
	
	/**
	 * Returns invalid source elements of given elements 
	 * @return array of invalid source elements
	 */
	protected Object[] getInvalidElements(final Object[] sourceElements, final Object destination){
		return getElements(sourceElements, destination, false);
	}
	protected Object[] getInvalidElements(final Object destination){
		return getElements(getSourceElemets(), destination, false);
	}

	/**
	 * The source check runs only after the base check passes, and it judges the whole selection in
	 * one call.
	 */
	public boolean isValid(final Object destination, final String destinationViewType, final DropTargetEvent event) {
		if(super.isValid(destination, destinationViewType, event)){
			return checkSourceElements(destination);
		}
		return false;
	}

}
