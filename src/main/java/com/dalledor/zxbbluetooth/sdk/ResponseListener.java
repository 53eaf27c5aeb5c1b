/*
 * Callback for one complete reply packet as raw bytes, delivered through
 * ExecutorDelivery.postResponse.
 */
package com.dalledor.zxbbluetooth.sdk;

/**
 * 完整应答数据包监听器
 */
public interface ResponseListener {

	void onResponse(byte[] responsePackets);
}
