/*
 * Adds printer-assistant operations on top of CommandSender. Each operation logs entry, delegates
 * to PrinterAssistantNative with this sender as the argument, logs the result and returns it. A
 * static map keyed by the pipe's hashCode keeps one assistant per pipe; getPrinterAssistant fills
 * it and removePrinterAssistant drops an entry. smartModeEnabled records whether the last
 * successful call was enter or exit. The menu and info queries take key3 bytes, of the kind
 * getKey3 returns.
 */
package com.sybero.sdk.command.sender;

import com.sybero.sdk.connection.Pipe;
import com.sybero.sdk.utils.DSDataUtils;
import com.sybero.sdk.utils.DSLogUtils;

import java.util.HashMap;

public class PrinterAssistant extends CommandSender {
    // tag
    public final static String PRINTER_ASSISTANT_TAG = "PrinterAssistant";

    /**
     * Keyed by Pipe.hashCode() rather than by the Pipe itself, so lookups depend on how Pipe
     * computes its hash.
     */
    public static HashMap<Integer, PrinterAssistant> assistantsByPipeHash = new HashMap<>();

    // 是否进入智能小助手模式
    public boolean smartModeEnabled = false;

    // Native 对象
    public PrinterAssistantNative nativeAssistant = new PrinterAssistantNative();

    public PrinterAssistant(Pipe pipe) {
        super(pipe);
    }

    /*
     * 获取 PrinterAssistant 的实例。
     * 按 Pipe 缓存实例
     */
    public static PrinterAssistant getPrinterAssistant(Pipe pipe) {
        if (pipe == null) {
            return null;
        }
        // A cached assistant is returned as is, keeping the pipe and smart-mode state it already
        // had.
        if (assistantsByPipeHash.containsKey(pipe.hashCode())) {
            return assistantsByPipeHash.get(pipe.hashCode());
        }
        PrinterAssistant assistant = new PrinterAssistant(pipe);
        PrinterAssistant.assistantsByPipeHash.put(pipe.hashCode(), assistant);
        return assistant;
    }

    public static void removePrinterAssistant(Pipe pipe) {
        // Calls pipe.hashCode() directly, so unlike getPrinterAssistant the pipe must be non-null.
        PrinterAssistant.assistantsByPipeHash.remove(pipe.hashCode());
    }

    /*
     * 是否进入智能小助手模式
     */
    public boolean isSmartModeEnabled() {
        return this.smartModeEnabled;
    }

    /**
     * 方法说明：发送智能小助手开机指令
     *
     * @return 发送状态
     */
    public boolean enterSmartPrinterAssistantMode() {
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName());
        // The flag is set only when the native call reports success; on failure it keeps its
        // earlier value.
        boolean ok = this.nativeAssistant.enterSmartPrinterAssistantMode(this);
        if (ok) {
            this.smartModeEnabled = true;
        }
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName() + " 退出" + " 发送结果:" + ok);
        return ok;
    }

    /**
     * 方法说明：发送退出智能助手指令
     */
    public boolean exitSmartPrinterAssistantMode() {
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName());
        // Cleared only on success, so a failed exit still reports smart mode as enabled.
        boolean ok = this.nativeAssistant.exitSmartPrinterAssistantMode(this);
        if (ok) {
            this.smartModeEnabled = false;
        }
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName() + " 退出" + " 发送结果:" + ok);
        return ok;
    }

    /**
     * 方法说明：获取 KEY3
     */
    public byte[] getKey3() {
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName());
        byte[] result = this.nativeAssistant.getKey3(this);
        // The returned bytes are hex-dumped into the log.
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName() + " 退出" + " 返回:" + DSDataUtils.bytesToHexString(result));
        return result;
    }

    /**
     * 方法说明：获取菜单参数值json
     *
     * @param key3 秘钥
     */
    public String getMenuParameterValuesJson(byte[] key3) {
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName());
        String result = this.nativeAssistant.getMenuParameterValuesJson(this, key3);
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName() + " 退出" + " 返回:" + result);
        return result;
    }

    /**
     * 方法说明：获取菜单模板json
     *
     * @param key3 秘钥
     */
    public String getMenuTemplateJson(byte[] key3) {
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName());
        String result = this.nativeAssistant.getMenuTemplateJson(this, key3);
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName() + " 退出" + " 返回:" + result);
        return result;
    }

    /**
     * 方法说明：获取系统信息json
     *
     * @param key3 秘钥
     */
    public String getPrinterInfoJson(byte[] key3) {
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName());
        String result = this.nativeAssistant.getPrinterInfoJson(this, key3);
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName() + " 退出" + " 返回:" + result);
        return result;
    }

    /**
     * 方法说明：发送重启指令
     */
    public boolean restartPrinter() {
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName());
        boolean result = this.nativeAssistant.restartPrinter(this);
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName() + " 退出" + " 返回:" + result);
        return result;
    }

    /**
     * 方法说明：保存菜单参数修改
     *
     * @param key3     秘钥
     * @param toPutRef 参数修改json
     * @return 结果
     */
    public boolean saveMenuParameterModify(byte[] key3, String toPutRef) {
        // The full parameter JSON is written to the log before it is sent.
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName() + " json:" + toPutRef);
        boolean result = this.nativeAssistant.saveMenuParameterModify(this, key3, toPutRef);
        DSLogUtils.SetDsLog(DSLogUtils.getMethodName() + " 退出" + " 返回:" + result);
        return result;
    }

}
