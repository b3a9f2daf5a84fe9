/*
 * Stand-in for the Open Mobile API's SEService (org.simalliance.openmobileapi), the phone's
 * secure element service, which only a device has and no registry serves. It holds the members
 * that SmartSEService calls: it connects the way a bound service does (later, on the main
 * looper), offers one reader, SIM1, and the card in it answers what insertCard loaded.
 */
package org.simalliance.openmobileapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SEService {

	public interface CallBack {
		void serviceConnected(SEService service);
	}

	static final Set<String> cardAids = new HashSet<String>();
	static final Map<String, String> cardAnswers = new HashMap<String, String>();

	private static boolean readersFail = false;
	private final Reader reader = new Reader("SIM1");
	private boolean connected = false;
	private boolean shut = false;

	public SEService(Context context, final CallBack listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (shut)
					return;
				connected = true;
				listener.serviceConnected(SEService.this);
			}
		});
	}

	/**
	 * Puts a card in the SIM reader: its answer hex to each command hex (6D00 for any other
	 * command) and the AIDs of the applications it holds.
	 */
	public static void insertCard(Map<String, String> answers, String... aids) {
		cardAnswers.clear();
		cardAnswers.putAll(answers);
		cardAids.clear();
		for (String aid : aids)
			cardAids.add(aid.toUpperCase());
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Makes the next getReaders throw, as the service may while the phone's SIM is still starting.
	 */
	public static void failReadersOnce() {
		readersFail = true;
	}

	/**
	 * Gives the reader even before connecting or after shutdown; the real SEService throws
	 * IllegalStateException while not connected.
	 */
	public Reader[] getReaders() {
		if (readersFail) {
			readersFail = false;
			throw new IllegalStateException("readers not available yet");
		}
		return new Reader[] { reader };
	}

	public void shutdown() {
		shut = true;
		connected = false;
		reader.closeSessions();
	}
}
