package com.welrivex.code.jtipc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The TipcSocketServer class abstracts a blocking TIPC socket
 * that other peers can connect to.
 *
 * Note, this class should be used in favor of directly calling
 * the native create, listen, and accept functions.
 *
 */
public class TipcSocketServer extends TipcSocket
{
    /**
     * @param instance_type The instance type
     * @param instance The instance
     * @param socketType The socket type
     * @param backlog  The backlog of connections permitted to queue before
     *            this node will stop accepting new connections.
     *            the kernel Extends this size if nessesary.
     */
    public TipcSocketServer(int  instance_type,
                            int instance,
                            int socketType,
                            int backlog) throws IOException
    {
        // Listening constructors create no streams, so this socket's stream getters throw
        // UnsupportedOperationException. Data flows through the sockets returned by accept().
        socketaddr = new TipcSockAddr(instance_type,instance);
        this.socketType = socketType;
        nativeSocketFileHandle = nativeListen( instance_type, instance, this.socketType, backlog);
        if ( -1 == nativeSocketFileHandle)
            throw new IOException("Unable to open and listen on TIPC socket");
    }

    /**
     * @param instance_type The instance type
     * @param instance The instance
     * @param socketType The socket type
     */
    public TipcSocketServer(int  instance_type,
                            int instance,
                            int socketType) throws IOException
    {
        // Uses nativeCreate with no listen, and creates streams so this bound socket can read and
        // write directly.
        socketaddr = new TipcSockAddr(instance_type,instance);
        this.socketType = socketType;
        nativeSocketFileHandle = nativeCreate( instance_type, instance, socketType);
        if ( -1 == nativeSocketFileHandle)
            throw new IOException("Unable to open TIPC socket");
        in  = new TipcSocketInputStream();
        out = new TipcSocketOutputStream();
    }

    /**
     *
     * @param sock The socket address to bind to
     * @param socketType The socket type
     */
    public TipcSocketServer(TipcSockAddr sock, int socketType) throws IOException
    {
        socketaddr = sock;
        this.socketType = socketType;
        // The address must have a non-null TipcNamed, as in TipcSocketClient, or this throws
        // NullPointerException.
        nativeSocketFileHandle = nativeCreate( socketaddr.getTipcNamed().getTipcName().getInstanceType(),
                                               socketaddr.getTipcNamed().getTipcName().getInstance(),
                                               socketType);
        if ( -1 == nativeSocketFileHandle)
            throw new IOException("Unable to open TIPC socket");
        in  = new TipcSocketInputStream();
        out = new TipcSocketOutputStream();
    }

    /**
     *
     * @param sock The socket address to listen on
     * @param socketType The socket type
     * @param backlog  The backlog of connections permitted to queue before
     *            this node will stop accepting new connections.
     *            the kernel Extends this size if nessesary.
     */
    public TipcSocketServer(TipcSockAddr sock, int socketType, int backlog) throws IOException
    {
        socketaddr = sock;
        this.socketType = socketType;
        nativeSocketFileHandle =  nativeListen( socketaddr.getTipcNamed().getTipcName().getInstanceType(),
                                                socketaddr.getTipcNamed().getTipcName().getInstance(),
                                                socketType,
                                                backlog);
        if ( -1 == nativeSocketFileHandle)
            throw new IOException("Unable to open and listen on TIPC socket");
    }

    /**
     * Accept a connection on this listening socket.
     * @throws java.io.IOException
     * @return A socket for the accepted connection
     */
    public TipcSocket accept() throws IOException
    {
        // The server's socketType is passed on, so the accepted socket keeps the same type.
        int new_socket = nativeAccept( nativeSocketFileHandle, socketType );
        if ( -1 == new_socket)   throw new IOException("Unable to accept on TIPC socket");
        // TipcSocket is abstract, so an empty anonymous subclass is created. That constructor
        // builds both streams, and the socket's timeout is 0, so its reads block.
        return new TipcSocket(new_socket, socketType) {};
    }

    /**
     * Return the OutputStream for this socket.  You do not need to create
     * the stream, which is owned by the TipcSocket class.  Due to TIPC
     * restrictions, each TipcSocket object will have only one input stream
     * and respond to only one output stream.
     * @return java.io.OutputStream
     */
    public OutputStream getOutputStream()
    {
        // out is null only on listening servers, which never create streams.
        if ( null == out ) throw new UnsupportedOperationException();
        return out;
    }

    public InputStream getInputStream()
    {
        if ( null == in ) throw new UnsupportedOperationException();
        return in;
    }
}
