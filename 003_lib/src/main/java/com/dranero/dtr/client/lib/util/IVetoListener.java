package com.dranero.dtr.client.lib.util;

import com.dranero.dtr.client.lib.util.impl.VetoListenerManager;

/**
 * API for objects interested in registering on any Veto event  
 * 
 * Note: clients of this interface (listeners) can be hooked to any repository.
 */

public interface IVetoListener extends IBaseListener {
	/**
	 * Members of this nested interface are implicitly public, static and final. NO_VETO and VETO
	 * are compile-time constants and are inlined at use sites. NO_VETO_FOR_OPERATION is not a
	 * constant. Reading it initializes this interface and, through its initializer, loads
	 * VetoListenerManager. isVeto returns one of the two boolean constants.
	 */
	static interface IVetoDescriptor {
		/** <i>Dummy</i> veto descriptor for operations. 
		 * If it is returned as veto descriptor, 
		 * operation could (should) be run without any veto concerns.
		 */
		IVetoDescriptor NO_VETO_FOR_OPERATION = VetoListenerManager.NO_VETO_FOR_OPERATION;

		/** Denotes that the operation is not vetoed. */
		boolean NO_VETO = false;

		/** Denotes that the operation should be vetoed (Note: the caller could still ignore, 
		 * if he choose so!).
		 */
		boolean VETO = true;

		/** 
		 * Returns a boolean describing if the vetoable operation 
		 * on the given object is vetoed.
		 * 
		 * @return true if the operation should not be executed, 
		 * 		possibly alternatively done or failed with an exception
		 */
		boolean isVeto();

		/** Returns a String describing (or any text/description) the reason 
		 * why this operation is vetoed.
		 * 
		 * @return the reason why such operation is vetoed 
		 */
		String getVetoReason();
		
		/** Returns the text describing the initiator of the veto. 
		 * 
		 * @return the veto initiator 
		 */
		String getVetoInitiator();
		
		/**
		* @return the veto descriptor as a String
		*/
		String toString ();	
	}
	
	/**
	 * General callback to let the event initiator know 
	 * if there is any possible veto for this operation on the given object. 
	 * Used to determine possible vetoes concerning the current operation.
	 * 
	 * Note: the object should not be locked in any way! For partial support, 
	 * null entries in the objects array shall be used!
	 * 
	 * @param event the type of vetoable operation. 
	 * @param objectsRelatedWithEvent the objects the callbacking object works with.
	 * <code>null</code> can be used to mark the non-availability of data needed to resolve this callback
	 * @return the description of the handled  
	 * vetoable operation and if it <i>should</i> vetoed
	 */
	IVetoDescriptor beforeOperation(BaseEnum event, IEventRelatedObjects objectsRelatedWithEvent);
}
