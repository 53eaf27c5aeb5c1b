package com.dalledor.zxbbluetooth.stubs;

import com.dalledor.zxbbluetooth.sdk.utils.PacketsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Stand-in for the ZXB card-reader terminal, a Bluetooth device that can't be
 * had here. It sits at one Bluetooth address and answers on the RFCOMM socket
 * that the library opens to that address (see TerminalSocketShadow).
 *
 * For each request frame it answers a 12-byte ACK frame (type 0x58), then the
 * reply that its caller set for the command: type 0x41 with the data that the
 * caller's function makes of the request's data, or type 0x45 with an error
 * code. A command with no reply set is only acknowledged, as a terminal that
 * waits for a card. The library's own ACK frames get no answer.
 */
public class StubTerminal {

	private static final Map<String, StubTerminal> IN_RANGE = new ConcurrentHashMap<>();

	private static final byte TYPE_ACK = 0x58;

	/** The request frames that the library sent, whole, in order. */
	public final List<byte[]> requests = new CopyOnWriteArrayList<>();

	private final Map<String, Function<byte[], byte[]>> answers = new ConcurrentHashMap<>();
	private final Map<String, byte[]> failures = new ConcurrentHashMap<>();

	volatile boolean refusing;
	private volatile boolean corruptChecksums;

	/** A terminal in range at this address, replacing any that was there. */
	public StubTerminal(String address) {
		IN_RANGE.put(address, this);
	}

	static StubTerminal at(String address) {
		return IN_RANGE.get(address);
	}

	/** Replies to cmd with type 0x41 and the data that reply makes of the request's data. */
	public void answer(byte[] cmd, Function<byte[], byte[]> reply) {
		answers.put(Arrays.toString(cmd), reply);
	}

	/** Replies to cmd with type 0x45, the command replyCmd and the error code. */
	public void fail(byte[] cmd, byte[] replyCmd, int code) {
		byte[] body = Arrays.copyOf(replyCmd, 3);
		body[2] = (byte) code;
		failures.put(Arrays.toString(cmd), body);
	}

	/** Refuses every connection from now on. */
	public void refuseConnections() {
		refusing = true;
	}

	/** Sends every reply from now on with a wrong checksum. */
	public void corruptChecksums() {
		corruptChecksums = true;
	}

	/** The data of the request frames that carried cmd, in order. */
	public List<byte[]> dataOf(byte[] cmd) {
		List<byte[]> found = new ArrayList<>();
		for (byte[] frame : requests) {
			if (frame[PacketsUtils.OFFSET_CMD] == cmd[0] && frame[PacketsUtils.OFFSET_CMD + 1] == cmd[1]) {
				found.add(Arrays.copyOfRange(frame, PacketsUtils.OFFSET_DATA, frame.length - 3));
			}
		}
		return found;
	}

	/** The frames that the terminal sends back for one whole frame from the library. */
	List<byte[]> receive(byte[] frame) {
		List<byte[]> out = new ArrayList<>();
		if (frame[PacketsUtils.OFFSET_PACKET_TYPE] == TYPE_ACK) {
			return out;
		}
		requests.add(frame);
		byte index = frame[PacketsUtils.OFFSET_PACKET_INDEX];
		byte[] cmd = Arrays.copyOfRange(frame, PacketsUtils.OFFSET_CMD, PacketsUtils.OFFSET_DATA);
		byte[] data = Arrays.copyOfRange(frame, PacketsUtils.OFFSET_DATA, frame.length - 3);
		out.add(frame(TYPE_ACK, index, new byte[0]));

		Function<byte[], byte[]> reply = answers.get(Arrays.toString(cmd));
		byte[] failure = failures.get(Arrays.toString(cmd));
		if (failure != null) {
			out.add(frame(PacketsUtils.PACKETS_TYPE_RESP_FAIL, index, failure));
		} else if (reply != null) {
			byte[] replyData = reply.apply(data);
			byte[] body = Arrays.copyOf(cmd, 2 + replyData.length);
			System.arraycopy(replyData, 0, body, 2, replyData.length);
			out.add(frame(PacketsUtils.PACKETS_TYPE_RESP_SUCCESS, index, body));
		}
		return out;
	}

	/** A frame laid out as PacketsUtils lays out a request: body is the command and its data. */
	private byte[] frame(byte type, byte index, byte[] body) {
		byte[] frame = new byte[12 + body.length];
		frame[0] = 0x55;
		frame[1] = (byte) 0xAA;
		frame[PacketsUtils.OFFSET_FRAME_LENGTH] = (byte) ((frame.length - 8) >> 8);
		frame[PacketsUtils.OFFSET_FRAME_LENGTH + 1] = (byte) (frame.length - 8);
		frame[PacketsUtils.OFFSET_PACKET_TYPE] = type;
		frame[PacketsUtils.OFFSET_PACKET_INDEX] = index;
		frame[PacketsUtils.OFFSET_PACKET_LENGTH] = (byte) (body.length >> 8);
		frame[PacketsUtils.OFFSET_PACKET_LENGTH + 1] = (byte) body.length;
		System.arraycopy(body, 0, frame, PacketsUtils.OFFSET_CMD, body.length);
		frame[frame.length - 3] = PacketsUtils.calculateXor(frame, PacketsUtils.OFFSET_FRAME_INDEX, frame.length - 5);
		if (corruptChecksums && type != TYPE_ACK) {
			frame[frame.length - 3] ^= (byte) 0xFF;
		}
		frame[frame.length - 2] = (byte) 0xCC;
		frame[frame.length - 1] = 0x33;
		return frame;
	}
}
