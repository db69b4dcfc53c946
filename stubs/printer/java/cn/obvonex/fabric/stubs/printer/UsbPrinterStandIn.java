// Stand-in for a USB label printer (a device): under Robolectric's USB shadows, a device with one
// printer-class interface (bulk OUT and IN endpoints) attached to the UsbManager with permission
// granted. Its connections lead to a LabelPrinterDevice through PrinterUsbConnectionShadow.
package cn.obvonex.fabric.stubs.printer;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;

public final class UsbPrinterStandIn {
    private static final Map<String, LabelPrinterDevice> ATTACHED = new ConcurrentHashMap<>();

    public final UsbDevice device;
    public final LabelPrinterDevice printer = new LabelPrinterDevice();

    private UsbPrinterStandIn(UsbDevice device) {
        this.device = device;
    }

    /** Plugs a printer in at this device name (e.g. /dev/bus/usb/001/002). */
    public static UsbPrinterStandIn attach(String deviceName) {
        UsbInterface printerClass = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printerClass.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{printerClass});
        UsbDevice device = new UsbDevice.Builder(deviceName, 0x0483, 0x5720, 0, 0, 0, "Stand-in", "Label printer",
                "1.0", new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        UsbPrinterStandIn standIn = new UsbPrinterStandIn(device);
        ATTACHED.put(deviceName, standIn.printer);
        UsbManager usb = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        return standIn;
    }

    /** The printer attached at this device name, or null. */
    static LabelPrinterDevice at(String deviceName) {
        return ATTACHED.get(deviceName);
    }
}
