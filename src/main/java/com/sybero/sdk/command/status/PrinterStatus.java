/*
 * Ties the status parsing together: the constructor hands one raw reply to MainStatus,
 * WarningStatus and ErrorStatus. getDesc joins their descriptions with further flags from bytes 2
 * and 1 into one "|"-separated string, and isReady requires all three parts to report ok. The
 * public byte masks are the single-bit codes each part passes to parseStatus(byte, byte), grouped
 * by the reply byte they apply to. A separate static parseStatus(byte[]) builds fixed,
 * non-localized text straight from a reply.
 */
package com.sybero.sdk.command.status;

import android.content.Context;
import android.util.Log;

import com.sybero.sdk.R;
import com.sybero.sdk.utils.DSDataUtils;

public class PrinterStatus {

    private final static String TAG = "PrinterStatus";

    /**
     * Byte1  C106命令返回的第1字节
     */
    public static byte STATE_ONE_PAPER_RUN_OUT_WARNING = (byte) 0x01;//纸即将打完预警
    public static byte STATE_ONE_POSITIONING_ERROR = (byte) 0x02;//定位出错
    public static byte STATE_ONE_PAPER_JAM_ERROR = (byte) 0x04;//卡纸出错
    public static byte STATE_ONE_TEARING_PAPER_ERROR = (byte) 0x08;//撕纸位出错
    public static byte STATE_ONE_ONLINE = (byte) 0x10;//联机时
    public static byte STATE_ONE_LACK_PAPER_ERROR = (byte) 0x20;//缺纸
    public static byte STATE_ONE_CUTTER_ERROR = (byte) 0x40;//切刀出错
    public static byte STATE_ONE_DEVICE_BUSY = (byte) 0x80;//设备忙

    /**
     * Byte2  C106命令返回的第2字节
     */
    public static byte STATE_TWO_PAPER_LOAD_ERROR = (byte) 0x02;//装纸出错
    public static byte STATE_TWO_CACHE_NO_EMPTY = (byte) 0x08;//缓冲区非空处理
    public static byte STATE_TWO_PRINT_FINISH = (byte) 0x01;//打印完成时

    /**
     * Byte3  C106命令返回的第3字节
     */
    public static byte STATE_THREE_RIBBON_ERROR = (byte) 0x01;//碳带出错
    public static byte STATE_THREE_PRINTER_UP_ERROR = (byte) 0x02;//打印头抬起
    public static byte STATE_THREE_PRINT_MODE = (byte) 0x08;//打印材料类型
    public static byte STATE_THREE_PAPER_TYPE = (byte) 0x04;//纸张类型（连续或标签）
    public static byte STATE_THREE_PRINTER_HOT_ERROR = (byte) 0x40;//打印头过热
    public static byte STATE_THREE_CUTTER_STATE = (byte) 0x10;//切刀是否打开
    public static byte STATE_THREE_PEELER_STATE = (byte) 0x20;//剥离是否打开
    public static byte STATE_THREE_SENSOR_STATE = (byte) 0x80;//用哪个纸张传感器

    /**
     * Byte4  C106命令返回的第4字节
     */
    public static byte STATE_FOUR_PRINTER_200DPI = (byte) 0x10;//200dpi
    public static byte STATE_FOUR_PRINTER_300DPI = (byte) 0x20;//300dpi
    public static byte STATE_FOUR_PRINTER_600DPI = (byte) 0x40;//600dpi
    /**
     * Shares the 0x10 value with the 200 dpi mask but is applied to byte index 1 in getDesc, where
     * a set bit selects the low-voltage text.
     */
    public static byte STATE_ELECTRICITY_STATE = (byte) 0x10;//电量状态（按第2字节解析）
    public static byte STATE_FOUR_RFID_NO_EPC = (byte) 0x02;
    public static byte STATE_FOUR_RFID_DISCONNECT = (byte) 0x01;
    public static byte STATE_FOUR_RFID_PATCHING_FAILED  = (byte)0x04;
    public static byte STATE_FOUR_RFID_CALIBRATION_FAILED  = (byte)0x08;

    /**
     * Byte25  C116命令返回的第25字节
     */
    public static byte STATE_25_RFID_READ_WRITE_TAG_FINISH = (byte) 0x02;
    public static byte STATE_25_PANEL_SETTING = (byte) 0x04;


    /**
     * Byte26  C116命令返回的第26字节
     */
    public static byte STATE_26_DEVICE_BUSY = (byte) 0x08;
    public static byte STATE_26_PAUSE = (byte) 0x02;
    public static byte STATE_26_RFID_ERROR = (byte) 0x01;
    public static byte STATE_26_RFID_RETRY_INVALIDATING = (byte) 0x10;
    public static byte STATE_26_RFID_PATCHING = (byte) 0x20;
    public static byte STATE_26_RFID_AUTO_VERIFYING = (byte) 0x40;
    public static byte STATE_26_RFID_COMMAND_EXECUTING = (byte) 0x80;
    public static byte STATE_26_RFID_READ_WRITE_TAG_FINISH = (byte) 0x04;

    /**
     * Kept as passed, even when null or shorter than 4 bytes, so getOriginData returns it
     * unchanged.
     */
    private byte[] originData;

    /**
     * The three parts stay null when the constructor rejects the reply; getDesc and isReady check
     * for that.
     */
    public MainStatus mainStatus;

    public WarningStatus warningStatus;

    public ErrorStatus errorStatus;

    public PrinterStatus(byte[] status) {
        this.originData = status;
        if (status == null || status.length < 4) return;
        this.mainStatus = new MainStatus(status);
        this.warningStatus = new WarningStatus(status);
        this.errorStatus = new ErrorStatus(status);
    }

    /**
     * Reads bytes 24 and 25 and returns an empty string for replies shorter than 26 bytes.
     * Otherwise it returns one "/"-prefixed fragment per set bit, panel setting first.
     */
    private static String parseC116Status(byte[] re) {
        // 需要第25、26字节
        if(re.length <26) return "";
        String status = "";
        byte byte25 = re[24];
        byte byte26 = re[25];

        if (parseStatus(byte25, STATE_25_PANEL_SETTING)) {
            status = status + "/面板设置状态";
        }
        if (parseStatus(byte26, STATE_26_RFID_ERROR)) {
            status = status + "/RFID报错";
        }
        if (parseStatus(byte26, STATE_26_PAUSE)) {
            status = status + "/暂停状态位";
        }
        if (parseStatus(byte26, STATE_26_RFID_READ_WRITE_TAG_FINISH)) {
            status = status + "/RFID读epc成功";
        }
        if (parseStatus(byte26, STATE_26_RFID_RETRY_INVALIDATING)) {
            status = status + "/重试作废流程进行中";
        }
        if (parseStatus(byte26, STATE_26_RFID_PATCHING)) {
            status = status + "/补打流程进行中";
        }
        if (parseStatus(byte26, STATE_26_RFID_AUTO_VERIFYING)) {
            status = status + "/rfid自动校验进行中";
        }
        if (parseStatus(byte26, STATE_26_RFID_COMMAND_EXECUTING)) {
            status = status + "/rfid自定义指令进行中";
        }

        return status;
    }

    /**
     * Null gives an empty string, and a reply under 4 bytes gives its hex dump. From 4 bytes on,
     * it returns the fragments for bytes 0 to 2, plus the extended fragments when the reply is
     * longer than 4 bytes, which themselves need 26 bytes. Example: a 4-byte reply starting 0x90
     * yields the online fragment followed by the busy fragment.
     */
    public static String parseStatus(byte[] re) {
        if(re == null) return "";
        Log.i(TAG, "parseStatus: " + DSDataUtils.bytesToHexString(re));
        if (re.length < 4) {
            return DSDataUtils.bytesToHexString(re);
        } else {
            String status = parseC106Status(re);
            if (re.length > 4) {
                status = status + parseC116Status(re);
            }
            return status;
        }
    }

    /**
     * Only bytes 0, 1 and 2 are examined, and the caller guarantees at least 4 bytes. Fragments
     * follow the order of the checks, so byte 0 text always precedes the buffer and print-head
     * fragments.
     */
    private static String parseC106Status(byte[] re) {
        String status = "";
        byte byte1 = re[0];
        byte byte2 = re[1];
        byte byte3 = re[2];

        if (parseStatus(byte1, STATE_ONE_PAPER_RUN_OUT_WARNING)) {
            status = status + "/纸将尽";
        }
        if (parseStatus(byte1, STATE_ONE_POSITIONING_ERROR)) {
            status = status + "/定位出错";
        }
        if (parseStatus(byte1, STATE_ONE_PAPER_JAM_ERROR)) {
            status = status + "/卡纸出错";
        }
        if (parseStatus(byte1, STATE_ONE_TEARING_PAPER_ERROR)) {
            status = status + "/撕纸位出错";
        }
        if (parseStatus(byte1, STATE_ONE_ONLINE)) {
            status = status + "/联机";
        }
        if (parseStatus(byte1, STATE_ONE_LACK_PAPER_ERROR)) {
            status = status + "/缺纸";
        }
        if (parseStatus(byte1, STATE_ONE_CUTTER_ERROR)) {
            status = status + "/切刀出错";
        }
        if (parseStatus(byte1, STATE_ONE_DEVICE_BUSY)) {
            status = status + "/设备忙";
        }
        if (parseStatus(byte2, STATE_TWO_CACHE_NO_EMPTY)) {
            status = status + "/缓冲非空";
        }
        if (parseStatus(byte3, STATE_THREE_PRINTER_UP_ERROR)) {
            status = status + "/打印头抬起";
        }
        if (parseStatus(byte3, STATE_THREE_PRINTER_HOT_ERROR)) {
            status = status + "/打印头过热";
        }

        return status;
    }

    /**
     * Returns empty text when the constructor rejected the reply. Otherwise it writes nine
     * sections split by "|": the main, warning and error descriptions; then paper type, print
     * mode, cutter, peeler and sensor from byte 2; then voltage from byte 1, with no "|" after the
     * last. Any exception from the parts or resources is rethrown wrapped in a RuntimeException.
     */
    public String getDesc(Context context) {
        if (context == null) throw new IllegalArgumentException("Context cannot be null");
        if (originData == null || mainStatus == null || warningStatus == null || errorStatus == null)
            return "";
        StringBuilder builder = new StringBuilder();
        try {
            builder.append(mainStatus.getDesc(context)).append("|");
            builder.append(warningStatus.getDesc(context)).append("|");
            builder.append(errorStatus.getDesc(context)).append("|");

            // Each of these two-way choices picks one resource per bit, so every section is
            // present whatever the bit value.
            if (parseStatus(originData[2], STATE_THREE_PAPER_TYPE)) {
                builder.append(context.getString(R.string.RS_MSG_PAPER_TYPE_LABEL));
            } else {
                builder.append(context.getString(R.string.RS_MSG_PAPER_TYPE_CONTINUOUS));
            }
            builder.append("|");

            if (parseStatus(originData[2], STATE_THREE_PRINT_MODE)) {
                builder.append(context.getString(R.string.RS_MSG_PRINT_MODE_THERMAL));
            } else {
                builder.append(context.getString(R.string.RS_MSG_PRINT_MODE_THERMAL_TRANSFER));
            }
            builder.append("|");

            if (parseStatus(originData[2], STATE_THREE_CUTTER_STATE)) {
                builder.append(context.getString(R.string.RS_MSG_CUTTER_ON));
            } else {
                builder.append(context.getString(R.string.RS_MSG_CUTTER_OFF));
            }
            builder.append("|");

            if (parseStatus(originData[2], STATE_THREE_PEELER_STATE)) {
                builder.append(context.getString(R.string.RS_MSG_PEELER_ON));
            } else {
                builder.append(context.getString(R.string.RS_MSG_PEELER_OFF));
            }
            builder.append("|");

            if (parseStatus(originData[2], STATE_THREE_SENSOR_STATE)) {
                builder.append(context.getString(R.string.RS_MSG_SENSOR_PENETRATION));
            } else {
                builder.append(context.getString(R.string.RS_MSG_SENSOR_REFLECTION));
            }
            builder.append("|");

            if (parseStatus(originData[1], STATE_ELECTRICITY_STATE)) {
                builder.append(context.getString(R.string.RS_MSG_VOLTAGE_LOW));
            } else {
                builder.append(context.getString(R.string.RS_MSG_VOLTAGE_NORMAL));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return builder.toString();
    }

    public byte[] getOriginData() {
        return originData;
    }

    /**
     * Ready means an accepted reply whose main part is idle and whose error part reports no error
     * or pause. WarningStatus.isOk always returns true, so warnings never block readiness.
     */
    public boolean isReady() {
        return originData != null
                && mainStatus != null && warningStatus !=null && errorStatus != null
                && mainStatus.isOk() && warningStatus.isOk() && errorStatus.isOk();
    }

    /**
     * Tests that every bit of code is set in status. Both bytes are sign-extended to int before
     * the AND, so high-bit masks still work: status 0x90 and code 0x80 become -112 and -128, and
     * -112 & -128 = -128 equals code, giving true. Returns a boxed Boolean that callers unbox.
     */
    public static Boolean parseStatus(byte status, byte code) {
        if ((status & code) == code) {
            return true;
        } else {
            return false;
        }
    }
}
