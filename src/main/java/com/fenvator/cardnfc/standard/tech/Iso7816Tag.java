package com.fenvator.cardnfc.standard.tech;

import android.nfc.tech.IsoDep;

import com.fenvator.cardnfc.TsmLog;

import java.io.IOException;

/**
 * ISO 7816 APDU exchange over an IsoDep tag.
 */
public class Iso7816Tag {
	private final IsoDep nfcTag;

	public Iso7816Tag(IsoDep tag) {
		nfcTag = tag;
	}

	/**
	 * A second call on the same tap does not reconnect.
	 */
	public void connect() throws IOException {
		if (!nfcTag.isConnected())
			nfcTag.connect();
	}

	/**
	 * Returns the card's answer, or null when the exchange fails.
	 */
	public byte[] transceive(byte[] cmd) {
		// Every exception, a lost tag included, becomes null, so callers must handle a null answer
		// rather than catch one.
		try {
			return nfcTag.transceive(cmd);
		} catch (Exception e) {
			TsmLog.logError("Iso7816Tag transceive Exception " + e.getMessage());
			return null;
		}
	}
}
