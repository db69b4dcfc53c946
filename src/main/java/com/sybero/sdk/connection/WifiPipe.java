/*
 * Implements Pipe over a TCP socket to a given host and port. open connects with a five-second
 * timeout, keeps the socket's streams, then asks PrinterOperator for a status to confirm a printer
 * answers. read and write pass straight through those streams, and close releases the streams, the
 * socket and the PrinterOperator entry.
 */
package com.sybero.sdk.connection;

import android.text.TextUtils;
import android.util.Log;

import com.sybero.sdk.command.sender.PrinterOperator;
import com.sybero.sdk.utils.DSLogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

public class WifiPipe extends Pipe {
    private final static String TAG = WifiPipe.class.getSimpleName();
    private String ipAddress;
    private int port;
    private OutputStream outputStream;
    private InputStream inputStream;
    private Socket mSocket;


    public WifiPipe(String ip, int port) {
        this.ipAddress = ip;
        this.port = port;
    }

    @Override
    public void close() {
        try {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
            if (mSocket != null) {
                mSocket.close();
                mSocket = null;
            }
            PrinterOperator.removePrinterOperator(this);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean isConnected() {
        // Reports the socket's own state; before open and after close the socket is null, so this
        // gives false.
        return mSocket != null ? mSocket.isConnected() : false;
    }

    @Override
    public int open() {
        DSLogUtils.SetDsLog("WifiPipe open------ipAddress:" + (TextUtils.isEmpty(ipAddress)?"":ipAddress)+",port:"+port);
        try {
            mSocket = new Socket();
            // Trims the address and strips square brackets, so an IPv6 literal such as [fe80::1]
            // becomes fe80::1 for getByName. A host name is resolved here, and that lookup blocks.
            String ip = ipAddress.trim();
            if (ip.startsWith("[") && ip.endsWith("]")) {
                ip = ip.substring(1, ip.length() - 1);
            }
            InetAddress targetAddress = InetAddress.getByName(ip);
            SocketAddress socketAddress = new InetSocketAddress(targetAddress, port);
            // Connect timeout of 5000 ms; any IOException, including an unknown host, returns
            // 10006.
            mSocket.connect(socketAddress, 5000);
            inputStream = mSocket.getInputStream();
            outputStream = mSocket.getOutputStream();

        } catch (IOException e) {
            Log.e(TAG, "open: "+e.getMessage());
            DSLogUtils.SetDsLog("WifiPipe open 退出:10006");
            return 10006;
        }
        PrinterOperator printerOperator = PrinterOperator.getPrinterOperator(this);
        // When there is no status reply, the socket is closed and 10006 is returned, the same code
        // as a failed connect.
        if(printerOperator.getPrinterStatus(false)==null){
            close();
            return 10006;
        }
        DSLogUtils.SetDsLog("WifiPipe open 退出:1");
        return 1;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) {
        if (inputStream != null) {
            try {
                // Returns the bytes read, or -1 at end of stream; -1 also comes from any
                // IOException, such as a read timeout, and when the pipe is not open.
                return inputStream.read(buffer, byteOffset, byteCount);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    @Override
    public boolean setTimeOut(int timeOut) {
        try {
            // Sets the socket's read timeout, so only read is affected, and 0 means wait without
            // limit. If setting it fails, timeOut keeps its old value and false is returned.
            mSocket.setSoTimeout(timeOut);
            this.timeOut = timeOut;
            return true;
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean write(byte[] buffer, int byteOffset, int byteCount) {
        if (outputStream != null) {
            try {
                // OutputStream.write sends the whole range or throws, so true means every byte was
                // handed to the socket.
                outputStream.write(buffer, byteOffset, byteCount);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
