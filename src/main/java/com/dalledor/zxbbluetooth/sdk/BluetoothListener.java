package com.dalledor.zxbbluetooth.sdk;

import android.bluetooth.BluetoothDevice;

/**
 * 蓝牙状态监听器(由应用实现)
 */
public interface BluetoothListener {

	// 错误码见 ErrorCode
	void onError(int errorCode);

	// 蓝牙开关状态
	void onStateChanged(int state);

	// 搜索到设备
	void onDeviceFound(BluetoothDevice device, short rssi);

	// 开始搜索
	void onDiscoveryStarted();

	// 搜索结束
	void onDiscoveryFinished();

	// 绑定状态
	void onBondStateChanged(BluetoothDevice device, int state);

	// 连接状态: STATE_NONE, STATE_CONNECTING, STATE_CONNECTED
	void onConnectStateChanged(BluetoothDevice device, int state);
}
