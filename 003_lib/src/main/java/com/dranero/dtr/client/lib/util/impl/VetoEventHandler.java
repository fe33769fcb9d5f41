/*
 * Asks the veto listeners registered for an operation, one at a time, whether the operation may
 * proceed. It returns the first veto found, or the shared no-veto descriptor if there is none. The
 * handler keeps only the manager passed in at creation and reads that manager's listeners on each
 * call.
 */
package com.dranero.dtr.client.lib.util.impl;

import com.dranero.dtr.client.lib.util.BaseEnum;
import com.dranero.dtr.client.lib.util.IEventRelatedObjects;
import com.dranero.dtr.client.lib.util.IVetoEventHandler;
import com.dranero.dtr.client.lib.util.IVetoListener;
import com.dranero.dtr.client.lib.util.IVetoListenerManager;

/**
 * Implementation of handler for vetoable events.
 */
public class VetoEventHandler implements IVetoEventHandler {

    private IVetoListenerManager m_vetoListenerManager;
    
    private VetoEventHandler(IVetoListenerManager vetoListenerManager) {
        m_vetoListenerManager = vetoListenerManager;
    }
    
    /**
     * Creates a veto event handler.
     */
    public static IVetoEventHandler getInstance(IVetoListenerManager vetoListenerManager) {
        return new VetoEventHandler(vetoListenerManager);
    }

    private IVetoListenerManager getVetoListenerManager() {
        return m_vetoListenerManager;
    }

    public IVetoListener.IVetoDescriptor fireEventBeforeOperation(BaseEnum operation, IEventRelatedObjects eventRelatedObjects) {
        
        // Listeners are read again for every event, so additions and removals take effect on the
        // next call; with no listeners the loop is skipped and no veto results.
        IVetoListener[] listeners = getVetoListenerManager().getVetoListenersFor(operation);
        
        for(int i=0; i<listeners.length; i++) {
            IVetoListener listener = listeners[i];
            IVetoListener.IVetoDescriptor vetoDescriptor = listener.beforeOperation(operation, eventRelatedObjects);
            // Stops at the first veto, so later listeners in the manager's array are never asked.
            if(vetoDescriptor.isVeto() == true) {
                return vetoDescriptor;
            }
        }
        
        return IVetoListener.IVetoDescriptor.NO_VETO_FOR_OPERATION;
    }
    
    
}
