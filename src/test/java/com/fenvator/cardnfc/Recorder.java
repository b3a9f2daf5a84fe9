/*
 * Logs each library callback to events in call order, then lets the example handler do its own
 * work, so tests see the sequence and the stored answers.
 */
package com.fenvator.cardnfc;

import com.fenvator.cardnfc.example.ExampleCityCard;
import com.fenvator.cardnfc.standard.CardStandard;

import java.util.ArrayList;
import java.util.List;

/** The example handler, writing down each call the library makes to it. */
public class Recorder extends ExampleCityCard {
	public final List<String> events = new ArrayList<>();

	@Override
	public void responseForegroud() {
		events.add("foreground");
	}

	@Override
	public boolean excutCmdResponse(String key, String cmd, byte[] answer) {
		// The entry format is group:command=answer; a command sent outside a group shows null as
		// its group.
		events.add(key + ":" + cmd + "=" + HexUtil.toHexString(answer));
		return super.excutCmdResponse(key, cmd, answer);
	}

	@Override
	public void responseBackgroud() {
		events.add("background");
	}

	@Override
	public void commonStandard(CardStandard standard) {
		events.add(standard.getClass().getSimpleName());
	}
}
