package com.dranero.dtr.client.lib.util;

/**
 * Decouple the functionality of firing events from the IVetoListenerManager 
 * (i.e different deployment units).
 */
public interface IVetoEventHandler {	
	/** 
	 * Fires event before operation on the given objects.
	 * @param vetoOp - the type of vetoable operation. 
	 * @param objectsRelatedWithEvent - the objects the operation will work on.
	 * @return IVetoDescriptor (contains isVeto wihich can be used to tell whether the operation should be continued).
	 * @see com.dranero.dtr.client.lib.util.IVetoListener.IVetoDescriptor#isVeto
	 */	
	IVetoListener.IVetoDescriptor fireEventBeforeOperation(BaseEnum vetoOp, IEventRelatedObjects objectsRelatedWithEvent);
}
