package com.sybero.sdk.command.sender;

import com.sybero.sdk.connection.Pipe;
import com.sybero.sdk.utils.DSLogUtils;

import java.util.Locale;

/**
 * 标签打印机 TSPL 指令接口
 * <p>
 * The label is built up between setLabelStart and setLabelEnd and sent in one write at
 * setLabelEnd, headed by SIZE, GAP, DENSITY and CLS, so the calls in between may come in any
 * order. It does not extend CommandSender, whose setLabelEnd returns boolean while this one returns
 * a result code; it sends through a plain CommandSender on the same pipe instead, with that
 * sender's charset (GB2312). Coordinates and sizes are in dots.
 */
public final class TSPL {

    /**
     * 203 dpi heads print 8 dots per mm; setSize uses it to turn dots into the mm SIZE takes.
     */
    private static final int DOTS_PER_MM = 8;

    /**
     * Built-in TSPL font for simplified Chinese, 24 x 24 dots, GB2312 coded.
     */
    private static final String CHINESE_FONT = "TSS24.BF2";

    private final CommandSender sender;

    /**
     * SIZE and GAP lines, empty until setSize; the printer then keeps its own setting.
     */
    private String sizeCmd = "";

    /**
     * DENSITY line, empty until setGray.
     */
    private String densityCmd = "";

    /**
     * Content lines of the current label.
     */
    private final StringBuilder content = new StringBuilder();

    public TSPL(Pipe pipe) {
        sender = new CommandSender(pipe);
    }

    /**
     * Quotes are the string delimiters of TSPL, so each one in the data is sent as \["].
     */
    private String quote(String data) {
        return data == null ? "" : data.replace("\"", "\\[\"]");
    }

    /**
     * 方法说明：开始一张新标签，丢弃之前未打印的内容。Size and density stay as set.
     */
    public void setLabelStart() {
        DSLogUtils.SetDsLog("setLabelStart");
        content.setLength(0);
    }

    /**
     * 方法说明：设置标签尺寸
     *
     * @param width  标签宽度(点)
     * @param height 标签高度(点)
     *               <p>
     *               Sent as mm at 8 dots per mm, e.g. 320 x 240 gives "SIZE 40 mm,30 mm", followed
     *               by a 2 mm gap between labels.
     */
    public void setSize(int width, int height) {
        DSLogUtils.SetDsLog(String.format(Locale.US, "setSize width,height:%d,%d", width, height));
        sizeCmd = "SIZE " + toMm(width) + " mm," + toMm(height) + " mm\r\nGAP 2 mm,0 mm\r\n";
    }

    /**
     * Whole mm print without decimals, e.g. 320 dots gives "40" and 324 gives "40.5".
     */
    private String toMm(int dots) {
        if (dots % DOTS_PER_MM == 0) {
            return String.valueOf(dots / DOTS_PER_MM);
        }
        return String.format(Locale.US, "%.1f", dots / (float) DOTS_PER_MM);
    }

    /**
     * 方法说明：设置打印浓度
     *
     * @param gray 浓度 0-15, larger is darker; values outside are clamped
     */
    public void setGray(int gray) {
        DSLogUtils.SetDsLog(String.format(Locale.US, "setGray gray:%d", gray));
        densityCmd = "DENSITY " + Math.max(0, Math.min(15, gray)) + "\r\n";
    }

    /**
     * 方法说明：打印文本
     *
     * @param x     横坐标
     * @param y     纵坐标
     * @param angle 旋转角度 0, 90, 180 or 270; any other value prints unrotated
     * @param font  TSPL built-in font number, e.g. 1 for 8 x 12 dots. Those fonts hold ASCII only,
     *              so text with any other character is printed in TSS24.BF2 whatever font says.
     * @param scale 横向与纵向放大倍数 1-10
     * @param text  文本
     */
    public void printText(int x, int y, int angle, int font, int scale, String text) {
        DSLogUtils.SetDsLog(String.format(Locale.US, "printText x,y,direction,font,size,text:%d,%d,%d,%d,%d,%s", x, y, angle, font, scale, text));
        String fontName = isAscii(text) ? String.valueOf(font) : CHINESE_FONT;
        content.append(String.format(Locale.US, "TEXT %d,%d,\"%s\",%d,%d,%d,\"%s\"\r\n",
                x, y, fontName, rotation(angle), scale, scale, quote(text)));
    }

    /**
     * 方法说明：打印 Code128 条码
     *
     * @param x        横坐标
     * @param y        纵坐标
     * @param height   条码高度(点)
     * @param readable 是否在条码下方打印可读字符
     * @param angle    旋转角度 0, 90, 180 or 270; any other value prints unrotated
     * @param narrow   窄条宽度(点)
     * @param wide     宽条宽度(点)
     * @param data     条码内容
     */
    public void printCode128(int x, int y, int height, boolean readable, int angle, int narrow, int wide, String data) {
        DSLogUtils.SetDsLog(String.format(Locale.US, "printCode128 x,y,height,readable,rotation,narrow,wide,data:%d,%d,%d,%b,%d,%d,%d,%s", x, y, height, readable, angle, narrow, wide, data));
        content.append(String.format(Locale.US, "BARCODE %d,%d,\"128\",%d,%d,%d,%d,%d,\"%s\"\r\n",
                x, y, height, readable ? 1 : 0, rotation(angle), narrow, wide, quote(data)));
    }

    /**
     * 方法说明：结束标签并打印一张
     *
     * @return 1 when sent, otherwise a {@link com.sybero.sdk.beans.ResultCode} error code
     */
    public int setLabelEnd() {
        return setLabelEnd(1);
    }

    /**
     * 方法说明：结束标签并打印指定张数
     *
     * @param copies 打印张数, at least 1
     * @return 1 when sent, 10002 for copies under 1, 10001 when not connected or the write failed
     */
    public int setLabelEnd(int copies) {
        DSLogUtils.SetDsLog(String.format(Locale.US, "setLabelEnd copies:%d", copies));
        if (copies < 1) {
            DSLogUtils.SetDsLog("setLabelEnd 退出:10002");
            return 10002;
        }
        // CLS must follow SIZE, so the header always goes first whatever order the calls came in.
        String cmd = sizeCmd + densityCmd + "CLS\r\n" + content + "PRINT " + copies + ",1\r\n";
        int result = sender.sendString(cmd) ? 1 : 10001;
        DSLogUtils.SetDsLog("setLabelEnd 退出 发送结果:" + result);
        return result;
    }

    private static int rotation(int angle) {
        return angle == 90 || angle == 180 || angle == 270 ? angle : 0;
    }

    private static boolean isAscii(String text) {
        if (text == null) {
            return true;
        }
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) > 0x7E) {
                return false;
            }
        }
        return true;
    }
}
