package com.dranero.dtr.client.eclipse.automerge;

import com.dranero.dtr.client.lib.vfs.IVfsCheckinCollision;
import com.dranero.dtr.client.lib.vfs.IVfsCollision;

import java.text.MessageFormat;

/**
 * Produces messages for a given collision.
 * All messages are produced in English only.
 */
public class MessageHandler {

	/**
	 * Generates a message that tells whether the selected collision is a checkin or an integrate conflict.
	 * @return A message that contains information about the conflict-type.
	 */
	public static String getTypeMessage( Collision collision ) {
		IVfsCollision originalCollision = collision.getOriginalCollision();
		String tempalate = "Selected conflict is {0} conflict.";
		String type;
		// Any collision that is not a checkin collision, including null, is reported as Integrate.
		if( originalCollision instanceof IVfsCheckinCollision ) {
			type = "Checkin";
		} else {
			type = "Integrate";
		}
		// For example, this produces "Selected conflict is Checkin conflict."
		return MessageFormat.format( tempalate, new String[]{ type } );
	}
	
	/**
	 * Generates a message that tells wether the selected collision can be resolved by automerge
	 * or if the collision contains an intersection.
	 * 
	 * @return A message that contains information whether this collision can be resolved w/o manual
	 * intervention.
	 */
	public static String getResolveMessage( Collision collision ) {
		// A single intersecting difference already requires manual post-processing. Only zero
		// counts as fully automatic.
		if( collision.getIntersectingDifferences() > 0 ) {
			return "Conflict can be resolved by Auto Merge but manual post-processing is needed.";
		} else {
			return "Conflict can be resolved automatically.";
		}
	}
	
	/**
	 * Retuns a message that tells the state of the selected collision.
	 * @return A message that contains information about the state of the conflict.
	 */
	public static String getStateMessage( Collision collision ) {
		// For example, this produces "Conflict state is: Open".
		return MessageFormat.format( "Conflict state is: {0}", new String[]{ collision.getCollisionState().toString() } );
	}
}
