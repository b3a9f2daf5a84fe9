package com.fenvator.cardnfc.standard;

import com.fenvator.cardnfc.standard.tech.Iso7816Tag;

/**
 * The PBOC standard over an ISO 7816 tag.
 */
public class PbocAdapter implements CardStandard {
	/**
	 * applyProtocol makes a new adapter on each PBOC tap, wrapping that tap's IsoDep.
	 */
	private final Iso7816Tag tag;

	public PbocAdapter(Iso7816Tag tag) {
		this.tag = tag;
	}
}
