/*
 * Runs a TIPC stream echo service, or sends one text to it, chosen by the first argument. The
 * server binds the name {TYPE, INSTANCE}. For each accepted connection it performs one read of up
 * to 4096 bytes, writes back what it got and closes the connection. The client connects to the
 * same name, writes its text, prints the reply from a single read, and closes.
 */
import com.welrivex.code.jtipc.TipcSocket;
import com.welrivex.code.jtipc.TipcSocketClient;
import com.welrivex.code.jtipc.TipcSocketServer;
import java.io.IOException;

/**
 * An example program for the library: an echo server on a TIPC name, and its client.
 * Run with java's source launcher; the README shows how.
 */
public class TipcEcho
{
    public static void main(String[] args) throws IOException
    {
        boolean serve = args.length > 0 && args[0].equals("server");
        // The server needs three arguments and the client four, because the client's text is
        // args[3].
        if (args.length < (serve ? 3 : 4)) {
            System.out.println("usage: TipcEcho server TYPE INSTANCE | client TYPE INSTANCE TEXT");
            return;
        }
        int type = Integer.parseInt(args[1]);
        int instance = Integer.parseInt(args[2]);
        byte[] buf = new byte[4096];

        if (serve) {
            TipcSocketServer server = new TipcSocketServer(type, instance, TipcSocket.SOCK_STREAM, 5);
            System.out.println("listening on {" + type + ", " + instance + "}");
            while (true) {
                TipcSocket connection = server.accept();
                // Only one read is echoed, so a message longer than the buffer, or split across
                // reads, comes back cut short.
                int count = connection.getInputStream().read(buf, 0, buf.length);
                if (count > 0)
                    connection.getOutputStream().write(buf, 0, count);
                connection.close();
            }
        }

        TipcSocketClient client = new TipcSocketClient(type, instance, TipcSocket.SOCK_STREAM);
        // With a timeout set, the read below ends with an error instead of waiting forever when no
        // reply arrives.
        client.setTimeout(5000);
        client.getOutputStream().write(args[3].getBytes());
        int count = client.getInputStream().read(buf, 0, buf.length);
        System.out.println(new String(buf, 0, count));
        client.close();
    }
}
