package com.dranero.dtr.client.lib.util.impl;

import com.dranero.dtr.client.lib.util.BaseEnum;
import com.dranero.dtr.client.lib.util.BaseListenerManager;
import com.dranero.dtr.client.lib.util.IVetoListener;
import com.dranero.dtr.client.lib.util.IVetoListenerManager;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Implementation of the listeners dispatcher for vetoable events.
 */
public class VetoListenerManager extends BaseListenerManager implements IVetoListenerManager {

    public final static VetoDescriptor NO_VETO_FOR_OPERATION =
        new VetoDescriptor(false, /*isVeto*/ null /*vetoInitiator*/, null /*vetoReason*/);

    /**
     * Empty veto listener array.
     */
    private IVetoListener[] EMPTY_VETO_LISTENER_ARRAY = new  IVetoListener[0];

    private VetoListenerManager() { }

    /**
     * Creates a veto listener manager.
     */
    public static IVetoListenerManager getInstance() {
        return new VetoListenerManager();
    }

    /**
     * Subscribes given listener for the given operation.
     */
    public void addVetoListener(BaseEnum operation, IVetoListener listener) {
        addListener(operation, listener);
    }
    
    /**
     * Unsubscribes given listener for the given operation.
     */
    public void removeVetoListener(BaseEnum operation, IVetoListener listener) {
        removeListener(operation, listener);
    }
    
    /**
     * Creates a veto descriptor object.
     */
    public IVetoListener.IVetoDescriptor getVetoDescriptor(String vetoInitiator, String vetoReason) {
        return new VetoDescriptor(vetoInitiator, vetoReason);
    }

    /**
     * Returns all listeners for the given operation.
     */
    public IVetoListener[] getVetoListenersFor(BaseEnum operation) {
        HashSet setOfListeners = getListenerSetFor(operation);
        IVetoListener[] listenersArray;

        if(setOfListeners != null) {
        
            Iterator listenerIterator = setOfListeners.iterator();

            listenersArray = new IVetoListener[setOfListeners.size()];
            
            int i=0;
            while(listenerIterator.hasNext()) {
                listenersArray[i++] = (IVetoListener) listenerIterator.next();
            }
            
        } else {
            listenersArray = EMPTY_VETO_LISTENER_ARRAY;
        }

        return listenersArray;
    }
    
    /**
     * Information about vetoing initiator and reason.
     */
    public static class VetoDescriptor implements IVetoListener.IVetoDescriptor {
        
        private boolean m_isVeto = false;
        private String m_vetoReason;
        private String m_vetoInitiator;

        /**
         * Ctor.
         * For NO_VETO_FOR_OPERATION constant.
         */
        private VetoDescriptor(boolean isVeto, String vetoInitiator, String vetoReason) {
            this.m_isVeto = isVeto;
            this.m_vetoInitiator = vetoInitiator;
            this.m_vetoReason = vetoReason;
        }
        
        /**
         * Ctor.
         * @param vetoInitiator veto initiator representation.
         * @param vetoReason veto reason text.
         */
        VetoDescriptor(String vetoInitiator, String vetoReason) {
            if(vetoInitiator  == null || vetoInitiator.length() == 0) { 
                throw new IllegalArgumentException("Veto initiator is null or empty string");
            }
            if(vetoReason == null || vetoReason.length() == 0) {
                throw new IllegalArgumentException("Veto reason is null or empty string");
            }
            
            this.m_isVeto = true;
            this.m_vetoInitiator = vetoInitiator;
            this.m_vetoReason = vetoReason;
        }
        
        public boolean isVeto() {
            return this.m_isVeto;
        }

        /**
         * Returns the veto reason text.
         * @return the veto reason text.
         */
        public String getVetoReason() {
         return this.m_vetoReason;
        }

        /**
         * Returns the veto initiator representation.
         * @return the veto initiator representation.
         */
        public String getVetoInitiator(){
            return this.m_vetoInitiator;
        }
        
        public String toString() {
            StringBuffer vetoDescStr = new StringBuffer("canceled due to veto: ");
                vetoDescStr.append(getVetoReason());
                vetoDescStr.append(" (veto from ");
                vetoDescStr.append(getVetoInitiator());
                vetoDescStr.append(')');
            return vetoDescStr.toString(); 
        }      
        
    }

}
