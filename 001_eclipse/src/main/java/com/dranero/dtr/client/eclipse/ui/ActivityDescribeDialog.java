/*
 * Edits the display name and description of a VFS activity in a dialog built on
 * ObjectDescriptionDialog, which also serves as its own name validator and, in some constructors,
 * its own OK handler. Constructors that receive an activity snapshot its current name and
 * description into both the dialog fields and private "original" copies. When OK runs with this
 * object as the handler, okPressedAction compares the edited values against those snapshots and
 * writes back only what changed.
 */
package com.dranero.dtr.client.eclipse.ui;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.VfsException;

import org.eclipse.swt.widgets.Shell;

/**
 * Dialog for defining name and description of an activity.
 */

public class ActivityDescribeDialog
  extends ObjectDescriptionDialog
  implements ObjectDescriptionDialog.IInputCheck,
  ObjectDescriptionDialog.IButtonPressedAction {
  
  private static final Location LOCATION = Location.getLocation(DescribeActivityDialog.class);
  
  static final String defaultActionID = "SET_ACTIVITY_DESCRIPTION";
    
  private static final String TITLE_DESCRIBE = "Describe Activity";
   
  private static final String LABEL_NAME = "Display name:";
  private static final String LABEL_DESCRIPTION = "Description:";
 
  private static final String MSG_EMPTY_NAME = "Display name of activity cannot be empty!";
  private static final String MSG_SPECIFY    = "Please specify the display name!";  

  private IVfsActivity  m_activity;
  private String        m_originalDisplayName;
  private String        m_originalDescription;
  
  /**
   * When true, checkName also rejects the placeholder name; it defaults to false, and only the
   * first and third constructors set it.
   */
  private boolean m_checkDefaultName;
  
  public boolean isCheckDefaultName() {
    return m_checkDefaultName;
  }
  
  public void setCheckDefaultName(boolean aState) {
    m_checkDefaultName = aState;
  }

  public IVfsActivity getActivity() {
    return m_activity;
  }
  
  public void setActivity(IVfsActivity aActivity) {
    m_activity = aActivity;
  }
  
  private String getOriginalDisplayName() {
    return m_originalDisplayName;
  }
  
  private String getOriginalDescription() {
    return m_originalDescription;
  }

  private void setOriginalDisplayName(String aDisplayName) {
    m_originalDisplayName = aDisplayName;
  }
  
  private void setOriginalDescription(String aDescription) {
    m_originalDescription = aDescription;
  }
  
  /**
   * No activity is stored here, so this class's own okPressedAction would write nothing; the
   * supplied action handles OK, a name is required and the placeholder is rejected.
   */
  public ActivityDescribeDialog(Shell parentShell, String defaultAction, ObjectDescriptionDialog.IButtonPressedAction buttonPressedAction) {
    super(parentShell, defaultAction, TITLE_DESCRIBE, LABEL_NAME, LABEL_DESCRIPTION);    
    setForceNameInput(true);
    setInputChecker(this);
    setCheckDefaultName(true);
    setButtonPressedAction(buttonPressedAction); 
  }
  
  public ActivityDescribeDialog(Shell parentShell, IVfsActivity activity, boolean useName) {
    super(parentShell, defaultActionID, TITLE_DESCRIBE, LABEL_NAME, LABEL_DESCRIPTION);
    setForceNameInput(useName);
    setActivity(activity);
    // Originals are recorded before the fields are filled so okPressedAction can detect edits; if
    // getDisplayName throws, the original stays null, the error is shown in the dialog and any
    // non-empty name later counts as changed.
    try {
      setOriginalDisplayName(activity.getDisplayName());
      setName(getOriginalDisplayName());
      setOriginalDescription(activity.getDescription());
      setDescription(getOriginalDescription());
    } catch (VfsException e) {
      setErrorMessage(e.getMessage());
      LogUtil.logCaughtException(LOCATION, e);
    }
    // checkDefaultName is never set by this constructor and stays false, so checkName only rejects
    // an empty name here.
    setInputChecker(this);
    setButtonPressedAction(this);   
  }
  
  public ActivityDescribeDialog(Shell parentShell, String defaultAction, IVfsActivity activity, 
                                boolean useName, boolean checkDefaultName, 
                                ObjectDescriptionDialog.IButtonPressedAction buttonPressedAction) {
    super(parentShell, defaultAction, TITLE_DESCRIBE, LABEL_NAME, LABEL_DESCRIPTION);
    setForceNameInput(useName);
    setActivity(activity);
    try {
      setOriginalDisplayName(activity.getDisplayName());
      setName(getOriginalDisplayName());
      setOriginalDescription(activity.getDescription());
      setDescription(getOriginalDescription());
    } catch (VfsException e) {
      setErrorMessage(e.getMessage());
      LogUtil.logCaughtException(LOCATION, e);
    }
    // With useName and checkDefaultName both false, no input checker is installed and names go
    // unvalidated.
    if (useName  ||  checkDefaultName) {
      setInputChecker(this);
    }
    setCheckDefaultName(checkDefaultName);
    setButtonPressedAction(buttonPressedAction); 
  }
  
  /**
   * Rejects a name by throwing an exception that carries the message: "" always fails, while "[
   * NOT YET DEFINED ]" fails only when default-name checking is on, since the comparison ignores
   * case.
   */
  public void checkName(String newName) throws Exception {
    if (newName.length()<1) {
      throw new Exception(MSG_EMPTY_NAME);
    }
    if (isCheckDefaultName()) {  
      if (newName.equalsIgnoreCase("[ not yet defined ]")) {
        throw new Exception(MSG_SPECIFY);
      }    
    }   
  }
  
  public void okPressedAction(ObjectDescriptionDialog dialog) throws Exception {
    if (getActivity() != null) {
      String newDisplayName = getName();
      // An empty name is never written back, and an unchanged one is skipped: with original "Fix"
      // and edited "Fix", setDisplayName is not called.
      if (newDisplayName != null  &&  newDisplayName.length() > 0  &&  !newDisplayName.equals(getOriginalDisplayName())) {
        getActivity().setDisplayName(newDisplayName);
      }
      String newDescription = getDescription();
      // Unlike the name, the description may be cleared: editing "old" to "" differs from the
      // original, so setDescription("") is called.
      if (newDescription != null  &&  !newDescription.equals(getOriginalDescription())) {
        getActivity().setDescription(newDescription);
      }
    }
  }
}
