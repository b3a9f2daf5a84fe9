/*
 * Callback that receives a single boolean result of card detection.
 */
package com.fenvator.cardnfc;

public interface CardStateListener
{
	void onDetectResult(boolean detected);
}
