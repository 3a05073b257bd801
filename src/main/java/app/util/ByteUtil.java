/*
 * Static helpers for building and converting the byte arrays used in device packets.
 */
package app.util;

import java.util.Random;

public abstract class ByteUtil {

    public static byte[] randomBytes() {
        byte[] data = new byte[4];
        new Random().nextBytes(data);
        return data;
    }

    /**
     * Prefixes the payload with its length as two big-endian bytes; a 300-byte payload gets the
     * header {0x01, 0x2C}. Lengths above 65535 keep only their low 16 bits.
     */
    public static byte[] buildPacket(byte[] send) {
        int length = send.length;
        byte[] buffer = new byte[length + 2];
        for (int i = 0; i < buffer.length; ++i) {
            if (i == 1) {
                // 低八位
                buffer[i] = (byte) (length & 0xFF);
            } else if (i == 0) {
                // 高八位
                buffer[i] = (byte) ((length & 0xFF00) >> 8);
            } else {
                buffer[i] = send[i - 2];
            }
        }
        return buffer;
    }

    public static long bytesToLong(byte[] res) {
        return (((res[0] & 0xFF) | ((res[1] << 8) & 0xFF00) | ((res[2] << 16) & 0xff0000)
                | ((res[3] << 24) & 0xff000000)) + 4294967296L);
    }

    public static byte[] buildRollPacket(int rollScreen, int todayWeather, int server) {
        Logger.info("NumberUtil+++", "rollScreen:" + rollScreen + " today:" + todayWeather + " server:" + server);
        // Bit 0 is rollScreen and bit 1 upward is todayWeather; the last two bytes are always zero.
        return new byte[]{(byte) (rollScreen + (todayWeather << 1)), (byte) server, 0, 0};
    }

    public static long scrambleId(long deviceId) {
        return (4L * deviceId + 168367873L) * 2L + 538382356L;
    }

    /**
     * Lowest byte first, the opposite order to the length header above: 0x12345678 becomes {0x78,
     * 0x56, 0x34, 0x12}, and bits above 32 are dropped.
     */
    public static byte[] longToBytes(long data) {
        byte[] res = new byte[4];
        res[0] = (byte) (data & 0xFF);
        res[1] = (byte) ((data >> 8) & 0xFF);
        res[2] = (byte) ((data >> 16) & 0xFF);
        res[3] = (byte) ((data >> 24) & 0xFF);
        return res;
    }

}
