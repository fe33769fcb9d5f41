package com.dranero.dtr.client.lib.protocol.ssl;

import java.io.IOException;
import java.net.Socket;

/**
 * Creates the TLS layer of https connections.
 */
public interface ISecureSocketProvider {

    /**
     * Layers TLS over a connected socket and completes the handshake.
     * @param socket the connected plain socket (to the server or through a proxy tunnel)
     * @param host the server host name
     * @param port the server port
     */
    public Socket createSecureSocket(Socket socket, String host, int port) throws IOException;
}
