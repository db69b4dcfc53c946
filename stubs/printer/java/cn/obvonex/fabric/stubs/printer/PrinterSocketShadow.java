// Stand-in wiring for the Bluetooth label printer (a device): Robolectric's BluetoothSocket shadow,
// whose streams lead to the LabelPrinterDevice paired at the socket's remote address
// (BluetoothPrinterStandIn). A read returns one reply at a time, or the printer's status; sockets to
// other devices keep Robolectric's piped streams. Registered in src/test/resources/robolectric.properties.
package cn.obvonex.fabric.stubs.printer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.net.LocalSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

/**
 * Reads through these streams never wait for data as a real Bluetooth socket's streams do: with no
 * reply pending, a read returns the printer's status bytes at once.
 */
@Implements(BluetoothSocket.class)
public class PrinterSocketShadow extends ShadowBluetoothSocket {
    @RealObject
    private BluetoothSocket socket;
    private InputStream in;
    private OutputStream out;

    private LabelPrinterDevice printer() {
        BluetoothDevice device = socket.getRemoteDevice();
        return device == null ? null : BluetoothPrinterStandIn.at(device.getAddress());
    }

    @Implementation
    @Override
    protected void connect() throws IOException {
        super.connect();
        // BluetoothPipe sets its read timeout on the socket's LocalSocket; reads here answer at once.
        if (printer() != null) ReflectionHelpers.setField(socket, "mSocket", new LocalSocket() {
            @Override
            public void setSoTimeout(int n) {
            }
        });
    }

    @Implementation
    @Override
    protected synchronized InputStream getInputStream() {
        LabelPrinterDevice printer = printer();
        if (printer == null) return super.getInputStream();
        if (in == null) in = new InputStream() {
            private byte[] packet = new byte[0];
            private int pos;
            private boolean closed;

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (closed) throw new IOException("socket closed");
                if (pos == packet.length) {
                    packet = printer.answer();
                    pos = 0;
                }
                int n = Math.min(len, packet.length - pos);
                System.arraycopy(packet, pos, b, off, n);
                pos += n;
                return n;
            }

            // Only marks this stream closed, and the output stream's close does the same; on
            // Android, closing a Bluetooth socket's stream closes the whole socket.
            @Override
            public void close() {
                closed = true;
            }
        };
        return in;
    }

    @Implementation
    @Override
    protected synchronized OutputStream getOutputStream() {
        LabelPrinterDevice printer = printer();
        if (printer == null) return super.getOutputStream();
        if (out == null) out = new OutputStream() {
            private boolean closed;

            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (closed) throw new IOException("socket closed");
                printer.receive(b, off, len);
            }

            @Override
            public void close() {
                closed = true;
            }
        };
        return out;
    }
}
