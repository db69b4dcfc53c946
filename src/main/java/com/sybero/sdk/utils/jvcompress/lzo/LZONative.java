package com.sybero.sdk.utils.jvcompress.lzo;

import android.util.Log;

import org.anarres.lzo.LzoAlgorithm;
import org.anarres.lzo.LzoCompressor;
import org.anarres.lzo.LzoLibrary;
import org.anarres.lzo.LzoTransformer;
import org.anarres.lzo.lzo_uintp;

/**
 * LZO1X-1 compression for compressed bitmap commands, done in pure Java by org.anarres.lzo. One
 * instance must not be used from two threads at once.
 */
public class LZONative {
    private static final String TAG = "LZONative";

    private LzoCompressor compressor;

    public LZONative() {
        try {
            compressor = LzoLibrary.getInstance().newCompressor(LzoAlgorithm.LZO1X, null);
        } catch (Throwable e) {
            // e.g. the lzo-core library missing at run time; isLzoInitOk() then reports false.
            Log.e(TAG, "LZONative: " + e);
        }
    }

    /**
     * False when the compressor could not be created; lzo1x_1_compress must not be called then.
     */
    public boolean isLzoInitOk() {
        return compressor != null;
    }

    /**
     * 方法说明：LZO1X-1 压缩
     *
     * @param src 源数据
     * @param len 从 src 开头起要压缩的字节数
     * @return the compressed bytes, exactly as long as the output; null when not initialized or
     * compression fails
     */
    public byte[] lzo1x_1_compress(byte[] src, int len) {
        if (compressor == null || src == null || len < 0 || len > src.length) {
            return null;
        }
        // Worst case for incompressible input is len + len / 16 + 67 bytes.
        byte[] out = new byte[len + compressor.getCompressionOverhead(len)];
        lzo_uintp outLen = new lzo_uintp(out.length);
        int ret = compressor.compress(src, 0, len, out, 0, outLen);
        if (ret != LzoTransformer.LZO_E_OK) {
            Log.e(TAG, "lzo1x_1_compress: " + compressor.toErrorString(ret));
            return null;
        }
        byte[] dst = new byte[outLen.value];
        System.arraycopy(out, 0, dst, 0, outLen.value);
        return dst;
    }
}
