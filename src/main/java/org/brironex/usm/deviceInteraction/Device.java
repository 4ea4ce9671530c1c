/*
 * Holds a Bluetooth device's identity, meaning its type, serial, name and address, built either
 * from an Android BluetoothDevice or from a stored DeviceEntity. Identity is the address alone:
 * equals and hashCode use only it, so the same device found by a scan and loaded from storage
 * count as one. Sorting orders devices by type id, then by address ignoring case.
 */
package org.brironex.usm.deviceInteraction;

import android.bluetooth.BluetoothDevice;

import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.brironex.usm.models.DeviceEntity;

@ToString
public class Device implements Comparable<Device>{

	public enum Type{
		ANY(0),
		INCLINOMETER(1),
		INCLINOMETER_ZOND(2),
		BIBELOT(3),
		INDICATION_BIBELOT(4);

		public final int id;

		Type(int id){
			this.id = id;
		}
        /**
         * Maps a stored numeric id back to its constant. An unknown id gives null rather than an
         * exception, and fromDeviceEntity passes that null on as the type.
         */
        public static Type valueOf(int id){
            switch (id){
                case 0: return ANY;
                case 1: return INCLINOMETER;
                case 2: return INCLINOMETER_ZOND;
                case 3: return BIBELOT;
                case 4: return INDICATION_BIBELOT;
                default:
                    return null;
            }
        }
	}

	@Setter private Type type = null;
	@Setter private String serial = "";
	@Setter private String name = "";
	@Setter private String address = "";

	@Override
	public int compareTo(Device another) {
		if (equals(another))
			return 0;
		int result = NumberUtils.compare(getType() != null ? getType().id:Integer.MAX_VALUE, another.getType() != null ? another.getType().id:Integer.MAX_VALUE);
		if (result == 0)
			result = StringUtils.defaultString(getAddress()).compareToIgnoreCase(StringUtils.defaultString(another.getAddress()));
		return result;
	}

	public Type getType() { return type; }

	public String getSerial() { return serial; }
	public String getName(){ return this.name; }
	public String getAddress(){ return this.address; }

	/**
	 * Only the address and name are copied, so the type stays null and the serial empty, and such
	 * devices sort after typed ones.
	 */
	public static Device fromBluetoothDevice(BluetoothDevice device){
		if (device != null) {
			Device result = new Device();
			result.setAddress(device.getAddress());
			result.setName(device.getName());
			return result;
		}
		return null;
	}

	public static Device fromDeviceEntity(DeviceEntity device){
		if (device != null) {
			Device result = new Device();
			result.setAddress(device.getAddress());
			result.setName(device.getName());
			result.setSerial(device.getSerial());
			result.setType(Type.valueOf(device.getType()));
			return result;
		}
		return null;
	}

	@Override
	public int hashCode() {
		return getAddress().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Device)
			return StringUtils.equals(getAddress(), ((Device)obj).getAddress());
		else
			return false;
	}
}
