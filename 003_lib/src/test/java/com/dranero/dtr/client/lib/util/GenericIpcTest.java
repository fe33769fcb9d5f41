/*
 * Plays another process that talks to GenericIpc over multicast on the same host. send writes each
 * datagram as a long process id, the channel name and the message, all through one
 * ObjectOutputStream. It posts the datagram to the group and port that GenericIpc's receiver
 * listens on. The tests then check which messages reach a joined listener, and that a foreign join
 * is answered on the group.
 */
package com.dranero.dtr.client.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/**
 * GenericIpc as another process on the same machine sees it: datagrams with another process id
 * sent to the multicast group and port that its receiver listens on.
 */
public class GenericIpcTest {

    private static final String GROUP = "228.19.27.31";
    private static final int PORT = 6612;
    /**
     * Any id other than this process's own. It marks the datagrams as coming from elsewhere, and
     * it lets the second test tell GenericIpc's answer apart from the join this test forged.
     */
    private static final long OTHER_PROCESS = 42L;

    /** A String message reaches the channel's listener; a message of another class does not. */
    @Test
    public void stringMessagesAreReadOtherClassesAreNot() throws Exception {
        // A fresh channel name per run keeps messages left over from earlier runs, or from other
        // users of the group, away from the listener.
        String channel = "generic-ipc-test-" + System.nanoTime();
        final List received = Collections.synchronizedList(new ArrayList());
        GenericIpcListener listener = new GenericIpcListener() {
            public void foreignMessage(Object message) {
                received.add(message);
            }
        };
        GenericIpc.getInstance().joinChannel(channel, listener);
        try {
            send(channel, new Date(0));
            send(channel, "haben will");
            // Waits up to 50 times 100 ms, about five seconds, and stops as soon as the string
            // arrives. The Date sent before it must have been dropped by then, since the list has
            // to hold the string alone.
            for (int i = 0; i < 50 && !received.contains("haben will"); i++) {
                Thread.sleep(100);
            }
            assertEquals(Collections.singletonList("haben will"), received);
        } finally {
            GenericIpc.getInstance().leaveChannel(channel, listener);
        }
    }

    /** Another process joining a channel that is used here is answered with a join. */
    @Test
    public void joinOfAnotherProcessIsAnswered() throws Exception {
        String channel = "generic-ipc-test-" + System.nanoTime();
        GenericIpcListener listener = new GenericIpcListener() {
            public void foreignMessage(Object message) {
            }
        };
        GenericIpc.getInstance().joinChannel(channel, listener);
        // Bound to the same port and joined to the group, this socket sees the answers GenericIpc
        // multicasts.
        MulticastSocket socket = new MulticastSocket(PORT);
        try {
            socket.joinGroup(InetAddress.getByName(GROUP));
            socket.setSoTimeout(5000);
            // ChannelUserChange is a nested class of GenericIpc that cannot be reached from here,
            // so its (boolean, Serializable) constructor is looked up and opened by reflection.
            // Passing TRUE with the channel name builds a join.
            Constructor join = Class.forName(GenericIpc.class.getName() + "$ChannelUserChange")
                    .getDeclaredConstructor(new Class[] { boolean.class, Serializable.class });
            join.setAccessible(true);
            send("join-leave-channel", (Serializable) join.newInstance(new Object[] { Boolean.TRUE, channel }));
            String expected = "[joining channel <#" + channel + ">]";
            boolean answered = false;
            try {
                while (!answered) {
                    // A 2000-byte buffer: a longer datagram is cut off, fails to deserialize and
                    // is skipped by the catch below.
                    byte[] bytes = new byte[2000];
                    socket.receive(new DatagramPacket(bytes, bytes.length));
                    try {
                        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
                        long sender = in.readLong();
                        in.readObject();
                        // The channel name in the datagram is read and ignored. Only a datagram
                        // from a sender other than the forged id, whose message prints as the
                        // expected join text, counts as the answer.
                        answered = sender != OTHER_PROCESS && expected.equals(String.valueOf(in.readObject()));
                    } catch (IOException | ClassNotFoundException e) {
                        // a datagram of some other user of the group
                    }
                }
            } catch (SocketTimeoutException e) {
            }
            assertTrue("no join came back for " + channel, answered);
        } finally {
            socket.close();
            GenericIpc.getInstance().leaveChannel(channel, listener);
        }
    }

    /** Sends one datagram as GenericIpc writes it, with another process id. */
    private static void send(String channel, Serializable message) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeLong(OTHER_PROCESS);
        out.writeObject(channel);
        out.writeObject(message);
        // Flushing first matters because ObjectOutputStream buffers primitive data, and
        // toByteArray would otherwise miss bytes.
        out.flush();
        MulticastSocket socket = new MulticastSocket();
        try {
            // A time-to-live of 0 keeps the multicast datagram on this host.
            socket.setTimeToLive(0);
            socket.send(new DatagramPacket(bytes.toByteArray(), bytes.size(), InetAddress.getByName(GROUP), PORT));
        } finally {
            socket.close();
        }
    }
}
