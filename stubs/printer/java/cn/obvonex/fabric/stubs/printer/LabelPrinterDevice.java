// Stand-in for the label printer itself (a device), behind the Bluetooth, USB and network stand-ins.
// It records every byte it receives and answers the printer SDK's command-info query frame
// (1A 0D, length, checksum, 00 00, command 62 00, info type) with infoReply. A read
// that finds no reply pending gets its 4-byte status: the SDK's own status queries (PrinterOperator's
// 1A/1B command arrays) are emptied in this copy and reach the printer as no bytes, so the status
// answers the read itself; only transports that see reads (Bluetooth, USB) can give it.
package cn.obvonex.fabric.stubs.printer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

public final class LabelPrinterDevice {
    /**
     * Status as PrinterStatus reads it: byte 0 0x10 online; byte 2 0x04 label paper, 0x08 direct
     * thermal; byte 3 0x01 no RFID module. Set bits to put the printer in another state.
     */
    public volatile byte[] status = {0x10, 0x00, 0x0C, 0x01};
    /** The answer to a command-info query; by default status code 1 (low byte first) after the header, no info. */
    public volatile byte[] infoReply = {0x1A, 0x0D, 0x02, 0x00, 0x01, 0x00, 0x00, 0x00, 0x01, 0x00};
    /** Bytes it takes in all before its buffer is full; a USB transfer past that fails. */
    public volatile int capacity = Integer.MAX_VALUE;

    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final Deque<byte[]> replies = new ArrayDeque<>();
    private int taken;

    /** Bytes arriving from the host; one write of the SDK is one command. */
    public synchronized void receive(byte[] b, int off, int len) {
        received.write(b, off, len);
        if (len >= 11 && b[off] == 0x1A && b[off + 1] == 0x0D && b[off + 8] == 0x62 && b[off + 9] == 0x00) {
            replies.add(infoReply.clone());
        }
    }

    /** The next reply to a command, or null. */
    public synchronized byte[] nextReply() {
        return replies.poll();
    }

    /** What a read gets: the next reply, else the status. */
    public synchronized byte[] answer() {
        byte[] reply = replies.poll();
        return reply != null ? reply : status.clone();
    }

    /** Everything received so far. */
    public synchronized byte[] received() {
        return received.toByteArray();
    }

    /** Received bytes as text (GB2312, the SDK's charset): CR LF as a line break, other control bytes as \xNN. */
    public static String printable(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        String text = new String(bytes, java.nio.charset.Charset.forName("GB2312")).replace("\r\n", "\n");
        for (char c : text.toCharArray()) {
            out.append(c < 0x20 && c != '\n' ? String.format("\\x%02x", (int) c) : String.valueOf(c));
        }
        return out.toString();
    }

    /** What was received since the last call. */
    public synchronized byte[] takeNew() {
        byte[] all = received.toByteArray();
        byte[] fresh = Arrays.copyOfRange(all, taken, all.length);
        taken = all.length;
        return fresh;
    }
}
