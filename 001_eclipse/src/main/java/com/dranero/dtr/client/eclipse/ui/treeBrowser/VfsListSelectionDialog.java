package com.dranero.dtr.client.eclipse.ui.treeBrowser;

import java.lang.reflect.Array;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ListDialog;

/**
 * A list dialog over repository objects. The result array has the element type of the array
 * given to setExecutableFileResources, so callers can cast it to that type.
 */
class VfsListSelectionDialog extends ListDialog {

    private boolean m_allowMultipleSelection = false;

    private Object[] m_resources;

    VfsListSelectionDialog(Shell parent) {
        super(parent);
    }

    /**
     * The object the content provider gets as input while no list of elements is set.
     */
    void setResource(Object resource) {
        setInput(resource);
    }

    /**
     * The elements to choose from; they replace the input set by setResource.
     */
    void setExecutableFileResources(Object[] resources) {
        m_resources = resources;
        setInput(resources);
    }

    void setAllowMultipleSelection(boolean allowMultipleSelection) {
        m_allowMultipleSelection = allowMultipleSelection;
    }

    protected int getTableStyle() {
        int style = super.getTableStyle();
        if (m_allowMultipleSelection) {
            style = (style & ~SWT.SINGLE) | SWT.MULTI;
        }
        return style;
    }

    public Object[] getResult() {
        Object[] result = super.getResult();
        if (result == null || m_resources == null) {
            return result;
        }
        Object[] typedResult = (Object[]) Array.newInstance(m_resources.getClass().getComponentType(), result.length);
        System.arraycopy(result, 0, typedResult, 0, result.length);
        return typedResult;
    }
}
