/*
 * Holds R.string ids under the names callers use. Most fields carry the string's own name, but
 * noSubDevice and subDeviceFormat are renamed.
 */
package app.res;

import com.syveria.ledwifiweather.R;

/**
 * Strings. noSubDevice and subDeviceFormat share their texts with the ResIds names for the
 * same thing.
 */
public abstract class ResRegistry {

    public static final int agree = R.string.agree;
    public static final int disabledSubDevice = R.string.disabledSubDevice;
    public static final int disagree = R.string.disagree;
    public static final int mainTitle = R.string.mainTitle;
    /**
     * noSubDevice reads R.string.subDeviceNone; no string is named noSubDevice.
     */
    public static final int noSubDevice = R.string.subDeviceNone;
    public static final int otherModeTitle = R.string.otherModeTitle;
    public static final int outsideTitle = R.string.outsideTitle;
    /**
     * The privacy strings are separate resources: two link texts, three pieces of body text, a
     * title and the type value.
     */
    public static final int privacyFirstLink = R.string.privacyFirstLink;
    public static final int privacySecondLink = R.string.privacySecondLink;
    public static final int privacyTextEnd = R.string.privacyTextEnd;
    public static final int privacyTextMiddle = R.string.privacyTextMiddle;
    public static final int privacyTextStart = R.string.privacyTextStart;
    public static final int privacyTitle = R.string.privacyTitle;
    public static final int privacyType = R.string.privacyType;
    /**
     * subDeviceFormat reads R.string.subDeviceNameFormat under a shorter name.
     */
    public static final int subDeviceFormat = R.string.subDeviceNameFormat;
}
