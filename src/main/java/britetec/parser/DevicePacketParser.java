package britetec.parser;

import com.syveria.ledwifiweather.entity.BriteTecAddress;
import com.syveria.ledwifiweather.udp.RequestDataType;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Reads the parts of device packets that DeviceListManager leaves to it, and the text a device
 * announces itself with.
 */
public abstract class DevicePacketParser {

    /**
     * Two BCD digits, for example 0x12 gives 12.
     */
    public static int bcdToDecimal(byte value) {
        // The shift sign-extends the byte, so the mask keeps only the high digit. 0x98 gives 98,
        // not a negative value.
        return ((value >> 4) & 0x0F) * 10 + (value & 0x0F);
    }

    /**
     * The device list of a type-18 packet. subData (packet bytes 13 on) holds:
     * [0] subID of the selected sub device (15: none), [1] add-sub-device state, [2] length L of
     * the main device's name, [3..3+L) the name in UTF-8 (empty while the device has none), then
     * one record per sub device: subID, state (0 offline), temperature (signed), humidity, low
     * power flag, name length M, M bytes of UTF-8 name.
     * Slot 0 is the main device with the header values; the sub devices follow, online when their
     * state is above 0.
     */
    public static ArrayList<BriteTecAddress> parseDeviceList(BriteTecAddress src, int temp, int unit, int version,
                                                             String versionText, String humidity, byte[] subData) {
        ArrayList<BriteTecAddress> list = new ArrayList<BriteTecAddress>();
        // Bytes are read unsigned (& 0xFF) everywhere except the sub-device temperature.
        int selected = subData[0] & 0xFF;
        int nameLength = subData[2] & 0xFF;
        // If the name length runs past the end of subData, the String constructor throws.
        String name = new String(subData, 3, nameLength, StandardCharsets.UTF_8);
        // The main device always gets state 1 and subID -1.
        list.add(new BriteTecAddress(src.getProduceName(), name, src.getmBSSID(), src.getmInetAddress(), temp, unit, 1,
                src.getArea(), version, versionText, humidity, selected, -1, subData[1] & 0xFF, 0, src.getMaxCh()));
        int i = 3 + nameLength;
        // A record needs its six fixed bytes; fewer than six left at the end are ignored.
        while (i + 6 <= subData.length) {
            int subNameLength = subData[i + 5] & 0xFF;
            String subName = new String(subData, i + 6, subNameLength, StandardCharsets.UTF_8);
            // The temperature stays a signed byte, so 0xFB gives -5. The humidity goes in as the
            // decimal text of the unsigned byte.
            BriteTecAddress subDevice = new BriteTecAddress(src.getProduceName(), subName, src.getmBSSID(),
                    src.getmInetAddress(), subData[i + 2], unit, subData[i + 1] & 0xFF, src.getArea(), version,
                    versionText, String.valueOf(subData[i + 3] & 0xFF), selected, subData[i] & 0xFF, 0,
                    subData[i + 4] & 0xFF, src.getMaxCh());
            subDevice.setStatus(subDevice.getState() > 0 ? BriteTecAddress.ONLINE : BriteTecAddress.OFFLINE);
            list.add(subDevice);
            // A record is six bytes plus its name, so a 4-byte name moves i on by 10.
            i += 6 + subNameLength;
        }
        return list;
    }

    /**
     * A device's announcement, "bssid,ip,product,temp,unit,humidity,version,versionText,name" (the
     * reply to a discovery query, and the report a newly joined device sends to the phone): unit 1
     * is Centigrade, version is decimal, the name comes last and may be empty. A device with a name
     * has been set up by the app already, so TYPE_NEW_DEVICE takes only nameless ones. Null if the
     * text doesn't parse.
     */
    public static BriteTecAddress parseNewDevice(RequestDataType type, String text) {
        // The limit of 9 keeps any commas in the name inside fields[8].
        String[] fields = text.trim().split(",", 9);
        // With exactly eight fields the device has no name.
        if (fields.length < 8) return null;
        String name = fields.length > 8 ? fields[8] : "";
        if (type == RequestDataType.TYPE_NEW_DEVICE && !name.isEmpty()) return null;
        try {
            // A literal IP address is parsed as it stands; a host name is looked up.
            return new BriteTecAddress(fields[2], name, fields[0], InetAddress.getByName(fields[1]),
                    Integer.parseInt(fields[3]), Integer.parseInt(fields[4]), 1, null, Integer.parseInt(fields[6]),
                    fields[7], fields[5], -1, -1, 0, 0, 10);
        } catch (NumberFormatException | UnknownHostException e) {
            return null;
        }
    }

    /**
     * The name a newly set-up device gets: its product and the last four digits of its BSSID,
     * for example "8H06R-3C4D".
     */
    public static String buildDeviceName(String product, String bssid) {
        // "AA:BB:CC:DD:3C:4D" becomes "AABBCCDD3C4D" and gives "3C4D". With fewer than four
        // digits, substring throws.
        String digits = bssid.replace(":", "").toUpperCase(Locale.ROOT);
        return product + "-" + digits.substring(digits.length() - 4);
    }
}
