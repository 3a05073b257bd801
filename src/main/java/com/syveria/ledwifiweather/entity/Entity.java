/*
 * Wraps a value of any type T together with a device and two int settings, alarm24Time starting at
 * 0 and alarm at 1. It implements Serializable, but serializing succeeds only when the object held
 * in var is itself serializable, since T carries no bound.
 */
package com.syveria.ledwifiweather.entity;

import java.io.Serializable;

public class Entity<T> implements Serializable {
    private T var;
    private BriteTecAddress device;
    private int alarm24Time=0;
    private int alarm=1;
    public int getAlarm() {
        return alarm;
    }

    public int getAlarm24Time() {
        return alarm24Time;
    }

    public BriteTecAddress getDevice() {
        return device;
    }

    public T getVar() {
        return var;
    }

    public void setAlarm(int alarm) {
        this.alarm = alarm;
    }

    public void setAlarm24Time(int alarm24Time) {
        this.alarm24Time = alarm24Time;
    }

    public void setDevice(BriteTecAddress device) {
        this.device = device;
    }

    public void setVar(T var) {
        this.var = var;
    }

    @Override
    public String toString() {
        return "Entity{" +
                "var=" + var +
                ", device=" + device +
                ", alarm24Time=" + alarm24Time +
                ", alarm=" + alarm +
                '}';
    }
}
