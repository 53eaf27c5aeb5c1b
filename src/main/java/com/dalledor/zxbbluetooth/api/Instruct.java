package com.dalledor.zxbbluetooth.api;

/**
 * 指令参数
 */
public class Instruct {

	/* 系统指令0x01 */
	// 获取设备信息
	public static final byte[] GET_DEVICE_INFO = { 0x01, 0x01 };

	// 固件升级
	public static final byte[] UPGRADE_FIRMWARE = { 0x01, 0x0C };

	/* 密钥管理指令0x02 */
	// 更新密钥
	public static final byte[] UPDATE_KEY = { 0x02, 0x02 };

	/* 密钥管理指令0x02 */
	// 验证MAC
	public static final byte[] VERIFY_MAC = { 0x02, 0x04 };

	/* 磁条卡指令0x03 */
	// 打开磁卡刷卡头
	public static final byte[] OPEN_CARD_READER = { 0x03, 0x04 };

	// 读卡号
	public static final byte[] READ_CARD_NUMBER = { 0x03, 0x05 };

	// 读取磁道数据
	public static final byte[] READ_TRACK_DATA = { 0x03, 0x06 };

	/* 金融IC卡指令0x05 */
	// 完整PBOC过程
	public static final byte[] EXECUTE_PBOC_PROCESS = { 0x05, 0x03 };

	// PBOC二次授权
	public static final byte[] EXECUTE_PBOC_SECOND_AUTH = { 0x05, 0x06 };

	// 取消刷卡
	public static final byte[] CANCEL_CARD_READER = { 0x05, 0x10 };

	/* 安全控制指令0x55 */
	// 加密PIN
	public static final byte[] ENCRYPT_PIN = { 0x55, 0x01 };

	// 计算MAC
	public static final byte[] CALCULATE_MAC = { 0x55, 0x02 };

	/* 调试指令0x77 */
	// 切换到升级模式
	public static final byte[] CHANGE_TO_UPGRADE_MODE = { 0x77, 0x00 };

	// 写设备ID
	public static final byte[] WRITE_DEVICE_ID = { 0x77, 0x01 };

	// 写主密钥
	public static final byte[] WRITE_MAIN_KEY = { 0x77, 0x02 };

	// 测试通信
	public static final byte[] TEST_COMMUNICATE = { 0x77, 0x07 };

}
