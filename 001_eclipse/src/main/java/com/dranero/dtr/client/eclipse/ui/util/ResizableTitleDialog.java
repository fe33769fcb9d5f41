package com.dranero.dtr.client.eclipse.ui.util;

import com.dranero.dtr.client.eclipse.BluebirdPlugin;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
* A resizable dialog with a title and a title image.
* Subclasses provide the content specific to the operation being
* conducted.
 */

public class ResizableTitleDialog extends Dialog 

{
  // the parent composite, laid out again on resize
  private Composite fComposite;
  // the dialog title 
  private String fTitle;
  // the decorator image
   private Image fTitleImage;

  private static final int MIN_DIALOG_WIDTH = 450;
  private static final int MIN_DIALOG_HEIGHT = 250;
	

  /**
   * Create a new dialog with a title and an image.
   * @param parentShell the parent shell.
   * @param title  the dialog title
	* @param titleImage a decoration image.  
	*/
  public ResizableTitleDialog(Shell parentShell, String title, Image titleImage) 
  {	
    super(parentShell);
    // Adds resize and maximize to the default shell style.
    setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
    fTitle = title;
    fTitleImage = titleImage;
  }

  /**
   * Configure the shell so that it can house the dialog.
   */
  protected void configureShell(Shell shell) 
  {
    super.configureShell(shell);
    if (fTitle != null)
		shell.setText(fTitle);
    if (fTitleImage != null)
      shell.setImage(fTitleImage);
  }

  /**
   * Remembers the parent composite and creates the contents of this dialog.
   */
  protected Control createContents(Composite parent) 
  {
	 // Kept so the resize listener can lay out the contents again.
	 fComposite = parent;

	 return super.createContents(parent);
  }
  
  protected Point getInitialSize() 
  {
	 Shell s = getShell();
	 if (s != null) {
	   // The shell exists by the time this is called; each call adds one more listener.
	   s.addControlListener(new ControlListener() {
		 public void controlMoved(ControlEvent e) {
		 }
		 public void controlResized(ControlEvent e) {
		   fComposite.layout(true);
		 }
	   });
	 }

	 Point initialSize = super.getInitialSize();
	 // The minimum is 450 by 250 dialog units, converted to pixels for the dialog font; a larger
	 // computed size is kept.
	 return new Point(Math.max(convertHorizontalDLUsToPixels(MIN_DIALOG_WIDTH), initialSize.x), Math.max(convertVerticalDLUsToPixels(MIN_DIALOG_HEIGHT), initialSize.y));
  }
	
  protected IPreferenceStore getPreferenceStore() 
  {
    return BluebirdPlugin.getDefault().getPreferenceStore();
  } 

}
