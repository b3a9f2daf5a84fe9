/*
 * Stand-in for the external card reader app's service (the component that
 * smartcard_configuration.xml names), which drives a reader device that this machine doesn't
 * have. It acts as that service in its own process: queryLocalInterface gives nothing, so a
 * caller reaches it through WelnoTraService's proxy and this stub's onTransact. The reader
 * connects one card at a time; insertCard puts a card at an address.
 */
package com.welnotra.reader;

import android.os.IInterface;

import com.welnotra.aidl.WelnoTraService;

import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

public class CardReaderService extends WelnoTraService.WelnoTraStub {
	private static final HexFormat HEX = HexFormat.of().withUpperCase();
	private final Map<String, Map<String, String>> cards = new HashMap<String, Map<String, String>>();
	private String connected = null;

	/**
	 * Puts a card at an address (hex) that answers each command hex with its answer hex, and
	 * 6D00 to any other command.
	 */
	public void insertCard(String address, Map<String, String> answers) {
		cards.put(address.toUpperCase(), answers);
	}

	@Override
	public IInterface queryLocalInterface(String descriptor) {
		return null;
	}

	/**
	 * Connects the card at that address, unless another card is still connected.
	 */
	@Override
	public boolean verifyData(byte[] keyInfo) {
		if (keyInfo == null)
			return false;
		String address = HEX.formatHex(keyInfo);
		if (connected == null && cards.containsKey(address))
			connected = address;
		return address.equals(connected);
	}

	@Override
	public boolean isCardPresent() {
		return connected != null;
	}

	@Override
	public void resetCard() {
		connected = null;
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public byte[] transceive(byte[] address, byte[] command) {
		if (connected == null || address == null || !connected.equals(HEX.formatHex(address)))
			return null;
		String answer = cards.get(connected).get(HEX.formatHex(command));
		return HEX.parseHex(answer != null ? answer : "6D00");
	}
}
