/*
 * Checks the TIPC socket classes end to end by pairing a server and a client in one process. The
 * pairs cover stream sockets, connections made through TipcSockAddr, read timeouts,
 * reliable-datagram sends and receives, and peer close. Each test binds its own instance under the
 * shared TYPE and closes every socket it opens. The last tests check that errors surface as
 * IOException, that listening sockets refuse streams, and that argument checks in the Java layer
 * reject bad buffers or answer zero-length calls before any native call.
 */
package com.welrivex.code.jtipc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Arrays;
import org.junit.Test;

/** Runs against libtipcsocket.so, with the TIPC stand-in preloaded where the kernel has no TIPC. */
public class TipcSocketTest
{
    /**
     * Every test binds a different instance number under this type, so no two tests use the same
     * TIPC name.
     */
    private static final int TYPE = 18888;

    @Test
    public void streamCarriesBytesBothWays() throws IOException
    {
        TipcSocketServer server = new TipcSocketServer(TYPE, 1, TipcSocket.SOCK_STREAM, 5);
        TipcSocketClient client = new TipcSocketClient(TYPE, 1, TipcSocket.SOCK_STREAM);
        TipcSocket accepted = server.accept();

        // 0xC8 is above 127, so this checks that read() gives the byte back as an unsigned value
        // from 0 to 255, not as a negative number.
        client.getOutputStream().write(0xC8);
        client.getOutputStream().write("hello".getBytes(), 0, 5);
        assertEquals(0xC8, accepted.getInputStream().read());
        byte[] buf = new byte[8];
        // The single-byte read above has already taken the first byte, so the five bytes of
        // "hello" fill buf[2] through buf[6].
        assertEquals(5, accepted.getInputStream().read(buf, 2, 5));
        assertEquals("hello", new String(buf, 2, 5));

        // Offset 1 and length 3 send {0, 1, 2} and skip the leading 9.
        accepted.getOutputStream().write(new byte[] {9, 0, 1, 2}, 1, 3);
        // The read asks for 8 bytes but returns 3, so read gives back what has arrived rather than
        // filling the buffer.
        assertEquals(3, client.getInputStream().read(buf, 0, 8));
        assertArrayEquals(new byte[] {0, 1, 2}, Arrays.copyOf(buf, 3));
        client.close();
        accepted.close();
        server.close();
    }

    @Test
    public void socketAddressReachesServer() throws IOException
    {
        TipcSockAddr addr = new TipcSockAddr(TYPE, 2);
        TipcSocketServer server = new TipcSocketServer(addr, TipcSocket.SOCK_STREAM, 5);
        TipcSocketClient client = new TipcSocketClient(addr, TipcSocket.SOCK_STREAM);
        TipcSocket accepted = server.accept();

        client.getOutputStream().write(42);
        assertEquals(42, accepted.getInputStream().read());
        client.close();
        accepted.close();
        server.close();
    }

    @Test
    public void readTimesOutOnlyWithoutData() throws IOException
    {
        TipcSocketServer server = new TipcSocketServer(TYPE, 3, TipcSocket.SOCK_STREAM, 5);
        TipcSocketClient client = new TipcSocketClient(TYPE, 3, TipcSocket.SOCK_STREAM);
        TipcSocket accepted = server.accept();
        // After 200 without data, a read on the accepted socket throws InterruptedIOException.
        accepted.setTimeout(200);

        client.getOutputStream().write("abc".getBytes(), 0, 3);
        byte[] buf = new byte[3];
        assertEquals(3, accepted.getInputStream().read(buf, 0, 3));
        assertEquals("abc", new String(buf));
        assertThrows(InterruptedIOException.class, () -> accepted.getInputStream().read(buf, 0, 3));

        // Data that comes after a timeout goes to the next reads, not to the timed-out buffer.
        client.getOutputStream().write("de".getBytes(), 0, 2);
        assertEquals('d', accepted.getInputStream().read());
        assertEquals('e', accepted.getInputStream().read());
        assertEquals("abc", new String(buf));
        client.close();
        accepted.close();
        server.close();
    }

    @Test
    public void datagramsReachBoundSocket() throws IOException
    {
        // Without a backlog argument the socket is bound but does not listen, so it can take
        // datagrams directly.
        TipcSocketServer server = new TipcSocketServer(TYPE, 4, TipcSocket.SOCK_RDM);
        TipcSocketServer sender = new TipcSocketServer(TYPE, 5, TipcSocket.SOCK_RDM);
        byte[] buf = new byte[16];

        sender.sendto("ping".getBytes(), 4, TYPE, 4);
        // The returned info reports the size of the received message: 4 bytes for "ping".
        TipcRetInfo info = server.nativeRecvFrom(buf, buf.length);
        assertEquals(4, info.getMsgSize());
        assertEquals("ping", new String(buf, 0, 4));

        TipcSocketClient client = new TipcSocketClient(TYPE, 4, TipcSocket.SOCK_RDM);
        client.getOutputStream().write("pong".getBytes(), 0, 4);
        assertEquals(4, server.getInputStream().read(buf, 0, buf.length));
        assertEquals("pong", new String(buf, 0, 4));
        client.close();
        sender.close();
        server.close();
    }

    @Test
    public void peerCloseEndsStream() throws IOException
    {
        TipcSocketServer server = new TipcSocketServer(TYPE, 6, TipcSocket.SOCK_STREAM, 5);
        TipcSocketClient client = new TipcSocketClient(TYPE, 6, TipcSocket.SOCK_STREAM);
        TipcSocket accepted = server.accept();

        client.close();
        // Once the peer has closed, read returns -1 for end of stream.
        assertEquals(-1, accepted.getInputStream().read());
        accepted.close();
        server.close();
    }

    @Test
    public void failuresThrow() throws IOException
    {
        // No server is bound at instance 99, so connecting fails, and sending one byte there below
        // fails as well.
        assertThrows(IOException.class, () -> new TipcSocketClient(TYPE, 99, TipcSocket.SOCK_STREAM));
        TipcSocketServer sender = new TipcSocketServer(TYPE, 7, TipcSocket.SOCK_RDM);
        assertThrows(IOException.class, () -> sender.sendto(new byte[] {1}, 1, TYPE, 99));

        TipcSocketServer listening = new TipcSocketServer(TYPE, 8, TipcSocket.SOCK_STREAM, 5);
        assertThrows(UnsupportedOperationException.class, listening::getInputStream);
        assertThrows(UnsupportedOperationException.class, listening::getOutputStream);
        assertThrows(IOException.class, () -> listening.nativeRecvFrom(new byte[4], 4));
        sender.close();
        listening.close();
    }

    @Test
    public void argumentsAreCheckedBeforeNativeCalls() throws IOException
    {
        // Nothing is sent to this unconnected socket, so a call that reached native code would
        // block or fail.
        TipcSocketServer sock = new TipcSocketServer(TYPE, 9, TipcSocket.SOCK_RDM);
        InputStream in = sock.getInputStream();
        OutputStream out = sock.getOutputStream();
        byte[] b = new byte[4];

        assertThrows(NullPointerException.class, () -> in.read(null, 0, 1));
        assertThrows(IndexOutOfBoundsException.class, () -> in.read(b, 3, 2));
        assertEquals(0, in.read(b, 0, 0));
        assertThrows(NullPointerException.class, () -> out.write(null, 0, 1));
        // 2 + Integer.MAX_VALUE overflows to a negative int, and the range check must still reject
        // it.
        assertThrows(IndexOutOfBoundsException.class, () -> out.write(b, 2, Integer.MAX_VALUE));
        out.write(b, 0, 0);
        assertThrows(NullPointerException.class, () -> sock.sendto(null, 0, TYPE, 99));
        assertThrows(IndexOutOfBoundsException.class, () -> sock.sendto(b, 5, TYPE, 99));
        sock.sendto(b, 0, TYPE, 99);
        assertThrows(NullPointerException.class, () -> sock.nativeRecvFrom(null, 1));
        assertThrows(IndexOutOfBoundsException.class, () -> sock.nativeRecvFrom(b, -1));
        // A zero-length receive returns null instead of a TipcRetInfo, without waiting for data.
        assertNull(sock.nativeRecvFrom(b, 0));
        sock.close();
    }
}
