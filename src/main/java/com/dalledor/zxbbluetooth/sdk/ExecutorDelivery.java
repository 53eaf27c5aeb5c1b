/*
 * Moves library callbacks onto the thread of the given Handler. Each post method captures its
 * arguments in an anonymous Runnable and queues it, so the listener runs later, on that Handler's
 * looper thread, in the order the posts were made.
 */
package com.dalledor.zxbbluetooth.sdk;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

/**
 * 将回调投递到Handler所在线程(主线程)
 */
public class ExecutorDelivery {

	private final Handler mHandler;

	public ExecutorDelivery(Handler handler) {
		mHandler = handler;
	}

	public void postError(final BluetoothListener listener, final int errorCode) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onError(errorCode);
			}
		});
	}

	public void postConnectStateChanged(final BluetoothListener listener,
			final BluetoothDevice device, final int state) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onConnectStateChanged(device, state);
			}
		});
	}

	public void postResponse(final ResponseListener listener,
			final byte[] response) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onResponse(response);
			}
		});
	}
}
