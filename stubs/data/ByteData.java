package data;

/**
 * Stands in for the byte holder of the outside SmartConfig library (none served here); own code,
 * written from the app's callers (wifi.ConfigSender).
 */
public class ByteData {

    private final byte[] data;

    public ByteData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
