/*
 * Declares the native entry points behind RFID: each method is implemented in the DsThermalAndroid
 * library and receives the calling RFID sender as its last argument. Writes come as String and
 * byte[] overloads, plus separate variants that take an access password.
 */
package com.sybero.sdk.command.sender;

public class RFIDNative {

    private static final String TAG = "RFIDNative";

    static {
        // Runs once when the class is initialized, so if the library cannot be found, the first
        // RFID constructor throws UnsatisfiedLinkError.
        System.loadLibrary("DsThermalAndroid");
    }

    public native boolean setEpc(String epc, RFID rfid);  //epc

    public native boolean setEpc(byte[] epcData, RFID rfid);  //epcData

    public native boolean setEpcWithPassword(String epc, String accessPw, RFID rfid);

    public native boolean setEpcWithPasswordData(byte[] epcData, String accessPw, RFID rfid);

    public native boolean setUser(String user, RFID rfid);

    public native boolean setUser(byte[] userData, RFID rfid);

    public native boolean setUserWithPassword(String user, String accessPw, RFID rfid);

    public native boolean setUserWithPasswordData(byte[] userData, String accessPw, RFID rfid);

    public native byte[] getUser(RFID rfid);


    public native boolean changeAccessPassword(String oldPw, String newPw, RFID rfid);

    public native boolean setToGetTidAfterPrint(int openOrClose, RFID rfid);

    public native boolean setToGetUserAfterPrint(int openOrClose, RFID rfid);

    public native int getReadPower(RFID rfid);

    public native int getWritePower(RFID rfid);

    public native boolean locateLabel(RFID rfid);

    public native boolean lockOrUnlockTap(int target, boolean lock, String accessPw, RFID rfid);

    public native boolean setReadPower(int power, RFID rfid);

    public native boolean setWritePower(int power, RFID rfid);

    public native boolean setToGetEpcAfterPrint(int openOrClose, RFID rfid);

    public native byte[] getEpc(RFID rfid);

    public native byte[] getTid(RFID rfid);

    /**
     * RFID.parseReadResponse splits this reply into buffers; dataLength is the number of user
     * bytes requested.
     */
    public native byte[] feedPaperAndReadRfidData(int dataLength, RFID rfid); //读取全部标签数据

    /**
     * RFID passes 1 here for TID and 0 for EPC.
     */
    public native byte[] feedPaperAndReadEpcOrTid(int idReadType, RFID rfid); //读epc或tid
}
