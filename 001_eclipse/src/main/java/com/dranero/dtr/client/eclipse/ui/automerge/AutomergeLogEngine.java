/*
 * Collects Auto-Merge log messages with their types in insertion order. getMessages builds a new
 * array on each call, so later addMessage or clear calls do not change an array already returned.
 */
package com.dranero.dtr.client.eclipse.ui.automerge;

import com.dranero.dtr.client.eclipse.automerge.AutomergeLogType;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides management of Auto-Merge log messages.
 */
public class AutomergeLogEngine {

	public AutomergeLogEngine() {
		super();
	}

	public class AutomergeMessage {
		public AutomergeMessage(String message, AutomergeLogType type) {
			fMessage = message;
			fType = type;
		}

		public AutomergeLogType fType;
		public String fMessage;
	}

	public void addMessage(String message, AutomergeLogType type) {
		fMessages.add(new AutomergeMessage(message, type));
	}

	public void clear() {
		fMessages.clear();
	}

	public AutomergeMessage[] getMessages() {
		return (AutomergeMessage[]) fMessages.toArray(new AutomergeMessage[fMessages.size()]);
	}

	/**
	 * The initial capacity of 10 is not a limit; the list grows as needed.
	 */
	private List /*AutomergeMessage*/
	fMessages = new ArrayList(10);

}
