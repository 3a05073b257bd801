package app.util;

/**
 * Text made from device values.
 */
public abstract class SleepFormatter {

    /**
     * Firmware version text from the BCD-decoded version byte and the three bytes after it, for
     * example 12, 1, 0, 3 gives "V12.1.0.3".
     */
    public static String formatVersion(int version, int major, int minor, int build) {
        return "V" + version + "." + major + "." + minor + "." + build;
    }
}
