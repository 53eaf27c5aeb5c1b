/*
 * Checks each command end to end against StubTerminal. answer registers a hex reply for one
 * instruction, the call runs, and await returns the parsed listener arguments. sent recovers the
 * data bytes of the last request with that instruction as hex, so the request encoding can be
 * asserted. JUnit runs ZxbTestBase.setUp before connectTerminal, so every test starts connected.
 */
package com.dalledor.zxbbluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cn.com.fmsh.util.FM_Bytes;

import com.dalledor.zxbbluetooth.api.Instruct;

import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/** Each command through a connected terminal: the request it sends and the parsed reply. */
public class CommandsTest extends ZxbTestBase {

	/**
	 * A 14-digit time text. readCardNumber and getPbocTradeData send its digits two per byte (7
	 * bytes) ahead of the timeout byte. A 10-digit text is refused with -8.
	 */
	private static final String DATE = "20261215120000";

	@Before
	public void connectTerminal() {
		connect();
	}

	/**
	 * The hex is parsed on every request. An empty string gives a reply that carries only the
	 * command bytes.
	 */
	private void answer(byte[] cmd, String replyHex) {
		terminal.answer(cmd, request -> HEX.parseHex(replyHex));
	}

	/**
	 * Throws IndexOutOfBoundsException if cmd was never sent. An empty result means the request
	 * carried no data.
	 */
	private String sent(byte[] cmd) {
		List<byte[]> data = terminal.dataOf(cmd);
		return HEX.formatHex(data.get(data.size() - 1));
	}

	@Test
	public void getsDeviceInfo() {
		// Three length-led texts (3 "M10", 2 "V1", 4 "SN01"), then the two bytes 01 55, which
		// arrive as the int 0x155.
		answer(Instruct.GET_DEVICE_INFO, "03" + "4D3130" + "02" + "5631" + "04" + "534E3031" + "0155");
		zxb.getDeviceInfo();
		assertEquals(Arrays.asList("M10", "V1", "SN01", 0x155),
				Arrays.asList(await("onGetDeviceInfo")));
		assertEquals("", sent(Instruct.GET_DEVICE_INFO));
	}

	@Test
	public void upgradesFirmwareBlockByBlock() {
		// the terminal echoes the state, answers "00", and gives the next offset at byte 23
		terminal.answer(Instruct.UPGRADE_FIRMWARE, request -> {
			byte[] reply = new byte[27];
			reply[0] = request[0];
			reply[1] = '0';
			reply[2] = '0';
			// The offset in request bytes 7-8 plus the block length in bytes 9-10, both
			// big-endian. For the first data block that gives 0 + 0x400 = 1024.
			int next = ((request[7] & 0xFF) << 8 | (request[8] & 0xFF)) + ((request[9] & 0xFF) << 8 | (request[10] & 0xFF));
			reply[25] = (byte) (next >> 8);
			reply[26] = (byte) next;
			return reply;
		});
		byte[] firmware = new byte[1500];
		Arrays.fill(firmware, (byte) 7);
		zxb.upgradeFirmware(new ByteArrayInputStream(firmware));

		// Progress is the truncated percent sent: 0 at the start, then 1024 of 1500 bytes, which
		// is 68. Any other progress calls are skipped by await.
		assertEquals(0, await("onUpgradeProgress")[0]);
		assertEquals(68, await("onUpgradeProgress")[0]);
		assertArrayEquals(new Object[] {true, null}, await("onUpgradeFirmware"));
		List<byte[]> sent = terminal.dataOf(Instruct.UPGRADE_FIRMWARE);
		// Start (01), two data blocks (02), end (03). Each header holds the total length 0x5DC =
		// 1500 in bytes 1-4, the offset in bytes 7-8 and the block length in bytes 9-10.
		assertEquals("01000005DC000000000000", HEX.formatHex(sent.get(0)));
		assertEquals("02000005DC000000000400", HEX.formatHex(sent.get(1), 0, 11));
		assertEquals(11 + 1024, sent.get(1).length);
		// The second block starts at 0x400 and carries the remaining 1500 - 1024 = 0x1DC = 476
		// bytes.
		assertEquals("02000005DC0000040001DC", HEX.formatHex(sent.get(2), 0, 11));
		assertEquals(11 + 476, sent.get(2).length);
		assertEquals("03000005DC000000000000", HEX.formatHex(sent.get(3)));
	}

	@Test
	public void upgradeReportsTheTerminalsErrorCode() {
		for (String code : new String[] {"01", "02", "04"}) {
			// The reply is 01 followed by two ASCII digits. Those digits come back as the failure
			// text, for example false and "02". The loop reuses one connection, so a failed
			// upgrade must leave it usable.
			answer(Instruct.UPGRADE_FIRMWARE, "01" + HEX.formatHex(code.getBytes()));
			zxb.upgradeFirmware(new ByteArrayInputStream(new byte[10]));
			assertArrayEquals(new Object[] {false, code}, await("onUpgradeFirmware"));
		}
	}

	@Test
	public void updatesKeys() {
		String key = "0123456789ABCDEF0123456789ABCDEF01234567";
		answer(Instruct.UPDATE_KEY, "");
		zxb.updateKey(key, null, key);
		await("onUpdateKey");
		// Each given key follows a byte 10, and the null middle key is sent as a single 00.
		assertEquals("10" + key + "00" + "10" + key, sent(Instruct.UPDATE_KEY));

		zxb.updateKey(null, "0123", null);
		assertError(-8);
	}

	@Test
	public void opensCardReader() {
		answer(Instruct.OPEN_CARD_READER, "02");
		zxb.openCardReader(30, 3);
		assertEquals("02", await("onOpenCardReader")[0]);
		// 30 goes out as the byte 1E and 3 as 03. 256 doesn't fit in a byte and is refused with
		// -8.
		assertEquals("1E03", sent(Instruct.OPEN_CARD_READER));

		zxb.openCardReader(256, 3);
		assertError(-8);
	}

	@Test
	public void readsCardNumber() {
		// An 8-byte card number, then a length byte 03 and three bytes. The timeout 60 goes out as
		// 3C after the time text.
		answer(Instruct.READ_CARD_NUMBER, "1122334455667788" + "03" + "A1B2C3");
		zxb.readCardNumber(DATE, 60);
		assertArrayEquals(new Object[] {"1122334455667788", "A1B2C3"}, await("onReadCardNumber"));
		assertEquals(DATE + "3C", sent(Instruct.READ_CARD_NUMBER));

		zxb.readCardNumber("2026121512", 60);
		assertError(-8);
	}

	@Test
	public void readsTrackData() {
		// The track text is ASCII in the reply and comes back as a string. The 8-byte block and
		// the two length-led blocks come back as hex.
		answer(Instruct.READ_TRACK_DATA, HEX.formatHex("6222020200112233FFF".getBytes())
				+ "0102030405060708" + "02" + "A1B2" + "01" + "C3");
		zxb.readTrackData();
		assertArrayEquals(new Object[] {"6222020200112233FF", "0102030405060708", "A1B2", "C3"},
				await("onReadTrackData"));
	}

	@Test
	public void getsPbocTradeDataCutBefore5F34() {
		// A status byte, 7 bytes of time and an 8-byte block, then tag-length-value fields for 5A,
		// 5F34, 5F24 and 57.
		String head = "00" + "20261215120000" + "0102030405060708";
		answer(Instruct.EXECUTE_PBOC_PROCESS, head
				+ "5A" + "08" + "6222020200112233"
				+ "5F34" + "01" + "01"
				+ "5F24" + "03" + "291231"
				+ "57" + "02" + "D1D2"
				+ "000A" + "9F2602AABB" + "5F340101" + "99");
		zxb.getPbocTradeData("12345", DATE, 60);
		assertArrayEquals(new Object[] {"00", "20261215120000", "0102030405060708",
				"6222020200112233", "01", "291231", "D1D2", "9F2602AABB"},
				await("onGetPbocTradeData"));
		// The amount "12345" is left-padded with zeros to 12 digits and sent as 6 bytes. A
		// 13-digit amount is refused with -8.
		assertEquals("000000012345" + DATE + "3C", sent(Instruct.EXECUTE_PBOC_PROCESS));

		// With status FE and no fields after the head, the seven values after the status are all
		// null.
		answer(Instruct.EXECUTE_PBOC_PROCESS, "FE" + "20261215120000" + "0102030405060708");
		zxb.getPbocTradeData("1", DATE, 60);
		assertArrayEquals(new Object[] {"FE", null, null, null, null, null, null, null},
				await("onGetPbocTradeData"));

		zxb.getPbocTradeData("1234567890123", DATE, 60);
		assertError(-8);
	}

	@Test
	public void encryptsPinWithDes() throws Exception {
		answer(Instruct.ENCRYPT_PIN, "0102030405060708" + "02" + "ABCD");
		zxb.encryptPin("123456");
		assertArrayEquals(new Object[] {"0102030405060708", "ABCD"}, await("onEncryptPin"));

		byte[] sent = terminal.dataOf(Instruct.ENCRYPT_PIN).get(0);
		// The ciphertext length, 16 bytes, in the first byte.
		assertEquals(0x10, sent[0]);
		// the key as the library makes it from its key text
		byte[] key = FM_Bytes.hexStringToBytes("YOUR_PIN_DES_KEY");
		// ECB with no padding decrypts the two 8-byte blocks after the length byte.
		Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
		des.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)));
		// Expected plaintext: 00, the PIN length 06, one byte per digit, then a block of 0F bytes.
		assertEquals("0006010203040506" + "0F0F0F0F0F0F0F0F",
				HEX.formatHex(des.doFinal(sent, 1, sent.length - 1)));
	}

	@Test
	public void calculatesMac() {
		answer(Instruct.CALCULATE_MAC, "0102030405060708" + "04" + "11223344");
		zxb.calculateMac("A1A2A3A4A5");
		assertArrayEquals(new Object[] {"0102030405060708", "11223344"}, await("onCalculateMac"));
		// The MAC input is sent after a two-byte length, 0005 for five bytes.
		assertEquals("0005A1A2A3A4A5", sent(Instruct.CALCULATE_MAC));
	}

	@Test
	public void debugCommandsSendWhatTheirMethodsBuild() {
		answer(Instruct.CHANGE_TO_UPGRADE_MODE, "");
		answer(Instruct.WRITE_DEVICE_ID, "");
		answer(Instruct.WRITE_MAIN_KEY, "");
		answer(Instruct.TEST_COMMUNICATE, "");

		zxb.changeToUpgradeMode();
		await("onChangeToUpgradeMode");
		zxb.writeDeviceId("T01", "ZXB");
		await("onWriteDeviceId");
		zxb.writeMainKey(null, "00112233445566778899AABBCCDDEEFF", "A1B2C3D4");
		await("onWriteMainKey");
		zxb.testCommunicate(1);
		await("onTestCommunicate");

		assertEquals("", sent(Instruct.CHANGE_TO_UPGRADE_MODE));
		// Each text is led by its length (03). The trailing 00 follows the two texts.
		assertEquals("03543031" + "035A5842" + "00", sent(Instruct.WRITE_DEVICE_ID));
		// The null first argument becomes 00, the 16-byte key is led by 10, and the four bytes by
		// 04.
		assertEquals("00" + "1000112233445566778899AABBCCDDEEFF" + "04A1B2C3D4", sent(Instruct.WRITE_MAIN_KEY));
		assertEquals("01", sent(Instruct.TEST_COMMUNICATE));
	}

	@Test
	public void failedRepliesGiveErrors() {
		// A 0x45 reply naming the same command passes the terminal's code 0x21 through unchanged
		// as the error.
		terminal.fail(Instruct.OPEN_CARD_READER, Instruct.OPEN_CARD_READER, 0x21);
		zxb.openCardReader(30, 3);
		assertError(0x21);

		// A failure reply naming command 00 00 instead of the command that was sent gives -9.
		terminal.fail(Instruct.READ_TRACK_DATA, new byte[2], 0x01);
		zxb.readTrackData();
		assertError(-9);

		// The first text claims 5 bytes but only 2 follow, which gives -7.
		answer(Instruct.GET_DEVICE_INFO, "05" + "4D31");
		zxb.getDeviceInfo();
		assertError(-7);

		// Every reply after this one carries a wrong checksum, which gives -10.
		terminal.corruptChecksums();
		answer(Instruct.CALCULATE_MAC, "0102030405060708" + "01" + "11");
		zxb.calculateMac("A1");
		assertError(-10);
	}
}
