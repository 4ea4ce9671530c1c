/*
 * Stand-in for the BluetoothSPP serial-port library, which no registry serves: only the members
 * the app calls, written from its callers. The probe behind the link is a device and is not
 * rebuilt: what is sent goes nowhere, and no data is ever received.
 */
package app.akexorcist.bluetotohspp.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

public class BluetoothSPP {

    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTED = 3;

    public interface BluetoothConnectionListener {
        void onDeviceConnected(String name, String address);

        void onDeviceDisconnected();

        void onDeviceConnectionFailed();
    }

    public interface OnDataReceivedListener {
        void onDataReceived(byte[] data, String message);
    }

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothConnectionListener connectionListener = null;
    private volatile int serviceState = -1;

    public BluetoothSPP(Context context) {
    }

    public void setBluetoothConnectionListener(BluetoothConnectionListener listener) {
        connectionListener = listener;
    }

    /**
     * Nothing to hand on: no probe answers through this link.
     */
    public void setOnDataReceivedListener(OnDataReceivedListener listener) {
    }

    public boolean isBluetoothAvailable() {
        return adapter != null;
    }

    public boolean isBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public int getServiceState() {
        return serviceState;
    }

    public void setupService() {
        serviceState = STATE_NONE;
    }

    public void startService(boolean isAndroidDevice) {
        serviceState = STATE_LISTEN;
    }

    /**
     * Connects to a bonded device of the phone; the outcome reaches the listener from another
     * thread.
     */
    public void connect(final String address) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothDevice device = null;
                if (isBluetoothEnabled()) {
                    for (BluetoothDevice bonded : adapter.getBondedDevices()) {
                        if (bonded.getAddress().equals(address)) {
                            device = bonded;
                        }
                    }
                }
                if (device != null) {
                    serviceState = STATE_CONNECTED;
                    if (connectionListener != null) {
                        connectionListener.onDeviceConnected(device.getName(), address);
                    }
                } else if (connectionListener != null) {
                    connectionListener.onDeviceConnectionFailed();
                }
            }
        }).start();
    }

    public void disconnect() {
        if (serviceState == STATE_CONNECTED) {
            serviceState = STATE_LISTEN;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (connectionListener != null) {
                        connectionListener.onDeviceDisconnected();
                    }
                }
            }).start();
        }
    }

    public void send(String data, boolean crlf) {
    }
}
