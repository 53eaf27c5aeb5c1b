/*
 * Manages a classic Bluetooth RFCOMM link to one device using the Serial Port Profile UUID. It
 * covers discovery with an optional name-prefix filter, bonding through reflection, connecting,
 * and an exchange that allows one request at a time. The constructor registers a BroadcastReceiver
 * that forwards adapter, discovery and bond events to the BluetoothListener, and destroy
 * unregisters it. connect starts a ConnectThread that blocks on the socket connect and then hands
 * the socket to a ConnectedThread. That thread reassembles incoming packets, answers each one with
 * the stored ACK and posts the response through ExecutorDelivery. mState and mIsRunning are shared
 * by callers, both threads and setState.
 */
package com.dalledor.zxbbluetooth.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import cn.com.fmsh.util.FM_Bytes;

import com.dalledor.zxbbluetooth.sdk.utils.ErrorCode;
import com.dalledor.zxbbluetooth.sdk.utils.Logger;
import com.dalledor.zxbbluetooth.sdk.utils.PacketsUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

/**
 * 蓝牙控制器(蓝牙连接、请求等)
 *
 */
public class BluetoothController {

	// Serial Port Profile UUID
	private static final UUID MY_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// Context
	private Context mContext;

	// Local Bluetooth adapter
	private BluetoothAdapter mBluetoothAdapter;

	// Listener
	private BluetoothListener mBluetoothListener;

	// Receiver
	private BluetoothReceiver mBluetoothReceiver;

	// Device Name Prefix
	private String mPrefix;

	// Connection State constants
	public static final int STATE_NONE = 0;
	/**
	 * States move from NONE to CONNECTING in connect, then to CONNECTED when the socket connects.
	 * They go back to NONE when a connect fails or the link is lost, and every change is posted to
	 * the listener.
	 */
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;

	// Thread
	private ConnectedThread mConnectedThread;
	private ConnectThread mConnectThread;

	// Request in progress
	private volatile boolean mIsRunning;

	// Connection State
	private int mState;

	// Discovered Devices
	private ArrayList<String> mFoundDeviceList;

	// Connected Device
	private BluetoothDevice mConnectedDevice;

	// ResponseListener
	private ResponseListener mResponseListener;

	// ExecutorDelivery
	private ExecutorDelivery mExecutorDelivery;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Context
	 */
	public BluetoothController(Context context) {
		mContext = context;
		mFoundDeviceList = new ArrayList<String>();

		// The receiver stays registered on the caller's context until destroy, so each controller
		// that is constructed registers its own receiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

		mBluetoothReceiver = new BluetoothReceiver();
		context.registerReceiver(mBluetoothReceiver, filter);

		// Every adapter call below assumes this is non-null; getDefaultAdapter returns null on
		// hardware without Bluetooth.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// ExecutorDelivery gets a Handler bound to the main looper, and responses, errors and
		// state changes from the worker threads all go through it.
		mExecutorDelivery = new ExecutorDelivery(new Handler(
				Looper.getMainLooper()));

		mState = STATE_NONE;
		mIsRunning = false;
	}

	/**
	 * Set Device Listener
	 * 
	 * @param deviceListener
	 *            Device Listener
	 */
	protected void setBluetoothListener(BluetoothListener deviceListener) {
		this.mBluetoothListener = deviceListener;
	}

	/**
	 * Set Response Listener
	 * 
	 * @param responseListener
	 *            Response Listener
	 */
	protected void setResponseListener(ResponseListener responseListener) {
		this.mResponseListener = responseListener;
	}

	/**
	 * Open Bluetooth
	 */
	public boolean openBluetooth() {
		// The OR short-circuits, so enable is only requested when the adapter is off. Android's
		// enable is asynchronous, so true only means the request was accepted; the finished change
		// arrives later through ACTION_STATE_CHANGED.
		return isEnabled() || mBluetoothAdapter.enable();
	}

	/**
	 * Close Bluetooth
	 */
	public boolean closeBluetooth() {
		// The same short-circuit applies here: an adapter that is already off returns true without
		// calling disable.
		return !isEnabled() || mBluetoothAdapter.disable();
	}

	/**
	 * Bluetooth is Opened?
	 * 
	 * @return true of false
	 */
	public boolean isEnabled() {
		return mBluetoothAdapter.isEnabled();
	}

	/**
	 * Bluetooth is Discovering?
	 * 
	 * @return true of false
	 */
	public boolean isDiscovery() {
		return mBluetoothAdapter.isDiscovering();
	}

	/**
	 * Get Bonded Devices
	 * 
	 * @return Paired devices
	 */
	public Set<BluetoothDevice> getBondedDevices() {
		return mBluetoothAdapter.getBondedDevices();
	}

	/**
	 * Start Discovery
	 */
	public boolean startDiscovery() {
		// A null prefix makes every named device reportable. Clearing the found list lets devices
		// from an earlier scan be reported again.
		mPrefix = null;
		mFoundDeviceList.clear();
		return mBluetoothAdapter.startDiscovery();
	}

	/**
	 * Start Discovery
	 * 
	 * @param prefix
	 *            Device Name Prefix
	 */
	public boolean startDiscovery(String prefix) {
		mPrefix = prefix;
		mFoundDeviceList.clear();
		return mBluetoothAdapter.startDiscovery();
	}

	/**
	 * Cancel Discovery
	 */
	public boolean cancelDiscovery() {
		return !isDiscovery() || mBluetoothAdapter.cancelDiscovery();
	}

	/**
	 * Create a Bond
	 * 
	 * @param device
	 *            Device
	 */
	public boolean createBond(BluetoothDevice device) {
		Method createBondMethod = null;
		Boolean returnValue = false;
		try {
			// Discovery is stopped before bonding starts.
			cancelDiscovery();
			// createBond is looked up by name on the runtime class and invoked reflectively. If
			// the lookup or the call throws, returnValue stays false and the trace is only
			// printed.
			createBondMethod = device.getClass().getMethod("createBond");
			returnValue = (Boolean) createBondMethod.invoke(device);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return returnValue.booleanValue();
	}

	/**
	 * Create a Bond
	 * 
	 * @param address
	 *            MAC address
	 */
	public boolean createBond(String address) {
		// getRemoteDevice throws IllegalArgumentException for a string that is not a valid MAC
		// address.
		return createBond(mBluetoothAdapter.getRemoteDevice(address));
	}

	/**
	 * Cancel a Bond
	 * 
	 * @param device
	 *            Device
	 */
	public boolean removeBond(BluetoothDevice device) {
		Method removeBondMethod = null;
		Boolean returnValue = false;
		try {
			cancelDiscovery();
			Logger.w("正在取消绑定 " + device.getName());
			// This is the same reflective pattern as createBond, with removeBond as the method;
			// any failure yields false.
			removeBondMethod = device.getClass().getMethod("removeBond");
			returnValue = (Boolean) removeBondMethod.invoke(device);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		return returnValue.booleanValue();
	}

	/**
	 * Cancel a Bond
	 * 
	 * @param address
	 *            MAC address
	 */
	public boolean removeBond(String address) {
		return removeBond(mBluetoothAdapter.getRemoteDevice(address));
	}

	/**
	 * Remove All Bond
	 */
	public void removeAllBond() {
		// The results are ignored. Each change arrives later through the receiver's
		// ACTION_BOND_STATE_CHANGED branch.
		Set<BluetoothDevice> deviceList = getBondedDevices();
		for (BluetoothDevice device : deviceList) {
			removeBond(device);
		}
	}

	/**
	 * Connect to a Device
	 * 
	 * @param device
	 *            Device
	 */
	public void connect(BluetoothDevice device) {
		// Only this check is synchronized. A second connect while CONNECTING is dropped, but a
		// connect while CONNECTED tears down the current link through disconnect and starts over.
		synchronized (this) {
			if (mState == STATE_CONNECTING) {
				return;
			}
		}

		if (device != null) {
			// Start the thread to connect with the given device
			Logger.d("正在连接: " + device.getName());
			// Any earlier connect attempt or live link is closed first, so only one socket is open
			// at a time.
			disconnect();
			mConnectThread = new ConnectThread(device);
			// A null socket returns before setState, so mState stays as it was and no CONNECTING
			// change is posted.
			if (mConnectThread.mSocket == null) {
				// No socket, the error is posted
				mConnectThread = null;
				return;
			}
			// The state is set before start, so the thread's own later setState calls always
			// follow this CONNECTING notification.
			setState(device, STATE_CONNECTING);
			mConnectThread.start();
		}
	}

	/**
	 * Connect to a Device
	 * 
	 * @param address
	 *            MAC address
	 */
	public void connect(String address) {
		connect(mBluetoothAdapter.getRemoteDevice(address));
	}

	/**
	 * Disconnect
	 */
	public void disconnect() {
		// Closing the sockets makes a blocking connect or read in those threads throw IOException,
		// and that is how they end. mState is not changed here; the threads' catch blocks decide
		// that.
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		if (mConnectedDevice != null) {
			Logger.e("断开连接: " + mConnectedDevice.getName());
			mConnectedDevice = null;
		}
	}

	/**
	 * Send Request
	 * 
	 * @param request
	 *            Request
	 * @param isIgnoreRunning
	 *            transfer data is ignore RUNNING
	 */
	protected void sendRequest(byte[] request, boolean isIgnoreRunning) {
		if (isIgnoreRunning) {
			// Ignore the flag of the RUNNING state and reset it to false
			mIsRunning = false;
		}
		// isIgnoreRunning lets a caller send even though the previous request is still marked
		// running.
		sendRequest(request);
	}

	/**
	 * Send Request
	 * 
	 * @param request
	 *            Request
	 */
	protected void sendRequest(byte[] request) {
		// One lock covers the connection check, the busy check and the write, so two callers
		// cannot both see mIsRunning false and send at the same time.
		synchronized (this) {
			if (mState != STATE_CONNECTED) {
				// Not connected
				mExecutorDelivery.postError(mBluetoothListener,
						ErrorCode.BLUETOOTH_DISCONNECT);
				return;
			}

			if (!mIsRunning) {
				mIsRunning = true;
				// The write runs on the calling thread. If it fails, write only logs it, and
				// mIsRunning stays set until a response arrives or setState runs.
				mConnectedThread.write(request);
			} else {
				// Busy with a previous request
				mExecutorDelivery.postError(mBluetoothListener,
						ErrorCode.TRANSFER_DATA_BUSY);
			}
		}
	}

	/**
	 * Destroy
	 */
	public void destroy() {
		// Discovery and the connection are stopped before the receiver is unregistered. The
		// IllegalArgumentException that unregisterReceiver throws for a receiver that is not
		// registered is swallowed. Afterwards mFoundDeviceList and mContext are null, so the
		// controller cannot be reused.
		try {
			mPrefix = null;
			mFoundDeviceList = null;
			cancelDiscovery();
			disconnect();
			mContext.unregisterReceiver(mBluetoothReceiver);
			mContext = null;
		} catch (IllegalArgumentException e) {
			// Ignore
		}
	}

	/**
	 * Set Debug mode
	 * 
	 * @param debug
	 *            true or false
	 */
	public void setDebug(boolean debug) {
		Logger.setDebug(debug);
	}

	/**
	 * Connection State changes
	 * 
	 * @param device
	 *            Device
	 * @param state
	 *            Connection State
	 */
	private void setState(BluetoothDevice device, int state) {
		// Every state change also clears the busy flag, so a request still pending when the link
		// drops or reconnects does not block the next one.
		mIsRunning = false;
		Logger.d("蓝牙连接状态: " + state);
		mState = state;
		mExecutorDelivery.postConnectStateChanged(mBluetoothListener, device,
				state);
	}

	/**
	 * Get Connection State
	 * 
	 * @return STATE_NONE or STATE_CONNECTING or STATE_CONNECTED
	 */
	public int getConnectState() {
		return mState;
	}

	/**
	 * This thread runs while attempting to make an outgoing connection with a
	 * device. It runs straight through; the connection either succeeds or
	 * fails.
	 */
	private class ConnectThread extends Thread {
		private BluetoothDevice mDevice;
		private BluetoothSocket mSocket;

		/**
		 * This runs on the thread that called connect, so socket-creation errors are reported here
		 * rather than in run. mSocket stays null so that connect can discard this thread.
		 */
		public ConnectThread(BluetoothDevice device) {
			mDevice = device;
			BluetoothSocket tmp = null;
			try {
				tmp = createBluetoothSocket(mDevice);
			} catch (Exception e) {
				Logger.e("蓝牙Socket创建异常!");
				mExecutorDelivery.postError(mBluetoothListener,
						ErrorCode.CREATE_SOCKET_FAILED);
			}
			mSocket = tmp;
		}

		@Override
		public void run() {
			cancelDiscovery(); // Always cancel discovery because it will slow
								// down a connection

			try {
				// This is a blocking call and will only return on a
				// successful connection or an exception
				mSocket.connect();
			} catch (IOException e) {
				e.printStackTrace();
				try {
					mSocket.close();
				} catch (IOException e2) {
					Logger.e("蓝牙Socket关闭异常!");
				}
				Logger.e("连接失败: " + mDevice.getName());
				// State returns to NONE before CONNECT_FAILED is posted, so the listener receives
				// the state change first.
				setState(mDevice, STATE_NONE);
				mExecutorDelivery.postError(mBluetoothListener,
						ErrorCode.CONNECT_FAILED);
				return;
			}

			// mConnectedDevice is set before the reader exists; disconnect uses it only for
			// logging and then clears it.
			mConnectedDevice = mDevice;

			// Reset the ConnectThread because we're done
			synchronized (BluetoothController.this) {
				mConnectThread = null;
			}

			// Start the thread to manage the connection and perform
			// transmissions
			mConnectedThread = new ConnectedThread(mDevice, mSocket);
			// The reader starts before CONNECTED is announced, so it is already listening when a
			// listener reacts to that change by sending a request.
			mConnectedThread.start();
			Logger.d("已连接: " + mDevice.getName());
			setState(mDevice, STATE_CONNECTED);

			// Clear Packet index
			PacketsUtils.clearPacketIndex();
		}

		/**
		 * Cancel
		 */
		public void cancel() {
			// Closing the socket makes a blocking mSocket.connect in run throw, and run then posts
			// NONE and CONNECT_FAILED.
			try {
				mSocket.close();
			} catch (IOException e) {
				Logger.e("蓝牙Socket关闭异常!");
			}
		}

		/**
		 * Create Bluetooth Socket
		 * 
		 * @param device
		 *            Device
		 * @return BluetoothSocket value
		 * @throws Exception
		 *             Exception information
		 */
		private BluetoothSocket createBluetoothSocket(BluetoothDevice device)
				throws Exception {
			// The first two attempts are the same public call. The reflective calls with channel
			// argument 6 are tried only when the previous call returned null; an exception from
			// any call goes straight to the constructor's catch.
			BluetoothSocket temp = device
					.createInsecureRfcommSocketToServiceRecord(MY_UUID);
			if (temp != null) {
				return temp;
			}

			temp = device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
			if (temp != null) {
				return temp;
			}

			Method m = device.getClass().getMethod(
					"createInsecureRfcommSocket", int.class);
			temp = (BluetoothSocket) m.invoke(device, 6);
			if (temp != null) {
				return temp;
			}

			m = device.getClass().getMethod("createRfcommSocket", int.class);
			temp = (BluetoothSocket) m.invoke(device, 6);

			return temp;
		}
	}

	/**
	 * This thread runs during a connection with a Bluetooth device. It handles
	 * all incoming and outgoing transmissions.
	 */
	private class ConnectedThread extends Thread {
		private BluetoothDevice mDevice;
		private BluetoothSocket mSocket;
		private InputStream mInStream;
		private OutputStream mOutStream;
		/**
		 * ack holds the most recent ACK packet from the device and is echoed back after each
		 * complete response. Until the first ACK arrives it holds only zeros.
		 */
		private byte[] ack = new byte[PacketsUtils.PACKET_ACK_LENGTH];
		private byte[] response;
		/**
		 * baos collects bytes across reads until a whole packet has arrived, and it is reset after
		 * each ACK or delivered response.
		 */
		private ByteArrayOutputStream baos;

		public ConnectedThread(BluetoothDevice device, BluetoothSocket socket) {
			mDevice = device;
			mSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			// Get the BluetoothSocket input and output streams
			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
				baos = new ByteArrayOutputStream();
			} catch (IOException e) {
				Logger.e("蓝牙Socket未创建!");
			}

			mInStream = tmpIn;
			mOutStream = tmpOut;
		}

		@Override
		public void run() {
			// Each read takes at most 64 bytes, so longer packets, or packets split by the link,
			// are rebuilt in baos.
			byte[] buffer = new byte[64]; // buffer store for the stream
			int bytes; // bytes returned from read()

			// Keep listening to the InputStream while connected
			while (true) {
				try {
					// Read from the InputStream
					if ((bytes = mInStream.read(buffer)) != -1) {
						baos.write(buffer, 0, bytes);

						byte[] packets = baos.toByteArray();

						// A buffer that checks as an ACK is copied into ack, cut to ack's length,
						// and then dropped, so ACKs never reach the response listener.
						if (PacketsUtils.checkAckPackets(packets)) {
							// Keep the ACK packet and continue reading
							Logger.i("received ACK!");
							System.arraycopy(packets, 0, ack, 0,
									Math.min(packets.length, ack.length));
							baos.reset();
							continue;
						}

						// Wait until the whole response has arrived
						if (!PacketsUtils.checkPacketsLength(packets)) {
							// The partial data stays in baos, and the next read appends to it.
							continue;
						}
					}

					// Acknowledge and deliver the response
					mIsRunning = false;
					// mIsRunning was cleared before this write and before the post, so a listener
					// may send the next request as soon as it handles this response.
					mOutStream.write(ack);
					response = baos.toByteArray();
					Logger.d("readData = "
							+ FM_Bytes.bytesToHexString(response));
					mExecutorDelivery.postResponse(mResponseListener,
							response);
					// The reset is done after posting because response is the separate array
					// returned by toByteArray.
					baos.reset();
				} catch (IOException e) {
					Logger.e(mDevice.getName() + " connection was lost");
					// Unless a newer connection has taken over
					if (mConnectedThread == this || mConnectThread == null
							&& mConnectedThread == null) {
						// After disconnect both fields are null, so the second half of the test is
						// true and NONE is posted. If a new connect has already set
						// mConnectThread, neither half holds, and this old thread exits without
						// touching the new state.
						setState(mDevice, STATE_NONE);
					}
					break;
				}
			}
		}

		/**
		 * Write to the connected OutStream.
		 * 
		 * @param request
		 *            The bytes to write
		 */
		public void write(byte[] request) {
			try {
				Logger.d("writeData = " + FM_Bytes.bytesToHexString(request));
				mOutStream.write(request);
			} catch (IOException e) {
				Logger.e("蓝牙发送数据异常!");
			}
		}

		/**
		 * Cancel
		 */
		public void cancel() {
			// Closing the socket makes the blocking read in run throw IOException, which ends the
			// loop.
			try {
				mSocket.close();
			} catch (IOException e) {
				Logger.e("蓝牙Socket关闭异常!");
			}
		}

	}

	/**
	 * The BroadcastReceiver that listens for Bluetooth adapter and device
	 * events
	 */
	private class BluetoothReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// onReceive runs on the main thread. Every branch calls mBluetoothListener, so it must
			// be set before any broadcast arrives.
			String action = intent.getAction();
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				int state = intent.getExtras().getInt(
						BluetoothAdapter.EXTRA_STATE);
				switch (state) {
				case BluetoothAdapter.STATE_OFF:
					Logger.w("蓝牙已关闭");
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					Logger.w("正在关闭蓝牙");
					break;
				case BluetoothAdapter.STATE_ON:
					Logger.w("蓝牙已打开");
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					Logger.w("正在打开蓝牙");
					break;
				}
				// The raw adapter state is forwarded for every value, including values the switch
				// does not log.
				mBluetoothListener.onStateChanged(state);
			} else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// When discovery finds a device
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Get device name
				if (device.getName() == null) {
					// Unnamed devices are not added to mFoundDeviceList, so a later broadcast for
					// the same device is checked again.
					return;
				}
				// Get device address
				if (mFoundDeviceList.contains(device.getAddress())) {
					// Each address is reported at most once per scan, since startDiscovery clears
					// the list.
					return;
				}
				// Bundle.getShort returns 0 when the RSSI extra is missing.
				short rssi = intent.getExtras().getShort(
						BluetoothDevice.EXTRA_RSSI);

				// If it is the specified device
				if (mPrefix != null) {
					// The prefix match is case-sensitive: with prefix "AB", a device named "ab01"
					// is neither reported nor recorded.
					if (device.getName().startsWith(mPrefix)) {
						Logger.d("搜索指定设备 " + device.getName() + ", RSSI:"
								+ rssi);
						mFoundDeviceList.add(device.getAddress());
						mBluetoothListener.onDeviceFound(device, rssi);
					}
				} else {
					Logger.d("搜索到设备 " + device.getName() + ", RSSI:" + rssi);
					mFoundDeviceList.add(device.getAddress());
					mBluetoothListener.onDeviceFound(device, rssi);
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED
					.equals(action)) {
				Logger.d("开始搜索蓝牙设备");
				mBluetoothListener.onDiscoveryStarted();
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)) {
				Logger.d("搜索蓝牙设备结束");
				mBluetoothListener.onDiscoveryFinished();
			} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				int state = intent.getExtras().getInt(
						BluetoothDevice.EXTRA_BOND_STATE);

				switch (state) {
				case BluetoothDevice.BOND_NONE:
					Logger.w("已取消绑定 " + device.getName());
					break;
				case BluetoothDevice.BOND_BONDING:
					Logger.w("正在绑定 " + device.getName());
					break;
				case BluetoothDevice.BOND_BONDED:
					Logger.w("已绑定 " + device.getName());
					break;
				default:
					break;
				}
				// Every bond state is forwarded, including values the switch ignores.
				mBluetoothListener.onBondStateChanged(device, state);
			}
		}

	}

}
