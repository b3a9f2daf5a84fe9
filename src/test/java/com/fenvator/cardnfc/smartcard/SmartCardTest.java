/*
 * Tests NFCSmartCardManager against the phone's secure element through the Open Mobile API
 * SEService. Before each test, its card is loaded with two answers and one application AID. The
 * service connects only when the main looper is idled, which is why registration and the ready
 * callback happen at different moments. Each test unregisters afterwards, so the manager's static
 * state is cleared and the service is shut down.
 */
package com.fenvator.cardnfc.smartcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.fenvator.cardnfc.HexUtil;
import com.fenvator.cardnfc.Recorder;
import com.fenvator.cardnfc.example.ExampleCityCard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.simalliance.openmobileapi.SEService;

@RunWith(RobolectricTestRunner.class)
public class SmartCardTest {
	/**
	 * This is the only application the card holds; commands to any other AID get no channel.
	 */
	static final String AID = "A000000632010105";
	final Application app = RuntimeEnvironment.getApplication();
	final List<Boolean> ready = new ArrayList<>();
	final Recorder handler = new Recorder();

	@Before
	public void insertCard() {
		SEService.insertCard(Map.of("805C000204", "000003E89000", "00B0950A0A", "6A82"), AID);
	}

	@After
	public void unregister() {
		NFCSmartCardManager.unRegistSmartCardServer();
	}

	private void register() {
		NFCSmartCardManager.registSmartCardServer(app, "sample", ready::add);
		shadowOf(Looper.getMainLooper()).idle();
		NFCSmartCardManager.setSmartCityCard(handler);
	}

	@Test
	public void registerReadsTheMarkedCityAndConnects() {
		NFCSmartCardManager.registSmartCardServer(app, "sample", ready::add);
		// The handler already exists at registration, before the service has connected.
		assertTrue(NFCSmartCardManager.getBaseCitySmartCard() instanceof ExampleCityCard);
		// ready stays empty until the service connects on the main looper.
		assertTrue(ready.isEmpty());

		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList(true), ready);
		CitySmartStruct city = NFCSmartCardManager.getCitySmartStruct();
		assertEquals("310000", city.code);
		assertEquals("Sample City", city.name);
		// The serial group has two commands, which lets the refusal test show that the second is
		// skipped.
		assertEquals(Arrays.asList("00B0950A0A", "00B0960A0A"), city.cmdMap.get("serial"));
	}

	@Test
	public void readerListThatFailsOnceIsAskedAgain() {
		// The first reader lookup throws. The manager is expected to ask again, so a channel still
		// opens.
		SEService.failReadersOnce();
		register();

		assertTrue(NFCSmartCardManager.jugementOpenChannel(AID));
	}

	@Test
	public void commandBeforeTheServiceConnectsRebinds() {
		NFCSmartCardManager.registSmartCardServer(app, "sample");
		// This overload takes no callback. A command sent before the looper runs gets null; after
		// connecting, the same command goes through.
		assertNull(NFCSmartCardManager.exeuSmartCmd(AID, "805C000204"));

		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("000003E89000", HexUtil.toHexString(NFCSmartCardManager.exeuSmartCmd(AID, "805C000204")));
	}

	@Test
	public void commandGoesToTheApplicationOfItsAid() {
		register();

		assertEquals("000003E89000", HexUtil.toHexString(NFCSmartCardManager.exeuSmartCmd(AID, "805C000204")));
		assertEquals(Arrays.asList("null:805C000204=000003E89000"), handler.events);
		// An AID the card lacks gives null instead of an answer.
		assertNull(NFCSmartCardManager.exeuSmartCmd("A0000000000001", "805C000204"));
	}

	@Test
	public void xmlCommandsRunIntoTheHandlerUntilItRefuses() {
		register();

		NFCSmartCardManager.exeuSmartXmlCmd(AID);

		// 00B0960A0A never appears, because the 6A82 answer to the first serial command fails the
		// handler's 9000 check.
		assertEquals(Arrays.asList("foreground", "balance:805C000204=000003E89000", "serial:00B0950A0A=6A82",
				"background"), handler.events);
	}

	@Test
	public void channelOpensClosesAndUnregisterShutsDown() {
		register();
		assertFalse(NFCSmartCardManager.jugementOpenChannel("A0000000000001"));
		assertTrue(NFCSmartCardManager.jugementOpenChannel(AID));

		ShadowLog.clear();
		NFCSmartCardManager.closeChannel();
		// The first log line closeChannel writes is checked as the sign that it ran.
		assertEquals("closeChannel!", ShadowLog.getLogs().get(0).msg);

		NFCSmartCardManager.unRegistSmartCardServer();
		// After unregistering, even the card's own AID opens no channel.
		assertFalse(NFCSmartCardManager.jugementOpenChannel(AID));
	}
}
