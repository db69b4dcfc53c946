package com.sybero.sdk.beans;

import java.util.List;

/**
 * Command information reported by the printer, parsed from JSON with Gson. PrinterOperator checks
 * its values to pick the status command type.
 */
public class CommandInfo {

    /**
     * Null when the JSON has no "values" field.
     */
    private List<String> values;

    public List<String> getValues() {
        return values;
    }
}
