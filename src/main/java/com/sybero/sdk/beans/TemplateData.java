/*
 * Pairs one label's printer command bytes with an RFID string; the setter keeps the given array
 * reference rather than a copy.
 */
package com.sybero.sdk.beans;

public class TemplateData {

    String rfidString;

    //label printer command
    byte[] printData;


    public byte[] getPrintData() {
        return printData;
    }

    public String getRfidString() {
        return rfidString;
    }

    public void setPrintData(byte[] val) {
        printData = val;
    }

    public void setRfidString(String val) {
        rfidString = val;
    }
}
