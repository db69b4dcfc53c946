package com.sybero.sdk.command.sender;

/**
 * Native bindings for the smart printer assistant. Each method takes the calling PrinterAssistant,
 * whose pipe the native code talks over.
 */
public class PrinterAssistantNative {

    private static final String TAG = "PrinterAssistantNative";

    static {
        // The library loads once, when the class is first initialized. If it is missing, that
        // first use fails with UnsatisfiedLinkError.
        System.loadLibrary("DsThermalAndroid");
    }

    public native boolean enterSmartPrinterAssistantMode(PrinterAssistant assistant);

    public native boolean exitSmartPrinterAssistantMode(PrinterAssistant assistant);

    /**
     * The returned key is the key3 argument of the json and save calls.
     */
    public native byte[] getKey3(PrinterAssistant assistant);

    public native String getMenuParameterValuesJson(PrinterAssistant assistant, byte[] key3);

    public native String getMenuTemplateJson(PrinterAssistant assistant, byte[] key3);

    public native String getPrinterInfoJson(PrinterAssistant assistant, byte[] key3);

    public native boolean restartPrinter(PrinterAssistant assistant);

    public native boolean saveMenuParameterModify(PrinterAssistant assistant, byte[] key3, String toPutRef);
}
