// Stand-in wiring for the USB label printer (a device): Robolectric's UsbDeviceConnection shadow,
// whose bulk transfers to a device attached by UsbPrinterStandIn reach its LabelPrinterDevice (OUT:
// received, or -1 past its capacity; IN: one reply, or the status). Other devices keep Robolectric's
// behaviour. Registered in src/test/resources/robolectric.properties.
package cn.obvonex.fabric.stubs.printer;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class PrinterUsbConnectionShadow extends ShadowUsbDeviceConnection {
    @RealObject
    private UsbDeviceConnection connection;

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        UsbDevice device = ReflectionHelpers.getField(connection, "mDevice");
        LabelPrinterDevice printer = device == null ? null : UsbPrinterStandIn.at(device.getDeviceName());
        if (printer == null) return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            if (printer.received().length + length > printer.capacity) return -1;
            printer.receive(buffer, offset, length);
            return length;
        }
        byte[] answer = printer.answer();
        int n = Math.min(length, answer.length);
        System.arraycopy(answer, 0, buffer, offset, n);
        return n;
    }
}
