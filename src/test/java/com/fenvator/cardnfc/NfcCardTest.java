/*
 * Robolectric tests of NFCCardManager reading a tapped card. Two shadows replace the tag
 * transport: IsoDep and the basic tag technology both pass each command to answer, which logs its
 * hex in SENT and looks up a reply in CARD. Each test starts with CARD and SENT empty, a
 * connectable tag and a fresh registration with the application context. Each ends with
 * onNFCDestroy, so the manager's static state does not carry into the next test.
 */
package com.fenvator.cardnfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.fenvator.cardnfc.example.ExampleCityCard;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;
import org.robolectric.shadows.ShadowIsoDep;

/**
 * Both shadows are listed so that every transceive, through IsoDep or through NfcV, is answered
 * from the CARD table.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { NfcCardTest.IsoDepCard.class, NfcCardTest.OtherCard.class })
public class NfcCardTest {
	/** The tapped card: its answer hex to each command hex, 6D00 to any other. */
	static final Map<String, String> CARD = new HashMap<>();
	// Commands are kept in the order they reach the card, which lets a test check that none, or
	// exactly one, was sent.
	static final List<String> SENT = new ArrayList<>();
	// When set, connect throws, as it would for a card taken away before the connection is made.
	static boolean lost;

	static byte[] answer(byte[] command) {
		String hex = HexUtil.toHexString(command);
		SENT.add(hex);
		// Keys are the uppercase hex that toHexString produces, so CARD entries must be written in
		// uppercase. Any command without an entry gets 6D00.
		return HexUtil.hexToBytes(CARD.getOrDefault(hex, "6D00"));
	}

	@Implements(IsoDep.class)
	public static class IsoDepCard extends ShadowIsoDep {
		@Implementation
		protected void connect() throws IOException {
			if (lost)
				throw new IOException("tag lost");
			// The real connect runs only after the lost check, so a failing tap leaves the tag
			// unconnected.
			super.connect();
		}

		@Implementation
		protected byte[] transceive(byte[] data) {
			return answer(data);
		}
	}

	// BasicTagTechnology is not public, so the shadow names it by class name. Its two-argument
	// transceive is where NfcV commands arrive.
	@Implements(className = "android.nfc.tech.BasicTagTechnology")
	public static class OtherCard extends ShadowBasicTagTechnology {
		@Implementation
		protected byte[] transceive(byte[] data, boolean raw) {
			return answer(data);
		}
	}

	// Each call of the detection callback appends its boolean here, so the list shows how often,
	// and with what result, a tap was reported.
	final List<Boolean> detected = new ArrayList<>();

	static Intent tap(int tech) {
		// The mock tag offers just the one technology asked for, with an empty extras bundle for
		// it.
		Tag tag = Tag.createMockTag(new byte[] { 1, 2, 3, 4 }, new int[] { tech }, new Bundle[] { new Bundle() }, 1);
		return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
	}

	@Before
	public void register() {
		CARD.clear();
		SENT.clear();
		lost = false;
		// Registering only after the resets means each test starts with an empty, connectable
		// card.
		NFCCardManager.registNFCCard(RuntimeEnvironment.getApplication());
	}

	@After
	public void destroy() {
		NFCCardManager.onNFCDestroy();
	}

	private void tapCityCard(String standard) {
		// These two answers are what the manager reads the city from; the first test expects them
		// to give code 310000.
		CARD.put("00A40000021001", "9000");
		CARD.put("00B0850003", "3100009000");
		// A null standard makes the manager read the city from the card rather than take it from a
		// standard type.
		NFCCardManager.initNFCCard(tap(TagTechnology.ISO_DEP), standard, detected::add);
	}

	@Test
	public void tappedCardReadsItsCityCodeAndLoadsTheConfiguredHandler() {
		tapCityCard(null);

		assertEquals(Arrays.asList(true), detected);
		CityStruct city = NFCCardManager.getCityStruct();
		assertEquals("310000", city.mXmlCityCode);
		assertEquals("Sample City", city.mXmlCityName);
		// The balance group from the configuration is expected as its two command hex strings, in
		// file order.
		assertEquals(Arrays.asList("00A4040008A000000632010105", "805C000204"), city.mExecCmd.get("balance"));
		assertTrue(NFCCardManager.getCityCard() instanceof ExampleCityCard);
		assertTrue(NFCCardManager.isCityCode());
		assertTrue(NFCCardManager.isIcFlag());
		assertTrue(NFCCardManager.isNFCardIcTag());
	}

	@Test
	public void xmlCommandsAndOneCommandGoToTheCard() {
		tapCityCard(null);
		CARD.put("00A4040008A000000632010105", "9000");
		CARD.put("805C000204", "000003E89000");
		CARD.put("00B0950A0A", "11223344556677889900" + "9000");
		Recorder handler = new Recorder();
		NFCCardManager.setCityCard(handler);
		assertSame(handler, NFCCardManager.getCityCard());

		NFCCardManager.excuXmlCmd();

		// The order is fixed: foreground, each balance command, then serial, then background. Each
		// answer reaches the handler with its group name.
		assertEquals(Arrays.asList("foreground", "balance:00A4040008A000000632010105=9000",
				"balance:805C000204=000003E89000", "serial:00B0950A0A=112233445566778899009000", "background"),
				handler.events);
		assertEquals("000003E89000", handler.getCardInfo(null).getData().getString(BaseCityCard.CARD_BLANCE));
		// execuCmd sends one hex command outside any group and returns the card's raw answer.
		assertEquals("000003E89000", HexUtil.toHexString(NFCCardManager.execuCmd("805C000204")));
	}

	@Test
	public void cardWithoutReadableCodeGetsTheDefaultCity() {
		// With no CARD entries every command gets 6D00. The manager falls back to code 000000 but
		// still reports the tap as detected.
		NFCCardManager.initNFCCard(tap(TagTechnology.ISO_DEP), null, detected::add);

		assertEquals("000000", NFCCardManager.getCityStruct().mXmlCityCode);
		assertFalse(NFCCardManager.isCityCode());
		assertEquals(Arrays.asList(true), detected);
	}

	@Test
	public void standardTypePicksItsCityWithoutReadingAndRunsNfcV() {
		CARD.put("022000", "0011223344");
		NFCCardManager.initNFCCard(tap(TagTechnology.NFC_V), NFCCardManager.STANDARD_VICINTY, detected::add);

		assertEquals("Vicinity Card", NFCCardManager.getCityStruct().mXmlCityName);
		assertTrue(NFCCardManager.isCityCode());
		// Given a standard type, the city comes straight from the configuration, so nothing
		// reaches the card until excuXmlCmd.
		assertTrue(SENT.isEmpty());

		NFCCardManager.excuXmlCmd();

		assertEquals(Arrays.asList("022000"), SENT);
		assertEquals("0011223344",
				NFCCardManager.getCityCard().getCardInfo(null).getData().getString(BaseCityCard.CARD_BLANCE));
	}

	@Test
	public void hostResourceClassWithoutTheConfigFieldFallsBackToTheName() {
		// The earlier registration is undone first so that the manager uses the host context whose
		// R$xml has no fields.
		NFCCardManager.onNFCDestroy();
		NFCCardManager.registNFCCard(new HostWithoutConfigFields(RuntimeEnvironment.getApplication()));
		tapCityCard(null);

		assertEquals("310000", NFCCardManager.getCityStruct().mXmlCityCode);
	}

	@Test
	public void pbocStandardHandsTheHandlerAPbocAdapter() {
		NFCCardManager.setCommonStandard(NFCCardManager.STANDARD_PBOC);
		NFCCardManager.initNFCCard(tap(TagTechnology.ISO_DEP), NFCCardManager.STANDARD_PBOC, detected::add);
		assertTrue(NFCCardManager.isIcFlag());

		Recorder handler = new Recorder();
		NFCCardManager.setCityCard(handler);
		// The first tap only sets up the PBOC state. The second, made after the Recorder is
		// installed, is the one whose adapter it records.
		NFCCardManager.initNFCCard(tap(TagTechnology.ISO_DEP), NFCCardManager.STANDARD_PBOC, detected::add);

		assertEquals(Arrays.asList("PbocAdapter"), handler.events);
	}

	@Test
	public void intentWithoutTagDoesNothing() {
		NFCCardManager.initNFCCard(new Intent(), null, detected::add);

		assertTrue(detected.isEmpty());
		assertFalse(NFCCardManager.isIcFlag());
		assertNull(NFCCardManager.getCityStruct());
	}

	@Test
	public void tagThatFailsToConnectIsDropped() {
		lost = true;
		tapCityCard(null);

		// A failed connect brings a second callback, false, after the first true. The tag is then
		// dropped, so a later command returns null.
		assertEquals(Arrays.asList(true, false), detected);
		assertFalse(NFCCardManager.isNFCardIcTag());
		assertNull(NFCCardManager.execuCmd("805C000204"));
	}

	@Test
	public void resetDropsTheTagAndDestroyTheHandler() {
		tapCityCard(null);

		// After the reset, a command the card would answer returns null, because no tag is kept.
		NFCCardManager.resetBasicTagNull();
		assertFalse(NFCCardManager.isNFCardIcTag());
		assertNull(NFCCardManager.execuCmd("00B0850003"));

		NFCCardManager.onNFCDestroy();
		assertNull(NFCCardManager.getCityCard());
	}
}
