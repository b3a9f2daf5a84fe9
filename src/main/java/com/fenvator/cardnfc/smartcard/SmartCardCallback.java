/*
 * Callback told when the secure element service connection comes up.
 */
package com.fenvator.cardnfc.smartcard;

public interface SmartCardCallback {
	 void onServiceReady(boolean ready);
}
