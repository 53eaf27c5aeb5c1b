package com.dalledor.zxbbluetooth.sdk.utils;

/**
 * 文件说明: 错误码
 */

public class ErrorCode {

    /**
     * 操作成功
     */
    public static final int SUCCESS = 0;

    /**
     * 蓝牙通信超时
     */
    public static final int COMMUNICATE_TIMEOUT = -1;

    /**
     * 创建Socket失败
     */
    public static final int CREATE_SOCKET_FAILED = -2;

    /**
     * 连接失败
     */
    public static final int CONNECT_FAILED = -3;

    /**
     * 蓝牙断开
     */
    public static final int BLUETOOTH_DISCONNECT = -4;

    /**
     * 数据传输中
     */
    public static final int TRANSFER_DATA_BUSY = -5;

    /**
     * 无蓝牙或者不支持蓝牙
     */
    public static final int BLUETOOTH_NOT_SUPPORT = -6;

    /**
     * 解析返回数据错误
     */
    public static final int PARSE_DATA_ERROR = -7;

    /**
     * 命令参数长度错误
     */
    public static final int PARAMS_LENGTH_ERROR = -8;

    /**
     * 读写失败
     */
    public static final int COMMUNICATE_ERROR = -9;

    /**
     * 校验错误
     */
    public static final int CRC_ERROR = -10;
}
