/*
 * Pairs a target device with a command type and a byte payload, plus a completion flag that starts
 * false. Equality and hashing depend on the device and command type only, so two requests for the
 * same device and command count as duplicates even with different payloads. compareTo sorts by
 * command type alone.
 */
package com.syveria.ledwifiweather.entity;

import java.io.Serializable;
import java.util.Arrays;

public class CmdRequest  implements Serializable, Comparable<CmdRequest> {
    private BriteTecAddress device;
    private int type_cmd;
    private byte[] datas;
    private boolean isComplete=false;
    /**
     * Keeps the caller's datas array itself without copying, so later changes to that array show
     * in this request.
     */
    public CmdRequest(BriteTecAddress device, int type_cmd, byte[] datas) {
        super();
        this.device = device;
        this.type_cmd = type_cmd;
        this.datas = datas;
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        CmdRequest other = (CmdRequest) obj;
        if (type_cmd!=other.type_cmd)
            return false;
        // Delegates to BriteTecAddress.equals, which compares mBSSID; a request whose device is
        // null throws here.
        return device.equals(other.device);
    }
    @Override
    public int hashCode() {
        // Combines the two fields that equals uses: a device hash of 10 and a type_cmd of 3 give
        // 10*31+3 = 313.
        return device.hashCode()*31+type_cmd;
    }

    @Override
    public String toString() {
        return "CmdRequest{" +
                "device=" + device +
                ", type_cmd=" + type_cmd +
                ", datas=" + Arrays.toString(datas) +
                ", isComplete=" + isComplete +
                '}';
    }

    @Override
    public int compareTo(CmdRequest cmdRequest) {
        // Sorts in ascending order of type_cmd; requests for different devices with the same type
        // compare as 0.
        if(this.getType_cmd()>cmdRequest.getType_cmd())
            return 1;
        if(this.getType_cmd()<cmdRequest.getType_cmd())
            return -1;
        return 0;
    }

    public byte[] getDatas() {
        return datas;
    }
    public BriteTecAddress getDevice() {
        return device;
    }

    public int getType_cmd() {
        return type_cmd;
    }

    public boolean isComplete() {
        return isComplete;
    }

    public void setComplete(boolean complete) {
        isComplete = complete;
    }

    public void setDatas(byte[] datas) {
        this.datas = datas;
    }

    public void setDevice(BriteTecAddress device) {
        this.device = device;
    }

    public void setType_cmd(int type_cmd) {
        this.type_cmd = type_cmd;
    }
}
