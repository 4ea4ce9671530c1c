/*
 * Persists a device as an ORMLite row keyed by its address; it can be made empty, from an address
 * and type id, or copied from a Device.
 */
package org.brironex.usm.models;

import com.j256.ormlite.field.DatabaseField;

import org.brironex.usm.deviceInteraction.Device;

import lombok.Data;

@Data
public class DeviceEntity {
    @DatabaseField
    private String name;
    @DatabaseField(id = true)
    private String address;
    @DatabaseField
    private String typeName;
    @DatabaseField
    private int type;
    @DatabaseField
    private String serial;

    /**
     * ORMLite uses this no-argument constructor when it builds rows.
     */
    public DeviceEntity(){}

    public DeviceEntity(String address, Integer type){
        this.address =  address;
        this.type = type;
    }

    public DeviceEntity(Device device){
        this.address = device.getAddress();
        // Stores the type's numeric id, with its text form in typeName.
        this.type = device.getType().id;
        this.typeName = device.getType().toString();
        this.serial = device.getSerial();
        this.name = device.getName();
    }

}
