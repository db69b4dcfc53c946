/*
 * Process-wide helper around UsbManager that lists candidate printer devices, runs the permission
 * request flow and relays attach and detach broadcasts to per-device listeners. Permission results
 * arrive asynchronously: requestPermission registers permissionReceiver and asks UsbManager to
 * prompt, and the receiver passes the answer to the single stored UsbPermissionCallback and then
 * unregisters itself. Attach events reach listeners added with addUsbAttachListener only while the
 * receiver from startUsbAttachMonitor is registered. The listener map and the callback are
 * instance state shared by every caller of the singleton.
 */
package com.sybero.sdk.connection;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.sybero.sdk.utils.DSLogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class UsbUtils {
    /**
     * Action of the permission result broadcast; the same string names the PendingIntent's intent
     * and permissionReceiver's filter.
     */
    private static final String USB_PERMISSION = "com.sybero.usb.permission";

    private static final String TAG=UsbUtils.class.getSimpleName();
    private UsbManager usbManager;
    private static UsbUtils instance;
    /**
     * Holds one listener per device name; adding another for the same name replaces the earlier
     * one.
     */
    private HashMap<String, UsbAttachStateListener> attachListenerMap = new HashMap<>();
    private Context mContext;
    private BroadcastReceiver usbStateReceiver;

    /**
     * One pending callback shared by all permission flows. Starting a new request before the
     * previous result arrives replaces it, so the earlier caller gets no answer.
     */
    private UsbPermissionCallback mCallBack;
    private UsbUtils(Context context,UsbManager usbManager) {
        this.usbManager=usbManager;
        // Keeps the application context, so the singleton holds no Activity and its receivers are
        // registered on a long-lived context.
        this.mContext=context.getApplicationContext();
    }

    public static UsbUtils getInstance(Context context) {
        // Double-checked creation; later calls ignore their context argument and return the first
        // instance.
        if (instance == null) {
            synchronized (UsbUtils.class) {
                if (instance == null) {
                    UsbManager usbManager = (UsbManager) context.getApplicationContext().getSystemService(Context.USB_SERVICE);
                    instance= new UsbUtils(context.getApplicationContext(),usbManager);
                }
            }
        }
        return instance;
    }

    /**
     * add usb attach state listener
     */
    public void addUsbAttachListener(UsbDevice usbDevice, UsbAttachStateListener usbAttachStateListener) {
        if (usbDevice != null && usbAttachStateListener != null) {
            // Keyed by getDeviceName, the same key the attach receiver looks up; null arguments
            // are ignored.
            attachListenerMap.put(usbDevice.getDeviceName(), usbAttachStateListener);
        }
    }


    public List<UsbDevice> enumDevice(){
        return enumDevice(-1,-1);
    }
    /**
     * enum all connected usb device
     * 如果pid和vid为-1 只返回符合打印机vid的设备
     * @return query result list
     */
    public List<UsbDevice> enumDevice(int pid,int vid) {
        // With -1 for both, only devices whose vendor ID is one of four fixed values are kept.
        // Otherwise -1 acts as a wildcard for that one field: pid -1 with vid V returns every
        // device of vendor V, while pid P with vid V needs both to match.
        HashMap<String,UsbDevice> usbHashMap=new HashMap<>();
        HashMap<String, UsbDevice> usbDeviceList = usbManager.getDeviceList();
        Log.e(TAG,"enumDevice: usbDevice count:"+usbDeviceList.size());
        for (Map.Entry<String, UsbDevice> item : usbDeviceList.entrySet()) {
            UsbDevice usbDevice = item.getValue();
            Log.e(TAG,"vid:"+usbDevice.getVendorId()+";pid:"+usbDevice.getProductId());
            int productId=usbDevice.getProductId();
            int vendorId=usbDevice.getVendorId();
            if(pid==-1&&vid==-1){
                if(vendorId == 10343||vendorId == 2237||vendorId == 10882||vendorId == 8401){
                    // Keys combine the UsbManager map key with pid and vid; the UsbManager keys
                    // are already distinct, so every match is kept.
                    usbHashMap.put(item.getKey()+"(pid:"+usbDevice.getProductId()+",vid:"+usbDevice.getVendorId()+")",usbDevice);
                }
            }else{
                if(pid!=-1){
                    if(productId!=pid){
                        Log.e(TAG,"enumDevice: pid!=-1&&productId!=pid");
                        continue;
                    }
                }
                if(vid!=-1){
                    if(vendorId!=vid){
                        Log.e(TAG,"enumDevice: vid!=-1&&productId!=pid");
                        continue;
                    }
                }
                usbHashMap.put(item.getKey()+"(pid:"+usbDevice.getProductId()+",vid:"+usbDevice.getVendorId()+")",usbDevice);
            }
        }
        Log.i(TAG,"enumDevice: hashmap size:"+usbHashMap.size());
        // Built from HashMap values, so the list order can differ from the system's device list.
        return new ArrayList<>(usbHashMap.values());
    }

    public boolean hasPermission(UsbDevice usbDevice){
        return usbManager.hasPermission(usbDevice);
    }

    public void getConnectUsbDevice(Context context, UsbPermissionCallback usbPermissionCallback){
        getConnectUsbDevice(context,-1,-1,usbPermissionCallback);
    }

    /**
     * 弹窗选择已连接的usb设备
     * 过滤符合打印机规则的
     */
    public void getConnectUsbDevice(Context context,int pid,int vid, UsbPermissionCallback usbPermissionCallback){
        mCallBack = usbPermissionCallback;
        // An empty result calls the callback synchronously with null and false; a single device
        // goes straight to the permission step.
        List<UsbDevice> deviceList=enumDevice(pid,vid);
        if(!deviceList.isEmpty()){
            if(deviceList.size()==1){//只有一个设备
                requestUsbDevicePermission(deviceList.get(0),usbPermissionCallback);
            }else{//多设备
                List<String> deviceNames=new ArrayList<>();
                for (UsbDevice usbDevice:deviceList){
                    deviceNames.add(usbDevice.getDeviceName());
                }
                // With several devices, a dialog built on the passed context lists their names.
                // The names were added in list order, so the tapped index maps back to the same
                // device. Dismissing the dialog without a choice calls no callback.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setItems(deviceNames.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        UsbDevice usbDevice=deviceList.get(i);
                        requestUsbDevicePermission(usbDevice,usbPermissionCallback);
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
                return;
            }
        }else{
            mCallBack.isGrant(null,false);
        }
    }

    /**
     * Always asks UsbManager, even when permission is already held, unlike
     * requestUsbDevicePermission.
     */
    public void requestPermission(UsbDevice usbDevice, UsbPermissionCallback usbPermissionCallback){
        mCallBack=usbPermissionCallback;
        requestPermission(usbDevice);
    }

    /**
     * 请求usb设备使用权限
     */
    public void requestUsbDevicePermission(UsbDevice usbDevice,UsbPermissionCallback usbPermissionCallback){
        mCallBack=usbPermissionCallback;
        // When permission is already held, the callback runs on the caller's thread before this
        // returns; otherwise the answer comes later through permissionReceiver.
        if(hasPermission(usbDevice)){
            mCallBack.isGrant(usbDevice,true);
        }else{
            requestPermission(usbDevice);
        }
    }

    public void startUsbAttachMonitor() {
        // Registers at most once; later calls do nothing until stopUsbAttachMonitor clears the
        // field. UsbPipe's detach handling depends on this receiver being active.
        if (usbStateReceiver == null) {
            usbStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // Both branches look the listener up by device name and skip devices that have
                    // none; a detach passes false and an attach passes true.
                    if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                        DSLogUtils.SetDsLog("UsbDevice(" + usbDevice.getProductName() + "," + usbDevice.getDeviceName() + ") detach");
                        UsbAttachStateListener usbAttachStateListener = attachListenerMap.get(usbDevice.getDeviceName());
                        if (usbAttachStateListener != null) {
                            usbAttachStateListener.onUsbAttachStateChanged(usbDevice, false);
                        }
                    } else if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                        DSLogUtils.SetDsLog("UsbDevice(" + usbDevice.getProductName() + "," + usbDevice.getDeviceName() + ") attach");
                        UsbAttachStateListener usbAttachStateListener = attachListenerMap.get(usbDevice.getDeviceName());
                        if (usbAttachStateListener != null) {
                            usbAttachStateListener.onUsbAttachStateChanged(usbDevice, true);
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            mContext.registerReceiver(usbStateReceiver, filter);
        }
    }

    public void stopUsbAttachMonitor() {
        if (usbStateReceiver != null) {
            // Clearing the field lets startUsbAttachMonitor register a fresh receiver later.
            mContext.unregisterReceiver(usbStateReceiver);
            usbStateReceiver=null;
        }
    }
    private void requestPermission(UsbDevice usbDevice) {
        // Limiting the intent to this package keeps the result broadcast inside the app.
        Intent intent = new Intent(USB_PERMISSION);//权限结果广播意图
        intent.setPackage(mContext.getPackageName());
        PendingIntent pendingIntent = null;
        // From Android 12 a PendingIntent must declare its mutability. It is mutable here because
        // the system adds the device and granted extras that permissionReceiver reads.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            pendingIntent=PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_MUTABLE);
        }else{
            pendingIntent=PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // From Android 13 a receiver registered at runtime for a non-system broadcast must carry
        // an export flag; NOT_EXPORTED fits a broadcast aimed at this package. The receiver is
        // registered on each request and removes itself after delivering a result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(permissionReceiver, new IntentFilter(USB_PERMISSION), Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(permissionReceiver, new IntentFilter(USB_PERMISSION));
        }
        usbManager.requestPermission(usbDevice, pendingIntent);
    }

    private BroadcastReceiver permissionReceiver = new BroadcastReceiver() {//广播监听是否有权限
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(TAG,"onReceive permissionAction: "+intent.getAction());
            if (USB_PERMISSION.equals(intent.getAction())) {
                // With no callback set, the broadcast is ignored and the receiver stays
                // registered. A missing granted extra counts as denied.
                if (mCallBack != null) {
                    boolean permission = intent.getBooleanExtra(
                            UsbManager.EXTRA_PERMISSION_GRANTED,false
                    );
                    Log.i(TAG,"onReceive: permission:"+permission);
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    mCallBack.isGrant(usbDevice, permission);
                    mContext.unregisterReceiver(this);
                }
            }
        }
    };


    /**
     * Gets the device and whether permission is granted; the device is null when enumeration found
     * nothing.
     */
    public interface UsbPermissionCallback {
        void isGrant(UsbDevice usbDevice, boolean isGrant);
    }

    public interface UsbAttachStateListener {
        void onUsbAttachStateChanged(UsbDevice usbDevice, boolean isAttached);
    }

}
