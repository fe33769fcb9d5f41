/*
 * Builds SWT widgets that show one named property: a subclass supplies the name and the value, and
 * each create method adds its own fill-layout composite to the given parent, holding either a
 * label with the name or a read-only text showing the value's toString.
 */
package com.dranero.dtr.client.eclipse;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public abstract class AbstractDisplayPropertyData implements IDisplayPropertyData {
    public abstract String getName();
    public abstract Object getValue();

    public Composite createVisualName(Composite parent) {
        Composite out = new Composite(parent, SWT.NONE);
        out.setLayout(new FillLayout());
        Label label = new Label(out, SWT.NONE);
        label.setText(getName());
        return out;
    }

    public Composite createVisualValue(Composite parent) {
        Composite out = new Composite(parent, SWT.NONE);
        out.setLayout(new FillLayout());
        Text text = new Text(out, SWT.READ_ONLY);
        // getValue must not return null here, since toString is called on the result directly.
        text.setText(getValue().toString());
        return out;
    }
}
