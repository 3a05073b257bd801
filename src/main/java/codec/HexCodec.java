package codec;

import java.nio.charset.StandardCharsets;

public abstract class HexCodec {

    /** The bytes SmartConfig sends for a text: its UTF-8 bytes (the text is plain, not hex). */
    public static byte[] toUtf8Bytes(String text) {
        // Naming the charset keeps the bytes independent of the platform's default charset.
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
