package com.sybero.sdk.beans;

/**
 * Texts for the int result codes the SDK returns: 1 is success, 10001-10018 are errors and -99 is
 * an unexpected exception.
 */
public final class ResultCode {

    private ResultCode() {
    }

    /**
     * 方法说明：获取结果码对应的说明
     *
     * @param code 结果码
     * @return the text for the code; never null, and a code not listed gets a generic text
     */
    public static String getMessage(int code) {
        switch (code) {
            case 1:
                return "Success";
            case 10001:
                return "Failed to send data to the printer";
            case 10002:
                return "Incorrect parameter";
            case 10003:
                return "Initialization failed";
            case 10004:
                return "This device has no Wi-Fi support";
            case 10005:
                return "No Wi-Fi permission";
            case 10006:
                return "Wi-Fi connection failed";
            case 10007:
                return "This device has no Bluetooth support";
            case 10008:
                return "No Bluetooth permission";
            case 10009:
                return "Bluetooth connection failed";
            case 10010:
                return "This device has no USB host support";
            case 10011:
                return "No USB permission";
            case 10012:
                return "USB device enumeration failed";
            case 10013:
                return "USB connection failed";
            case 10014:
                return "Must not be called on the main thread";
            case 10015:
                return "Not supported by the printer firmware";
            case 10016:
                return "RFID read failed";
            case 10017:
                return "RFID write failed";
            case 10018:
                return "RFID EPC read failed";
            case -99:
                return "Unknown error";
            default:
                return "Unregistered result code: " + code;
        }
    }
}
