/*
 * Operations that NFCCardManager forwards its static calls to; NFCCardManager obtains the
 * implementing object from NfcCardFactory.
 */
package com.fenvator.cardnfc;

import android.content.Intent;

public interface NfcCardController
{
	boolean checkIcFlag();

	void onDestroy();

	boolean isReady();

	void resetBasicTag();

	byte[] executeCommand(String execCmd);

	boolean isNfcCardIcTag();

	void executeXmlCommands();

	void setCommonStandard(String standardType);

	void setCityCard(BaseCityCard cityCard);

	BaseCityCard getCityCard();

	CityStruct getCityStruct();

	void initNfcCard(Intent intent, String standardType, CardStateListener cardStateListenner);
}
