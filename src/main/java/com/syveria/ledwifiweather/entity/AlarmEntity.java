/*
 * Holds the alarm settings for one device as a plain serializable record: a device mac and name, a
 * product string, a time type, and five alarm slots that each have an on flag, an hour, a minute
 * and a cycleWeek value. Each slot is spread over four flat fields with numbered accessors rather
 * than an array, so a caller picks a slot by the digit in the accessor name. No method checks or
 * links fields: every setter stores its argument as given, and toString prints all of them in slot
 * order.
 */
package com.syveria.ledwifiweather.entity;

import java.io.Serializable;

/**
 * Implementing Serializable lets it travel inside UserEntity, whose alarm field holds one. With no
 * serialVersionUID declared, Java derives one from the class shape, so renaming or adding a field
 * makes objects serialized before the change fail to deserialize.
 */
public class AlarmEntity implements Serializable {
    /**
     * mac and name have no default and stay null until set.
     */
    private String mac;
    private String name;
    private String produceName = "adsmart";
    private int timeType = 0;
    /**
     * Slot 1; all five slots share the same defaults: switched off (0) at hour 8, minute 5, with
     * cycleWeek 127. An untouched entity therefore describes five identical disabled alarms.
     */
    private int isTurnOn1 = 0;
    private int hour1 = 8;
    private int min1 = 5;
    private int cycleWeek1 = 127;
    /**
     * Slot 2 repeats slot 1's layout, and slots 3 to 5 follow the same pattern; the digit suffix
     * is the only thing tying the four fields of a slot together.
     */
    private int isTurnOn2 = 0;
    private int hour2 = 8;
    private int min2 = 5;
    private int cycleWeek2 = 127;
    private int isTurnOn3 = 0;
    private int hour3 = 8;
    private int min3 = 5;
    private int cycleWeek3 = 127;
    private int isTurnOn4 = 0;
    private int hour4 = 8;
    private int min4 = 5;
    private int cycleWeek4 = 127;
    private int isTurnOn5 = 0;
    private int hour5 = 8;
    private int min5 = 5;
    private int cycleWeek5 = 127;

    /**
     * Getters are grouped by field kind rather than by slot, so the four accessors of one slot are
     * spread across the class.
     */
    public int getCycleWeek1() {
        return cycleWeek1;
    }

    public int getCycleWeek2() {
        return cycleWeek2;
    }

    public int getCycleWeek3() {
        return cycleWeek3;
    }

    public int getCycleWeek4() {
        return cycleWeek4;
    }

    public int getCycleWeek5() {
        return cycleWeek5;
    }

    public int getHour1() {
        return hour1;
    }

    public int getHour2() {
        return hour2;
    }

    public int getHour3() {
        return hour3;
    }

    public int getHour4() {
        return hour4;
    }

    public int getHour5() {
        return hour5;
    }

    public int getIsTurnOn1() {
        return isTurnOn1;
    }

    public int getIsTurnOn2() {
        return isTurnOn2;
    }

    public int getIsTurnOn3() {
        return isTurnOn3;
    }

    public int getIsTurnOn4() {
        return isTurnOn4;
    }

    public int getIsTurnOn5() {
        return isTurnOn5;
    }

    public String getMac() {
        return mac;
    }

    public int getMin1() {
        return min1;
    }

    public int getMin2() {
        return min2;
    }

    public int getMin3() {
        return min3;
    }

    public int getMin4() {
        return min4;
    }

    public int getMin5() {
        return min5;
    }

    public String getName() {
        return name;
    }

    public String getProduceName() {
        return produceName;
    }

    public int getTimeType() {
        return timeType;
    }

    /**
     * Setters do no range checks: setHour1(25) or setMin1(-1) are stored as given, so any bounds
     * must be enforced by callers.
     */
    public void setCycleWeek1(int cycleWeek1) {
        this.cycleWeek1 = cycleWeek1;
    }

    public void setCycleWeek2(int cycleWeek2) {
        this.cycleWeek2 = cycleWeek2;
    }

    public void setCycleWeek3(int cycleWeek3) {
        this.cycleWeek3 = cycleWeek3;
    }

    public void setCycleWeek4(int cycleWeek4) {
        this.cycleWeek4 = cycleWeek4;
    }

    public void setCycleWeek5(int cycleWeek5) {
        this.cycleWeek5 = cycleWeek5;
    }

    public void setHour1(int hour1) {
        this.hour1 = hour1;
    }

    public void setHour2(int hour2) {
        this.hour2 = hour2;
    }

    public void setHour3(int hour3) {
        this.hour3 = hour3;
    }

    public void setHour4(int hour4) {
        this.hour4 = hour4;
    }

    public void setHour5(int hour5) {
        this.hour5 = hour5;
    }

    public void setIsTurnOn1(int isTurnOn1) {
        this.isTurnOn1 = isTurnOn1;
    }

    public void setIsTurnOn2(int isTurnOn2) {
        this.isTurnOn2 = isTurnOn2;
    }

    public void setIsTurnOn3(int isTurnOn3) {
        this.isTurnOn3 = isTurnOn3;
    }

    public void setIsTurnOn4(int isTurnOn4) {
        this.isTurnOn4 = isTurnOn4;
    }

    public void setIsTurnOn5(int isTurnOn5) {
        this.isTurnOn5 = isTurnOn5;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setMin1(int min1) {
        this.min1 = min1;
    }

    public void setMin2(int min2) {
        this.min2 = min2;
    }

    public void setMin3(int min3) {
        this.min3 = min3;
    }

    public void setMin4(int min4) {
        this.min4 = min4;
    }

    public void setMin5(int min5) {
        this.min5 = min5;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProduceName(String produceName) {
        this.produceName = produceName;
    }

    public void setTimeType(int timeType) {
        this.timeType = timeType;
    }

    /**
     * Lists every field, with slots 1 to 5 in order. String fields are wrapped in single quotes,
     * so an unset mac prints as mac='null'.
     */
    @Override
    public String toString() {
        return "AlarmEntity{" +
                "mac='" + mac + '\'' +
                ", name='" + name + '\'' +
                ", produceName='" + produceName + '\'' +
                ", timeType=" + timeType +
                ", isTurnOn1=" + isTurnOn1 +
                ", hour1=" + hour1 +
                ", min1=" + min1 +
                ", cycleWeek1=" + cycleWeek1 +
                ", isTurnOn2=" + isTurnOn2 +
                ", hour2=" + hour2 +
                ", min2=" + min2 +
                ", cycleWeek2=" + cycleWeek2 +
                ", isTurnOn3=" + isTurnOn3 +
                ", hour3=" + hour3 +
                ", min3=" + min3 +
                ", cycleWeek3=" + cycleWeek3 +
                ", isTurnOn4=" + isTurnOn4 +
                ", hour4=" + hour4 +
                ", min4=" + min4 +
                ", cycleWeek4=" + cycleWeek4 +
                ", isTurnOn5=" + isTurnOn5 +
                ", hour5=" + hour5 +
                ", min5=" + min5 +
                ", cycleWeek5=" + cycleWeek5 +
                '}';
    }
}
