package com.dranero.dtr.client.eclipse.ui;

import com.dranero.dtr.client.eclipse.ui.treeBrowser.IRepositoryViewLegendManager;
import com.dranero.dtr.client.eclipse.ui.util.LayoutHelper;
import com.dranero.dtr.client.eclipse.ui.util.ResizableTitleDialog;
import com.dranero.dtr.client.eclipse.util.ILegend;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.DelegatingLayout;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.Panel;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.ScrollBar;
import org.eclipse.draw2d.ScrollPane;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Displays a dialog window that contains the legend for the view which has
 * initially called it.
 */
public class LegendDialog extends ResizableTitleDialog {

    /** the prefix of the dialog title, followed by the view name. */
    private static final String DIALOG_TITLE_PART = "Legend - ";

    /** the location of the dialog, stored in properties file. */
    private static final String LEGEND_DIALOG_LOCATION =
        "_LegendDialogLocation";

    /** the size of the dialog, stored in the properties file. */
    private static final String LEGEND_DIALOG_SIZE =
        "_LegendHistoryDialogSize";

    /** new line char */
    private static final String NEW_LINE = "\n";

    //contants used for text/imge positions in the dialog
    private static final int  RIGHT_MARGIN = 20;
    private static final int  LINE_HEIGHT = 20;
    private static final int  VERTICAL_GAP = 20;
    private static final int  HORIZONTAL_GAP = 100;

    /**
     * The drawing area.
     */
    protected Canvas m_legendArea;

    /**
     * The main figure used by Draw2d.
     */
    protected IFigure m_panel;

    /** The Draw2D scroll pane holding the legend panel. */
    protected ScrollPane m_scrollPane;

    /** The panel with the legend elements. */
    protected IFigure m_legendPanel;

    /** The LightweightSystem for the SWT - Draw2D association. */
    private LightweightSystem m_lws;

    /** The array of legend elements currently shown. */
    ILegend[] m_legends;

    /** The Maximal image width. */
    int m_maxImageWidth;

    /** Whether Draw2D is used to display the legend. */
    private boolean m_useDraw2D = false;

    /** the manager of legend data */
    private IRepositoryViewLegendManager m_legendManager;

    /**
     * Creates an LegendDialog object with the supplied shell and array of
     * ILegend, which contains the legend for the view which initiated
     * the dialogs opening.
     *
     * @param parent The parent window shell
     * @param viewName The name of the view the legend belongs to.
     * @param titleImage The image for the dialog window
     * @param legendElements The legend elements for the current view
     * @throws IllegalArgumentException if the argument
     *          <code>legendElements</code> is <code>null</code> or
     *          contains invalid elements
     */
    public LegendDialog(Shell parent,
    						String viewName,
                            Image titleImage,
                            ILegend[] legendElements) {
        super(parent, DIALOG_TITLE_PART + viewName, titleImage);
        // Any null element, description or image fails validation, not only a null array.
        if (!validateInput(legendElements)) {
            throw new IllegalArgumentException("Could not initialize "
                                               + "LegendDialog because argument "
                                               + "\"legendElements\" is <null>.");
        }
        m_legends = legendElements;
        m_maxImageWidth = 0;
        // Only this constructor selects Draw2D. m_legendManager stays null here, so every
        // preference key must take the fixed branch.
        m_useDraw2D = true;
    }

    /**
     * Creates a <code>LegendDialog</code> object with the supplied shell
     * and the <code>LegendManager</code> as a source for the dialog's content
     *
     * @param parent The parent window shell.
     * @param legendManager The manager of the view legend.
     * @param titleImage The image for the dialog window.
     * @throws IllegalArgumentException if the argument
     *          <code>legendManager</code> is <code>null</code>.
     */
    public LegendDialog(Shell parent,
    						IRepositoryViewLegendManager legendManager,
                            Image titleImage) {
        // Java requires super to be the first statement, so the null check happens inside the
        // title expression. This lets the explicit exception below be thrown instead of a
        // NullPointerException.
        super(parent,
              legendManager == null ? ""
                      : DIALOG_TITLE_PART + legendManager.getViewName(),
              titleImage);
        if (legendManager == null) {
            throw new IllegalArgumentException("Could not initialize "
                                               + "LegendDialog because argument "
                                               + "\"legendManager\" is <null>.");
        }
        m_legendManager = legendManager;
        // Entries from the manager are not validated. A null image marks a section header in the
        // SWT layout.
        m_legends = legendManager.getViewLegend();
    }

    /**
     * Returns the initial size for the dialog from the properties store.
     * Overrides <code>Dialog.getInitialSize()</code>.
     *
     * @return the initial legend dialog's size
     * @see org.eclipse.jface.dialogs.Dialog#getInitialSize()
     */
    protected Point getInitialSize() {
        String sizeString;
        // Draw2D mode uses one fixed key shared by all views. SWT mode stores the size per view
        // id.
        if (m_useDraw2D) {
            sizeString = getPreferenceStore().getString(
                         "com.dranero.dtr.client.eclipse_LegendHistoryDialogSize");
        } else {
            sizeString = getPreferenceStore().getString(
                    m_legendManager.getViewId() + LEGEND_DIALOG_SIZE);
        }
        // An empty or unparsable stored value falls back to the default size.
        if (sizeString.length() > 0) {
            Point sizePoint = LayoutHelper.parseCoordinates(sizeString);
            if (sizePoint != null) {
                return sizePoint;
            }
        }
        return super.getInitialSize();
    }

    /**
     * Returns the initial location for the dialog from the properties store.
     * Overrides <code>Dialog.getInitialLocation(Point)</code>.
     *
     * @param initialSize the initial size of this dialog
     * @return the initial location of the view dialog.
     * @see org.eclipse.jface.dialogs.Dialog#getInitialLocation(org.eclipse.swt.graphics.Point)
     */
    protected Point getInitialLocation(Point initialSize) {
        // m_useDraw2D is tested first because m_legendManager is null in Draw2D mode.
        String locationString = getPreferenceStore().getString(
                                     m_useDraw2D ?
                                     "com.dranero.dtr.client.eclipse_LegendDialogLocation" :
                                     m_legendManager.getViewId()
                                     + LEGEND_DIALOG_LOCATION);

       if (locationString.length() > 0) {
           Point locationPoint = LayoutHelper.parseCoordinates(locationString);
           if (locationPoint != null) {
               return locationPoint;
           }
       }
       return super.getInitialLocation(initialSize);
    }

    /**
     * Internal persisting of the geometry from user input into the properties
     * store.
     */
    private void persistShellGeometry() {
        // determine and persist the shell's geometry
        Point shellLocation = getShell().getLocation();
        Point shellSize = getShell().getSize();
        String locationString = LayoutHelper.serializeCoords(shellLocation);
        String sizeString = LayoutHelper.serializeCoords(shellSize);
        // Writes to the same keys that getInitialSize and getInitialLocation read, so the next
        // dialog reopens with this geometry.
        getPreferenceStore().setValue(m_useDraw2D ?
                                      "com.dranero.dtr.client.eclipse_LegendDialogLocation"
                                      :
                                      m_legendManager.getViewId()
                                      + LEGEND_DIALOG_LOCATION,
                                      locationString);
        getPreferenceStore().setValue(m_useDraw2D ?
                                      "com.dranero.dtr.client.eclipse_LegendHistoryDialogSize"
                                      :
                                      m_legendManager.getViewId()
                                      + LEGEND_DIALOG_SIZE,
                                      sizeString);
    }


    /**
     * Defines the buttons on the button bar.
     *
     * @param parent Parent composite
     *
     * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(
     * org.eclipse.swt.widgets.Composite)
     */
    protected void createButtonsForButtonBar(Composite parent) {
         // create OK button that will serve as a close button
         createButton(parent, IDialogConstants.OK_ID,
                 IDialogConstants.CLOSE_LABEL, true);
    }

    
    /**
     * Creates the dialog's content.
     * Gets a list of all the available legends and adds them to
     * the dialog area as images. Labels with descriptions of the images
     * are placed nex to them.
     *
     * @param parent the composite the labels should be put on
     * @return the created dialog area
     * 
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(
     * org.eclipse.swt.widgets.Composite)
     */
    protected Control createDialogArea(Composite parent) {
        
        // create composite
        Composite out = (Composite) super.createDialogArea(parent);
        
        // SWT mode is used by the manager constructor. The grid has two columns: image and
        // description, or a header spanning both.
        if (!m_useDraw2D) {
        	//
        	// Use plain SWT widgets for displaying the content
        	//
        	boolean isFirstLegendHeader = true;
        	Color colorWhite =
        	                getShell().getDisplay().getSystemColor(SWT.COLOR_WHITE);
        	
        	ScrolledComposite scrollArea = new ScrolledComposite(out,
    				SWT.H_SCROLL|SWT.V_SCROLL|SWT.BORDER);
        	scrollArea.setBackground(colorWhite);
        	scrollArea.setLayout(new GridLayout());
        	scrollArea.setLayoutData(new GridData(GridData.FILL_BOTH));
        	
        	Composite legendArea = new Composite(scrollArea, SWT.NONE);
        	scrollArea.setContent(legendArea);
        	legendArea.setBackground(colorWhite);
        	legendArea.setLayout(new GridLayout(2, false));
        	legendArea.setLayoutData(new GridData(GridData.FILL_BOTH));
        	
        	//add the legend elements to the composite
            for (int i = 0; i < m_legends.length; i++) {
                Image figureImage = m_legends[i].getFigureImage();
                Label label;
                GridData gridData;
                // if the image is null, this means 
                // that the item is a header without image
                if (figureImage == null) {
                    // add empty space before the header
                	if (!isFirstLegendHeader) {
    	                label = new Label(legendArea, SWT.NONE);
    	                label.setText("");
    	                gridData = new GridData(GridData.FILL_HORIZONTAL);
    	                gridData.horizontalSpan = 2;
    	                label.setBackground(colorWhite);
                    }
                    // description only
                    label = new Label(legendArea, SWT.WRAP);
                    label.setText(m_legends[i].getDescription());
                    gridData = new GridData(GridData.FILL_HORIZONTAL);
                    gridData.horizontalSpan = 2;
                    label.setLayoutData(gridData);
                    // Headers use the banner font to stand apart from ordinary entries.
                    label.setFont(JFaceResources.getBannerFont());
                    label.setBackground(colorWhite);
                    
                    if (isFirstLegendHeader) {
                    	isFirstLegendHeader = false;
                    }
                } else {
                    // add image with the description next to it
                    label = new Label(legendArea, SWT.NONE);
                    label.setImage(figureImage);
                    label.setBackground(colorWhite);
                
	                // The image stays at the top of its cell, aligned with the first line of a
	                // description that may wrap.
	                gridData = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
	                gridData.horizontalIndent = 5;
	                label.setLayoutData(gridData);
	                label = new Label(legendArea, SWT.WRAP);
	                label.setText(m_legends[i].getDescription());
	                label.setBackground(colorWhite);
	
	                gridData = new GridData();
	                gridData.horizontalIndent = 10;
	                label.setLayoutData(gridData);
	            }
            }

            // The content is packed to its natural size so that ScrolledComposite can scroll over
            // it.
            legendArea.pack();
            // layout the legend composite
            legendArea.layout();
            // The scroll area starts at the stored or default dialog size.
            scrollArea.setSize(getInitialSize());
        	
        } else {
	
	        //
	        // Use Draw2D for displaying the content
	        //
	        
	        // create the canvas that will be used for the region -----
	        m_legendArea = new Canvas(out, SWT.NONE);
	
	        // Draw2D mode, used only by the array constructor, which has already rejected null
	        // images and descriptions. The canvas is hidden by initDraw2D and shown again once the
	        // figures exist.
	        final GridData gridData =
	            new GridData(GridData.FILL_BOTH
	                    | GridData.HORIZONTAL_ALIGN_BEGINNING
	                    | GridData.VERTICAL_ALIGN_BEGINNING);
	        m_legendArea.setLayoutData(gridData);
	
	        // init Draw2D
	        initDraw2D();
	
	        m_legendArea.setVisible(true);
	        m_legendArea.setBackground(ColorConstants.white);
	        m_scrollPane.setBorder(new LineBorder());
	        m_legendPanel.setVisible(true);
	        setMaxImageWidth();
	        addElements();
	        // The legend is laid out in absolute coordinates, so the scroll pane is resized by
	        // hand to cover the whole canvas. The figures are rebuilt when the canvas is wider
	        // than the image column plus 100 pixels. For example, with a widest image of 16 the
	        // rebuild happens above 216 pixels.
	        m_legendArea.addControlListener(new ControlAdapter() {
	            public void controlResized(ControlEvent e) {
	                if (m_legendArea != null && m_scrollPane != null) {
	                    m_scrollPane.setBounds(new Rectangle(0, 0,
	                            m_legendArea.getSize().x,
	                            m_legendArea.getSize().y));
	                    // One page step scrolls by exactly the visible height.
	                    int pageIncrement = m_scrollPane.getBounds().height;
	                    m_scrollPane.getVerticalScrollBar().setPageIncrement(
	                            pageIncrement);
	                    // readjust dialog
	                    if (m_legendArea.getSize().x
	                            > m_maxImageWidth + HORIZONTAL_GAP + 100) {
	                        removeElements();
	                        addElements();
	                    }
	                }
	            }
	        });
	        // Up to this point addDescription has found a zero-width canvas and fallen back to
	        // getInitialSize for its wrap width.
	        m_legendArea.setSize(getInitialSize());
        }

        return out;
    }

    /**
     * Finds out the maximum image width.
     */
    private void setMaxImageWidth() {
        for (int i = 0; i < m_legends.length; i++) {
            // Relies on validateInput having rejected null images. Because max is used, a repeated
            // call leaves the value unchanged.
            m_maxImageWidth = Math.max(m_maxImageWidth,
                    m_legends[i].getFigureImage().getBounds().width);
        }
    }

    /**
     * Adds the legend elements to the dialog's canvas.
     * The images and labels are placed next to each other.
     * On resizing of the canvas the elements are removed and added again.
     */
    final void addElements() {
        // Positions start at minus the current scroll offset, so figures rebuilt after scrolling
        // keep their place relative to the visible area.
        int currentYPosition = -m_scrollPane.getVerticalScrollBar().getValue();
        int newYPosition = currentYPosition;
        int imageYPosition = 0;
        int textYPosition = 0;
        for (int i = 0; i < m_legends.length; i++) {
            // place the image
            currentYPosition = newYPosition + VERTICAL_GAP;
            imageYPosition = addImage(m_legends[i].getFigureImage(),
                                      currentYPosition);
            // place the description text
            textYPosition = addDescription(m_legends[i].getDescription(),
                                           currentYPosition);

            newYPosition = Math.max(textYPosition, imageYPosition);
        }

        // The preferred size tells the scroll pane how far to scroll. Its height is the last
        // entry's bottom plus a 20-pixel margin. With no legends it is just the start offset plus
        // 20.
        m_legendPanel.setPreferredSize(
                new Dimension(m_legendArea.getSize().x - HORIZONTAL_GAP,
                		newYPosition + 20));
    }

    /**
     * Removes all legend elements from the legend panel.
     */
    final void removeElements() {
        // Clears the panel's child list so addElements can rebuild every figure from scratch at
        // the new width.
        m_legendPanel.getChildren().removeAll(m_legendPanel.getChildren());
    }

    /**
     * Adds the legend image to the dialog's canvas.
     *
     * @param image Image to be added
     * @param yPosition y corrdinate on the display area
     * @return int Y position for the next element
     */
    private int addImage(Image image, int yPosition) {
        // part 1: add the image label
        int imageHeight = image.getBounds().height;
        int imageWidth = image.getBounds().width;
        // The label is 50 pixels wider than the icon, and the icon is aligned right, which leaves
        // space on its left. It sits at x = VERTICAL_GAP / 2, that is 10.
        org.eclipse.draw2d.Label label = new org.eclipse.draw2d.Label("");
        label.setOpaque(false);
        label.setBackgroundColor(ColorConstants.buttonLightest);
        label.setIcon(image);
        label.setLocation(
                new org.eclipse.draw2d.geometry.Point(VERTICAL_GAP / 2, yPosition));
        label.setIconDimension(new Dimension(imageWidth, imageHeight));
        label.setSize(imageWidth + HORIZONTAL_GAP / 2, imageHeight);
        label.setIconAlignment(PositionConstants.RIGHT);
        m_legendPanel.add(label);

        // Returns the image bottom so the caller can take the taller of the image and the text.
        return yPosition + imageHeight;
    }

    /**
     * Adds the description text to the dialog's canvas.
     *
     * @param description Description text to be added
     * @param yPosition y corrdinate on the display area
     * @return int Y position for the next element
     */
    private int addDescription(String description, int yPosition) {
        // part 2: add the description label
        int xLocation = m_maxImageWidth + HORIZONTAL_GAP;
        int widthOfCanvas = 0;
        // Before the canvas has been sized, the stored or default dialog size gives the wrap
        // width.
        if (m_legendArea.getSize() == null || m_legendArea.getSize().x == 0) {
            widthOfCanvas = getInitialSize().x; 
        } else {
            widthOfCanvas = m_legendArea.getSize().x;
        }
        org.eclipse.draw2d.Label textLabel =
            new org.eclipse.draw2d.Label(description);
        int numberOfLines = 1;
        // The text column starts after the widest image plus HORIZONTAL_GAP and ends RIGHT_MARGIN
        // before the edge. For example, with a 400-pixel canvas and a widest image of 16: x=116,
        // width 400-116-20=264.
        numberOfLines = getMultilineDescription(textLabel,
                widthOfCanvas - xLocation - RIGHT_MARGIN);
        textLabel.setLocation(
                new org.eclipse.draw2d.geometry.Point(xLocation, yPosition));
        // Height grows by LINE_HEIGHT per wrapped line, and the returned bottom feeds the next
        // entry's y position in addElements.
        textLabel.setSize(widthOfCanvas - xLocation - RIGHT_MARGIN,
                          numberOfLines * LINE_HEIGHT);
        textLabel.setTextAlignment(PositionConstants.TOP);
        textLabel.setLabelAlignment(PositionConstants.LEFT);
        m_legendPanel.add(textLabel);

        return textLabel.getSize().height + yPosition;
    }

    /**
     * Splits longer label text into lines so that the text is displayed in
     * the prescribed region.
     *
     * @param descriptionText label to be examined and changed
     * @param width of label
     * @return number of lines
     */
    private int getMultilineDescription(org.eclipse.draw2d.Label descriptionText,
                                        int width) {
        // Characters are assumed to be 5 pixels wide rather than measured with the font. Lines are
        // cut at a fixed character count, even in the middle of a word. For example, width 264
        // gives 52 characters per line, so a 120-character text becomes lines of 52, 52 and 16,
        // which is 3 lines.
        final int generalCharacterWidth = 5;
        final String description = descriptionText.getText();
        final StringBuffer multiLine = new StringBuffer();
        // Math.abs turns the negative width of a canvas narrower than the text column's start into
        // a positive count.
        final int numberOfCharactersInSingleLine =
            Math.max(1, Math.abs(width / generalCharacterWidth));

        int currentIndex = 0;
        int numberOfLines = 1;
        while (description.length() - currentIndex >
               numberOfCharactersInSingleLine) {
            multiLine.append(
                description.substring(currentIndex,
                                      currentIndex +
                                      numberOfCharactersInSingleLine)
            );
            multiLine.append(NEW_LINE);
            ++numberOfLines;
            currentIndex += numberOfCharactersInSingleLine;
        }

        multiLine.append(description.substring(currentIndex));
        descriptionText.setText(multiLine.toString());

        return numberOfLines;
    }

    /**
     * Initializes the Draw2D components and performs the Draw2D - SWT
     * association.
     */
    private void initDraw2D() {
        // create a LightweightSystem for the drawing array.
        m_lws = new LightweightSystem(m_legendArea);

        // create the main Draw2D figure
        m_panel = new Figure();

        // create the Draw2D scroll pane
        m_scrollPane = new ScrollPane();

        // create the legend panel
        m_legendPanel = new Panel();

        // The vertical bar only appears when the legend panel's preferred height exceeds the
        // visible area.
        m_scrollPane.setVerticalScrollBar(new ScrollBar());
        m_scrollPane.setVerticalScrollBarVisibility(ScrollPane.AUTOMATIC);
        m_scrollPane.setVisible(true);

        final DelegatingLayout layout = new DelegatingLayout();
        m_legendPanel.setLayoutManager(layout);

        // The legend panel is the scroll pane's view, and the pane is the only child of the root
        // figure given to the LightweightSystem.
        m_scrollPane.setView(m_legendPanel);
        m_panel.add(m_scrollPane);

        m_lws.setContents(m_panel);

        // Placeholder size, replaced by addElements once the real width and height are known.
        m_legendPanel.setPreferredSize(new Dimension(500, 500));
        m_panel.setLocation(new org.eclipse.draw2d.geometry.Point(0, 0));

        // Kept hidden until createDialogArea has configured the figures and made it visible.
        m_legendArea.setVisible(false);

    }

    /**
     * Validates the ILegend array. Returns <code>false</code>
     * if any element is <code>null</code> or itself contains
     * <code>null</code> elements.
     *
     * @param legends the array to validate
     * @return true, if legends is valid, false otherwise
     */
    private boolean validateInput(ILegend[] legends) {
        if (legends == null) {
            return false;
        }
        for (int i = 0; i < legends.length; i++) {
            // An empty array is accepted. Null images are rejected here because the Draw2D path
            // reads every image's bounds without a check.
            if (legends[i] == null
                || legends[i].getDescription() == null
                || legends[i].getFigureImage() == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Persists the shell geometry, then closes this window and disposes
     * of its widgets.
     *
     * @return the result of closing the hosting shell
     * @see org.eclipse.jface.window.Window#close()
     */
    public boolean close() {
        // persist shell geometry assuming that the user has interacted
        // with this window
        persistShellGeometry();

        // Geometry must be read before super.close, which disposes the shell.
        return super.close();
    }

}
