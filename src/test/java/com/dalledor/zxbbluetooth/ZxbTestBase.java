/*
 * Shared fixture for the tests. setUp creates a StubTerminal at ADDRESS and a named Robolectric
 * device there. It also gets the ZxbManager singleton, turns Bluetooth on, and installs a proxy
 * listener that records each callback as its method name followed by its arguments. await and
 * assertNoCall read that record from the cursor consumed. tearDown destroys the manager, which
 * makes getInstance build a new one for the next test.
 */
package com.dalledor.zxbbluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;

import com.dalledor.zxbbluetooth.api.ZxbListener;
import com.dalledor.zxbbluetooth.api.ZxbManager;
import com.dalledor.zxbbluetooth.stubs.StubTerminal;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The library as an app joins it: ZxbManager, a ZxbListener, and the stand-in terminal. */
@RunWith(RobolectricTestRunner.class)
public abstract class ZxbTestBase {

	protected static final String ADDRESS = "00:11:22:33:44:55";
	/**
	 * Upper case, so formatHex output can be compared with the hex literals in the tests.
	 */
	protected static final HexFormat HEX = HexFormat.of().withUpperCase();

	protected Context context;
	protected BluetoothAdapter adapter;
	protected BluetoothDevice device;
	protected StubTerminal terminal;
	protected ZxbManager zxb;

	/**
	 * Each entry is the method name followed by the call's arguments. The proxy gets null args for
	 * a method with no parameters, hence the null check.
	 */
	private final List<Object[]> calls = new CopyOnWriteArrayList<>();
	/**
	 * Index just past the last matched call. Calls skipped on the way to a match are never seen
	 * again. If onError arrives before the state call being awaited, a later assertError will not
	 * find it.
	 */
	private int consumed;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		adapter = BluetoothAdapter.getDefaultAdapter();
		device = adapter.getRemoteDevice(ADDRESS);
		// A name starting with ZXB, the prefix that discovery tests filter on.
		shadowOf(device).setName("ZXB-001");
		terminal = new StubTerminal(ADDRESS);
		zxb = ZxbManager.getInstance(context);
		// BluetoothTest shows that no socket opens while the adapter is off, so connect needs
		// this.
		zxb.openBluetooth();
		zxb.setZxbListener((ZxbListener) Proxy.newProxyInstance(
				ZxbListener.class.getClassLoader(), new Class<?>[] {ZxbListener.class},
				(proxy, method, args) -> {
					Object[] call = new Object[1 + (args == null ? 0 : args.length)];
					call[0] = method.getName();
					if (args != null) {
						System.arraycopy(args, 0, call, 1, args.length);
					}
					calls.add(call);
					return null;
				}));
	}

	@After
	public void tearDown() {
		zxb.destroy();
	}

	/** Runs the main looper until the listener gets that call; returns its arguments. */
	protected Object[] await(String callback) {
		// About five seconds of idle rounds with 10 ms sleeps before failing.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (int j = consumed; j < calls.size(); j++) {
				if (calls.get(j)[0].equals(callback)) {
					consumed = j + 1;
					// The name is dropped, so index 0 is the callback's first argument.
					return Arrays.copyOfRange(calls.get(j), 1, calls.get(j).length);
				}
			}
			sleep();
		}
		throw new AssertionError("no " + callback);
	}

	/** Runs the main looper a while and fails if the listener got that call. */
	protected void assertNoCall(String callback) {
		// About 200 ms of idling. It checks everything after consumed, including calls that
		// arrived before it was entered, and leaves the cursor where it is.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			sleep();
		}
		for (int j = consumed; j < calls.size(); j++) {
			if (calls.get(j)[0].equals(callback)) {
				fail("unexpected " + callback);
			}
		}
	}

	protected void assertError(int code) {
		assertEquals(code, await("onError")[0]);
	}

	protected void connect() {
		// Connects by address string. Both state calls must arrive, CONNECTING before CONNECTED.
		zxb.connect(ADDRESS);
		assertEquals(ZxbManager.STATE_CONNECTING, await("onConnectStateChanged")[1]);
		assertEquals(ZxbManager.STATE_CONNECTED, await("onConnectStateChanged")[1]);
	}

	private static void sleep() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
