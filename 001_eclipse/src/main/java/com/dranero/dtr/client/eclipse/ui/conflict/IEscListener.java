package com.dranero.dtr.client.eclipse.ui.conflict;

/**
 * Interface used for notifying that escape key has been pressed.
 * 
 */
public interface IEscListener {

    /**
     * Called when the user presses the Escape key.
     */
    public void escKeyPressed();
}
