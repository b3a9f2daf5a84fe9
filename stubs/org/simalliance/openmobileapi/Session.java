/*
 * Stand-in for the Open Mobile API's Session: see SEService. Opens logical channels to the
 * applications the inserted card holds.
 */
package org.simalliance.openmobileapi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.NoSuchElementException;

public class Session {
	private final ArrayList<Channel> channels = new ArrayList<Channel>();
	private boolean closed = false;

	public boolean isClosed() {
		return closed;
	}

	public void close() {
		for (Channel channel : channels)
			channel.close();
		channels.clear();
		closed = true;
	}

	/**
	 * Throws NoSuchElementException when the card holds no application with that AID.
	 */
	public Channel openLogicalChannel(byte[] aid) throws IOException {
		if (closed)
			throw new IllegalStateException("session is closed");
		if (aid == null || !SEService.cardAids.contains(HexFormat.of().withUpperCase().formatHex(aid)))
			throw new NoSuchElementException("no application with that AID");
		Channel channel = new Channel();
		channels.add(channel);
		return channel;
	}
}
