/*
 * Decodes the warning part of a raw status reply, the paper-will-run-out bit of byte 0, and turns
 * it into localized text. isOk always returns true, so warnings never make PrinterStatus.isReady
 * false.
 */
package com.sybero.sdk.command.status;

import android.content.Context;

import com.sybero.sdk.R;

public class WarningStatus {
    //! 纸即将打完
    private boolean isPaperWillRunOut;

    public WarningStatus(byte[] status) {
        if (status == null || status.length < 4) return;
        this.isPaperWillRunOut = PrinterStatus.parseStatus(status[0], PrinterStatus.STATE_ONE_PAPER_RUN_OUT_WARNING);
    }

    public String getDesc(Context context) {
        if (context == null) throw new IllegalArgumentException("Context cannot be null");
        StringBuilder builder = new StringBuilder(context.getString(R.string.RS_MSG_WARNING_STATUS));

        if (isPaperWillRunOut) {
            builder.append(context.getString(R.string.RS_MSG_PAPER_WILL_RUN_OUT));
        }
        // After one trailing comma is removed, a builder holding only the prefix gets the
        // no-warning text appended.
        if (String.valueOf(builder.charAt(builder.length() - 1)).equals(",")) {
            builder.deleteCharAt(builder.length() - 1);
        }

        if (builder.length() == context.getString(R.string.RS_MSG_WARNING_STATUS).length()) {
            builder.append(context.getString(R.string.RS_MSG_NO_WARNING));
        }
        return builder.toString();
    }

    public boolean isPaperWillRunOut() {
        return isPaperWillRunOut;
    }

    public boolean isOk() {
        return true;
    }
}
