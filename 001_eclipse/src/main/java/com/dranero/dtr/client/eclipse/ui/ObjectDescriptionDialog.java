/*
 * Collects a name and a free-text description in a resizable dialog, with a message bar above the
 * fields for info or error text. Callers set the title, labels, initial values, editability, a
 * name checker and an OK action before opening, because the build methods read them only once.
 * When a name is forced or a checker is set, each edit of the name runs checkName, which enables
 * or disables OK. Pressing OK copies the trimmed fields back and runs the optional action under a
 * busy cursor. The dialog closes only if the message bar is still empty afterwards.
 */
package com.dranero.dtr.client.eclipse.ui;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.ui.util.LayoutHelper;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog to enter a name and a description for an object
 */
public class ObjectDescriptionDialog extends Dialog {
  /**
   * Logging location used when the checker or the OK action throws.
   */
  private final static Location LOCATION = Location.getLocation(ObjectDescriptionDialog.class);

  /**
   * Caller-supplied identifier, exposed through getActionID so the OK action can read it.
   */
  private final String m_actionID;

  private static final String DEFAULT_TITLE = "Object Description";
  private String m_title = DEFAULT_TITLE;

  /**
   * Used both to clear the message bar and to test whether it is already clear.
   */
  private String EMPTY_TEXT = "";
  private Label m_messageBarImage;
  private Label m_messageBarTextField;

  /**
   * False makes both fields read-only, drops the Cancel button and skips every name check.
   */
  private boolean m_editable = true;

  private static final int DEFAULT_MAX_NAME_LENGTH = 255;
  private static final String DEFAULT_NAME_LABEL = "Name:";
  /**
   * Placeholder stored and shown when no name is set; setName maps null or empty input to it.
   */
  final static String UNDEFINED_NAME = "[ not yet defined ]";
  /**
   * Becomes the name field's text limit and appears in the character-count message; setName cuts
   * at the fixed 255 instead.
   */
  private int m_nameMaxLength = DEFAULT_MAX_NAME_LENGTH;
  private String m_name = UNDEFINED_NAME;
  private String m_nameLabel = DEFAULT_NAME_LABEL;
  private Text m_nameTextField;

  /**
   * When true, OK starts disabled for the placeholder name, and checkName rejects an empty trimmed
   * name.
   */
  private boolean m_forceNameInput = false;

  private static final String DEFAULT_DESCRIPTION_LABEL = "Description:";
  private String m_description = null;
  private String m_descriptionLabel = DEFAULT_DESCRIPTION_LABEL;
  private Text m_descriptionTextField;

  /**
   * Optional validator: any exception it throws marks the name invalid, and its message becomes
   * the error text.
   */
  private IInputCheck m_inputChecker = null;

  /**
   * Optional work run on OK; if it throws, the dialog stays open.
   */
  private IButtonPressedAction m_buttonPressedAction = null;

  /**
   * Named values for createButton's default-button flag and for setEnabled.
   */
  private static boolean DEFAULT_BUTTON = true;
  private static boolean NO_DEFAULT_BUTTON = false;
  private static boolean ENABLED = true;
  private static boolean NOT_ENABLED = false;

  public static final boolean FORCE_NAME_INPUT = true;
  public static final boolean DONT_FORCE_NAME_INPUT = false;

  /**
   * Signals an invalid name by throwing; returning normally accepts the name.
   */
  public interface IInputCheck {
    public void checkName(String name) throws Exception;
  };

  public interface IButtonPressedAction {
    public void okPressedAction(ObjectDescriptionDialog dialog) throws Exception;
  }

  public ObjectDescriptionDialog(Shell parentShell, String actionID) {
    super(parentShell);

    this.m_actionID = actionID;

    setShellStyle(getShellStyle() | SWT.RESIZE);
  }

  public ObjectDescriptionDialog(Shell parentShell, String actionID, String title, String nameLabel,
                                 String descriptionLabel) {

    // These setters overwrite the default title and labels with the given values.
    this(parentShell, actionID);

    setTitle(title);
    setNameLabel(nameLabel);
    setDescriptionLabel(descriptionLabel);
  }

  public String getActionID() {

    return m_actionID;
  }

  public ObjectDescriptionDialog.IButtonPressedAction getButtonPressedAction() {

    return m_buttonPressedAction;
  }

  public void setButtonPressedAction(ObjectDescriptionDialog.IButtonPressedAction buttonPressedAction) {

    m_buttonPressedAction = buttonPressedAction;
  }

  public boolean isForceNameInput() {

    return m_forceNameInput;
  }

  public void setForceNameInput(boolean forceNameInput) {

    m_forceNameInput = forceNameInput;
  }

  public void setTitle(String title) {

    m_title = title;
  }

  public boolean isEditable() {

    return m_editable;
  }

  public String getTitle() {

    return m_title;
  }

  public void setEditable(boolean editable) {

    m_editable = editable;
  }

  public int getNameMaxLength() {

    return m_nameMaxLength;
  }

  public void setNameMaxLength(int nameMaxLength) {

    m_nameMaxLength = nameMaxLength;
  }

  public String getName() {

    return m_name;
  }

  public void setName(String name) {

    // Null or empty input becomes the placeholder, and anything over 255 characters is cut; a
    // 300-character name keeps its first 255. The stored name is therefore never null or empty.
    m_name = (name == null || name.length() == 0) ? UNDEFINED_NAME : (name.length() > DEFAULT_MAX_NAME_LENGTH) ? name
                .substring(0, DEFAULT_MAX_NAME_LENGTH) : name;
  }

  public String getDescription() {

    return m_description;
  }

  public void setDescription(String description) {

    m_description = description;
  }

  public String getNameLabel() {

    return m_nameLabel;
  }

  public void setNameLabel(String nameLabel) {

    m_nameLabel = nameLabel;
  }

  public String getDescriptionLabel() {

    return m_descriptionLabel;
  }

  public void setDescriptionLabel(String descriptionLabel) {

    m_descriptionLabel = descriptionLabel;
  }

  public IInputCheck getInputChecker() {

    return m_inputChecker;
  }

  public void setInputChecker(IInputCheck inputChecker) {

    m_inputChecker = inputChecker;
  }

  /**
   * Configures the shell of the dialog
   * 
   * @param newShell
   *          the shell of the dialog
   */
  protected void configureShell(Shell newShell) {

    super.configureShell(newShell);

    // The title set before opening becomes the window text.
    newShell.setText(m_title);
  }

  /**
   * Creates the dialog's content area
   * 
   * @param parent
   *          the parent widget
   * @return the content area control
   */
  protected Control createDialogArea(Composite parent) {

    Composite dialog = (Composite) super.createDialogArea(parent);

    GridLayout gridLayout;
    GridData gridData;
    Composite dialogArea;
    Label dummyLabel;
    int defaultWidth;

    // The grid has three columns. The message bar puts its icon in the first and its text across
    // the other two. Each field row puts its label across the first two and the input in the
    // third.
    dialogArea = new Composite(dialog, SWT.NONE);
    gridLayout = new GridLayout(3, false);
    dialogArea.setLayout(gridLayout);
    gridData = new GridData(GridData.FILL_BOTH);
    dialogArea.setLayoutData(gridData);

    m_messageBarImage = new Label(dialogArea, SWT.NONE);
    gridData = new GridData(GridData.VERTICAL_ALIGN_BEGINNING | GridData.HORIZONTAL_ALIGN_CENTER);
    m_messageBarImage.setLayoutData(gridData);
    // The bar starts with empty text, which is the state isErrorMessageInitial tests for.
    m_messageBarImage.setImage(LayoutHelper.EMPTY_IMAGE.getImage());

    m_messageBarTextField = new Label(dialogArea, SWT.NONE);
    gridData = new GridData(GridData.FILL_HORIZONTAL);
    gridData.horizontalSpan = 2;
    m_messageBarTextField.setLayoutData(gridData);

    dummyLabel = new Label(dialogArea, SWT.NONE);
    dummyLabel.setText(getNameLabel());
    gridData = new GridData();
    gridData.horizontalSpan = 2;
    dummyLabel.setLayoutData(gridData);

    m_nameTextField = new Text(dialogArea, SWT.BORDER | SWT.SINGLE);
    m_nameTextField.setTextLimit(getNameMaxLength());
    // Shows the placeholder when no name was set, so a forced name starts out unaccepted.
    m_nameTextField.setText(m_name);
    gridData = new GridData(GridData.FILL_HORIZONTAL);
    defaultWidth = convertHorizontalDLUsToPixels(300);
    gridData.widthHint = defaultWidth;
    m_nameTextField.setLayoutData(gridData);

    dummyLabel = new Label(dialogArea, SWT.NONE);
    dummyLabel.setText(getDescriptionLabel());
    gridData = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
    gridData.horizontalSpan = 2;
    dummyLabel.setLayoutData(gridData);

    m_descriptionTextField = new Text(dialogArea, SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
    gridData = new GridData(GridData.FILL_BOTH);
    // The description box is a quarter of the name field's width hint tall; 400 px wide gives 100
    // px.
    gridData.heightHint = defaultWidth / 4;
    m_descriptionTextField.setLayoutData(gridData);

    if (getDescription() != null && getDescription().length() > 0)
      m_descriptionTextField.setText(getDescription());

    if (isEditable()) {

      // Pre-selecting the name lets the first keystroke replace it, placeholder included.
      m_nameTextField.selectAll();

      m_nameTextField.addFocusListener(new FocusListener() {
        public void focusGained(FocusEvent e) {
        }

        // Leaving the name field removes any message but leaves OK as the last check set it.
        public void focusLost(FocusEvent e) {
          clearMessageBar();
        }
      });

      // The listener is attached only if this holds when the area is built; turning forcing or a
      // checker on later has no effect.
      if (isForceNameInput() || getInputChecker() != null) {

        m_nameTextField.addModifyListener(new ModifyListener() {
          public void modifyText(ModifyEvent e) {

            if (e.getSource() instanceof Text)
              checkName((Text) e.getSource());
          }
        });
      }
    } else {

      m_nameTextField.setEditable(false);
      m_descriptionTextField.setEditable(false);
    }

    return dialog;
  }

  protected void createButtonsForButtonBar(Composite parent) {
    Button okButton;

    okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, DEFAULT_BUTTON);
    // Parsed as (forced && name unset) ? disabled : enabled. Since setName never stores null or
    // empty, OK starts disabled only for the placeholder under forced input.
    okButton.setEnabled(isForceNameInput() && (getName() == null || getName().length() == 0 || getName()
      .equals(UNDEFINED_NAME)) ? NOT_ENABLED : ENABLED);

    // A read-only dialog offers only OK.
    if (isEditable())
      createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, NO_DEFAULT_BUTTON);
  }

  protected void okPressed() {

    if (isEditable()) {

      // An emptied name field stores the placeholder again, and a long name is cut at 255.
      setName(m_nameTextField.getText().trim());
      setDescription(m_descriptionTextField.getText().trim());
    }

    // Clears earlier messages so that only an error from the action below can block closing.
    clearMessageBar();
    if (getButtonPressedAction() != null) {

      final ObjectDescriptionDialog thisDialog = this;
      // Runs the action synchronously on the UI thread while a busy cursor is shown.
      BusyIndicator.showWhile(Display.getCurrent(), new Runnable() {

        public void run() {

          try {

            getButtonPressedAction().okPressedAction(thisDialog);

          } catch (Exception e) {

            // Exceptions without a message fall back to toString, so the bar is not left blank for
            // them.
            setErrorMessage(e.getMessage() != null ? e.getMessage() : e.toString());
            getButton(IDialogConstants.OK_ID).setEnabled(false);
            LogUtil.logException(LOCATION, e);
          }
        }
      });
    }

    // The bar was cleared above, so only the error of a failing action keeps the dialog open.
    if (isErrorMessageInitial())
      super.okPressed();
  }

  /**
   * Runs the checker first; if it throws, the check ends with OK disabled before the forced-name
   * rule applies.
   */
  private void checkName(Text text) {

    String name;

    clearMessageBar();

    // The name is trimmed, so one made only of spaces counts as empty. The count excludes the
    // outer spaces: "  ab " reports 2.
    name = text.getText().trim();

    if (getInputChecker() != null) {

      try {

        getInputChecker().checkName(name);

      } catch (Exception e) {

        setErrorMessage(e.getMessage() != null ? e.getMessage() : e.toString());
        getButton(IDialogConstants.OK_ID).setEnabled(false);
        LogUtil.logException(LOCATION, e);
        return;
      }
    }

    if (isForceNameInput()) {

      if (name.length() > 0) {

        m_messageBarImage.setImage(getImage("dialog_messasge_info_image"));
        m_messageBarTextField.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
        m_messageBarTextField.setBackground(getShell().getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
        // For example, a five-character name with the default limit shows "5 (max. 255) character
        // entered."
        m_messageBarTextField.setText(name.length() + " (max. " + getNameMaxLength() + ") character entered.");
        getButton(IDialogConstants.OK_ID).setEnabled(true);

      } else {

        setErrorMessage("Name cannot be empty!");
        getButton(IDialogConstants.OK_ID).setEnabled(false);
      }
    } else {

      // Without forced input, any name the checker accepts enables OK, even an empty one.
      getButton(IDialogConstants.OK_ID).setEnabled(true);
    }
  }

  /**
   * Does nothing before the dialog area exists; otherwise shows the error image with red text on
   * the normal widget background.
   */
  void setErrorMessage(String message) {

    if (m_messageBarTextField == null)
      return;

    m_messageBarImage.setImage(getImage("dialog_message_error_image"));
    m_messageBarTextField.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_RED));
    m_messageBarTextField.setBackground(getShell().getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
    m_messageBarTextField.setText(message);
  }

  /**
   * True when the bar shows no text; it is called only from okPressed, after the fields exist.
   */
  boolean isErrorMessageInitial() {

    return m_messageBarTextField.getText().trim().length() == 0;
  }

  void clearMessageBar() {

    // Skips all work before the dialog area exists, and also when the bar is already empty.
    if (m_messageBarTextField == null)
      return;

    if (!EMPTY_TEXT.equals(m_messageBarTextField.getText())) {

      m_messageBarImage.setText(EMPTY_TEXT);
      m_messageBarTextField.setText(EMPTY_TEXT);
      m_messageBarTextField.setBackground(getShell().getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
    }
  }

}
