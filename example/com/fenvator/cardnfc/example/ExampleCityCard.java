package com.fenvator.cardnfc.example;

import android.os.Bundle;
import android.os.Message;

import com.fenvator.cardnfc.BaseCityCard;
import com.fenvator.cardnfc.HexUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The city handler a host app writes, named as response_handle in res/xml/card_configuration.xml
 * and res/xml/smartcard_configuration.xml: it asks for the "balance" and "serial" command groups,
 * keeps the last answer of each, and reports them through getCardInfo.
 */
public class ExampleCityCard extends BaseCityCard
{
	/**
	 * Holds the last answer for each command group. A later command in the same group overwrites
	 * the earlier one, so for "balance" the answer to its second command is the one kept.
	 */
	private final HashMap<String, String> answers = new HashMap<String, String>();

	@Override
	public List<String> excutXMLSelectedCmd()
	{
		return Arrays.asList("balance", "serial");
	}

	/**
	 * Keeps the card's answer under its command group; an answer without status 9000 stops the
	 * rest of that group.
	 */
	@Override
	public boolean excutCmdResponse(String commandXML, String response, byte[] v)
	{
		String answer = HexUtil.toHexString(v);
		answers.put(commandXML, answer);
		return answer != null && answer.endsWith("9000");
	}

	@Override
	public Message getCardInfo(String[] commandXML)
	{
		Bundle info = new Bundle();
		// A group that never ran leaves its entry null in the bundle.
		info.putString(CARD_BLANCE, answers.get("balance"));
		info.putString(CARD_SERIAL, answers.get("serial"));
		Message message = Message.obtain();
		message.setData(info);
		return message;
	}
}
