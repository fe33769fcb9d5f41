package com.dranero.dtr.client.eclipse.automerge;

import org.eclipse.compare.contentmergeviewer.ITokenComparator;
import org.eclipse.compare.rangedifferencer.IRangeComparator;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;

/**
 * Compares documents line by line for the three-way comparison of a collision. Each token is a
 * line; its start and length (line delimiter included) are document offsets. With
 * ignoreWhiteSpace, lines that differ only in white space are equal.
 */
public class DocumentComparator implements ITokenComparator {

    private IDocument fDocument;

    private int fLineOffset;

    private int fLineCount;

    private int fEnd;

    private boolean fIgnoreWhiteSpace;

    /**
     * Compares the lines of the region, or of the whole document when region is null.
     */
    public DocumentComparator(IDocument document, IRegion region, boolean ignoreWhiteSpace) {
        fDocument = document;
        fIgnoreWhiteSpace = ignoreWhiteSpace;
        if (region == null) {
            fLineOffset = 0;
            fLineCount = document.getNumberOfLines();
            fEnd = document.getLength();
        } else {
            try {
                fLineOffset = document.getLineOfOffset(region.getOffset());
                fEnd = region.getOffset() + region.getLength();
                fLineCount = region.getLength() == 0 ? 0 : document.getLineOfOffset(fEnd) - fLineOffset + 1;
            } catch (BadLocationException x) {
                fLineCount = 0;
                fEnd = region.getOffset();
            }
        }
    }

    public int getRangeCount() {
        return fLineCount;
    }

    /**
     * The offset where the line starts. An index past the last line gives the end of the compared
     * text, so a range ending with the last line ends there.
     */
    public int getTokenStart(int line) {
        if (line >= fLineCount) {
            return fEnd;
        }
        try {
            return fDocument.getLineOffset(fLineOffset + line);
        } catch (BadLocationException x) {
            return fEnd;
        }
    }

    public int getTokenLength(int line) {
        return getTokenStart(line + 1) - getTokenStart(line);
    }

    public boolean rangesEqual(int thisIndex, IRangeComparator other, int otherIndex) {
        if (other instanceof DocumentComparator) {
            String thisLine = getLine(thisIndex);
            String otherLine = ((DocumentComparator) other).getLine(otherIndex);
            if (fIgnoreWhiteSpace) {
                return stripWhiteSpace(thisLine).equals(stripWhiteSpace(otherLine));
            }
            return thisLine.equals(otherLine);
        }
        return false;
    }

    public boolean skipRangeComparison(int length, int maxLength, IRangeComparator other) {
        return false;
    }

    /**
     * The line's text without its delimiter.
     */
    private String getLine(int line) {
        try {
            IRegion lineRegion = fDocument.getLineInformation(fLineOffset + line);
            return fDocument.get(lineRegion.getOffset(), lineRegion.getLength());
        } catch (BadLocationException x) {
            return "";
        }
    }

    private static String stripWhiteSpace(String line) {
        StringBuffer buffer = new StringBuffer(line.length());
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (!Character.isWhitespace(c)) {
                buffer.append(c);
            }
        }
        return buffer.toString();
    }
}
