/*
 * Wizard page with one check box deciding whether the selected resource and its children are also
 * deleted from the repository server. The box starts from fDeleteFromServer, and each toggle
 * writes that field and asks the container to refresh its buttons. DeleteResourceWizard reads the
 * choice through getDeleteFromServer to decide whether its activity page is reachable and whether
 * Finish is enabled.
 */
package com.dranero.dtr.client.eclipse.workspaceMonitor;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class DeleteOptionsPage extends WizardPage {

  private boolean fDeleteLocally;
  /**
   * Starts true, so the page opens with server deletion chosen and the activity page still to be
   * completed.
   */
  boolean fDeleteFromServer = true;

  /**
   * @param pageName
   * @param deleteLocally
   */
  protected DeleteOptionsPage(String pageName, boolean deleteLocally) {
    super(
      pageName,
      "Delete resouces from DTR repository", // $NON-NLS-1$
      null);

    setMessage("Select if you want to delete resources from the repository."); // $NON-NLS-1$
    fDeleteLocally = deleteLocally;
  }

  /* (non-Javadoc)
   * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
   */
  public void createControl(Composite parent) {
    Composite topLevelPane = new Composite(parent, SWT.NONE);
    topLevelPane.setLayout(new GridLayout());

    //////////////////////////////////
    // Options for server resources //
    //////////////////////////////////
    Group group = new Group(topLevelPane, SWT.NONE);
    group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_BEGINNING));
    group.setLayout(new GridLayout());
    group.setText("Server resources"); // $NON-NLS-1$

    Button button = new Button(group, SWT.CHECK);
    button.setText("Delete resource and it's children from the server"); // $NON-NLS-1$
    button.setSelection(fDeleteFromServer);
    button.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
    button.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        Button b = (Button) e.widget;
        // Refreshing the buttons makes the wizard re-evaluate canFinish and the next page, both of
        // which depend on this field.
        fDeleteFromServer = b.getSelection();
        // ... update the page
        getContainer().updateButtons();
      }
    });

    Label label = new Label(group, SWT.NONE);
    GridData data = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
    // Indents the explanation slightly so it reads as belonging to the check box above it.
    data.horizontalIndent = 10;
    label.setLayoutData(data);
    label.setText(
      "Selected resource and it's children will be deleted from the DTR server.\n" + // $NON-NLS-1$
      "All resources will be deleted in one activity.\n" + // $NON-NLS-1$
      "Resources will be deleted physically from the server " + // $NON-NLS-1$
      "after you checkin this activity.\n" + // $NON-NLS-1$
      "Select activity for deletion on the next page, please."); // $NON-NLS-1$

    // JFace shows a wizard page only through the control set here.
    setControl(topLevelPane);
  }

  public boolean getDeleteFromServer() {
    return fDeleteFromServer;
  }

}
