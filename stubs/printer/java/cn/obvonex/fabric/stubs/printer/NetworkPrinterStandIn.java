// Stand-in for a network label printer (a device): a TCP listener on the loopback address that
// records what it receives (in a LabelPrinterDevice) and sends back each reply to a command. A TCP
// peer cannot see the host's reads, so it never sends the status on its own.
package cn.obvonex.fabric.stubs.printer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class NetworkPrinterStandIn implements AutoCloseable {
    public final LabelPrinterDevice printer = new LabelPrinterDevice();
    private final ServerSocket server;

    public NetworkPrinterStandIn() throws IOException {
        server = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    Thread serve = new Thread(() -> serve(client), "network-printer-client");
                    serve.setDaemon(true);
                    serve.start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "network-printer");
        accept.setDaemon(true);
        accept.start();
    }

    private void serve(Socket client) {
        try (client; InputStream in = client.getInputStream(); OutputStream out = client.getOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                printer.receive(buffer, 0, n);
                for (byte[] reply; (reply = printer.nextReply()) != null; ) out.write(reply);
                out.flush();
            }
        } catch (IOException ignored) {
            // the host closed the connection
        }
    }

    public String host() {
        return server.getInetAddress().getHostAddress();
    }

    public int port() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
