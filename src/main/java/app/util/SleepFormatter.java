package app.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import res.StringRes;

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

    /**
     * An alarm's repeat days: bit N-1 of the cycle value is day N (1 Monday .. 7 Sunday), so 127
     * is every day. The list is ascending and may be changed by the caller.
     */
    public static List<Integer> toDayList(int cycleWeek) {
        List<Integer> days = new ArrayList<>();
        for (int day = 1; day <= 7; day++) {
            // For example 5 (bits 0 and 2) gives [1, 3]; bits above 6 are ignored.
            if ((cycleWeek & (1 << (day - 1))) != 0) days.add(day);
        }
        return days;
    }

    /** The days list back to the cycle value of toDayList. */
    public static int toCycleWeek(List<Integer> days) {
        int cycleWeek = 0;
        for (int day : days) {
            // A repeated day sets the same bit again, so duplicates don't change the result.
            cycleWeek |= 1 << (day - 1);
        }
        return cycleWeek;
    }

    /** The same as toDayList, under the name AlarmSettingsActivity uses. */
    public static List<Integer> getWeekDays(int cycleWeek) {
        return toDayList(cycleWeek);
    }

    /**
     * A time of day as the clock shows it: "07:05" when hour24 is 1, otherwise "AM 7:05" /
     * "PM 12:30" (hour 0 is AM 12).
     */
    public static String formatTime(Context context, int hour24, int hour, int minute) {
        // Minutes are always two digits; the hour is padded only in 24-hour form.
        String minutes = (minute < 10 ? ":0" : ":") + minute;
        if (hour24 == 1) {
            return (hour < 10 ? "0" : "") + hour + minutes;
        }
        // Hours 0..11 are AM and 12..23 are PM.
        String half = context.getResources().getString(hour < 12 ? StringRes.am : StringRes.pm);
        // 0 and 12 show as 12; 13 shows as 1.
        int hour12 = hour % 12 == 0 ? 12 : hour % 12;
        return half + " " + hour12 + minutes;
    }

    /** The sleep time summary "start-end", each as formatTime gives it. */
    public static String format(Context context, int hour24, int startHour, int startMinute, int endHour,
            int endMinute) {
        return formatTime(context, hour24, startHour, startMinute) + "-"
                + formatTime(context, hour24, endHour, endMinute);
    }

    /**
     * A reading in the unit shown (1 Centigrade, otherwise Fahrenheit) from the device's reading
     * and unit (the same codes); "" when there is no reading (1000, or outside -100..100 °C /
     * -212..212 °F). kind is 0 for a main clock and 1 for a sub device: both are read alike.
     */
    public static String formatTemperature(int displayUnit, int deviceUnit, int temp, int kind) {
        // The range is checked in the device's unit. 1000 is outside both ranges, so "no reading"
        // gives "".
        int limit = deviceUnit == 1 ? 100 : 212;
        if (temp > limit || temp < -limit) return "";
        // 212 °F gives 100; 33 °F gives 0.56, which rounds to 1.
        if (displayUnit == 1 && deviceUnit != 1) return String.valueOf(Math.round((temp - 32) * 5 / 9f));
        // 100 °C gives 212; 21 °C gives 69.8, which rounds to 70.
        if (displayUnit != 1 && deviceUnit == 1) return String.valueOf(Math.round(temp * 9 / 5f + 32));
        return String.valueOf(temp);
    }
}
