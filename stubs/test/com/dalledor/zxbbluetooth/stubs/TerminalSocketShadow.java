package com.dalledor.zxbbluetooth.stubs;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the RFCOMM link to the terminal, a Robolectric shadow of
 * BluetoothSocket (named in robolectric.properties). connect() reaches the
 * StubTerminal at the socket's device address, or fails as a real socket does
 * when none is in range or it refuses. What the library writes goes to the
 * terminal frame by frame; what the terminal sends comes back one frame a
 * read, so that an ACK and the reply after it never meet in one read. close()
 * ends the link: a blocked or later read throws IOException, as on a real link.
 */
@Implements(BluetoothSocket.class)
public class TerminalSocketShadow extends ShadowBluetoothSocket {

	private static final byte[] CLOSED = new byte[0];

	@RealObject
	private BluetoothSocket socket;

	private final BlockingQueue<byte[]> toLibrary = new LinkedBlockingQueue<>();
	private final ByteArrayOutputStream fromLibrary = new ByteArrayOutputStream();
	private volatile StubTerminal terminal;
	private volatile boolean closed;

	@Implementation
	@Override
	protected void connect() throws IOException {
		// A real BluetoothSocket.connect blocks until a radio link is made or fails. Here it
		// returns at once, looking the terminal up by address.
		StubTerminal found = StubTerminal.at(socket.getRemoteDevice().getAddress());
		if (closed || found == null || found.refusing) {
			throw new IOException("read failed, socket might closed or timeout");
		}
		terminal = found;
	}

	@Implementation
	@Override
	protected InputStream getInputStream() {
		return input;
	}

	@Implementation
	@Override
	protected OutputStream getOutputStream() {
		return output;
	}

	@Implementation
	@Override
	protected void close() {
		closed = true;
		toLibrary.add(CLOSED);
	}

	private final InputStream input = new InputStream() {
		private byte[] chunk = new byte[0];
		private int pos;

		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			read(one, 0, 1);
			return one[0] & 0xFF;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (pos == chunk.length) {
				try {
					chunk = toLibrary.take();
				} catch (InterruptedException e) {
					throw new InterruptedIOException();
				}
				pos = 0;
				if (chunk == CLOSED) {
					toLibrary.add(CLOSED);
					throw new IOException("bt socket closed, read return: -1");
				}
			}
			int n = Math.min(len, chunk.length - pos);
			System.arraycopy(chunk, pos, b, off, n);
			pos += n;
			return n;
		}
	};

	private final OutputStream output = new OutputStream() {
		@Override
		public void write(int b) throws IOException {
			write(new byte[] {(byte) b}, 0, 1);
		}

		@Override
		public synchronized void write(byte[] b, int off, int len) throws IOException {
			if (closed || terminal == null) {
				throw new IOException("socket closed");
			}
			// A real socket's output stream sends bytes straight out. This one holds incomplete
			// frames and hands each whole frame to the terminal on the writing thread, so the
			// terminal's replies are already queued when write returns.
			fromLibrary.write(b, off, len);
			byte[] buffer = fromLibrary.toByteArray();
			int start = 0;
			// a whole frame is its length field (bytes 3-4) plus 8 bytes
			while (buffer.length - start >= 5) {
				int end = start + (((buffer[start + 3] & 0xFF) << 8) | (buffer[start + 4] & 0xFF)) + 8;
				if (end > buffer.length) {
					break;
				}
				toLibrary.addAll(terminal.receive(Arrays.copyOfRange(buffer, start, end)));
				start = end;
			}
			fromLibrary.reset();
			fromLibrary.write(buffer, start, buffer.length - start);
		}
	};
}
