/*
 * Stores instrument devices in the database and reports which of them are currently paired over
 * Bluetooth. getPairedDevices merges the stored records with the adapter's bonded devices and
 * keeps only the bonded ones.
 */
package org.brironex.usm.services;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.brironex.usm.R;
import org.brironex.usm.UsmApp;
import org.brironex.usm.deviceInteraction.Device;
import org.brironex.usm.models.DeviceEntity;

@EBean(scope = EBean.Scope.Singleton)
public class DeviceInfoService {
    @RootContext
    Context context;
    @App
    UsmApp app;

    public void save(Device device) throws SQLException {
        DeviceEntity deviceEntity = new DeviceEntity(device);
        // createOrUpdate must report exactly one changed row; any other count is raised as an
        // SQLException with the database error text.
        if (app.getDeviceDao().createOrUpdate(deviceEntity).getNumLinesChanged() != 1) {
            throw new SQLException(app.str(R.string.msg_error_db));
        }
    }

    public List<DeviceEntity> list() throws SQLException {
        return app.getDeviceDao().queryBuilder().orderBy("type", true).query();
    }

    public Set<Device> getPairedDevices() {
        // The TreeSet orders devices by their compareTo and treats devices that compare equal as
        // duplicates.
        Set<Device> devices = new TreeSet<>();
        try {
            for (DeviceEntity device : list()) {
                devices.add(Device.fromDeviceEntity(device));
            }
        } catch (SQLException e) {
            // A database failure is only logged, and the result then holds just the bonded
            // devices.
            Log.e(getClass().getName(), e.getMessage());
        }
        Set<BluetoothDevice> pairedBluetoothDevices;
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            pairedBluetoothDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        }
        else
        {
            // With no Bluetooth adapter there are no bonded devices, so the result ends up empty.
            pairedBluetoothDevices = new HashSet<>();
        }
        List<Device> pairedBluetoothDevicesSet = new ArrayList<>();
        for (BluetoothDevice device : pairedBluetoothDevices) {
            pairedBluetoothDevicesSet.add(Device.fromBluetoothDevice(device));
        }
        // addAll keeps a stored device that is already present rather than its bonded copy.
        // retainAll then drops stored devices that are no longer bonded, so the result is the
        // bonded set, using stored records where they exist.
        devices.addAll(pairedBluetoothDevicesSet);
        devices.retainAll(pairedBluetoothDevicesSet);
        return devices;
    }
}
