/*
 * Process-wide helper around the default Bluetooth adapter, used by pipes. It creates RFCOMM
 * sockets for one fixed service UUID, drives pairing with an optional PIN, forwards bond-state and
 * ACL connect/disconnect broadcasts to listeners, and stores per-key command info in
 * SharedPreferences as JSON. Pairing registers bluetoothPairReceiver for the one address held in
 * mac, and that address's bond events go to a single bond listener. cancelPairBluetoothDevice has
 * to follow each pairBluetoothDevice to unregister it. The ACL receiver dispatches to listeners
 * looked up by device address, and only runs between startBluetoothConnectMonitor and
 * stopBluetoothConnectMonitor.
 */
package com.sybero.sdk.connection;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.sybero.sdk.utils.DSLogUtils;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

/**
 * @className: BluetoothUtils
 **/

public final class BluetoothUtils {
    /**
     * Service UUID that every socket created here uses, secure or insecure.
     */
    private static UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private String TAG = "BluetoothUtils";
    /**
     * Static and reassigned by every getInstance call, so instance methods use the adapter fetched
     * by the latest call.
     */
    private static BluetoothAdapter mBluetoothAdapter;
    /**
     * Process-wide singleton that keeps the application context, so its receivers are registered
     * and unregistered on one context whichever context each caller passes.
     */
    private static BluetoothUtils instance;
    private BroadcastReceiver bluetoothPairReceiver;
    /**
     * Holds one address at a time; the latest setMac or pairBluetoothDevice call decides which
     * device's pairing events get through.
     */
    private String mac;
    /**
     * PIN entered automatically on a PIN pairing request; null or empty leaves the request to the
     * system.
     */
    private String pin;
    /**
     * Application context from construction, replaced by the one pairBluetoothDevice is given;
     * receivers and preferences all go through it.
     */
    private Context context;
    /**
     * Single slot: each setter call replaces the previous listener, and null detaches it.
     */
    private BluetoothDeviceBondStatusListener bluetoothDeviceBondStatusListener;
    /**
     * One callback per address; adding for an address already present replaces the old callback.
     */
    private HashMap<String, ClassicBluetoothDeviceConnectListener> connectListenerMap = new HashMap<>();
    private BroadcastReceiver classicBluetoothConnectReceiver;
    /**
     * Static flag that keeps the ACL receiver from being registered or unregistered twice.
     */
    private static boolean isClassicBluetoothConnectReceiverRegistered = false;
    private final static String SAVE_COMMAND_INFO_KEY = "save_command_info";

    /**
     * Only builds the two receivers; neither is registered here.
     */
    private BluetoothUtils(final Context context) {
        this.context = context.getApplicationContext();
        bluetoothPairReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "bluetoothPairReceiver onReceive: " + intent.getAction());
                // Without BLUETOOTH_CONNECT the event is dropped before the device address is read
                // or a PIN is set.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Events for other addresses are ignored, compared against the current value of
                // mac.
                if (device != null && device.getAddress().equals(mac)) {
                    String action = intent.getAction();

                    if (action != null) {

                        if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {

                            // The pairing variant is read by its literal extra key string.
                            int pairingVariant = intent.getIntExtra("android.bluetooth.device.extra.PAIRING_VARIANT", 0);
                            Log.i(TAG, "BluetoothDevice.ACTION_PAIRING_REQUEST: " + pairingVariant);
                            // 检测到如果是这个简单的PIN配对请求，就主动去截断和主动输入密码
                            if (pairingVariant == BluetoothDevice.PAIRING_VARIANT_PIN) {

                                // With no PIN the broadcast is left alone, so the system's own
                                // pairing prompt handles it. abortBroadcast only has an effect on
                                // an ordered broadcast.
                                if (!TextUtils.isEmpty(pin)) {
                                    // 销毁广播
                                    abortBroadcast();
                                    // 设置配对密码pin
                                    device.setPin(pin.getBytes());
                                }
                            }
                        } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                            // Name used only for logging; an unlisted state logs an empty string.
                            String bluetoothStateStr = "";
                            // A missing extra counts as BOND_NONE, which makes a waiting pipe stop
                            // waiting.
                            int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                            switch (bondState) {
                                case BluetoothDevice.BOND_BONDING:
                                    bluetoothStateStr = "BOND_BONDING";
                                    break;
                                case BluetoothDevice.BOND_BONDED:
                                    bluetoothStateStr = "BOND_BONDED";
                                    break;
                                case BluetoothDevice.BOND_NONE:
                                    bluetoothStateStr = "BOND_NONE";
                                    break;
                            }
                            Log.i(TAG, "onReceive ACTION_BOND_STATE_CHANGED result: " + bluetoothStateStr);
                            // The listener gets the raw state, BOND_BONDING included.
                            if (bluetoothDeviceBondStatusListener != null) {
                                bluetoothDeviceBondStatusListener.onBluetoothDeviceBondStatusChanged(device, bondState);
                            }

                        }

                    }
                }
            }
        };

        classicBluetoothConnectReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The callback is looked up before the action is checked; a missing entry just
                // means no callback runs for that address.
                ClassicBluetoothDeviceConnectListener classicBluetoothDeviceConnectListener = connectListenerMap.get(device.getAddress());
                if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                    // The permission check guards only the connected branch; disconnects are
                    // dispatched regardless.
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    DSLogUtils.SetDsLog(device.getAddress() + "  connected");
                    if (classicBluetoothDeviceConnectListener != null)
                        classicBluetoothDeviceConnectListener.onBluetoothDeviceConnected(device);
                } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                    DSLogUtils.SetDsLog(device.getAddress() + "  disconnect");
                    if (classicBluetoothDeviceConnectListener != null)
                        classicBluetoothDeviceConnectListener.onBluetoothDeviceDisConnected(device);
                }

            }
        };
    }

    /**
     * Creates but does not connect the socket. An IOException from creation becomes null, which
     * BluetoothPipe.setBluetoothSocket turns into an IOException.
     */
    public static BluetoothSocket getConnectBluetoothSocket(
            BluetoothDevice device, boolean secure)  {
        try {
            if (secure) {

                return device.createRfcommSocketToServiceRecord(uuid);
            } else {
                return device.createInsecureRfcommSocketToServiceRecord(uuid);
            }
        }catch (IOException e){
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Always creates a secure socket.
     */
    public BluetoothSocket getConnectBluetoothSocket(String mac){
        return getConnectBluetoothSocket(getBluetoothDevice(mac),true);
    }

    /**
     * Returns null on a device without a Bluetooth adapter, before any instance exists. Once the
     * instance is created, the context passed on later calls is ignored. Creation is
     * double-checked under the class lock.
     */
    public static BluetoothUtils getInstance(final Context context) {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            return null;
        }
        if (instance == null) {
            synchronized (BluetoothUtils.class) {
                if (instance == null)
                    instance = new BluetoothUtils(context);
            }
        }
        return instance;
    }

    /**
     * An empty mac or a null listener is ignored without error.
     */
    public void addClassicBluetoothDeviceConnectListener(String mac, ClassicBluetoothDeviceConnectListener classicBluetoothDeviceConnectListener) {
        if (!TextUtils.isEmpty(mac) && classicBluetoothDeviceConnectListener != null) {
            connectListenerMap.put(mac, classicBluetoothDeviceConnectListener);
        }
    }

    /**
     * Needs a preceding pairBluetoothDevice, since Android throws IllegalArgumentException when
     * unregistering a receiver that is not registered.
     */
    public void cancelPairBluetoothDevice() {
        context.unregisterReceiver(bluetoothPairReceiver);
    }

    /**
     * Removes every stored key, not just one address.
     */
    public void cleanAllCommandInfoData() {
        SharedPreferences.Editor shared = context.getSharedPreferences(SAVE_COMMAND_INFO_KEY, Context.MODE_PRIVATE).edit();
        shared.clear();
        shared.apply();
    }

    /**
     * Gson decodes into a raw HashMap; the string values written by saveCommandInfoMap come back
     * as strings. Returns null for a key that was never saved or was wiped by
     * cleanAllCommandInfoData.
     */
    public HashMap<String, String> fetchCommandInfo(String savedKey) {
        SharedPreferences shared = context.getSharedPreferences(SAVE_COMMAND_INFO_KEY, Context.MODE_PRIVATE);
        String jsonString = shared.getString(savedKey, null);
        if (jsonString != null) {
            Gson gson = new Gson();
            return gson.fromJson(jsonString, HashMap.class);
        } else {
            return null;
        }
    }


    /**
     * getRemoteDevice throws IllegalArgumentException for a malformed address.
     */
    public BluetoothDevice getBluetoothDevice(String mac) {
        return mBluetoothAdapter.getRemoteDevice(mac);
    }

    public BluetoothDeviceBondStatusListener getBluetoothDeviceBondStatusListener() {
        return bluetoothDeviceBondStatusListener;
    }

    public String getMac() {
        return mac;
    }

    public boolean isEnable() {
        return mBluetoothAdapter.isEnabled();
    }

    /**
     * Registers the pairing receiver before createBond so the first pairing request is not missed.
     * A false result from createBond is only logged, and the caller then waits for a bond event or
     * its timeout.
     */
    public void pairBluetoothDevice(Context context, String mac, String pin) {
        this.mac = mac;
        this.pin = pin;
        this.context = context.getApplicationContext();
        IntentFilter filter = new IntentFilter();
        // Literal action strings equal to BluetoothDevice.ACTION_PAIRING_REQUEST and
        // ACTION_BOND_STATE_CHANGED, which the receiver compares against.
        filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
        filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
        this.context.registerReceiver(bluetoothPairReceiver, filter);
        BluetoothDevice device = getBluetoothDevice(mac);
        boolean bond = device.createBond();
        Log.i(TAG, "device createBond: " + bond);
    }

    public void removeClassicBluetoothDeviceConnectListener(String mac) {
        if (TextUtils.isEmpty(mac)) {
            return;
        }
        connectListenerMap.remove(mac);
    }

    /**
     * An empty map stores nothing and leaves any earlier value for the key. JSONObject writes the
     * map as a JSON object, which fetchCommandInfo reads back with Gson.
     */
    public void saveCommandInfoMap(String key, HashMap<String, String> data) {
        if (data.isEmpty()) {
            return;
        }
        JSONObject jsonObject = new JSONObject(data);
        String commandInfoJson = jsonObject.toString();
        SharedPreferences.Editor shared = context.getSharedPreferences(SAVE_COMMAND_INFO_KEY, Context.MODE_PRIVATE).edit();
        shared.putString(key, commandInfoJson);
        shared.apply();
    }

    public void setBluetoothDeviceBondStatusListener(BluetoothDeviceBondStatusListener bluetoothDeviceBondStatusListener) {
        this.bluetoothDeviceBondStatusListener = bluetoothDeviceBondStatusListener;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    /**
     * The first registration also wipes all saved command info, so info saved before monitoring
     * starts is discarded. A call while already registered does neither.
     */
    public void startBluetoothConnectMonitor() {
        if (!isClassicBluetoothConnectReceiverRegistered) {

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            context.registerReceiver(classicBluetoothConnectReceiver, intentFilter);
            isClassicBluetoothConnectReceiverRegistered = true;
            cleanAllCommandInfoData();
        }

    }

    /**
     * Does nothing unless startBluetoothConnectMonitor registered the receiver; the flag is static
     * and so spans the singleton.
     */
    public void stopBluetoothConnectMonitor() {
        if (isClassicBluetoothConnectReceiverRegistered) {
            context.unregisterReceiver(classicBluetoothConnectReceiver);
            isClassicBluetoothConnectReceiverRegistered = false;
        }
    }


    /**
     * Fed by bluetoothPairReceiver only for the address held in mac.
     */
    public interface BluetoothDeviceBondStatusListener {
        public void onBluetoothDeviceBondStatusChanged(BluetoothDevice device, int bondStatus);
    }


    /**
     * Called by classicBluetoothConnectReceiver for the address each listener was registered
     * under.
     */
    public interface ClassicBluetoothDeviceConnectListener {
        void onBluetoothDeviceConnected(BluetoothDevice device);

        void onBluetoothDeviceDisConnected(BluetoothDevice device);
    }
}
