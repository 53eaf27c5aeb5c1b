/*
 * Builds request frames for the Bluetooth link and checks incoming ACK frames and frame sizes. A
 * frame is laid out as: 55 AA, a frame index byte, a two-byte frame length, a type byte, a request
 * sequence number, a two-byte payload length, a two-byte command, the data, an XOR checksum, and
 * CC 33. encapsulatePackets bumps a static sequence counter shared by all callers on every call,
 * and clearPacketIndex makes the next frame carry 1 again. checkPacketsLength accepts exactly the
 * sizes that encapsulatePackets produces.
 */
package com.dalledor.zxbbluetooth.sdk.utils;

import cn.com.fmsh.util.FM_Bytes;

/**
 * 文件说明: 组包和拆包
 */

public class PacketsUtils {
    private static final byte[] PACKETS_START = {0x55, (byte) 0xAA};
    private static final byte[] PACKETS_END = {( byte ) 0xCC, 0x33};

    /**
     * 0x51 请求命令
     */
    public static final byte PACKETS_TYPE_REQ = 0x51;

    /**
     * 0x41 返回成功
     */
    public static final byte PACKETS_TYPE_RESP_SUCCESS = 0x41;

    /**
     * 0x45 返回失败
     */
    public static final byte PACKETS_TYPE_RESP_FAIL = 0x45;

    /**
     * 包头标志
     */
    public static final int OFFSET_START = 0;

    /**
     * 帧序号，待定
     */
    public static final int OFFSET_FRAME_INDEX = 2;

    /**
     * 帧总长度
     */
    public static final int OFFSET_FRAME_LENGTH = 3;

    /**
     * 请求类型
     */
    public static final int OFFSET_PACKET_TYPE = 5;

    /**
     * 请求序号
     */
    public static final int OFFSET_PACKET_INDEX = 6;

    /**
     * 包数据长度
     */
    public static final int OFFSET_PACKET_LENGTH = 7;

    /**
     * APDU CMD
     */
    public static final int OFFSET_CMD = 9;

    /**
     * APDU DATA
     */
    public static final int OFFSET_DATA = 11;

    /**
     * ACK数据包长度
     */
    public static final int PACKET_ACK_LENGTH = 12;

    /**
     * 请求序号
     */
    private static int sPacketIndex = 0;

    /**
     * 组包
     */
    public static byte[] encapsulatePackets(byte[] cmd, byte[] data) {
        // 包序号
        addPacketIndex();

        // With n data bytes the frame is 14+n bytes long, with the checksum at 11+n and the end
        // marker at 12+n; for example, n=4 gives 18 bytes, with the checksum at 15 and the end
        // marker at 16 and 17.
        int dataLength = (data == null) ? 0 : data.length;
        int offsetCrc = OFFSET_DATA + dataLength;
        int offsetEnd = 12 + dataLength;
        int packetsLength = 12 + 2 + dataLength;
        byte[] packets = new byte[packetsLength];

        // 包头标志
        System.arraycopy(PACKETS_START, 0, packets, OFFSET_START,
                PACKETS_START.length);
        // 帧序号 待定
        packets[OFFSET_FRAME_INDEX] = 0;
        // 帧总长度
        byte[] data_len = Utils.getHexStringByteLength(6 + dataLength, 4,
                false);
        // The frame length counts everything except the 8 fixed bytes (markers, frame index, this
        // field and the checksum), so it is 6+n. As four zero-led hex digits it becomes two
        // big-endian bytes, e.g. n=4 gives 000a, which becomes 00 0A; only values up to 0xFFFF fit
        // in two bytes.
        System.arraycopy(data_len, 0, packets, OFFSET_FRAME_LENGTH,
                data_len.length);

        // 请求类型
        packets[OFFSET_PACKET_TYPE] = PACKETS_TYPE_REQ;
        // 请求序号
        packets[OFFSET_PACKET_INDEX] = (byte) sPacketIndex;
        // 包数据长度
        byte[] packet_data_len = Utils.getHexStringByteLength(2 + dataLength,
                4, false);
        // The payload length covers the command plus the data, so it is 2+n, written in the same
        // two-byte form.
        System.arraycopy(packet_data_len, 0, packets, OFFSET_PACKET_LENGTH,
                packet_data_len.length);
        // APDU CMD
        System.arraycopy(cmd, 0, packets, OFFSET_CMD, cmd.length);
        // APDU DATA
        if (dataLength > 0) {
            System.arraycopy(data, 0, packets, OFFSET_DATA, data.length);
        }
        // 校验和
        packets[offsetCrc] = calculateXor(packets, OFFSET_FRAME_INDEX,
                9 + dataLength);
        // 包尾标志
        System.arraycopy(PACKETS_END, 0, packets, offsetEnd, PACKETS_END.length);
        // The checksum written above XORs indices 2 through 10+n, which is everything between the
        // start marker and the checksum itself.
        return packets;
    }

    /**
     * 校验ACK数据包是否正确
     */
    public static boolean checkAckPackets(byte[] packets) {
        // Only an exact 12-byte frame can pass; null or any other length returns false.
        if (packets != null && packets.length == PACKET_ACK_LENGTH) {
            byte[] start = new byte[2];
            byte[] end = new byte[2];
            System.arraycopy(packets, OFFSET_START, start, 0, 2);
            System.arraycopy(packets, PACKET_ACK_LENGTH - 2, end, 0, 2);
            // The markers are compared as hex text, with the start at bytes 0-1 and the end at
            // bytes 10-11.
            if ("55AA".equals(FM_Bytes.bytesToHexString(start))
                    && "CC33".equals(FM_Bytes.bytesToHexString(end))) {
                byte[] packetType = new byte[1];
                System.arraycopy(packets, OFFSET_PACKET_TYPE, packetType, 0, 1);
                // An ACK is recognised by type byte 0x58 at offset 5, which differs from the
                // request and response types declared above.
                if ("58".equals(FM_Bytes.bytesToHexString(packetType))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 校验数据包长度
     */
    public static boolean checkPacketsLength(byte[] packets) {
        // Anything shorter than 11 bytes fails before the length field at offsets 3-4 is read.
        if (packets != null && packets.length >= 8 + 3) {
            byte[] frameLength = new byte[2];
            System.arraycopy(packets, OFFSET_FRAME_LENGTH, frameLength, 0, 2);
            int length = FM_Bytes.bytesToInt(frameLength);
            // The frame length plus the 8 fixed bytes must equal the received size; for example, a
            // field value of 10 needs 18 bytes, which matches encapsulatePackets with 4 data
            // bytes.
            if (packets.length == length + 8) {
                return true;
            }
        }
        return false;
    }

    // 清空
    public static void clearPacketIndex() {
        // After this, the next encapsulatePackets call uses index 1.
        sPacketIndex = 0;
    }

    /**
     * 计算校验异或和 返回(byte) xor
     *
     * @param data 数据源
     * @param pos  起始位置
     * @param len  计算长度 包括pos位
     */
    public static byte calculateXor(byte[] data, int pos, int len) {
        byte xor = 0;
        // len counts bytes starting at pos. A len of 0 yields 0, and pos+len past the array end
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < len; i++) {
            xor ^= data[pos + i];
        }
        return xor;
    }

    /**
     * 包序号+1
     */
    private static void addPacketIndex() {
        // The counter is incremented before use, so indices run from 1 to 255 and then wrap back
        // to 1. The byte cast in encapsulatePackets stores 128-255 as negative bytes with the same
        // bit pattern.
        sPacketIndex++;
        if (sPacketIndex > 255) {
            sPacketIndex = 1;
        }
    }
}
