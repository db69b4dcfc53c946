/*
 * Turns high-level printing requests into ESC/POS-style byte commands and writes them to the
 * printer through the sendBytes methods inherited from CommandSender. Most int-returning methods
 * check each argument with checkRange and then send one short command. They return 1 on success,
 * 10001 when a write fails and 10002 when an argument is out of range, which ResultCode.getMessage
 * turns into log text. Boolean methods return the raw result of the write instead. Bitmap printing
 * goes from the public printBitmap overloads into the private seven-argument printBitmap, which
 * calls printFeed and setAbsolutePosition on this same object. It then asks DSImageUtil to cut the
 * image into parts using the Gray threshold field, and sends each part either raw or
 * LZO-compressed. Gray is the only mutable state, and it shapes every later bitmap call.
 */
package com.sybero.sdk.command.sender;

import android.graphics.Bitmap;
import android.util.Log;

import com.sybero.sdk.beans.ResultCode;
import com.sybero.sdk.connection.Pipe;
import com.sybero.sdk.utils.DSDataUtils;
import com.sybero.sdk.utils.DSLogUtils;
import com.sybero.sdk.utils.Image.DSImageUtil;
import com.sybero.sdk.utils.Image.DSSegmentsImagePart;
import com.sybero.sdk.utils.jvcompress.lzo.LZONative;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * 打印机ESC POS命令
 */
public final class ESCPOS extends CommandSender {

    /**
     * Values for the n byte of GS H (0x1d 0x48) sent by printBarCodeSetting; that method also
     * accepts the ASCII digits '0'-'3' (0x30-0x33) in place of 0-3.
     */
    public static final int BARCODE_HUMAN_READ_POS_DOWN = 2;
    public static final int BARCODE_HUMAN_READ_POS_NO = 0;
    public static final int BARCODE_HUMAN_READ_POS_UP = 1;
    public static final int BARCODE_HUMAN_READ_POS_UP_AND_DOWN = 3;
    /**
     * Error-correction levels are the ASCII digits '0'-'3' (48-51), matching the 0x30-0x33 range
     * that printQRCodeSetting checks.
     */
    public static final int QRCODE_ERROR_CORRECTION_LEVEL_H = 51;
    public static final int QRCODE_ERROR_CORRECTION_LEVEL_L = 48;
    public static final int QRCODE_ERROR_CORRECTION_LEVEL_M = 49;
    public static final int QRCODE_ERROR_CORRECTION_LEVEL_Q = 50;

    private static final String TAG = "ESCPOS";

    /**
     * 构造器
     *
     * @param pipe 连接句柄
     */
    public ESCPOS(Pipe pipe) {
        super(pipe);
    }

    /**
     * Brightness cutoff for turning pixels into dots: a pixel whose weighted brightness is below
     * this value is printed. The default 0xAF is 175. It is passed to DSImageUtil for every bitmap
     * and read by isPrintPoint.
     */
    private int Gray = 0xAF; // 灰度阀值 0-255

    private boolean setPageMode() {
        return sendBytes(new byte[]{});
    }

    private boolean setStandardMode() {
        return sendBytes(new byte[]{});
    }

    public boolean DSFormFeed() {
        return sendBytes(new byte[]{});
    }

    /**
     * DSSetPrintMode
     * <p>
     * 设置打印模式
     *
     * @param mode 打印模式   0是页模式，1是标准模式
     */
    public int DSSetPrintMode(int mode) {
        // Mode 0 selects page mode and 1 selects standard mode; any other value returns 10002
        // without sending anything.
        if (mode == 0) {
            return setPageMode() ? 1 : 10001;
        }
        if (mode == 1) {
            return setStandardMode() ? 1 : 10001;
        }

        return 10002;
    }

    /**
     * 退出中文状态
     *
     * @return true为成功 false为失败
     */
    public boolean cancelKanjiMode() {
        DSLogUtils.SetDsLog("cancelKanjiMode ");
        boolean result = sendBytes(new byte[]{});
        DSLogUtils.SetDsLog("cancelKanjiMode 退出 发送结果:" + result);

        return result;
    }

    /**
     * 清除打印缓存
     *
     * @return true为成功 false为失败
     */
    public boolean clearPageBuffer() {
        DSLogUtils.SetDsLog("clearPageBuffer ");
        boolean result = sendBytes(new byte[]{});
        DSLogUtils.SetDsLog("clearPageBuffer 退出 发送结果:" + result);

        return result;
    }

    public boolean cut() {
        DSLogUtils.SetDsLog("");
        boolean result = sendBytes(new byte[]{});
        DSLogUtils.SetDsLog("" + result);

        return result;
    }

    /**
     * 打印缓存数据并恢复成标准模式
     *
     * @return true为成功 false为失败
     */
    public boolean exitPageMode() {
        DSLogUtils.SetDsLog("printAndReturnToStandardMode ");
        boolean result = sendBytes(new byte[]{});
        DSLogUtils.SetDsLog("printAndReturnToStandardMode 退出 发送结果:" + result);

        return result;
    }

    /**
     * 获取灰度阀值
     *
     * @return 灰度阀值
     */
    public int getGray() {
        return Gray;
    }

    /**
     * 初始化
     *
     * @return true为成功 false为失败
     */
    public boolean initializePrinter() {
        DSLogUtils.SetDsLog("initializePrinter ");
        boolean result = sendBytes(new byte[]{});
        DSLogUtils.SetDsLog("initializePrinter 退出 发送结果:" + result);

        return result;
    }

    /**
     * 条码宽高设置
     *
     * @param height      条码高度 1-255
     * @param width       条码宽度 2-6
     * @param position    hri位置（0 不打印 1 上方打印一次，2 条码下方打印一次，3 条码上方下方各打印一次）
     * @param HRIFontType hri字体（0 标准字体 1 特殊字体）
     * @return 发送结果 {@link com.sybero.sdk.beans.ResultCode} 或具体返回值 1成功
     */
    public int printBarCodeSetting(int height, int width, byte position, byte HRIFontType) {
        DSLogUtils.SetDsLog(String.format("printBarCodeSetting height,width,HRIposition,HRIFont:%d,%d,%d,%d", height, width, position, HRIFontType));

        int result = 1;
        // Each setting is checked and sent in turn, so a bad later argument returns 10002 after
        // earlier commands are already on the wire. For example, height 50 with width 9 sends GS h
        // 50 and then returns 10002 without sending width, HRI position or font.
        if (!checkRange(height, 1, 255)) {
            return 10002;
        }
        result = sendBytes(new byte[]{0x1d, 0x68, (byte) height}) ? 1 : 10001;

        if (result != 1) {
            return result;
        }

        if (!checkRange(width, 2, 6)) {
            return 10002;
        }
        result = sendBytes(new byte[]{0x1d, 0x77, (byte) width}) ? 1 : 10001;
        if (result != 1) {
            return result;
        }

        // Parameters are signed Java bytes, so values written as 0x80-0xFF arrive negative and
        // fail both ranges. Position 2 and position 0x32 both pass and are sent unchanged.
        if (!checkRange(position, 0, 3) && !checkRange(position, 0x30, 0x33)) {
            return 10002;
        }
        result = sendBytes(new byte[]{0x1d, 0x48, position}) ? 1 : 10001;
        if (result != 1) {
            return result;
        }

        // The HRI font accepts 0/1 or the ASCII digits '0'/'1'; the value goes out as the n byte
        // of GS f.
        if (!checkRange(HRIFontType, 0, 1) && !checkRange(HRIFontType, 0x30, 0x31)) {
            return 10002;
        }
        result = sendBytes(new byte[]{0x1d, 0x66, HRIFontType}) ? 1 : 10001;
        if (result != 1) {
            return result;
        }

        DSLogUtils.SetDsLog("printBarCodeSetting 退出 发送结果:" + result + " " + ResultCode.getMessage(result));

        return result;
    }

    /**
     * 图片打印
     *
     * @param bmp 打印的图片
     * @param x   图片x轴位置
     * @param y   图片y轴位置
     * @return 发送结果 {@link com.sybero.sdk.beans.ResultCode} 或具体返回值 1成功
     */
    public int printBitmap_DP330L(Bitmap bmp, int x, int y) {
        DSLogUtils.SetDsLog(String.format("printBitmap_DP330L bitmap,x,y:%s,%d,%d", bmp == null ? "" : "", x, y));

        int result;
        // The maximum image width is 72 bytes of 8 dots each, 576 dots, and each part is at most
        // 96 dots high; images are not compressed on this path.
        result = printBitmap(bmp, x, y, 72 * 8, 96, false);
        DSLogUtils.SetDsLog("printBitmap_DP330L 退出 发送结果: " + ResultCode.getMessage(result));

        return result;
    }

    /**
     * 回车换行
     *
     * @return true为成功 false为失败
     */
    public boolean printCarriageReturn() {
        DSLogUtils.SetDsLog("printCarriageReturn ");
        boolean result = sendBytes(new byte[]{});
        DSLogUtils.SetDsLog("printCarriageReturn 退出 发送结果:" + result);

        return result;
    }

    /**
     * 打印自定义条码Code128
     *
     * @param codeABC 0x41-A子集 0x42-B子集（默认） 0x43-C子集
     * @param text    打印内容
     * @return {@link com.sybero.sdk.beans.ResultCode} 或具体返回值 1成功
     */
    public int printCode128(char codeABC, String text) {
        DSLogUtils.SetDsLog(String.format("printCode128 codeABC,contnet:%c,%s", codeABC, text));

        int result = 1;

        if (text == null) {
            result = 10002;
        } else {
            // 检查子集是否有误，有误则默认为B集。
            if (!checkRange(codeABC, 0x41, 0x43)) {
                codeABC = 0x42;
            }
            byte[] content;
            try {
                // Text is encoded with the inherited encoding field. If that charset is
                // unsupported, content becomes empty, which Code128 still accepts because its
                // range starts at 0.
                content = text.getBytes(encoding);
            } catch (UnsupportedEncodingException e) {
                DSLogUtils.SetDsLog("printCode128 转码错误,encoding:" + text);
                content = new byte[0];
            }
            // The 253-byte limit keeps the length byte within 255 once the two subset bytes are
            // added.
            if (!checkRange(content.length, 0, 253)) {
                result = 10002;
            } else {
                // The length sent counts the 0x7b marker and the subset byte as well as the text.
                // For example, "ABC" in subset B gives 5, so the header is 1d 6b 49 05 7b 42 and
                // is followed by the three text bytes.
                int dataLenth = content.length + 2;
                byte[] head = new byte[]{0x1d, 0x6b, 0x49, (byte) dataLenth, 0x7b, (byte) codeABC,};

                // The header and data go out in two writes; if the header write fails, the data is
                // not sent.
                result = (sendBytes(head) && sendBytes(content)) ? 1 : 10001;
            }
        }
        DSLogUtils.SetDsLog("printCode128 退出 发送结果: " + ResultCode.getMessage(result));
        return result;
    }

    /**
     * 打印自定义条码Code39
     *
     * @param text 打印内容
     * @return {@link com.sybero.sdk.beans.ResultCode} 或具体返回值 1成功
     */
    public int printCode39(String text) {
        DSLogUtils.SetDsLog(String.format("printCode39 contnet:%s", text));

        int result = 1;

        if (text == null) {
            result = 10002;
        } else {
            byte[] content;
            try {
                content = text.getBytes(encoding);
            } catch (UnsupportedEncodingException e) {
                DSLogUtils.SetDsLog("printCode39 转码错误,encoding:" + text);
                content = new byte[0];
            }
            // An empty or unencodable string gives length 0 and returns 10002; a 12-character
            // ASCII string sends 1d 6b 45 0c and then its bytes.
            if (checkRange(content.length, 1, 255)) {
                byte dataLenth = (byte) content.length;
                byte[] head = new byte[]{0x1d, 0x6b, 0x45, dataLenth};
                result = (sendBytes(head) && sendBytes(content)) ? 1 : 10001;
            } else {
                result = 10002;
            }
        }
        DSLogUtils.SetDsLog("printCode39 退出 发送结果: " + ResultCode.getMessage(result));

        return result;

    }

    /**
     * 打印自定义条码Code93
     *
     * @param text 打印内容
     * @return {@link com.sybero.sdk.beans.ResultCode} 或具体返回值 1成功
     */
    public int printCode93(String text) {
        DSLogUtils.SetDsLog(String.format("printCode93 content:%s", text));

        int result = 1;

        if (text == null) {
            result = 10002;
        } else {
            byte[] content;
            try {
                content = text.getBytes(encoding);
            } catch (UnsupportedEncodingException e) {
                DSLogUtils.SetDsLog("printCode93 转码错误,encoding:" + text);
                content = new byte[0];
            }
            // Code93 - H 长度 1 - 255
            if (checkRange(content.length, 1, 255)) {

                byte dataLenth = (byte) content.length;
                byte[] head = new byte[]{0x1d, 0x6b, 0x48, dataLenth};
                result = (sendBytes(head) && sendBytes(content)) ? 1 : 10001;
            } else {
                result = 10002;
            }
        }

        DSLogUtils.SetDsLog("printCode93 退出 发送结果: " + ResultCode.getMessage(result));

        return result;
    }

    /**
     * 打印自定义条码EAN13
     *
     * @param text 打印内容
     * @return {@link com.sybero.sdk.beans.ResultCode} 或具体返回值 1成功
     */
    public int printCodeEAN13(String text) {
        DSLogUtils.SetDsLog(String.format("printCodeEAN13 content:%s", text));

        int result = 1;

        if (text == null) {
            result = 10002;
        } else {
            byte[] content;
            try {
                content = text.getBytes(encoding);
            } catch (UnsupportedEncodingException e) {
                DSLogUtils.SetDsLog("printCodeEAN13 转码错误,encoding:" + text);
                content = new byte[0];
            }

            // The length byte is the low 8 bits of the encoded length. For example, 13 ASCII
            // digits give 0x0d, and the header becomes 1d 6b 43 0d.
            byte dataLenth = (byte) content.length;
            byte[] head = new byte[]{0x1d, 0x6b, 0x43, dataLenth};
            result = (sendBytes(head) && sendBytes(content)) ? 1 : 10001;
        }

        DSLogUtils.SetDsLog("printCodeEAN13 退出 发送结果: " + ResultCode.getMessage(result));
        return result;

    }

    /**
     * 打印自定义条码UPCA
     *
     * @param text 打印内容
     * @return {@link com.sybero.sdk.beans.ResultCode} 或具体返回值 1成功
     */
    public int printCodeUPCA(String text) {
        DSLogUtils.SetDsLog(String.format("printCodeUPCA content:%s", text));

        int result = 1;

        if (text == null) {
            result = 10002;
        } else {
            byte[] content;
            try {
                content = text.getBytes(encoding);
            } catch (UnsupportedEncodingException e) {
                DSLogUtils.SetDsLog("printCodeUPCA 转码错误,encoding:" + text);
                content = new byte[0];
            }

            // UPC-A uses barcode type 0x41 with the same length-then-data layout; 11 ASCII digits
            // give a length byte of 0x0b.
            byte dataLenth = (byte) content.length;
            byte[] head = new byte[]{0x1d, 0x6b, 0x41, dataLenth};
            result = (sendBytes(head) && sendBytes(content)) ? 1 : 10001;
        }
        DSLogUtils.SetDsLog("printCodeUPCA 退出 发送结果: " + ResultCode.getMessage(result));
        return result;
    }

    /**
     * 走纸
     *
     * @param n 走纸距离，超过255时分多次发送
     * @return {@link com.sybero.sdk.beans.ResultCode} 或具体返回值 1成功
     */
    public int printFeed(int n) {
        DSLogUtils.SetDsLog(String.format("printFeed n:%d", n));

        int round;
        int remainder;
        int result = 0;
        // Any non-negative distance is accepted. It is split into full 255-unit ESC J commands
        // plus one final command for the remainder.
        if (checkRange(n, 0, Integer.MAX_VALUE)) {
            // For example, n = 600 gives round 2 and remainder 90, so two commands with 0xff are
            // sent and then one with 90. For n = 510 the final command carries 0, and n = 0 sends
            // only that command.
            round = n / 255;
            remainder = n % 255;
            byte[] command = new byte[]{0x1b, 0x4a, (byte) 0xff};
            for (int i = 0; i < round; i++) {
                result = sendBytes(command) ? 1 : 10001;
                // The loop stops at the first failed write, so the paper may already have moved
                // part of the distance when 10001 is returned.
                if (result != 1) {
                    return result;
                }
            }
            command[2] = (byte) remainder;
            result = sendBytes(command) ? 1 : 10001;
        } else {
            result = 10002;
        }
        DSLogUtils.SetDsLog("printFeed 退出 发送结果:" + result + " " + ResultCode.getMessage(result));
        return result;
    }

    /**
     * 按照行数走纸
     *
     * @param n 1.空行数量
     * @return {@link com.sybero.sdk.beans.ResultCode} 或具体返回值 1成功
     */
    public int printFeedLines(int n) {
        DSLogUtils.SetDsLog(String.format("printFeedLines n:%d", n));

        int result = 1;
        // ESC d takes one byte, so only 0-255 lines can be fed in one call; there is no splitting
        // as in printFeed.
        if (checkRange(n, 0, 255)) {
            byte[] command = new byte[]{0x1b, 0x64, (byte) n};
            result = sendBytes(command) ? 1 : 10001;

        } else {
            result = 10002;
        }
        DSLogUtils.SetDsLog("printFeedLines 退出 发送结果: " + ResultCode.getMessage(result));

        return result;
    }

    /**
     * 换行
     *
     * @return true为成功 false为失败
     */
    public boolean printLineFeed() {
        DSLogUtils.SetDsLog("printLineFeed ");
        boolean result = sendBytes(new byte[]{});
        DSLogUtils.SetDsLog("printLineFeed 退出 发送结果:" + result);

        return result;
    }

    /**
     * 执行走纸，连续打印标签
     *
     * @return true为成功 false为失败
     */
    public boolean printNextLabel() {
        DSLogUtils.SetDsLog("printNextLabel ");
        boolean result = sendBytes(new byte[]{});
        DSLogUtils.SetDsLog("printNextLabel 退出 发送结果:" + result);

        return result;
    }

    /**
     * printQRCode
     * <p>
     * 打印QRcode二维码
     *
     * @param text 打印二维码的内容
     * @return {@link com.sybero.sdk.beans.ResultCode} 或具体返回值 1成功
     */
    public int printQRCode(String text) {

        DSLogUtils.SetDsLog(String.format("printQRCode content:%s", text));

        int result;

        if (text == null) {
            result = 10002;
        } else {
            // The result starts at 10001 so that an encoding failure in the catch block reports a
            // send failure rather than success.
            result = 10001;
            try {
                // QR data is always encoded as UTF-8, whatever encoding is used for text and other
                // barcodes.
                byte[] content = text.getBytes("UTF-8");

                // Lengths of 1 to 7089 bytes are accepted; an empty string returns 10002.
                if (checkRange(content.length, 1, 7089)) {

                    int cl = (content.length) + 3;

                    byte[] SetQRCode = new byte[]{};
                    byte[] PrintQRCode = new byte[]{};

                    // The data is only sent if the setup write succeeded, and the print command
                    // only if both earlier writes succeeded, because && short-circuits.
                    boolean setQRcode = sendBytes(SetQRCode) && sendBytes(content);
                    if (setQRcode && sendBytes(PrintQRCode)) {
                        result = 1;
                    }

                } else {

                    result = 10002;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        DSLogUtils.SetDsLog("printQRCode 退出 发送结果: " + ResultCode.getMessage(result));

        return result;
    }


    /**
     * printQRCodeSetting
     * <p>
     * 二维码相关可选参数设置
     *
     * @param model  二维码模式1 49  二维码模式2 50
     * @param size   二维码Size（1-16）
     * @param ECCLev 二维码纠错等级 L 48 M 49 Q 50 H 51
     * @return {@link com.sybero.sdk.beans.ResultCode} 或具体返回值 1成功
     */
    public int printQRCodeSetting(byte model, int size, byte ECCLev) {
        DSLogUtils.SetDsLog(String.format("printQRCodeSetting QRModel,size,level:%d,%d,%d", model, size, ECCLev));

        int resultModel;
        // The model is checked only against the ASCII forms '1' and '2' (0x31, 0x32), so passing 1
        // or 2 fails with 10002.
        if (checkRange(model, 0x31, 0x32)) {
            resultModel = sendBytes(new byte[]{}) ? 1 : 10001;
        } else {
            resultModel = 10002;
        }

        int resultSize;
        // All three settings are checked and sent independently; a bad model does not stop the
        // size or level from being sent.
        if (checkRange(size, 1, 16)) {
            resultSize = sendBytes(new byte[]{}) ? 1 : 10001;
        } else {
            resultSize = 10002;
        }


        int resultLevel;
        if (checkRange(ECCLev, 0x30, 0x33)) {
            resultLevel = sendBytes(new byte[]{}) ? 1 : 10001;
        } else {
            resultLevel = 10002;
        }

        // Any failed part, including an out-of-range one, makes the overall result 10001 rather
        // than 10002; the separate codes appear only in the log that follows.
        int result = resultModel == 1 && resultSize == 1 && resultLevel == 1 ? 1 : 10001;
        DSLogUtils.SetDsLog("printQRCodeSetting 退出 个别发送结果:QRModel-" + ResultCode.getMessage(resultModel)
                + ",QRSize-" + ResultCode.getMessage(resultSize)
                + ",QRLevel-" + ResultCode.getMessage(resultLevel));
        DSLogUtils.SetDsLog("printQRCodeSetting 退出 总发送结果: " + ResultCode.getMessage(result));
        return result;
    }

    /**
     * 打印内容
     *
     * @param text 打印内容
     * @return true为成功 false为失败
     */
    public boolean printText(String text) {
        DSLogUtils.SetDsLog("printText text:" + text);
        byte[] content;
        try {
            // text must not be null: unlike the barcode methods there is no null check, so the
            // getBytes call would throw.
            content = text.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            DSLogUtils.SetDsLog("printText 转码错误,encoding:" + text);
            content = new byte[0];
        }

        boolean result = sendBytes(content, false);
        DSLogUtils.SetDsLog("printText 退出 发送结果:" + result);

        return result;
    }

    /**
     * 设置绝对打印位置
     *
     * @param n 1.打印绝对位置
     * @return {@link com.sybero.sdk.beans.ResultCode} 或具体返回值 1成功
     */
    public int setAbsolutePosition(int n) {
        DSLogUtils.SetDsLog(String.format("setAbsolutePosition n:%d", n));
        int result;
        if (checkRange(n, 0, 65535)) {
            // The position goes out little-endian. For example, n = 300 is sent as 2c 01 after 1b
            // 24.
            byte[] command = new byte[]{0x1b, 0x24, (byte) (n & 0xff), (byte) ((n >> 8) & 0xff)};
            result = sendBytes(command) ? 1 : 10001;
        } else {
            result = 10002;
        }
        DSLogUtils.SetDsLog("setAbsolutePosition 退出 发送结果: " + ResultCode.getMessage(result));
        return result;
    }

    /**
     * 设置打印字体
     *
     * @param n 0,48是标准字体 1,49是字体B
     * @return {@link com.sybero.sdk.beans.ResultCode} 或具体返回值 1成功
     */
    public int setCharacterFont(byte n) {
        DSLogUtils.SetDsLog("setCharacterFont type:" + n);
        int result = 1;
        // 0/'0' selects the standard font and 1/'1' font B; the value is sent unchanged in ESC M.
        if (checkRange(n, 0, 1) || checkRange(n, 0x30, 0x31)) {
            result = sendBytes(new byte[]{0x1b, 0x4d, n}) ? 1 : 10001;
        } else {
            result = 10002;
        }
        DSLogUtils.SetDsLog("setCharacterFont 退出 发送结果: " + ResultCode.getMessage(result));
        return result;
    }

    /**
     * 设置字符打印模式
     *
     * @return true为成功 false为失败
     */
    public boolean setCharacterMode(boolean isDoubleWidth, boolean isDoubleHeight, boolean isUnderline) {

        DSLogUtils.SetDsLog(String.format("setPrintMode isDoubleWidth,isDoubleHeight,isUnderLine:%b,%b,%b", isDoubleHeight, isDoubleWidth, isUnderline));

        // Double height sets bit 0x10 and double width sets bit 0x20, so both together give 0x30;
        // isUnderline does not add a bit.
        byte cmdByte = 0;
        if (isDoubleHeight) {
            cmdByte = 0x10;
        }
        if (isDoubleWidth) {
            cmdByte = (byte) (cmdByte | 0x20);
        }
        boolean result = sendBytes(new byte[]{});
        DSLogUtils.SetDsLog("setKanjiPrintMode 退出 发送结果:" + result);

        return result;
    }

    /**
     * 设置字符大小
     *
     * @param widthZoom  宽度倍数 0-7
     * @param heightZoom 高度倍数 0-7
     * @return {@link com.sybero.sdk.beans.ResultCode} 或具体返回值 1成功
     */
    public int setCharacterSize(int widthZoom, int heightZoom) {

        DSLogUtils.SetDsLog(String.format("setCharacterSize width , height:%d,%d", widthZoom, heightZoom));

        int result;
        if (checkRange(widthZoom, 0, 7) && checkRange(heightZoom, 0, 7)) {
            // The width multiplier goes in the high nibble and the height multiplier in the low
            // nibble. For example, width 1 and height 2 give 0x12, and 7 and 7 give 0x77.
            byte mode = (byte) (widthZoom << 4 | heightZoom);
            byte[] command = new byte[]{0x1d, 0x21, mode};
            result = sendBytes(command) ? 1 : 10001;
        } else {
            result = 10002;
        }
        DSLogUtils.SetDsLog("setCharacterSize 退出 发送结果: " + ResultCode.getMessage(result));
        return result;
    }

    /**
     * 粗体模式
     *
     * @param bold 是否粗体
     * @return true为成功 false为失败
     */
    public boolean setEmphasizedMode(boolean bold) {
        DSLogUtils.SetDsLog("setEmphasizedMode isOpen:" + bold);
        boolean result = sendBytes(new byte[]{});
        DSLogUtils.SetDsLog("setEmphasizedMode 退出 发送结果:" + result);

        return result;
    }

    /**
     * 设置灰度阀值
     *
     * @param g 阙值 0-255
     */
    public void setGray(int g) {
        // The value is stored without a range check; a threshold above 255 makes every pixel
        // print, and one at or below 0 makes none print.
        Gray = g;
    }

    /**
     * 设置国际字符
     *
     * @param n 国际字符集 0-15
     * @return {@link com.sybero.sdk.beans.ResultCode} 或具体返回值 1成功
     */
    public int setInternationalCharacter(int n) {
        DSLogUtils.SetDsLog(String.format("setInternationalCharacter n:%d", n));
        int result;

        // Character sets 0-15 are sent unchanged as the n byte of ESC R.
        if (checkRange(n, 0, 15)) {
            byte[] command = new byte[]{0x1b, 0x52, (byte) n};
            result = sendBytes(command) ? 1 : 10001;
        } else {
            result = 10002;
        }
        DSLogUtils.SetDsLog("setInternationalCharacter 退出 发送结果: " + ResultCode.getMessage(result));

        return result;
    }

    /**
     * 设置对齐方式
     *
     * @param n 1.对齐方式
     * @return {@link com.sybero.sdk.beans.ResultCode} 或具体返回值 1成功
     */
    public int setJustification(byte n) {
        DSLogUtils.SetDsLog("setJustification type:" + n);
        int result;

        // Values 0-2 and their ASCII forms '0'-'2' are accepted; the value is passed on unchanged
        // in ESC a.
        if (checkRange(n, 0, 2) || checkRange(n, 0x30, 0x32)) {
            result = sendBytes(new byte[]{0x1b, 0x61, n}) ? 1 : 10001;
        } else {
            result = 10002;
        }
        DSLogUtils.SetDsLog("setJustification 退出 发送结果:" + result + " " + ResultCode.getMessage(result));

        return result;
    }

    /**
     * 进入中文状态
     *
     * @return true为成功 false为失败
     */
    public boolean setKanjiMode() {
        DSLogUtils.SetDsLog("");
        boolean result = sendBytes(new byte[]{});
        DSLogUtils.SetDsLog("" + result);

        return result;
    }

    /**
     * 设置中文打印模式
     *
     * @param isDoubleWidth  是否倍宽
     * @param isDoubleHeigth 是否倍高
     * @param isUnderline    是否下划线
     * @return true为成功 false为失败
     */
    public boolean setKanjiPrintMode(boolean isDoubleWidth, boolean isDoubleHeigth, boolean isUnderline) {

        DSLogUtils.SetDsLog(String.format("setKanjiPrintMode isDoubleWidth,isDoubleHeight,isUnderLine:%b,%b,%b", isDoubleWidth, isDoubleHeigth, isUnderline));

        byte model = 0;

        // Double width sets bit 0x04 and double height sets bit 0x08, so both give 0x0c.
        if (isDoubleWidth) {
            model = 0x04;
        }
        if (isDoubleHeigth) {
            model = (byte) (model | 0x08);
        }

        boolean result = sendBytes(new byte[]{});
        DSLogUtils.SetDsLog("setKanjiPrintMode 退出 发送结果:" + result);
        return result;
    }

    /**
     * 设置中文四倍放大
     *
     * @param enabled 是否四倍放大
     * @return true为成功 false为失败
     */
    public boolean setKanjiQuadrupleSize(boolean enabled) {
        DSLogUtils.SetDsLog(String.format("setKanjiQuadrupleSize isOpen:%b", enabled));
        boolean result = sendBytes(new byte[]{});
        DSLogUtils.SetDsLog("setKanjiQuadrupleSize 退出 发送结果:" + result);
        return result;
    }

    /**
     * 设置中文字符的左右间距
     *
     * @param left  1.左 (0-255)
     * @param right 1.右 (0-255)
     * @return {@link com.sybero.sdk.beans.ResultCode} 或具体返回值 1成功
     */
    public int setKanjiSpacing(int left, int right) {
        DSLogUtils.SetDsLog(String.format("setKanjiSpacing left right:%d,%d", left, right));
        int result = 1;

        // Both spacings must fit in one byte each. For example, left 2 and right 4 send 1c 53 02
        // 04.
        if (checkRange(left, 0, 255) && checkRange(right, 0, 255)) {
            byte[] command = new byte[]{0x1c, 0x53, (byte) left, (byte) right};
            result = sendBytes(command) ? 1 : 10001;
        } else {
            result = 10002;
        }
        DSLogUtils.SetDsLog("setKanjiSpacing 退出 发送结果: " + ResultCode.getMessage(result));

        return result;
    }

    /**
     * 设置中文字符下划线模式
     *
     * @param n 48 取消中文字符下划线   49 下划线线宽为1点   50 下划线线宽为2点
     * @return {@link com.sybero.sdk.beans.ResultCode} 或具体返回值 1成功
     */
    public int setKanjiUnderLine(byte n) {
        DSLogUtils.SetDsLog("setKanjiUnderLine byte:" + n);
        int result = 1;

        // Only the ASCII forms 0x30-0x32 are accepted here, unlike setUnderlineMode, which also
        // takes 0-2.
        if (checkRange(n, 0x30, 0x32)) {
            byte[] command = new byte[]{0x1c, 0x2d, n,};
            result = sendBytes(command) ? 1 : 10001;
        } else {
            result = 10002;
        }

        DSLogUtils.SetDsLog("setKanjiUnderLine 退出 发送结果: " + ResultCode.getMessage(result));

        return result;

    }

    /**
     * 设置左边界距离
     *
     * @param nL 边界距离
     * @return true为成功 false为失败
     */
    public boolean setLeftMargin(int nL) {
        DSLogUtils.SetDsLog("setLeftMargin width:" + nL);
        boolean result = false;
        // The command is built before the range check, but it is sent only when nL is between 0
        // and 65535. For example, 40 is sent as 1d 4c 28 00.
        byte[] bb = new byte[]{0x1D, 0x4c, (byte) nL, (byte) (nL >> 8)};
        if (checkRange(nL, 0, 65535)) {
            result = sendBytes(bb);
        }
        DSLogUtils.SetDsLog("setLeftMargin 退出 发送结果:" + result);

        return result;
    }

    /**
     * 设置行间距
     *
     * @param n 1.行间距
     * @return {@link com.sybero.sdk.beans.ResultCode} 或具体返回值 1成功
     */
    public int setLineSpacing(int n) {
        DSLogUtils.SetDsLog("setLineSpacing n:" + n);
        int result = 1;
        if (checkRange(n, 0, 255)) {
            byte[] command = new byte[]{0x1b, 0x33, (byte) n,};
            result = sendBytes(command) ? 1 : 10001;
        } else {
            result = 10002;
        }
        DSLogUtils.SetDsLog("setLineSpacing 退出 发送结果:" + result);

        return result;
    }

    /**
     * 设置移动单位
     *
     * @param x 1.设备移动单位(0-255)
     * @param y 2.分辨率
     * @return {@link com.sybero.sdk.beans.ResultCode} 或具体返回值 1成功
     */
    public int setMotionUnit(int x, int y) {
        DSLogUtils.SetDsLog(String.format("setMotionUnit x,y:%d", x, y));
        int result = 1;
        // Both units must fit in one byte; they are sent in order x then y after GS P.
        if (checkRange(x, 0, 255) && checkRange(y, 0, 255)) {
            byte[] command = new byte[]{0x1d, 0x50, (byte) x, (byte) y,};
            result = sendBytes(command) ? 1 : 10001;
        } else {
            result = 10002;
        }
        DSLogUtils.SetDsLog("setMotionUnit 退出 发送结果: " + ResultCode.getMessage(result));

        return result;
    }

    /**
     * 只在页模式下有效
     * 设置打印方向
     *
     * @param n 0 48 从左到右，从上到下  1 49 从下到上，从右到左  2 50 从上到下，从右到左  3 51 从下到上，从左到右
     * @return true为成功 false为失败
     */
    public boolean setPageModePrintDirection(int n) {
        DSLogUtils.SetDsLog("setPageModePrintDirection n:" + n);
        boolean result = false;
        // Both numeric 0-3 and ASCII '0'-'3' are accepted. An invalid value returns false straight
        // away, without the exit log.
        if (checkRange(n, 0, 3) || checkRange(n, 0x30, 0x33)) {
            byte dir = (byte) n;
            result = sendBytes(new byte[]{0x1b, 0x54, dir,});
        } else {
            DSLogUtils.SetDsLog("setPageModePrintDirection 参数错误: " + n);

            return result;
        }
        DSLogUtils.SetDsLog("setPageModePrintDirection 退出 发送结果:" + result);

        return result;
    }

    /* 只在页模式下有效
     * 设置打印区域
     *
     * @param : xL  设置打印区域的左上角X坐标
     *          yL  设置打印区域的左上角Y坐标
     *          dxL 设置打印区域的宽度
     *          dyL 设置打印区域的高度
     * @return true为成功 false为失败
     */
    public boolean setPageModePrtArea(int xL, int yL, int dxL, int dyL) {
        DSLogUtils.SetDsLog(String.format("setPageModePrintArea x0,y0,width,height:%d,%d,%d,%d", xL, yL, dxL, dyL));
        boolean result = false;
        // The origin may be 0, but the width and height must be at least 1. Every value must fit
        // in 16 bits.
        if (checkRange(xL, 0, 65535) && checkRange(yL, 0, 65535)
                && checkRange(dxL, 1, 65535) && checkRange(dyL, 1, 65535)) {
            result = sendBytes(new byte[]{});
        } else {
            DSLogUtils.SetDsLog("setPageModePrintArea 参数错误");

            return result;
        }
        DSLogUtils.SetDsLog("setPageModePrintArea 退出 发送结果:" + result);

        return result;
    }

    /**
     * 设置打印区域
     *
     * @param width 可打印区域宽度
     * @return {@link com.sybero.sdk.beans.ResultCode} 或具体返回值 1成功
     */
    public int setPrintAreaWidth(int width) {
        DSLogUtils.SetDsLog("setPrintAreaWidth width:" + width);
        int result = 1;
        // The width is encoded as low byte then high byte. For example, 576 becomes 40 02; the
        // command is sent only if width is between 0 and 65535.
        byte[] command = new byte[]{0x1d, 0x57, (byte) (width & 255), (byte) (width >> 8 & 255)};
        if (checkRange(width, 0, 65535)) {
            result = sendBytes(command) ? 1 : 10001;
        } else {
            result = 10002;
        }
        DSLogUtils.SetDsLog("setPrintAreaWidth 退出 发送结果: " + ResultCode.getMessage(result));

        return result;
    }

    /**
     * 设置相对打印位置
     *
     * @param n 打印位置
     * @return {@link com.sybero.sdk.beans.ResultCode} 或具体返回值 1成功
     */
    public int setRelativePosition(int n) {
        DSLogUtils.SetDsLog(String.format("setRelativePosition n:%d", n));
        int result;

        // The offset is a signed 16-bit value sent little-endian in two's complement. For example,
        // -1 becomes ff ff, and -256 becomes 00 ff.
        if (checkRange(n, -32768, 32767)) {
            byte[] command = new byte[]{0x1b, 0x5c, (byte) (n & 0xff), (byte) ((n >> 8) & 0xff)};
            result = sendBytes(command) ? 1 : 10001;
        } else {
            result = 10002;
        }

        DSLogUtils.SetDsLog("setRelativePosition 退出 发送结果: " + ResultCode.getMessage(result));
        return result;
    }

    public boolean setSmoothingMode(boolean isOpen) {
        DSLogUtils.SetDsLog(String.format("setSmoothingMode isOpen:%b", isOpen));
        boolean result = sendBytes(new byte[]{});
        DSLogUtils.SetDsLog("setSmoothingMode 退出 发送结果:" + result);

        return result;
    }

    /**
     * 设置字符间距
     *
     * @param n 1.间距
     * @return {@link com.sybero.sdk.beans.ResultCode} 或具体返回值 1成功
     */
    public int setSpacing(int n) {
        DSLogUtils.SetDsLog("setSpacing n:" + n);
        int result = 1;

        // Right-side character spacing must fit in one byte for ESC SP.
        if (checkRange(n, 0, 255)) {
            byte[] command = new byte[]{0x1b, 0x20, (byte) n};
            result = sendBytes(command) ? 1 : 10001;
        } else {
            result = 10002;
        }

        DSLogUtils.SetDsLog("setSpacing 退出 发送结果: " + ResultCode.getMessage(result));

        return result;
    }

    /**
     * 设置默认行间距
     *
     * @return true为成功 false为失败
     */
    public boolean setToDefaultLineSpacing() {
        DSLogUtils.SetDsLog("setToDefaultLineSpacing ");
        boolean result = sendBytes(new byte[]{});
        DSLogUtils.SetDsLog("setToDefaultLineSpacing 退出 发送结果:" + result);

        return result;
    }

    /**
     * 设置下划线模式
     *
     * @param type 0 普通模式 1 下划线一点粗 2 下划线两点粗
     * @return {@link com.sybero.sdk.beans.ResultCode} 或具体返回值 1成功
     */
    public int setUnderlineMode(byte type) {
        DSLogUtils.SetDsLog(String.format("setUnderlineMode type:%d", type));
        int result = 1;
        // 0-2 and their ASCII forms '0'-'2' are accepted; the byte is passed on unchanged in ESC
        // -.
        if (checkRange(type, 0, 2) || checkRange(type, 0x30, 0x32)) {
            result = sendBytes(new byte[]{0x1b, 0x2d, type}) ? 1 : 10001;
        } else {
            result = 10002;
        }
        DSLogUtils.SetDsLog("setUnderlineMode 退出 发送结果: " + ResultCode.getMessage(result));

        return result;
    }

    /**
     * 设置绝对垂直打印位置
     *
     * @param n 垂直打印位置
     * @return {@link com.sybero.sdk.beans.ResultCode} 或具体返回值 1成功
     */
    public int setVerticalPosition(int n) {
        DSLogUtils.SetDsLog(String.format("setVerticalPosition n:%d", n));
        int result;

        if (checkRange(n, 0, 65535)) {
            // The vertical position uses the same little-endian layout as setAbsolutePosition, but
            // with GS $.
            byte[] command = new byte[]{0x1d, 0x24, (byte) (n & 0xff), (byte) ((n >> 8) & 0xff)};
            result = sendBytes(command) ? 1 : 10001;
        } else {
            result = 10002;
        }

        DSLogUtils.SetDsLog("setVerticalPosition 退出 发送结果: " + ResultCode.getMessage(result));
        return result;
    }

    /**
     * 设置相对垂直打印位置
     *
     * @param n 1.垂直打印位置
     * @return {@link com.sybero.sdk.beans.ResultCode} 或具体返回值 1成功
     */
    public int setVerticalRelative(int n) {
        DSLogUtils.SetDsLog(String.format("setVerticalRelative n:%d", n));
        int result;
        // Only non-negative offsets are accepted here, unlike setRelativePosition, which takes
        // negative values as well.
        if (checkRange(n, 0, 65535)) {
            byte[] command = new byte[]{0x1d, 0x5c, (byte) (n & 0xff), (byte) ((n >> 8) & 0xff),};
            result = sendBytes(command) ? 1 : 10001;
        } else {
            result = 10002;
        }
        DSLogUtils.SetDsLog("setVerticalRelative 退出 发送结果: " + ResultCode.getMessage(result));

        return result;
    }

    public boolean setWhiteBlackReverse(boolean isOpen) {
        DSLogUtils.SetDsLog(String.format("setWhiteBlackReverse isOpen:%b", isOpen));
        boolean result = sendBytes(new byte[]{});
        DSLogUtils.SetDsLog("setWhiteBlackReverse 退出 发送结果:" + result);
        return result;
    }

    /**
     * 打印图片（供私有方法使用)
     *
     * @param bmp         需要打印的图片
     * @param x           X轴
     * @param y           Y轴
     * @param imgMaxWidth 图片最大宽度
     * @param imgMaxHight 图片最大高度
     * @param isCompress  是否压缩
     * @return {@link com.sybero.sdk.beans.ResultCode} 或具体返回值 1成功
     */
    private int printBitmap(Bitmap bmp, int x, int y, int imgMaxWidth, int imgMaxHight, boolean isCompress) {

        return printBitmap(bmp, x, y, imgMaxWidth, imgMaxHight, isCompress, 0);
    }

    /**
     * 打印图片（供私有方法使用)
     *
     * @param bmp                 需要打印的图片
     * @param x                   X轴
     * @param y                   Y轴
     * @param imgMaxWidth         图片最大宽度
     * @param imgMaxHight         图片最大高度
     * @param isCompress          是否压缩
     * @param compressCommandType 压缩命令类型
     *                            0：命令头只带压缩后长度
     *                            1：命令头带压缩后长度和压缩前长度
     * @return {@link com.sybero.sdk.beans.ResultCode} 或具体返回值 1成功
     */
    private int printBitmap(Bitmap bmp, int x, int y, int imgMaxWidth, int imgMaxHight, boolean isCompress, int compressCommandType) {
        DSLogUtils.SetDsLog(String.format("printBitmap bitmap,x,y,MaxWidth,MaxHeight,isCompress,compressCommandType:%s,%d,%d,%d,%d,%b,%d", bmp == null ? "" : "", x, y, imgMaxWidth, imgMaxHight, isCompress, compressCommandType));

        // The paper first feeds y units through printFeed, so y is a distance from the current
        // position. A feed failure returns before any image data is sent.
        int result = printFeed(y);
        if (result != 1) //走纸到位置
        {
            DSLogUtils.SetDsLog("printBitmap 退出 发送结果:" + result + " " + ResultCode.getMessage(result));
            return result;
        }

        // The compressor is created lazily on the first compressed part and then reused for the
        // rest of the parts in this call.
        LZONative lzo = null;

        // DSImageUtil splits the bitmap into parts within the given maximum width and height,
        // using the current Gray threshold. Each part has its own width, height and dot data.
        for (DSSegmentsImagePart dsSegmentsImagePart : DSImageUtil.getSegmentsImagePartList(bmp, imgMaxWidth, imgMaxHight, getGray(), 1, false)) {
            // Every part is placed at horizontal position x before its data is sent, so all parts
            // line up at the same left edge.
            result = setAbsolutePosition(x);//设置打印位置
            if (result != 1) {
                DSLogUtils.SetDsLog("printBitmap 退出 发送结果:" + result + " " + ResultCode.getMessage(result));
                return result;
            }
            int sendLength = dsSegmentsImagePart.data.length;
            //压缩
            if (isCompress) {
                if (lzo == null) {
                    lzo = new LZONative();
                }
                // If the native LZO library failed to initialise, the call returns 10003 without
                // sending the current part.
                boolean isLzoInitOk = lzo.isLzoInitOk();
                if (!isLzoInitOk) {
                    //报错
                    Log.e(TAG, "printBitmap: lzoInitFail!");
                    result = 10003;
                    DSLogUtils.SetDsLog("printBitmap 退出 发送结果:" + result + " " + ResultCode.getMessage(result));
                    return result;
                }
                byte[] dst;
                // The buffer to compress is a 4-byte header followed by the part's data. The
                // header holds the width and then the height, each as a little-endian 16-bit
                // value.
                byte[] info = new byte[4 + dsSegmentsImagePart.data.length]; // 保存压缩信息，高、宽。
                //宽
                info[0] = (byte) (dsSegmentsImagePart.width & 0xFF);
                info[1] = (byte) ((dsSegmentsImagePart.width >> 8) & 0xFF);
                //高
                info[2] = (byte) (dsSegmentsImagePart.height & 0xFF);
                info[3] = (byte) ((dsSegmentsImagePart.height >> 8) & 0xFF);

                System.arraycopy(dsSegmentsImagePart.data, 0, info, 4, dsSegmentsImagePart.data.length);

                // Only the width/height header and the dot data are compressed; the command header
                // built next is sent uncompressed.
                dst = lzo.lzo1x_1_compress(info, info.length); // 对输入数据进行压缩
                DSLogUtils.SetDsLog("dst:" + DSDataUtils.bytesToHexString(dst));
                byte[] commandBytes;
                // Type 0 gives a 7-byte header: 10 ff 00 and then the compressed length as a
                // 4-byte little-endian value. For example, 1000 compressed bytes give e8 03 00 00.
                if (compressCommandType == 0) {
                    commandBytes = new byte[]{0x10, (byte) 0xFF, 0x00, 0x00, 0x00, 0x00, 0x00,};//Tab
                    //图片压缩长度赋值 : dst.length 数组长度
                    commandBytes[3] = (byte) (dst.length & 0xFF);
                    commandBytes[4] = (byte) ((dst.length >> 8) & 0xFF);
                    commandBytes[5] = (byte) ((dst.length >> 16) & 0xFF);
                    commandBytes[6] = (byte) ((dst.length >> 24) & 0xFF);
                } else {
                    // Any type other than 0 gives this 11-byte form. It adds the length of the
                    // uncompressed dot data, which does not count the 4-byte width/height header.
                    commandBytes = new byte[]{0x10, (byte) 0xFF, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,};//Tab
                    //图片压缩长度赋值 : dst.length 数组长度
                    commandBytes[3] = (byte) (dst.length & 0xFF);
                    commandBytes[4] = (byte) ((dst.length >> 8) & 0xFF);
                    commandBytes[5] = (byte) ((dst.length >> 16) & 0xFF);
                    commandBytes[6] = (byte) ((dst.length >> 24) & 0xFF);
                    // 数组压缩前 长度
                    commandBytes[7] = (byte) (dsSegmentsImagePart.data.length & 0xFF);
                    commandBytes[8] = (byte) ((dsSegmentsImagePart.data.length >> 8) & 0xFF);
                    commandBytes[9] = (byte) ((dsSegmentsImagePart.data.length >> 16) & 0xFF);
                    commandBytes[10] = (byte) ((dsSegmentsImagePart.data.length >> 24) & 0xFF);
                }


                // The command header and the compressed data are written separately. The first
                // failed write ends the loop with 10001, leaving later parts unprinted.
                if (sendBytes(commandBytes) && sendBytes(dst)) {
                    result = 1;
                } else {
                    result = 10001;
                    break;
                }
            } else//不压缩
            {
                byte[] TAB = {};

                // Bytes 4-7 of the raw header hold the width and height, each as a little-endian
                // 16-bit value.
                TAB[4] = (byte) (dsSegmentsImagePart.width & 0xFF);
                TAB[5] = (byte) ((dsSegmentsImagePart.width >> 8) & 0xFF);
                TAB[6] = (byte) (dsSegmentsImagePart.height & 0xFF);
                TAB[7] = (byte) ((dsSegmentsImagePart.height >> 8) & 0xFF);

                Log.i(TAG, "" + Arrays.toString(TAB));

                if (sendBytes(TAB) && sendBytes(dsSegmentsImagePart.data)) {
                    result = 1;
                } else {
                    result = 10001;
                    break;
                }
            }
        }

        // If the image yields no parts, result still holds the 1 returned by printFeed, so the
        // call reports success.
        DSLogUtils.SetDsLog("printBitmap 退出 发送结果:" + result + " " + ResultCode.getMessage(result));
        return result;
    }

    /**
     * 打印文本
     *
     * @param text 文本内容
     * @param x    X轴
     * @param y    Y轴
     * @return true为成功 false为失败
     */
    public boolean printText(String text, int x, int y) {
        DSLogUtils.SetDsLog(String.format("printText text,x,y:%s,%d,%d", text, x, y));
        boolean result;
        // Each step runs only if the one before succeeded: feed, then position, then text.
        result = printFeed(y) == 1;
        result = result && setAbsolutePosition(x) == 1 && printText(text);
        DSLogUtils.SetDsLog("printText 退出 发送结果:" + result);

        return result;
    }

    /**
     * 初级图片打印(不压缩)
     *
     * @param bmp Bitmap对象
     * @param x   坐标轴
     * @param y   Y坐标
     * @return {@link com.sybero.sdk.beans.ResultCode} 或具体返回值 1成功
     */
    public int printBitmap(Bitmap bmp, int x, int y) {
        return printBitmap(bmp, x, y, false); // 默认不压缩
    }

    /**
     * 初级图片打印
     *
     * @param bmp        Bitmap对象
     * @param x          坐标轴
     * @param y          Y坐标
     * @param isCompress 是否和压缩
     * @return {@link com.sybero.sdk.beans.ResultCode} 或具体返回值 1成功
     */
    public int printBitmap(Bitmap bmp, int x, int y, boolean isCompress) {
        DSLogUtils.SetDsLog(String.format("printBitmap bitmap,x,y:%s,%d,%d,%b", bmp == null ? "" : "", x, y, isCompress));

        int result;
        long beginTIme = System.currentTimeMillis();
        // General bitmap printing allows parts up to 1680 dots wide and 1200 dots high. The
        // elapsed time in milliseconds goes to the Android log.
        result = printBitmap(bmp, x, y, 1680, 1200, isCompress);
        long endTime = System.currentTimeMillis();
        Log.i(TAG, "printBitmap: 用时" + (endTime - beginTIme) + "");
        DSLogUtils.SetDsLog("printBitmap 退出 发送结果: " + ResultCode.getMessage(result));

        return result;
    }

    /**
     * 初级图片打印
     *
     * @param bmp                 Bitmap对象
     * @param x                   坐标轴
     * @param y                   Y坐标
     * @param isCompress          是否和压缩
     * @param compressCommandType 压缩命令类型
     *                            0：命令头只带压缩后长度
     *                            1：命令头带压缩后长度和压缩前长度
     * @return {@link com.sybero.sdk.beans.ResultCode} 或具体返回值 1成功
     */
    public int printBitmap(Bitmap bmp, int x, int y, boolean isCompress, int compressCommandType) {
        DSLogUtils.SetDsLog(String.format("printBitmap bitmap,x,y:%s,%d,%d,%b,%d", bmp == null ? "" : "", x, y, isCompress, compressCommandType));
        int result;
        long beginTIme = System.currentTimeMillis();
        // This is the same as the four-argument overload, but it lets the caller pick the
        // compressed-header layout that the private printBitmap builds.
        result = printBitmap(bmp, x, y, 1680, 1200, isCompress, compressCommandType);
        long endTime = System.currentTimeMillis();
        Log.i(TAG, "printBitmap: 用时" + (endTime - beginTIme) + "");
        DSLogUtils.SetDsLog("printBitmap 退出 发送结果: " + ResultCode.getMessage(result));

        return result;
    }

    /**
     * 参数范围监测
     *
     * @param parameter 输入参数
     * @param min       最小边界
     * @param max       最大边界
     * @return true为成功 false为失败
     */
    public boolean checkRange(int parameter, int min, int max) {
        boolean result = false;
        // Both bounds are inclusive: checkRange(255, 0, 255) is true and checkRange(256, 0, 255)
        // is false.
        if (parameter >= min && parameter <= max) {
            result = true;
        }
        return result;
    }

    /**
     * 从nIdx起取8个像素，按灰度阀值转换成一个字节，高位在前
     *
     * @param st 未使用
     * @return 返回计算结果
     */
    private byte calculateChar(int[] pixelArray, int nIdx, int st) {
        byte bt = 0;
        boolean before;
        // Pixels fill the byte from bit 7 down to bit 0. For example, a dark pixel followed by
        // seven light ones gives 0x80.
        for (int i = 7; i >= 0; i--) {
            before = false;
            // Positions past the end of the array count as unprinted. If only three pixels remain
            // and all are dark, the byte is 0xe0.
            if (nIdx < pixelArray.length) {
                before = isPrintPoint(pixelArray[nIdx]) > 0;
            }
            if (before) {
                bt = (byte) (bt | (0x01 << i));
            }

            nIdx++;
        }
        return bt;
    }

    /**
     * 如果颜色亮度不小于设置的灰色阀值，返回0,否则1
     */
    private byte isPrintPoint(int color) {
        byte flag = 0;
        // Brightness is weighted as 0.3 red + 0.59 green + 0.11 blue, and the alpha byte is
        // ignored. Pure red 0xff0000 gives 76, and white gives 255.
        int c = (int) (((color & 0x00FF0000) >> 16) * 0.3 + ((color & 0x0000FF00) >> 8) * 0.59 + (color & 0x000000FF) * 0.11);

        // With the default threshold of 175, pure red (76) prints a dot and white (255) does not.
        if (c < Gray) {
            flag = 1;
        }
        return flag;
    }

}
