/*
 * Stand-in for the Open Mobile API's Channel: see SEService. Answers each command from the
 * inserted card, 6D00 (instruction not supported) for one it doesn't hold.
 */
package org.simalliance.openmobileapi;

import java.io.IOException;
import java.util.HexFormat;

public class Channel {
	private boolean closed = false;

	public boolean isClosed() {
		return closed;
	}

	public void close() {
		closed = true;
	}

	/**
	 * No check on the command here; the real transmit rejects one under four bytes with
	 * IllegalArgumentException.
	 */
	public byte[] transmit(byte[] command) throws IOException {
		if (closed)
			throw new IllegalStateException("channel is closed");
		HexFormat hex = HexFormat.of().withUpperCase();
		String answer = SEService.cardAnswers.get(hex.formatHex(command));
		return hex.parseHex(answer != null ? answer : "6D00");
	}
}
