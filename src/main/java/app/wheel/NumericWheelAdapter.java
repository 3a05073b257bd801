/*
 * Presents the integers from minValue to maxValue inclusive as wheel items. They appear as plain
 * numbers, zero-padded below 10, or, when a format string is given, as a year and two-digit month
 * split out of a month count.
 */
package app.wheel;

public class NumericWheelAdapter implements WheelAdapter {

    private int minValue;
    private int maxValue;

    // format
    private String format;

    private int padMode=0;

    /**
     * Constructor
     * @param minValue the wheel min value
     * @param maxValue the wheel max value
     */
    public NumericWheelAdapter(int minValue, int maxValue) {
        this(minValue, maxValue, null);
    }

    /**
     * Constructor
     * @param minValue the wheel min value
     * @param maxValue the wheel max value
     * @param format the format string
     */
    public NumericWheelAdapter(int minValue, int maxValue, String format) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
    }

    public NumericWheelAdapter(int minValue, int maxValue, String format, int pad) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
        padMode=pad;
    }


    @Override
    public int getTextWidth() {
        // The width is the digit count of the larger magnitude, plus one for a minus sign: -5 to
        // 12 gives 2 + 1 = 3.
        int maxLen = Integer.toString(Math.max(Math.abs(maxValue), Math.abs(minValue))).length();
        if (minValue < 0) {
            maxLen++;
        }

        return maxLen;
    }

    @Override
    public int getItemCount() {
        // Both ends count, so 0 to 23 gives 24 items.
        return maxValue - minValue + 1;
    }

    @Override
    public String getItem(int index) {
        if (index >= 0 && index < getItemCount()) {
            int value = minValue + index;
            //将月份转成年月
            String ret;
            if(format != null){
                // The format gets the year as an int and the month as a two-character string.
                // Value 25 becomes year 2 and "01", and value 24 becomes year 2 and "00".
                int month = value%12;
                int year = value/12;
                if(month < 10){
                    if(month == 0){
                        ret = String.format(format,year,"00");
                    }else {
                        ret = String.format(format,year,"0"+month);
                    }

                }else {
                    ret = String.format(format, year, ""+month);
                }

                return ret;
            }
            // padMode 0, the default, turns 7 into "07", and any other mode leaves it as "7". The
            // format branch above ignores padMode.
            if(padMode==0){
                ret=value<10?("0"+ Integer.toString(value)):Integer.toString(value);
                return ret;
            }
            return Integer.toString(value);

        }
        return null;
    }
}
