package com.fenvator.cardnfc.smartcard;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** In a process of its own, so that no earlier registration left a city behind. */
@RunWith(RobolectricTestRunner.class)
public class UnknownMarkTest {
	@Test
	public void markThatTheConfigLacksGivesNoCity() {
		NFCSmartCardManager.registSmartCardServer(RuntimeEnvironment.getApplication(), "nowhere");
		NFCSmartCardManager.initConfigCity("nowhere");

		// A mark the config lacks leaves both the city and the handler null after registering and
		// initConfigCity.
		assertNull(NFCSmartCardManager.getCitySmartStruct());
		assertNull(NFCSmartCardManager.getBaseCitySmartCard());
		NFCSmartCardManager.unRegistSmartCardServer();
	}
}
