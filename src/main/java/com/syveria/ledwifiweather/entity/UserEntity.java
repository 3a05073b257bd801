/*
 * Collects one device's settings as a serializable record: int options such as key_sound, hour_24,
 * unit and brightness with its duration, plus nested AlarmEntity and SleepEntity objects.
 * Serializing a UserEntity also serializes those nested objects, which both implement
 * Serializable, so the whole settings tree can be stored or sent as one unit. The fields are
 * independent, and no setter validates a value or updates another field.
 */
package com.syveria.ledwifiweather.entity;

import java.io.Serializable;

public class UserEntity implements Serializable {
    private String mac;
    private String name;
    /**
     * Each int option has its own default, for example brightness 100 and brightness_duration 30.
     * A new object already carries these values, so a caller only needs to set what differs.
     */
    private String produceName = "adsmart";
    private int key_sound=0;
    private int hour_24=0;
    private int day_month=1;
    private int unit=1;
    private int always_bright=1;
    private int brightness=100;
    private int brightness_duration=30;
    private int time_date=6;
    private int rollScreen=0;
    private int server=0;
    private int todayWeather=0;
    /**
     * alarm and sleep start null and are not created here. Until setAlarm or setSleep is called, a
     * chained read such as getAlarm().getHour1() throws NullPointerException.
     */
    private AlarmEntity alarm;
    private SleepEntity sleep;
    public int getKey_sound() {
        return key_sound;
    }

    public int getHour_24() {
        return hour_24;
    }

    public int getUnit() {
        return unit;
    }

    public int getAlways_bright() {
        return always_bright;
    }

    public int getBrightness_duration() {
        return brightness_duration;
    }

    public int getTime_date() {
        return time_date;
    }

    public int getRollScreen() {
        return rollScreen;
    }

    public int getServer() {
        return server;
    }

    public int getTodayWeather() {
        return todayWeather;
    }

    public AlarmEntity getAlarm() {
        return alarm;
    }

    public SleepEntity getSleep() {
        return sleep;
    }

    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }

    public String getProduceName() {
        return produceName;
    }

    public int getBrightness() {
        return brightness;
    }

    /**
     * Stores the given AlarmEntity by reference, so later edits through either holder change the
     * same object.
     */
    public void setAlarm(AlarmEntity alarm) {
        this.alarm = alarm;
    }

    public void setSleep(SleepEntity sleep) {
        this.sleep = sleep;
    }

    public void setAlways_bright(int always_bright) {
        this.always_bright = always_bright;
    }

    public int getDay_month() {
        return day_month;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public void setBrightness_duration(int brightness_duration) {
        this.brightness_duration = brightness_duration;
    }

    public void setDay_month(int day_month) {
        this.day_month = day_month;
    }

    public void setHour_24(int hour_24) {
        this.hour_24 = hour_24;
    }

    public void setKey_sound(int key_sound) {
        this.key_sound = key_sound;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProduceName(String produceName) {
        this.produceName = produceName;
    }

    public void setRollScreen(int rollScreen) {
        this.rollScreen = rollScreen;
    }

    public void setServer(int server) {
        this.server = server;
    }

    public void setTime_date(int time_date) {
        this.time_date = time_date;
    }

    public void setTodayWeather(int todayWeather) {
        this.todayWeather = todayWeather;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    /**
     * Embeds the nested objects' own toString output, or null when alarm or sleep is unset, so one
     * call prints the full settings tree.
     */
    @Override
    public String toString() {
        return "UserEntity{" +
                "mac='" + mac + '\'' +
                ", name='" + name + '\'' +
                ", produceName='" + produceName + '\'' +
                ", key_sound=" + key_sound +
                ", hour_24=" + hour_24 +
                ", day_month=" + day_month +
                ", unit=" + unit +
                ", always_bright=" + always_bright +
                ", brightness=" + brightness +
                ", brightness_duration=" + brightness_duration +
                ", time_date=" + time_date +
                ", rollScreen=" + rollScreen +
                ", server=" + server +
                ", todayWeather=" + todayWeather +
                ", alarm=" + alarm +
                ", sleep=" + sleep +
                '}';
    }
}
