/*
 * Keeps only the characters written between the first and second newline, collecting them in
 * secondLine.
 */
package com.dranero.dtr.client.lib.deltavlib;

import java.io.IOException;
import java.io.OutputStream;

class StackTopCapture extends OutputStream {
    final VcmFailure owner;

    StringBuffer secondLine;
    int line;
    StackTopCapture(VcmFailure owner) {
        this.owner = owner;
        secondLine = new StringBuffer();
        line = 1;
    }
    public void write(int b) throws IOException {
        // Any byte on other lines is dropped.
        if (b == '\n') line++;
        else if (line == 2) secondLine.append((char) b);
    }
}
