package com.welrivex.code.jtipc;

import java.io.IOException;
import java.io.InputStream;

/**
     * The TipcSocketClient class abstracts a blocking TIPC socket
     * that connects to a peer.
     *
     * Note, this class should be used in favor of directly calling
     * the native open function.
     *
     * We do not recommend calling this class directly; use
     * TipcSocket instead.
     */

public class TipcSocketClient extends TipcSocket
{
    public TipcSocketClient(TipcSockAddr sock, int socketType) throws IOException
    {
        socketaddr = sock;
        this.socketType = socketType;
        // The address must carry a TipcNamed, as built by TipcSockAddr(type, instance). Otherwise
        // this throws NullPointerException before any native call.
        nativeSocketFileHandle = nativeOpen(socketaddr.getTipcNamed().getTipcName().getInstanceType(),
                                            socketaddr.getTipcNamed().getTipcName().getInstance(),
                                            socketType);
        // The streams are created only after the handle check, so a failed open leaves no streams.
        if (-1 == nativeSocketFileHandle)
            throw new IOException("Unable to open TIPC socket");
        in  = new TipcSocketInputStream();
        out = new TipcSocketOutputStream();
    }

    public TipcSocketClient(int  instance_type,
                            int instance,
                            int socketType) throws IOException
    {
        socketaddr = new TipcSockAddr(instance_type,instance);
        this.socketType = socketType;
        nativeSocketFileHandle = nativeOpen( instance_type, instance, socketType);
        if ( -1 == nativeSocketFileHandle) throw new IOException("Unable to open TIPC socket");
        in  = new TipcSocketInputStream();
        out = new TipcSocketOutputStream();
    }

    @Override
    public InputStream getInputStream()
    {
        // Both client constructors set in, so this only throws on a client whose in was cleared
        // later.
        if ( null == in ) throw new UnsupportedOperationException();
        return in;
    }
}
