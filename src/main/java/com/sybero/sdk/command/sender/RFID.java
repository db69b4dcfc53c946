/*
 * Wraps the RFID tag operations of a printer reached through a Pipe. These cover writing EPC and
 * user memory, reading TID, EPC and user data, changing and locking access passwords, and getting
 * or setting read and write power. Most public methods log on entry, forward the call with this
 * sender to an RFIDNative instance, and log the result before returning it. readData picks one of
 * two read paths from a status value of the printer operator: readTagIntoBuffers fetches TID and
 * EPC one at a time, while parseReadResponse splits one combined reply into the caller's buffers.
 * Read results are integer codes, with 1 for success.
 */
package com.sybero.sdk.command.sender;

import com.sybero.sdk.connection.Pipe;
import com.sybero.sdk.utils.DSDataUtils;
import com.sybero.sdk.utils.DSLogUtils;

public class RFID extends CommandSender {


    public static final String NAME = "RFID";

    public static final int WRITE_TYPE_EPC = 1;
    public static final int WRITE_TYPE_USER = 2;

    public static final int READ_TYPE_NONE = 0;
    public static final int READ_TYPE_TID = 1;
    public static final int READ_TYPE_EPC = 2;
    public static final int READ_TYPE_USER = 4;

    /**
     * readTagIntoBuffers treats a reply as a failed read when DSDataUtils.checkDataIsMatch reports
     * a match between these bytes and the returned bytes.
     */
    public static final byte[] failMarker = new byte[]{69, 114, 114, 111, 114, 33}; //失败返回的byte数组

    /* 密码类型*/
    public static final int password_type_free = 1; //无密码，任意
    public static final int password_type_readWrite = 2; //读写密码
    public static final int password_type_modification = 3; //修改密码

    /*写入的数据类型*/
    public static final int WRITE_DATA_TYPE_ASCII_STRING = 1; //ASCII字符串
    public static final int WRITE_DATA_TYPE_HEX_STRING = 2; //16进制字符串
    public static final int WRITE_DATA_TYPE_HEX_BYTES = 3; //Hex字节数据


    /**
     * Created once per sender in the constructor; every native call made here passes this RFID as
     * its last argument.
     */
    public RFIDNative rfidNative;
    /**
     * readTagIntoBuffers sets this to the length of each reply that passes the failure check,
     * before checking that the reply fits the buffer. After a too-small buffer it therefore holds
     * the length that was needed, and when both TID and EPC are read it ends as the EPC length.
     * parseReadResponse leaves it unchanged.
     */
    public int rfidDataLength = 0; //最近一次读取到的数据长度

    public RFID(Pipe pipe) {
        super(pipe);
        rfidNative = new RFIDNative();
    }


    /**
     * @param epcHex    epc data
     * @param accessPsd access psd if need lock password
     */
    public boolean setEpc(String epcHex, String accessPsd) {
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName());
        boolean result;
        // A non-empty password selects the password variant and an empty one writes without a
        // password; a null password throws NullPointerException here.
        if (accessPsd.length() > 0) {
            result = rfidNative.setEpcWithPassword(epcHex, accessPsd, this);
        } else {
            result = rfidNative.setEpc(epcHex, this);
        }
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName() + " 退出 发送结果:" + result);
        return result;
    }

    public boolean setUser(String userHex, String accessPsd) {
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName());
        boolean result;
        // Same password rule as setEpc: only a non-empty accessPsd uses the password variant.
        if (accessPsd.length() > 0) {
            result = rfidNative.setUserWithPassword(userHex, accessPsd, this);
        } else {
            result = rfidNative.setUser(userHex, this);
        }
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName() + " 退出 发送结果:" + result);
        return result;
    }

    public byte[] getUser() {
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName());
        byte[] userData = rfidNative.getUser(this);
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName() + " 退出 获取结果:" + DSDataUtils.bytesToHexString(userData));
        return userData;
    }

    public boolean changeAccessPassword(String oldPsd, String newPsd) {
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName());
        boolean result = rfidNative.changeAccessPassword(oldPsd, newPsd, this);
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName() + " 退出 获取结果:" + result);
        return result;
    }

    public boolean setToGetTidAfterPrint(int openOrClose) {
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName());
        boolean result = rfidNative.setToGetTidAfterPrint(openOrClose, this);
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName() + " 退出 获取结果:" + result);
        return result;
    }

    public boolean setToGetUserAfterPrint(int openOrClose) {
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName());
        boolean result = rfidNative.setToGetUserAfterPrint(openOrClose, this);
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName() + " 退出 获取结果:" + result);
        return result;
    }

    /**
     * Returns the stored field without sending any request to the device.
     */
    public int getRFIDDataLength() {
        return rfidDataLength;
    }

    public int getReadPower() {
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName());
        // clearCache runs before the power value is requested, as it does in readData; the EPC,
        // TID and user getters do not call it.
        clearCache();
        int power = rfidNative.getReadPower(this);
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName() + " 退出 获取结果:" + power);
        return power;
    }

    public int getWritePower() {
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName());
        clearCache();
        int power = rfidNative.getWritePower(this);
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName() + " 退出 获取结果:" + power);
        return power;
    }

    public boolean locateLabel() {
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName());
        boolean result = rfidNative.locateLabel(this);
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName() + " 退出 发送结果:" + result);
        return result;
    }

    public boolean lockOrUnlockTap(int writeType, boolean lock, String password) {
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName() + " dataType:" + writeType + "lock:" + lock);
        boolean result = rfidNative.lockOrUnlockTap(writeType, lock, password, this);
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName() + " 退出 获取结果:" + result);
        return result;
    }

    /**
     * @param tidBuffer  not tid if null
     * @param epcBuffer  not epc if null
     * @param userBuffer not user if null
     */
    public int readData(byte[] tidBuffer, byte[] epcBuffer, byte[] userBuffer) {
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName() + (tidBuffer == null ? "" : " 204获取tid") + (epcBuffer == null ? "" : " 获取epc") + (userBuffer == null ? "" : " 获取user"));

        // With no buffer to receive data, no request is sent and 10002 is returned.
        if (tidBuffer == null && epcBuffer == null && userBuffer == null) {
            DSLogUtils.SetDsLog("readData 退出:10002");
            return 10002;
        }

        clearCache();


        // When the printer operator for this pipe does not report "3C" under "rfidCustom", the
        // per-field path is used, and that path refuses user data.
        if (!PrinterOperator.getPrinterOperator(pipe).containsStatusValue("rfidCustom", "3C")) {
            int result = readTagIntoBuffers(tidBuffer, epcBuffer, userBuffer);
            DSLogUtils.SetDsLog(DSLogUtils.getMethodName() + " 退出,获取结果:" + result);
            return result;
        }
        //不论读的是什么，都返回全部数据，并解析数据
        byte[] resultBytes = readRfidData(userBuffer == null ? 0 : userBuffer.length);
        int result = parseReadResponse(resultBytes, tidBuffer, epcBuffer, userBuffer);
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName() + " 退出,获取结果:" + result);
        return result;
    }


    public boolean setReadPower(int power) {
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName());
        boolean result = rfidNative.setReadPower(power, this);
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName() + " 退出 发送结果:" + result);
        return result;
    }

    public boolean setWritePower(int power) {
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName());
        boolean result = rfidNative.setWritePower(power, this);
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName() + " 退出 发送结果:" + result);
        return result;
    }

    public boolean setToGetEpcAfterPrint(int openOrClose) {
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName());
        boolean result = rfidNative.setToGetEpcAfterPrint(openOrClose, this);
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName() + " 退出 获取结果:" + result);
        return result;
    }

    public boolean setEpcData(byte[] data, String accessPsd) {
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName());
        boolean result;
        // Same password rule as setEpc, applied to raw bytes instead of a hex string.
        if (accessPsd.length() > 0) {
            result = rfidNative.setEpcWithPasswordData(data, accessPsd, this);
        } else {
            result = rfidNative.setEpc(data, this);
        }
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName() + " 退出 发送结果:" + result);
        return result;
    }

    public boolean setUserData(byte[] userData, String accessPsd) {
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName());
        boolean result;
        // Same password rule as setEpc, applied to raw user bytes.
        if (accessPsd.length() > 0) {
            result = rfidNative.setUserWithPasswordData(userData, accessPsd, this);
        } else {
            result = rfidNative.setUser(userData, this);
        }
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName() + " 退出 发送结果:" + result);
        return result;
    }

    public byte[] getEpc() {
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName());
        byte[] bytes = rfidNative.getEpc(this);
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName() + " 退出 获取结果:" + DSDataUtils.bytesToHexString(bytes));
        return bytes;
    }

    public byte[] getTid() {
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName());
        byte[] bytes = rfidNative.getTid(this);
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName() + " 退出 获取结果:" + DSDataUtils.bytesToHexString(bytes));
        return bytes;
    }


    /**
     * readData hands the returned bytes straight to parseReadResponse; userLength goes to the
     * native read unchanged.
     */
    public byte[] readRfidData(int userLength) {
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName() + " readLength:" + userLength);
        byte[] bytes = rfidNative.feedPaperAndReadRfidData(userLength, this);
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName() + " 退出 获取结果:" + DSDataUtils.bytesToHexString(bytes));
        return bytes;
    }

    public byte[] readEpcOrTid(int readType) {
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName());
        byte[] bytes = rfidNative.feedPaperAndReadEpcOrTid(readType, this);
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName() + " 退出 获取结果:" + DSDataUtils.bytesToHexString(bytes));
        return bytes;
    }


    /**
     * 旧的调用方式
     *
     * @param tidBuffer  接收tid的数组
     * @param epcBuffer  接收epc的数组
     * @param userBuffer 接收user的数组，旧固件不支持
     */
    public final int readTagIntoBuffers(byte[] tidBuffer, byte[] epcBuffer, byte[] userBuffer) {
        // User data cannot be read on this path, so a non-null userBuffer returns 10015 before
        // anything is read, even when TID or EPC were also requested.
        if (userBuffer != null) {
            DSLogUtils.SetDsLog("旧固件不支持获取User");
            return 10015;
        }

        if (tidBuffer != null) {
            // TID is read first, with type 1; a null reply or one matching failMarker returns
            // 10016, and EPC is then never read.
            byte[] tidData = readEpcOrTid(1);
            if (tidData == null || DSDataUtils.checkDataIsMatch(failMarker, tidData)) {
                DSLogUtils.SetDsLog("readData 退出(tid),获取结果:" + DSDataUtils.bytesToHexString(tidData));
                return 10016;
            }
            DSLogUtils.SetDsLog("378获取Tid:" + DSDataUtils.bytesToHexString(tidData));
            // This is recorded before the size check so the caller can learn the length it needs.
            // For example, a 12-byte TID with an 8-byte buffer sets rfidDataLength to 12, returns
            // 10016 and leaves the buffer untouched.
            rfidDataLength = tidData.length;
            if (tidData.length > tidBuffer.length) {
                DSLogUtils.SetDsLog("传入接收数组长度:" + tidBuffer.length + ",实际接收数据长度:" + tidData.length);
                DSLogUtils.SetDsLog("readData 退出(tid) 获取结果:" + 10016);
                return 10016;
            }
            // Copies into the start of the buffer; bytes past tidData.length keep their old
            // values.
            System.arraycopy(tidData, 0, tidBuffer, 0, tidData.length);
            DSLogUtils.SetDsLog("387获取tid:" + DSDataUtils.bytesToHexString(tidBuffer));
        }

        if (epcBuffer != null) {
            // EPC is read with type 0 and has its own read failure code, 10018, but an overflowing
            // buffer still returns 10016. A TID already copied stays in tidBuffer even if this
            // step fails.
            byte[] epcData = readEpcOrTid(0);
            if (epcData == null || DSDataUtils.checkDataIsMatch(failMarker, epcData)) {
                DSLogUtils.SetDsLog("readData 退出(epc),获取结果:" + DSDataUtils.bytesToHexString(epcData));
                return 10018;
            }
            DSLogUtils.SetDsLog("获取Epc:" + DSDataUtils.bytesToHexString(epcData));
            rfidDataLength = epcData.length;
            if (epcData.length > epcBuffer.length) {
                DSLogUtils.SetDsLog("传入接收数组长度:" + epcBuffer.length + ",实际接收数据长度:" + epcData.length);
                DSLogUtils.SetDsLog("readData 退出(epc) 获取结果:" + 10016);
                return 10016;
            }
            System.arraycopy(epcData, 0, epcBuffer, 0, epcData.length);
            DSLogUtils.SetDsLog("获取epc:" + DSDataUtils.bytesToHexString(epcBuffer));
        }
        DSLogUtils.SetDsLog("readData 退出,获取结果:" + 1);
        return 1;
    }

    public final int parseReadResponse(byte[] resultBytes, byte[] tidBuffer, byte[] epcBuffer, byte[] userBuffer) {
        // Fewer than 8 bytes cannot hold one type and length pair after the 6 leading bytes, so
        // 10002 is returned.
        if (resultBytes == null || resultBytes.length < 8) {
            DSLogUtils.SetDsLog("readData 退出:10002");
            return 10002;
        }
        try {
            // 从第6字节开始依次为：类型(1字节) 长度(1字节) 数据
            for (int i = 6; i < resultBytes.length; ) {
                byte dataType = resultBytes[i];
                byte[] target;
                // Type 1 goes to epcBuffer, 2 to userBuffer and 3 to tidBuffer. Records of any
                // other type, or whose buffer is null, are skipped, but their length is still
                // consumed.
                switch (dataType) {
                    case 1:
                        target = epcBuffer;
                        break;
                    case 2:
                        target = userBuffer;
                        break;
                    case 3:
                        target = tidBuffer;
                        break;
                    default:
                        target = null;
                }
                // The length is read unsigned, from 0 to 255. For example, bytes 6 and 7 holding 1
                // and 4 copy bytes 8 to 11 into epcBuffer[0..3] and move i to 12.
                int dataLength = resultBytes[i + 1] & 0xFF;
                i += 2;
                if (target != null) {
                    System.arraycopy(resultBytes, i, target, 0, dataLength);
                }
                i += dataLength;
            }
        } catch (Exception e) {
            DSLogUtils.SetDsLog("readData 退出 :-99:" + e.getMessage());
            return -99;
        }
        DSLogUtils.SetDsLog("readData 退出 :1");
        return 1;
    }

}
