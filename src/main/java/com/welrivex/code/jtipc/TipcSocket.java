package com.welrivex.code.jtipc;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * This classes abstracts a blocking TIPC socket.  Is is preferred over
 * using TipcSocketServer or TipcSocketClient directly.  It allows you
 * to abstract over the the actual mechanisms of getting a connection.
 *
 *
 * TipcSocket is a base class for the TipcSocketServer and TipcSocketClient
 *
 * Caution: TIPC does not have the same "well-known port" approach like
 * TCP, and instance 0 is reserved for a topology server.  When using
 * instances as port numbers, we recommend using an instance range
 * that is unlikely to ever be used in any "standard", e.g. 9179 to
 * 9190.
 *
 */
public abstract class TipcSocket
{
    /** the Type must match between peers and clients */
    protected int socketType;

    /** nativeSocketFileHandle is set with the socket handle from the open */
    protected int nativeSocketFileHandle;

    /**
     * These stay null on sockets that never get an open handle, such as the listening server;
     * subclasses guard the getters against that.
     */
    protected TipcSocketInputStream  in;
    protected TipcSocketOutputStream out;
    protected TipcSockAddr           socketaddr;

    /**
     * A value above 0 routes reads through a worker thread joined for this many ms. A value of 0
     * or below means the read blocks in the calling thread. The no-argument constructor sets -1;
     * the accept constructor leaves 0.
     */
    private int timeout;

    /**
     * Creates a socket bound to the given name.
     *     returns A socket handle, or -1 on failure.
     *     @param instance_type The instance type
     *     @param instance The instance
     *     @param socketType The socket type
     * @return int
     */
    protected static native int nativeCreate(int instance_type,
                                          int instance,
                                          int socketType);

    /**
     * Initiates a listen for the given name
     *     returns A socket handle to the new server connection
     *     Returns -1 on failure.
     *     @param instance_type The instance type
     *     @param instance The instance
     *     @param socketType The socket type
     *     @param backlog  The backlog of connections permitted to queue before
     *            this node will stop accepting new connections.
     *            the kernel Extends this size if nessesary.
     * @return int
     */
    protected static native int nativeListen(int instance_type,
                                          int instance,
                                          int socketType,
                                          int backlog);

    /** Creates a new socket handle and client connection
     *    Returns this new socket handle to the server connection.
     *    Returns -1 on failure.
     *    @param instance_type The instance type
     *    @param instance The instance
     *    @param socketType The socket type
     * @return int
     */
    protected static native int nativeOpen(int instance_type,
                                        int instance,
                                        int socketType);

    /** Accepts a connection on a socket (created in listen)
     *    returns A socket file descriptor for the connection or
     *                    -1 if an error occurs
     * @param socketHandle The original socket handle returned from the listen method
     * @return int
     */
    protected static native int nativeAccept(int socketHandle, int socketType);

    /** Reads capacity(len) bytes from the socket socketHandle.
     *    returns the number of bytes read, or -1 if an error occurs.
     *    @param socketHandle
     *    @param capacity
     *    @param buf
     *    @param offset
     * @return int
     */
    protected static native int nativeRead(int socketHandle,
                                        byte [] buf, int offset, int capacity);

    /**
     *   Writes size(len) bytes to the socket socketHandle
     *   returns the number of bytes written or -1 if an error occurs.
     *   param socketHandle The socket handle.
     *   param size         The size wanting to write (in bytes).
     *   param buf          The buffer to write.
     *   returns The number of bytes written or -1 on error.
     */
    protected static native int nativeWrite(int socketHandle,
                                  byte [] buf, int offset, int size);

    /**
     * Receive a message from the tipc socket, socketHandle.
     *    @param socketHandle
     *    @param buf
     *    @param size
     * @return TipcRetInfo object ( size, type, instance )
     */
    protected static native TipcRetInfo nativeRecvFrom(int socketHandle,
                                                       byte [] buf, int size);

    /**
     * Send a message to the tipc socket, socketHandle.
     *    returns the number of bytes sent or -1 if an error occurs.
     *    @param socketHandle
     *    @param buff
     *    @param size
     *    @param instance_type
     *    @param instance
     * @return int
     */
    protected static native int nativeSendTo(int socketHandle,
			                                    byte [] buff, int size,
                                          int instance_type, int instance);

    /**
     * Closes the the input and output to this socket
     * @param socketHandle
     * @return int
     */
    protected static native int nativeClose(int socketHandle);

    /**
     * Closes the input stream flag.
     * @param inputHandle
     * @return int
     */
    protected static native int nativeCloseInput(int inputHandle);

    /**
     * Closes the output stream flag.
     * @param outputHandle
     * @return int
     */
    protected static native int nativeCloseOutput(int outputHandle);

    /**
     * Check the state of the tipc socket.
     * @param timeout
     * @param flags
     * @return int
     */
    protected static native int nativePoll(long timeout, int flags);


    /**
    * Constructor.  This one is invoked from TipcSocketServer when a
    * connection has been accepted.
    * @param socketHandle
     */
    protected TipcSocket(int  socketHandle, int socketType) throws IOException
    {
        // Accepted sockets get an address whose name, id and nameseq are all null.
        socketaddr = new TipcSockAddr();
        nativeSocketFileHandle = socketHandle;
        this.socketType = socketType;
        in  = new TipcSocketInputStream();
        out = new TipcSocketOutputStream();
    }

    /**
     * Used by subclasses to create an uninitialized socket.
     */
    TipcSocket()
    {
        in = null;
        out = null;
        // -1 is the failure value of every native open call, so it marks "no handle".
        nativeSocketFileHandle = -1;
        socketaddr = null;
        socketType = -1;
        timeout = -1;
    }

    /**
     * Return the InputStream for this socket.  You do not need to create
     * the stream, which is owned by the TipcSocket class.  Due to TIPC
     * restrictions, each TipcSocket object will have only one input stream
     * and respond to only one output stream.
     * @return java.io.InputStream
     */
    public InputStream getInputStream()
    {
        return in;
    }

    /**
     * Return the OutputStream for this socket.  You do not need to create
     * the stream, which is owned by the TipcSocket class.  Due to TIPC
     * restrictions, each TipcSocket object will have only one input stream
     * and respond to only one output stream.
     * @return java.io.OutputStream
     */
    public OutputStream getOutputStream() {	return out; }

    /**
     * Set the maximum amount of time blocky calls will wait for
     * data.  In practice, this only pertains to the InputStream
     * read call.  Value in milliseconds.
     * @param timeout
     */
    public void setTimeout(int timeout) { this.timeout = timeout; }

    /**
     * Get the maximum amount of time blocky calls will wait for
     * data.  In practice, this only pertains to the InputStream
     * read call.  Value in milliseconds.
     * @return Timeout amount in ms.
     */
    public int getTimeout() { return timeout; }

    /**
     *
     * @param buf
     * @param size
     * @param instance_type
     * @param instance
     * @throws java.io.IOException
     */
    public void sendto( byte [] buf, int size, int instance_type, int instance) throws IOException
    {
    	// The null check comes before the bounds check, and both come before the zero-size return.
    	// A size of 0 therefore never reaches native code but still rejects a null buffer.
    	if ( null == buf )  throw new NullPointerException();
        if(size < 0 || size > buf.length) throw new IndexOutOfBoundsException();
        if ( 0 == size ) return;	// check to make sure that you aren't writing nothing

    	// Any count other than size, including -1 or a partial send, is treated as a failure.
    	if ( size != nativeSendTo(nativeSocketFileHandle, buf, size, instance_type, instance))
    			throw new IOException("Unable to write to TIPC socket");
    }

    /**
     *
     * @param buf
     * @param size
     * @throws java.io.IOException
     * @return TipcRetInfo object ( size, type, instance )
     */
    public TipcRetInfo nativeRecvFrom( byte [] buf, int size) throws IOException
    {
    	if (buf == null)  throw new NullPointerException();
    	if (size < 0 || size > buf.length) throw new IndexOutOfBoundsException();
    	// Callers must handle a null result for a zero-length request; no receive takes place.
    	if ( 0 == size ) return null;		// check to make sure that you aren't reading nothing

    	return nativeRecvFrom( nativeSocketFileHandle, buf, size);
    }

    /**
     * Close this socket
     *
     */
    public void close()
    {
        nativeClose( nativeSocketFileHandle );
    }

    public void poll()
    {
    	// Polls with timeout 0 and flags 1; the result is discarded.
    	nativePoll(0, 1);
    }


    /**
     * TipcSocketInputStream
     *
     */
    protected class TipcSocketInputStream extends InputStream
    {
        /** A timed read's worker, kept after a timeout until its data has been handed on. */
        private TipcSocketReadThread worker;

        public int read() throws IOException
        {
            int   data;
            byte  temp[] = new byte[1];

            // The blocking native read runs in a worker so the caller can give up after timeout
            // ms.
            if ( timeout > 0 ) {
                // The worker reads into its own buffer; one left by a timed-out read is waited on
                // again, so its data is neither lost nor written into an earlier caller's buffer.
                if ( null == worker ) {
                    worker = new TipcSocketReadThread(new byte[1], 0, 1);
                    // Daemon, so a worker still blocked in native read cannot keep the JVM from
                    // exiting.
                    worker.setDaemon(true);
                    worker.start();
                }
                try
                {
					   	  	  worker.join( timeout );
                }
							catch( InterruptedException e )
							{
								// The interrupt stays set for the caller, and the worker is kept.
								Thread.currentThread().interrupt();
								throw new InterruptedIOException("TIPC socket read() call interrupted");
							}

	    			// The worker has finished only if it is no longer alive. Calling take()
	    			// after that point sees its count.
	    			if ( true == worker.isAlive())
	    					throw new InterruptedIOException("TIPC socket read() call timed out");
	    			data = worker.take(temp, 0, 1);
	    			if ( worker.isTaken() ) worker = null;
	    			if (-1 == data) throw new IOException();
            }
	    		else
                {
        				data = TipcSocket.this.nativeRead(nativeSocketFileHandle,temp,0,1);
        				if (-1 == data) throw new IOException();
                }

            // Masking maps the signed byte to 0..255. For example, byte 0xFF (-1) becomes 255, so
            // real data is never confused with end of stream. A count of 0 or less yields -1.
            if ( 0 < data )
                data = temp[0] & 0xff;
            else
                data = -1;
            return data;
        }

        public int read(byte[] b, int off, int len) throws IOException
        {
            int data;

            // check to make sure that you aren't reading nothing
            if ( b == null ) throw new NullPointerException();
            // len > b.length - off avoids overflowing off + len. For example, off =
            // Integer.MAX_VALUE and len = 1 would wrap negative.
            if (off < 0 || len < 0 || len > b.length - off) throw new IndexOutOfBoundsException();
            // InputStream requires 0, not a blocking read, when len is 0.
            if ( 0 == len) return 0;

            if ( timeout > 0 ) {
                // set up and start a reading thread, unless a timed-out read left one.
                if ( null == worker ) {
                    worker = new TipcSocketReadThread(new byte[len], 0, len);
                    worker.setDaemon(true);
                    worker.start();
                }
                try  {
                    worker.join( timeout );
                }
                catch( InterruptedException e ) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("TIPC socket read() call interrupted");
                }
		    	  		if ( true == worker.isAlive()) throw new InterruptedIOException("TIPC socket read() call timed out");
		    	  		data = worker.take(b, off, len);
		    	  		if ( worker.isTaken() ) worker = null;
		    	  		if ( data == -1 ) throw new IOException();
            }
            else
                {
                    data = TipcSocket.nativeRead( nativeSocketFileHandle, b, off, len);
                    // Only -1 is an error here; a count of 0 is returned to the caller unchanged.
                    if ( data == -1 ) throw new IOException();
                }
            return data;
        }

        /**
         * Closes only the input direction. The handle itself stays open until TipcSocket.close().
         */
        public void close() throws IOException
        {
            // invoke the native method for close.
            TipcSocket.this.nativeCloseInput( TipcSocket.this.nativeSocketFileHandle );
        }
    }

    /**
     * TipcSocketOutputStream
     *
     */
    protected class TipcSocketOutputStream extends OutputStream
    {
        public TipcSocketOutputStream() { }

        public void write(int b) throws IOException
        {
            byte data[] = new byte[1];

            // Only the low 8 bits are sent. For example, 0x1FF writes 0xFF.
            data[0] = (byte)b;
            if ( 1 != TipcSocket.this.nativeWrite( nativeSocketFileHandle, data, 0, data.length ))
                throw new IOException("Unable to write to TIPC socket");
        }

        public void write(byte[] b, int off, int len) throws IOException
        {
            if ( null == b ) throw new NullPointerException();
            // off + len < 0 catches int overflow. For example, off = 10 and len =
            // Integer.MAX_VALUE wrap to a negative sum.
            if ( off < 0 || off > b.length || 			// offset must be within the range of the buffer
                len < 0 || (off + len > b.length || off+len < 0)	)  	throw new IndexOutOfBoundsException();	// write length must be within the buffers
        	if ( 0 == len) return;		// check to make sure that you aren't writing nothing

        	// A partial write is not retried; any count other than len throws.
        	if ( len != nativeWrite(nativeSocketFileHandle, b, off, len))
        		throw new IOException("Unable to write to TIPC socket");
        }

        public void close() throws IOException
        {
            // invoke the native method for close.
            TipcSocket.this.nativeCloseOutput( TipcSocket.this.nativeSocketFileHandle );
        }
    }


    /**
     * TipcSocketReadThread
     *
     */
    protected class TipcSocketReadThread extends Thread
    {
        /**
         * Stays 0 until run() returns, so readers must first see the thread has finished.
         */
        private int count;
        /** How many of the count bytes take() has handed on. */
        private int taken;
        private byte [] buf;
        private int offset;
        private int len;

        public TipcSocketReadThread(byte b[], int off, int length)
        {
            buf = b;
            offset = off;
            len = length;
        }

        public void run()
        {
          count = nativeRead( nativeSocketFileHandle, buf, offset, len );
        }

        public int getData() { return count; }

        /**
         * Copies up to length of the bytes read and not yet taken to b, and returns how many. A
         * count of 0 or below is returned as it is.
         */
        public int take(byte b[], int off, int length)
        {
            if ( count <= 0 ) return count;
            int n = Math.min(length, count - taken);
            System.arraycopy(buf, offset + taken, b, off, n);
            taken += n;
            return n;
        }

        public boolean isTaken() { return count <= 0 || taken == count; }
    }

    /**
     * SOCK_DGRAM and SOCK_RDM share the value 0, so a socket type of 0 does not tell them apart.
     */
    public static final int SOCK_DGRAM 	= 0;
    public static final int SOCK_RDM 	= 0;
    public static final int SOCK_STREAM = 1;

    static {
        // Runs at class initialisation. If the library cannot be found, loadLibrary throws
        // UnsatisfiedLinkError and the class is unusable.
        System.loadLibrary("tipcsocket");
    }

}
