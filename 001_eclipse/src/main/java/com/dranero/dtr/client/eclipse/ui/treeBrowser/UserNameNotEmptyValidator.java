package com.dranero.dtr.client.eclipse.ui.treeBrowser;

import org.eclipse.jface.dialogs.IInputValidator;

class RepositoryView$17
    implements IInputValidator {

    private final RepositoryView$16 parent;

    /**
     * Only an exactly empty string is rejected, so names of only spaces pass.
     */
    public String isValid(String newText) {
        if ("".equals(newText))
            return "User name must not be empty.";
        else
            return null;
    }

    RepositoryView$17(RepositoryView$16 repositoryview$16) {
        parent = repositoryview$16;
    }
}
