package com.dranero.dtr.client.lib.util;

/**
 * Interface for vetoable operation management, especially to add, 
 * remove listeners and get vetoes per particular event/operation.
 * 
 */
public interface IVetoListenerManager {
	/**
	 * Adds the given listener for the given event.
	 * Must not be null.
	 * 
	 * @param vetoOp an enum denoting the event
	 * @param listener the listener to add
	 */
	void addVetoListener(BaseEnum vetoOp, IVetoListener listener);

	/**
	 * Remove the given listener for the given event.
	 * Must not be null.
	 * 
	 * @param vetoOp an enum denoting the event
	 * @param listener the listener to remove
	 */
	void removeVetoListener(BaseEnum vetoOp, IVetoListener listener);

	/**
	 * Returns all listeners for the given event.
	 * 
	 * @param vetoOp get Listeners for this type of event.
	 * @return an array with references to all listeners of this event 
	 */
	IVetoListener[] getVetoListenersFor(BaseEnum vetoOp);

	/**
	 * Returns VetoDescriptor for the given initiator and operation.
	 * 
	 * @param initiator the initiator of the veto
	 * @param operation the vetoed operation
	 * @return the veto descriptor
	 */
	IVetoListener.IVetoDescriptor getVetoDescriptor(String initiator, String operation);
}
