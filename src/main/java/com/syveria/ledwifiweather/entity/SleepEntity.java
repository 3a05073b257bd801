/*
 * Holds the settings kept in UserEntity's sleep field as a serializable record: a device Mac and
 * name, a product string, an on flag, start and end times as separate hour and minute fields, a
 * light level and a time type. It has no logic beyond plain getters, setters and toString.
 */
package com.syveria.ledwifiweather.entity;

import java.io.Serializable;

public class SleepEntity implements Serializable {
    /**
     * The field is spelled Mac while its accessors are getMac and setMac; setMac needs no this.
     * because the parameter mac differs from the field in case.
     */
    private String Mac;
    private String name;
    private String produceName = "adsmart";
    private int isTurnon=1;
    /**
     * The defaults run from 22:00 to 08:00, so the start is later than the end. Nothing in this
     * class requires the start to come before the end or checks hour and minute ranges.
     */
    private int startH=22;
    private int startM=0;
    private int endH=8;
    private int endM=0;
    private int light=20;
    private int timeType=0;


    public int getEndH() {
        return endH;
    }

    public int getEndM() {
        return endM;
    }

    public int getIsTurnon() {
        return isTurnon;
    }

    public int getLight() {
        return light;
    }

    public String getMac() {
        return Mac;
    }

    public String getName() {
        return name;
    }

    public String getProduceName() {
        return produceName;
    }

    public int getStartH() {
        return startH;
    }

    public int getStartM() {
        return startM;
    }

    public int getTimeType() {
        return timeType;
    }

    public void setEndH(int endH) {
        this.endH = endH;
    }

    public void setEndM(int endM) {
        this.endM = endM;
    }

    public void setIsTurnon(int isTurnon) {
        this.isTurnon = isTurnon;
    }

    public void setLight(int light) {
        this.light = light;
    }

    public void setMac(String mac) {
        Mac = mac;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProduceName(String produceName) {
        this.produceName = produceName;
    }

    public void setStartH(int startH) {
        this.startH = startH;
    }

    public void setStartM(int startM) {
        this.startM = startM;
    }

    public void setTimeType(int timeType) {
        this.timeType = timeType;
    }

    @Override
    public String toString() {
        return "SleepEntity{" +
                "Mac='" + Mac + '\'' +
                ", name='" + name + '\'' +
                ", produceName='" + produceName + '\'' +
                ", isTurnon=" + isTurnon +
                ", startH=" + startH +
                ", startM=" + startM +
                ", endH=" + endH +
                ", endM=" + endM +
                ", light=" + light +
                ", timeType=" + timeType +
                '}';
    }
}
