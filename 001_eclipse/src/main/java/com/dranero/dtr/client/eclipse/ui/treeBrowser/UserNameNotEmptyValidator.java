/*
 * Rejects only an exactly empty user name in the input dialog. Returning null accepts the text, so
 * a name of only spaces passes.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser;

import org.eclipse.jface.dialogs.IInputValidator;

class UserNameNotEmptyValidator
    implements IInputValidator {

    private final AnotherUserFilterAction parent;

    public String isValid(String newText) {
        if ("".equals(newText))
            return "User name must not be empty.";
        else
            return null;
    }

    UserNameNotEmptyValidator(AnotherUserFilterAction parent) {
        this.parent = parent;
    }
}
