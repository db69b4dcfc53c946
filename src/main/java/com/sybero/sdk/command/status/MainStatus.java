/*
 * Decodes the activity part of a raw status reply: idle or busy, buffered data, panel setting,
 * RFID module presence and RFID work in progress. The constructor always reads bytes 0, 1 and 3,
 * and reads bytes 24 and 25 only when the reply is at least 26 bytes. getDesc turns the flags into
 * localized text, and isOk reports idle alone. A null or under-4-byte reply leaves every flag
 * false, so such an instance reports busy.
 */
package com.sybero.sdk.command.status;

import android.content.Context;

import com.sybero.sdk.R;

public class MainStatus {
    //! 空闲状态
    private boolean isIdle;
    //! 缓存区是否非空
    private boolean isCacheNotEmpty;
    //! panel设置
    private boolean isPanelSetting;
    //! rfid 读写完成
    private boolean isRfidReadAndWriteTagFinished;
    //! rfid 重试作废
    private boolean isRfidRetryInvalidating;
    //! rfid 补打
    private boolean isRfidPatching;
    //! rfid 自动校验
    private boolean isRfidAutoVerifying;
    //! rfid 自定义指令
    private boolean isRfidCommandsExecuting;
    //! 是否有rfid模块
    private boolean isRfidDisConnect;

    public MainStatus(byte[] status) {
        if (status == null || status.length < 4) return;
        // With the extended block present, the device counts as idle only when the busy bit is
        // clear in both byte 0 and byte 25. For example, byte 0 = 0x10 and byte 25 = 0x08 gives
        // busy.
        if (status.length >= 26) {
            this.isIdle = !PrinterStatus.parseStatus(status[0], PrinterStatus.STATE_ONE_DEVICE_BUSY) && !PrinterStatus.parseStatus(status[25], PrinterStatus.STATE_26_DEVICE_BUSY);
            // Panel setting is read from byte 24, while the RFID progress bits all come from byte
            // 25.
            this.isPanelSetting = PrinterStatus.parseStatus(status[24],PrinterStatus.STATE_25_PANEL_SETTING);

            this.isRfidReadAndWriteTagFinished = PrinterStatus.parseStatus(status[25], PrinterStatus.STATE_26_RFID_READ_WRITE_TAG_FINISH);

            this.isRfidRetryInvalidating = PrinterStatus.parseStatus(status[25], PrinterStatus.STATE_26_RFID_RETRY_INVALIDATING);
            this.isRfidPatching = PrinterStatus.parseStatus(status[25], PrinterStatus.STATE_26_RFID_PATCHING);
            this.isRfidAutoVerifying = PrinterStatus.parseStatus(status[25], PrinterStatus.STATE_26_RFID_AUTO_VERIFYING);
            this.isRfidCommandsExecuting = PrinterStatus.parseStatus(status[25], PrinterStatus.STATE_26_RFID_COMMAND_EXECUTING);
        } else {
            this.isIdle = !PrinterStatus.parseStatus(status[0], PrinterStatus.STATE_ONE_DEVICE_BUSY);
        }
        this.isCacheNotEmpty = PrinterStatus.parseStatus(status[1], PrinterStatus.STATE_TWO_CACHE_NO_EMPTY);
        this.isRfidDisConnect = PrinterStatus.parseStatus(status[3], PrinterStatus.STATE_FOUR_RFID_DISCONNECT);
    }

    /**
     * Always appends a busy-or-idle text and a has-data-or-no-data text after the prefix, then one
     * optional text per raised flag. A null context throws IllegalArgumentException.
     */
    public String getDesc(Context context){
        if (context == null) throw new IllegalArgumentException("Context cannot be null");
        StringBuilder builder = new StringBuilder(context.getString(R.string.RS_MSG_MAIN_STATUS));

        if (!isIdle) builder.append(context.getString(R.string.RS_MSG_DEVICE_BUSY));
        else builder.append(context.getString(R.string.RS_MSG_DEVICE_IDLE));

        if (isCacheNotEmpty) builder.append(context.getString(R.string.RS_MSG_PRINTER_HAS_DATA));
        else builder.append(context.getString(R.string.RS_MSG_PRINTER_NO_DATA));
        if (isPanelSetting) builder.append(context.getString(R.string.RS_MSG_PANEL_SETTING));
        if (isRfidDisConnect) builder.append(context.getString(R.string.RS_MSG_NO_RFID_MODULE));
        if (isRfidReadAndWriteTagFinished)
            builder.append(context.getString(R.string.RS_MSG_TAG_READ_WRITE_FINISHED));
        if (isRfidRetryInvalidating)
            builder.append(context.getString(R.string.RS_MSG_RETRY_INVALIDATION_PROCESS));
        if (isRfidPatching) builder.append(context.getString(R.string.RS_MSG_REPRINT_PROCESS));
        if (isRfidAutoVerifying)
            builder.append(context.getString(R.string.RS_MSG_RFID_AUTO_VERIFICATION));
        if (isRfidCommandsExecuting)
            builder.append(context.getString(R.string.RS_MSG_RFID_COMMANDS_EXECUTING));

        // Removes one trailing comma left by the last appended text. Two texts are always
        // appended, so there is no prefix-only case to fill as in the other descriptions.
        if (String.valueOf(builder.charAt(builder.length() - 1)).equals(",")) {
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.toString();
    }

    /** 缓冲区是否非空 */
    public boolean isCacheNotEmpty() {
        return isCacheNotEmpty;
    }

    public boolean isIdle() {
        return isIdle;
    }

    /** 主状态正常即设备空闲 */
    public boolean isOk() {
        return isIdle;
    }

    public boolean isPanelSetting() {
        return isPanelSetting;
    }

    public boolean isRfidAutoVerifying() {
        return isRfidAutoVerifying;
    }

    public boolean isRfidCommandsExecuting() {
        return isRfidCommandsExecuting;
    }

    public boolean isRfidDisConnect() {
        return isRfidDisConnect;
    }

    public boolean isRfidPatching() {
        return isRfidPatching;
    }

    public boolean isRfidReadAndWriteTagFinished() {
        return isRfidReadAndWriteTagFinished;
    }

    public boolean isRfidRetryInvalidating() {
        return isRfidRetryInvalidating;
    }

}
