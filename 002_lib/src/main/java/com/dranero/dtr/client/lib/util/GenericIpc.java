/*
 * Exchanges serialized messages between processes on the same host through one IP multicast group,
 * with each message addressed to a channel. A lazily created singleton owns a Sender and a
 * Receiver, each with its own multicast socket on the same port; the receiver runs on a daemon
 * thread. A process announces on a reserved join/leave channel when its first local listener joins
 * a channel or its last one leaves, and each process tracks which foreign process ids use which
 * channel. send only transmits when a foreign process is known for the channel, and the receiver
 * hands channel messages to a snapshot of the local listeners.
 */
package com.dranero.dtr.client.lib.util;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Random;

/**
 * Multicast-based transmisson of String messages within one
 * machine for several channels.
 */
public class GenericIpc {

	private final static Location LOCATION = Location.getLocation(GenericIpc.class);

	/**
	 * Every instance sends to and listens on this group and port, so processes must agree on both
	 * to see each other.
	 */
	private final static String MULTICAST_GROUP = "228.19.27.31";
	private final static int MULTICAST_PORT = 6612;
	/**
	 * A multicast time-to-live of zero keeps datagrams on the sending host.
	 */
	private final static byte LOCALHOST_TTL = 0;

	/**
	 * 3,600,000 ms per hour times 24 times 365 times 100 gives 3,153,600,000,000.
	 */
	private final static long MILLIS_PER_100_YEARS = 3600000L * 24 * 365 * 100;

	/**
	 * Identifies this instance in every datagram so the receiver can drop its own packets. The
	 * start time is offset by a random multiple of the 100-year constant between 1 and 32768. A
	 * draw of 0 adds 3,153,600,000,000 ms, and a draw of 32767 adds about 1.03e17 ms, which still
	 * fits in a long. Two instances started in the same millisecond therefore differ unless they
	 * draw the same multiple.
	 */
	private final long _processId = System.currentTimeMillis()
			+ (MILLIS_PER_100_YEARS * (new Random().nextInt(32768) + 1));

	/**
	 * Maps each channel to its local GenericIpcListener entries; guarded by synchronizing on the
	 * map itself.
	 */
	private final MultiMap _localUsersByChannel = new MultiMap();
	/**
	 * Maps each channel to the foreign process ids, as Long values, that announced a join and have
	 * not left; guarded by synchronizing on the map itself.
	 */
	private final MultiMap _foreignUsersByChannel = new MultiMap();

	private Receiver _receiver;
	private Sender _sender;

	private final InetAddress _multicastGroup;

	// channel for join/leave request
	private static final String JOIN_LEAVE_CHANNEL = "join-leave-channel";

	/**
	 * Payload of the join/leave channel: joined is true for a join announcement and false for a
	 * leave, and channel names the channel concerned.
	 */
	private static class ChannelUserChange implements Serializable {

		final boolean joined;
		final Serializable channel;

		ChannelUserChange(boolean joining, Serializable channel) {
			this.joined = joining;
			this.channel = channel;
		}

		public String toString() {
			return "[" + (joined ? "joining" : "leaving") + " channel <#"
					+ this.channel + ">]";
		}
	}

	// received datagrams may come from any party: only the classes sent here
	// (String channels and messages, ChannelUserChange) are read
	private static final ObjectInputFilter MESSAGE_FILTER = ObjectInputFilter.Config
			.createFilter(String.class.getName() + ";"
					+ ChannelUserChange.class.getName() + ";!*");

	/**
	 * Singleton created on the first getInstance call and discarded again if either socket failed
	 * to open.
	 */
	private static GenericIpc __instance;

	/*
	 * Initializes message sending/receiving.
	 */
	private GenericIpc() {
		// An unresolvable group address is fatal and surfaces as IllegalStateException.
		try {
			_multicastGroup = InetAddress.getByName(MULTICAST_GROUP);
		} catch (IOException io) {
			LogUtil.traceCaughtExceptionWithStackTrace(LOCATION, io, Severity.ERROR);
			throw new IllegalStateException(
					"Failed to initialize multicast communication.");
		}
		// A failure here leaves _sender, or both fields, null. The receiver socket is closed if it
		// was opened, and getInstance reports the missing part instead of the constructor
		// throwing.
		try {
			_receiver = new Receiver();
			_sender = new Sender();
		} catch (IOException ioe) {
			LogUtil.traceCaughtExceptionWithStackTrace(LOCATION, ioe, Severity.ERROR);
			if (_receiver != null) {
				_receiver._receiveSocket.close();
			}
		}
	}

	/**
	 * Gets initialized instance.
	 * 
	 * @return initialized instance.
	 */
	public static GenericIpc getInstance() {
		// When construction left a null receiver or sender, the instance is dropped before
		// throwing, so the next call builds a new one.
		if (__instance == null) {
			__instance = new GenericIpc();
		}
		if (__instance._receiver == null) {
			__instance = null;
			throw new IllegalStateException("Receiver not initialized.");
		}
		if (__instance._sender == null) {
			__instance = null;
			throw new IllegalStateException("Sender not initialized.");
		}
		return __instance;
	}

	/**
	 * Registers local listener as interested in foreign messages sent to
	 * <code>channel</code>.
	 * 
	 * @param channel
	 *            channel of messages.
	 * @param interestedListener
	 *            listener to be notified about foreign messages for the
	 *            <code>channel</code>.
	 */
	public void joinChannel(Serializable channel,
			GenericIpcListener interestedListener) throws IOException {
		LOCATION.debugT("Local listener ({0}) joining channel <#{1}>"
				,new Object[]{interestedListener,channel});
		// Only the first local listener for a channel triggers a join announcement; later
		// listeners are just added to the map. The announcement is sent after the lock is
		// released, so network I/O does not hold the map.
		boolean isFirstLocalJoiner;
		synchronized (this._localUsersByChannel) {
			isFirstLocalJoiner = this._localUsersByChannel.get(channel) == null;
			this._localUsersByChannel.put(channel, interestedListener);
			if (!isFirstLocalJoiner) {
				return;
			}
		}
		this._sender.send(JOIN_LEAVE_CHANNEL,
				new ChannelUserChange(true, channel));
	}

	/**
	 * Un-registers local listener as interested in foreign messages sent to
	 * <code>channel</code>.
	 * 
	 * @param channel
	 *            channel of messages.
	 * @param listener
	 *            listener to be notified about foreign messages for the
	 *            <code>channel</code>.
	 */
	public void leaveChannel(Serializable channel, GenericIpcListener listener)
	throws IOException {
		LOCATION.debugT("Local listener ({0}) leaving channel <#{1}>"
				,new Object[]{listener,channel});
		// A leave announcement is sent only when the given listener was registered and its removal
		// leaves no local listener for the channel. An unknown listener or an unused channel
		// returns without sending.
		boolean isLastLocalLeaver;
		synchronized (this._localUsersByChannel) {
			Collection localUsers = this._localUsersByChannel.getAll(channel);
			if (localUsers.size() == 0) {
				isLastLocalLeaver = false;
			} else if (!localUsers.remove(listener)) {
				isLastLocalLeaver = false;
			} else {
				isLastLocalLeaver = localUsers.size() == 0;
			}
			if (!isLastLocalLeaver) {
				return;
			}
		}
		this._sender.send(JOIN_LEAVE_CHANNEL,
				new ChannelUserChange(false, channel));
	}

	/**
	 * Sends <code>message</code> over channel <code>channel</code> (if any
	 * other process provides a listener for the channel).
	 * 
	 * @param channel
	 * 			channel to send message over.
	 * @param message
	 * 			String to send (receivers refuse other classes).
	 * @throws IOException
	 */
	public void send(Serializable channel, Serializable message)
	throws IOException {
		LOCATION.debugT("Sending message \"{0}\" to channel <#{1}>"
				,new Object[]{message,channel});
		// Without a known foreign user of the channel the message is dropped, so nothing is sent
		// before another process has announced a join.
		synchronized (this._foreignUsersByChannel) {
			if (this._foreignUsersByChannel.get(channel) == null) {
				return;
			}
		}
		this._sender.send(channel, message);
	}

	/**
	 * Constructing it opens the receiving socket, joins the group and starts the daemon thread, so
	 * the thread may already run before the Sender exists.
	 */
	private class Receiver implements Runnable {

		final MulticastSocket _receiveSocket;

		Receiver() throws IOException {
			_receiveSocket = new MulticastSocket(MULTICAST_PORT);
			_receiveSocket.joinGroup(_multicastGroup);
			Thread receiverThread = new Thread(this);
			receiverThread
					.setName("Generic interprocess communication receiver thread");
			receiverThread.setDaemon(true);
			receiverThread.start();
		}

		public void run() {
			try {
				// One buffer of at least 1400 bytes is reused for every packet, and each packet is
				// deserialized from the start of this buffer.
				byte[] bytes = new byte[Math.max(1400, this._receiveSocket
						.getReceiveBufferSize())];
				// Runs until the thread is interrupted or the socket is closed. An exception for
				// one packet is logged by the inner catch, and the loop goes on.
				while (!Thread.interrupted() && !this._receiveSocket.isClosed()) {
					try {
						DatagramPacket packet = new DatagramPacket(bytes,
								bytes.length);
						this._receiveSocket.receive(packet);
						final ObjectInputStream in = new ObjectInputStream(
								new ByteArrayInputStream(bytes));
						// The filter is set before any readObject call, so objects of any class
						// other than String and ChannelUserChange are rejected.
						in.setObjectInputFilter(MESSAGE_FILTER);
						// Datagram layout written by Sender.send: the process id as a long, then
						// the channel object, then the message object.
						long originatorProcessId = in.readLong();
						// ignore own messages
						if (_processId == originatorProcessId) {
							in.close();
							continue;
						}
						Object channel = in.readObject();
						Object message = in.readObject();
						LOCATION.debugT("Received message \"{0}\" from channel <#{1}>"
								,new Object[]{message,channel});
						// Join/leave traffic only updates the foreign-user map; messages on all
						// other channels are delivered to local listeners.
						if (channel.equals(JOIN_LEAVE_CHANNEL)) {
							if (message instanceof ChannelUserChange) {
								ChannelUserChange joinLeaveMsg = (ChannelUserChange) message;
								if (joinLeaveMsg.joined) {
									boolean isFirstForeignJoiner;
									synchronized (_foreignUsersByChannel) {
										// A process id is recorded once per channel, so a repeated
										// join from the same process changes nothing and gets no
										// reply.
										isFirstForeignJoiner = !_foreignUsersByChannel
												.containsKeyValue(
														joinLeaveMsg.channel,
														new Long(
																originatorProcessId));
										if (isFirstForeignJoiner) {
											_foreignUsersByChannel
													.put(joinLeaveMsg.channel,
															new Long(
																	originatorProcessId));
										}
									}
									if (isFirstForeignJoiner) {
										boolean isUsed;
										synchronized (_localUsersByChannel) {
											isUsed = _localUsersByChannel
													.get(joinLeaveMsg.channel) != null;
										}
										// answer so the new joiner learns about our local users
										if (isUsed) {
											// Trace with processes A and B using channel c: B's
											// join reaches A, which records B and answers; B
											// records A as new and answers too; A already holds B,
											// so the exchange ends after these two replies.
											_sender
													.send(
															JOIN_LEAVE_CHANNEL,
															new ChannelUserChange(
																	true,
																	joinLeaveMsg.channel));
										}
									}
								} else {
									// A leave removes only the sending process's id for that
									// channel.
									synchronized (_foreignUsersByChannel) {
										_foreignUsersByChannel.remove(
												joinLeaveMsg.channel,
												new Long(originatorProcessId));
									}
								}
							}
						} else {
							ArrayList localUsers;
							synchronized (_localUsersByChannel) {
								// Listeners are copied under the lock and called outside it, so
								// changes to the listener map during callbacks do not affect this
								// loop, and other threads are not blocked while listeners run.
								localUsers = new ArrayList(
										_localUsersByChannel
												.getAll(channel));
							}
							for (int i = 0; i < localUsers.size(); ++i) {
								GenericIpcListener localUser = (GenericIpcListener) localUsers
										.get(i);
								// A failing listener is logged at INFO and does not stop delivery
								// to the rest.
								try {
									localUser.foreignMessage(message);
								} catch (Exception ex) {
									LogUtil
											.traceCaughtExceptionWithStackTrace(
													LOCATION, ex, Severity.INFO);
								}
							}
						}
						in.close();
					} catch (Exception e) {
						LogUtil.traceCaughtExceptionWithStackTrace(LOCATION,
								e, Severity.ERROR);
					}
				}
			} catch (Exception e) {
				LogUtil
						.traceCaughtExceptionWithStackTrace(LOCATION, e, Severity.ERROR);
			}
		}
	}

	private class Sender {

		final MulticastSocket _sendSocket;

		Sender() throws IOException {
			_sendSocket = new MulticastSocket(MULTICAST_PORT);
			_sendSocket.setTimeToLive(LOCALHOST_TTL);
			_sendSocket.joinGroup(_multicastGroup);
		}

		void send(Serializable channel, Serializable message)
				throws IOException {
			// Writes the id, channel and message in the order the Receiver reads them. The
			// serialized size is the packet length; a payload longer than the receiver's buffer is
			// cut off on receipt and then fails to deserialize.
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream(1000);
			final ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeLong(_processId);
			out.writeObject(channel);
			out.writeObject(message);
			out.flush();
			DatagramPacket packet = new DatagramPacket(bytes.toByteArray(),
					bytes.size(), _multicastGroup, MULTICAST_PORT);
			// The per-call time-to-live of zero repeats the socket setting.
			this._sendSocket.send(packet, LOCALHOST_TTL);
			LOCATION.debugT("Sent message \"{0}\" to channel <#{1}>"
					, new Object[]{message,channel});
		}
	}
}
