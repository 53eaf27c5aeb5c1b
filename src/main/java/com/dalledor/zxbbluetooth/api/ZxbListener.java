/*
 * Declares the result callbacks that a card-reader client implements; each method receives its
 * result fields as strings, numbers or booleans and returns nothing. Because it extends
 * BluetoothListener, one implementation also receives the adapter-state, discovery and bond events
 * that BluetoothController forwards to its mBluetoothListener. Errors and connection-state changes
 * are posted through ExecutorDelivery to that same listener object. Results arrive only through
 * these calls.
 */
package com.dalledor.zxbbluetooth.api;

import com.dalledor.zxbbluetooth.sdk.BluetoothListener;

public interface ZxbListener extends BluetoothListener {

	/*************** 回调方法 ***************/

	// 获取设备信息
	void onGetDeviceInfo(String deviceVersion, String firmwareVersion,
			String serialNumber, int batteryLevel);

	// 升级固件进度
	void onUpgradeProgress(int progress);

	// 升级固件完成
	void onUpgradeFirmware(boolean isSuccess, String info);

	// 更新密钥
	void onUpdateKey();

	// 验证MAC
	void onVerifyMac(boolean result);

	// 打开磁卡刷卡头
	void onOpenCardReader(String code);

	// 读卡号成功
	void onReadCardNumber(String randomNumber, String encryptCardNumber);

	// 获取磁道数据
	void onReadTrackData(String cardNumber, String randomNumber,
			String encryptTrackTwoData, String encryptTrackThreeData);

	// 获取IC卡交易流程数据
	void onGetPbocTradeData(String result, String tradeDate,
			String randomNumber, String cardNumber, String icSerialNumber,
			String validityPeriod, String encryptTrackTwoData, String tradeData);

	// 二次授权成功
	void onExecutePbocSecondAuth(String bankAuthenticateResultData,
			String issuerScriptResultData, String posTradeResultData,
			String ksn, String icc_track2Data);

	// 取消IC卡或磁卡刷卡
	void onCancelCardReader();

	// PIN加密成功
	void onEncryptPin(String randomNumber, String pinData);

	// MAC计算成功
	void onCalculateMac(String randomNumber, String macData);

	// 切换到升级模式
	void onChangeToUpgradeMode();

	// 写设备ID
	void onWriteDeviceId();

	// 写主密钥
	void onWriteMainKey();

	// 测试通信
	void onTestCommunicate();
}
