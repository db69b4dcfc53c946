package com.sybero.sdk.utils;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * SDK logging through android.util.Log under the tag "DsSdk". Debug lines are off by default and
 * are switched on per device with "adb shell setprop log.tag.DsSdk DEBUG"; VERBOSE also saves each
 * sent command to a file.
 */
public class DSLogUtils {
    private static final String TAG = "DsSdk";

    /**
     * 方法说明：输出调试日志
     */
    public static void SetDsLog(String msg) {
        SetDsLog(TAG, Log.DEBUG, msg);
    }

    /**
     * 方法说明：按指定级别输出日志
     *
     * @param tag   日志标签
     * @param level android.util.Log level, e.g. Log.ERROR
     * @param msg   日志内容
     */
    public static void SetDsLog(String tag, int level, String msg) {
        // Only the SDK tag's setting is checked, so one setprop controls every SDK line.
        if (Log.isLoggable(TAG, level)) {
            Log.println(level, tag, msg == null ? "null" : msg);
        }
    }

    /**
     * 方法说明：获取调用者的方法名
     */
    public static String getMethodName() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        // Element 0 is this method, element 1 its caller.
        return stack.length > 1 ? stack[1].getMethodName() : "";
    }

    /**
     * Whether CommandSender saves each sent command with writeBytesToNewFile. True only when the
     * SDK tag is loggable at VERBOSE.
     */
    public static boolean isSaveCmd() {
        return Log.isLoggable(TAG, Log.VERBOSE);
    }

    /**
     * 方法说明：将字节数据写入新文件
     *
     * @param bytes 字节数据
     * @param path  file to create; null makes a new "cmd_<time>.bin" in java.io.tmpdir, which is the
     *              app's cache directory on Android. A failed write is only logged.
     */
    public static void writeBytesToNewFile(byte[] bytes, String path) {
        if (bytes == null) {
            return;
        }
        File file = path != null ? new File(path)
                : new File(System.getProperty("java.io.tmpdir"), "cmd_" + System.nanoTime() + ".bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            Log.e(TAG, "writeBytesToNewFile: " + e.getMessage());
        }
    }
}
