package com.dranero.dtr.client.lib.util;

/**
 * This is the interface for collections/metaphors collecting all objects related
 * with an operation enabled for veto. Its purpose is to ease transport and typing.
 * There are no methods in here just a marker to identify concrete classes implementing
 * this interface as being a collection of relevant objects to an event.
 * <br><br>
 * For partial support, null entries in the relevant implementing classes can and shall be used!
 */
public interface IEventRelatedObjects {

}
