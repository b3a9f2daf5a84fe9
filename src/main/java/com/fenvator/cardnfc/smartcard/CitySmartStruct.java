package com.fenvator.cardnfc.smartcard;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The city entry of smartcard_configuration.xml selected by its mark.
 */
public class CitySmartStruct {
	/**
	 * The mark command that identified this city.
	 */
	public String markCmd = null;
	public String code = null;
	public String name = null;
	public String serviceName = null;
	public String packageName = null;
	/**
	 * Maps a group name to its ordered commands; null until filled.
	 */
	public HashMap<String, ArrayList<String>> cmdMap = null;
}
