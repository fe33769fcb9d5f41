package com.dranero.dtr.client.eclipse.ui;

import com.dranero.dtr.client.eclipse.IDisplayPropertyData;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Action for copying the name and value of the selected table rows
 * into the clipboard.
 */
class CopyNameAndValueAction extends PropertyViewer.TableAction
{
	/**
	 * Creates the action for the given property viewer.
	 */
	CopyNameAndValueAction(PropertyViewer viewer)
	{
		// TableAction is an inner class of PropertyViewer, so the enclosing viewer instance must
		// be supplied this way.
		viewer.super();
	}
	
	/* (non-Javadoc)
	 * Method declared on IAction.
	 */
	public String getText()
	{
		return "Copy Name(s) and Value(s)";
	}
	
	/* (non-Javadoc)
	 * Method declared on IAction.
	 */
	public ImageDescriptor getImageDescriptor()
	{
		ISharedImages shared = PlatformUI.getWorkbench().getSharedImages();
		// Without shared images the action simply has no icon.
		if (shared != null)
		{
			return shared.getImageDescriptor(ISharedImages.IMG_TOOL_COPY_HOVER);
		}
		return null;
	}
	
	/* (non-Javadoc)
	 * Method defined on TableAction.
	 */
	protected void fillClipboard()
	{
		// Each selected row becomes one line: name, a tab, then the value's toString(). getValue()
		// must not return null. An empty selection adds nothing.
		IDisplayPropertyData[] vals = getTableSelection();
		for (int i = 0; i < vals.length; i++)
		{
			addText(vals[i].getName());
			addText("\t");
			addText(vals[i].getValue().toString());
			addText(EOL);
		}
	}
}
