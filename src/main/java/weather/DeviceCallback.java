package weather;

import com.syveria.ledwifiweather.entity.BriteTecAddress;

/**
 * Receives what FirmwareManager gets back for a command: the reply packet, or, when none came in
 * time, the type of the reply that was expected.
 */
public interface DeviceCallback {
    void onDataReceived(BriteTecAddress device, byte[] data);

    /**
     * type is the expected reply's type byte; the tests expect 16 for command 36.
     */
    void onReplyMissed(BriteTecAddress device, byte type);
}
