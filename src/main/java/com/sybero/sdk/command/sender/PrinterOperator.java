/*
 * Talks to a printer over a Pipe by first learning which command family the device answers to,
 * then routing every query or action through that family. Detection lives in the two
 * getPrinterStatus overloads. They ask the printer for command-info JSON through the framed query
 * in getPrinterCommandInfo1A, parse it into statusMap and pick a type from it. Failing that, they
 * probe 1A, 1B and then the two USB control requests, under a 500 pipe timeout that is put back to
 * 5000 afterwards. The result is kept in commandType and realTimeCommandType, and the other public
 * operations run getPrinterStatus(false) first while commandType is still -1. Device queries
 * follow the order send, short sleep, then read, and the control-transfer variants work only on a
 * UsbPipe.
 */
package com.sybero.sdk.command.sender;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.sybero.sdk.beans.CommandInfo;
import com.sybero.sdk.command.status.PrinterStatus;
import com.sybero.sdk.connection.BluetoothUtils;
import com.sybero.sdk.connection.Pipe;
import com.sybero.sdk.connection.UsbPipe;
import com.sybero.sdk.utils.DSDataUtils;
import com.sybero.sdk.utils.DSLogUtils;
import com.google.gson.Gson;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Holds the detected command type for one pipe, so callers should get instances through
 * getPrinterOperator; that way every caller shares that state and the printer is not probed again.
 */
public class PrinterOperator extends CommandSender {

    public static final String TAG = "PrinterOperator";

    /**
     * Values for commandType and realTimeCommandType; -1 in those fields means no type has been
     * detected yet.
     */
    public static final int COMMAND_TYPE_1B = 0;
    public static final int COMMAND_TYPE_1A = 1;
    public static final int COMMAND_TYPE_CTL_06 = 2;
    public static final int COMMAND_TYPE_CTL_16 = 3;

    /**
     * Detected type for ordinary status requests and for every dispatcher method below; it stays
     * -1 while detection fails, and those dispatchers then fall into their default branch.
     */
    public int commandType = -1;

    /**
     * Detected type for real-time status requests. Every assignment in this class sets it to
     * COMMAND_TYPE_CTL_06 or COMMAND_TYPE_CTL_16, never to a 1A or 1B type, and only the
     * getPrinterStatus overloads read it.
     */
    public int realTimeCommandType = -1;

    /**
     * Parsed command-info records keyed by category. Once it is non-empty, the getPrinterStatus
     * overloads no longer rerun the command-info step, even while the active type is still -1, and
     * go straight to probing.
     */
    public HashMap<String, CommandInfo> statusMap = new HashMap<>();

    /**
     * Registry of shared operators keyed by the pipe's hash code, so lookups with the same pipe
     * object get the same detected state; an entry stays until removePrinterOperator is called for
     * that pipe.
     */
    public static HashMap<Integer, PrinterOperator> OPERATORS_BY_PIPE = new HashMap<>();

    /**
     * Returns null for a null pipe; otherwise returns the operator registered under the pipe's
     * hash code, or creates, registers and returns a new one.
     */
    public static PrinterOperator getPrinterOperator(Pipe pipe) {

        if (pipe == null) {
            return null;
        }

        if (OPERATORS_BY_PIPE.containsKey(pipe.hashCode())) {
            return OPERATORS_BY_PIPE.get(pipe.hashCode());
        }

        PrinterOperator operator = new PrinterOperator(pipe);
        OPERATORS_BY_PIPE.put(pipe.hashCode(), operator);

        return operator;
    }

    /**
     * Drops the registry entry so the next getPrinterOperator call for this pipe starts with a
     * fresh, undetected operator; pipe must be non-null because its hash code is read before
     * anything else.
     */
    public static void removePrinterOperator(Pipe pipe) {
        Log.i(TAG, "removePrinterOperator pipe hashcode: " + pipe.hashCode());
        OPERATORS_BY_PIPE.remove(pipe.hashCode());
    }

    /**
     * Constructing directly skips the registry, so an instance made here shares no detected type
     * with the one getPrinterOperator returns.
     */
    public PrinterOperator(Pipe pipe) {
        super(pipe);
    }

    /**
     * 根据打印机的指令信息获取打印机的状态
     */
    public byte[] getPrinterStatus(boolean realTime) {
        // Returns the raw status bytes, detecting the command type first when needed. With
        // realTime set, only the control-transfer requests can answer, so on a non-USB pipe the
        // result is null; the 1A and 1B queries serve only ordinary requests. A null return leaves
        // the relevant type at -1, so the next call detects again.
        DSLogUtils.SetDsLog("getPrinterStatus isRealTime:" + realTime);

        int activeCommandType;
        if (realTime) {
            activeCommandType = realTimeCommandType;
        } else {
            activeCommandType = commandType;
        }
        //缓存打印机返回的各类状态指令信息
        if (statusMap.isEmpty() && activeCommandType == -1) {
            // Detection runs under a 500 timeout, which is set back to 5000 on the way out of this
            // block whether or not anything was parsed.
            pipe.setTimeOut(500);

            // Category 1 is asked first and acts as the gate. Null means the send failed, the
            // reply was too short or the rest of the frame did not arrive; it skips all parsing
            // and leaves statusMap untouched. An empty string means the printer answered with a
            // non-zero status code, and the remaining categories are still queried.
            String bluetoothStatusText = getPrinterCommandInfo(1);
            if (bluetoothStatusText != null) {
                statusMap.clear();
                try {
                    if (!TextUtils.isEmpty(bluetoothStatusText)) {
                        // A Gson parse failure in any category throws into the catch below, which
                        // abandons the later categories and the type selection for this call.
                        CommandInfo originCommandInfo = new Gson().fromJson(bluetoothStatusText, CommandInfo.class);
                        statusMap.put("", originCommandInfo);
                    }

                    String usbStatusText = getPrinterCommandInfo(0);
                    if (!TextUtils.isEmpty(usbStatusText)) {
                        CommandInfo originCommandInfo = new Gson().fromJson(usbStatusText, CommandInfo.class);
                        statusMap.put("", originCommandInfo);
                    }

                    String otherDeviceStatusText = getPrinterCommandInfo(2);
                    if (!TextUtils.isEmpty(otherDeviceStatusText)) {
                        CommandInfo originCommandInfo = new Gson().fromJson(otherDeviceStatusText, CommandInfo.class);
                        statusMap.put("", originCommandInfo);
                    }

                    //RFID相关状态 -- rfidNormal
                    String rfidNormalStatusText = getPrinterCommandInfo(3);
                    if (!TextUtils.isEmpty(rfidNormalStatusText)) {
                        CommandInfo originCommandInfo = new Gson().fromJson(rfidNormalStatusText, CommandInfo.class);
                        statusMap.put("rfidNormal", originCommandInfo);
                    }

                    //RFID相关状态 -- rfidCustom
                    String rfidCustomStatusText = getPrinterCommandInfo(4);
                    if (!TextUtils.isEmpty(rfidCustomStatusText)) {
                        CommandInfo originCommandInfo = new Gson().fromJson(rfidCustomStatusText, CommandInfo.class);
                        statusMap.put("rfidCustom", originCommandInfo);
                    }

                    //根据打印机返回的指令信息判断获取状态所用的指令类型
                    if (containsStatusValue("", "5300")) {
                        // The first matching branch wins. The control-transfer types also set
                        // realTimeCommandType, while the 1A and 1B types set only commandType;
                        // when nothing matches, both fields stay -1 and the probing further down
                        // runs.
                        commandType = COMMAND_TYPE_1A;
                    } else if (containsStatusValue("", "")) {
                        commandType = COMMAND_TYPE_1B;
                    } else if (containsStatusValue("", "")) {
                        commandType = COMMAND_TYPE_CTL_06;
                        realTimeCommandType = COMMAND_TYPE_CTL_06;
                    } else if (containsStatusValue("", "")) {
                        commandType = COMMAND_TYPE_CTL_16;
                        realTimeCommandType = COMMAND_TYPE_CTL_16;
                    }

                    // Recomputed so that a type found from the command-info replies is used by the
                    // known-type branch below within this same call.
                    if (realTime) {
                        activeCommandType = realTimeCommandType;
                    } else {
                        activeCommandType = commandType;
                    }

                } catch (Exception e) {
                    // Entries put before the failure stay in statusMap, which also keeps the
                    // command-info step from running again on later calls.
                    e.printStackTrace();
                    DSLogUtils.SetDsLog("json解析过程出错:" + e.getMessage());
                }
            }

            // Restores the normal timeout for the status request that follows.
            pipe.setTimeOut(5000);
        }

        // Known type: only that family's request is sent and its answer is returned as is, which
        // may be null; a null answer here does not reset the type.
        if (activeCommandType != -1) {
            byte[] responseBytes = null;
            DSLogUtils.SetDsLog("getPrinterStatus isRealTime:" + realTime + " 已知指令类型" + activeCommandType + ",开始调用对应指令");
            switch (activeCommandType) {
                case COMMAND_TYPE_1A:
                    //1A指令
                    if (!realTime) {
                        responseBytes = getPrinterStatus1A();
                    }
                    break;
                case COMMAND_TYPE_1B:
                    //1B指令
                    if (!realTime) {
                        responseBytes = getPrinterStatus1B();
                    }
                    break;
                case COMMAND_TYPE_CTL_06:
                    //控制传输06指令
                    responseBytes = getPrinterStatusByCtl();
                    break;
                case COMMAND_TYPE_CTL_16:
                    //控制传输16指令 --> 获取RFID状态
                    responseBytes = getRfidStatusByCtl();
                    break;
            }
            DSLogUtils.SetDsLog("getPrinterStatus 退出,返回:" + DSDataUtils.bytesToHexString(responseBytes));
            return responseBytes;
        }

        DSLogUtils.SetDsLog("");

        //如果当前打印机类型为未知，则依次尝试各类指令
        pipe.setTimeOut(500);
        //首先尝试用1A指令获取打印机的状态
        if (!realTime) {
            // Unknown type: the families are probed in a fixed order (1A, 1B, control request 06,
            // control request 16) and the first one that answers becomes the detected type.
            // Real-time requests skip straight to the control requests.
            byte[] responseBytes = getPrinterStatus1A();
            //如果1A获取到结果了，则直接返回结果
            if (responseBytes != null) {
                Log.i(TAG, "getPrinterStatus(1A):" + DSDataUtils.bytesToHexString(responseBytes));
                // Only commandType is set here; realTimeCommandType is left as it is.
                commandType = COMMAND_TYPE_1A;
                pipe.setTimeOut(5000);
                DSLogUtils.SetDsLog("getPrinterStatus 退出,返回:" + DSDataUtils.bytesToHexString(responseBytes));
                return responseBytes;
            }

            //然后尝试用1B指令获取
            responseBytes = getPrinterStatus1B();
            if (responseBytes != null) {
                Log.i(TAG, "getPrinterStatus(1B):" + DSDataUtils.bytesToHexString(responseBytes));
                commandType = COMMAND_TYPE_1B;
                pipe.setTimeOut(5000);

                DSLogUtils.SetDsLog("getPrinterStatus 退出,返回:" + DSDataUtils.bytesToHexString(responseBytes));
                return responseBytes;
            }
        }

        //如果还不行，就使用控制传输获取
        byte[] responseBytes = getPrinterStatusByCtl();
        if (responseBytes != null) {
            Log.i(TAG, "getPrinterStatus(ctl06):" + DSDataUtils.bytesToHexString(responseBytes));
            // The mode that made the discovery records it, so an ordinary probe that lands here
            // does not set the real-time type, and the reverse holds too.
            if (realTime) {
                realTimeCommandType = COMMAND_TYPE_CTL_06;
            } else {
                commandType = COMMAND_TYPE_CTL_06;
            }
            pipe.setTimeOut(5000);
            DSLogUtils.SetDsLog("getPrinterStatus 退出,返回:" + DSDataUtils.bytesToHexString(responseBytes));
            return responseBytes;
        }

        //如果还不行，就使用控制传输RFID指令获取
        responseBytes = getRfidStatusByCtl();
        if (responseBytes != null) {
            Log.i(TAG, "getPrinterStatus(ctl16):" + DSDataUtils.bytesToHexString(responseBytes));
            if (realTime) {
                realTimeCommandType = COMMAND_TYPE_CTL_16;
            } else {
                commandType = COMMAND_TYPE_CTL_16;
            }
            pipe.setTimeOut(5000);
            DSLogUtils.SetDsLog("getPrinterStatus 退出,返回:" + DSDataUtils.bytesToHexString(responseBytes));
            return responseBytes;
        }

        // Nothing answered: both types keep their values, and the timeout is restored before null
        // is returned.
        pipe.setTimeOut(5000);

        DSLogUtils.SetDsLog("getPrinterStatus 退出,返回:");
        return null;
    }

    /**
     * 1A指令获取状态
     */
    public final byte[] getPrinterStatus1A() {
        // Sends the 1A status command, waits 100 ms for the printer to answer, then reads up to 64
        // bytes.
        DSLogUtils.SetDsLog("getPrinterStatus1A");
        byte[] command = {};
        sendBytes(command);
        SystemClock.sleep(100);
        byte[] receiveData = receiveBytes(64);
        byte[] data = null;
        // A framed reply is longer than 10 bytes and has 0 at index 9, the high byte of the status
        // code that getPrinterCommandInfo1A reads from indices 8 and 9. The 10-byte header is
        // stripped, so a 14-byte reply yields 4 data bytes.
        if (receiveData != null && receiveData.length > 10 && receiveData[9] == 0x00) {
            data = new byte[receiveData.length - 10];
            for (int i = 0; i < data.length; i++) {
                //从第10个字节开始
                data[i] = receiveData[i + 10];
            }
        } else {
            // Any other first read is discarded and a second read is taken. Its bytes are returned
            // whole, without header stripping, and this path returns before the exit log. If both
            // reads give nothing usable, the result is null.
            byte[] retryData = receiveBytes(64);
            if (retryData != null && retryData.length > 0) {
                data = new byte[retryData.length];
                for (int i = 0; i < data.length; i++) {
                    //从第一个字节开始
                    data[i] = retryData[i];
                }
                return data;
            }
        }
        DSLogUtils.SetDsLog("getPrinterStatus1A 退出 返回:" + DSDataUtils.bytesToHexString(data));
        return data;
    }

    /**
     * 1B指令获取状态
     */
    public final byte[] getPrinterStatus1B() {
        // Sends the 1B status command, waits 150 ms, then reads up to 64 bytes and returns them
        // unparsed; the result is null when nothing arrives.
        DSLogUtils.SetDsLog("getPrinterStatus1B");
        byte[] command = {};
        sendBytes(command);
        try {
            // An interrupt only shortens the wait; the read still happens.
            Thread.sleep(150);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        byte[] result = receiveBytes(64);
        DSLogUtils.SetDsLog("getPrinterStatus1B 退出 返回:" + (result == null ? "null" : DSDataUtils.bytesToHexString(result)));
        return result;
    }

    /**
     * 控制传输指令获取状态
     */
    public final byte[] getPrinterStatusByCtl() {
        DSLogUtils.SetDsLog("getPrinterStatusByCtl");
        byte[] data = null;
        // Control requests exist only on a UsbPipe; any other pipe, or a null one, logs and gives
        // null.
        if (pipe != null && pipe instanceof UsbPipe) {
            byte[] buffer = new byte[64];
            // 0xc1 is a device-to-host vendor request addressed to the interface, in the USB
            // setup-packet format, with the answer read into a 64-byte buffer; request 0x06 is the
            // one getPrinterStatus records as COMMAND_TYPE_CTL_06.
            int result = ((UsbPipe) pipe).controlTransfer(0xc1, 0x06, 0x0000, 0x0000, buffer, 64);

            //返回-1表明未获取到状态信息
            if (result != -1) {
                data = new byte[result];
                for (int i = 0; i < result; i++) {
                    data[i] = buffer[i];
                }
            }

        } else {
            Log.e(TAG, "getPrinterStatusByCtl: 连接为空");
        }
        DSLogUtils.SetDsLog("getPrinterStatusByCtl 退出 返回:" + (data == null ? "null" : DSDataUtils.bytesToHexString(data)));
        return data;
    }

    /**
     * 获取工作里程
     */
    public int getPrinterWorkLength() {
        // Reads the work length through the detected family: 1A and both control types decode it
        // little-endian, while 1B and an undetected type decode it big-endian.
        DSLogUtils.SetDsLog("getPrinterWorkLength 指令类型" + commandType);

        int workLength = 0;
        // Runs detection first; if detection fails, commandType is still -1 and the default 1B
        // branch is used.
        if (commandType == -1) {
            DSLogUtils.SetDsLog("");
            getPrinterStatus(false);
        } else {
            //清空可能残留的返回数据
            clearCache();
        }

        switch (commandType) {
            case COMMAND_TYPE_1A:
                workLength = getPrinterWorkLength1A();
                break;
            case COMMAND_TYPE_CTL_06:
            case COMMAND_TYPE_CTL_16:
                workLength = getPrinterWorkLengthCtl();
                break;
            case COMMAND_TYPE_1B:
            default:
                workLength = getPrinterWorkLength1B();
                break;
        }
        return workLength;
    }

    /**
     * 获取工作里程
     */
    public final int getPrinterWorkLength1A() {
        // Same send, 100 ms wait and framed-reply handling as getPrinterStatus1A, but the data
        // bytes are turned into a little-endian int; 0 comes back when neither read gives data.
        DSLogUtils.SetDsLog("getPrinterWorkLength1A");
        byte[] command = {};
        sendBytes(command);
        SystemClock.sleep(100);
        byte[] receiveData = receiveBytes(64);
        byte[] data = null;
        int workLength = 0;
        if (receiveData != null && receiveData.length > 10 && receiveData[9] == 0x00) {
            data = new byte[receiveData.length - 10];
            for (int i = 0; i < data.length; i++) {
                //从第10个字节开始
                data[i] = receiveData[i + 10];
            }
            // Example: data bytes 10 27 00 00 give 0x2710, which is 10000.
            workLength = bytesToLittleEndianInt(data);

        } else {
            byte[] retryData = receiveBytes(64);
            if (retryData != null && retryData.length > 0) {
                data = new byte[retryData.length];
                for (int i = 0; i < data.length; i++) {
                    //从第一个字节开始
                    data[i] = retryData[i];
                }
                // The retry bytes are converted whole, with no bytes stripped.
                workLength = bytesToLittleEndianInt(data);
            }
        }
        DSLogUtils.SetDsLog("getPrinterWorkLength1A 退出 返回:" + workLength);
        return workLength;
    }

    /**
     * 将收到的byte[]转换成实际数据数值，其中byte[]是小端方式传输的，例如byte[]{0x01,0x00,0x00,0x00}表示1，byte[]{0x00,0x01,0x00,0x00}表示256，
     */
    public final int bytesToLittleEndianInt(byte[] bytes) {
        // Each byte is masked to 0..255 and shifted by 8 per position, so {0x00,0x01} gives 256
        // and an empty array gives 0. Java masks int shift distances to five bits, so in an array
        // longer than four bytes the fifth byte shifts by 0 and adds onto the lowest one. Byte 3
        // at 0x80 or above makes the result negative.
        int value = 0;
        for (int i = 0; i < bytes.length; i++) {
            //(bytes[i] & 0xff)取低8位
            value += (bytes[i] & 0xff) << (8 * i);
        }
        return value;
    }

    /**
     * 获取工作里程
     */
    public final int getPrinterWorkLength1B() {
        // Reads the 1B reply and builds the value big-endian. An empty or missing reply gives -1,
        // unlike the 1A and control variants, which give 0.
        DSLogUtils.SetDsLog("getPrinterWorkLength1B");
        byte[] command = {};
        sendBytes(command);
        SystemClock.sleep(100);
        byte[] receiveData = receiveBytes(64);
        Log.i(TAG, "getPrinterWorkLength1B: " + DSDataUtils.bytesToHexString(receiveData));
        int workLength = 0;
        if (receiveData != null && receiveData.length > 0) {
            for (int i = 0; i < receiveData.length; i++) {
                // Each step shifts the total left by 8 and ORs in the next byte, so 00 00 27 10
                // gives 10000; in a reply longer than four bytes, only the last four survive.
                workLength <<= 8;
                workLength |= receiveData[i] & 0xFF;// 按大端顺序拼接
            }
        } else {
            workLength = -1;
        }
        DSLogUtils.SetDsLog("getPrinterWorkLength1B 退出 返回:" + workLength);
        return workLength;
    }

    /**
     * 控制指令获取工作里程
     */
    public final int getPrinterWorkLengthCtl() {
        // Control request 0x0e, decoded little-endian like the 1A reply; a failure or a non-USB
        // pipe gives 0.
        DSLogUtils.SetDsLog("getPrinterWorkLengthCtl");
        byte[] data = null;
        int workLength = 0;
        if (pipe != null && pipe instanceof UsbPipe) {
            byte[] buffer = new byte[64];
            int result = ((UsbPipe) pipe).controlTransfer(0xc1, 0x0e, 0x0000, 0x0000, buffer, 64);

            //返回-1表明未获取到信息
            if (result != -1) {
                data = new byte[result];
                for (int i = 0; i < result; i++) {
                    data[i] = buffer[i];
                }

                workLength = bytesToLittleEndianInt(data);
            }

        } else {
            Log.e(TAG, "getPrinterWorkLengthCtl: 连接为空");
        }
        DSLogUtils.SetDsLog("getPrinterWorkLengthCtl 退出 返回:" + (data == null ? "null" : DSDataUtils.bytesToHexString(data)));
        return workLength;
    }

    /**
     * 控制传输获取RFID状态
     */
    public final byte[] getRfidStatusByCtl() {
        // Control request 0x16, the one getPrinterStatus records as COMMAND_TYPE_CTL_16. It
        // returns the copied bytes, an empty array for a 0-byte result, or null on failure or a
        // non-USB pipe.
        DSLogUtils.SetDsLog("getRfidStatusByCtl");
        byte[] data = null;
        if (pipe != null && pipe instanceof UsbPipe) {
            byte[] buffer = new byte[64];
            int result = ((UsbPipe) pipe).controlTransfer(0xc1, 0x16, 0x0000, 0x0000, buffer, 64);
            if (result != -1) {
                data = new byte[result];
                for (int i = 0; i < result; i++) {
                    data[i] = buffer[i];
                }
            }
        } else {
            Log.e(TAG, "getRfidStatusByCtl: 连接为空");
        }
        DSLogUtils.SetDsLog("getRfidStatusByCtl 退出 返回:" + (data == null ? "null" : DSDataUtils.bytesToHexString(data)));
        return data;
    }

    /**
     * 打印自检页
     */
    public void printSelfCheckPage() {
        // Only the 1A type has its own self-check command; every other value, including the
        // control types and an undetected -1, sends the 1B form.
        DSLogUtils.SetDsLog("printSelfCheckPage 指令类型" + commandType);

        if (commandType == -1) {
            DSLogUtils.SetDsLog("");
            getPrinterStatus(false);
        }

        switch (commandType) {
            case COMMAND_TYPE_1A:
                printSelfCheckPage1A();
                break;
            default:
                printSelfCheckPage1B();
                break;
        }
        DSLogUtils.SetDsLog("printSelfCheckPage 退出");
    }

    /**
     * 打印自检页
     */
    public final void printSelfCheckPage1A() {
        // Sends the command without waiting for an answer, then clears buffered input so no reply
        // gets read as the answer to a later query.
        DSLogUtils.SetDsLog("printSelfCheckPage1A");
        byte[] command = {};
        sendBytes(command);

        //清空可能残留的返回数据
        clearCache();

        DSLogUtils.SetDsLog("printSelfCheckPage1A 退出:");
    }

    /**
     * 打印自检页
     */
    public final void printSelfCheckPage1B() {
        // Sends only; nothing is read back.
        DSLogUtils.SetDsLog("printSelfCheckPage1B");
        byte[] command = {};
        sendBytes(command);

        DSLogUtils.SetDsLog("printSelfCheckPage1B 退出:");
    }

    /**
     * 分割
     */
    public void separatePaperCut() {
        // Detects the type first if needed, then uses the 1A cut for COMMAND_TYPE_1A and the 1B
        // cut for every other value.
        DSLogUtils.SetDsLog("separatePaperCut 指令类型" + commandType);
        if (commandType == -1) {
            DSLogUtils.SetDsLog("");
            getPrinterStatus(false);
        }

        switch (commandType) {
            case COMMAND_TYPE_1A:
                separatePaperCut1A();
                break;
            default:
                separatePaperCut1B();
                break;
        }

        DSLogUtils.SetDsLog("separatePaperCut 退出");
    }

    /**
     * 分割
     */
    public final void separatePaperCut1A() {

        DSLogUtils.SetDsLog("");
        byte[] command = {};
        // Sends the cut, then clears buffered input so a reply cannot leak into the next read.
        sendBytes(command);

        //清空可能残留的返回数据
        clearCache();

        DSLogUtils.SetDsLog("");
    }

    /**
     * 分割
     */
    public final void separatePaperCut1B() {

        DSLogUtils.SetDsLog("");
        byte[] command = {};
        // Sends only; nothing is read back or cleared.
        sendBytes(command);

        DSLogUtils.SetDsLog("");
    }

    /**
     * 设置打印缓存为空时是否切纸
     */
    public void setCutWhenPrintEmptyCache(boolean isPrintWhenEmptyCache) {
        // Always uses the 1B command, whatever commandType holds, and does not run detection.
        DSLogUtils.SetDsLog("setCutWhenPrintEmptyCache:" + isPrintWhenEmptyCache);

        setCutWhenPrintEmptyCache1B(isPrintWhenEmptyCache);
        DSLogUtils.SetDsLog("setCutWhenPrintEmptyCache 退出");
    }

    /**
     * 设置打印缓存为空时是否切纸（1B指令）
     */
    public final void setCutWhenPrintEmptyCache1B(boolean isPrintWhenEmptyCache) {
        DSLogUtils.SetDsLog("setCutWhenPrintEmptyCache1B");
        // The sixth byte is 0 when isPrintWhenEmptyCache is true and 1 when it is false; the other
        // bytes are fixed.
        byte[] command = {0x1b, 0x0d, 0x53, 0x1b, (byte) 0x87, (byte) (isPrintWhenEmptyCache ? 0 : 1), 0x1b, 0x10, 0x45};
        sendBytes(command);

        SystemClock.sleep(100);

        // The reply is read and discarded so it is not taken as the answer to the next query.
        receiveBytes(64);

        DSLogUtils.SetDsLog("setCutWhenPrintEmptyCache1B 退出");
    }

    /**
     * 获取固件版本信息
     */
    public String getPrinterFirmwareVersion() {

        // Runs detection if needed, otherwise clears input left over from earlier commands. Both
        // control types share one control request, and 1B or an undetected type use the 1B form.
        if (commandType == -1) {
            DSLogUtils.SetDsLog("");
            getPrinterStatus(false);
        } else {
            //清空可能残留的返回数据
            clearCache();
        }

        DSLogUtils.SetDsLog("getPrinterFirmwareVersion 指令类型:" + commandType + ",开始调用对应指令");
        String version = null;
        switch (commandType) {
            case COMMAND_TYPE_1A:
                version = getPrinterFirmwareVersion1A();
                break;
            case COMMAND_TYPE_CTL_06:
            case COMMAND_TYPE_CTL_16:
                version = getPrinterFirmwareVersionCtl();
                break;
            case COMMAND_TYPE_1B:
            default:
                version = getPrinterFirmwareVersion1B();
                break;
        }
        DSLogUtils.SetDsLog("getPrinterFirmwareVersion 退出,返回:" + version);
        return version;
    }

    /**
     * 获取固件版本信息
     * 1A指令
     */
    public final String getPrinterFirmwareVersion1A() {

        DSLogUtils.SetDsLog("getPrinterFirmwareVersion1A");
        byte[] command = {};

        sendBytes(command);

        SystemClock.sleep(100);

        // Reads at most 14 bytes: the 10-byte header plus 4 version bytes.
        byte[] receiveData = receiveBytes(14);//传输指令返回长度为14

        String version = "";
        // For a framed reply, indices 10 to 13 are hex-encoded, capped by Math.min when fewer
        // arrive, so a 12-byte reply yields only two bytes of hex. Otherwise a second read is
        // hex-encoded whole, and with no data the result is an empty string rather than null.
        if (receiveData != null && receiveData.length > 10 && receiveData[9] == 0x00) {
            //第10,11,12,13 为返回固件版本的值
            byte[] payload = Arrays.copyOfRange(receiveData, 10, Math.min(receiveData.length, 14));
            version = DSDataUtils.bytesToHexString(payload);
        } else {
            byte[] retryData = receiveBytes(14);
            if (retryData != null && retryData.length > 0) {
                version = DSDataUtils.bytesToHexString(retryData);
            }
        }
        DSLogUtils.SetDsLog("getPrinterFirmwareVersion1A 退出 返回:" + version);
        return version;
    }

    /**
     * 获取固件版本信息
     */
    public final String getPrinterFirmwareVersion1B() {
        DSLogUtils.SetDsLog("getPrinterFirmwareVersion1B");
        byte[] command = {};
        sendBytes(command);
        SystemClock.sleep(100);
        byte[] receiveData = receiveBytes(64);
        Log.i(TAG, "getPrinterFirmwareVersion1B: " + DSDataUtils.bytesToHexString(receiveData));
        String version = "";
        if (receiveData != null && receiveData.length > 0) {
            // The 1B reply is hex-encoded whole with ':' between bytes; an empty or missing reply
            // gives an empty string.
            version = DSDataUtils.bytesToHexString(receiveData, ":");
        }
        DSLogUtils.SetDsLog("getPrinterFirmwareVersion1B 退出 返回:" + version);
        return version;
    }

    /**
     * 控制传输获取打印机固件版本
     */
    public final String getPrinterFirmwareVersionCtl() {

        DSLogUtils.SetDsLog("getPrinterFirmwareVersionCtl");

        byte[] data = null;
        if (pipe != null && pipe instanceof UsbPipe) {
            byte[] buffer = new byte[64];
            // Control request 0x08, hex-encoded with ':' separators like the 1B reply.
            int result = ((UsbPipe) pipe).controlTransfer(0xc1, 0x08, 0x0000, 0x0000, buffer, 64);

            if (result != -1) {
                data = new byte[result];
                for (int i = 0; i < result; i++) {
                    data[i] = buffer[i];
                }
            }
        } else {
            Log.e(TAG, "getPrinterFirmwareVersionCtl: 连接为空");
        }
        String version = DSDataUtils.bytesToHexString(data, ":");
        DSLogUtils.SetDsLog("getPrinterFirmwareVersionCtl 退出 返回:" + (data == null ? "null" : DSDataUtils.bytesToHexString(data)));
        return version;
    }

    /**
     * 获取固件版本日期时间信息
     */
    public String getPrinterFirmwareVersionTime() {
        // Same dispatch as getPrinterFirmwareVersion, but every variant decodes its reply as text
        // rather than hex.
        DSLogUtils.SetDsLog("getPrinterFirmwareVersionTime 指令类型" + commandType);

        if (commandType == -1) {
            DSLogUtils.SetDsLog("");
            getPrinterStatus(false);
        } else {
            //清空可能残留的返回数据
            clearCache();
        }

        String version = null;
        switch (commandType) {
            case COMMAND_TYPE_1A:
                version = getPrinterFirmwareVersionTime1A();
                break;
            case COMMAND_TYPE_CTL_06:
            case COMMAND_TYPE_CTL_16:
                version = getPrinterFirmwareVersionTimeCtl();
                break;
            case COMMAND_TYPE_1B:
            default:
                version = getPrinterFirmwareVersionTime1B();
                break;
        }
        DSLogUtils.SetDsLog("getPrinterFirmwareVersionTime 退出,返回:" + version);
        return version;
    }

    /**
     * 获取固件版本日期时间信息
     * 1A指令
     */
    public final String getPrinterFirmwareVersionTime1A() {

        String version = "";
        DSLogUtils.SetDsLog("getPrinterFirmwareVersionTime1A");
        byte[] command = {};

        sendBytes(command);

        SystemClock.sleep(100);

        byte[] receiveData = receiveBytes(64);

        // The framed payload from index 10 on, or the whole second read, is decoded with the
        // platform default charset; no data gives an empty string.
        if (receiveData != null && receiveData.length > 10 && receiveData[9] == 0x00) {
            //第10个字节开始为返回固件版本日期时间的值
            byte[] payload = new byte[receiveData.length - 10];
            for (int i = 0; i < payload.length; i++) {
                payload[i] = receiveData[i + 10];
            }
            version = new String(payload);
        } else {
            byte[] retryData = receiveBytes(64);
            if (retryData != null && retryData.length > 0) {
                version = new String(retryData);
            }
        }
        DSLogUtils.SetDsLog("getPrinterFirmwareVersionTime1A 退出 返回:" + version);
        return version;
    }

    /**
     * 获取固件版本日期时间信息
     */
    public final String getPrinterFirmwareVersionTime1B() {
        DSLogUtils.SetDsLog("getPrinterFirmwareVersionTime1B");
        byte[] command = {};
        sendBytes(command);
        SystemClock.sleep(100);
        byte[] receiveData = receiveBytes(64);
        Log.i(TAG, "getPrinterFirmwareVersionTime1B: " + DSDataUtils.bytesToHexString(receiveData));
        String version = "";
        if (receiveData != null && receiveData.length > 0) {
            // Decoded with the platform default charset; an empty or missing reply gives an empty
            // string.
            version = new String(receiveData);
        }
        DSLogUtils.SetDsLog("getPrinterFirmwareVersionTime1B 退出 返回:" + version);
        return version;
    }

    /**
     * 控制传输获取打印机固件版本日期时间
     */
    public final String getPrinterFirmwareVersionTimeCtl() {

        DSLogUtils.SetDsLog("getPrinterFirmwareVersionTimeCtl");
        byte[] data = null;
        if (pipe != null && pipe instanceof UsbPipe) {
            byte[] buffer = new byte[64];
            // Control request 0x09; the bytes are decoded as default-charset text, and the result
            // is an empty string on failure.
            int result = ((UsbPipe) pipe).controlTransfer(0xc1, 0x09, 0x0000, 0x0000, buffer, 64);

            if (result != -1) {
                data = new byte[result];
                for (int i = 0; i < result; i++) {
                    data[i] = buffer[i];
                }
            }
        } else {
            Log.e(TAG, "getPrinterFirmwareVersionTimeCtl: 连接为空");
        }
        String version = data == null ? "" : new String(data);
        DSLogUtils.SetDsLog("getPrinterFirmwareVersionTimeCtl 退出 返回:" + (data == null ? "null" : DSDataUtils.bytesToHexString(data)));
        return version;
    }

    /**
     * 获取机器编号
     */
    public String getPrinterMachineNumber() {
        // Same dispatch pattern as the firmware queries; each variant returns an empty string
        // rather than null when nothing arrives.
        DSLogUtils.SetDsLog("getPrinterMachineNumber 指令类型" + commandType);

        if (commandType == -1) {
            DSLogUtils.SetDsLog("");
            getPrinterStatus(false);
        } else {
            //清空可能残留的返回数据
            clearCache();
        }

        String result = null;
        switch (commandType) {
            case COMMAND_TYPE_1A:
                result = getPrinterMachineNumber1A();
                break;
            case COMMAND_TYPE_CTL_06:
            case COMMAND_TYPE_CTL_16:
                result = getPrinterMachineNumberCtl();
                break;
            case COMMAND_TYPE_1B:
            default:
                result = getPrinterMachineNumber1B();
                break;
        }
        DSLogUtils.SetDsLog("getPrinterMachineNumber 退出,返回:" + result);
        return result;
    }

    /**
     * 获取机器编号
     * 1A指令
     */
    public final String getPrinterMachineNumber1A() {

        DSLogUtils.SetDsLog("getPrinterMachineNumber1A");
        byte[] command = {};

        sendBytes(command);

        SystemClock.sleep(100);

        byte[] receiveData = receiveBytes(64);
        String result = "";
        // For a framed reply, the text is taken from index 10 on; otherwise the second read is
        // decoded as a whole.
        if (receiveData != null && receiveData.length > 10 && receiveData[9] == 0x00) {
            //第10个字节开始为返回机器编号的值
            byte[] payload = new byte[receiveData.length - 10];
            for (int i = 0; i < payload.length; i++) {
                payload[i] = receiveData[i + 10];
            }
            result = new String(payload);
        } else {
            byte[] retryData = receiveBytes(64);
            if (retryData != null && retryData.length > 0) {
                result = new String(retryData);
            }
        }
        DSLogUtils.SetDsLog("getPrinterMachineNumber1A 退出 返回:" + result);
        return result;
    }

    /**
     * 获取机器编号
     */
    public final String getPrinterMachineNumber1B() {
        DSLogUtils.SetDsLog("getPrinterMachineNumber1B");
        byte[] command = {};
        sendBytes(command);
        SystemClock.sleep(100);
        byte[] receiveData = receiveBytes(64);
        Log.i(TAG, "getPrinterMachineNumber1B: " + DSDataUtils.bytesToHexString(receiveData));
        String result = "";
        if (receiveData != null && receiveData.length > 0) {
            // Decodes the full reply with the platform default charset, the same as new
            // String(receiveData).
            result = new String(receiveData, 0, receiveData.length);
        }
        DSLogUtils.SetDsLog("getPrinterMachineNumber1B 退出 返回:" + result);
        return result;
    }

    /**
     * 控制传输获取打印机机器编号
     */
    public final String getPrinterMachineNumberCtl() {

        DSLogUtils.SetDsLog("getPrinterMachineNumberCtl");
        byte[] data = null;
        if (pipe != null && pipe instanceof UsbPipe) {
            byte[] buffer = new byte[64];
            // Control request 0x07; an empty string on failure or on a non-USB pipe.
            int result = ((UsbPipe) pipe).controlTransfer(0xc1, 0x07, 0x0000, 0x0000, buffer, 64);

            if (result != -1) {
                data = new byte[result];
                for (int i = 0; i < result; i++) {
                    data[i] = buffer[i];
                }
            }
        } else {
            Log.e(TAG, "getPrinterMachineNumberCtl: 连接为空");
        }
        String result = data == null ? "" : new String(data);
        DSLogUtils.SetDsLog("getPrinterMachineNumberCtl 退出 返回:" + (data == null ? "null" : DSDataUtils.bytesToHexString(data)));
        return result;
    }

    /**
     * 获取制造商和型号
     */
    public String getPrinterManufacturerAndModel() {
        // Same dispatch as the other identity queries; here each variant decodes its text with an
        // explicitly named charset instead of the default.
        DSLogUtils.SetDsLog("getPrinterManufacturerAndModel 指令类型" + commandType);
        if (commandType == -1) {
            DSLogUtils.SetDsLog("");
            getPrinterStatus(false);
        } else {
            //清空可能残留的返回数据
            clearCache();
        }

        String result = null;
        switch (commandType) {
            case COMMAND_TYPE_1A:
                result = getPrinterManufacturerAndModel1A();
                break;
            case COMMAND_TYPE_CTL_06:
            case COMMAND_TYPE_CTL_16:
                result = getPrinterManufacturerAndModelCtl();
                break;
            case COMMAND_TYPE_1B:
            default:
                result = getPrinterManufacturerAndModel1B();
                break;
        }
        DSLogUtils.SetDsLog("getPrinterManufacturerAndModel 返回:" + result);
        return result;
    }

    /**
     * 获取制造商和型号
     * 1A指令
     */
    public final String getPrinterManufacturerAndModel1A() {
        DSLogUtils.SetDsLog("getPrinterManufacturerAndModel1A");
        byte[] command = {};

        sendBytes(command);

        SystemClock.sleep(100);

        byte[] receiveData = receiveBytes(64);
        String result = "";
        // Header handling matches the other 1A reads: strip 10 bytes from a framed reply,
        // otherwise decode a second read whole.
        if (receiveData != null && receiveData.length > 10 && receiveData[9] == 0x00) {
            //第10个字节开始为返回制造商和型号的值
            byte[] payload = new byte[receiveData.length - 10];
            for (int i = 0; i < payload.length; i++) {
                payload[i] = receiveData[i + 10];
            }
            result = new String(payload, Charset.forName(""));
        } else {
            byte[] retryData = receiveBytes(64);
            if (retryData != null && retryData.length > 0) {
                result = new String(retryData, Charset.forName(""));
            }
        }
        DSLogUtils.SetDsLog("getPrinterManufacturerAndModel1A 退出 返回:" + result);
        return result;
    }

    /**
     * 获取制造商和型号
     */
    public final String getPrinterManufacturerAndModel1B() {
        DSLogUtils.SetDsLog("getPrinterManufacturerAndModel1B");
        byte[] command = {};
        sendBytes(command);
        SystemClock.sleep(100);
        byte[] receiveData = receiveBytes(64);
        Log.i(TAG, "getPrinterManufacturerAndModel1B: " + DSDataUtils.bytesToHexString(receiveData));
        String result = "";
        if (receiveData != null && receiveData.length > 0) {
            result = new String(receiveData, Charset.forName(""));
        }
        DSLogUtils.SetDsLog("getPrinterManufacturerAndModel1B 退出 返回:" + result);
        return result;
    }

    /**
     * 控制传输获取打印机制造商和型号
     */
    public final String getPrinterManufacturerAndModelCtl() {

        DSLogUtils.SetDsLog("getPrinterManufacturerAndModelCtl");
        byte[] data = null;
        if (pipe != null && pipe instanceof UsbPipe) {
            byte[] buffer = new byte[64];
            // Control request 0x0b; an empty string on failure or on a non-USB pipe.
            int result = ((UsbPipe) pipe).controlTransfer(0xc1, 0x0b, 0x0000, 0x0000, buffer, 64);

            if (result != -1) {
                data = new byte[result];
                for (int i = 0; i < result; i++) {
                    data[i] = buffer[i];
                }
            }
        } else {
            Log.e(TAG, "getPrinterManufacturerAndModelCtl: 连接为空");
        }
        String result = data == null ? "" : new String(data, Charset.forName(""));
        DSLogUtils.SetDsLog("getPrinterManufacturerAndModelCtl 退出 返回:" + (data == null ? "null" : DSDataUtils.bytesToHexString(data)));
        return result;
    }

    /**
     * 获取打印机信息的指令
     */
    public String getPrinterCommandInfo(int commandType) {
        // The parameter is the command-info category, 0 to 4 as getPrinterStatus asks for them; it
        // shadows the commandType field and leaves it unchanged. Returns the category's text, an
        // empty string when the printer reports a non-zero status, or null when nothing usable
        // came back.
        DSLogUtils.SetDsLog("getPrinterCommandInfo commandType:" + commandType);
        //清空可能残留的返回数据
        clearCache();
        String result = getPrinterCommandInfo1A(commandType);
        DSLogUtils.SetDsLog("getPrinterCommandInfo 退出:" + (result == null ? "null" : result));
        return result;
    }

    /**
     * 获取打印机指定命令信息
     */
    public final String getPrinterCommandInfo1A(int commandType) {

        // Builds the 11-byte request: bytes 0-1 are a fixed start, bytes 2-3 a little-endian data
        // length of 1, bytes 4-5 a checksum, bytes 6-9 fixed and byte 10 the category.
        DSLogUtils.SetDsLog("522getPrinterCommandInfo1A commandType:" + commandType);
        clearCache();

        //指令总长度为11
        byte[] command = new byte[11];

        //起始字节
        command[0] = 0x1a;
        command[1] = 0x0d;

        //数据长度，低字节在前
        command[2] = 0x01;
        command[3] = 0x00;

        //校验和，后面重新计算
        command[4] = 0x63;
        command[5] = 0x00;

        command[6] = 0x00;
        command[7] = 0x00;

        command[8] = 0x62;
        command[9] = 0x00;

        //指令数据
        command[10] = (byte) commandType;

        //校验和从第6个字节加到最后一个字节
        int checkSumCal = 0;
        // The checksum is the sum of bytes 6 to 10, stored low byte first. For category 1 it is
        // 0x62 + 0x01 = 0x63, so bytes 4-5 become 63 00, matching the preset, and category 4 gives
        // 66 00. The bytes are summed as signed Java bytes, which only matters for a category of
        // 0x80 or more.
        for (int i = 6; i < command.length; i++) {
            checkSumCal += command[i];
        }
        command[4] = (byte) (checkSumCal & 0xFF);
        command[5] = (byte) ((checkSumCal >> 8) & 0xFF);

        // A failed send returns null without reading.
        if (sendBytes(command)) {

            // Leaves the pipe at a 500 timeout on return; the getPrinterStatus overloads set 5000
            // again afterwards.
            pipe.setTimeOut(500);

            // The first read takes up to 1024 bytes; at least 10 are needed to reach the status
            // code.
            byte[] responseArray = receiveBytes(1024);

            if (responseArray == null || responseArray.length < 10) {
                DSLogUtils.SetDsLog("537getPrinterCommandInfo1A 退出 返回:null");
                return null;
            }

            //状态码，低字节在前，0为正常
            int statusCode = 0x00ff & responseArray[8];
            // The status code comes from indices 8 and 9, low byte first; for example 01 00 gives
            // 1, and any non-zero value turns into an empty-string result.
            statusCode = ((statusCode | (0x00ff & responseArray[9]) << 8));

            if (statusCode == 0) {

                //已收到的响应长度
                int returnCommandLen = responseArray.length;

                //数据长度，低字节在前
                int additionByteLen = (((responseArray[2] & 0xff) | (responseArray[3] & 0xff) << 8));

                //剩余还需要接收的字节数
                int commandRestLen = 8 + additionByteLen - returnCommandLen;

                // The whole frame is 8 header bytes plus the length from indices 2-3, which covers
                // the two status bytes and the data. Example: a length of 300 with 200 bytes
                // already received leaves 108 still to read. A first read longer than the frame
                // gives a negative count and an empty-string result.
                if (commandRestLen < 0) {
                    DSLogUtils.SetDsLog("549getPrinterCommandInfo1A 退出 返回:");
                    return "";
                }

                // Reads exactly the remaining count; a null from it makes the whole call return
                // null.
                byte[] resultsBytes = loopToReceiveBytesWithLength(commandRestLen);

                if (resultsBytes == null) {
                    DSLogUtils.SetDsLog("553getPrinterCommandInfo1A 退出 返回:null");
                    return null;
                }

                //数据：首次接收中头部之后的字节，接上其余字节
                byte[] payload = Arrays.copyOfRange(responseArray, 10, returnCommandLen + commandRestLen);
                // The payload is the frame minus 10 bytes, which is the length minus 2. With a
                // length of 300 it is 298 bytes: 190 from the first read, then 108 from the
                // second. copyOfRange pads past the first read with zeros, which arraycopy then
                // overwrites.
                System.arraycopy(resultsBytes, 0, payload, returnCommandLen - 10, commandRestLen);
                // Decoded with the platform default charset; the getPrinterStatus overloads parse
                // the text as JSON.
                String resultConverted = new String(payload);
                DSLogUtils.SetDsLog("546getPrinterCommandInfo1A 退出 返回:" + resultConverted);
                return resultConverted;
            } else {
                DSLogUtils.SetDsLog("549getPrinterCommandInfo1A 退出 返回:");
                return "";
            }
        } else {
            DSLogUtils.SetDsLog("553getPrinterCommandInfo1A 退出 返回:null");
            return null;
        }
    }

    /**
     * 从指令信息map中取出指定key对应的字节
     *
     * @param keyType         指令信息的key
     * @param commandInfosMap 指令数据map
     * @return 对应的字节，没有时返回null
     */
    public byte[] getCommandBytes(String keyType, HashMap<String, String> commandInfosMap) {
        // Returns the stored string as UTF-8 bytes, or null when the key is missing or its value
        // is empty.
        String bytesStr = commandInfosMap.get(keyType);
        if (bytesStr == null || bytesStr.isEmpty()) {
            return null;
        }
        return bytesStr.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Records only non-null, non-empty text, so a category the printer answered with an error
     * status is not stored.
     */
    public void putCommandInfo(String commandInfo, String key, HashMap<String, String> saveMap) {
        if (commandInfo != null && !commandInfo.isEmpty()) {
            saveMap.put(key, commandInfo);
        }
    }

    /**
     * Stores the bytes as default-charset text, then persists the whole saveMap under bluetoothKey
     * on every call with non-null bytes; null bytes change nothing.
     */
    public void saveCommandInfo(byte[] commandInfoBytes, String commandKey, HashMap<String, String> saveMap,
                                String bluetoothKey, Context context) {
        if (commandInfoBytes != null) {
            saveMap.put(commandKey, new String(commandInfoBytes));
            BluetoothUtils.getInstance(context).saveCommandInfoMap(bluetoothKey, saveMap);
        }
    }

    /**
     * 判断指定类型的状态信息中是否包含指定的值
     *
     * @param type  状态类型
     * @param value 状态值
     */
    public boolean containsStatusValue(String type, String value) {
        // An empty type or value, a missing key or a record without values all give false;
        // otherwise a value must match exactly.
        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(value)) {
            return false;
        }
        if (!statusMap.containsKey(type)) {
            return false;
        }

        CommandInfo commandInfo = statusMap.get(type);

        if (commandInfo.getValues() == null) {
            return false;
        }

        for (String str : commandInfo.getValues()) {
            if (!TextUtils.isEmpty(str) && str.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取打印机状态
     *
     * @param realTime 是否获取实时状态
     * @return 状态字节，获取失败返回null
     */
    public byte[] getPrinterStatus(boolean realTime, String bluetoothKey, HashMap<String, String> commandInfosMap, Context context) {
        // Same detection and status flow as getPrinterStatus(boolean), but a non-empty
        // commandInfosMap replaces every device query with a lookup in that map. A null or empty
        // map queries the device instead, and each answer is collected into saveMap and persisted
        // through BluetoothUtils. In the known-type branch a cached value is returned even for
        // real-time requests, and the detected type is still stored in the fields.
        DSLogUtils.SetDsLog("getPrinterStatus isRealTime:" + realTime);

        int activeCommandType = realTime ? realTimeCommandType : commandType;

        //如果当前打印机类型为未知，则获取到打印机的类型（包含所有打印机类型）
        HashMap<String, String> saveMap = new HashMap<>();
        // saveMap, created just above, holds only answers read from the device during this call.
        if (statusMap.isEmpty() && activeCommandType == -1) {

            pipe.setTimeOut(500);

            String bluetoothStatusText;

            // No cache: the device is asked, and a non-empty answer is kept for saving.
            if (commandInfosMap == null || commandInfosMap.isEmpty()) {
                bluetoothStatusText = getPrinterCommandInfo(1);
                putCommandInfo(bluetoothStatusText, "", saveMap);
            } else {
                // With a cache, the stored text is used instead; a missing entry gives null, which
                // skips the parsing block just like a failed device query.
                bluetoothStatusText = commandInfosMap.get("");
            }

            if (bluetoothStatusText != null) {
                statusMap.clear();
                try {

                    if (!TextUtils.isEmpty(bluetoothStatusText)) {
                        CommandInfo originCommandInfo = new Gson().fromJson(bluetoothStatusText, CommandInfo.class);
                        statusMap.put("", originCommandInfo);
                    }

                    String usbStatusText;
                    if (commandInfosMap == null || commandInfosMap.isEmpty()) {
                        usbStatusText = getPrinterCommandInfo(0);
                        putCommandInfo(usbStatusText, "", saveMap);
                    } else {
                        usbStatusText = commandInfosMap.get("");
                    }

                    if (!TextUtils.isEmpty(usbStatusText)) {
                        CommandInfo originCommandInfo = new Gson().fromJson(usbStatusText, CommandInfo.class);
                        statusMap.put("", originCommandInfo);
                    }

                    String otherDeviceStatusText;
                    if (commandInfosMap == null || commandInfosMap.isEmpty()) {
                        otherDeviceStatusText = getPrinterCommandInfo(2);
                        putCommandInfo(otherDeviceStatusText, "", saveMap);
                    } else {
                        otherDeviceStatusText = commandInfosMap.get("");
                    }

                    if (!TextUtils.isEmpty(otherDeviceStatusText)) {
                        CommandInfo originCommandInfo = new Gson().fromJson(otherDeviceStatusText, CommandInfo.class);
                        statusMap.put("", originCommandInfo);
                    }

                    //RFID相关状态 -- rfidNormal
                    String rfidNormalStatusText;
                    if (commandInfosMap == null || commandInfosMap.isEmpty()) {
                        rfidNormalStatusText = getPrinterCommandInfo(3);
                        putCommandInfo(rfidNormalStatusText, "rfidNormal", saveMap);
                    } else {
                        rfidNormalStatusText = commandInfosMap.get("rfidNormal");
                    }

                    if (!TextUtils.isEmpty(rfidNormalStatusText)) {
                        CommandInfo originCommandInfo = new Gson().fromJson(rfidNormalStatusText, CommandInfo.class);
                        statusMap.put("rfidNormal", originCommandInfo);
                    }

                    //RFID相关状态 -- rfidCustom
                    String rfidCustomStatusText;
                    if (commandInfosMap == null || commandInfosMap.isEmpty()) {
                        rfidCustomStatusText = getPrinterCommandInfo(4);
                        putCommandInfo(rfidCustomStatusText, "rfidCustom", saveMap);
                    } else {
                        rfidCustomStatusText = commandInfosMap.get("rfidCustom");
                    }

                    if (!TextUtils.isEmpty(rfidCustomStatusText)) {
                        CommandInfo originCommandInfo = new Gson().fromJson(rfidCustomStatusText, CommandInfo.class);
                        statusMap.put("rfidCustom", originCommandInfo);
                    }

                    //根据打印机返回的指令信息判断获取状态所用的指令类型
                    if (containsStatusValue("", "5300")) {
                        commandType = COMMAND_TYPE_1A;
                    } else if (containsStatusValue("", "")) {
                        commandType = COMMAND_TYPE_1B;
                    } else if (containsStatusValue("", "")) {
                        commandType = COMMAND_TYPE_CTL_06;
                        realTimeCommandType = COMMAND_TYPE_CTL_06;
                    } else if (containsStatusValue("", "")) {
                        commandType = COMMAND_TYPE_CTL_16;
                        realTimeCommandType = COMMAND_TYPE_CTL_16;
                    }

                    activeCommandType = realTime ? realTimeCommandType : commandType;

                } catch (Exception e) {
                    e.printStackTrace();
                    DSLogUtils.SetDsLog("json解析过程出错:" + e.getMessage());
                }

                // Persists saveMap after parsing, whether or not parsing succeeded; when the texts
                // came from the cache, saveMap is empty at this point.
                BluetoothUtils.getInstance(context)
                        .saveCommandInfoMap(bluetoothKey, saveMap);
            }

            pipe.setTimeOut(5000);
        }

        if (activeCommandType != -1) {
            byte[] responseBytes = null;
            DSLogUtils.SetDsLog("getPrinterStatus isRealTime:" + realTime + " 已知指令类型" + activeCommandType + ",开始调用对应指令");
            switch (activeCommandType) {
                case COMMAND_TYPE_1A:
                    //1A指令
                    if (commandInfosMap != null && !commandInfosMap.isEmpty()) {
                        // A cached value is returned as it is, without touching the device; the
                        // break skips the real-time check and saveCommandInfo.
                        responseBytes = getCommandBytes("", commandInfosMap);
                        break;
                    }

                    if (!realTime) {
                        responseBytes = getPrinterStatus1A();
                    }

                    // A fresh device answer is saved and persisted; a null one is not.
                    saveCommandInfo(responseBytes, "", saveMap, bluetoothKey, context);
                    break;
                case COMMAND_TYPE_1B:
                    //1B指令
                    if (commandInfosMap != null && !commandInfosMap.isEmpty()) {
                        responseBytes = getCommandBytes("", commandInfosMap);
                        break;
                    }

                    if (!realTime) {
                        responseBytes = getPrinterStatus1B();
                    }

                    saveCommandInfo(responseBytes, "", saveMap, bluetoothKey, context);
                    break;
                case COMMAND_TYPE_CTL_06:
                    //控制传输06指令
                    if (commandInfosMap != null && !commandInfosMap.isEmpty()) {
                        responseBytes = getCommandBytes("", commandInfosMap);
                        break;
                    }
                    responseBytes = getPrinterStatusByCtl();
                    saveCommandInfo(responseBytes, "", saveMap, bluetoothKey, context);
                    break;
                case COMMAND_TYPE_CTL_16:
                    //控制传输16指令 --> 获取RFID状态

                    if (commandInfosMap != null && !commandInfosMap.isEmpty()) {
                        responseBytes = getCommandBytes("", commandInfosMap);
                        break;
                    }

                    responseBytes = getRfidStatusByCtl();
                    saveCommandInfo(responseBytes, "", saveMap, bluetoothKey, context);
                    break;
            }
            DSLogUtils.SetDsLog("getPrinterStatus 退出,返回:" + DSDataUtils.bytesToHexString(responseBytes));
            return responseBytes;
        }

        DSLogUtils.SetDsLog("");

        //如果当前打印机类型为未知，则依次尝试各类指令
        pipe.setTimeOut(500);
        //首先尝试用1A指令获取打印机的状态
        if (!realTime) {

            byte[] responseBytes;
            // When a cache is given, probing only looks up stored bytes; the first non-null value
            // still decides the detected type, just as a live answer would.
            if (commandInfosMap != null && !commandInfosMap.isEmpty()) {
                responseBytes = getCommandBytes("", commandInfosMap);
            } else {
                responseBytes = getPrinterStatus1A();
                saveCommandInfo(responseBytes, "", saveMap, bluetoothKey, context);
            }
            //如果1A获取到结果了，则直接返回结果
            if (responseBytes != null) {
                Log.i(TAG, "getPrinterStatus(1A):" + DSDataUtils.bytesToHexString(responseBytes));
                // commandType is set from cached bytes too, so later dispatchers act on the
                // cache's answer.
                commandType = COMMAND_TYPE_1A;
                pipe.setTimeOut(5000);
                DSLogUtils.SetDsLog("getPrinterStatus 退出,返回:" + DSDataUtils.bytesToHexString(responseBytes));
                return responseBytes;
            }

            //然后尝试用1B指令获取
            if (commandInfosMap != null && !commandInfosMap.isEmpty()) {
                responseBytes = getCommandBytes("", commandInfosMap);
            } else {
                responseBytes = getPrinterStatus1B();
                saveCommandInfo(responseBytes, "", saveMap, bluetoothKey, context);
            }

            if (responseBytes != null) {
                Log.i(TAG, "getPrinterStatus(1B):" + DSDataUtils.bytesToHexString(responseBytes));
                commandType = COMMAND_TYPE_1B;
                pipe.setTimeOut(5000);

                DSLogUtils.SetDsLog("getPrinterStatus 退出,返回:" + DSDataUtils.bytesToHexString(responseBytes));
                return responseBytes;
            }
        }

        //如果还不行，就使用控制传输获取
        byte[] responseBytes;
        if (commandInfosMap != null && !commandInfosMap.isEmpty()) {
            responseBytes = getCommandBytes("", commandInfosMap);
        } else {
            responseBytes = getPrinterStatusByCtl();
            saveCommandInfo(responseBytes, "", saveMap, bluetoothKey, context);
        }

        if (responseBytes != null) {
            Log.i(TAG, "getPrinterStatus(ctl06):" + DSDataUtils.bytesToHexString(responseBytes));
            if (realTime) {
                realTimeCommandType = COMMAND_TYPE_CTL_06;
            } else {
                commandType = COMMAND_TYPE_CTL_06;
            }
            pipe.setTimeOut(5000);
            DSLogUtils.SetDsLog("getPrinterStatus 退出,返回:" + DSDataUtils.bytesToHexString(responseBytes));
            return responseBytes;
        }

        //如果还不行，就使用控制传输RFID指令获取
        if (commandInfosMap != null && !commandInfosMap.isEmpty()) {
            responseBytes = getCommandBytes("", commandInfosMap);
        } else {
            responseBytes = getRfidStatusByCtl();
            saveCommandInfo(responseBytes, "", saveMap, bluetoothKey, context);
        }

        if (responseBytes != null) {
            Log.i(TAG, "getPrinterStatus(ctl16):" + DSDataUtils.bytesToHexString(responseBytes));
            if (realTime) {
                realTimeCommandType = COMMAND_TYPE_CTL_16;
            } else {
                commandType = COMMAND_TYPE_CTL_16;
            }
            pipe.setTimeOut(5000);
            DSLogUtils.SetDsLog("getPrinterStatus 退出,返回:" + DSDataUtils.bytesToHexString(responseBytes));
            return responseBytes;
        }
        // Nothing matched in the cache or on the device, so the type stays unknown.
        pipe.setTimeOut(5000);
        DSLogUtils.SetDsLog("getPrinterStatus 退出,返回:");
        return null;
    }

    /**
     * Null or empty status means not ready; otherwise the printer is ready unless
     * PrinterStatus.parseStatus reports the busy state for the first status byte.
     */
    public final boolean isPrinterReady(byte[] status) {
        if (status == null || status.length == 0) {
            return false;
        }

        if (PrinterStatus.parseStatus(status[0], PrinterStatus.STATE_ONE_DEVICE_BUSY)) {
            return false;
        }

        return true;
    }

    /**
     * Lets callers decide readiness from the raw status bytes, which may be null when no status
     * could be read.
     */
    public interface CheckPrintOkFunction {
        boolean isPrinterOk(byte[] status);
    }

    /**
     * Polls getPrinterStatus(false) until the check passes, waiting 500 ms between tries, for at
     * most maxRequestCount + 1 requests. With 2, the third failure returns false, and a count of 0
     * or below allows one request. A disconnected pipe after a failed check ends the wait with
     * false at once.
     */
    public boolean waitPrinterOk(int maxRequestCount, CheckPrintOkFunction checkFunction) {

        int requestCount = 0;
        boolean waitResult;
        do {
            byte[] statusBytes = getPrinterStatus(false);

            // Without a callback, isPrinterReady is the check.
            if (checkFunction != null) {
                waitResult = checkFunction.isPrinterOk(statusBytes);
            } else {
                waitResult = isPrinterReady(statusBytes);
            }

            Log.i(TAG, "waitPrinterOk: " + waitResult);

            if (waitResult) {
                return true;
            }

            requestCount++;

            Log.i(TAG, "waitPrinterOk: 第" + requestCount + "");

            if (!pipe.isConnected()) {
                return false;
            }

            if (requestCount <= maxRequestCount) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e(TAG, "waitPrinterOk: 超出最大请求次数,终止请求");
                return false;
            }
        } while (true);
    }

    /**
     * Waits with isPrinterReady as the check.
     */
    public boolean waitPrinterOk(int maxRequestCount) {
        return waitPrinterOk(maxRequestCount, null);
    }

    /**
     * 标签定位
     */
    public void locateLabel() {
        // Detects the type first if needed; only COMMAND_TYPE_1A uses the 1A command, and every
        // other value uses the 1B one.
        DSLogUtils.SetDsLog("" + commandType);
        if (commandType == -1) {
            DSLogUtils.SetDsLog("");
            getPrinterStatus(false);
        }

        switch (commandType) {
            case COMMAND_TYPE_1A:
                locateLabel1A();
                break;
            default:
                locateLabel1B();
                break;
        }
        DSLogUtils.SetDsLog("locateLabel 退出");
    }

    /**
     * 标签定位
     * 1A指令
     */
    public final void locateLabel1A() {
        DSLogUtils.SetDsLog("tagLocation1A");
        byte[] command = {};
        // Sends, then clears buffered input so a reply does not reach a later read.
        sendBytes(command);

        //清空可能残留的返回数据
        clearCache();

        DSLogUtils.SetDsLog("tagLocation1A 退出:");
    }

    /**
     * 标签定位
     */
    public final void locateLabel1B() {

        DSLogUtils.SetDsLog("tagLocation1B");
        byte[] command = {};

        // Sends, waits 100 ms, then reads and discards up to 64 bytes of reply so it does not
        // reach a later read.
        sendBytes(command);

        SystemClock.sleep(100);

        receiveBytes(64);
        DSLogUtils.SetDsLog("tagLocation1B 退出");
    }
}
