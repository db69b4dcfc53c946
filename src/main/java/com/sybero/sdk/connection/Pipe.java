package com.sybero.sdk.connection;

/**
 * Byte transport to one printer. BluetoothPipe, UsbPipe and WifiPipe implement it, and the
 * command senders read and write through it.
 */
public abstract class Pipe {

    /**
     * Read/transfer timeout in ms. It stays 0 until setTimeOut succeeds; CommandSender replaces 0
     * with 5000 when it takes the pipe.
     */
    protected int timeOut = 0;

    public int getTimeOut() {
        return timeOut;
    }

    /**
     * 方法说明：打开连接
     *
     * @return 1 when the connection is open, otherwise an error code from
     * {@link com.sybero.sdk.beans.ResultCode}
     */
    public abstract int open();

    /**
     * 方法说明：关闭连接
     */
    public abstract void close();

    public abstract boolean isConnected();

    /**
     * 方法说明：读取数据
     *
     * @return the number of bytes read, or -1 when not open or on error
     */
    public abstract int read(byte[] buffer, int byteOffset, int byteCount);

    /**
     * 方法说明：写入数据
     *
     * @return false when not open or when the write fails
     */
    public abstract boolean write(byte[] buffer, int byteOffset, int byteCount);

    /**
     * 方法说明：设置超时时间(毫秒)
     *
     * @return false when the transport rejects the value; timeOut is then left unchanged
     */
    public abstract boolean setTimeOut(int timeOut);
}
