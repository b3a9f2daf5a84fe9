/*
 * Stand-in for the Open Mobile API's Reader: see SEService. A SIM reader with its secure
 * element present.
 */
package org.simalliance.openmobileapi;

import java.io.IOException;
import java.util.ArrayList;

public class Reader {
	private final String name;
	private final ArrayList<Session> sessions = new ArrayList<Session>();

	Reader(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Always true here; the real Reader reports whether a secure element is in it.
	 */
	public boolean isSecureElementPresent() {
		return true;
	}

	public Session openSession() throws IOException {
		Session session = new Session();
		sessions.add(session);
		return session;
	}

	public void closeSessions() {
		for (Session session : sessions)
			session.close();
		sessions.clear();
	}
}
