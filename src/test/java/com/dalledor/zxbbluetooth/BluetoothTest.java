/*
 * Exercises ZxbManager's adapter-level calls through ZxbTestBase. Each test sets Robolectric's
 * shadow adapter and devices, sends system broadcasts through the context, and awaits the listener
 * callback the library should produce. Connection tests reach StubTerminal at ADDRESS. tearDown
 * calls destroy, so the destroy test swaps in a fresh instance for it.
 */
package com.dalledor.zxbbluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.dalledor.zxbbluetooth.api.Instruct;
import com.dalledor.zxbbluetooth.api.ZxbManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Set;

/** Bluetooth on and off, discovery, bonding, connecting, debug log and destroy. */
public class BluetoothTest extends ZxbTestBase {

	@Test
	public void opensAndClosesBluetooth() {
		// Starts with the adapter off, so openBluetooth has a real change to make.
		shadowOf(adapter).setEnabled(false);
		assertTrue(zxb.openBluetooth());
		assertTrue(zxb.isEnabled());
		assertTrue(zxb.closeBluetooth());
		assertFalse(zxb.isEnabled());

		// The broadcast's state should reach onStateChanged unchanged as its only argument.
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		assertEquals(BluetoothAdapter.STATE_ON, await("onStateChanged")[0]);
	}

	@Test
	public void discoveryReportsEachNamedDeviceOnceAndKeepsToThePrefix() {
		assertTrue(zxb.startDiscovery("ZXB"));
		assertTrue(zxb.isDiscovery());
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		await("onDiscoveryStarted");

		// other has a name without the prefix; unnamed has no name at all.
		BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:66");
		shadowOf(other).setName("Headset");
		BluetoothDevice unnamed = adapter.getRemoteDevice("00:11:22:33:44:77");
		// Four reports: device twice (RSSI -40, then -41), then other and unnamed. Only the first
		// report of device should come out, with RSSI -40.
		found(device, -40);
		found(device, -41);
		found(other, -50);
		found(unnamed, -60);
		Object[] call = await("onDeviceFound");
		assertSame(device, call[0]);
		assertEquals((short) -40, call[1]);
		// Covers the repeat of device and both filtered devices, since nothing after the matched
		// call may be an onDeviceFound.
		assertNoCall("onDeviceFound");

		assertTrue(zxb.cancelDiscovery());
		assertFalse(zxb.isDiscovery());
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		await("onDiscoveryFinished");

		// without a prefix every named device is found, and the found list starts anew
		assertTrue(zxb.startDiscovery());
		// other was filtered out before and device was already reported. Both now come through, in
		// the order of the broadcasts.
		found(other, -50);
		found(device, -42);
		assertSame(other, await("onDeviceFound")[0]);
		assertSame(device, await("onDeviceFound")[0]);
	}

	private void found(BluetoothDevice found, int rssi) {
		context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, found)
				.putExtra(BluetoothDevice.EXTRA_RSSI, (short) rssi));
	}

	@Test
	public void bondsAndRemovesBonds() {
		BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:66");
		shadowOf(adapter).setBondedDevices(Set.of(device, other));
		assertEquals(Set.of(device, other), zxb.getBondedDevices());

		// Makes the shadow device accept the next createBond call.
		shadowOf(device).setCreatedBond(true);
		assertTrue(zxb.createBond(device));
		assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
		assertTrue(zxb.removeBond(ADDRESS));
		assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());
		assertFalse(zxb.createBond(ADDRESS)); // the device refuses

		shadowOf(device).setCreatedBond(true);
		shadowOf(other).setCreatedBond(true);
		zxb.createBond(device);
		zxb.createBond(other);
		// removeAllBond must clear both bonds. A removeBond after it then returns false.
		zxb.removeAllBond();
		assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());
		assertEquals(BluetoothDevice.BOND_NONE, other.getBondState());
		assertFalse(zxb.removeBond(device)); // no bond left to remove

		// A bond broadcast is passed through as device and state even with no bond request
		// pending.
		context.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device)
				.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
		Object[] call = await("onBondStateChanged");
		assertSame(device, call[0]);
		assertEquals(BluetoothDevice.BOND_BONDED, call[1]);
	}

	@Test
	public void connectsAndDisconnects() {
		connect();
		assertEquals(ZxbManager.STATE_CONNECTED, zxb.getConnectState());
		zxb.disconnect();
		Object[] call = await("onConnectStateChanged");
		assertSame(device, call[0]);
		assertEquals(ZxbManager.STATE_NONE, call[1]);
		assertEquals(ZxbManager.STATE_NONE, zxb.getConnectState());

		// A command after disconnect gives error -4 through onError; the call itself returns
		// normally.
		zxb.getDeviceInfo();
		assertError(-4);
	}

	@Test
	public void refusedConnectionGivesConnectFailed() {
		terminal.refuseConnections();
		zxb.connect(device);
		// The order is CONNECTING, then NONE, then error -3. The error is searched only after both
		// state calls.
		assertEquals(ZxbManager.STATE_CONNECTING, await("onConnectStateChanged")[1]);
		assertEquals(ZxbManager.STATE_NONE, await("onConnectStateChanged")[1]);
		assertError(-3);
		assertEquals(ZxbManager.STATE_NONE, zxb.getConnectState());
	}

	@Test
	public void socketErrorLeavesTheControllerFreeToConnectAgain() {
		shadowOf(adapter).setEnabled(false); // no socket while Bluetooth is off
		zxb.connect(device);
		// Error -2 and state NONE. The connect that follows succeeds, so the failed attempt left
		// nothing behind.
		assertError(-2);
		assertEquals(ZxbManager.STATE_NONE, zxb.getConnectState());
		shadowOf(adapter).setEnabled(true);
		connect();
	}

	@Test
	public void aSecondCommandIsBusyButCancelGoesThrough() {
		// openCardReader has no reply set, so StubTerminal only acknowledges it and the command
		// stays open. readTrackData is then refused with -5, while cancelCardReader is still sent.
		terminal.answer(Instruct.CANCEL_CARD_READER, request -> new byte[0]);
		connect();
		zxb.openCardReader(30, 3); // the terminal waits for a card
		zxb.readTrackData();
		assertError(-5);
		zxb.cancelCardReader();
		await("onCancelCardReader");
		// The open and the cancel. The refused readTrackData never reached the terminal, and the
		// library's ACK frames are not counted.
		assertEquals(2, terminal.requests.size());
	}

	@Test
	public void debugTurnsTheLogOnAndOff() {
		zxb.setDebug(true);
		// Called with no connection. Only the log is checked here, not the result.
		zxb.getDeviceInfo();
		assertFalse(ShadowLog.getLogsForTag("ZxbBluetooth").isEmpty());

		ShadowLog.clear();
		zxb.setDebug(false);
		zxb.getDeviceInfo();
		assertTrue(ShadowLog.getLogsForTag("ZxbBluetooth").isEmpty());
	}

	@Test
	public void destroyDisconnectsAndUnregisters() {
		// destroy must report NONE for the open connection, stop delivering broadcasts, and make
		// getInstance build a new manager. Assigning that manager to zxb gives tearDown a live
		// instance to destroy.
		connect();
		zxb.destroy();
		assertEquals(ZxbManager.STATE_NONE, await("onConnectStateChanged")[1]);

		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		assertNoCall("onDiscoveryStarted");
		ZxbManager next = ZxbManager.getInstance(context);
		assertNotSame(zxb, next);
		zxb = next;
	}
}
