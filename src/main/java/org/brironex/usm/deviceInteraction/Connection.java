/*
 * Drives request/response exchanges with a Bluetooth serial device and turns the library's
 * asynchronous callbacks into blocking calls. A caller thread in sendAndWait has send stamp the
 * packet with a transaction number, then transmits it and waits on the shared lock. The listener
 * callbacks record the new State and the received text, parse the reply and notify that lock.
 * State, data, packet and response are shared between the caller and the callbacks, and the State
 * left after a wait decides between success, timeout and protocol error. Progress messages go to
 * the application's event bus as MeasureLogEvent.
 */
package org.brironex.usm.deviceInteraction;

import android.util.Log;

import app.akexorcist.bluetotohspp.library.BluetoothSPP;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.math.NumberUtils;
import org.brironex.usm.R;
import org.brironex.usm.UsmApp;
import org.brironex.usm.deviceInteraction.commands.SetIndicator;
import org.brironex.usm.deviceInteraction.interfaces.Timeoutable;
import org.brironex.usm.events.MeasureLogEvent;
import org.brironex.usm.exceptions.ProtocolException;
import org.brironex.usm.exceptions.TimeoutException;
import org.brironex.usm.utils.ProtocolEmulationUtils;

@EqualsAndHashCode
@ToString
@AllArgsConstructor
public class Connection implements BluetoothSPP.BluetoothConnectionListener, BluetoothSPP.OnDataReceivedListener {

	/**
	 * Phase of the current exchange, checked by callers after a wait; WAIT_RESPONSE surviving a
	 * wait means that no callback arrived.
	 */
	public enum State{
		WAIT_RESPONSE,
		DEVICE_CONNECTED,
		DEVICE_DISCONNECTED,
		DEVICE_CONNECTION_FAILED,
		DATA_RECIEVED,
		DATA_ERROR,
		NONE;
	};

	@Getter @Setter int connectionState = -1;
	@Getter @Setter Device device = null;
	@Getter @Setter State state = State.NONE;
	@Getter @Setter private String data = "";
	@Getter @Setter int transaction = 0;
	@Getter @Setter private BluetoothSPP bt = null;
	@Getter @Setter UsmApp app = null;
	/**
	 * Monitor shared by the waiting caller and every callback; each wait and each notifyAll
	 * happens while holding it.
	 */
	@Getter @Setter private Object lock = new Object();
	@Getter @Setter Packet packet;
	@Getter @Setter Packet response;


	public Connection(){

	}

	/**
	 * Registers this object for connection and data callbacks, and through getBt this creates the
	 * BluetoothSPP instance from the app context.
	 */
	public Connection(UsmApp app){

		this.app = app;
		getBt().setBluetoothConnectionListener(this);
		getBt().setOnDataReceivedListener(this);
	}

	/**
	 * Lazily creates the BluetoothSPP on first use, which needs app to be set; the no-argument
	 * constructor leaves app null.
	 */
	public BluetoothSPP getBt(){
		if (this.bt == null)
			this.bt = new BluetoothSPP(this.app.getApplicationContext());
		return this.bt;
	}

	/**
	 * Cycles the transaction number through 1..99 and then 0. Starting from 0, the first request
	 * gets 1, and a request made after 99 gets 0.
	 */
	public void incTransaction(){
		if (this.transaction >= 99)
			this.transaction = 0;
		else
			this.transaction += 1;
	}

	/**
	 * Turns the stored reply text into a Packet and checks that its transaction number matches the
	 * request packet's. Any state other than DATA_RECIEVED, including DATA_ERROR, is reported as a
	 * timeout. A prior send is needed so that getPacket is set.
	 */
	public Packet parseResponse() throws ProtocolException {

		if (!State.DATA_RECIEVED.equals(getState()))
			throw new TimeoutException(this.app.str(R.string.msg_conn_timeout));

		if (State.DATA_RECIEVED.equals(getState())) {
			this.setResponse(Packet.fromString(this.getData()));
			// check transaction ID
			if (NumberUtils.compare(this.getResponse().getTransaction(), this.getPacket().getTransaction()) != 0)
				throw new ProtocolException(String.format("Сообщение с неверным id транзакции: %d вместо %d", this.getResponse().getTransaction(), this.getPacket().getTransaction()));
		}
		return this.getResponse();
	}

	@Override
	public void onDeviceConnected(String name, String address) {
		log(String.format("Подключено устройство %s: %s", name, address));
		setState(State.DEVICE_CONNECTED);
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	@Override
	public void onDeviceDisconnected() {
		log("Устройство отключено");
		setState(State.DEVICE_DISCONNECTED);
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	@Override
	public void onDeviceConnectionFailed() {
		log("Ошибка соединения с устройством");
		setState(State.DEVICE_CONNECTION_FAILED);
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	@Override
	public void onDataReceived(byte[] data, String message) {
		log(String.format("Ответ: %s", message));
		try {
			setData(message);
			setState(State.DATA_RECIEVED);
			setResponse(null);
			setResponse(parseResponse());
		} catch (ProtocolException e) {
			setState(State.DATA_ERROR);
			log(e.getMessage());
		}
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	public void disconnect() {
		try {
			if (isDeviceConnected()) {
				// Tells the device to show the disconnected indicator, then waits up to
				// TIMEOUT_CONNECTION for onDeviceDisconnected. A device that does not answer is
				// disconnected all the same.
				sendAndWait(new SetIndicator(this, SetIndicator.Operation.DISCONNECTED), 1);
				synchronized (lock) {
					getBt().disconnect();
					lock.wait(Consts.TIMEOUT_CONNECTION);
				}
			}
		} catch(Exception ex){
			log(ex.getMessage());
		}
	}

	/**
	 * Connected means the BluetoothSPP service reports STATE_CONNECTED, whatever the State field
	 * holds.
	 */
	public boolean isDeviceConnected() { return getBt().getServiceState() == BluetoothSPP.STATE_CONNECTED; }

	private void log(String msg){
		this.app.getBus().post(new MeasureLogEvent(msg));
	}

	/**
	 * Retries only on TimeoutException, so other protocol errors propagate on the first failure. A
	 * count of zero or less is treated as one attempt. When every attempt times out, each one is
	 * logged and the method returns without throwing.
	 */
	public void sendAndWait(Packet packet, int attempts) throws ProtocolException {
		if (attempts <= 0)
			attempts = 1;
		for(int i = 0; i < attempts; i++) {
            try {
                sendAndWait(packet);
                break;
            } catch (TimeoutException ex) {
                log(String.format("Попытка %d: %s", (i+1), ex.getMessage()));
            }
		}
	}

	/**
	 * Blocks until a reply, a timeout or an interruption. The transmission and the wait both
	 * happen inside the lock, so a reply callback cannot notify before the wait begins and be
	 * missed.
	 */
	public void sendAndWait(Packet packet) throws ProtocolException{
		send(packet);

		setState(State.WAIT_RESPONSE);

		// get timeout to wait
		long timeout = (packet instanceof Timeoutable) ? ((Timeoutable)packet).getTimeout() : Consts.TIMEOUT_SERVICE_COMMAND;

		try {
            synchronized (lock) {
                log(String.format("Запрос: %s", packet.toString()));

                // use an emulated response if one is available
                Packet emulatedResponse = ProtocolEmulationUtils.getEmulatedPacket(packet);
                // An emulated reply skips both the transmission and the wait, and it is not
                // checked against the transaction number.
                if (emulatedResponse != null){
                    setState(State.DATA_RECIEVED);
                    setResponse(emulatedResponse);
                }
                else {
                    getBt().send(packet.toString(), true);
                    lock.wait(timeout);
                    // A state still at WAIT_RESPONSE after the wait means that no callback fired
                    // within the timeout; a DATA_ERROR reply fails inside parseResponse instead.
                    if (State.WAIT_RESPONSE.equals(getState()))
                        throw new TimeoutException(app.str(R.string.msg_conn_failed));
                    setResponse(parseResponse());
                }
            }
		} catch (InterruptedException e) {
			// An interrupted wait fails the request, and the thread stays interrupted.
			Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
			Thread.currentThread().interrupt();
			throw new ProtocolException(app.str(R.string.msg_conn_failed));
		}

	}

	/**
	 * Prepares a request rather than transmitting it. If the link is down it reconnects to the
	 * remembered device, then it assigns the next transaction number and makes this packet the one
	 * that replies are checked against.
	 */
	public void send(Packet packet) throws ProtocolException{

		if (!isDeviceConnected()){
			if (getDevice() != null)
				connectToDevice(getDevice());
			if (!isDeviceConnected())
				throw new ProtocolException(this.app.str(R.string.msg_conn_failed));
		}

		incTransaction();
		packet.setTransaction(getTransaction());
		setPacket(packet);
		setState(State.NONE);
	}

	/**
	 * Returns true only if the DEVICE_CONNECTED callback arrived within TIMEOUT_CONNECTION (7000
	 * ms). A failure callback, a disconnect, a silent timeout or any exception gives false, and an
	 * exception's message is logged.
	 */
	public boolean connectToDevice(Device device){
		boolean result = false;
		try {
			log(String.format("Попытка соединения с устройством %s: %s", device.getName(), device.getAddress()));
			// A negative service state is taken to mean the service is not set up yet, so it is
			// set up and started before connecting.
			if (getBt().getServiceState() < 0) {
				getBt().setupService();
				getBt().startService(false);
			}
			setDevice(device);
			// open bluetooth connection
			synchronized (lock) {
				getBt().connect(device.getAddress());
				lock.wait(Consts.TIMEOUT_CONNECTION);
			}
			if (State.WAIT_RESPONSE.equals(getState()))
				throw new TimeoutException(this.app.str(R.string.msg_conn_timeout));

			result = (State.DEVICE_CONNECTED.equals(getState()));

		} catch (Exception e) {
			log(e.getMessage());
		}
		return result;
	}
}
