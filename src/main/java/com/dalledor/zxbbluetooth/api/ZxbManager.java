/*
 * Drives a Bluetooth card reader through one shared instance. Public command methods check their
 * arguments, build a hex payload and pass it to sendRequest through
 * PacketsUtils.encapsulatePackets. The device's replies arrive later at mResponseListener, which
 * checks the checksum and packet type, extracts the two-byte command code and the payload, and
 * lets dispatchData route them to a handle method that parses the fields and reports them to the
 * ZxbListener. Firmware upgrade is a loop: each acknowledgement from the device triggers the next
 * 1024-byte block, so mFirmwareInput and mFirmwareSize must stay set until the final state.
 */
package com.dalledor.zxbbluetooth.api;

import android.content.Context;

import cn.com.fmsh.util.FM_Bytes;

import com.dalledor.zxbbluetooth.sdk.BluetoothController;
import com.dalledor.zxbbluetooth.sdk.ResponseListener;
import com.dalledor.zxbbluetooth.sdk.utils.ErrorCode;
import com.dalledor.zxbbluetooth.sdk.utils.Logger;
import com.dalledor.zxbbluetooth.sdk.utils.PacketsUtils;
import com.dalledor.zxbbluetooth.sdk.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

public class ZxbManager extends BluetoothController {

	/**
	 * Receives every result and error callback; the handlers call it without a null check, so
	 * setZxbListener must run before any command is sent.
	 */
	private ZxbListener mZxbListener;
	
	/**
	 * Firmware source that handleUpgradeFirmware reads block by block as the device acknowledges;
	 * it is set by upgradeFirmware(InputStream) and cleared after the end state succeeds.
	 */
	private InputStream mFirmwareInput;
	/**
	 * Total firmware size as the bytes written at offsets 1 to 4 of every upgrade request, and the
	 * denominator of the progress percentage.
	 */
	private byte[] mFirmwareSize;
	
	/**
	 * Single shared instance; destroy() sets it to null so that the next getInstance call builds a
	 * fresh manager.
	 */
	private static ZxbManager sZxbManager;
	
	private ZxbManager(Context context) {
		super(context);
		// Instance field initializers run after super() returns, so mResponseListener is already
		// built here and every device reply is routed through it.
		setResponseListener(mResponseListener);
	}
	
	/**
	 * Only the context from the call that creates the instance is used; later calls get the
	 * existing manager and their context is ignored.
	 */
	public static ZxbManager getInstance(Context context) {
        if (sZxbManager == null) {
        	sZxbManager = new ZxbManager(context);
        }
        return sZxbManager;
    }
	
	/**
	 * 配置蓝牙数据处理的监听器
	 * @param listener
	 */
	public void setZxbListener(ZxbListener listener) {
		// The same object is registered with the base controller as its Bluetooth listener and
		// kept here for the command-specific callbacks.
		super.setBluetoothListener(listener);
		mZxbListener = listener;
	}
	
	/**
	 * zxb销毁接口
	 */
	@Override
	public void destroy() {
		super.destroy();
		// Clearing the static reference after the base teardown means any later getInstance call
		// creates and registers a new controller.
		sZxbManager = null;
		mZxbListener = null;
	}
	
	/**
	 * zxb调试接口
	 * @param debug 是否开启debug日志
	 */
	@Override
	public void setDebug(boolean debug) {
		super.setDebug(debug);
	}
	
	/*----------------------蓝牙指令---------------------------*/
	
	/**
	 * 获取设备基本信息
	 * onGetDeviceInfo()
	 */
	public void getDeviceInfo() {
		Logger.d("=====获取设备信息=====");
		// Sends the command with no payload; the reply is parsed by handleGetDeviceInfo.
		sendRequest(PacketsUtils.encapsulatePackets(Instruct.GET_DEVICE_INFO, null));
	}
	
	/**
	 * 固件升级
	 * onUpgradeFirmware()
	 * @param inputStream
	 */
	public void upgradeFirmware(InputStream inputStream) {
		mFirmwareInput = inputStream;
		try {
			// The byte count that available() reports is taken as the firmware size and converted
			// to an 8-hex-digit value, which fills the 4 size bytes of each request; if this
			// throws, mFirmwareSize stays unset.
			mFirmwareSize = Utils.getHexStringByteLength(mFirmwareInput.available(), 8, false);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		Logger.d("=====固件升级=====");
		Logger.e("升级开始");
		// Only the start request (state 0x01, zero offset, no data) is sent here; the following
		// blocks are sent from handleUpgradeFirmware when the device answers.
		upgradeFirmware((byte)0x01, new byte[4], 0, null);
	}
	
	/**
	 * 采用块升级方式（块大小1024字节）
	 * @param reqState 请求状态：0x01--升级开始，0x02--升级中，0x03--升级结束
	 * @param offset 偏移量
	 * @param dataLength 升级内容长度
	 * @param data 升级内容
	 */
	private void upgradeFirmware(byte reqState, byte[] offset, 
			int dataLength, byte[] data) {
		// Request layout: state at byte 0, total size at 1 to 4, offset at 5 to 8, block length at
		// 9 to 10, then the block from byte 11.
		byte[] params;
		
		if (data != null) {
			params = new byte[11 + data.length];
			
			params[0] = reqState;
			System.arraycopy(mFirmwareSize, 0, params, 1, mFirmwareSize.length);
			System.arraycopy(offset, 0, params, 5, offset.length);
			// The block length is formatted as 4 hex digits, and only its first 2 bytes are copied
			// into bytes 9 and 10.
			System.arraycopy(Utils.getHexStringByteLength(
							dataLength, 4, false), 0, params, 9, 2);
			System.arraycopy(data, 0, params, 11, data.length);
			
			double offsetLen = FM_Bytes.bytesToInt(offset);
			double totalLen = FM_Bytes.bytesToInt(mFirmwareSize);
			// Progress is the share of the firmware that the device has already acknowledged
			// before this block; for example, offset 2048 of a 10240-byte image gives (int)(0.2 *
			// 100) = 20.
			int progress = (int)(offsetLen / totalLen * 100);
			mZxbListener.onUpgradeProgress(progress);
		} else {
			// Start and end requests carry no data, so the length field is two zero bytes and the
			// request is exactly 11 bytes.
			params = new byte[11];
			
			params[0] = reqState;
			System.arraycopy(mFirmwareSize, 0, params, 1, mFirmwareSize.length);
			System.arraycopy(offset, 0, params, 5, offset.length);
			System.arraycopy(new byte[2], 0, params, 9, 2);
		}

		sendRequest(PacketsUtils.encapsulatePackets(Instruct.UPGRADE_FIRMWARE, params));
	}
	
	/**
	 * 更新工作密钥
	 * onUpdateKey()
	 * @param tdk TDK：null表示无，否则长度须为40
	 * @param mak TAK：null表示无，否则长度须为40
	 * @param pik TPK：null表示无，否则长度须为40
	 */
	public void updateKey(String tdk, String mak, String pik) {
		// Each key is optional, but a key that is given must be exactly 40 hex characters (20
		// bytes); a wrong length reports PARAMS_LENGTH_ERROR and sends nothing.
		if (!(tdk == null || tdk.length() == 40) || 
				!(mak == null || mak.length() == 40) || 
					!(pik == null || pik.length() == 40)) {
			Logger.e("更新工作密钥-输入参数长度错误");
			mZxbListener.onError(ErrorCode.PARAMS_LENGTH_ERROR);
			return;
		}
		
		StringBuilder data = new StringBuilder();
		// Each key becomes a one-byte flag followed by its value: "00" with nothing after it when
		// absent, or "10" plus the 40 hex digits when present. With only mak given, the payload is
		// "00" + "10" + mak + "00".
		data.append(tdk == null ? "00" : "10" + tdk);
		data.append(mak == null ? "00" : "10" + mak);
		data.append(pik == null ? "00" : "10" + pik);
		
		Logger.d("=====更新工作密钥=====");
		sendRequest(PacketsUtils.encapsulatePackets(Instruct.UPDATE_KEY, FM_Bytes.hexStringToBytes(data.toString())));
	}
	
	/**
	 * MAC校验（暂不提供）
	 */
	public void verifyMac() {
	}
	
	/**
	 * 开启刷卡器
	 * onOpenCardReader()
	 * @param timeout 超时时间(0~255)
	 * @param schemes 支持的读卡方式
	 */
	public void openCardReader(int timeout, int schemes) {
		// The timeout must fit in one unsigned byte because it is sent as a single byte; schemes
		// is not checked, so the cast keeps only its low 8 bits.
		if (!(timeout >= 0x00 && timeout <= 0xFF)) {
			Logger.e("开启读卡器-输入参数长度错误");
			mZxbListener.onError(ErrorCode.PARAMS_LENGTH_ERROR);
			return;
		}
		
		byte[] data = new byte[2];
		data[0] = (byte)timeout;
		data[1] = (byte)schemes;
		
		Logger.d("=====开启读卡器=====");
		sendRequest(PacketsUtils.encapsulatePackets(Instruct.OPEN_CARD_READER, data));
	}
	
	/**
	 * 读取卡号
	 * onReadCardNumber()
	 * @param tradeDate 交易时间，长度14
	 * @param timeout 超时时间(0~255)
	 */
	public void readCardNumber(String tradeDate, int timeout) {
		// tradeDate must be 14 hex digits, which become 7 bytes; a timeout outside 0 to 255 is
		// rejected as well.
		if (!(tradeDate.length() == 14) || !(timeout >= 0x00 && timeout <= 0xFF)) {
			Logger.e("读取卡号-输入参数长度错误");
			mZxbListener.onError(ErrorCode.PARAMS_LENGTH_ERROR);
			return;
		}
		
		StringBuilder data = new StringBuilder();
		data.append(tradeDate);
		// The timeout is appended as one byte in hex, so 30 becomes "1E" and the payload is 8
		// bytes in total.
		data.append(FM_Bytes.bytesToHexString(FM_Bytes.intToBytes(timeout, 1)));
		
		Logger.d("=====读取卡号=====");
		sendRequest(PacketsUtils.encapsulatePackets(Instruct.READ_CARD_NUMBER, 
				FM_Bytes.hexStringToBytes(data.toString())));
	}
	
	/**
	 * 读取磁道数据
	 * onReadTrackData()
	 */
	public void readTrackData() {
		Logger.d("=====读取磁道数据=====");
		sendRequest(PacketsUtils.encapsulatePackets(Instruct.READ_TRACK_DATA, null));
	}
	
	/**
	 * 执行PBOC标准流程，获取PBOC交易数据
	 * onGetPbocTradeData()
	 * @param amount 交易金额，长度不大于12
	 * @param tradeDate 交易时间，长度14
	 * @param timeout 超时时间
	 */
	public void getPbocTradeData(String amount, String tradeDate, int timeout) {
		// The amount may be at most 12 digits so that it fits the 6-byte field after padding; the
		// timeout is not range-checked here, unlike in readCardNumber.
		if (amount.length() > 12 || tradeDate.length() != 14) {
			mZxbListener.onError(ErrorCode.PARAMS_LENGTH_ERROR);
			return;
		}
		
		// Utils.paddingData brings the amount to the 6-byte field width before it is concatenated
		// with the date and the one-byte timeout.
		amount = Utils.paddingData(amount, 6, false);
		Logger.e("pboc amount = " + amount);
		
		StringBuilder data = new StringBuilder();
		data.append(amount);
		data.append(tradeDate);
		data.append(FM_Bytes.bytesToHexString(FM_Bytes.intToBytes(timeout, 1)));
		
		Logger.d("=====执行PBOC标准流程，获取PBOC交易数据=====");
		sendRequest(PacketsUtils.encapsulatePackets(Instruct.EXECUTE_PBOC_PROCESS, 
				FM_Bytes.hexStringToBytes(data.toString())));
	}
	
	/**
	 * 电子现金交易执行结果，等待二次授权（暂不提供）
	 * @param tradeData 交易数据
	 */
	public void executePbocSecondAuth(String tradeData) {
	}
	
	/**
	 * 取消刷卡
	 * onCancelCardReader()
	 */
	public void cancelCardReader() {
		Logger.d("=====取消刷卡=====");
		sendRequest(PacketsUtils.encapsulatePackets(Instruct.CANCEL_CARD_READER, null), true);
	}
	
	/**
	 * 加密PIN
	 * onEncryptPin()
	 * @param pin
	 */
	public void encryptPin(String pin) {
		// The PIN is DES-encrypted locally first, and the device receives a one-byte length
		// followed by the cipher bytes.
		String cipherPin = encryptPlainPin(pin);
		// Half the length of the hex cipher string is its byte count, written as 2 hex digits; for
		// example, 32 hex characters give 16 bytes, which is written as "10".
		String cipherPinLen = Utils.getHexStringLength(cipherPin.length() / 2, 2, false);
		
		Logger.d("=====加密PIN=====");
		sendRequest(PacketsUtils.encapsulatePackets(Instruct.ENCRYPT_PIN, 
									FM_Bytes.hexStringToBytes(cipherPinLen + cipherPin)));
	}
    
	/**
	 * Builds the plain PIN block and DES-encrypts it. Each digit becomes one byte, the block is
	 * padded with 0x0F bytes to 14 bytes, and then a two-byte PIN length is put in front, giving
	 * 16 bytes.
	 */
	private String encryptPlainPin(String pin) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < pin.length(); i++) {
			// Prefixing each character with "0" turns a digit into one hex byte; for example,
			// "1234" becomes "01020304".
			builder.append("0").append(pin.charAt(i));
		}
		// For "1234" the padding loop adds "0F" ten times, from 8 to 28 hex characters, and the
		// length prefix "0004" brings the block to 32 hex characters, which is 16 bytes. A PIN
		// longer than 14 digits gets no padding.
		String pinBlock = builder.toString();
		// PIN 填充
		for (int i = pinBlock.length(); i < 28; i += 2) {
			pinBlock += "0F";
		}
		
		// PIN_BLOCK 前置密码的长度
		pinBlock = FM_Bytes.bytesToHexString(FM_Bytes.intToBytes(pin.length(), 2, false)) 
																	+ pinBlock;
		
		byte[] plainData = FM_Bytes.hexStringToBytes(pinBlock);
		byte[] key = FM_Bytes.hexStringToBytes("YOUR_PIN_DES_KEY");
		
		// The cipher is returned as a hex string, which encryptPin measures and sends; the key
		// bytes are parsed from the constant hex string on the line above.
		String cipherData = Utils.encodeDES(key, plainData);
		Logger.d("cipherPin = " + cipherData);
		return cipherData;
	}
	
	/**
	 * 计算MAC
	 * onCalculateMac()
	 * @param mac 明文数据
	 */
	public void calculateMac(String mac) {
		// mac is expected to be a hex string. Its byte count is written as 4 hex digits, so 16 hex
		// characters give the length "0008" in front of the data.
		String macLen = Utils.getHexStringLength(mac.length() / 2, 4, false);
		
		Logger.d("=====计算MAC=====");
		sendRequest(PacketsUtils.encapsulatePackets(Instruct.CALCULATE_MAC, 
							FM_Bytes.hexStringToBytes(macLen + mac)));
	}
	
	/**
	 * 切换至升级模式
	 * onChangeToUpgradeMode()
	 */
	public void changeToUpgradeMode() {
		Logger.d("=====切换至升级模式=====");
		sendRequest(PacketsUtils.encapsulatePackets(Instruct.CHANGE_TO_UPGRADE_MODE, null));
	}
	
	/**
	 * 下载终端号
	 * onWriteDeviceId()
	 * @param deviceId 终端号
	 * @param deviceNamePrefix 设备名称前缀
	 */
	public void writeDeviceId(String deviceId, String deviceNamePrefix) {
		// The lengths here are taken from the raw string lengths, not halved, and each is written
		// as 2 hex digits before the converted value; the payload ends with a "00" byte.
		String deviceIdLen = Utils.getHexStringLength(deviceId.length(), 2, false);
		String deviceNamePrefixLen = Utils.getHexStringLength(deviceNamePrefix.length(), 2, false);
		
		Logger.d("=====下载终端号=====");
		sendRequest(PacketsUtils.encapsulatePackets(Instruct.WRITE_DEVICE_ID, FM_Bytes.hexStringToBytes(
				deviceIdLen + Utils.hexStringToASCII(deviceId) + 
					deviceNamePrefixLen + Utils.hexStringToASCII(deviceNamePrefix) + "00")));
	}
	
	/**
	 * 写主密钥
	 * onWriteMainKey()
	 * @param transKey 传输密钥密文
	 * @param mainKey 主密钥密文
	 * @param checkValue 校验值
	 */
	public void writeMainKey(String transKey, String mainKey, String checkValue) {
		// A null transKey, or one that yields length "00", is sent as a zero length with no body;
		// checkValue is handled the same way. mainKey has no such fallback and must be given.
		String transKeyLen = transKey == null ? "00" : Utils.getHexStringLength(transKey.length() / 2, 2, false);
		transKey = transKeyLen.equals("00") ? "" : transKey;
		String mainKeyLen = Utils.getHexStringLength(mainKey.length() / 2, 2, false);
		String checkValueLen = checkValue == null ? "00" : Utils.getHexStringLength(checkValue.length() / 2, 2, false);
		checkValue = checkValueLen.equals("00") ? "" : checkValue;
		
		Logger.d("=====下载主密钥=====");
		sendRequest(PacketsUtils.encapsulatePackets(Instruct.WRITE_MAIN_KEY, FM_Bytes.hexStringToBytes(
				transKeyLen + transKey + mainKeyLen + mainKey + checkValueLen + checkValue)));
	}
	
	/**
	 * 蓝牙通讯测试
	 * onTestCommunicate()
	 * @param mode 测试模式：0或1
	 */
	public void testCommunicate(int mode) {
		// Only modes 0 and 1 produce a one-byte tag; any other value leaves the tag empty, and the
		// payload is built from the empty string.
		String modeTag = "";
		if (mode == 0) {
			modeTag = "00";
		} else if (mode == 1) {
			modeTag = "01";
		}
		Logger.d("=====蓝牙通讯测试=====");
		sendRequest(PacketsUtils.encapsulatePackets(Instruct.TEST_COMMUNICATE, FM_Bytes.hexStringToBytes(modeTag)));
	}
	
	/**
	 * The reply holds three one-byte-length-prefixed fields (device version, firmware version,
	 * serial number), each decoded as UTF-8, followed by a fixed 2-byte value reported as the
	 * battery level.
	 */
	private void handleGetDeviceInfo(byte[] data) throws Exception {
		int offset = 0x00;
		
		// The & 0xff reads the length byte as unsigned, so lengths from 128 to 255 do not turn
		// negative.
		int deviceVersionLen = data[offset] & 0xff;
		offset++;
		byte[] deviceVersion = new byte[deviceVersionLen];
    	System.arraycopy(data, offset, deviceVersion, 0, deviceVersion.length);
        offset += deviceVersion.length;
        
        int versionInfoLen = data[offset] & 0xff;
		offset++;
		byte[] versionInfo = new byte[versionInfoLen];
    	System.arraycopy(data, offset, versionInfo, 0, versionInfo.length);
        offset += versionInfo.length;
        
        int snLen = data[offset] & 0xff;
        offset++;
        byte[] sn = new byte[snLen];
    	System.arraycopy(data, offset, sn, 0, sn.length);
        offset += sn.length;
        
        byte[] adc = new byte[2];
    	System.arraycopy(data, offset, adc, 0, adc.length);
    	
    	Logger.d("设备版本号 = " + new String(deviceVersion, "UTF-8"));
    	Logger.d("固件版本号 = " + new String(versionInfo, "UTF-8"));
    	Logger.d("设备序列号 = " + new String(sn, "UTF-8"));
    	Logger.d("电量 = " + FM_Bytes.bytesToInt(adc));
    	mZxbListener.onGetDeviceInfo(new String(deviceVersion, "UTF-8"), 
    			new String(versionInfo, "UTF-8"), new String(sn, "UTF-8"), 
    			FM_Bytes.bytesToInt(adc));
	}
	
	/**
	 * Handles the device's reply to each upgrade request. Byte 0 echoes the request state and
	 * bytes 1 to 2 hold the status, which is converted with Utils.asciiToHexString and compared
	 * with "00" (success) or an error code.
	 */
	private void handleUpgradeFirmware(byte[] data) throws Exception {
		byte[] errorCode = new byte[2];
        System.arraycopy(data, 1, errorCode, 0, errorCode.length);
        String errorCodeTag = Utils.asciiToHexString(FM_Bytes.bytesToHexString(errorCode));
        
		if (errorCodeTag.equals("00")) {
			byte[] firmwareData = new byte[1024];
			int len;
			// The echoed state decides the next step: after the start or a block, send the next
			// block or the end request; after the end, report success.
			switch (data[0]) {
			case 0x01:
				// read fills at most 1024 bytes, which is the block size; a short read sends only
				// the bytes actually read, and -1 means the stream is exhausted.
				len = mFirmwareInput.read(firmwareData);
				if (len != -1) {
					Logger.w("升级中");
					
					byte[] dataOut = new byte[len];
					System.arraycopy(firmwareData, 0, dataOut, 0, dataOut.length);
					
					// The first data block always goes with a zero offset.
					upgradeFirmware((byte)0x02, new byte[4], len, dataOut);
				} else {
					Logger.w("升级结束");
					
					upgradeFirmware((byte)0x03, new byte[4], 0, null);
				}
				break;
			case 0x02:
				len = mFirmwareInput.read(firmwareData);
				if (len != -1) {
					Logger.w("升级中");
					
					byte[] offset = new byte[4];
					// For later blocks, the offset comes from bytes 23 to 26 of the device's
					// reply, so the device controls where the next block is placed and what
					// progress is shown.
					System.arraycopy(data, 23, offset, 0, offset.length);
					
					byte[] dataOut = new byte[len];
					System.arraycopy(firmwareData, 0, dataOut, 0, dataOut.length);
					
					upgradeFirmware((byte)0x02, offset, len, dataOut);
				} else {
					Logger.e("升级结束");
					
					upgradeFirmware((byte)0x03, new byte[4], 0, null);
				}
				break;
			case 0x03:
				// Clearing the stream and size ends the upgrade session; a new upgradeFirmware
				// call must supply them again before any further upgrade reply arrives.
				Logger.w("升级结束---成功！");
				mFirmwareInput = null;
				mFirmwareSize = null;
				mZxbListener.onUpgradeFirmware(true, null);
				break;
			}
		} else if (errorCodeTag.equals("01")) {
			// Status codes other than 00, 01, 02 and 04 produce no callback.
			Logger.e("参数错误");
			mZxbListener.onUpgradeFirmware(false, "01");
		} else if (errorCodeTag.equals("02")) {
			Logger.e("命令失败");
			mZxbListener.onUpgradeFirmware(false, "02");
		} else if (errorCodeTag.equals("04")) {
			Logger.e("非法命令序列");
			mZxbListener.onUpgradeFirmware(false, "04");
		}
	}
	
	private void handleUpdateKey() throws Exception {
		Logger.d("工作密钥更新成功！");
		mZxbListener.onUpdateKey();
	}
	
	private void handleOpenCardReader(byte[] data) throws Exception {
		Logger.d("读卡状态码 = " + FM_Bytes.bytesToHexString(data));
		mZxbListener.onOpenCardReader(FM_Bytes.bytesToHexString(data));
	}
	
	private void handleReadCardNumber(byte[] data) throws Exception {
		int offset = 0x00;
		
		// Layout: an 8-byte random number, a one-byte length, and then the encrypted card number
		// of that length.
		byte[] randomNumber = new byte[8];
		System.arraycopy(data, offset, randomNumber, 0, randomNumber.length);
		offset += randomNumber.length;
		int cardNumberLen = data[offset] & 0xff;
		offset++;
		byte[] encryptCardNumber = new byte[cardNumberLen];
		System.arraycopy(data, offset, encryptCardNumber, 0, encryptCardNumber.length);
		
		Logger.d("随机数 = " + FM_Bytes.bytesToHexString(randomNumber));
		Logger.d("加密卡号 = " + FM_Bytes.bytesToHexString(encryptCardNumber));
		mZxbListener.onReadCardNumber(FM_Bytes.bytesToHexString(randomNumber), 
												FM_Bytes.bytesToHexString(encryptCardNumber));
	}
	
	private void handleReadTrackData(byte[] data) throws Exception {
		int offset = 0x00;
		
		// Layout: a fixed 19-byte card number, an 8-byte random number, then track 2 and track 3
		// ciphertext, each with a one-byte length prefix.
		byte[] cardNumber = new byte[19];
		System.arraycopy(data, offset, cardNumber, 0, cardNumber.length);
		offset += cardNumber.length;
		byte[] randomNumber = new byte[8];
		System.arraycopy(data, offset, randomNumber, 0, randomNumber.length);
		offset += randomNumber.length;
		
		int encryptTrackTwoDataLen = data[offset] & 0xff;
		offset++;
		byte[] encryptTrackTwoData = new byte[encryptTrackTwoDataLen];
		System.arraycopy(data, offset, encryptTrackTwoData, 0, encryptTrackTwoData.length);
		offset += encryptTrackTwoData.length;
		
		int encryptTrackThreeDataLen = data[offset] & 0xff;
		offset++;
		byte[] encryptTrackThreeData = new byte[encryptTrackThreeDataLen];
		System.arraycopy(data, offset, encryptTrackThreeData, 0, encryptTrackThreeData.length);
		
		// The card number is decoded as UTF-8 text and passed through Utils.eraseLastF before it
		// is logged and reported.
		Logger.d("主账号 = " + Utils.eraseLastF(new String(cardNumber, "UTF-8")));
		Logger.d("随机数 = " + FM_Bytes.bytesToHexString(randomNumber));
		Logger.d("二磁道数据密文 = " + FM_Bytes.bytesToHexString(encryptTrackTwoData));
		Logger.d("三磁道数据密文 = " + FM_Bytes.bytesToHexString(encryptTrackThreeData));
		mZxbListener.onReadTrackData(Utils.eraseLastF(new String(cardNumber, "UTF-8")), 
						FM_Bytes.bytesToHexString(randomNumber), 
						FM_Bytes.bytesToHexString(encryptTrackTwoData), 
						FM_Bytes.bytesToHexString(encryptTrackThreeData));
	}
	
	/**
	 * Parses the PBOC result: a fixed header of 1-byte result, 7-byte trade date and 8-byte random
	 * number, followed by tagged fields for the card number, IC serial number, validity period and
	 * track 2 data, and then a block with a 2-byte length.
	 */
	private void handleGetPbocTradeData(byte[] data) throws Exception {
		int offset = 0x00;
		
		byte[] result = new byte[1];
    	System.arraycopy(data, offset, result, 0, result.length);
        offset += result.length;
        
        byte[] tradeDate = new byte[7];
        System.arraycopy(data, offset, tradeDate, 0, tradeDate.length);
        offset += tradeDate.length;
        
        byte[] randomNumber = new byte[8];
        System.arraycopy(data, offset, randomNumber, 0, randomNumber.length);
        offset += randomNumber.length;
        
        // Result FF or FE ends parsing after the header; only the result is reported, and all
        // other callback arguments are null.
        if (FM_Bytes.bytesToHexString(result).equals("FF") || FM_Bytes.bytesToHexString(result).equals("FE")) {
        	Logger.e("执行结果 = " + FM_Bytes.bytesToHexString(result));
			mZxbListener.onGetPbocTradeData(
					FM_Bytes.bytesToHexString(result), 
					null, null, null, null, null, null, null);
        	return;
        }
        // 跳过1字节标签
        offset += 1;
        
        // After the 1-byte tag skipped above, each field is a one-byte length followed by its
        // bytes; the next skips are 2 and 2 bytes, then 1 byte, before the remaining fields.
        int cardNumberLen = data[offset] & 0xff;
        offset++;
        byte[] cardNumber = new byte[cardNumberLen];
        System.arraycopy(data, offset, cardNumber, 0, cardNumber.length);
        offset += cardNumber.length;
        
        // 跳过2字节标签
        offset += 2;
        
        int icSerialNumberLen = data[offset] & 0xff;
        offset++;
        byte[] icSerialNumberData = new byte[icSerialNumberLen];
        System.arraycopy(data, offset, icSerialNumberData, 0, icSerialNumberData.length);
        offset += icSerialNumberData.length;
        
        // 跳过2字节标签
        offset += 2;
        
        int validityPeriodLen = data[offset] & 0xff;
        offset++;
        byte[] validityPeriodData = new byte[validityPeriodLen];
        System.arraycopy(data, offset, validityPeriodData, 0, validityPeriodData.length);
        offset += validityPeriodData.length;
        
        // 跳过1字节标签
        offset += 1;
        
        int trackTwoDataLen = data[offset] & 0xff;
        offset++;
        byte[] trackTwoData = new byte[trackTwoDataLen];
        System.arraycopy(data, offset, trackTwoData, 0, trackTwoData.length);
        offset += trackTwoData.length;
        
        // The final block's length is two bytes, read together as one integer, unlike the one-byte
        // lengths before it.
        byte[] tradeDataLen = new byte[2];
        tradeDataLen[0] = data[offset];
        tradeDataLen[1] = data[offset + 1];
        offset += tradeDataLen.length;
        byte[] tradeData = new byte[FM_Bytes.bytesToInt(tradeDataLen)];
        System.arraycopy(data, offset, tradeData, 0, tradeData.length);
        
        // 55域数据截取到5F34标签之前
        String tradeDataTag = FM_Bytes.bytesToHexString(tradeData);
        // The data is searched as hex text, so a match is a real tag only if it starts at an even
        // character index.
        int tagStart = tradeDataTag.indexOf("5F34");
        // A match at an odd index straddles a byte boundary, so the search resumes one character
        // later; indexOf returns -1 when nothing is found, and -1 % 2 is -1 in Java, so the loop
        // ends.
        while (tagStart % 2 == 1) {
        	// The tag starts on a whole byte
        	tagStart = tradeDataTag.indexOf("5F34", tagStart + 1);
        }
        // When the tag is found, everything from it onward is dropped. For example,
        // "9F2608...5F3401..." keeps only the part before "5F34"; if the tag is absent, the data
        // is sent whole.
        if (tagStart != -1) {
        	tradeDataTag = tradeDataTag.substring(0, tagStart);
        }
        tradeData = FM_Bytes.hexStringToBytes(tradeDataTag);

        Logger.d("执行结果 = " + FM_Bytes.bytesToHexString(result));
        Logger.d("终端交易时间 = " + FM_Bytes.bytesToHexString(tradeDate));
        Logger.d("随机数 = " + FM_Bytes.bytesToHexString(randomNumber));
        Logger.d("主账号 = " + Utils.eraseLastF(FM_Bytes.bytesToHexString(cardNumber)));
        Logger.d("IC卡序列号 = " + FM_Bytes.bytesToHexString(icSerialNumberData));
        Logger.d("卡有效期 = " + FM_Bytes.bytesToHexString(validityPeriodData));
        Logger.d("等效二磁数据密文 = " + FM_Bytes.bytesToHexString(trackTwoData));
        Logger.d("55域数据 = " + FM_Bytes.bytesToHexString(tradeData));
        mZxbListener.onGetPbocTradeData(
        		FM_Bytes.bytesToHexString(result), FM_Bytes.bytesToHexString(tradeDate), 
        		FM_Bytes.bytesToHexString(randomNumber), 
        		Utils.eraseLastF(FM_Bytes.bytesToHexString(cardNumber)), 
        		FM_Bytes.bytesToHexString(icSerialNumberData), 
        		FM_Bytes.bytesToHexString(validityPeriodData), 
        		FM_Bytes.bytesToHexString(trackTwoData), FM_Bytes.bytesToHexString(tradeData));
	}
	
	/**
	 * Same layout as the card-number reply: an 8-byte random number, then a one-byte length and
	 * the PIN cipher of that length.
	 */
	private void handleEncryptPin(byte[] data) throws Exception {
		int offset = 0x00;
		
		byte[] randomNumber = new byte[8];
		System.arraycopy(data, offset, randomNumber, 0, randomNumber.length);
		offset += randomNumber.length;
		int pinDataLen = data[offset] & 0xff;
		offset++;
		byte[] pinData = new byte[pinDataLen];
		System.arraycopy(data, offset, pinData, 0, pinData.length);
		
		Logger.d("随机数 = " + FM_Bytes.bytesToHexString(randomNumber));
		Logger.d("PIN密文数据 = " + FM_Bytes.bytesToHexString(pinData));
		mZxbListener.onEncryptPin(FM_Bytes.bytesToHexString(randomNumber), 
										FM_Bytes.bytesToHexString(pinData));
	}
	
	/**
	 * An 8-byte random number, then a one-byte length and the MAC bytes of that length.
	 */
	private void handleCalculateMac(byte[] data) throws Exception {
		int offset = 0x00;
		
		byte[] randomNumber = new byte[8];
		System.arraycopy(data, offset, randomNumber, 0, randomNumber.length);
		offset += randomNumber.length;
		int macDataLen = data[offset] & 0xff;
		offset++;
		byte[] macData = new byte[macDataLen];
		System.arraycopy(data, offset, macData, 0, macData.length);
		
		Logger.d("随机数 = " + FM_Bytes.bytesToHexString(randomNumber));
		Logger.d("MAC = " + FM_Bytes.bytesToHexString(macData));
		mZxbListener.onCalculateMac(FM_Bytes.bytesToHexString(randomNumber), 
										FM_Bytes.bytesToHexString(macData));
	}
	
	private void handleChangeToUpgradeMode() throws Exception {
		Logger.d("切换至升级模式成功！");
		mZxbListener.onChangeToUpgradeMode();
	}
	
	private void handleWriteDeviceId() throws Exception {
		Logger.d("写终端号成功！");
		mZxbListener.onWriteDeviceId();
	}
	
	private void handleWriteMainKey() throws Exception {
		Logger.d("写主密钥成功！");
		mZxbListener.onWriteMainKey();
	}
	
	private void handleTestCommunicate() throws Exception {
		Logger.d("蓝牙通讯测试成功！");
		mZxbListener.onTestCommunicate();
	}
	
	private void handleCancelCardReader() {
		Logger.d("取消刷卡成功！");
		mZxbListener.onCancelCardReader();
	}
	
	/**
	 * Matches the two command bytes against each Instruct code and calls the matching parser. An
	 * unknown code is silently ignored, and any exception from a parser, such as a payload shorter
	 * than its length fields claim or a failed firmware read, is reported as PARSE_DATA_ERROR.
	 */
	private void dispatchData(byte[] instruct, byte[] data) {
		try {
			if (instruct[0] == Instruct.GET_DEVICE_INFO[0] && 
					instruct[1] == Instruct.GET_DEVICE_INFO[1]) {
				// 获取设备基本信息
				handleGetDeviceInfo(data);
			} else if (instruct[0] == Instruct.UPGRADE_FIRMWARE[0] && 
							instruct[1] == Instruct.UPGRADE_FIRMWARE[1]) {
				// 固件升级
				handleUpgradeFirmware(data);
			} else if (instruct[0] == Instruct.UPDATE_KEY[0] && 
						instruct[1] == Instruct.UPDATE_KEY[1]) {
				// 更新工作密钥
				handleUpdateKey();
			} else if (instruct[0] == Instruct.OPEN_CARD_READER[0] && 
						instruct[1] == Instruct.OPEN_CARD_READER[1]) {
				// 开启刷卡器
				handleOpenCardReader(data);
			} else if (instruct[0] == Instruct.READ_CARD_NUMBER[0] && 
						instruct[1] == Instruct.READ_CARD_NUMBER[1]) {
				// 读取卡号
				handleReadCardNumber(data);
			} else if (instruct[0] == Instruct.READ_TRACK_DATA[0] && 
						instruct[1] == Instruct.READ_TRACK_DATA[1]) {
				// 读取磁道数据
				handleReadTrackData(data);
			} else if (instruct[0] == Instruct.EXECUTE_PBOC_PROCESS[0] && 
						instruct[1] == Instruct.EXECUTE_PBOC_PROCESS[1]) {
				// 执行PBOC标准流程，获取PBOC交易数据
				handleGetPbocTradeData(data);
			} else if (instruct[0] == Instruct.CANCEL_CARD_READER[0] && 
						instruct[1] == Instruct.CANCEL_CARD_READER[1]) {
				// 取消刷卡
				handleCancelCardReader();
			} else if (instruct[0] == Instruct.ENCRYPT_PIN[0] && 
						instruct[1] == Instruct.ENCRYPT_PIN[1]) {
				// 加密PIN
				handleEncryptPin(data);
			} else if (instruct[0] == Instruct.CALCULATE_MAC[0] && 
						instruct[1] == Instruct.CALCULATE_MAC[1]) {
				// 计算MAC
				handleCalculateMac(data);
			} else if (instruct[0] == Instruct.CHANGE_TO_UPGRADE_MODE[0] && 
						instruct[1] == Instruct.CHANGE_TO_UPGRADE_MODE[1]) {
				// 切换至升级模式
				handleChangeToUpgradeMode();
			} else if (instruct[0] == Instruct.WRITE_DEVICE_ID[0] && 
						instruct[1] == Instruct.WRITE_DEVICE_ID[1]) {
				// 下载终端号
				handleWriteDeviceId();
			} else if (instruct[0] == Instruct.WRITE_MAIN_KEY[0] && 
						instruct[1] == Instruct.WRITE_MAIN_KEY[1]) {
				// 写主密钥
				handleWriteMainKey();
			} else if (instruct[0] == Instruct.TEST_COMMUNICATE[0] && 
						instruct[1] == Instruct.TEST_COMMUNICATE[1]) {
				// 蓝牙通讯测试
				handleTestCommunicate();
			}
		} catch (Exception e) {
			e.printStackTrace();
			mZxbListener.onError(ErrorCode.PARSE_DATA_ERROR);
		}
	}
	
	/**
	 * Entry point for every packet from the device. It checks the checksum first, then branches on
	 * the packet type; types other than success and failure are ignored.
	 */
	private ResponseListener mResponseListener = new ResponseListener() {
		
		@Override
		public void onResponse(byte[] responsePackets) {
			// The checksum byte sits third from the end and must equal the XOR that
			// PacketsUtils.calculateXor computes from OFFSET_FRAME_INDEX, with
			// responsePackets.length - 5 as its last argument; a mismatch reports CRC_ERROR and
			// nothing is parsed.
			byte crcDataTail = responsePackets[responsePackets.length - 3];
       	 	if (crcDataTail == PacketsUtils.calculateXor(responsePackets, 
       	 			PacketsUtils.OFFSET_FRAME_INDEX, responsePackets.length - 5)) {
       	 		byte packetsTag = responsePackets[PacketsUtils.OFFSET_PACKET_TYPE];
       	 		if (packetsTag == PacketsUtils.PACKETS_TYPE_RESP_SUCCESS) {
       	 			byte[] instruct = new byte[2];
       	 			System.arraycopy(responsePackets, PacketsUtils.OFFSET_CMD, instruct, 0, instruct.length);
       	            
       	            byte[] packetsDataLen = new byte[2];
       	            System.arraycopy(responsePackets, PacketsUtils.OFFSET_PACKET_LENGTH, packetsDataLen, 0, packetsDataLen.length);
       	            
       	            // The payload length is the declared packet length minus two, and the payload
       	            // is copied from OFFSET_DATA.
       	            int dataLen = FM_Bytes.bytesToInt(packetsDataLen) - 0x02;
       	            byte[] data = new byte[dataLen];
       	            System.arraycopy(responsePackets, PacketsUtils.OFFSET_DATA, data, 0, data.length);
       	            
       	            dispatchData(instruct, data);
       	 		} else if (packetsTag == PacketsUtils.PACKETS_TYPE_RESP_FAIL) {
       	 			byte[] instruct = new byte[2];
       	 			System.arraycopy(responsePackets, PacketsUtils.OFFSET_CMD, instruct, 0, instruct.length);
       	 			
       	 			// A failure packet with command code 0000 signals a transport-level error
       	 			// rather than a failure of one command.
       	 			if (instruct[0] == (byte)0x00 && instruct[1] == (byte)0x00) {
       	 				Logger.e("包通讯错误！");
       	 				mZxbListener.onError(ErrorCode.COMMUNICATE_ERROR);
       	 			} else {
	   	 				byte[] data = new byte[1];
	   	 				System.arraycopy(responsePackets, PacketsUtils.OFFSET_DATA, data, 0, data.length);
	   	 				Logger.e("指令" + FM_Bytes.bytesToHexString(instruct) + "，返回错误码：" 
	   	 												+ FM_Bytes.bytesToHexString(data));
	   	 				// For a command failure, the first payload byte is read as unsigned and
	   	 				// passed to onError as the error code.
	   	 				mZxbListener.onError(responsePackets[PacketsUtils.OFFSET_DATA] & 0xff);
       	 			}
       	 		}
        	} else {
        		Logger.e("CRC错误！");
        		mZxbListener.onError(ErrorCode.CRC_ERROR);
        	}
		}
	};
}
