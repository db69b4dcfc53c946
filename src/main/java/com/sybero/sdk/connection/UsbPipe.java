/*
 * Wraps one Android USB device as a Pipe that moves bytes over bulk endpoints. open checks that
 * the app holds permission for the device, opens it, picks an interface (USB printer class first),
 * claims it, and takes one bulk OUT and one bulk IN endpoint. It then registers a detach listener
 * with UsbUtils and asks PrinterOperator for a status to confirm the printer answers. read, write
 * and controlTransfer all go through the shared connection and endpoint fields with the inherited
 * timeOut, and return -1 or false while those fields are null. close clears those fields and the
 * PrinterOperator entry, and it also serves as the cleanup step after a failed open or a detach.
 */
package com.sybero.sdk.connection;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.sybero.sdk.command.sender.PrinterOperator;
import com.sybero.sdk.utils.DSLogUtils;

import java.io.ByteArrayInputStream;

public class UsbPipe extends Pipe {
    private static final String TAG = "UsbPipe";
    /**
     * Connection and claimed interface set by setUsbConnect; both are null until an open succeeds
     * and again after close.
     */
    private UsbDeviceConnection mUsbDeviceConnection;
    private UsbInterface mUsbInterface;
    private Context context;
    /**
     * Becomes true only once both bulk endpoints are found; cleared by close and by the detach
     * callback.
     */
    private boolean isConnected = false;
    private UsbAttachStateChangedListener usbAttachStateChangedListener;
    /**
     * Bulk endpoints used by write (out) and read (in); setUsbConnect sets both together and close
     * nulls both.
     */
    private UsbEndpoint out;
    private UsbEndpoint in;

    private UsbDevice usbDevice;

    public UsbPipe(Context context, UsbDevice usbDevice) {
        this.context = context;
        this.usbDevice = usbDevice;
    }

    /**
     * 获取usb接口，优先返回打印机类接口
     */
    private UsbInterface getUsbInterface(UsbDevice usbDevice) {
        // Class 7 is the USB printer interface class, and the first such interface is returned at
        // once. If there is none, the last interface scanned is returned, and null only when the
        // device reports zero interfaces. For example, with classes 3 and 8 at indices 0 and 1,
        // index 1 is chosen.
        UsbInterface usbInterface = null;
        int icount = usbDevice.getInterfaceCount();
        for (int i = 0; i < icount; i++) {
            usbInterface = usbDevice.getInterface(i);
            if (usbInterface.getInterfaceClass() == 7) {
                return usbInterface;
            }
        }
        return usbInterface;
    }

    /**
     * 设置端点
     */
    private UsbEndpoint[] usbEndpoint(UsbDeviceConnection usbDeviceConnection,
                                      UsbInterface usbInterface) {
        // The interface is claimed with force set to true, so a kernel driver holding it is
        // detached first; a failed claim yields null. Slot 0 holds an OUT bulk endpoint and slot 1
        // an IN one. When several share a direction the last one wins, and a slot stays null when
        // none is found.
        if (usbDeviceConnection.claimInterface(usbInterface, true)) {
            UsbEndpoint[] endpoints = new UsbEndpoint[2];
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                UsbEndpoint usbEndpoint = usbInterface.getEndpoint(i);
                if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        endpoints[0] = usbEndpoint;
                    }
                    if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        endpoints[1] = usbEndpoint;
                    }
                }
            }
            return endpoints;
        }
        return null;
    }

    /**
     * 设置设备连接
     */
    private boolean setUsbConnect(UsbDeviceConnection usbDeviceConnection, UsbDevice usbDevice) {
        if (usbDeviceConnection != null) {
            // Reopening an already open pipe first releases the old connection and interface;
            // close also removes this pipe's PrinterOperator entry.
            if (isConnected) {
                close();
            }
            mUsbDeviceConnection = usbDeviceConnection;
            mUsbInterface = getUsbInterface(usbDevice);
            if (mUsbInterface != null) {
                UsbEndpoint[] usbEndpoints = usbEndpoint(mUsbDeviceConnection, mUsbInterface);
                if (null != usbEndpoints) {
                    this.out = usbEndpoints[0];
                    this.in = usbEndpoints[1];
                    // Both directions are required, so a device with only an OUT bulk endpoint is
                    // treated as a failure and closed.
                    if (this.in != null && this.out != null) {
                        isConnected = true;
                        return true;
                    }
                }
                close();
            }
        }
        return false;
    }

    @Override
    public void close() {
        // The interface is released before the connection is closed, and both endpoints are
        // cleared, so later read, write and controlTransfer calls return -1 or false instead of
        // using a closed connection.
        isConnected = false;
        if (mUsbDeviceConnection != null) {
            mUsbDeviceConnection.releaseInterface(mUsbInterface);
            mUsbDeviceConnection.close();
            mUsbDeviceConnection = null;
            mUsbInterface = null;
        }
        if (out != null) {
            out = null;
        }
        if (in != null) {
            in = null;
        }
        // Unregisters the PrinterOperator tied to this pipe; open failures and the detach callback
        // both reach this through close.
        PrinterOperator.removePrinterOperator(this);
    }

    public int controlTransfer(int requestType, int request, int value,
                               int index, byte[] buffer, int length) {
        // Passes straight to the connection with the pipe's timeOut. -1 means not open; otherwise
        // the platform's result is returned, which is the transferred length or a negative value
        // on failure.
        return mUsbDeviceConnection != null ? mUsbDeviceConnection
                .controlTransfer(requestType, request, value, index,
                        buffer, length, timeOut) : -1;
    }

    public UsbAttachStateChangedListener getUsbAttachStateChangedListener() {
        return usbAttachStateChangedListener;
    }

    @Override
    public boolean isConnected() {
        return isConnected;
    }

    @Override
    public int open() {
        DSLogUtils.SetDsLog("UsbPipe open------usbDeviceName:"+usbDevice.getDeviceName()+",productName:"+usbDevice.getProductName()+",pid:"+usbDevice.getProductId()+",vid:"+usbDevice.getVendorId());
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Permission must already be granted, for example through
        // UsbUtils.requestUsbDevicePermission, or 10011 comes back without opening anything.
        // openDevice can return null, which setUsbConnect reports as a failure that maps to 10013.
        if (!usbManager.hasPermission(usbDevice)) {
            DSLogUtils.SetDsLog("UsbPipe open 退出:10011");
            return 10011;
        } else if (!setUsbConnect(
                usbManager.openDevice(usbDevice), usbDevice)) {
            DSLogUtils.SetDsLog("UsbPipe open 退出:10013");
            return 10013;
        } else {
            // UsbUtils stores the listener by device name, replacing any earlier one for that
            // name, and it only fires while UsbUtils.startUsbAttachMonitor is active. The lambda's
            // isConnected parameter hides the field, hence this.isConnected on a detach.
            UsbUtils.getInstance(context).addUsbAttachListener(usbDevice, (d, isConnected) -> {
                if (!isConnected) {
                    this.isConnected = false;
                    close();
                }
                if (usbAttachStateChangedListener != null) {
                    usbAttachStateChangedListener.onUsbAttachStateChanged(d, isConnected);
                }
            });
            // A status query through PrinterOperator acts as a check that the printer answers.
            // With no reply the pipe is closed and 10013 is reported, as for a failed open;
            // otherwise 1 is returned.
            PrinterOperator printerOperator = PrinterOperator.getPrinterOperator(this);
            if (printerOperator.getPrinterStatus(false) == null) {
                close();
                return 10013;
            }
            DSLogUtils.SetDsLog("UsbPipe open 退出:1");
            return 1;
        }
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) {
        // Returns the bulk transfer result, which is bytes read or a negative value on failure or
        // timeout; returns -1 before open or after close.
        return mUsbDeviceConnection != null && in != null ?
                read(mUsbDeviceConnection, in, buffer,
                        byteOffset, byteCount, timeOut) : -1;
    }

    @Override
    public boolean setTimeOut(int timeOut) {
        // The value is only stored and applies to the next transfer, so it can be set before open;
        // the method always returns true.
        this.timeOut = timeOut;
        return true;
    }

    public void setUsbAttachStateChangedListener(UsbAttachStateChangedListener l) {
        usbAttachStateChangedListener = l;
    }

    @Override
    public boolean write(byte[] buffer, int byteOffset, int byteCount) {
        // Succeeds when the transfer result is zero or more; for a chunked write only a negative
        // result counts as failure.
        return mUsbDeviceConnection != null && out != null
                && write(mUsbDeviceConnection, out, buffer,
                byteOffset, byteCount, timeOut) >= 0;
    }

    private int bulkTransfer(UsbDeviceConnection usbDeviceConnection, UsbEndpoint endPoint,
                             byte[] buffer, int byteOffset, int byteCount, int timeOut) {
        // Passes the offset to the platform's offset overload of bulkTransfer, so callers can send
        // or fill a slice of a larger array.
        return usbDeviceConnection.bulkTransfer(endPoint, buffer, byteOffset,
                byteCount, timeOut);
    }

    private int read(UsbDeviceConnection usbDeviceConnection, UsbEndpoint usbEndpoint, byte[] buffer,
                     int byteOffset, int byteCount, int timeOut) {
        return bulkTransfer(usbDeviceConnection, usbEndpoint, buffer,
                byteOffset, byteCount, timeOut);
    }

    private int write(UsbDeviceConnection usbDeviceConnection, UsbEndpoint usbEndpoint, byte[] buffer,
                      int byteOffset, int byteCount, int timeOut) {
        // Payloads over 16384 bytes go out in 16384-byte pieces through one reused buffer. For
        // example, 40000 bytes are sent as 16384, 16384 and 7232. The return value is the sum of
        // the piece results, or the first negative result, which ends the write.
        if (byteCount > 16384) {
            // The stream covers only byteCount bytes starting at byteOffset, and each piece is
            // copied to the start of this reused array before it is sent.
            final byte[] CHUNK_BUFFER = new byte[16384];
            int bytesWritten = 0;
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
                    buffer, byteOffset, byteCount);
            int len;
            while ((len = byteArrayInputStream.read(CHUNK_BUFFER, 0,
                    CHUNK_BUFFER.length)) != -1) {
                int written = bulkTransfer(usbDeviceConnection, usbEndpoint,
                        CHUNK_BUFFER, 0, len, timeOut);
                if (written < 0) {
                    return written;
                }
                // Adds the count each transfer reports, so a piece that goes out short adds its
                // smaller count and is not resent.
                bytesWritten += written;
            }
            return bytesWritten;
        } else {
            return bulkTransfer(usbDeviceConnection, usbEndpoint, buffer,
                    byteOffset, byteCount, timeOut);
        }
    }

    /**
     * Called from open's detach handler with the device and its attach state; on false the pipe
     * has already been closed.
     */
    public interface UsbAttachStateChangedListener {
        void onUsbAttachStateChanged(UsbDevice usbDevice, boolean isAttached);
    }
}
