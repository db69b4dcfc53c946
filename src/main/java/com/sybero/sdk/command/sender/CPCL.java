/*
 * Turns label drawing calls into line-based text commands that each end in CR LF. Every overridden
 * method builds exactly one command string, hands it to the inherited sendString, and returns that
 * call's boolean unchanged. A label is opened by the "!" header from setLabelStart, filled by the
 * text, barcode, QR and bitmap commands, and closed by PRINT from setLabelEnd. Nothing in this
 * class enforces that order. The only mutable state is the Gray threshold, which decides how
 * printBitmap turns colour pixels into dots.
 */
package com.sybero.sdk.command.sender;

import android.graphics.Bitmap;

import com.sybero.sdk.connection.Pipe;
import com.sybero.sdk.utils.DSLogUtils;

import java.util.Locale;

/**
 * 标签打印机指令接口
 */

public final class CPCL extends CommandSender {

    public CPCL(Pipe pipe) {
        super(pipe);
    }


    /**
     * 二进制转字符串
     */
    private String byte2HexStr(byte[] b) {
        String stmp = "";
        StringBuilder sb = new StringBuilder("");
        for (byte value : b) {
            // Masking with 0xFF stops negative bytes from sign-extending, so -1 yields "ff"
            // instead of "ffffffff". One-digit values get a leading zero, so 10 gives "0a", which
            // the later uppercase step turns into "0A".
            stmp = Integer.toHexString(value & 0xFF);
            sb.append((stmp.length() == 1) ? "0" + stmp : stmp);
        }
        return sb.toString().toUpperCase().trim();
    }


    /**
     * Luminance cutoff on a 0–255 scale, used by isPrintPoint. Pixels darker than this value
     * become printed dots. setGray changes it for every later bitmap.
     */
    private int Gray = 128;

    public void setGray(int Gray) {
        this.Gray = Gray;
    }

    private byte calculateChar( Bitmap bitmap, int x, int y) {
        byte b;
        int i;
        b = 0;
        int j = 7;
        int w=bitmap.getWidth();
        for (int ci = j; ci >= 0; ci--, x++) {
            i = 0;
            if (x < w) {
                i = isPrintPoint(bitmap.getPixel(x, y));
            }
            b = (byte) (b | (i << ci));
        }
        return b;
    }
    /**
     * Luminance is computed as R*0.3 + G*0.59 + B*0.11, and alpha is ignored. Pure red gives 76,
     * which is below the default 128 and prints as 1. White gives 255 and prints as 0. A fully
     * transparent pixel whose RGB is black still counts as dark.
     */
    private byte isPrintPoint(int color) {
        return ((int) (((color & 0x00ff0000) >> 16) * 0.3 + ((color & 0x0000ff00) >> 8) * 0.59 + (color & 0x000000ff)* 0.11)) < Gray ? (byte) 1: (byte) 0;
    }

    /******************************************************
     *打印机操作
     ******************************************************/

    @Override
    public boolean formFeed() {
        DSLogUtils.SetDsLog("formFeed");
        boolean b = sendString("FORM\r\n");
        DSLogUtils.SetDsLog("formFeed 退出 发送结果:" + b);
        return b;
    }

    @Override
    public boolean printBitmap(int x, int y, Bitmap bitmap) {
        DSLogUtils.SetDsLog(String.format("printBitmap x,y,bitmap:%d,%d,%s", x, y, (bitmap==null?"[图像为空]":"正常")));

        // Bytes per row are rounded up so partial bytes are kept. For example, a width of 100
        // gives 12 with a remainder of 4, so each row uses 13 bytes.
        int width = bitmap.getWidth();
        int remainder = width % 8;
        int widthBytes = width / 8;
        if (remainder > 0) widthBytes = widthBytes + 1;
        int height=bitmap.getHeight();
            // The buffer is row-major, holding widthBytes bytes for each of the height rows, with
            // no padding between rows.
            byte[] prndata = new byte[widthBytes * height];

            int p = 0,i=0;
            for (int j = 0; j < height; j++) {
                int[] color = new int[width];
                // Pixels are read one row at a time into a width-sized array rather than fetching
                // the whole image at once.
                bitmap.getPixels(color, 0, width, 0, j, width, 1);

                // 循环每行所有位块
                int px = 0;
                for (i = 0; i < widthBytes; i++) {
                    byte bt = 0;
                    // The leftmost pixel goes into bit 7. Bits past the image width stay 0, so
                    // with a width of 100 the last byte of each row has only its top 4 bits set
                    // from pixels.
                    for (int ci = 7; ci >= 0; ci--, px++) {
                        if (px < width) {
                            bt |= isPrintPoint(color[px]) << ci;
                        }
                    }
                    prndata[p] = bt;
                    p = p + 1;
                }
            }
         // The EG line carries width in bytes, height in rows, the x,y position, then the bitmap
         // as hex text. The hex text doubles the payload, so a 13×50 buffer becomes 1300
         // characters.
         boolean b =sendString("EG " + widthBytes+" "+height+" "+x+" "+y+" "+byte2HexStr(prndata)+"\r\n");
        DSLogUtils.SetDsLog("打印图片数据 结果："+ b);
        DSLogUtils.SetDsLog("printBitmap 退出 发送结果:" + b);
        return b;
    }

    @Override
    public boolean printCode128(int x, int y, int width, int height, String barcode) {
        DSLogUtils.SetDsLog(String.format(Locale.US, "printCode128 x,y,width,height,data:%d,%d,%d,%d,%s", x, y, width, height, barcode));
        // A fixed 2 is always sent between the bar width and the height.
        boolean b = sendString("BARCODE " + "128" + " " + width + " " + 2 + " " + height + " " + x + " " + y + " " + barcode + "\r\n");
        DSLogUtils.SetDsLog("printCode128 退出 发送结果:" + b);
        return b;
    }

    @Override
    public boolean printCode128Setting(boolean isShowInfo, Integer type, Integer offset) {
        DSLogUtils.SetDsLog(String.format("printCode128Setting humanReadable,font,offset:%b,%d,%d", isShowInfo, type, offset));
        boolean b;
        // The font and offset are concatenated as Integer objects, so a null value is written into
        // the command as the text "null".
        if (isShowInfo) {
            b = sendString("BARCODE-TEXT " + type + " 0 " + offset + "\r\n");
        } else {
            b = sendString("BARCODE-TEXT OFF\r\n");
        }
        DSLogUtils.SetDsLog("printCode128Setting 退出 发送结果:" + b);
        return b;
    }

    @Override
    public boolean printQRCode(int x, int y, int extent, String qrLevel, String data) {
        DSLogUtils.SetDsLog(String.format("printQRCode x,y,size,error,data:%d,%d,%d,%s,%s", x, y, extent, qrLevel, data));
        // The QR header and the data line are sent together as one string. The data line follows
        // after the embedded CR LF.
        String cmd="BARCODE QR "+ x+" "+ y+" M 2 U "+ extent+"\r\n";
        // Switching on a String throws NullPointerException when qrLevel is null. Any unrecognised
        // level falls back to "M".
        switch (qrLevel){
            case "L":
                cmd+="L";
                break;
            case "M":
                cmd+="M";
                break;
            case "Q":
                cmd += "Q";
                break;
            case "H":
                cmd+="H";
                break;
            default:
                cmd+="M";
        }
        // The level letter is joined directly to "A," and the data, so level "Q" with data "abc"
        // produces the line "QA,abc", followed by ENDQR.
        cmd+="A,"+data+"\r\nENDQR\r\n";
        boolean b =sendString(cmd);
        DSLogUtils.SetDsLog("printQRCode 退出 发送结果:" + b);
        return b;
    }

    @Override
    public boolean printText(int x, int y, int angle, int font, int scale, String text) {
        DSLogUtils.SetDsLog(String.format("printText x,y,direction,font,size,text:%d,%d,%d,%d,%d,%s ", x, y, angle, font, scale, text));
        String cmd="TEXT";
        // Angles 90, 180 and 270 are appended to TEXT with no space, as in "TEXT90 ". Zero and any
        // other value, such as 45, produce plain "TEXT ".
        switch (angle){
            case 90:
                cmd += "90 ";
                break;
            case 180:
                cmd += "180 ";
                break;
            case 270:
                cmd += "270 ";
                break;
            case 0:
            default:
                cmd += " ";
        }
        boolean b = sendString(cmd + font + " " + scale + " " + x + " " + y + " " + text + "\r\n");
        DSLogUtils.SetDsLog("printText 退出 发送结果:" + b);
        return b;
    }

    @Override
    public boolean printVCode(int type, int x, int y, int width, int height, String data) {
        DSLogUtils.SetDsLog(String.format(Locale.US, "printVCode type,x,y,width,height,data:%d,%d,%d,%d,%d,%s", type, x, y, width, height, data));
        String codeType;
        // Type codes 0 to 4 map to 39, 93, 128, EAN13 and UPCA. Any other code, including
        // negatives, falls back to 128.
        switch (type) {
            case 0:
                codeType = "39";
                break;
            case 1:
                codeType = "93";
                break;
            case 2:
                codeType = "128";
                break;
            case 3:
                codeType = "EAN13";
                break;
            case 4:
                codeType = "UPCA";
                break;
            default:
                codeType = "128";
                break;
        }
        // The argument order matches printCode128, but the command is VBARCODE, with the same
        // fixed 2 after the width.
        boolean b = sendString(String.format("VBARCODE %s %d %d %d %d %d %s\r\n", codeType, width, 2, height, x, y, data));
        DSLogUtils.SetDsLog("printVCode 退出 发送结果:" + b);
        return b;
    }

    @Override
    public boolean scaleCharacters(int hor, int vec) {
        DSLogUtils.SetDsLog(String.format("scaleCharacters w,h:%d,%d", hor, vec));
        // Sends the horizontal and vertical magnification values unchanged in one SETMAG line.
        boolean b = sendString("SETMAG " + hor + " " + vec + "\r\n");
        DSLogUtils.SetDsLog("scaleCharacters 退出 发送结果:" + b);
        return b;
    }

    @Override
    public boolean setAlignment(String alignType) {
        DSLogUtils.SetDsLog(String.format("setAlignment align:%s", alignType));
        boolean b;
        // Matching is case-sensitive, so "Left" falls to the default LEFT. A null alignType throws
        // from the string switch.
        switch (alignType) {
            case "left":
                b = sendString("LEFT\r\n");
                break;
            case "right":
                b = sendString("RIGHT\r\n");
                break;
            case "center":
                b = sendString("CENTER\r\n");
                break;
            default:
                b = sendString("LEFT\r\n");
        }
        DSLogUtils.SetDsLog("setAlignment 退出 发送结果:" + b);
        return b;
    }

    @Override
    public boolean setLabelEnd() {
        DSLogUtils.SetDsLog("setLabelEnd");
        // PRINT closes the label begun by the "!" header line.
        boolean b = sendString("PRINT\r\n");
        DSLogUtils.SetDsLog("setLabelEnd 退出 发送结果:" + b);
        return b;
    }

    @Override
    public boolean setLabelHeight(int val) {
        DSLogUtils.SetDsLog(String.format("setLabelWidth width:%d", val));
        boolean b = sendString("PAGE-HEIGHT " + val + "\r\n");
        DSLogUtils.SetDsLog("setLabelWidth 退出 发送结果:" + b);
        return b;
    }

    @Override
    public boolean setLabelStart() {
        DSLogUtils.SetDsLog("setLabelStart");
        // This fixed header equals setLabelStart(203, 203, 1): 203 in both resolution fields, a
        // length of 203 and a quantity of 1.
        boolean b = sendString("! 0 203 203 203 1\r\n");
        DSLogUtils.SetDsLog("setLabelStart 退出 发送结果:" + b);
        return b;
    }

    @Override
    public boolean setLabelWidth(int val) {
        DSLogUtils.SetDsLog(String.format("setLabelWidth width:%d", val));
        boolean b = sendString("PAGE-WIDTH " + val + "\r\n");
        DSLogUtils.SetDsLog("setLabelWidth 退出 发送结果:" + b);
        return b;
    }

    @Override
    public boolean setUnderline(boolean on) {
        // The flag only chooses between UNDERLINE ON and UNDERLINE OFF.
        String cmd = on ? "UNDERLINE ON" : "UNDERLINE OFF";
        DSLogUtils.SetDsLog(String.format("setUnderline flag:%b", on));
        boolean b = sendString(cmd + "\r\n");
        DSLogUtils.SetDsLog("setUnderline 退出 发送结果:" + b);
        return b;
    }

    @Override
    public boolean setLabelStart(int dpi, int len, int count) {
        DSLogUtils.SetDsLog(String.format(Locale.US, "setLabelStart dpi:%d len:%d, quantity:%d",
                dpi, len, count));
        // The dpi value fills both resolution fields. With dpi 300, len 400 and count 2, the
        // header is "! 0 300 300 400 2".
        boolean b = sendString(String.format(Locale.US, "! 0 %d %d %d %d\r\n", dpi, dpi, len, count));
        DSLogUtils.SetDsLog("setLabelStart 退出 发送结果:" + b);
        return b;
    }

}
