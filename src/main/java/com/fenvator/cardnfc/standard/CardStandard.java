package com.fenvator.cardnfc.standard;

/**
 * A common transit card standard that the library hands to the city handler.
 */
public interface CardStandard {
}
