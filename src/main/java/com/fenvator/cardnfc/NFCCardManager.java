/*
 * Static facade that forwards every call to one NfcCardController, obtained from NfcCardFactory in
 * registNFCCard. Until registration runs, each method does nothing and the query methods return
 * null or false, so registNFCCard must be called first. The static initializer also prepares the
 * technology lists and intent filter used for NFC tech discovery.
 */
package com.fenvator.cardnfc;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;

public class NFCCardManager
{
	/**
	 * Each inner array is one alternative: a tag matches if it supports all technologies of any
	 * one inner array, here IsoDep, NfcV or NfcF alone.
	 */
	public static String[][] TECHLISTS;
	public static IntentFilter[] FILTERS;
	static
	{
		try
		{
			TECHLISTS = new String[][] { new String[] { IsoDep.class.getName() }, new String[] { NfcV.class.getName() },
					new String[] { NfcF.class.getName() } };

			// The MIME-typed IntentFilter constructor can throw a malformed-type exception; in
			// that case TECHLISTS is already set but FILTERS stays null.
			FILTERS = new IntentFilter[] { new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED, "*/*") };
		}
		catch (Exception e)
		{
			TsmLog.logError("NFCCardManager Exception");
		}
	}

	/**
	 * Shared by every static method and replaced on each registNFCCard call.
	 */
	private static NfcCardController mNFCCard = null;

	public static void registNFCCard(Context context)
	{
		mNFCCard = NfcCardFactory.getInstance(context);
	}

	public static void resetBasicTagNull()
	{
		if (null != mNFCCard)
			mNFCCard.resetBasicTag();
	}

	public static void initNFCCard(Intent intent, String standardType, CardStateListener cardListenner)
	{
		if (null != mNFCCard)
			mNFCCard.initNfcCard(intent, standardType, cardListenner);
	}

	public static final String STANDARD_PBOC = "PBOC";
	public static final String STANDARD_OCTO = "OCTO";
	public static final String STANDARD_VICINTY = "VICINITY";

	public static void setCommonStandard(String standarType)
	{
		if (null != mNFCCard)
			mNFCCard.setCommonStandard(standarType);
	}

	public static void setCityCard(BaseCityCard cityCard)
	{
		if (null != mNFCCard)
			mNFCCard.setCityCard(cityCard);
	}

	public static BaseCityCard getCityCard()
	{
		if (null != mNFCCard)
			return mNFCCard.getCityCard();

		return null;
	}

	public static boolean isNFCardIcTag()
	{
		if (null != mNFCCard)
			return mNFCCard.isNfcCardIcTag();

		return false;
	}

	public static void excuXmlCmd()
	{
		if (null != mNFCCard)
			mNFCCard.executeXmlCommands();
	}

	public static CityStruct getCityStruct()
	{
		if (null != mNFCCard)
			return mNFCCard.getCityStruct();

		return null;
	}

	public static byte[] execuCmd(String execCmd)
	{
		if (null != mNFCCard)
			return mNFCCard.executeCommand(execCmd);

		return null;
	}

	public static boolean isIcFlag()
	{
		if (null != mNFCCard)
			return mNFCCard.checkIcFlag();

		return false;
	}

	/**
	 * Whether a valid city code was read from the card (or given as a standard type).
	 */
	public static boolean isCityCode()
	{
		if (null != mNFCCard)
			return mNFCCard.isReady();

		return false;
	}

	public static void onNFCDestroy()
	{
		if (null != mNFCCard)
			mNFCCard.onDestroy();
	}

}
