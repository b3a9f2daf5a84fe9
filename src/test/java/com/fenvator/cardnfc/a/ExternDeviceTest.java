/*
 * Tests NFCSmartCardManager when it is set to use an external reader app's service rather than the
 * phone's secure element. A CardReaderService holding two cards is registered with the shadowed
 * application under the component the configuration names, so the bind connects to it once the
 * main looper runs. Tests register with the mark sample and install a Recorder. Unregistering
 * after each test unbinds the service and resets the reader.
 */
package com.fenvator.cardnfc.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.fenvator.cardnfc.HexUtil;
import com.fenvator.cardnfc.HostWithoutConfigFields;
import com.fenvator.cardnfc.Recorder;
import com.fenvator.cardnfc.example.ExampleCityCard;
import com.fenvator.cardnfc.smartcard.CitySmartStruct;
import com.fenvator.cardnfc.smartcard.NFCSmartCardManager;
import com.welnotra.reader.CardReaderService;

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

@RunWith(RobolectricTestRunner.class)
public class ExternDeviceTest {
	/**
	 * Addresses are uppercase hex, matching what the reader formats from the bytes it receives.
	 */
	static final String CARD = "0102030405";
	static final String OTHER_CARD = "0A0B0C0D0E";
	final Application app = RuntimeEnvironment.getApplication();
	final CardReaderService reader = new CardReaderService();
	final List<Boolean> ready = new ArrayList<>();
	final Recorder handler = new Recorder();

	@Before
	public void startReaderApp() {
		// The first card refuses the serial command with 6A82. The second has no serial entry, so
		// it answers 6D00.
		reader.insertCard(CARD, Map.of("805C000204", "000003E89000", "00B0950A0A", "6A82"));
		reader.insertCard(OTHER_CARD, Map.of("805C000204", "000000649000"));
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName("com.welnotra.reader", "com.welnotra.reader.CardReaderService"), reader);
		// This is set before any registration, so the manager binds the external reader service
		// instead of the secure element service.
		NFCSmartCardManager.isSelectExternDeviceService(true);
	}

	@After
	public void unregister() {
		NFCSmartCardManager.unRegistSmartCardServer();
	}

	private void register() {
		NFCSmartCardManager.registSmartCardServer(app, "sample", ready::add);
		// Binding completes only when the main looper is idled, so the handler is installed after
		// that.
		shadowOf(Looper.getMainLooper()).idle();
		NFCSmartCardManager.setSmartCityCard(handler);
	}

	@Test
	public void registerBindsTheConfiguredReaderService() {
		NFCSmartCardManager.registSmartCardServer(app, "sample", ready::add);
		// The service is not bound before the looper runs, so this command gets null.
		assertNull(NFCSmartCardManager.exeuSmartCmd(CARD, "805C000204"));

		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList(true), ready);
		CitySmartStruct city = NFCSmartCardManager.getCitySmartStruct();
		assertEquals("310000", city.code);
		assertEquals("com.welnotra.reader", city.packageName);
		// The external entry's balance group holds a single command.
		assertEquals(Arrays.asList("805C000204"), city.cmdMap.get("balance"));
		assertTrue(NFCSmartCardManager.getBaseCitySmartCard() instanceof ExampleCityCard);
	}

	@Test
	public void hostResourceClassWithoutTheConfigFieldFallsBackToTheName() {
		// There is no looper idle here: the city is read from the configuration at registration,
		// before any binding.
		NFCSmartCardManager.registSmartCardServer(new HostWithoutConfigFields(app), "sample", ready::add);

		assertEquals("310000", NFCSmartCardManager.getCitySmartStruct().code);
	}

	@Test
	public void commandGoesToTheCardAtItsAddress() {
		register();

		assertEquals("000003E89000", HexUtil.toHexString(NFCSmartCardManager.exeuSmartCmd(CARD, "805C000204")));
		// A single command still reaches the handler, with null as its group.
		assertEquals(Arrays.asList("null:805C000204=000003E89000"), handler.events);
		// The other address gets the other card's answer, so each command is routed by its
		// address.
		assertEquals("000000649000", HexUtil.toHexString(NFCSmartCardManager.exeuSmartCmd(OTHER_CARD, "805C000204")));
	}

	@Test
	public void xmlCommandsRunIntoTheHandlerUntilItRefuses() {
		register();

		NFCSmartCardManager.exeuSmartXmlCmd(CARD);

		// The 6A82 answer fails the example handler's 9000 check and ends the serial group at this
		// command; background still follows.
		assertEquals(Arrays.asList("foreground", "balance:805C000204=000003E89000", "serial:00B0950A0A=6A82",
				"background"), handler.events);

		handler.events.clear();
		NFCSmartCardManager.exeuSmartXmlCmd(OTHER_CARD);
		// OTHER_CARD holds no serial entry, so 6D00 comes back and likewise ends the group.
		assertEquals(Arrays.asList("foreground", "balance:805C000204=000000649000", "serial:00B0950A0A=6D00",
				"background"), handler.events);
	}

	@Test
	public void openChannelTellsCardPresenceAndUnregisterResetsTheCard() {
		register();
		// No card is connected before a first command, so the channel check is false. Any command,
		// even a null one, connects the card.
		assertFalse(NFCSmartCardManager.jugementOpenChannel(CARD));

		NFCSmartCardManager.exeuSmartCmd(CARD, null);
		assertTrue(NFCSmartCardManager.jugementOpenChannel(CARD));

		NFCSmartCardManager.unRegistSmartCardServer();
		// Unregistering resets the reader's card and leaves no bound service connection.
		assertFalse(reader.isCardPresent());
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

		List<Boolean> second = new ArrayList<>();
		NFCSmartCardManager.registSmartCardServer(app, "sample", second::add);
		shadowOf(Looper.getMainLooper()).idle();
		// A later registration binds again and reports ready once more.
		assertEquals(Arrays.asList(true), second);
	}
}
