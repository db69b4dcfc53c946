// Stand-in for the Bluetooth label printer (a device): under Robolectric, a device paired (bonded)
// with the default adapter, whose RFCOMM sockets lead to a LabelPrinterDevice through
// PrinterSocketShadow. pair() also grants the Bluetooth permissions the app asks the user for.
package cn.obvonex.fabric.stubs.printer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;

public final class BluetoothPrinterStandIn {
    private static final Map<String, LabelPrinterDevice> PAIRED = new ConcurrentHashMap<>();

    private BluetoothPrinterStandIn() {
    }

    /** Pairs a printer at this address under this name and returns it. */
    public static LabelPrinterDevice pair(String address, String name) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        LabelPrinterDevice printer = new LabelPrinterDevice();
        PAIRED.put(address, printer);
        return printer;
    }

    /** The printer paired at this address, or null. */
    static LabelPrinterDevice at(String address) {
        return PAIRED.get(address);
    }
}
