/*
 * Sends raw bytes or encoded strings over a Pipe connection and reads replies back, logging each
 * transfer through DSLogUtils. Every I/O method first checks that the pipe is non-null and
 * connected; if not, it logs and returns an empty buffer, false, -1 or null depending on the
 * method. sendString encodes with the instance encoding and hands the bytes to sendBytes, and the
 * receive methods read straight from the pipe. The label-printing methods at the end are stubs
 * here and return false.
 */
package com.sybero.sdk.command.sender;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.sybero.sdk.connection.Pipe;
import com.sybero.sdk.utils.DSDataUtils;
import com.sybero.sdk.utils.DSLogUtils;

import java.io.UnsupportedEncodingException;

public class CommandSender {
    private static final String TAG = CommandSender.class.getSimpleName();

    /**
     * 通讯连接
     */
    Pipe pipe;

    /**
     * Charset used by sendString(String) and changeable through setEncoding; if the JVM does not
     * support the name, sendString returns false.
     */
    protected String encoding = "GB2312";

    public CommandSender(Pipe pipe) {
        this.setPipe(pipe);
    }

    /**
     * 方法说明：清空读取缓冲中的数据
     */
    public void clearCache() {
        DSLogUtils.SetDsLog("clearCache");
        if (pipe == null || !pipe.isConnected()) {
            DSLogUtils.SetDsLog("设备未连接");
            return;
        }
        // Lowers the timeout to 150 for a single drain read so that it does not wait for the full
        // timeout, then restores the caller's value.
        int oldTimeOut = pipe.getTimeOut();
        pipe.setTimeOut(150);
        byte[] readBuff = new byte[512];
        // Only one read of up to 512 bytes is made, so any bytes beyond that stay in the pipe.
        int read = pipe.read(readBuff, 0, 512);
        pipe.setTimeOut(oldTimeOut);
        if (read == -1) {
            DSLogUtils.SetDsLog("clearCache 退出:" + 1);
            return;
        }
        // Logs the whole 512-byte buffer, including slots the read did not fill.
        DSLogUtils.SetDsLog("clearCache 退出" + 1 + ",读取:" + DSDataUtils.bytesToHexString(readBuff));
    }

    public String getEncoding() {
        return encoding;
    }

    /*获取 Pipe */
    public Pipe getPipe() {
        return pipe;
    }

    /**
     * 方法说明：循环接收一定长度字节
     *
     * @param length 循环接收的指定长度
     */
    public byte[] loopToReceiveBytesWithLength(int length) {
        // Allocated before the connection check so callers always get an array of the requested
        // length; unread positions stay zero.
        byte[] totalBuff = new byte[length];
        if (pipe == null || !pipe.isConnected()) {
            DSLogUtils.SetDsLog("设备未连接");
            return totalBuff;
        }
        int readTotal = 0;
        int count = 0;
        // The retry budget counts empty reads for the whole call because count is never reset
        // after a successful read. For example, with length 100, a first read of 60 followed only
        // by empty reads ends after 10 retries of 30 ms each, logs the error and returns with the
        // last 40 bytes still zero.
        final int maxLoop = 10;
        try {
            while (readTotal < length) {
                int needRead = length - readTotal;
                // Reads into totalBuff starting at readTotal, so each partial read is appended
                // after the previous one.
                int actualRead = this.receiveBytes(totalBuff, readTotal, needRead);
                if (actualRead <= 0) {
                    if (count < maxLoop) {
                        count++;
                        Thread.sleep(30);
                        continue;
                    }
                    DSLogUtils.SetDsLog(TAG, Log.ERROR, String.format("循环获取失败:需要接收%d字节,实际接收%d字节", length, readTotal));
                    break;
                } else {
                    readTotal += actualRead;
                }
            }
        } catch (Exception e) {
            // An exception such as an interrupt during sleep ends the loop, and the partly filled
            // buffer is still returned.
            e.printStackTrace();
        }
        return totalBuff;
    }

    /**
     * 方法说明：接收字节数据
     *
     * @param buff        缓冲区
     * @param offset      偏移位
     * @param maxReadSize 请求读取的最大字节数据
     * @return 返回实际读取的字节数量
     */
    public int receiveBytes(byte[] buff, int offset, int maxReadSize) {
        if (pipe == null || !pipe.isConnected()) {
            DSLogUtils.SetDsLog("设备未连接");
            return -1;
        }
        int readBytes = this.pipe.read(buff, offset, maxReadSize);
        // Hex-dumps all of buff, not only the bytes this read filled.
        DSLogUtils.SetDsLog("接收的字节数据(" + offset + "," + readBytes + ")<==" + DSDataUtils.bytesToHexString(buff));
        return readBytes;
    }

    /**
     * 方法说明：发送字节数据
     *
     * @param bytes 字节数据
     * @return 发送结果
     */
    public boolean sendBytes(byte[] bytes) {
        return this.sendBytes(bytes, true);
    }

    /**
     * 方法说明：发送字符串数据。
     *
     * @param str 字符串
     * @return 发送结果
     */
    public boolean sendString(String str) {
        return this.sendString(str, this.encoding);
    }

    /**
     * 方法说明：设置编码方式
     *
     * @param encoding 编码
     */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * 方法说明：设置传输连接
     *
     * @param pipe 连接
     */
    public void setPipe(Pipe pipe) {
        this.pipe = pipe;
        if (pipe != null) {
            // A timeout of 0 is treated as unset and replaced with 5000. A pipe that already has a
            // non-zero timeout keeps it.
            if (pipe.getTimeOut() == 0) {
                pipe.setTimeOut(5000);
            }
        }
    }

    /**
     * 方法说明：发送字节数据
     *
     * @param bytes      字节数据
     * @param bytesToStr 是否打印字节数据
     * @return 发送结果
     */
    public boolean sendBytes(byte[] bytes, boolean bytesToStr) {
        if (pipe == null || !pipe.isConnected()) {
            DSLogUtils.SetDsLog("设备未连接");
            return false;
        }
        // bytesToStr only controls the hex log; saving the command to a file depends separately on
        // DSLogUtils.isSaveCmd.
        if (bytesToStr) {
            DSLogUtils.SetDsLog("发送的字节数据(" + bytes.length + ")==>" + DSDataUtils.bytesToHexString(bytes));
        }
        if (DSLogUtils.isSaveCmd())
            DSLogUtils.writeBytesToNewFile(bytes, null);
        return this.pipe.write(bytes, 0, bytes.length);
    }

    /**
     * 方法说明：发送字符串数据。
     *
     * @param str      字符串
     * @param encoding 编码
     * @return 发送结果
     */
    public boolean sendString(String str, String encoding) {
        if (pipe == null || !pipe.isConnected()) {
            DSLogUtils.SetDsLog("设备未连接");
            return false;
        }
        DSLogUtils.SetDsLog("91发送的字符串数据"
                + "(" + (TextUtils.isEmpty(encoding) ? "" : encoding) + ")==>" + str);
        byte[] bytes = null;
        try {
            // An unsupported charset name throws UnsupportedEncodingException, which leaves bytes
            // null and makes the method return false.
            bytes = str.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (bytes == null) {
            return false;
        }
        // Passes false so that bytes already logged as a string are not logged again as hex.
        return this.sendBytes(bytes, false);
    }

    /**
     * 方法说明：接收数据
     *
     * @param maxCount 请求读取的最大字节数据
     * @return 数据
     */
    public byte[] receiveBytes(int maxCount) {
        if (pipe == null || !pipe.isConnected()) {
            DSLogUtils.SetDsLog("设备未连接");
            return null;
        }
        byte[] readBuff = new byte[maxCount];
        int readCount = this.pipe.read(readBuff, 0, maxCount);
        if (readCount > 0) {
            byte[] bytes = readBuff;
            // When the read filled the whole buffer, readBuff itself is returned. Otherwise only
            // the filled part is copied out. For example, with maxCount 64 and 10 bytes read, the
            // result is a 10-byte array.
            if (bytes.length != readCount) {
                bytes = new byte[readCount];
                Log.i(TAG, "receiveBytes: bytes的长度" + bytes.length + "readBuff的长度" + readBuff.length + "maxCount" + maxCount);
                // Caps the copy length at maxCount so that an over-large count cannot index past
                // readBuff.
                int len = readCount > maxCount ? maxCount : readCount;
                for (int i = 0; i < len; i++) {
                    bytes[i] = readBuff[i];
                }
            }
            DSLogUtils.SetDsLog("接收的字节数据(" + readCount + ")<==" + DSDataUtils.bytesToHexString(bytes));
            return bytes;
        }
        DSLogUtils.SetDsLog("接收的字节数据(" + readCount + ")<==");
        // A count of zero or less returns null, so null means either nothing was read or the
        // device is not connected.
        return null;
    }

    /*
     * Label commands that CPCL overrides. This plain sender has no label language, so each default
     * sends nothing and returns false.
     */
    public boolean formFeed() { return false; }
    public boolean printBitmap(int x, int y, Bitmap bitmap) { return false; }
    public boolean printCode128(int x, int y, int width, int height, String barcode) { return false; }
    public boolean printCode128Setting(boolean isShowInfo, Integer type, Integer offset) { return false; }
    public boolean printQRCode(int x, int y, int extent, String qrLevel, String data) { return false; }
    public boolean printText(int x, int y, int angle, int font, int scale, String text) { return false; }
    public boolean printVCode(int type, int x, int y, int width, int height, String data) { return false; }
    public boolean scaleCharacters(int hor, int vec) { return false; }
    public boolean setAlignment(String alignType) { return false; }
    public boolean setLabelEnd() { return false; }
    public boolean setLabelHeight(int val) { return false; }
    public boolean setLabelStart() { return false; }
    public boolean setLabelStart(int dpi, int len, int count) { return false; }
    public boolean setLabelWidth(int val) { return false; }
    public boolean setUnderline(boolean on) { return false; }
}
