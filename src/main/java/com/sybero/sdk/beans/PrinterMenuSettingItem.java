/*
 * Holds one printer menu setting as three strings: key, current value and default value. A static
 * helper finds the first item in a list whose key equals a given key.
 */
package com.sybero.sdk.beans;

import android.text.TextUtils;

import java.util.List;

public class PrinterMenuSettingItem {

    /**
     * The attribute key
     */
    private String key;
    /**
     * The attribute value
     */
    private String val;
    /**
     * The default value
     */
    private String dflt;

    public String getDflt() {
        return dflt;
    }

    public String getKey() {
        return key;
    }

    public String getVal() {
        return val;
    }

    public void setDflt(String dflt) {
        this.dflt = dflt;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setVal(String val) {
        this.val = val;
    }

    public static PrinterMenuSettingItem getMenuSettingItemFromListByKey(String key, List<PrinterMenuSettingItem> list) {
        // A null or empty key, or a null or empty list, returns null at once without scanning.
        if (TextUtils.isEmpty(key) || list == null || list.size() == 0) {
            return null;
        }
        for (PrinterMenuSettingItem item : list) {
            // Items with a null or empty key are skipped, so they never match. When keys repeat,
            // the first match in list order wins. Null is returned when nothing matches.
            if (!TextUtils.isEmpty(item.key)) {
                if (key.equals(item.key)) {
                    return item;
                }
            }
        }
        return null;
    }

}
