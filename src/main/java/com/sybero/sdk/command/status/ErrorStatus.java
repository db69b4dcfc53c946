/*
 * Decodes the error part of a raw printer status reply into boolean flags, a 32-bit RFID error
 * code, a localized description and an overall health check. The constructor tests bits of bytes 0
 * to 3 for any reply of at least 4 bytes. It reads byte 25 and bytes 28 to 31 only when the reply
 * is exactly 64 bytes long. Each bit test goes through PrinterStatus.parseStatus with the masks
 * declared there. Values are fixed once constructed, and getDesc, isOk and the getters only read
 * them.
 */
package com.sybero.sdk.command.status;

import android.content.Context;

import com.sybero.sdk.R;

public class ErrorStatus {
    //! 联机状态
    private boolean isOnline;
    //! 定位出错
    private boolean isPositioningError;
    //! 卡纸出错
    private boolean isPaperJamError;
    //! 撕纸位出错
    private boolean isTearingPaperError;
    //! 缺纸
    private boolean isLackPaperError;
    //! 切刀出错
    private boolean isCutterError;
    //! 装纸出错
    private boolean isLoadPaperError;
    //! 碳带出错
    private boolean isRibbonError;
    //! 打印头抬起
    private boolean isPrinterUpError;
    //! 打印头过热
    private boolean isPrinterHotError;
    //! rfid报错
    private boolean isRfidError;
    //! rfid 写入epc 失败
    private boolean isPrintNoEpcError;
    //! rfid 补打 失败
    private boolean isRfidPatchingError;
    //! rfid 校准失败 失败
    private boolean isRfidCalibrationError;
    //! 暂停状态位
    private boolean isPause;

    /**
     * Error code assembled from four reply bytes; stays 0 unless the reply is exactly 64 bytes
     * long.
     */
    private int rfidErrorCode;

    /**
     * Set only when the reply passed the length check, so isOk can tell a rejected reply (null
     * here) from one with no errors.
     */
    private byte[] data;

    /**
     * Returns early without throwing: a null or under-4-byte reply leaves every flag false, the
     * code 0 and data null.
     */
    public ErrorStatus(byte[] originData) {
        if (originData == null || originData.length < 4) return;
        this.data = originData;
        this.isOnline = PrinterStatus.parseStatus(originData[0], PrinterStatus.STATE_ONE_ONLINE);
        this.isPositioningError = PrinterStatus.parseStatus(originData[0], PrinterStatus.STATE_ONE_POSITIONING_ERROR);
        this.isPaperJamError = PrinterStatus.parseStatus(originData[0], PrinterStatus.STATE_ONE_PAPER_JAM_ERROR);
        this.isTearingPaperError = PrinterStatus.parseStatus(originData[0], PrinterStatus.STATE_ONE_TEARING_PAPER_ERROR);
        this.isLackPaperError = PrinterStatus.parseStatus(originData[0], PrinterStatus.STATE_ONE_LACK_PAPER_ERROR);
        this.isCutterError = PrinterStatus.parseStatus(originData[0], PrinterStatus.STATE_ONE_CUTTER_ERROR);
        // Paper load state sits in byte 1; ribbon, head-up and head-overheat are in byte 2; the
        // three RFID failures are in byte 3.
        this.isLoadPaperError = PrinterStatus.parseStatus(originData[1], PrinterStatus.STATE_TWO_PAPER_LOAD_ERROR);
        this.isRibbonError = PrinterStatus.parseStatus(originData[2], PrinterStatus.STATE_THREE_RIBBON_ERROR);
        this.isPrinterUpError = PrinterStatus.parseStatus(originData[2], PrinterStatus.STATE_THREE_PRINTER_UP_ERROR);
        this.isPrinterHotError = PrinterStatus.parseStatus(originData[2], PrinterStatus.STATE_THREE_PRINTER_HOT_ERROR);
        this.isPrintNoEpcError = PrinterStatus.parseStatus(originData[3], PrinterStatus.STATE_FOUR_RFID_NO_EPC);
        this.isRfidPatchingError = PrinterStatus.parseStatus(originData[3], PrinterStatus.STATE_FOUR_RFID_PATCHING_FAILED);
        this.isRfidCalibrationError = PrinterStatus.parseStatus(originData[3], PrinterStatus.STATE_FOUR_RFID_CALIBRATION_FAILED);
        // Only an exact 64-byte reply carries the extended block; a 26-byte reply leaves
        // isRfidError and isPause false even though byte 25 exists.
        if (originData.length == 64) {
            this.isRfidError = PrinterStatus.parseStatus(originData[25], PrinterStatus.STATE_26_RFID_ERROR);
            this.isPause = PrinterStatus.parseStatus(originData[25], PrinterStatus.STATE_26_PAUSE);
            // Big-endian assembly that masks each byte with 0xFF first so a negative byte does not
            // sign-extend into the upper bits. Example: bytes 0x00, 0x00, 0x01, 0x2C give
            // 0x0000012C = 300; without the mask a 0x80 byte would become 0xFFFFFF80 before
            // shifting.
            this.rfidErrorCode = ((originData[28] & 0xFF) << 24) | ((originData[29] & 0xFF) << 16) | ((originData[30] & 0xFF) << 8) | (originData[31] & 0xFF);
        }
    }

    /**
     * Builds the error prefix followed by one resource string per raised flag, in field order with
     * pause first. Throws IllegalArgumentException on a null context.
     */
    public String getDesc(Context context){
        if (context == null
        ) throw new IllegalArgumentException("Context cannot be null");
        StringBuilder builder = new StringBuilder(context.getString(R.string.RS_MSG_ERROR_STATUS));
        if (isPause) {
            builder.append(context.getString(R.string.RS_MSG_ERROR_PAUSE));
        }
        // Offline is reported when the online bit is clear, the inverse of the other checks.
        if (!isOnline) {
            builder.append(context.getString(R.string.RS_MSG_ERROR_OFFLINE));
        }
        if (isPositioningError) {
            builder.append(context.getString(R.string.RS_MSG_ERROR_POSITIONING));
        }

        if (isPaperJamError) {
            builder.append(context.getString(R.string.RS_MSG_ERROR_PAPER_JAM));
        }
        if (isTearingPaperError) {
            builder.append(context.getString(R.string.RS_MSG_ERROR_TEARING_PAPER));
        }
        if (isLackPaperError) {
            builder.append(context.getString(R.string.RS_MSG_ERROR_LACK_PAPER));
        }
        if (isCutterError) {
            builder.append(context.getString(R.string.RS_MSG_ERROR_CUTTER));
        }
        if (isLoadPaperError) {
            builder.append(context.getString(R.string.RS_MSG_ERROR_LOAD_PAPER));
        }

        if (isRibbonError) {
            builder.append(context.getString(R.string.RS_MSG_ERROR_RIBBON));
        }
        if (isPrinterUpError) {
            builder.append(context.getString(R.string.RS_MSG_ERROR_PRINTER_UP));
        }
        if (isPrinterHotError) {
            builder.append(context.getString(R.string.RS_MSG_ERROR_PRINTER_HOT));
        }

        // isRfidError can only be true for 64-byte replies, so this text never appears for shorter
        // ones.
        if (isRfidError) {
            builder.append(context.getString(R.string.RS_MSG_ERROR_RFID));
        }
        if (isPrintNoEpcError) {
            builder.append(context.getString(R.string.RS_MSG_ERROR_RFID_NO_EPC));
        }
        if (isRfidPatchingError) {
            builder.append(context.getString(R.string.RS_MSG_ERROR_RFID_PATCHING));
        }
        if (isRfidCalibrationError) {
            builder.append(context.getString(R.string.RS_MSG_ERROR_RFID_CALIBRATION));
        }

        // Compares against the prefix length to learn whether any flag text was appended. If so,
        // one trailing comma is removed; otherwise the no-warning text is added after the prefix.
        if (builder.length() > context.getString(R.string.RS_MSG_ERROR_STATUS).length()) {
            if (String.valueOf(builder.charAt(builder.length() - 1)).equals(",")) {
                builder.deleteCharAt(builder.length() - 1);
            }
        } else {
            builder.append(context.getString(R.string.RS_MSG_NO_WARNING));
        }
        return builder.toString();
    }

    /**
     * Big-endian code from bytes 28 to 31, or 0 for replies that are not 64 bytes long.
     */
    public int getRfidErrorCode() {
        return rfidErrorCode;
    }

    /** 切刀出错 */
    public boolean isCutterError() {
        return isCutterError;
    }

    /** 缺纸 */
    public boolean isLackPaperError() {
        return isLackPaperError;
    }

    /** 装纸出错 */
    public boolean isLoadPaperError() {
        return isLoadPaperError;
    }

    /**
     * True only for a reply that passed the length check, with the online bit set and every other
     * flag, including pause, clear. A rejected reply returns false even though all its flags are
     * false.
     */
    public boolean isOk() {
        if (data == null) return false;
        return !isPause
                && isOnline
                && !isPositioningError
                && !isPaperJamError
                && !isTearingPaperError
                && !isLackPaperError
                && !isCutterError
                && !isLoadPaperError
                && !isRibbonError
                && !isPrinterUpError
                && !isPrinterHotError
                && !isRfidError
                && !isPrintNoEpcError
                && !isRfidPatchingError
                && !isRfidCalibrationError;


    }

    public boolean isOnline() {
        return isOnline;
    }

    /** 卡纸 */
    public boolean isPaperJamError() {
        return isPaperJamError;
    }

    /** 处于暂停状态 */
    public boolean isPause() {
        return isPause;
    }

    /** 定位出错 */
    public boolean isPositioningError() {
        return isPositioningError;
    }

    public boolean isPrintNoEpcError() {
        return isPrintNoEpcError;
    }

    /** 打印头过热 */
    public boolean isPrinterHotError() {
        return isPrinterHotError;
    }

    /** 打印头抬起 */
    public boolean isPrinterUpError() {
        return isPrinterUpError;
    }

    public boolean isRfidCalibrationError() {
        return isRfidCalibrationError;
    }

    public boolean isRfidError() {
        return isRfidError;
    }

    public boolean isRfidPatchingError() {
        return isRfidPatchingError;
    }

    /** 碳带出错 */
    public boolean isRibbonError() {
        return isRibbonError;
    }

    /** 撕纸位出错 */
    public boolean isTearingPaperError() {
        return isTearingPaperError;
    }

}
