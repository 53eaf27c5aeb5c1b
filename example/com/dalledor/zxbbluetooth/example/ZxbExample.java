/*
 * Runs the whole library flow once, as an app would. A StubTerminal at one address gets canned
 * replies for two commands, and a ZxbManager gets a reflective listener. The run then switches
 * Bluetooth on, starts discovery, delivers a faked ACTION_FOUND broadcast, connects, sends two
 * commands, disconnects and destroys the manager. Every listener call is printed and its method
 * name appended to calls. waitFor drives the main looper until a new such name appears, so each
 * step starts only after the callback of the step before has been delivered.
 */
package com.dalledor.zxbbluetooth.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dalledor.zxbbluetooth.api.Instruct;
import com.dalledor.zxbbluetooth.api.ZxbListener;
import com.dalledor.zxbbluetooth.api.ZxbManager;
import com.dalledor.zxbbluetooth.stubs.StubTerminal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's part, run under Robolectric with the stand-in terminal:
 * mvn test -Dtest=ZxbExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ZxbExample {

	/**
	 * Grows only, in arrival order. waitFor reads it from the size it saw on entry, so names
	 * recorded earlier never satisfy a later wait.
	 */
	private final List<String> calls = new CopyOnWriteArrayList<>();
	/**
	 * Set from onDeviceFound's first argument. connect(found) depends on waitFor("onDeviceFound")
	 * having returned first, or it gets null.
	 */
	private BluetoothDevice found;

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String address = "00:11:22:33:44:55";

		// The terminal in range, and the data it answers with.
		StubTerminal terminal = new StubTerminal(address);
		// Each text is led by its length in one byte (6 for "ZXB-M1", 8 for "SN000001"). The last
		// two bytes 0, 85 form a big-endian number, which CommandsTest.getsDeviceInfo shows
		// arriving as an int, here 85.
		terminal.answer(Instruct.GET_DEVICE_INFO, request -> concat(
				new byte[] {6}, "ZXB-M1".getBytes(), new byte[] {6}, "V1.2.0".getBytes(),
				new byte[] {8}, "SN000001".getBytes(), new byte[] {0, 85}));
		// The track text as ASCII bytes, then an 8-byte block, then two blocks each led by its
		// one-byte length (4, then 2). CommandsTest.readsTrackData checks how such a reply is
		// split.
		terminal.answer(Instruct.READ_TRACK_DATA, request -> concat(
				"622202020011223344F".getBytes(), new byte[] {1, 2, 3, 4, 5, 6, 7, 8},
				new byte[] {4, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4},
				new byte[] {2, (byte) 0xE5, (byte) 0xF6}));

		ShadowLog.stream = System.out; // shows the library's log
		ZxbManager zxb = ZxbManager.getInstance(context);
		zxb.setDebug(true);
		// A dynamic proxy implements every ZxbListener method at once. Returning null suits void
		// methods; a method with a primitive return type would make the proxy throw
		// NullPointerException.
		zxb.setZxbListener((ZxbListener) Proxy.newProxyInstance(
				ZxbListener.class.getClassLoader(), new Class<?>[] {ZxbListener.class},
				(proxy, method, args) -> {
					System.out.println("<- " + method.getName() + " " + Arrays.deepToString(args));
					calls.add(method.getName());
					if (method.getName().equals("onDeviceFound")) {
						found = (BluetoothDevice) args[0];
					}
					return null;
				}));

		System.out.println("openBluetooth: " + zxb.openBluetooth());
		System.out.println("startDiscovery: " + zxb.startDiscovery("ZXB"));

		// The system's broadcast for the terminal, as discovery finds it.
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		// The name must start with the "ZXB" prefix given to startDiscovery. BluetoothTest shows
		// that unnamed devices and devices with other names are not reported.
		shadowOf(device).setName("ZXB-001");
		// Sent through the context, so the library's receiver gets it only when the main looper
		// runs, which waitFor does. EXTRA_RSSI is put as a short to match onDeviceFound's rssi
		// parameter.
		context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device)
				.putExtra(BluetoothDevice.EXTRA_RSSI, (short) -52));
		waitFor("onDeviceFound");

		zxb.connect(found);
		waitFor("onConnectStateChanged"); // CONNECTING
		waitFor("onConnectStateChanged"); // CONNECTED

		zxb.getDeviceInfo();
		waitFor("onGetDeviceInfo");
		zxb.readTrackData();
		waitFor("onReadTrackData");

		zxb.disconnect();
		waitFor("onConnectStateChanged"); // NONE
		zxb.destroy();
	}

	/** Runs the main looper until the listener gets that call. */
	private void waitFor(String callback) throws InterruptedException {
		// Only calls added after this point count, so an earlier call with the same name can't end
		// the wait.
		int seen = calls.size();
		// At most 500 rounds of idle plus a 10 ms sleep, about five seconds, before failing.
		for (int i = 0; i < 500; i++) {
			// Runs the messages queued so far on the main looper, which is where
			// ExecutorDelivery's Handler posts land. The sleep after each round gives other
			// threads time to queue more.
			shadowOf(Looper.getMainLooper()).idle();
			if (calls.subList(seen, calls.size()).contains(callback)) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no " + callback);
	}

	/**
	 * Joins the parts in order. With no parts it returns an empty array.
	 */
	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.writeBytes(part);
		}
		return out.toByteArray();
	}
}
