package com.dranero.dtr.client.eclipse.ui.util;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * Layout sizes for dialog controls, and the "x,y" form in which dialogs keep their location and
 * size in the preference store.
 */
public class LayoutHelper {

    /**
     * The blank image shown in message areas before a message sets its own image.
     */
    public static final ImageSingletone EMPTY_IMAGE = new ImageSingletone("browserIcons/BLANK.gif");

    private static final String COORDS_SEPARATOR = ",";

    /**
     * Returns "x,y", which parseCoordinates reads back.
     */
    public static String serializeCoords(Point point) {
        return point.x + COORDS_SEPARATOR + point.y;
    }

    /**
     * Reads an "x,y" string written by serializeCoords. Returns null when the string has not this
     * form.
     */
    public static Point parseCoordinates(String coords) {
        int separator = coords.indexOf(COORDS_SEPARATOR);
        if (separator < 0) {
            return null;
        }
        try {
            int x = Integer.parseInt(coords.substring(0, separator).trim());
            int y = Integer.parseInt(coords.substring(separator + 1).trim());
            return new Point(x, y);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The standard dialog button width, or the width the button's text needs if that is larger.
     */
    public static int getButtonWidthHint(Button button) {
        GC gc = new GC(button);
        gc.setFont(button.getFont());
        FontMetrics fontMetrics = gc.getFontMetrics();
        gc.dispose();
        int widthHint = Dialog.convertHorizontalDLUsToPixels(fontMetrics, IDialogConstants.BUTTON_WIDTH);
        return Math.max(widthHint, button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
    }

    /**
     * The height the button needs for its text and image.
     */
    public static int getButtonHeigthHint(Button button) {
        return getControlHeigthHint(button);
    }

    /**
     * The preferred width of the control.
     */
    public static int getControlWidthHint(Control control) {
        return control.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x;
    }

    /**
     * The preferred height of the control.
     */
    public static int getControlHeigthHint(Control control) {
        return control.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).y;
    }
}
