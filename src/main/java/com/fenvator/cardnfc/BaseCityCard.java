/*
 * Declares the contract a card-specific reader implements: subclasses build a Message from an
 * array of command strings, judge each command response, and supply the list of selected commands.
 * The String constants are shared key names. The two response hooks and commonStandard have empty
 * default bodies that subclasses may override.
 */
package com.fenvator.cardnfc;

import android.os.Message;

import com.fenvator.cardnfc.standard.CardStandard;

import java.util.List;

public abstract class BaseCityCard
{

	public static final String CARD_BLANCE = "card_blance";
	public static final String CARD_SERIAL = "card_serial";
	public static final String CARD_NUM = "card_num";
	public static final String CARD_VERSION = "card_version";
	public static final String CARD_DATE = "card_date";
	public static final String CARD_ID = "card_id";
	public static final String CARD_NAME = "card_name";
	public static final String CARD_TERMINALNO = "card_terminalno";
	public static final String CARD_LOCAL_RECODE = "card_local_recode";
	public static final String CARD_REMOTE_RECODE = "card_remote_recode";
	public static final String CARD_CHARGE_RECODE = "card_charge_recode";
	public static final String CARD_LAST_RECODE = "card_last_recoder";
	public static final String CARD_EXTEND_KEY1 = "card_extend_key1";
	public static final String CARD_EXTEND_KEY2 = "card_extend_key2";
	public static final String CARD_EXTEND_KEY3 = "card_extend_key3";
	/**
	 * Each subclass decides how the given array of command strings becomes the returned Message.
	 */
	public abstract Message getCardInfo(String[] commandXML);

	/**
	 * Returns whether a command's response is accepted; the raw byte array is passed along with
	 * the string form.
	 */
	public abstract boolean excutCmdResponse(String commandXML, String response, byte[] v);

	public abstract List<String> excutXMLSelectedCmd();

	public void responseForegroud()
	{
	}

	public void responseBackgroud()
	{
	}

	private CardStandard mStandardCard = null;

	public void commonStandard(CardStandard standard)
	{
	}
}
