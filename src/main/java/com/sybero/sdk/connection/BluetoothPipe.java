/*
 * Opens, uses and tears down a classic Bluetooth RFCOMM byte stream to one device address as a
 * Pipe. open() runs on a worker thread. It resolves the device through the BluetoothUtils
 * singleton and may start pairing, then blocks up to 20 seconds on a lock condition that
 * onBluetoothDeviceBondStatusChanged signals from the pairing receiver. It then connects the
 * socket and keeps its streams for read and write. After a connect it registers an ACL callback
 * that closes the pipe and forwards changes to an optional BluetoothDeviceConnectListener, and
 * confirms the link by asking a PrinterOperator for a status.
 */
package com.sybero.sdk.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.net.LocalSocket;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.sybero.sdk.command.sender.PrinterOperator;
import com.sybero.sdk.utils.DSLogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class BluetoothPipe extends Pipe implements BluetoothUtils.BluetoothDeviceBondStatusListener {

    private String TAG = "BluetoothPipe";
    private BluetoothSocket mBluetoothSocket;
    private InputStream mInputStream;
    private OutputStream mOutputStream;
    private String macAddress;
    private String pinCode;
    private Context context;
    private BluetoothDevice bluetoothDevice;
    private BluetoothUtils mBluetoothUtils;
    private boolean needBond;
    /**
     * waitBondLock and condition link open(), which waits, with the bond-status callback, which
     * signals. isConnectSuccess is written by whichever of the two does the connect, and open()
     * reads it afterwards.
     */
    private ReentrantLock waitBondLock;
    private Condition condition;
    private boolean isConnectSuccess = false;
    /**
     * LocalSocket taken out of mBluetoothSocket by setTimeOut and cached. setBluetoothSocket
     * resets it to null whenever it installs a new socket, so the next timeout call reads it from
     * that socket.
     */
    private LocalSocket localSocket;
    private BluetoothDeviceConnectListener bluetoothDeviceConnectListener;


    public BluetoothPipe(Context context, String mac) {
        this(context, mac, false, null);
    }

    public BluetoothPipe(Context context, String mac, boolean needBond) {
        this(context, mac, needBond, null);
    }

    /**
     * pin may be null; it is handed to pairing only when needBond is set and the device is
     * unbonded. mBluetoothUtils is null on a device with no Bluetooth adapter, and open() then
     * returns 10007.
     */
    public BluetoothPipe(Context context, String mac, boolean needBond, String pin) {
        mBluetoothUtils = BluetoothUtils.getInstance(context);
        waitBondLock = new ReentrantLock();
        condition = waitBondLock.newCondition();
        this.context = context;
        this.macAddress = mac;
        this.pinCode = pin;
        this.needBond = needBond;
    }

    /**
     * Builds a secure socket when needBond is true and an insecure one otherwise, then connects
     * it. Any IOException turns into false after logging, including the one raised for a null
     * socket from a failed create.
     */
    private boolean connectBluetoothDevice(BluetoothDevice bluetoothDevice, boolean needBond) {
        Log.i(TAG, "BluetoothPipe: startGetBluetoothSocket: " + bluetoothDevice.getAddress() + ",needBond:" + needBond);
        BluetoothSocket bluetoothSocket = BluetoothUtils.getConnectBluetoothSocket(bluetoothDevice, needBond);
        try {
            setBluetoothSocket(bluetoothSocket);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "BluetoothPipe: setBluetoothSocket error:" + e.getMessage());
            return false;
        }
    }

    /**
     * Connects only if the socket is not already connected. On a failed connect the socket is
     * closed before rethrowing. The fields are replaced only after success, so a failure leaves
     * the previous socket and streams in place.
     */
    private void setBluetoothSocket(BluetoothSocket bluetoothSocket) throws IOException, RuntimeException {
        if (bluetoothSocket == null) {
            throw new IOException("Bluetooth is not enabled");
        }
        if (!bluetoothSocket.isConnected()) {
            Log.i(TAG, "setBluetoothSocket startConnect: ");
            try {
                bluetoothSocket.connect();
            } catch (IOException e) {
                bluetoothSocket.close();
                throw e;
            }
            Log.i(TAG, "setBluetoothSocket connectOk");
        }
        mBluetoothSocket = bluetoothSocket;
        localSocket = null;
        mInputStream = mBluetoothSocket.getInputStream();
        mOutputStream = mBluetoothSocket.getOutputStream();
    }

    @Override
    public void close() {
        try {
            if (mInputStream != null) {
                mInputStream.close();
                mInputStream = null;
            }
            if (mOutputStream != null) {
                mOutputStream.close();
                mOutputStream = null;
            }
            if (mBluetoothSocket != null) {
                mBluetoothSocket.close();
                mBluetoothSocket = null;
            }
            mBluetoothUtils.removeClassicBluetoothDeviceConnectListener(macAddress);
            PrinterOperator.removePrinterOperator(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public BluetoothDeviceConnectListener getBluetoothDeviceConnectListener() {
        return bluetoothDeviceConnectListener;
    }

    @Override
    public boolean isConnected() {
        if (mBluetoothSocket != null) {
            return mBluetoothSocket.isConnected();
        }
        return false;
    }

    @Override
    public void onBluetoothDeviceBondStatusChanged(BluetoothDevice device, int bondStatus) {
        if (device != null && device.getAddress().equals(macAddress)) {
            switch (bondStatus) {
                case BluetoothDevice.BOND_NONE:
                    waitBondLock.lock();
                    condition.signal();
                    waitBondLock.unlock();
                    break;
                case BluetoothDevice.BOND_BONDED:
                    isConnectSuccess = connectBluetoothDevice(device, true);
                    mBluetoothUtils.setBluetoothDeviceBondStatusListener(null);
                    waitBondLock.lock();
                    condition.signal();
                    waitBondLock.unlock();
            }
        }
    }

    @Override
    public int open() {
        DSLogUtils.SetDsLog("BluetoothPipe open------macAddress:" + (TextUtils.isEmpty(macAddress) ? "" : macAddress) + ",needBond:" + needBond + ",pin:" + (TextUtils.isEmpty(pinCode) ? "" : "****"));
        if (mBluetoothUtils == null) {
            DSLogUtils.SetDsLog("BluetoothPipe open 退出:10007");
            return 10007;
        }
        // Sets the address the pairing receiver filters on before any pairing can start.
        mBluetoothUtils.setMac(macAddress);

        // must not be called on the main thread
        if (Looper.getMainLooper() == Looper.myLooper()) {
            DSLogUtils.SetDsLog("BluetoothPipe open 退出:10014");
            return 10014;
        }
        bluetoothDevice = mBluetoothUtils.getBluetoothDevice(macAddress);
        if (needBond) {
            // Only an unbonded device goes through pairing; one already bonding or bonded connects
            // securely at once.
            if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                mBluetoothUtils.setBluetoothDeviceBondStatusListener(this);
                mBluetoothUtils.pairBluetoothDevice(context.getApplicationContext(), macAddress, pinCode);
                try {
                    waitBondLock.lock();
                    // Waits until the bond callback signals or 20 seconds pass; on timeout or
                    // interrupt isConnectSuccess keeps whatever value it had. The finally block
                    // unregisters the pairing receiver whether or not pairing succeeded.
                    condition.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    waitBondLock.unlock();
                    mBluetoothUtils.cancelPairBluetoothDevice();
                    Log.i(TAG, "BluetoothPipe: 解锁结束");
                }
            } else {
                isConnectSuccess = connectBluetoothDevice(bluetoothDevice, true);
            }
        } else {
            isConnectSuccess = connectBluetoothDevice(bluetoothDevice, false);
        }

        if (isConnectSuccess) {
            // The ACL callback is keyed by address in a shared map, so a later pipe for the same
            // address replaces this one's callback. Events reach it only while
            // startBluetoothConnectMonitor has its receiver registered. A disconnect closes this
            // pipe before the listener hears false.
            BluetoothUtils
                    .getInstance(context)
                    .addClassicBluetoothDeviceConnectListener(macAddress, new BluetoothUtils.ClassicBluetoothDeviceConnectListener() {
                        @Override
                        public void onBluetoothDeviceConnected(BluetoothDevice device) {
                            if (bluetoothDeviceConnectListener != null) {
                                bluetoothDeviceConnectListener.onConnectChange(true);
                            }
                        }

                        @Override
                        public void onBluetoothDeviceDisConnected(BluetoothDevice device) {
                            close();
                            if (bluetoothDeviceConnectListener != null) {
                                bluetoothDeviceConnectListener.onConnectChange(false);
                            }
                        }
                    });
            PrinterOperator printerOperator = PrinterOperator.getPrinterOperator(this);
            // Command info saved under the MAC address, or null if none was stored, goes into the
            // status query.
            HashMap<String, String> commandInfo = mBluetoothUtils.fetchCommandInfo(macAddress);
            if (printerOperator.getPrinterStatus(false, macAddress, commandInfo, context) != null) {
                DSLogUtils.SetDsLog("BluetoothPipe open 退出:" + 1);
                return 1;
            } else {
                // A link that opens but gives no status is closed again, so a failed open leaves
                // no socket or callback behind.
                close();
                return 10009;
            }
        }
        DSLogUtils.SetDsLog("BluetoothPipe open 退出:10009");
        return 10009;
    }

    @Override
    public int read(final byte[] bytes, int offset, int count) {
        if (mInputStream != null) {
            try {
                return mInputStream.read(bytes, offset, count);
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }
        }
        return -1;
    }

    public void setBluetoothDeviceConnectListener(BluetoothDeviceConnectListener bluetoothDeviceConnectListener) {
        this.bluetoothDeviceConnectListener = bluetoothDeviceConnectListener;
    }

    @Override
    public boolean setTimeOut(int timeout) {
        try {
            // the underlying LocalSocket is reached by reflection to set a read timeout
            if (localSocket == null) {
                Field field = mBluetoothSocket.getClass().getDeclaredField("mSocket");
                field.setAccessible(true);
                localSocket = (LocalSocket) field.get(mBluetoothSocket);
            }
            localSocket.setSoTimeout(timeout);
            this.timeOut = timeout;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean write(byte[] bytes, int offset, int count) {
        if (mOutputStream != null) {
            try {
                mOutputStream.write(bytes, offset, count);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Gets true on an ACL connect and false after this pipe has closed itself on an ACL disconnect
     * for its address.
     */
    public interface BluetoothDeviceConnectListener {
        void onConnectChange(boolean connected);
    }
}
