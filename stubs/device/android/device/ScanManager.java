package android.device;

/**
 * Stand-in for the PDA vendor's scan service class (a device SDK class, present only on the
 * handheld's firmware). It keeps the output mode and properties that the app sets; scans themselves
 * arrive as the vendor broadcast that PdaScanManager listens for.
 */
public class ScanManager {
    /** 0 = broadcast, 1 = keyboard wedge. */
    private static int outputMode = 1;
    private static final java.util.Map<Integer, Integer> properties = new java.util.HashMap<>();

    public boolean switchOutputMode(int mode) {
        outputMode = mode;
        return true;
    }

    public int getOutputMode() {
        return outputMode;
    }

    public int setPropertyInts(int[] ids, int[] values) {
        for (int i = 0; i < ids.length && i < values.length; i++) {
            properties.put(ids[i], values[i]);
        }
        return 0;
    }
}
