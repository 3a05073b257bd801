/*
 * Describes one device: its mBSSID string, which is its identity, an InetAddress, values such as
 * temp, tempUnit and humidity, version data, sub-device fields and an online/offline status.
 * Identity comes from mBSSID alone in equals and hashCode, while compareTo orders by state, so
 * sorting and set membership look at different fields. The object can be passed between Android
 * components as a Parcelable through writeToParcel and the Parcel constructor. It is also
 * Serializable, so it can be held inside CmdRequest and Entity when those are serialized.
 */
package com.syveria.ledwifiweather.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.net.InetAddress;

/**
 * Serializable uses Java's own field-by-field mechanism, independent of writeToParcel; InetAddress
 * is itself Serializable, so both paths can carry mInetAddress.
 */
public class BriteTecAddress implements Parcelable, Comparable<BriteTecAddress>, Serializable {
    private String mBSSID;
    private String name;
    private String produceName="adsmart";
    private InetAddress mInetAddress;
    private int temp=1000;
    private int tempUnit=0;
    private int state;
    /**
     * status starts as OFFLINE, but setStatus and the Parcel constructor accept any string, not
     * only these two constants.
     */
    public static final String ONLINE="online";
    public static final String OFFLINE="offline";
    private String status=OFFLINE;
    private String area;
    private int version=0;
    private String str_version;
    private String humidity;
    private int subDeviceID=-1;
    private int subID=-1;
    private int addSubDeviceState=0;
    private int lowpower=0;
    private int maxCh=10;

    /**
     * Leaves every field at its declared default, including a null mBSSID, so equals and hashCode
     * throw NullPointerException on such an object until setmBSSID is called.
     */
    public BriteTecAddress() {
        super();
    }

    /**
     * Two addresses are equal when their mBSSID strings match, whatever their other fields; a null
     * argument fails the instanceof test and returns false.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof BriteTecAddress))
            return false;
        BriteTecAddress other = (BriteTecAddress) obj;
        if(this.mBSSID.equals(other.mBSSID))
            return true;
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The read order in BriteTecAddress(Parcel) must match this write order exactly. Parcel data
     * has no field names, so adding, removing or reordering a write without the same change there
     * shifts every later value into the wrong field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mBSSID);
        dest.writeSerializable(this.mInetAddress);
        dest.writeString(this.name);
        dest.writeInt(this.temp);
        dest.writeInt(this.tempUnit);
        dest.writeInt(this.state);
        dest.writeString(this.area);
        dest.writeInt(this.version);
        dest.writeString(this.str_version);
        dest.writeString(this.produceName);
        dest.writeString(this.humidity);
        dest.writeInt(this.subDeviceID);
        dest.writeInt(this.subID);
        dest.writeInt(this.addSubDeviceState);
        dest.writeInt(this.lowpower);
        dest.writeInt(this.maxCh);
        dest.writeString(this.status);
    }

    /**
     * Orders by state in ascending order: states 2 and 5 give -1. Two devices with equal state
     * return 0 even when their mBSSID differs, so a sorted collection that uses compareTo for
     * uniqueness treats them as duplicates.
     */
    @Override
    public int compareTo(BriteTecAddress o) {
        if(this.getState()>o.getState())
            return 1;
        if(this.getState()<o.getState())
            return -1;
        return 0;
    }

    /**
     * Android looks up this field by its exact name CREATOR when unmarshalling, so it must stay
     * public and static; createFromParcel hands the parcel to the protected Parcel constructor.
     */
    public static final Parcelable.Creator<BriteTecAddress> CREATOR = new Parcelable.Creator<BriteTecAddress>() {
        @Override
        public BriteTecAddress createFromParcel(Parcel source) {
            return new BriteTecAddress(source);
        }

        @Override
        public BriteTecAddress[] newArray(int size) {
            return new BriteTecAddress[size];
        }
    };

    /**
     * The parameter order differs from both the field order and the parcel order, with produceName
     * and name before mBSSID, so swapping adjacent parameters of the same type still compiles.
     */
    public BriteTecAddress(String produceName, String name, String mBSSID, InetAddress mInetAddress,int temp, int tempUnit, int state, String area, int version, String str_version,String humidity, int subDeviceID, int subID, int addSubDeviceState, int lowpower,int maxCh) {
        super();
        // A device built from values always starts offline and becomes online only through
        // setStatus.
        this.status=OFFLINE;
        this.produceName=produceName;
        this.name = name;
        this.mBSSID = mBSSID;
        this.mInetAddress = mInetAddress;
        this.temp = temp;
        this.tempUnit=tempUnit;
        this.state = state;
        this.area=area;
        this.version=version;
        this.str_version=str_version;
        this.humidity=humidity;
        this.subDeviceID=subDeviceID;
        this.subID=subID;
        this.addSubDeviceState=addSubDeviceState;
        this.lowpower=lowpower;
        this.maxCh=maxCh;
    }

    protected BriteTecAddress(Parcel in) {
        super();
        // status is the last value of the parcel, so a device rebuilt from one keeps it.
        this.status=OFFLINE;
        this.mBSSID = in.readString();
        // The cast relies on writeToParcel having written mInetAddress in this same position.
        this.mInetAddress = (InetAddress) in.readSerializable();
        this.name = in.readString();
        this.temp = in.readInt();
        this.tempUnit=in.readInt();
        this.state = in.readInt();
        this.area=in.readString();
        this.version=in.readInt();
        this.str_version=in.readString();
        this.produceName=in.readString();
        this.humidity=in.readString();
        this.subDeviceID=in.readInt();
        this.subID=in.readInt();
        this.addSubDeviceState=in.readInt();
        this.lowpower=in.readInt();
        this.maxCh=in.readInt();
        this.status=in.readString();
    }

    public int getAddSubDeviceState() {
        return addSubDeviceState;
    }

    public String getArea() {
        return area;
    }

    public String getHumidity() {
        return humidity;
    }

    public int getLowpower() {
        return lowpower;
    }

    public int getMaxCh() {
        return maxCh;
    }

    public String getName() {
        return name;
    }

    public String getProduceName() {
        return produceName;
    }

    public int getState() {
        return state;
    }

    public String getStatus() {
        return status;
    }

    public String getStr_version() {
        return str_version;
    }

    public int getSubDeviceID() {
        return subDeviceID;
    }

    public int getSubID() {
        return subID;
    }

    public int getTemp() {
        return temp;
    }

    public int getTempUnit() {
        return tempUnit;
    }

    public int getVersion() {
        return version;
    }

    public String getmBSSID() {
        return mBSSID;
    }

    public InetAddress getmInetAddress() {
        return mInetAddress;
    }

    /**
     * Uses mBSSID alone, matching equals. Changing mBSSID while the object is a HashSet member or
     * a HashMap key leaves it filed under its old hash.
     */
    @Override
    public int hashCode() {
        return this.mBSSID.hashCode();
    }

    public void setAddSubDeviceState(int addSubDeviceState) {
        this.addSubDeviceState = addSubDeviceState;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public void setHumidity(String humidity) {
        this.humidity = humidity;
    }

    public void setLowpower(int lowpower) {
        this.lowpower = lowpower;
    }

    public void setMaxCh(int maxCh) {
        this.maxCh = maxCh;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProduceName(String produceName) {
        this.produceName = produceName;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStr_version(String str_version) {
        this.str_version = str_version;
    }

    public void setSubDeviceID(int subDeviceID) {
        this.subDeviceID = subDeviceID;
    }

    public void setSubID(int subID) {
        this.subID = subID;
    }

    public void setTemp(int temp) {
        this.temp = temp;
    }

    public void setTempUnit(int tempUnit) {
        this.tempUnit = tempUnit;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setmBSSID(String mBSSID) {
        this.mBSSID = mBSSID;
    }

    public void setmInetAddress(InetAddress mInetAddress) {
        this.mInetAddress = mInetAddress;
    }

    /**
     * Prints identity, address, state, status, area and version fields only; temp, tempUnit,
     * humidity, the sub-device fields, lowpower and maxCh do not appear in the output.
     */
    @Override
    public String toString() {
        return "BriteTecAddress{" +
                "mBSSID='" + mBSSID + '\'' +
                ", name='" + name + '\'' +
                ", produceName='" + produceName + '\'' +
                ", mInetAddress=" + mInetAddress +
                ", state=" + state +
                ", status='" + status + '\'' +
                ", area='" + area + '\'' +
                ", version=" + version +
                ", str_version='" + str_version + '\'' +
                '}';
    }
}
