package com.dranero.dtr.client.eclipse.ui.calendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Draws the calendar's cells and speed buttons. An alignment code holds the horizontal
 * alignment in its low four bits (1 left, 2 right, any other value centred) and the vertical one
 * in the next four (1 top, 2 bottom, any other value centred). SpeedButton's defaults are 49 for
 * text (left, vertically centred) and 55 for images (centred).
 */
class DrawHelper {

    private static final int LEFT = 1, RIGHT = 2;

    private static final int TOP = 1, BOTTOM = 2;

    /**
     * Fills the cell with the GC's background, then draws the image and the text in the GC's
     * foreground, each placed by its alignment code. A null image or text is left out.
     */
    static void drawTextImage(GC gc, String text, int textAlign, Image image, int imageAlign,
                              int x, int y, int width, int height) {
        gc.fillRectangle(x, y, width, height);
        if (image != null) {
            Rectangle bounds = image.getBounds();
            Point p = align(imageAlign, x, y, width, height, bounds.width, bounds.height);
            gc.drawImage(image, p.x, p.y);
        }
        if (text != null && text.length() > 0) {
            Point extent = gc.textExtent(text);
            Point p = align(textAlign, x, y, width, height, extent.x, extent.y);
            gc.drawText(text, p.x, p.y, true);
        }
    }

    /**
     * A raised button: light upper and left edges, dark lower and right edges, with the content
     * moved by dx, dy.
     */
    static void drawButtonUp(GC gc, String text, int textAlign, Image image, int imageAlign,
                             Rectangle rect, int dx, int dy) {
        drawButton(gc, text, textAlign, image, imageAlign, rect, dx, dy,
                   gc.getDevice().getSystemColor(SWT.COLOR_WIDGET_HIGHLIGHT_SHADOW),
                   gc.getDevice().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
    }

    /**
     * A pressed button: dark upper and left edges, light lower and right edges, with the content
     * moved one pixel down and right.
     */
    static void drawButtonDeepDown(GC gc, String text, int textAlign, Image image, int imageAlign,
                                   Rectangle rect) {
        drawButton(gc, text, textAlign, image, imageAlign, rect, 1, 1,
                   gc.getDevice().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW),
                   gc.getDevice().getSystemColor(SWT.COLOR_WIDGET_HIGHLIGHT_SHADOW));
    }

    private static void drawButton(GC gc, String text, int textAlign, Image image, int imageAlign,
                                   Rectangle rect, int dx, int dy, Color upperLeft, Color lowerRight) {
        Color background = gc.getBackground();
        Color foreground = gc.getForeground();
        gc.setBackground(gc.getDevice().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
        gc.setForeground(gc.getDevice().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
        drawTextImage(gc, text, textAlign, image, imageAlign,
                      rect.x + 1 + dx, rect.y + 1 + dy, rect.width - 2 - dx, rect.height - 2 - dy);
        gc.fillRectangle(rect.x + 1, rect.y + 1, dx, rect.height - 2);
        gc.fillRectangle(rect.x + 1, rect.y + 1, rect.width - 2, dy);
        int right = rect.x + rect.width - 1;
        int bottom = rect.y + rect.height - 1;
        gc.setForeground(upperLeft);
        gc.drawLine(rect.x, rect.y, right, rect.y);
        gc.drawLine(rect.x, rect.y, rect.x, bottom);
        gc.setForeground(lowerRight);
        gc.drawLine(rect.x, bottom, right, bottom);
        gc.drawLine(right, rect.y, right, bottom);
        gc.setBackground(background);
        gc.setForeground(foreground);
    }

    /**
     * The upper left corner of a width x height box placed in the cell by the alignment code.
     */
    private static Point align(int alignment, int x, int y, int cellWidth, int cellHeight,
                               int width, int height) {
        int horizontal = alignment & 0x0F;
        int vertical = (alignment >> 4) & 0x0F;
        int px = x + (cellWidth - width) / 2;
        if (horizontal == LEFT) {
            px = x;
        } else if (horizontal == RIGHT) {
            px = x + cellWidth - width;
        }
        int py = y + (cellHeight - height) / 2;
        if (vertical == TOP) {
            py = y;
        } else if (vertical == BOTTOM) {
            py = y + cellHeight - height;
        }
        return new Point(px, py);
    }
}
